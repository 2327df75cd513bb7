package ui;

import android.support.v7.widget.RecyclerView;

/**
 * Receives taps and long taps on the rows of a RecyclerView (see app.adapter.RecyclerListAdapter).
 */
public interface ListSelectionListener {
    /**
     * @param view the list the row belongs to.
     * @param holder the view holder of the tapped row.
     */
    void onItemClick(RecyclerView view, RecyclerView.ViewHolder holder);

    /**
     * @return true when the long tap was consumed.
     */
    boolean onItemLongClick(RecyclerView view, RecyclerView.ViewHolder holder);
}
