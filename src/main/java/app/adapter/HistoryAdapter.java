package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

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
public final class HistoryAdapter extends RecyclerListAdapter<HistoryAdapter.Holder> {
    private final ArrayList<OrderLine> items;
    private final Merchandise merchandise;
    private final boolean grossMode;

    public static final class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        Holder(View view) {
            super(view);
            label = (TextView)view.findViewById(R.id.text1);
            value = (TextView)view.findViewById(R.id.text2);
        }
    }

    public HistoryAdapter(ArrayList<OrderLine> items, Merchandise merchandise, boolean grossMode) {
        this.items = items;
        this.merchandise = merchandise;
        this.grossMode = grossMode;
    }

    @Override
    public OrderLine getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_value, parent, false);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(clickListener);
        return new Holder(view);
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
