/*
 * Lists the rows of the "pozycje" table that belong to one document, whose row id comes from the
 * "esale:ID" argument. The base list fragment queries the table named by getTableName and filters
 * it with the constraints returned by ensureConstraintList. Item clicks do nothing, long clicks
 * are not consumed, and no filter panel is shown.
 */
package app.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import fragments.BaseListFragment;

import java.util.ArrayList;

/**
 * Displays list of items of a document.
 */
public final class BasketItemsFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Sets the empty-state text with a basket icon drawn above it, so an empty document shows
        // a message instead of a blank list.
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        return view;
    }

    @Override
    protected ArrayList<String> ensureConstraintList(boolean viewMode) {
        final ArrayList<String> queryConstraints = super.ensureConstraintList(viewMode);
        // Outside view mode the inherited constraints are returned unchanged, so the document
        // filter is added only in view mode.
        if (!viewMode) {
            return queryConstraints;
        }

        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:ID")) {
            final long documentRowId = arguments.getLong("esale:ID");
            // For example, a row id of 42 adds the constraint "uiddokumentu = 42".
            queryConstraints.add("uiddokumentu = " + documentRowId);
        } else {
            // No document given: match nothing
            queryConstraints.add("0");
        }

        return queryConstraints;
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {

    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    protected String getTableName() {
        return "pozycje";
    }

    @Override
    protected boolean hasFilterPanel() {
        return false;
    }
}
