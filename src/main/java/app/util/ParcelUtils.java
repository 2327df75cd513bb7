package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Converts parcelable objects to and from byte arrays, e.g. for extras of pending intents that
 * are read by processes which do not know the object's class.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Writes the object into a byte array.
     *
     * @param parcelable object to write
     * @return the marshalled bytes
     */
    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        }
        finally {
            parcel.recycle();
        }
    }

    /**
     * Recreates an object from bytes written by {@link #marshall(Parcelable)}.
     *
     * @param bytes marshalled bytes, may be {@code null}
     * @param creator creator of the object's class
     * @return the object, or {@code null} when bytes is {@code null}
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null)
            return null;

        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        }
        finally {
            parcel.recycle();
        }
    }
}
