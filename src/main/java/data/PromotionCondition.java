package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * A condition of a threshold promotion (promocje_warunki): the product or group it counts and the
 * minimum its lines must reach.
 */
public final class PromotionCondition implements Parcelable {

    public String promotionId;
    /** Code of the product or group; null counts every line. */
    public String value;
    public String title;
    public String subtitle;
    /** 1 matches the line's product code, other values its group. */
    public int matchType;
    /** Minimum the matching lines must reach on their own; 0 adds them to the common total. */
    public double minimum;
    public double packageSize;
    /** Sum of the matching lines, worked out by Discount.calculatePercent. */
    public BigDecimal sum = BigDecimal.ZERO;

    /**
     * Reads idpromocji, idobiektu, typobiektu and ilosc with the object's skrot, nazwa and opak by
     * name.
     */
    public PromotionCondition(Cursor c) {
        promotionId = c.getString(c.getColumnIndexOrThrow("idpromocji"));
        value = c.getString(c.getColumnIndexOrThrow("idobiektu"));
        title = c.getString(c.getColumnIndexOrThrow("skrot"));
        subtitle = c.getString(c.getColumnIndexOrThrow("nazwa"));
        matchType = c.getInt(c.getColumnIndexOrThrow("typobiektu"));
        minimum = c.getDouble(c.getColumnIndexOrThrow("ilosc"));
        packageSize = c.getDouble(c.getColumnIndexOrThrow("opak"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promotionId);
        dest.writeString(value);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(matchType);
        dest.writeDouble(minimum);
        dest.writeDouble(packageSize);
    }

    private PromotionCondition(Parcel in) {
        promotionId = in.readString();
        value = in.readString();
        title = in.readString();
        subtitle = in.readString();
        matchType = in.readInt();
        minimum = in.readDouble();
        packageSize = in.readDouble();
    }

    public static final Parcelable.Creator<PromotionCondition> CREATOR = new Parcelable.Creator<PromotionCondition>() {
        @Override
        public PromotionCondition createFromParcel(Parcel source) {
            return new PromotionCondition(source);
        }

        @Override
        public PromotionCondition[] newArray(int size) {
            return new PromotionCondition[size];
        }
    };
}
