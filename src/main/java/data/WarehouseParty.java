/*
 * Holds one warehouse record. It is built from a cursor row laid out as _id followed by the
 * magazyny columns, exposes its values through getField by those column names, and is written to
 * and rebuilt from a Parcel with the address object after the superclass data.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class WarehouseParty extends BaseParcelable implements FieldAccessor {

  public static final Parcelable.Creator<WarehouseParty> CREATOR =
      new Parcelable.Creator<WarehouseParty>() {
        @Override
        public WarehouseParty createFromParcel(Parcel in) {
          return new WarehouseParty(in);
        }

        @Override
        public WarehouseParty[] newArray(int size) {
          return new WarehouseParty[size];
        }
      };

  public Address2 addressInfo;

  /**
   * Reads columns by position: 0 is the row id, 1 to 4 the identifier and names, 5 to 7 the
   * address parts and 8 the block flag. A cursor with another column order fills the wrong fields.
   */
  public WarehouseParty(Cursor src) {
    rowId = src.getLong(0);
    id = src.getString(1);
    shortName = src.getString(2);
    name1 = src.getString(3);
    name2 = src.getString(4);

    addressInfo =new Address2(id, -1);
    addressInfo.address = src.getString(5);
    addressInfo.postalCode = src.getString(6);
    addressInfo.city = src.getString(7);

    // Any nonzero value counts as blocked.
    int blok = src.getInt(8);
    blocked = blok != 0;
  }

  /**
   * Names match the magazyny column names case-insensitively. A null or unknown name gives null,
   * and blokada gives a boxed Boolean.
   */
  @Override
  public Object getField(String name) {
    if (name == null) {
      return null;
    } else if ("id".equalsIgnoreCase(name)) {
      return id;
    } else if ("skrot".equalsIgnoreCase(name)) {
      return shortName;
    } else if ("nazwa1".equalsIgnoreCase(name)) {
      return name1;
    } else if ("nazwa2".equalsIgnoreCase(name)) {
      return name2;
    } else if ("blokada".equalsIgnoreCase(name)) {
      return blocked;
    } else if ("adres".equalsIgnoreCase(name)) {
      return addressInfo.address;
    } else if ("kod".equalsIgnoreCase(name)) {
      return addressInfo.postalCode;
    } else if ("miejscowosc".equalsIgnoreCase(name)) {
      return addressInfo.city;
    } else {
      return null;
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The address is written after the superclass data, so the Parcel constructor must read it at
    // the same point.
    dest.writeParcelable(addressInfo, flags);
  }

  protected WarehouseParty(Parcel in) {
    super(in);
    // The Address2 class loader is passed so that the nested object can be instantiated.
    addressInfo = in.readParcelable(Address2.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
