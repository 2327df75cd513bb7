/*
 * Shows each document line as a row whose text slots take the values of the layout's display
 * columns, and keeps the checked rows as a sorted set of positions. Swapping the layout rebinds
 * every row. A checked position shows as the row's activated state. Selection changes by toggling,
 * selecting all or clearing, and it survives recreation through a Bundle that holds the positions
 * as an int array.
 */
package app.adapter;

import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import data.DocumentItem;
import data.TableSpec;
import ui.ActionModeHelper;

/**
 * The lines of the edited document, one row each with the values of the layout's display
 * columns. Rows can be checked by position.
 */
public class ItemsAdapter extends SelectableContentAdapter<Integer> {
    private static final String STATE_SELECTED_POSITIONS = "esale:selectedPositions";

    private TableSpec layout;
    private final ArrayList<DocumentItem> items;
    /**
     * Drops trailing zeros and rounds to three decimals, so 2.0 shows "2" and 0.12345 shows
     * "0.123".
     */
    private final DecimalFormat numberFormat = new DecimalFormat("0.###");

    public ItemsAdapter(TableSpec layout, ArrayList<DocumentItem> items) {
        // A TreeSet keeps the positions sorted, and getSelectedPositions relies on that for its
        // ascending order.
        super(new TreeSet<Integer>());
        this.layout = layout;
        this.items = items;
    }

    public void setSelectionListener(ActionModeHelper.ItemSelectionListener listener) {
        setListener(listener);
    }

    public void setLayout(TableSpec layout) {
        this.layout = layout;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DocumentItem item = items.get(position);
        String[] columns = layout != null ? layout.displayColumns : null;

        holder.text.setSuspendChanges(true);
        // Text slots past the display columns, or whose column is null, are hidden. With two
        // columns and four slots, slots 2 and 3 are hidden; with no layout, every slot is hidden.
        for (int i = 0, count = holder.text.getTextCount(); i < count; i++) {
            if (columns != null && i < columns.length && columns[i] != null) {
                Object value = item.getField(columns[i]);
                // Doubles go through numberFormat and other values show their string form. A null
                // value clears the slot but leaves it visible.
                holder.text.setText(value instanceof Double ? numberFormat.format(value)
                        : value != null ? String.valueOf(value) : null, i);
                holder.text.setTextVisible(true, i);
            } else {
                holder.text.setTextVisible(false, i);
            }
        }
        holder.text.setSuspendChanges(false);

        showImages(holder, layout != null ? layout.goodsFlag : 0);
        holder.itemView.setActivated(selection.contains(position));
    }

    // Selection

    @Override
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    @Override
    public void toggleItem(int position) {
        // The position is itself the key, so a checked row is remembered by its place in the list.
        toggle(position, position);
    }

    public void selectAll() {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            selection.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * @return the checked positions in ascending order.
     */
    public int[] getSelectedPositions() {
        int[] positions = new int[selection.size()];
        int i = 0;
        for (Integer position : selection) {
            positions[i++] = position;
        }
        return positions;
    }

    @Override
    public void saveSelection(Bundle outState) {
        outState.putIntArray(STATE_SELECTED_POSITIONS, getSelectedPositions());
    }

    @Override
    public void restoreSelection(Bundle savedInstanceState) {
        int[] positions = savedInstanceState.getIntArray(STATE_SELECTED_POSITIONS);
        // Positions at or past the current count are dropped: with 3 lines, a saved {1, 4}
        // restores only 1.
        selection.clear();
        if (positions != null) {
            for (int position : positions) {
                if (position < getItemCount()) {
                    selection.add(position);
                }
            }
        }
        notifyDataSetChanged();
    }
}
