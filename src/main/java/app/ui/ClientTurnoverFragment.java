/*
 * Lists the turnover rows of one client from historia_obroty_client and can hand a multiple
 * selection back to the calling activity. The client id and a picker switch come from the
 * arguments. The add action opens a Yes/No dialog that carries the selected ids in its own
 * arguments. On Yes, onDialogClosed ends the action mode and returns the ids as a long[] extra.
 * The details action opens DetailsActivity, and a license check chooses whether it shows the
 * product or the turnover items.
 */
package app.ui;

import activities.DetailsActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.util.LicenseManager;

import com.mayer.esale3.R;

import dialogs.ConfirmDialog;

import fragments.BaseListFragment;

import java.util.ArrayList;

public final class ClientTurnoverFragment extends BaseListFragment {
	private String  clientId;
	/**
	 * When true, the add action is hidden, so rows can only be browsed and never returned.
	 */
	private boolean disablePicker;

	/**
	 * The ids are kept in the dialog's arguments rather than in a field, so they are still there
	 * when the dialog calls back after being recreated. The tag check stops a second dialog from
	 * opening while one is showing.
	 */
	private void showTurnoverDialog(long[] ids) {
		if (!isResumed()) return;
		if (getChildFragmentManager().findFragmentByTag("dialog:turnover") != null) return;
		if (ids == null || ids.length == 0) return;

		final Bundle data = new Bundle(1);
		data.putLongArray("ids", ids);

		final ConfirmDialog dialog = new ConfirmDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:turnover");
	}

	/**
	 * Unlike the single-row pickers, this puts a long[] under the ROWID extra, so the receiver
	 * must read an array.
	 */
	private void returnRowIds(long[] rowIds) {
		final Intent data = new Intent();
		data.putExtra("com.mayer.esale3.extra.ROWID", rowIds);

		final Activity a = getActivity();
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	/**
	 * Long.MIN_VALUE is rejected as "no row". The rowId is a row of the history view, and the
	 * sub-select maps it to the matching towary row through idtowaru.
	 */
	private void openDetails(long rowId) {
		if (rowId == Long.MIN_VALUE) return;
		if (!isResumed()) return;

		// Pobranie wiersza towaru:
		final String sql = "SELECT rowid FROM towary " +
				"WHERE id = (SELECT idtowaru FROM historia " +
				"WHERE rowid = ?)";
		final long tRowId = database.queryLong(sql, rowId);

		// Przekazanie parametrów do aktywności:
		final Bundle args = new Bundle(1);
		// Without the 2208 license this opens the product with picker disabled, keyed by the
		// towary rowid. With the license it passes the turnover row itself with object 'C', which
		// ItemHistoryFragment maps to historia_pozycje_klient.
		if (!LicenseManager.isActiveFor(2208)) {
			args.putLong("esale:ID", tRowId);
			// The merchandise details list the turnover of this product.
			args.putString("esale:MERCHANDISE_ID", database.queryString("SELECT idtowaru FROM historia WHERE rowid = ?", rowId));
			args.putBoolean("esale:DISABLE_PICKER", true);
		} else {
			args.putLong("esale:ID", rowId);
			args.putChar("esale:OBJECT", 'C');
		}

		final Intent i_details = new Intent(getContext(), DetailsActivity.class);
		// This repeats the license test made above and must choose the same branch, so that the
		// DETAILS value matches the bundle that was built.
		if (!LicenseManager.isActiveFor(2208))
			i_details.putExtra("com.mayer.esale3.extra.DETAILS", 6).putExtra("com.mayer.esale3.extra.DATA", args);
		else
			i_details.putExtra("com.mayer.esale3.extra.DETAILS", 11).putExtra("com.mayer.esale3.extra.DATA", args);
		startActivity(i_details);
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);

		final int selectCount = adapter.getSelectedCount();
		final MenuItem i_add = menu.findItem(R.id.menu_item_add);
		// Details needs exactly one row, because openDetails takes a single id. Add needs at least
		// one row.
		i_add.setVisible(!disablePicker && selectCount > 0);
		final MenuItem i_details = menu.findItem(R.id.menu_item_details);
		i_details.setVisible(selectCount == 1);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		if (arguments != null) {
			clientId = arguments.getString("esale:CLIENT_ID");
			disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		this.emptyView.setText(R.string.empty_turnover);
		this.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_turnover_96dp, 0, 0);
		return v;
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		if (selectionHelper.handleLongClick(holder)) {
			adapter.setMark(holder.getItemId());
			return true;
		}

		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_add:
				showTurnoverDialog(adapter.getSelectedIds());
				return true;
			case R.id.menu_item_details:
				openDetails(adapter.getSelectedId());
				mode.finish();
				return true;
			default:
				return super.onActionItemClicked(mode, item);
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		selectionHelper.handleClick(holder);
	}

	@Override
	protected ArrayList<String> ensureConstraintList(final boolean loading) {
		final ArrayList<String> res = super.ensureConstraintList(loading);
		if (!loading) return res;

		// Jeśli nie podano identyfikatora wpisu, zwróć pusty zestaw wyników:
		if (clientId == null) {
			// The constant condition 0 is never true, so without a client the list loads no rows
			// instead of every client's turnover.
			res.add("0");
			return res;
		}

		// Inicjalizacja klauzuli WHERE:
		res.add("idklienta = " + DatabaseUtils.sqlEscapeString(clientId));

		return res;
	}

	@Override
	public void configureDialog(DialogFragment d) {
		switch (d.getTag()) {
			case "dialog:turnover":
				final ConfirmDialog turnover = (ConfirmDialog) d;
				turnover.setTitle(R.string.title_question);
				turnover.setMessage(R.string.message_item_add_multiple);
				// -2 is the value of Dialog.BUTTON_NEGATIVE, so "No" is the default button.
				turnover.setDefaultButton(-2);
				turnover.setPositiveButton(R.string.button_yes);
				turnover.setNegativeButton(R.string.button_no);
				turnover.setCancelable(true);
				turnover.setListener(this);
				break;
			default:
				super.configureDialog(d);
				break;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.turnover_context_menu, menu);
		return true;
	}

	@Override
	public void onDialogClosed(DialogFragment d, int button) {
		long[] ids = null;

		switch (d.getTag()) {
			case "dialog:turnover":
				// Anything other than Yes, including a cancel, only dismisses the dialog and
				// leaves the selection as it is.
				if (button != Dialog.BUTTON_POSITIVE) {
					d.dismiss();
					return;
				}

				ids = d.getArguments().getLongArray("ids");
				d.dismiss();
				// The action mode is ended before the activity finishes, so the selection UI is
				// torn down first.
				final ActionMode mode = selectionHelper.getActionMode();
				if (mode != null) {
					mode.finish();
				}

				returnRowIds(ids);
				break;
			default:
				super.onDialogClosed(d, button);
		}
	}

	@Override
	protected String getTableName() {
		return "historia_obroty_klient";
	}

	@Override
	protected boolean hasFilterPanel() {
		return false;
	}
}// public final class ClientTurnoverFragment
