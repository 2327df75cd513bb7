/*
 * Holds one row of the sales history document list and carries it between Android components as a
 * Parcelable. The cursor constructor reads each field by column name. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order and with the same
 * types, because a Parcel is read back by position. CREATOR is the hook Android uses to rebuild an
 * instance from a Parcel.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import static sql.CursorValues.getDouble;
import static sql.CursorValues.getInt;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getString;

/**
 * One document of the sales history (historia_dokumenty_list). Its client, date, document id and
 * type also select the history lines of that document.
 */
public final class HistoryDocument implements Parcelable {

    public long rowId;
    public String documentId;
    public String documentType;
    public String clientId;
    public String clientShortName;
    public String clientName1;
    public String clientName2;
    /** Text yyyy-MM-dd HH:mm:ss, as stored in historia.data. */
    public String date;
    public String remarks;
    public double value;
    public int status;
    public String info1;
    public String info2;
    public String info3;

    /**
     * Reads the columns by name.
     */
    public HistoryDocument(Cursor c) {
        // 0 is passed as the fallback for the row id; the other longs, doubles and ints also get
        // an explicit fallback, while the strings do not.
        rowId = getLong(c, "_id", 0);
        documentId = getString(c, "iddokumentu");
        documentType = getString(c, "typdokumentu");
        clientId = getString(c, "idklienta");
        clientShortName = getString(c, "skrotklienta");
        clientName1 = getString(c, "nazwa1klienta");
        clientName2 = getString(c, "nazwa2klienta");
        // The date is kept as the stored text and is not parsed here.
        date = getString(c, "data");
        remarks = getString(c, "uwagi");
        value = getDouble(c, "wartosc", 0);
        status = getInt(c, "status", 0);
        info1 = getString(c, "info1");
        info2 = getString(c, "info2");
        info3 = getString(c, "info3");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor below: rowId, then seven strings,
        // remarks, value, status and the three info strings. Inserting a field here without
        // inserting it at the same spot there shifts every later read.
        dest.writeLong(rowId);
        dest.writeString(documentId);
        dest.writeString(documentType);
        dest.writeString(clientId);
        dest.writeString(clientShortName);
        dest.writeString(clientName1);
        dest.writeString(clientName2);
        dest.writeString(date);
        dest.writeString(remarks);
        dest.writeDouble(value);
        dest.writeInt(status);
        dest.writeString(info1);
        dest.writeString(info2);
        dest.writeString(info3);
    }

    /**
     * Mirrors writeToParcel step by step; for example, value is read with readDouble because it
     * was written with writeDouble.
     */
    private HistoryDocument(Parcel in) {
        rowId = in.readLong();
        documentId = in.readString();
        documentType = in.readString();
        clientId = in.readString();
        clientShortName = in.readString();
        clientName1 = in.readString();
        clientName2 = in.readString();
        date = in.readString();
        remarks = in.readString();
        value = in.readDouble();
        status = in.readInt();
        info1 = in.readString();
        info2 = in.readString();
        info3 = in.readString();
    }

    public static final Parcelable.Creator<HistoryDocument> CREATOR = new Parcelable.Creator<HistoryDocument>() {
        @Override
        public HistoryDocument createFromParcel(Parcel source) {
            return new HistoryDocument(source);
        }

        @Override
        public HistoryDocument[] newArray(int size) {
            // Returns an array of nulls that Android fills as it unparcels.
            return new HistoryDocument[size];
        }
    };
}
