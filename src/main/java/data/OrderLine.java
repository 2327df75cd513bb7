package data;

import android.database.Cursor;

/**
 * One line of the sales history, as read by the history queries of AppDatabase.
 */
public final class OrderLine {

    public long documentRowId;
    public String documentId;
    public String documentType;
    /** Text id of the product. */
    public String productId;
    public String unit;
    public double quantity;
    /** Net unit price after discount. */
    public double price;
    /** Text yyyy-MM-dd HH:mm:ss or yyyy-MM-dd. */
    public String date;
    /** 1 when date carries a time of day, 0 for a bare date. */
    public long timeFlag;
    public String comment;
    public String remarks;
    public double value;
    public String clientId;
    public String clientShortName;
    public String clientName1;
    public String clientName2;
    public double discountPercent;
    public double discountAmount;
    public int status;
    public String info1;
    public String info2;
    public String info3;

    /**
     * Columns by position, in the order of the history queries: document rowid, id and type,
     * product id, unit, quantity, price, date, comment, remarks, value, client id, short name and
     * two names, discount percent, discount amount, status, info1 to info3.
     */
    public OrderLine(Cursor c) {
        documentRowId = c.getLong(0);
        documentId = c.getString(1);
        documentType = c.getString(2);
        productId = c.getString(3);
        unit = c.getString(4);
        quantity = c.getDouble(5);
        price = c.getDouble(6);
        date = c.getString(7);
        timeFlag = date != null && date.length() > 10 && !date.endsWith("00:00:00") ? 1 : 0;
        comment = c.getString(8);
        remarks = c.getString(9);
        value = c.getDouble(10);
        clientId = c.getString(11);
        clientShortName = c.getString(12);
        clientName1 = c.getString(13);
        clientName2 = c.getString(14);
        discountPercent = c.getDouble(15);
        discountAmount = c.getDouble(16);
        status = c.getInt(17);
        info1 = c.getString(18);
        info2 = c.getString(19);
        info3 = c.getString(20);
    }
}
