package data;

import android.database.Cursor;
import android.text.TextUtils;

/**
 * A visit code from kody_wizyt: the code stored on the document and its description.
 */
public final class VisitCode {

    /** No visit code. */
    public static final VisitCode EMPTY = new VisitCode(null, null);

    public final String code;
    public final String description;

    public VisitCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Reads kod and opis by name.
     */
    public VisitCode(Cursor c) {
        this(c.getString(c.getColumnIndexOrThrow("kod")), c.getString(c.getColumnIndexOrThrow("opis")));
    }

    /**
     * The description, or the code when there is none; empty for EMPTY.
     */
    @Override
    public String toString() {
        if (!TextUtils.isEmpty(description)) return description;
        return code != null ? code : "";
    }
}
