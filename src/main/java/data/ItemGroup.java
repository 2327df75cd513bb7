/*
 * Holds a list of Label entries and a lastSync stamp, where Long.MIN_VALUE means never synced.
 * groupByName splits the entries into one ItemGroup per label code, and the other helpers count,
 * preview and check the list.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public final class ItemGroup implements Parcelable {

	public ArrayList<Label> entries;
	public long lastSync;


	public ItemGroup() {
		this.entries = new ArrayList<Label>(6);
		this.lastSync = Long.MIN_VALUE;
	}

	/**
	 * Labels that share a code go into the same new group in their original order, and each group
	 * copies this group's lastSync.
	 */
	public HashMap<String,ItemGroup> groupByName() {
		final HashMap<String,ItemGroup> out = new HashMap<String,ItemGroup>(6);

		for ( Label label : entries ) {
			final String name = label.code;

			ItemGroup group = out.get(name);
			if ( group == null ) {
				group = new ItemGroup();
				group.lastSync = this.lastSync;
				out.put(name, group);
			}

			group.entries.add(label);
		}

		return out;
	}

	public int count() {
		return entries != null ? entries.size() : 0;
	}

	/**
	 * Returns the label text of at most the first five entries.
	 */
	public ArrayList<String> previewNames() {
		final ArrayList<String> out = new ArrayList<String>(5);

		for ( Label label : entries ) {
			if ( out.size() >= 5 )
				break;

			out.add(label.label);
		}

		return out;
	}

	/**
	 * True only when lastSync has moved off its initial sentinel and at least one entry exists.
	 */
	public boolean isSynced() {
		return lastSync != Long.MIN_VALUE && entries != null && !entries.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(entries);
		dest.writeLong(lastSync);
	}

	protected ItemGroup(Parcel in) {
		this.entries = in.createTypedArrayList(Label.CREATOR);
		this.lastSync = in.readLong();
	}

	public static final Parcelable.Creator<ItemGroup> CREATOR = new Parcelable.Creator<ItemGroup>() {
		@Override
		public ItemGroup createFromParcel(Parcel source) {
			return new ItemGroup(source);
		}

		@Override
		public ItemGroup[] newArray(int size) {
			return new ItemGroup[size];
		}
	};
}
