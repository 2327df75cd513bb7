package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

import data.Merchandise;
import data.PriceLevel;

/**
 * Price levels with the product's price at each; the current level is shown checked. Serves a
 * RecyclerView and, as a ListAdapter, a popup list.
 */
public final class PriceLevelAdapter extends RecyclerListAdapter<PriceLevelAdapter.Holder> {
    private final ArrayList<PriceLevel> items;
    private Merchandise merchandise;
    private int priceLevel = Integer.MIN_VALUE;

    public static final class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        Holder(View view) {
            super(view);
            label = (TextView)view.findViewById(R.id.text1);
            value = (TextView)view.findViewById(R.id.text2);
        }
    }

    public PriceLevelAdapter(ArrayList<PriceLevel> items) {
        this.items = items;
        setHasStableIds(true);
    }

    public void setMerchandise(Merchandise merchandise) {
        this.merchandise = merchandise;
        notifyDataSetChanged();
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
        notifyDataSetChanged();
    }

    @Override
    public PriceLevel getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).index;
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
        PriceLevel level = getItem(position);
        holder.label.setText(level.getLabel(holder.itemView.getResources()));
        holder.value.setText(merchandise != null
                ? String.format(Locale.getDefault(), "%.2f", merchandise.priceForLevel(level.index)) : null);
        holder.itemView.setActivated(level.index == priceLevel);
    }
}
