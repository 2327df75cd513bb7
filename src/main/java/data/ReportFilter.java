/*
 * Carries one sales-summary line into the detailed report: the constructor copies the line's type,
 * totals and amount flags along with the report period. The query is filled in later through
 * setQuery. The object travels as a Parcel, written by writeToParcel and rebuilt through CREATOR
 * by the private Parcel constructor, so both must keep the same field order.
 */
package data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import print.Printable;

/**
 * Selects the documents behind one line of the sales summary for the detailed report: the line
 * type as mode, the period, the line's totals and which amounts the line has.
 */
public final class ReportFilter implements Parcelable, Printable {

    /** Summary line type, 0 to 14 (see ReportLine). */
    public int mode;
    public Date startDate;
    public Date endDate;
    public double totalNet;
    public double totalGross;
    public double totalCash;
    public double totalCard;

    /**
     * Copied from the line's has flags: a total of 0 alone does not show whether the line has that
     * amount at all.
     */
    private boolean showNet;
    private boolean showGross;
    private boolean showCash;
    private boolean showCard;
    private String query;

    public ReportFilter(ReportLine line, Date startDate, Date endDate) {
        this.mode = line.type;
        this.startDate = startDate;
        this.endDate = endDate;
        this.totalNet = line.net;
        this.totalGross = line.gross;
        this.totalCash = line.cash;
        this.totalCard = line.card;
        this.showNet = line.hasNet();
        this.showGross = line.hasGross();
        this.showCash = line.hasCash();
        this.showCard = line.hasCard();
    }

    public boolean showNet() {
        return showNet;
    }

    public boolean showGross() {
        return showGross;
    }

    public boolean showCash() {
        return showCash;
    }

    public boolean showCard() {
        return showCard;
    }

    /**
     * The SQL that selected the report's documents, set by the loader that ran it.
     */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Uses the same names as the summary rows; a mode outside 0 to 14 gives null.
     */
    public String getLabel(Resources res) {
        return ReportLine.getName(res, mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        // Long.MIN_VALUE marks a missing date, and the reader turns it back into null.
        dest.writeLong(startDate != null ? startDate.getTime() : Long.MIN_VALUE);
        dest.writeLong(endDate != null ? endDate.getTime() : Long.MIN_VALUE);
        dest.writeDouble(totalNet);
        dest.writeDouble(totalGross);
        dest.writeDouble(totalCash);
        dest.writeDouble(totalCard);
        // Packs the four flags into bits 1, 2, 4 and 8; net and cash alone give 1 | 4 = 5.
        dest.writeInt((showNet ? 1 : 0) | (showGross ? 2 : 0) | (showCash ? 4 : 0) | (showCard ? 8 : 0));
        dest.writeString(query);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; changing one side without the other shifts
     * every later field.
     */
    private ReportFilter(Parcel in) {
        mode = in.readInt();
        long t = in.readLong();
        startDate = t != Long.MIN_VALUE ? new Date(t) : null;
        t = in.readLong();
        endDate = t != Long.MIN_VALUE ? new Date(t) : null;
        totalNet = in.readDouble();
        totalGross = in.readDouble();
        totalCash = in.readDouble();
        totalCard = in.readDouble();
        int show = in.readInt();
        // With 5 from the example, 5 & 2 is 0, so showGross comes back false while net and cash
        // come back true.
        showNet = (show & 1) != 0;
        showGross = (show & 2) != 0;
        showCash = (show & 4) != 0;
        showCard = (show & 8) != 0;
        query = in.readString();
    }

    public static final Parcelable.Creator<ReportFilter> CREATOR = new Parcelable.Creator<ReportFilter>() {
        @Override
        public ReportFilter createFromParcel(Parcel source) {
            return new ReportFilter(source);
        }

        @Override
        public ReportFilter[] newArray(int size) {
            return new ReportFilter[size];
        }
    };
}
