package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A list, spinner and auto-complete adapter over plain items, each shown by its text (a null item as
 * an empty row). The filter keeps the items whose text starts with the typed text.
 * @param <T> item type.
 */
public final class ChoiceListAdapter<T> extends ItemAdapter<T> implements Filterable {
    private final ArrayList<T> allItems;
    private Filter filter;
    private widget.CheckableListAdapter<T> checkable;

    public ChoiceListAdapter(int layoutID, ArrayList<T> items) {
        super(layoutID, items);
        this.allItems = items;
    }

    /**
     * An adapter over the texts of an array resource.
     */
    public static ChoiceListAdapter<CharSequence> createFromResource(Context context, int arrayID, int layoutID) {
        CharSequence[] texts = context.getResources().getTextArray(arrayID);
        return new ChoiceListAdapter<>(layoutID, new ArrayList<>(Arrays.asList(texts)));
    }

    /**
     * Gives each item the id of its place in the full list, so a checked item stays checked while
     * the list is filtered.
     */
    public void setCheckableAdapter(widget.CheckableListAdapter<T> checkable) {
        this.checkable = checkable;
    }

    @Override
    public long getItemId(int position) {
        return checkable != null ? checkable.getItemId(getItem(position)) : super.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return checkable != null || super.hasStableIds();
    }

    @Override
    protected ItemHolder<T> createHolder(View view) {
        final TextView textView = (TextView) view;
        return new ItemHolder<T>() {
            @Override
            public void bind(T item, boolean dropDown) {
                textView.setText(item != null ? item.toString() : null);
            }
        };
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<T> matches = new ArrayList<>();
                    if (allItems != null) {
                        String prefix = constraint != null ? constraint.toString().toLowerCase(Locale.getDefault()) : "";
                        for (T item : allItems) {
                            if (item != null && item.toString().toLowerCase(Locale.getDefault()).startsWith(prefix)) {
                                matches.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = (ArrayList<T>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return filter;
    }
}
