package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import static sql.CursorValues.getInt;
import static sql.CursorValues.getString;

/**
 * A postal address: a row of adresy (delivery addresses, type 0), or the address part of a
 * client or warehouse row, which use the same column names.
 */
public final class Address2 implements Parcelable {

    public String id;
    public String clientId;
    /** 0 is a delivery address. */
    public int type;
    public String name;
    /** Street, or the whole address line. */
    public String address;
    public String houseNumber;
    public String apartmentNumber;
    public String postalCode;
    public String city;
    public String province;
    public String district;
    public String subdistrict;
    public String postOffice;
    public String country;

    public Address2() {
    }

    public Address2(String id, int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Reads the columns by name. Columns the cursor does not have stay null (type 0).
     */
    public Address2(Cursor c) {
        id = getString(c, "id");
        clientId = getString(c, "idklienta");
        type = getInt(c, "typ", 0);
        name = getString(c, "nazwa");
        address = getString(c, "adres");
        houseNumber = getString(c, "numerdomu");
        apartmentNumber = getString(c, "numerlokalu");
        postalCode = getString(c, "kod");
        city = getString(c, "miejscowosc");
        province = getString(c, "wojewodztwo");
        district = getString(c, "powiat");
        subdistrict = getString(c, "gmina");
        postOffice = getString(c, "poczta");
        country = getString(c, "kraj");
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder(60);
        for (String s : parts) {
            if (TextUtils.isEmpty(s)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(s.trim());
        }
        return sb.toString();
    }

    /**
     * Street with house and apartment number, e.g. "Long 5/3".
     */
    public String getStreetLine() {
        String number = houseNumber;
        if (!TextUtils.isEmpty(apartmentNumber))
            number = TextUtils.isEmpty(number) ? apartmentNumber : number + "/" + apartmentNumber;
        return join(" ", address, number);
    }

    /**
     * Postal code and city, e.g. "00-950 Warsaw".
     */
    public String getCityLine() {
        return join(" ", postalCode, city);
    }

    /**
     * The street line and the city line, leaving out an empty one.
     */
    public ArrayList<String> getLines() {
        ArrayList<String> lines = new ArrayList<>(2);
        String s = getStreetLine();
        if (s.length() > 0) lines.add(s);
        s = getCityLine();
        if (s.length() > 0) lines.add(s);
        return lines;
    }

    /**
     * True when both the street line and the city line are present.
     */
    public boolean isValid() {
        return getLines().size() >= 2;
    }

    /**
     * The administrative part: province, district and commune, joined by commas.
     */
    public String toDisplayString() {
        return join(", ", province, district, subdistrict);
    }

    @Override
    public String toString() {
        return join(", ", getStreetLine(), getCityLine());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(clientId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(houseNumber);
        dest.writeString(apartmentNumber);
        dest.writeString(postalCode);
        dest.writeString(city);
        dest.writeString(province);
        dest.writeString(district);
        dest.writeString(subdistrict);
        dest.writeString(postOffice);
        dest.writeString(country);
    }

    private Address2(Parcel in) {
        id = in.readString();
        clientId = in.readString();
        type = in.readInt();
        name = in.readString();
        address = in.readString();
        houseNumber = in.readString();
        apartmentNumber = in.readString();
        postalCode = in.readString();
        city = in.readString();
        province = in.readString();
        district = in.readString();
        subdistrict = in.readString();
        postOffice = in.readString();
        country = in.readString();
    }

    public static final Parcelable.Creator<Address2> CREATOR = new Parcelable.Creator<Address2>() {
        @Override
        public Address2 createFromParcel(Parcel source) {
            return new Address2(source);
        }

        @Override
        public Address2[] newArray(int size) {
            return new Address2[size];
        }
    };
}
