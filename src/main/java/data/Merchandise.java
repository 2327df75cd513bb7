package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import static sql.CursorValues.getBoolean;
import static sql.CursorValues.getDouble;
import static sql.CursorValues.getInt;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getRow;
import static sql.CursorValues.getString;

/**
 * A row of towary: a product or service with its stock, prices and packaging.
 */
public final class Merchandise implements Parcelable, FieldAccessor {

    public long rowId;
    /** Text id of the product (towary.id). */
    public String code;
    public String shortName;
    public String name;
    public String description;
    public String producer;
    /** 1 service (stock never changes), 2 package. */
    public int kind;
    public String group;
    public double stock;
    public double stockAux;
    public double stockGeneral;
    /** Stock less the quantity reserved by open documents. */
    public double availableQuantity;
    public String unit;
    /** Stored packaging: n > 0 units in a package, n < 0 packages in a unit, 0 none. */
    public double packageSize;
    /** Units in one package, from packageSize. */
    public double packageQuantity;
    public double vatRate;
    public String taxClass;
    /** Price of level 0. */
    public double basePrice;
    /** Fixed (promotional) price, level -5; 0 when not set. */
    public double fixedPrice;
    /** Formal price, level -3, which caps the price on formal document types. */
    public double priceCap;
    public double minPrice;
    public double purchasePrice;
    public String discountId;
    public String discountGroup;
    /** Highest discount percent allowed; 100 when not limited. */
    public double maxDiscount;
    /** Lowest margin percent allowed; infinite when not set. */
    public double minMargin;
    /** Permission bits a client must hold to buy the product. */
    public int rightsMask;
    public boolean blocked;
    public boolean promotional;
    public String location;
    /** Lots: 0 not used, 1 optional, 2 required. */
    public int batchUsage;
    /** Lot fields: 1 code, 2 date, 4 description, 8 description from the list. */
    public int batchFlags;
    public String featureId;
    /** Feature value: 0 not used, 1 optional, 2 required. */
    public int featureUsage;
    /** 2: the value must come from the feature's list. */
    public int featureMode;

    /** Prices of levels -5 to 9, at index level + 5. */
    private double[] prices = new double[15];
    private ContentValues fields;

    /**
     * Reads a towary row (SELECT *) by column names.
     */
    public Merchandise(Cursor c) {
        rowId = getLong(c, "_id", 0);
        code = getString(c, "id");
        shortName = getString(c, "skrot");
        name = getString(c, "nazwa");
        description = getString(c, "opis");
        producer = getString(c, "producent");
        kind = getInt(c, "typ", 0);
        group = getString(c, "grupa");
        stock = getDouble(c, "stan", 0);
        stockAux = getDouble(c, "stanpomocniczy", 0);
        stockGeneral = getDouble(c, "stanogolny", 0);
        availableQuantity = stock - getDouble(c, "dyspozycja", 0);
        unit = getString(c, "jm");
        packageSize = getDouble(c, "opak", 0);
        packageQuantity = toPackageQuantity(packageSize);
        vatRate = getDouble(c, "vatstawka", 0);
        taxClass = getString(c, "swwpkwiu");

        prices[0] = getDouble(c, "cenat", 0);
        prices[1] = getDouble(c, "cenak", 0);
        prices[2] = getDouble(c, "cenau", 0);
        prices[3] = getDouble(c, "cenam", 0);
        prices[4] = getDouble(c, "cenaz", 0);
        prices[5] = getDouble(c, "cena", 0);
        for (int i = 1; i <= 9; i++)
            prices[5 + i] = getDouble(c, "cena" + i, 0);

        basePrice = prices[5];
        fixedPrice = prices[0];
        priceCap = prices[2];
        minPrice = prices[3];
        purchasePrice = prices[4];
        discountId = getString(c, "idr");
        discountGroup = getString(c, "grupar");
        maxDiscount = getDouble(c, "rabatmax", 100);
        minMargin = getDouble(c, "marzamin", Double.POSITIVE_INFINITY);
        rightsMask = getInt(c, "wymaganezezwolenia", 0);
        blocked = getBoolean(c, "blokada", false);
        promotional = getBoolean(c, "promocja", false);
        location = getString(c, "lokalizacja");
        batchUsage = getInt(c, "wymogpartii", 0);
        batchFlags = getInt(c, "wyborpartii", 0);
        featureId = getString(c, "idcechy");
        featureUsage = getInt(c, "wymogcechy", 0);
        featureMode = getInt(c, "typcechy", 0);
        fields = getRow(c);
    }

    /**
     * Units in one package: n for n > 0, 1/|n| for n < 0 and 1 without packaging.
     */
    public static double toPackageQuantity(double packageSize) {
        if (packageSize > 0) return packageSize;
        if (packageSize < 0) return 1 / -packageSize;
        return 1;
    }

    /**
     * Price of a level: 0 to 9 the numbered prices, -1 purchase, -2 minimum, -3 formal, -4
     * deposit and -5 promotional. Other levels give 0.
     */
    public double priceForLevel(int level) {
        if (level < -5 || level > 9) return 0;
        return prices[level + 5];
    }

    /**
     * Any column of the row, by name.
     */
    @Override
    public Object getField(String name) {
        if (name == null || fields == null) return null;
        return fields.get(name.toLowerCase(Locale.US));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(code);
        dest.writeString(shortName);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(producer);
        dest.writeInt(kind);
        dest.writeString(group);
        dest.writeDouble(stock);
        dest.writeDouble(stockAux);
        dest.writeDouble(stockGeneral);
        dest.writeDouble(availableQuantity);
        dest.writeString(unit);
        dest.writeDouble(packageSize);
        dest.writeDouble(packageQuantity);
        dest.writeDouble(vatRate);
        dest.writeString(taxClass);
        dest.writeDouble(basePrice);
        dest.writeDouble(fixedPrice);
        dest.writeDouble(priceCap);
        dest.writeDouble(minPrice);
        dest.writeDouble(purchasePrice);
        dest.writeString(discountId);
        dest.writeString(discountGroup);
        dest.writeDouble(maxDiscount);
        dest.writeDouble(minMargin);
        dest.writeInt(rightsMask);
        dest.writeInt(blocked ? 1 : 0);
        dest.writeInt(promotional ? 1 : 0);
        dest.writeString(location);
        dest.writeInt(batchUsage);
        dest.writeInt(batchFlags);
        dest.writeString(featureId);
        dest.writeInt(featureUsage);
        dest.writeInt(featureMode);
        dest.writeDoubleArray(prices);
        dest.writeParcelable(fields, flags);
    }

    private Merchandise(Parcel in) {
        rowId = in.readLong();
        code = in.readString();
        shortName = in.readString();
        name = in.readString();
        description = in.readString();
        producer = in.readString();
        kind = in.readInt();
        group = in.readString();
        stock = in.readDouble();
        stockAux = in.readDouble();
        stockGeneral = in.readDouble();
        availableQuantity = in.readDouble();
        unit = in.readString();
        packageSize = in.readDouble();
        packageQuantity = in.readDouble();
        vatRate = in.readDouble();
        taxClass = in.readString();
        basePrice = in.readDouble();
        fixedPrice = in.readDouble();
        priceCap = in.readDouble();
        minPrice = in.readDouble();
        purchasePrice = in.readDouble();
        discountId = in.readString();
        discountGroup = in.readString();
        maxDiscount = in.readDouble();
        minMargin = in.readDouble();
        rightsMask = in.readInt();
        blocked = in.readInt() != 0;
        promotional = in.readInt() != 0;
        location = in.readString();
        batchUsage = in.readInt();
        batchFlags = in.readInt();
        featureId = in.readString();
        featureUsage = in.readInt();
        featureMode = in.readInt();
        prices = in.createDoubleArray();
        fields = in.readParcelable(ContentValues.class.getClassLoader());
    }

    public static final Parcelable.Creator<Merchandise> CREATOR = new Parcelable.Creator<Merchandise>() {
        @Override
        public Merchandise createFromParcel(Parcel source) {
            return new Merchandise(source);
        }

        @Override
        public Merchandise[] newArray(int size) {
            return new Merchandise[size];
        }
    };
}
