/*
 * Holds one row of the rozrachunki table and converts it between a TransactionDocument, a database
 * cursor, a StatementBinder, a Parcel and lookup by column name. getField, appendValues,
 * columnNames and placeholders share one list of thirteen columns without id, and their order must
 * stay the same across all of them. Dates travel as yyyy-MM-dd text to and from the database and
 * as Serializable objects in parcels. status may be null and is carried as text in both the cursor
 * and the parcel.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import sql.StatementBinder;
import app.util.DateFormats;

import java.util.Date;

public final class Document implements Parcelable, FieldAccessor {

    /**
     * id is filled only by the cursor and parcel constructors; a document built from a
     * TransactionDocument keeps 0, and appendValues never binds it.
     */
    public long id;
    public String erpId;
    public String clientId;
    public String documentId;
    public String type;
    public int number;
    public Date issueDate;
    public Date paymentDate;
    public double amountDue;
    public double initialValue;
    public boolean isNew;
    public String notes;
    public double disposition;
    /**
     * A boxed Integer, so null can stand for no status; the database and parcel paths turn
     * unparsable text back into null.
     */
    public Integer status;


    public Document(TransactionDocument document) {
        status = null;

        erpId = document.id;

        // The payer, when present, takes precedence over the client as the account this entry is
        // charged to.
        clientId = document.payerId != null
                ? document.payerId
                : document.clientId;

        // A new document uses its ERP id as its document id as well.
        documentId = erpId;

        type = document.docType.toString();
        number = document.number;
        issueDate = document.createdDate;
        paymentDate = document.getDueDate();
        amountDue = document.grossAmount;
        // initialValue starts equal to amountDue; the two only differ if one is changed
        // afterwards.
        initialValue = amountDue;
        isNew = true;
    }


    @Override
    public Object getField(String name) {
        // Names are matched case-insensitively, and an unknown name returns null, the same as a
        // known field whose value is null.
        if (name == null)
            return null;

        if ("iderp".equalsIgnoreCase(name))
            return erpId;

        if ("idklienta".equalsIgnoreCase(name))
            return clientId;

        if ("iddokumentu".equalsIgnoreCase(name))
            return documentId;

        if ("typ".equalsIgnoreCase(name))
            return type;

        if ("numer".equalsIgnoreCase(name))
            return number;

        // Dates come back as text in the same format appendValues binds and the cursor constructor
        // parses.
        if ("datawyst".equalsIgnoreCase(name))
            return DateFormats.formatDate(issueDate, "yyyy-MM-dd");

        if ("dataplat".equalsIgnoreCase(name))
            return DateFormats.formatDate(paymentDate, "yyyy-MM-dd");

        if ("dozaplaty".equalsIgnoreCase(name))
            return amountDue;

        if ("wartoscpocz".equalsIgnoreCase(name))
            return initialValue;

        if ("uwagi".equalsIgnoreCase(name))
            return notes;

        if ("nowy".equalsIgnoreCase(name))
            return isNew;

        if ("dyspozycja".equalsIgnoreCase(name))
            return disposition;

        if ("status".equalsIgnoreCase(name))
            return status;

        return null;
    }


    public void appendValues(StatementBinder bindValues) {
        // The binder is cleared first so it can be reused. The thirteen values follow columnNames
        // exactly, with notes (uwagi) before isNew (nowy), to line up with placeholders.
        bindValues.clear()
                .add(erpId)
                .add(clientId)
                .add(documentId)
                .add(type)
                .add(number)
                .add(DateFormats.formatDate(issueDate, "yyyy-MM-dd"))
                .add(DateFormats.formatDate(paymentDate, "yyyy-MM-dd"))
                .add(amountDue)
                .add(initialValue)
                .add(notes)
                .add(isNew)
                .add(disposition)
                .add(status);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Document(Parcel) field for field.
        dest.writeLong(id);
        dest.writeString(erpId);
        dest.writeString(clientId);
        dest.writeString(documentId);
        dest.writeString(type);
        dest.writeInt(number);
        // Writing dates as Serializable lets a null date survive the round trip.
        dest.writeSerializable(issueDate);
        dest.writeSerializable(paymentDate);
        dest.writeDouble(amountDue);
        dest.writeDouble(initialValue);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeString(notes);
        dest.writeDouble(disposition);
        // A null status is written as the text "null"; parseInt rejects it on reading, so the
        // parcel constructor restores null.
        dest.writeString(String.valueOf(status));
    }

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            return new Document(source);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };


    /**
     * Expects the rozrachunki columns in table order, as SELECT * gives them: id in column 0, and
     * nowy (10) before uwagi (11), unlike columnNames().
     */
    public Document(Cursor cursor) {
        id = cursor.getLong(0);
        erpId = cursor.getString(1);
        clientId = cursor.getString(2);
        documentId = cursor.getString(3);
        type = cursor.getString(4);
        // A NULL number column becomes 0.
        number = cursor.isNull(5) ? 0 : cursor.getInt(5);
        issueDate = DateFormats.parseDateWith(cursor.getString(6), "yyyy-MM-dd");
        paymentDate = DateFormats.parseDateWith(cursor.getString(7), "yyyy-MM-dd");
        amountDue = cursor.getDouble(8);
        initialValue = cursor.isNull(9) ? 0 : cursor.getDouble(9);
        isNew = cursor.getInt(10) != 0;
        notes = cursor.getString(11);
        disposition = cursor.getDouble(12);

        try {
            // parseInt throws on a null or non-numeric value, and the catch turns every such case
            // into a null status.
            status = Integer.parseInt(cursor.getString(13));
        }
        catch (Exception e) {
            status = null;
        }
    }


    protected Document(Parcel source) {
        id = source.readLong();
        erpId = source.readString();
        clientId = source.readString();
        documentId = source.readString();
        type = source.readString();
        number = source.readInt();
        issueDate = (Date)source.readSerializable();
        paymentDate = (Date)source.readSerializable();
        amountDue = source.readDouble();
        initialValue = source.readDouble();
        isNew = source.readInt() != 0;
        notes = source.readString();
        disposition = source.readDouble();

        try {
            status = Integer.parseInt(source.readString());
        }
        catch (Exception e) {
            status = null;
        }
    }


    /**
     * The names match the order of appendValues and the thirteen placeholders; id is left out.
     */
    public static String columnNames() {
        return "iderp, idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, " +
                "wartoscpocz, uwagi, nowy, dyspozycja, status";
    }


    public static String placeholders() {
        return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
    }
}
