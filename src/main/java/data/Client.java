/*
 * Holds one row of the klienci table, with the common party fields kept in BaseParcelable. The
 * Cursor constructor reads a SELECT * row by column name and keeps a copy of the whole row in
 * fields, which getField serves. columnNames, placeholders and updateColumns build SQL from
 * COLUMNS, and bindValues must then supply values in that same order. writeToParcel and the
 * private Parcel constructor must stay in step field by field, because a Parcel is read back by
 * position only.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import sql.StatementBinder;

import static sql.CursorValues.getBoolean;
import static sql.CursorValues.getDouble;
import static sql.CursorValues.getInt;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getRow;
import static sql.CursorValues.getString;

/**
 * A row of klienci: a client, payer or buyer of documents.
 */
public final class Client extends BaseParcelable implements FieldAccessor {

    /** Columns written by saveClient, in bindValues order. */
    private static final String[] COLUMNS = {"id", "skrot", "nazwa1", "nazwa2", "adres", "numerdomu",
            "numerlokalu", "kod", "miejscowosc", "wojewodztwo", "powiat", "gmina", "poczta", "kraj", "nip",
            "telefon", "email", "link", "grupa", "trasa", "rola", "idr", "grupar", "rabat", "typplat",
            "dniplat", "numerceny", "limitdlugu", "dniprzeterm", "limitprzeterm", "uwagi", "info1", "info2",
            "info3", "nowy", "blokada", "idplatnika", "idnabywcy"};

    /**
     * Holds the ten address columns that bindValues writes between nazwa2 and nip.
     */
    public Address2 address;
    public String taxNumber;
    public String phone;
    public String email;
    public String webpage;
    public String group;
    public String trace;
    /** Roles: bit 1 contractor, bit 4 payer, bit 8 buyer. */
    public int flags;
    public String discountId;
    public String discountGroup;
    public double discount;
    public PaymentType paymentType;
    public int paymentDays;
    public int priceLevel;
    public double debt;
    /** Zero or less: no limit. */
    public double debtLimit;
    /** Days a payment may be overdue; below 0 the profile's value applies. */
    public int overdueDays;
    /** Limit of overdue payments; below 0 not checked. */
    public double expiredAccountsLimit;
    /** Permissions held, matched against the bits a product requires. */
    public int permissionMask;
    public String comments;
    public String extra1;
    public String extra2;
    public String extra3;
    /** Changed on the device and not sent yet. */
    public boolean modified;
    /** Restriction code of the client in ograniczenia. */
    public String clientCode;
    /** True: only the goods listed for clientCode; false: all but those. */
    public boolean inclusive;
    public String payerId;
    public String buyerId;
    /** Id in the office system; null for a client created on the device and not synced. */
    public String syncId;

    /**
     * The complete row as read by the Cursor constructor, keyed by column name; it stays null for
     * a client built by the no-argument constructor or one whose parcel carried none.
     */
    private ContentValues fields;

    /**
     * A new client, not stored yet. It may act as contractor, payer and buyer.
     */
    public Client() {
        // Gives bindValues a non-null address; flags 1 | 4 | 8 = 13 sets all three role bits.
        address = new Address2();
        flags = 1 | 4 | 8;
        // A value of -1 marks each of the three limits as not set, the same default the Cursor
        // constructor uses when it reads them.
        debtLimit = -1;
        overdueDays = -1;
        expiredAccountsLimit = -1;
    }

    /**
     * Reads a klienci row (SELECT *) by column names.
     */
    public Client(Cursor c) {
        rowId = getLong(c, "_id", 0);
        id = getString(c, "id");
        shortName = getString(c, "skrot");
        name1 = getString(c, "nazwa1");
        name2 = getString(c, "nazwa2");
        blocked = getBoolean(c, "blokada", false);
        address = new Address2(c);
        address.name = null;
        address.type = -1;
        taxNumber = getString(c, "nip");
        phone = getString(c, "telefon");
        email = getString(c, "email");
        webpage = getString(c, "link");
        group = getString(c, "grupa");
        trace = getString(c, "trasa");
        flags = getInt(c, "rola", 0);
        discountId = getString(c, "idr");
        discountGroup = getString(c, "grupar");
        discount = getDouble(c, "rabat", 0);
        // A null default means an unrecognised or missing typplat leaves paymentType null, and
        // bindValues then writes null.
        paymentType = PaymentType.parse(getString(c, "typplat"), null);
        paymentDays = getInt(c, "dniplat", 0);
        priceLevel = getInt(c, "numerceny", 0);
        // The columns dlug, zezwolenia, ido, ograniczenie and iderp are read here but are not in
        // COLUMNS. Saving a client therefore never writes debt, permissionMask, clientCode,
        // inclusive or syncId.
        debt = getDouble(c, "dlug", 0);
        debtLimit = getDouble(c, "limitdlugu", -1);
        overdueDays = getInt(c, "dniprzeterm", -1);
        expiredAccountsLimit = getDouble(c, "limitprzeterm", -1);
        permissionMask = getInt(c, "zezwolenia", 0);
        comments = getString(c, "uwagi");
        extra1 = getString(c, "info1");
        extra2 = getString(c, "info2");
        extra3 = getString(c, "info3");
        modified = getBoolean(c, "nowy", false);
        clientCode = getString(c, "ido");
        inclusive = getBoolean(c, "ograniczenie", false);
        payerId = getString(c, "idplatnika");
        buyerId = getString(c, "idnabywcy");
        syncId = getString(c, "iderp");
        // Takes a copy of every column, including ones with no field of their own, so getField can
        // answer for any column of the query.
        fields = getRow(c);
    }

    public static String columnNames() {
        // Both this and placeholders derive from COLUMNS, so an INSERT built from them has exactly
        // one placeholder per value that bindValues adds.
        return StatementBinder.columnNames(COLUMNS);
    }

    public static String placeholders() {
        return StatementBinder.placeholders(COLUMNS);
    }

    /**
     * "id = ?, skrot = ?, ..." for an UPDATE bound with bindValues.
     */
    public static String updateColumns() {
        // Suits an UPDATE only if the WHERE clause's own arguments are added after the 38 values
        // bindValues supplies.
        return StatementBinder.updateColumns(COLUMNS);
    }

    /**
     * Binds the values in columnNames order. A client without a short name gets its first name
     * line as short name.
     */
    public void bindValues(StatementBinder binder) {
        // Substitutes an empty address for a missing one so the ten address columns still receive
        // one value each and the later values keep their positions.
        Address2 a = address != null ? address : new Address2();
        // clear() empties a binder that may be reused for several clients. The 38 add calls
        // correspond one to one with COLUMNS, so adding, removing or reordering a column means
        // changing both lists together.
        binder.clear()
                .add(id)
                .add(shortName != null ? shortName : name1)
                .add(name1)
                .add(name2)
                .add(a.address)
                .add(a.houseNumber)
                .add(a.apartmentNumber)
                .add(a.postalCode)
                .add(a.city)
                .add(a.province)
                .add(a.district)
                .add(a.subdistrict)
                .add(a.postOffice)
                .add(a.country)
                .add(taxNumber)
                .add(phone)
                .add(email)
                .add(webpage)
                .add(group)
                .add(trace)
                .add(flags)
                .add(discountId)
                .add(discountGroup)
                .add(discount)
                .add(paymentType != null ? paymentType.name() : null)
                .add(paymentDays)
                .add(priceLevel)
                .add(debtLimit)
                .add(overdueDays)
                .add(expiredAccountsLimit)
                .add(comments)
                .add(extra1)
                .add(extra2)
                .add(extra3)
                .add(modified)
                .add(blocked)
                .add(payerId)
                .add(buyerId);
    }

    /**
     * Any column of the row the client was read from, by name; null for a client not read from
     * the database.
     */
    @Override
    public Object getField(String name) {
        // A client built without a cursor has no stored row, so every lookup returns null.
        if (name == null || fields == null) return null;
        // Keys are matched in lower case with a fixed Locale.US, so a name such as "NIP" finds
        // "nip" whatever the device's language.
        return fields.get(name.toLowerCase(java.util.Locale.US));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first because the Parcel constructor calls super(in) before reading
        // anything else.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(address, flags);
        dest.writeString(taxNumber);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(webpage);
        dest.writeString(group);
        dest.writeString(trace);
        // Written as this.flags because the method's parameter of the same name shadows the field.
        dest.writeInt(this.flags);
        dest.writeString(discountId);
        dest.writeString(discountGroup);
        dest.writeDouble(discount);
        // Written as Serializable, which also carries a null paymentType, and read back with
        // readSerializable in the same position.
        dest.writeSerializable(paymentType);
        dest.writeInt(paymentDays);
        dest.writeInt(priceLevel);
        dest.writeDouble(debt);
        dest.writeDouble(debtLimit);
        dest.writeInt(overdueDays);
        dest.writeDouble(expiredAccountsLimit);
        dest.writeInt(permissionMask);
        dest.writeString(comments);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeInt(modified ? 1 : 0);
        dest.writeString(clientCode);
        dest.writeInt(inclusive ? 1 : 0);
        dest.writeString(payerId);
        dest.writeString(buyerId);
        dest.writeString(syncId);
        // Written last to match the final read in the Parcel constructor; a null fields comes back
        // as null.
        dest.writeParcelable(fields, flags);
    }

    /**
     * Reads each value in exactly the order writeToParcel wrote it. One read out of place shifts
     * every later value.
     */
    private Client(Parcel in) {
        super(in);
        // Address2's class loader is passed so the nested parcelable can be recreated.
        address = in.readParcelable(Address2.class.getClassLoader());
        taxNumber = in.readString();
        phone = in.readString();
        email = in.readString();
        webpage = in.readString();
        group = in.readString();
        trace = in.readString();
        flags = in.readInt();
        discountId = in.readString();
        discountGroup = in.readString();
        discount = in.readDouble();
        paymentType = (PaymentType) in.readSerializable();
        paymentDays = in.readInt();
        priceLevel = in.readInt();
        debt = in.readDouble();
        debtLimit = in.readDouble();
        overdueDays = in.readInt();
        expiredAccountsLimit = in.readDouble();
        permissionMask = in.readInt();
        comments = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        extra3 = in.readString();
        modified = in.readInt() != 0;
        clientCode = in.readString();
        inclusive = in.readInt() != 0;
        payerId = in.readString();
        buyerId = in.readString();
        syncId = in.readString();
        fields = in.readParcelable(ContentValues.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a Client from a Parcel, for
     * example one passed through an Intent.
     */
    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel source) {
            return new Client(source);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };
}
