/*
 * Pairs a DateRange with a growing list of ReportLine rows and carries both through a Parcel.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import print.Printable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Raport z pozycjami za wskazany okres.
 */
public final class Report implements Parcelable, Printable {

	private DateRange range;
	private ArrayList<ReportLine> lines;

	public Report(Date start, Date end) {
		this.range = new DateRange(start, end);
		this.lines = new ArrayList<ReportLine>(10);
	}

	public Date getStartDate() {
		return range.getStart();
	}

	/**
	 * Returns the live list, so callers add lines straight into the report.
	 */
	public ArrayList<ReportLine> getLines() {
		return lines;
	}

	public Date getEndDate() {
		return range.getEnd();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.range, flags);
		dest.writeTypedList(lines);
	}

	protected Report(Parcel in) {
		// The range is read before the lines to match the write order. DateRange's class loader
		// lets the Parcel find its CREATOR.
		this.range = in.readParcelable(DateRange.class.getClassLoader());
		this.lines = in.createTypedArrayList(ReportLine.CREATOR);
	}

	public static final Parcelable.Creator<Report> CREATOR = new Parcelable.Creator<Report>() {
		@Override
		public Report createFromParcel(Parcel source) {
			return new Report(source);
		}

		@Override
		public Report[] newArray(int size) {
			return new Report[size];
		}
	};
}
