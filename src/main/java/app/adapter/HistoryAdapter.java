package app.adapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import app.util.PriceMath;
import data.Merchandise;
import data.OrderLine;

/**
 * Earlier sales of a product to the client, newest first: the date (and comment), then quantity,
 * unit and price, the price gross when grossMode is set. Serves a RecyclerView and, as a
 * ListAdapter, a popup list.
 */
public final class HistoryAdapter extends ValueListAdapter<OrderLine> {
    private final Merchandise merchandise;
    private final boolean grossMode;

    public HistoryAdapter(ArrayList<OrderLine> items, Merchandise merchandise, boolean grossMode) {
        super(items);
        this.merchandise = merchandise;
        this.grossMode = grossMode;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        OrderLine line = getItem(position);
        holder.label.setText(TextUtils.isEmpty(line.comment) ? line.date : line.date + " [" + line.comment + "]");

        double price = line.price;
        if (grossMode && merchandise != null) {
            price = PriceMath.applyMarkup(price, merchandise.vatRate).doubleValue();
        }
        String unit = line.unit != null ? line.unit : merchandise != null ? merchandise.unit : "";
        holder.value.setText(String.format(Locale.getDefault(), "%.3f %s \u00d7 %.2f", line.quantity, unit, price));
    }
}
