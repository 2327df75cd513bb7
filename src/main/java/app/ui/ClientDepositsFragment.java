/*
 * Lists the kaucje rows of one client and opens the details of a selected row. onCreate reads the
 * client id before base setup, ensureConstraintList filters by it, and onCreateView sets the
 * empty-state text and icon. Selection goes through selectionHelper: a handled long click also
 * marks the row, and the action mode shows the details item only when exactly one row is selected.
 * Choosing that item maps the kaucje rowid to the matching towary rowid and idtowaru, then opens
 * DetailsActivity with them.
 */
package app.ui;

import activities.DetailsActivity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import fragments.BaseListFragment;

import java.util.ArrayList;

public final class ClientDepositsFragment extends BaseListFragment {

    private String clientId;

    @Override protected boolean hasFilterPanel() { return false; }

    /**
     * Two queries read the same kaucje row. One fetches idtowaru; the other fetches the rowid of
     * the towary row with that id and overwrites the parameter with it. Nothing opens while the
     * fragment is not resumed.
     */
    private void showDepositDetails(long rowId) { // parameter is row ID of a deposit
        if (rowId == Long.MIN_VALUE) return; // invalid row ID
        if (!this.isResumed()) return;

        String merchandiseId = this.database.queryString("SELECT idtowaru FROM kaucje WHERE rowid = ?", rowId); // NON-NLS
        rowId = this.database.queryLong("SELECT rowid FROM towary WHERE id = (SELECT idtowaru FROM kaucje WHERE rowid = ?)", rowId); // NON-NLS (deposit row ID to merchandise row ID)

// ---------------------------------------------------------------------------------------------

        Bundle bundle = new Bundle(1);
        // The bundle carries both the towary rowid and idtowaru, with the picker flag set to true.
        bundle.putLong("esale:ID", rowId); // NON-NLS
        bundle.putString("esale:MERCHANDISE_ID", merchandiseId); // NON-NLS
        bundle.putBoolean("esale:DISABLE_PICKER", true); // NON-NLS

        Intent intent = new Intent(this.getContext(), DetailsActivity.class);

        intent.putExtra("com.mayer.esale3.extra.DETAILS", 6)
              .putExtra("com.mayer.esale3.extra.DATA", bundle);

        this.startActivity(intent);
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        super.onCreateActionMode(actionMode, menu);
        actionMode.getMenuInflater().inflate(R.menu.client_deposits_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        super.onPrepareActionMode(actionMode, menu);
        // With zero or several rows selected, the details item is hidden. onActionItemClicked
        // therefore sees it only with one selection, and getSelectedId then names that row.
        int selected = this.adapter.getSelectedCount();
        menu.findItem(R.id.menu_item_details)
                        .setVisible(selected == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menu_item_details) return super.onActionItemClicked(actionMode, menuItem);
        this.showDepositDetails(this.adapter.getSelectedId());
        // The mode is finished after the details activity is started, which ends the selection.
        actionMode.finish();
        return true;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // The row is marked only when the helper handles the long click. Otherwise false lets
        // the event pass on.
        if (this.selectionHelper.handleLongClick(holder)) { this.adapter.setMark(holder.getItemId()); return true; }
    return false; }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        this.selectionHelper.handleClick(holder);
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        // The id is read before super.onCreate, so it is already set for base-class setup that
        // runs inside it.
        if (arguments != null)
            this.clientId = arguments.getString("esale:CLIENT_ID"); // NON-NLS
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Expects the base menu to contain menu_item_layout; this list keeps it hidden.
        menu.findItem(R.id.menu_item_layout)
                        .setVisible(false);
    }

    @Override
    protected ArrayList<String> ensureConstraintList(boolean forceCreate) {
        ArrayList<String> list = super.ensureConstraintList(forceCreate);
        // With forceCreate false the base list is returned as is. Otherwise a null clientId leaves
        // the list unfiltered, and a value such as A adds idklienta = 'A', quoted by
        // sqlEscapeString.
        if (! forceCreate) return list;

        if (this.clientId != null)
            list.add("idklienta = " + DatabaseUtils.sqlEscapeString(this.clientId));

        return list;
    }

    @Override
    protected String getTableName() {
        // The base list reads its rows from this table, and the filter above narrows them by
        // idklienta.
        return "kaucje";
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Set after super.onCreateView, which must have created emptyView first.
        this.emptyView.setText(R.string.empty_deposits);
        this.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recycle_96dp, 0, 0);

        return result;
    }
}
