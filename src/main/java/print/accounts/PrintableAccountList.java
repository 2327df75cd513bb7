/*
 * Carries one client's row id as a Parcelable, so a print request for that client's receivables
 * can be passed on and restored from a Parcel.
 */
package print.accounts;

import android.os.Parcel;
import android.os.Parcelable;

import print.Printable;

/**
 * The receivables of one client, to be printed as a list.
 */
public final class PrintableAccountList implements Parcelable, Printable
{
	public final long clientRowId;

	public PrintableAccountList(long clientRowId)
	{
		this.clientRowId = clientRowId;
	}

	protected PrintableAccountList(Parcel in)
	{
		// Must read exactly what writeToParcel writes, one long, in the same order.
		this.clientRowId = in.readLong();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(clientRowId);
	}

	/**
	 * Rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PrintableAccountList> CREATOR = new Parcelable.Creator<PrintableAccountList>()
	{
		@Override
		public PrintableAccountList createFromParcel(Parcel source)
		{
			return new PrintableAccountList(source);
		}

		@Override
		public PrintableAccountList[] newArray(int size)
		{
			return new PrintableAccountList[size];
		}
	};
}
