/*
 * Represents one document list row (id, name, parsed type and sort order), read from a database
 * cursor and passed between Android components as a Parcelable; toString shows the name.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class DocumentEntry implements Parcelable
{
	public long id;
	public String name;
	public DocumentType documentType;
	public int sortOrder;
	
	/**
	 * Columns are read by position, so the query must return id, name, type text and sort order in
	 * exactly this order.
	 */
	public DocumentEntry(Cursor cursor)
	{
		this.id = cursor.getLong(0);
		this.name = cursor.getString(1);
		// A null, empty or unknown type text leaves documentType null, because parse returns the
		// default given here.
		this.documentType = DocumentType.parse(cursor.getString(2), null);
		this.sortOrder = cursor.getInt(3);
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
	
	@Override
	public int describeContents()
	{
		return 0;	
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeString(name);
		// The enum is written with Java serialization and cast back in the Parcel constructor, so
		// the write and read order must stay matched.
		dest.writeSerializable(documentType);
		dest.writeInt(sortOrder);
	}
	
	protected DocumentEntry(Parcel in)
	{
		id = in.readLong();
		name = in.readString();
		documentType = (DocumentType)in.readSerializable();
		sortOrder = in.readInt();
	}
	
	public static final Creator<DocumentEntry> CREATOR = new Creator<DocumentEntry>() {
		@Override
		public DocumentEntry createFromParcel(Parcel in)
		{
			return new DocumentEntry(in);
		}
		
		@Override
		public DocumentEntry[] newArray(int size)
		{
			return new DocumentEntry[size];
		}
	};
}
