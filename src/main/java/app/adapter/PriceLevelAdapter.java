/*
 * Lists price levels with the set product's price at each, to two decimals. The row whose level
 * index equals the current price level is shown activated.
 */
package app.adapter;

import java.util.ArrayList;
import java.util.Locale;

import data.Merchandise;
import data.PriceLevel;

/**
 * Price levels with the product's price at each; the current level is shown checked. Serves a
 * RecyclerView and, as a ListAdapter, a popup list.
 */
public final class PriceLevelAdapter extends ValueListAdapter<PriceLevel> {
    private Merchandise merchandise;
    /**
     * Integer.MIN_VALUE leaves every row unchecked until setPriceLevel is called, unless some
     * level has that index.
     */
    private int priceLevel = Integer.MIN_VALUE;

    public PriceLevelAdapter(ArrayList<PriceLevel> items) {
        super(items);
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
    public long getItemId(int position) {
        // The level's index serves as the stable id declared in the constructor.
        return getItem(position).index;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PriceLevel level = getItem(position);
        holder.label.setText(level.getLabel(holder.itemView.getResources()));
        // Formatted in the default locale, so 12.5 shows as "12.50", or as "12,50" where the comma
        // is the decimal separator. Without a product, the value text is cleared.
        holder.value.setText(merchandise != null
                ? String.format(Locale.getDefault(), "%.2f", merchandise.priceForLevel(level.index)) : null);
        holder.itemView.setActivated(level.index == priceLevel);
    }
}
