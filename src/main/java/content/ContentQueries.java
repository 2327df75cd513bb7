package content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Single-value queries against content providers.
 */
public final class ContentQueries {

    private ContentQueries() {
    }

    /**
     * Returns the first column of the first row of the query as a long.
     *
     * @return the value, or def when the query gives no row or a NULL value
     */
    public static long queryLongOrDefault(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, long def) {
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null)
            return def;

        try {
            if (cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getLong(0);
            return def;
        }
        finally {
            cursor.close();
        }
    }
}
