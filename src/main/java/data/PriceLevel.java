/*
 * Describes a price level by an index and an optional custom name, and resolves the text shown for
 * it. Indices -5 to -1 are named special prices and indices from 0 up are numbered generic levels.
 * A custom name overrides both. Equality and hashing use both the name and the index, and parcels
 * restore a level through the checking constructor.
 */
package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mayer.esale3.R;

public final class PriceLevel implements Parcelable {

    public int index;
    public String name;


    public PriceLevel(String name, int index) {
        // Only this constructor enforces the range. The Cursor constructor takes any stored index.
        if (index < -5 || index > 9)
            throw new IllegalArgumentException("Index must be between -5 and 9");

        this.index = index;
        this.name = name;
    }


    public String getLabel(Resources resources) {
        // A custom name wins over any index-based label.
        if (name != null)
            return name;

        switch (index) {
            case -5:
                return resources.getString(R.string.price_promotional);

            case -4:
                return resources.getString(R.string.price_deposit);

            case -3:
                return resources.getString(R.string.price_formal);

            case -2:
                return resources.getString(R.string.price_minimum);

            case -1:
                return resources.getString(R.string.price_purchase);
        }

        // Index 3 with no name, for example, gives the price_generic string formatted with 3.
        if (index >= 0)
            return resources.getString(R.string.price_generic, index);

        // Reached only by an index below -5 with no name, which only the Cursor constructor can
        // produce.
        return null;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o instanceof PriceLevel) {
            PriceLevel level = (PriceLevel)o;
            return TextUtils.equals(name, level.name) && index == level.index;
        }

        return false;
    }


    @Override
    public int hashCode() {
        // Both fields that equals compares feed the hash, so equal levels hash alike.
        int result = 31 + (name == null ? 0 : name.hashCode());
        return 31 * result + index;
    }


    @Override
    public String toString() {
        // Returns null for an unnamed level; getLabel gives the display text.
        return name;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(index);
    }

    public static final Creator<PriceLevel> CREATOR = new Creator<PriceLevel>() {
        @Override
        public PriceLevel createFromParcel(Parcel source) {
            // Fields are read back in the order writeToParcel wrote them, and the range check runs
            // again here.
            return new PriceLevel(source.readString(), source.readInt());
        }

        @Override
        public PriceLevel[] newArray(int size) {
            return new PriceLevel[size];
        }
    };


    public PriceLevel(Cursor cursor) {
        // Expects the index in column 0 and the name in column 1.
        index = cursor.getInt(0);
        name = cursor.getString(1);
    }
}
