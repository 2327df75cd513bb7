/*
 * Holds one document row read from a database cursor and carries it between Android components as
 * a Parcelable. A cursor with at least 34 columns fills every field; a shorter one fills only id,
 * code and name, and every other field keeps its default of 0 or null. Equality and hashing use
 * only code, name, number and title, so two records with different ids or amounts still count as
 * equal when those four texts match.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class DocumentRecord implements Parcelable
{
	public long id;
	public String code;
	public String name;
	public double amount;
	public double netTotal;
	public double grossTotal;
	public double discount;
	public double tax;
	public double paidAmount;
	public double remainingAmount;
	public double roundingAmount;
	public int quantityDecimals;
	public String number;
	public String title;
	public String issuer;
	public String recipient;
	public String description;
	public String comment;
	public String reference;
	public String status;
	public String warehouse;
	public String location;
	public String currency;
	public String buyerCode;
	public String payerCode;
	public String createdBy;
	public double unitNet;
	public double unitGross;
	public double unitTax;
	public double unitDiscount;
	public double lineNet;
	public double lineGross;
	public double lineTax;
	public double lineDiscount;
	
	/**
	 * Columns are read by index, so the query must list them in exactly the order used below. This
	 * order differs from the field declarations: for example, paidAmount is column 16, after
	 * status.
	 */
	public DocumentRecord(Cursor cursor)
	{
		// A null cursor fails at once with IllegalArgumentException instead of a
		// NullPointerException on the first read.
		if (cursor == null)
			throw new IllegalArgumentException("Cursor is null");
		
		this.id = cursor.getLong(0);
		this.code = cursor.getString(1);
		this.name = cursor.getString(2);
		// A turnover row with fewer columns gives only the id and the two codes.
		if (cursor.getColumnCount() < 34) return;
		// Reached only when there are 34 or more columns; any columns after index 33 are ignored.
		this.amount = cursor.getDouble(3);
		this.netTotal = cursor.getDouble(4);
		this.grossTotal = cursor.getDouble(5);
		this.discount = cursor.getDouble(6);
		this.tax = cursor.getDouble(7);
		this.number = cursor.getString(8);
		this.title = cursor.getString(9);
		this.issuer = cursor.getString(10);
		this.recipient = cursor.getString(11);
		this.description = cursor.getString(12);
		this.comment = cursor.getString(13);
		this.reference = cursor.getString(14);
		this.status = cursor.getString(15);
		this.paidAmount = cursor.getDouble(16);
		this.remainingAmount = cursor.getDouble(17);
		this.roundingAmount = cursor.getDouble(18);
		this.warehouse = cursor.getString(19);
		this.location = cursor.getString(20);
		this.currency = cursor.getString(21);
		this.unitNet = cursor.getDouble(22);
		this.unitGross = cursor.getDouble(23);
		this.unitTax = cursor.getDouble(24);
		this.unitDiscount = cursor.getDouble(25);
		this.lineNet = cursor.getDouble(26);
		this.lineGross = cursor.getDouble(27);
		this.lineTax = cursor.getDouble(28);
		this.lineDiscount = cursor.getDouble(29);
		this.quantityDecimals = cursor.getInt(30);
		this.buyerCode = cursor.getString(31);
		this.payerCode = cursor.getString(32);
		this.createdBy = cursor.getString(33);
	}
	
	@Override
	public int describeContents()
	{
		return 0;	
	}
	
	/**
	 * Fields are written in cursor column order, not declaration order, and the Parcel constructor
	 * reads them in the same sequence. Adding or moving a field means changing both methods the
	 * same way; otherwise every later value is read from the wrong slot.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeDouble(amount);
		dest.writeDouble(netTotal);
		dest.writeDouble(grossTotal);
		dest.writeDouble(discount);
		dest.writeDouble(tax);
		dest.writeString(number);
		dest.writeString(title);
		dest.writeString(issuer);
		dest.writeString(recipient);
		dest.writeString(description);
		dest.writeString(comment);
		dest.writeString(reference);
		dest.writeString(status);
		dest.writeDouble(paidAmount);
		dest.writeDouble(remainingAmount);
		dest.writeDouble(roundingAmount);
		dest.writeString(warehouse);
		dest.writeString(location);
		dest.writeString(currency);
		dest.writeDouble(unitNet);
		dest.writeDouble(unitGross);
		dest.writeDouble(unitTax);
		dest.writeDouble(unitDiscount);
		dest.writeDouble(lineNet);
		dest.writeDouble(lineGross);
		dest.writeDouble(lineTax);
		dest.writeDouble(lineDiscount);
		dest.writeInt(quantityDecimals);
		dest.writeString(buyerCode);
		dest.writeString(payerCode);
		dest.writeString(createdBy);
	}
	
	/**
	 * Called by CREATOR to rebuild a record from a parcel written by writeToParcel.
	 */
	protected DocumentRecord(Parcel in)
	{
		id = in.readLong();
		code = in.readString();
		name = in.readString();
		amount = in.readDouble();
		netTotal = in.readDouble();
		grossTotal = in.readDouble();
		discount = in.readDouble();
		tax = in.readDouble();
		number = in.readString();
		title = in.readString();
		issuer = in.readString();
		recipient = in.readString();
		description = in.readString();
		comment = in.readString();
		reference = in.readString();
		status = in.readString();
		paidAmount = in.readDouble();
		remainingAmount = in.readDouble();
		roundingAmount = in.readDouble();
		warehouse = in.readString();
		location = in.readString();
		currency = in.readString();
		unitNet = in.readDouble();
		unitGross = in.readDouble();
		unitTax = in.readDouble();
		unitDiscount = in.readDouble();
		lineNet = in.readDouble();
		lineGross = in.readDouble();
		lineTax = in.readDouble();
		lineDiscount = in.readDouble();
		quantityDecimals = in.readInt();
		buyerCode = in.readString();
		payerCode = in.readString();
		createdBy = in.readString();
	}
	
	/**
	 * The Parcelable contract requires this static field, which Android looks up by name to
	 * rebuild records; newArray only allocates an empty array of the requested size.
	 */
	public static final Creator<DocumentRecord> CREATOR = new Creator<DocumentRecord>() {
		@Override
		public DocumentRecord createFromParcel(Parcel in)
		{
			return new DocumentRecord(in);
		}
		
		@Override
		public DocumentRecord[] newArray(int size)
		{
			return new DocumentRecord[size];
		}
	};
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (!(o instanceof DocumentRecord))
			return false;
		
		DocumentRecord another = (DocumentRecord)o;

		// Ids and all numeric fields are ignored. TextUtils.equals treats two null values as
		// equal.
		return TextUtils.equals(this.code, another.code) && 
			   TextUtils.equals(this.name, another.name) && 
			   TextUtils.equals(this.number, another.number) && 
			   TextUtils.equals(this.title, another.title);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same four fields that equals compares, so equal records get equal hashes. A
		// null field adds 0, so a record with all four fields null hashes to 31*31*31*31 = 923521.
		int result = 31 + (this.code == null ? 0 : this.code.hashCode());
		result = result * 31 + (this.name == null ? 0 : this.name.hashCode());
		result = result * 31 + (this.number == null ? 0 : this.number.hashCode());
		result = result * 31 + (this.title == null ? 0 : this.title.hashCode());	
		return result;
	}
}
