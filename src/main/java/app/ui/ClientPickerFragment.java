/*
 * Lets the user pick one client from the client list and sends its row id back to the calling
 * activity. The arguments set a preselected row, a role bitmask that narrows the query, and
 * whether the create button shows. Clicking a row other than the preselected one marks it, returns
 * its id and finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

public final class ClientPickerFragment extends ClientListFragment {
	/**
	 * True only when the fragment was created without saved state, so that only a fresh picker
	 * marks and scrolls to the preselected row.
	 */
	private boolean isFresh;
	/**
	 * A value of -1 means no role filter. Any other value requires every one of its bits to be set
	 * in the rola column.
	 */
	private int roleMask = -1;
	private long selectedId = -1L;
	private boolean allowCreate = true;

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);
		menu.findItem(R.id.menu_item_remove).setVisible(false);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isFresh = savedInstanceState == null;
		final Bundle arguments = getArguments();
		if (arguments != null) {
			selectedId = arguments.getLong("esale:ID", -1L);
			roleMask = arguments.getInt("esale:ROLE_MASK", -1);
			allowCreate = arguments.getBoolean("esale:ALLOW_CREATE", true);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		if (selectionHelper.handleClick(holder))
			return;

		long rowId = holder.getItemId();
		if (rowId == selectedId) {
			// Picking the row that was already chosen returns no result. Mask 4 shows the payer
			// message, mask 8 the buyer message, and any other mask, -1 included, the generic one.
			switch (roleMask) {
				// atrybuty strony w dokumencie:
				case 4:
					Snackbar.make(rootView, R.string.toast_payer_already_selected, Snackbar.LENGTH_LONG).show();
					return;
				case 8:
					Snackbar.make(rootView, R.string.toast_buyer_already_selected, Snackbar.LENGTH_LONG).show();
					return;
				default:
					Snackbar.make(rootView, R.string.toast_client_already_selected, Snackbar.LENGTH_LONG).show();
					return;
			}

		} else {
			adapter.setMark(rowId);
		}

		final Intent data = new Intent();
		data.putExtra("com.mayer.esale3.extra.ROWID", rowId);

		final Activity a = getActivity();
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	@Override
	protected ArrayList<String> ensureConstraintList(boolean loading) {
		final ArrayList<String> l = super.ensureConstraintList(loading);
		if (!loading) return l;

		// Dodanie klauzuli WHERE dla roli strony:
		if (roleMask != -1) {
			// With mask 12 this gives "(rola & 12) = 12", which keeps only rows that have both
			// bits set. Locale.US keeps the number in ASCII digits.
			final String expr = String.format(Locale.US, "(%s & %d) = %d",
					"rola", roleMask, roleMask);
			l.add(expr);
		}

		return l;
	}

	@Override
	protected boolean hasFab() {
		return super.hasFab() && allowCreate;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		if (!isFresh || selectedId == -1L || this.list == null)
			return;

		// A result of -1 means the preselected row is not in the loaded data, so nothing is marked
		// or scrolled.
		final int pos = adapter.findPosition(selectedId);
		if (pos > -1) {
			adapter.setMark(selectedId);
			if (this.list != null)
				this.list.scrollToPosition(pos);
		}
	}
}// class ClientPickerFragment
