package app.ui;

import activities.DetailsActivity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import b.b.a.e.b_2;

import com.mayer.esale3.R;

import java.util.ArrayList;

/**
 * Lists the deposits (kaucje) of one client. Details open for the merchandise a deposit refers to.
 */
public final class ClientDepositsFragment extends FilterableFragment {

    private String clientId;

    @Override protected boolean hasFilterPanel() { return false; }

    private void showDepositDetails(long rowId) { // parameter is row ID of a deposit
        // Long.MIN_VALUE stands for "no row" and is rejected before any query.
        if (rowId == Long.MIN_VALUE) return; // invalid row ID
        if (!this.C0()) return;

        // The details screen expects a merchandise rowid, so the deposit's idtowaru is resolved to
        // the matching towary row.
        rowId = this.database.queryLong("SELECT rowid FROM towary WHERE id = (SELECT idtowaru FROM kaucje WHERE rowid = ?)", rowId); // NON-NLS (deposit row ID to merchandise row ID)

// ---------------------------------------------------------------------------------------------

        Bundle bundle = new Bundle(1);
        bundle.putLong("esale:ID", rowId); // NON-NLS

        Intent intent = new Intent(this.S(), DetailsActivity.class);

        intent.putExtra("com.mayer.esale3.extra.DETAILS", 6)
              .putExtra("com.mayer.esale3.extra.DATA", bundle);

        this.b2(intent);
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public boolean q(b_2 actionMode, Menu menu) {
        super.q(actionMode, menu);
        actionMode.f().inflate(R.menu.client_deposits_context_menu, menu);
        return true;
    }

    @Override
    public boolean B(b_2 actionMode, Menu menu) {
        super.B(actionMode, menu);
        int selected = this.adapter.getSelectedCount();
        menu.findItem(R.id.menu_item_details)
                        .setVisible(selected == 1);
        return true;
    }

    @Override
    public boolean j(b_2 actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menu_item_details) return super.j(actionMode, menuItem);
        this.showDepositDetails(this.adapter.getSelectedId());
        // The action mode is finished once details were requested.
        actionMode.c();
        return true;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.d0 holder) {
        // The selection toggles only when the helper handles the long click. Otherwise false lets
        // the event pass on.
        if (this.selectionHelper.handleLongClick(holder)) { this.adapter.toggleSelection(holder.s()); return true; }
    return false; }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.d0 holder) {
        this.selectionHelper.handleClick(holder);
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void N0(Bundle savedInstanceState) {
        Bundle arguments = this.Q();
        if (arguments != null)
            this.clientId = arguments.getString("esale:CLIENT_ID"); // NON-NLS
        super.N0(savedInstanceState);
    }

    @Override
    public void Q0(Menu menu, MenuInflater inflater) {
        super.Q0(menu, inflater);

        // layoutForTable has no case for "kaucje", so opening layout preferences for this list
        // would throw.
        menu.findItem(R.id.menu_item_layout)
                        .setVisible(false);
    }

    @Override
    protected ArrayList<String> ensureConstraintList(boolean forceCreate) {
        ArrayList<String> list = super.ensureConstraintList(forceCreate);
        if (! forceCreate) return list;

        // A null clientId leaves the list unfiltered.
        if (this.clientId != null)
            list.add("idklienta = " + DatabaseUtils.sqlEscapeString(this.clientId));

        return list;
    }

    @Override
    protected String getTableName() {
        return "kaucje";
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public View R0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = super.R0(inflater, container, savedInstanceState);

        // Set after super.R0, which must have created emptyView first.
        this.emptyView.setText(R.string.empty_deposits);
        this.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recycle_96dp, 0, 0);

        return result;
    }
}
