package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.mayer.esale3.R;

/**
 * One line of the sales summary: the number of documents and their net, gross, cash and card
 * totals for one line type. Types 0 to 14 are the summary rows: 0 FK, 1 PR, 2 DD, 3 DZ, 4 sales
 * total, 5 ZA, 6 total with orders, 7 KP, 8 KW, 9 cash balance, 10 cash payments, 11 card
 * payments, 12 MP, 13 MW, 14 warehouse balance.
 */
public class ReportLine implements Parcelable {

    public int type;
    public int count;
    public double net;
    public double gross;
    public double cash;
    public double card;

    private boolean hasNet;
    private boolean hasGross;
    private boolean hasCash;
    private boolean hasCard;

    /**
     * Columns by position: type, count, net, gross, cash and card. NULL amounts are absent; the
     * card column may be missing altogether.
     */
    public ReportLine(Cursor c) {
        type = c.getInt(0);
        count = c.getInt(1);
        hasNet = !c.isNull(2);
        net = c.getDouble(2);
        hasGross = !c.isNull(3);
        gross = c.getDouble(3);
        hasCash = !c.isNull(4);
        cash = c.getDouble(4);
        hasCard = c.getColumnCount() > 5 && !c.isNull(5);
        card = hasCard ? c.getDouble(5) : 0;
    }

    public boolean hasNet() {
        return hasNet;
    }

    public boolean hasGross() {
        return hasGross;
    }

    public boolean hasCash() {
        return hasCash;
    }

    public boolean hasCard() {
        return hasCard;
    }

    /**
     * True for the lines of one document type or payment kind, which are printed with their
     * document count. The balance lines (4, 6, 9, 10 and 14) give false.
     */
    public boolean hasCount() {
        switch (type) {
            case 4:
            case 6:
            case 9:
            case 10:
            case 14:
                return false;
            default:
                return true;
        }
    }

    public String getName(Resources res) {
        return getName(res, type);
    }

    static String getName(Resources res, int type) {
        switch (type) {
            case 0: return DocumentType.FK.getName(res);
            case 1: return DocumentType.PR.getName(res);
            case 2: return DocumentType.DD.getName(res);
            case 3: return DocumentType.DZ.getName(res);
            case 4: return res.getString(R.string.report_line_sales);
            case 5: return DocumentType.ZA.getName(res);
            case 6: return res.getString(R.string.report_line_total);
            case 7: return DocumentType.KP.getName(res);
            case 8: return DocumentType.KW.getName(res);
            case 9: return res.getString(R.string.report_line_cash_balance);
            case 10: return res.getString(R.string.report_line_cash);
            case 11: return res.getString(R.string.report_line_card);
            case 12: return DocumentType.MP.getName(res);
            case 13: return DocumentType.MW.getName(res);
            case 14: return res.getString(R.string.report_line_warehouse);
            default: return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(count);
        dest.writeDouble(net);
        dest.writeDouble(gross);
        dest.writeDouble(cash);
        dest.writeDouble(card);
        dest.writeInt((hasNet ? 1 : 0) | (hasGross ? 2 : 0) | (hasCash ? 4 : 0) | (hasCard ? 8 : 0));
    }

    protected ReportLine(Parcel in) {
        type = in.readInt();
        count = in.readInt();
        net = in.readDouble();
        gross = in.readDouble();
        cash = in.readDouble();
        card = in.readDouble();
        int has = in.readInt();
        hasNet = (has & 1) != 0;
        hasGross = (has & 2) != 0;
        hasCash = (has & 4) != 0;
        hasCard = (has & 8) != 0;
    }

    public static final Parcelable.Creator<ReportLine> CREATOR = new Parcelable.Creator<ReportLine>() {
        @Override
        public ReportLine createFromParcel(Parcel source) {
            return new ReportLine(source);
        }

        @Override
        public ReportLine[] newArray(int size) {
            return new ReportLine[size];
        }
    };
}
