package app.ui;

import activities.DetailsActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.util.LicenseManager;

import com.mayer.esale3.R;

import dialogs.ConfirmDialog;

import java.util.ArrayList;

/**
 * Turnover rows for one client. In picker mode the selected row ids are returned to the caller.
 */
public final class ClientTurnoverFragment extends FilterableFragment {
	private String  clientId;
	private boolean disablePicker;

	private void showTurnoverDialog(long[] ids) {
		if (!C0()) return;
		if (R().c("dialog:turnover") != null) return;
		// An empty or missing selection opens no dialog.
		if (ids == null || ids.length == 0) return;

		final Bundle data = new Bundle(1);
		// The ids are stored with the dialog, not in a field of this fragment.
		data.putLongArray("ids", ids);

		final ConfirmDialog dialog = new ConfirmDialog();
		dialog.P1(data);
		dialog.r2(R(), "dialog:turnover");
	}

	private void returnRowIds(long[] rowIds) {
		final Intent data = new Intent();
		data.putExtra("com.mayer.esale3.extra.ROWID", rowIds);

		final Activity a = L();
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	private void openDetails(long rowId) {
		if (rowId == Long.MIN_VALUE) return;
		if (!C0()) return;

		// Pobranie wiersza towaru:
		final String sql = "SELECT rowid FROM towary " +
				"WHERE id = (SELECT idtowaru FROM historia " +
				"WHERE rowid = ?)";
		// Maps the history row to the product row; that row is used only when feature 2208 is
		// inactive.
		final long tRowId = Database.resolveRowId(sql, rowId);

		// Przekazanie parametrów do aktywności:
		final Bundle args = new Bundle(1);
		// With feature 2208 active, details type 11 gets the history row id and object 'C'.
		// Otherwise type 6 gets the product row. Both checks below must agree.
		if (!LicenseManager.isActiveFor(2208))
			args.putLong("esale:ID", tRowId);
		else {
			args.putLong("esale:ID", rowId);
			args.putChar("esale:OBJECT", 'C');
		}

		final Intent i_details = new Intent(S(), DetailsActivity.class);
		if (!LicenseManager.isActiveFor(2208))
			i_details.putExtra("com.mayer.esale3.extra.DETAILS", 6).putExtra("com.mayer.esale3.extra.DATA", args);
		else
			i_details.putExtra("com.mayer.esale3.extra.DETAILS", 11).putExtra("com.mayer.esale3.extra.DATA", args);
		b2(i_details);
	}

	@Override
	public boolean B(final b.b.a.e.b_2 mode, Menu menu) {
		super.B(mode, menu);

		final int selectCount = adapter.getSelectedCount();
		final MenuItem i_add = menu.findItem(R.id.menu_item_add);
		i_add.setVisible(!disablePicker && selectCount > 0);
		final MenuItem i_details = menu.findItem(R.id.menu_item_details);
		// Details are offered only for exactly one row, because openDetails takes a single id.
		i_details.setVisible(selectCount == 1);
		return true;
	}

	@Override
	public void N0(Bundle savedInstanceState) {
		final Bundle arguments = Q();
		if (arguments != null) {
			clientId = arguments.getString("esale:CLIENT_ID");
			disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
		}
		super.N0(savedInstanceState);
	}

	@Override
	public View R0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.R0(inflater, container, savedInstanceState);
		this.emptyView.setText(R.string.empty_turnover);
		this.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_turnover_96dp, 0, 0);
		return v;
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.d0 holder) {
		if (selectionHelper.handleLongClick(holder)) {
			adapter.selectRow(holder.s());
			return true;
		}

		return false;
	}

	@Override
	public boolean j(b.b.a.e.b_2 mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_add:
				showTurnoverDialog(adapter.getSelectedIds());
				return true;
			case R.id.menu_item_details:
				openDetails(adapter.getSelectedId());
				// The action mode is closed once details are opened.
				mode.c();
				return true;
			default:
				return super.j(mode, item);
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.d0 holder) {
		// A click only changes the selection; details open only from the menu.
		selectionHelper.handleClick(holder);
	}

	@Override
	protected ArrayList<String> ensureConstraintList(final boolean loading) {
		final ArrayList<String> res = super.ensureConstraintList(loading);
		if (!loading) return res;

		// Jeśli nie podano identyfikatora wpisu, zwróć pusty zestaw wyników:
		if (clientId == null) {
			// "0" is always false, so a missing client id gives an empty list.
			res.add("0");
			return res;
		}

		// Inicjalizacja klauzuli WHERE:
		res.add("idklienta = " + DatabaseUtils.sqlEscapeString(clientId));

		return res;
	}

	@Override
	public void configureDialog(android.support.v4.a.h_2 d) {
		switch (d.n0()) {
			case "dialog:turnover":
				final ConfirmDialog turnover = (ConfirmDialog) d;
				turnover.setTitle(R.string.title_question);
				turnover.setMessage(R.string.message_item_add_multiple);
				// -2 is Dialog.BUTTON_NEGATIVE, so "No" is the default.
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
	public boolean q(b.b.a.e.b_2 mode, Menu menu) {
		super.q(mode, menu);
		mode.f().inflate(R.menu.turnover_context_menu, menu);
		return true;
	}

	@Override
	public void onDialogClosed(android.support.v4.a.h_2 d, int button) {
		long[] ids = null;

		switch (d.n0()) {
			case "dialog:turnover":
				// Cancel and "No" close the dialog without returning anything.
				if (button != Dialog.BUTTON_POSITIVE) {
					d.g2();
					return;
				}

				ids = bluetooth.Q().getLongArray("ids");
				d.g2();
				// The action mode is finished before the activity closes with the result.
				final b.b.a.e.b_2 mode = selectionHelper.getActionMode();
				if (mode != null) {
					mode.c();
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
