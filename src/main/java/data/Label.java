/*
 * Holds one row of id, code and label text taken from columns 0 to 2 of a cursor.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public final class Label implements Parcelable {

	public long id;
	public String code;
	/** Etykieta */
	public String label;

	public Label(Cursor cur) {
		this.id = cur.getLong(0);
		this.code = cur.getString(1);
		this.label = cur.getString(2);
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.code);
		dest.writeString(this.label);
	}

	/**
	 * Reads the three fields back in the order writeToParcel writes them.
	 */
	protected Label(Parcel in) {
		this.id = in.readLong();
		this.code = in.readString();
		this.label = in.readString();
	}

	public static final Parcelable.Creator<Label> CREATOR = new Parcelable.Creator<Label>() {
		@Override public Label createFromParcel(Parcel source) {
			return new Label(source);
		}

		@Override public Label[] newArray(int size) {
			return new Label[size];
		}
	};
}
