/*
 * Holds one document summary with client details, built from a database row or a Parcel. getField
 * hands out values by case-insensitive column key to FieldAccessor users, and statusLabel turns
 * the status code into a localized text.
 */
package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormats;
import app.util.Values;

import com.mayer.esale3.R;

import java.util.Date;

public final class Invoice implements Parcelable, FieldAccessor {

	public String type;
	/** Denotation. */
	public String docId;
	public String clientId;
	/** Doc date. */
	public Date date;
	public double net;
	public double gross;
	public double cash;
	/**
	 * Null when the stored text is missing or is not an integer.
	 */
	public Integer status = null;
	public String clientCode;
	public String clientName;
	public String clientName2;
	public long id;

	/**
	 * Expects columns 0 to 11 in this order. Column 4 is parsed as yyyy-MM-dd text.
	 */
	public Invoice(Cursor cur) {
		this.id = cur.getLong(0);
		this.type = cur.getString(1);
		this.docId = cur.getString(2);
		this.clientId = cur.getString(3);
		this.date = DateFormats.parseDateWith(cur.getString(4), "yyyy-MM-dd");
		this.net = cur.getDouble(5);
		this.gross = cur.getDouble(6);
		this.cash = cur.getDouble(7);
		// Any parse failure, a null column included, leaves status null instead of throwing.
		try { this.status = Integer.parseInt(cur.getString(8)); } catch (Exception e) { this.status = null; }
		this.clientCode = cur.getString(9);
		this.clientName = cur.getString(10);
		this.clientName2 = cur.getString(11);
	}

	/**
	 * Maps 0, 1 and 2 to their string resources, and any other code gives null. A null status is
	 * passed with Integer.MAX_VALUE as the fallback, which matches no case.
	 */
	public static String statusLabel(Integer status, Resources res) {
		int statusI = Values.firstNonNull(status, Integer.MAX_VALUE);

		switch (statusI) {
		case 0:
			return res.getString(R.string.confirmation_status_none);
		case 1:
			return res.getString(R.string.confirmation_status_partial);
		case 2:
			return res.getString(R.string.confirmation_status_full);
		}

		return null;
	}

	@Override
	public Object getField(String colname) {
		if ( colname == null )
			return null;

		if ( "typ".equalsIgnoreCase(colname) )
			return this.type;
		else if ( "id".equalsIgnoreCase(colname) )
			return this.docId;
		else if ( "idklienta".equalsIgnoreCase(colname) )
			return this.clientId;
		else if ( "data".equalsIgnoreCase(colname) )
			return DateFormats.formatDate(this.date, "yyyy-MM-dd");
		else if ( "netto".equalsIgnoreCase(colname) )
			return this.net;
		else if ( "brutto".equalsIgnoreCase(colname) )
			return this.gross;
		else if ( "kasa".equalsIgnoreCase(colname) )
			return this.cash;
		else if ( "status".equalsIgnoreCase(colname) )
			return this.status;
		else if ( "skrotklienta".equalsIgnoreCase(colname) )
			return this.clientCode;
		else if ( "nazwa1klienta".equalsIgnoreCase(colname) )
			return this.clientName;
		else if ( "nazwa2klienta".equalsIgnoreCase(colname) )
			return this.clientName2;

		return null;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.type);
		dest.writeString(this.docId);
		dest.writeString(this.clientId);
		dest.writeSerializable(this.date);
		dest.writeDouble(this.net);
		dest.writeDouble(this.gross);
		dest.writeDouble(this.cash);
		// A null status is written as the text null, which then fails to parse on reading and
		// becomes null again. A status of 2 is written as 2 and read back as 2.
		dest.writeString(String.valueOf(this.status));
		dest.writeString(this.clientCode);
		dest.writeString(this.clientName);
		dest.writeString(this.clientName2);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, so any change to one must be made
	 * in the other too.
	 */
	protected Invoice(Parcel in) {
		this.id = in.readLong();
		this.type = in.readString();
		this.docId = in.readString();
		this.clientId = in.readString();
		this.date = (Date) in.readSerializable();
		this.net = in.readDouble();
		this.gross = in.readDouble();
		this.cash = in.readDouble();
		try { this.status = Integer.parseInt(in.readString()); } catch (Exception e) { this.status = null; }
		this.clientCode = in.readString();
		this.clientName = in.readString();
		this.clientName2 = in.readString();
	}

	public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
		@Override
		public Invoice createFromParcel(Parcel source) {
			return new Invoice(source);
		}

		@Override
		public Invoice[] newArray(int size) {
			return new Invoice[size];
		}
	};
}
