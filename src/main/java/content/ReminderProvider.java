package content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Stores the agenda reminders of every company database in its own SQLite file, apart from the
 * company databases. URIs: ReminderUris.REMINDERS_TABLE_URI for the table and the same with an
 * appended _id for one row. Selections and projections are passed to SQLite as they are, so a
 * projection such as "min(trigger)" works.
 */
public final class ReminderProvider extends ContentProvider {
	private static final String TABLE = "reminders";
	private static final int REMINDERS = 1;
	private static final int REMINDER_ID = 2;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI(ReminderUris.REMINDERS_AUTHORITY_URI.getAuthority(), TABLE, REMINDERS);
		matcher.addURI(ReminderUris.REMINDERS_AUTHORITY_URI.getAuthority(), TABLE + "/#", REMINDER_ID);
	}

	private DatabaseHelper helper;

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "reminders.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// trigger is in epoch milliseconds; NULL marks a reminder already shown.
			db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, database TEXT, agenda_uid INTEGER, task_id TEXT, message TEXT, trigger INTEGER, priority INTEGER DEFAULT 0)");
			db.execSQL("CREATE INDEX reminders_trigger ON reminders (trigger)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * A row URI narrows the selection to its _id.
	 */
	private static String whereFor(Uri uri, String selection) {
		switch (matcher.match(uri)) {
			case REMINDERS:
				return selection;
			case REMINDER_ID:
				return DatabaseUtils.concatenateWhere(selection, "_id = ?");
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private static String[] argsFor(Uri uri, String[] selectionArgs) {
		if (matcher.match(uri) == REMINDER_ID)
			return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
		return selectionArgs;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, whereFor(uri, selection), argsFor(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
			case REMINDERS:
				return "vnd.android.cursor.dir/vnd.com.mayer.esale3.reminder";
			case REMINDER_ID:
				return "vnd.android.cursor.item/vnd.com.mayer.esale3.reminder";
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != REMINDERS)
			throw new IllegalArgumentException("Unknown URI: " + uri);
		long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
		Uri result = ContentUris.withAppendedId(ReminderUris.REMINDERS_TABLE_URI, id);
		notifyChange(result);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Without a selection every row goes; "1" makes SQLiteDatabase return their number.
		String where = whereFor(uri, selection);
		int rows = helper.getWritableDatabase().delete(TABLE, TextUtils.isEmpty(where) ? "1" : where, argsFor(uri, selectionArgs));
		if (rows > 0)
			notifyChange(uri);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = helper.getWritableDatabase().update(TABLE, values, whereFor(uri, selection), argsFor(uri, selectionArgs));
		if (rows > 0)
			notifyChange(uri);
		return rows;
	}

	/**
	 * The whole batch runs in one transaction: it is applied completely or not at all.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally {
			db.endTransaction();
		}
	}
}
