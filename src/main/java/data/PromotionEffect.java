package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An effect or gift of a promotion (promocje_efekty, promocje_gratisy): the product or group it
 * applies to, its quantity and the discount it gives.
 */
public final class PromotionEffect implements Parcelable {

    /** Id of the promotion. */
    public String promotionName;
    /** Id of the threshold; null for a promotion without thresholds. */
    public String thresholdName;
    /** Code of the product or group; null applies to every line. */
    public String code;
    public String name;
    public String description;
    /** 1 matches by product code, other values by group. */
    public int matchType;
    /** 0 percent discount, 1 amount off, 2 price. */
    public int mode;
    public double quantity;
    public double amount;
    /** The amount is a gross value. */
    public boolean gross;
    public double packageSize;

    /**
     * Reads idpromocji, idprogu, idobiektu, typobiektu, typ, ilosc, wartosc and odbrutto with the
     * object's skrot, nazwa and opak by name.
     */
    public PromotionEffect(Cursor c) {
        promotionName = c.getString(c.getColumnIndexOrThrow("idpromocji"));
        thresholdName = c.getString(c.getColumnIndexOrThrow("idprogu"));
        code = c.getString(c.getColumnIndexOrThrow("idobiektu"));
        name = c.getString(c.getColumnIndexOrThrow("skrot"));
        description = c.getString(c.getColumnIndexOrThrow("nazwa"));
        matchType = c.getInt(c.getColumnIndexOrThrow("typobiektu"));
        mode = c.getInt(c.getColumnIndexOrThrow("typ"));
        quantity = c.getDouble(c.getColumnIndexOrThrow("ilosc"));
        amount = c.getDouble(c.getColumnIndexOrThrow("wartosc"));
        gross = c.getInt(c.getColumnIndexOrThrow("odbrutto")) != 0;
        packageSize = c.getDouble(c.getColumnIndexOrThrow("opak"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promotionName);
        dest.writeString(thresholdName);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(matchType);
        dest.writeInt(mode);
        dest.writeDouble(quantity);
        dest.writeDouble(amount);
        dest.writeInt(gross ? 1 : 0);
        dest.writeDouble(packageSize);
    }

    private PromotionEffect(Parcel in) {
        promotionName = in.readString();
        thresholdName = in.readString();
        code = in.readString();
        name = in.readString();
        description = in.readString();
        matchType = in.readInt();
        mode = in.readInt();
        quantity = in.readDouble();
        amount = in.readDouble();
        gross = in.readInt() != 0;
        packageSize = in.readDouble();
    }

    public static final Parcelable.Creator<PromotionEffect> CREATOR = new Parcelable.Creator<PromotionEffect>() {
        @Override
        public PromotionEffect createFromParcel(Parcel source) {
            return new PromotionEffect(source);
        }

        @Override
        public PromotionEffect[] newArray(int size) {
            return new PromotionEffect[size];
        }
    };
}
