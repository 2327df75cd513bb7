package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A period of whole days, from the start of the first day to the end of the last.
 */
public final class DateRange implements Parcelable {

    /** Start of a range open towards the past. */
    public static final Date UNBOUNDED_START = new Date(0L);
    /** End of a range open towards the future (9999-12-31). */
    public static final Date UNBOUNDED_END = new Date(253402214400000L);
    /** No period: no date limits at all. */
    public static final DateRange UNSPECIFIED = new DateRange(UNBOUNDED_START, UNBOUNDED_END);

    private final Date start;
    private final Date end;

    /**
     * Today.
     */
    public DateRange() {
        this(new Date(), new Date());
    }

    public DateRange(Calendar start, Calendar end) {
        this(start.getTime(), end.getTime());
    }

    /**
     * A null start or end leaves that side open.
     */
    public DateRange(Date start, Date end) {
        this.start = start != null ? new Date(start.getTime()) : UNBOUNDED_START;
        this.end = end != null ? new Date(end.getTime()) : UNBOUNDED_END;
    }

    /**
     * The start as given; it keeps its time of day.
     */
    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateRange)) return false;
        DateRange other = (DateRange) o;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        return 31 * start.hashCode() + end.hashCode();
    }

    /**
     * The days in the default short date format, e.g. "1/2/24 - 1/31/24", or one day alone. An
     * open side is left empty.
     */
    @Override
    public String toString() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        String from = UNBOUNDED_START.equals(start) ? "" : df.format(start);
        String to = UNBOUNDED_END.equals(end) ? "" : df.format(end);
        return from.equals(to) ? from : from + " - " + to;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start.getTime());
        dest.writeLong(end.getTime());
    }

    public static final Parcelable.Creator<DateRange> CREATOR = new Parcelable.Creator<DateRange>() {
        @Override
        public DateRange createFromParcel(Parcel source) {
            return new DateRange(new Date(source.readLong()), new Date(source.readLong()));
        }

        @Override
        public DateRange[] newArray(int size) {
            return new DateRange[size];
        }
    };
}
