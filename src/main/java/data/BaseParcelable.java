package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Common part of the document parties (clients and warehouses): row id, text id, short name, two
 * name lines and the lock flag.
 */
public abstract class BaseParcelable implements Parcelable {

    /** rowid of the party's row, 0 for a party not stored yet. */
    public long rowId;
    public String id;
    public String shortName;
    public String name1;
    public String name2;
    public boolean blocked;

    protected BaseParcelable() {
    }

    protected BaseParcelable(Parcel in) {
        rowId = in.readLong();
        id = in.readString();
        shortName = in.readString();
        name1 = in.readString();
        name2 = in.readString();
        blocked = in.readInt() != 0;
    }

    /**
     * The two name lines joined by a space, or the short name when both are empty. With showId
     * the id goes first in brackets, e.g. "[K01] Smith Ltd".
     */
    public String getDisplayName(boolean showId) {
        StringBuilder sb = new StringBuilder(80);
        if (!TextUtils.isEmpty(name1)) sb.append(name1);
        if (!TextUtils.isEmpty(name2)) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(name2);
        }
        if (sb.length() == 0 && shortName != null) sb.append(shortName);
        if (showId && !TextUtils.isEmpty(id)) sb.insert(0, "[" + id + "] ");
        return sb.toString();
    }

    @Override
    public String toString() {
        return getDisplayName(false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(id);
        dest.writeString(shortName);
        dest.writeString(name1);
        dest.writeString(name2);
        dest.writeInt(blocked ? 1 : 0);
    }
}
