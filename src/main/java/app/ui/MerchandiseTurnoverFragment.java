/*
 * Lists the turnover of one product from historia_obroty_towar, optionally limited to a client and
 * their payer. A tap outside a selection opens the details of that turnover row. In picker mode
 * the add action confirms a multiple selection and returns the ids as a long[] to the calling
 * activity. The ids travel in the dialog's arguments from showTurnoverDialog to onDialogClosed.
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

import com.mayer.esale3.R;

import dialogs.ConfirmDialog;

import fragments.BaseListFragment;

import java.util.ArrayList;

/**
 * Przeglądarka danych z tabel {@code historia_obroty_towar} dla towaru o
 * wybranym identyfikatorze. Przeglądarka może również pracować w trybie
 * wybierania istniejących pozycji.
 */
public final class MerchandiseTurnoverFragment extends BaseListFragment {
	private String  payerId;
	/**
	 * When true, the add action is hidden, so the list is browse-only.
	 */
	private boolean disablePicker;
	private String  merchandiseId;
	private String  clientId;

	/**
	 * The tag check keeps a single dialog open, and a null or empty selection opens nothing.
	 */
	private void showTurnoverDialog(long[] rowIds) {
		if (!isResumed()) return;

		if (getChildFragmentManager().findFragmentByTag("dialog:turnover") != null)
			return;
		if (rowIds == null || rowIds.length == 0) return;

		Bundle data = new Bundle(1);
		data.putLongArray("ids", rowIds);

		final ConfirmDialog dialog = new ConfirmDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:turnover");
	}

	/**
	 * The result is a long[] under the ROWID extra, not a single long.
	 */
	private void returnRowIds(long[] rowIds) {
		final Intent data = new Intent();
		data.putExtra("com.mayer.esale3.extra.ROWID", rowIds);

		final Activity a = getActivity();
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	private void openDetails(long rowId) {
		// Long.MIN_VALUE stands for "no row" and opens nothing.
		if (rowId == Long.MIN_VALUE) return;
		if (!isResumed()) return;

		// Pobranie wiersza towaru:
		final String sql = "SELECT rowid FROM towary " +
				"WHERE id = (SELECT idtowaru FROM historia " +
				"WHERE rowid = ?)";
		database.queryLong(sql, rowId);

		// Przekazanie parametrów do aktywności:
		final Bundle args = new Bundle(1);
		args.putLong("esale:ID", rowId);
		// Marker 'M' makes ItemHistoryFragment read historia_pozycje_towar for this turnover row.
		args.putChar("esale:OBJECT", 'M');

		final Intent i_details = new Intent(getContext(), DetailsActivity.class);
		i_details
				.putExtra("com.mayer.esale3.extra.DETAILS", 11)
				.putExtra("com.mayer.esale3.extra.DATA", args);
		startActivity(i_details);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);

		final int selectedCount = adapter.getSelectedCount();
		final MenuItem i_add = menu.findItem(R.id.menu_item_add);
		// Details needs exactly one selected row, because openDetails takes a single id.
		i_add.setVisible(!disablePicker && selectedCount > 0);
		final MenuItem i_details = menu.findItem(R.id.menu_item_details);
		i_details.setVisible(selectedCount == 1);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		if (arguments != null) {
			merchandiseId = arguments.getString("esale:MERCHANDISE_ID");
			clientId = arguments.getString("esale:CLIENT_ID");
			payerId = arguments.getString("esale:PAYER_ID");
			disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	               Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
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
		// During a selection, a tap only toggles the row. Otherwise it opens the details right
		// away, without marking the row.
		if (selectionHelper.handleClick(holder)) return;
		openDetails(holder.getItemId());
	}

	@Override
	protected ArrayList<String> ensureConstraintList(final boolean loading) {
		final ArrayList<String> res = super.ensureConstraintList(loading);
		if (!loading) return res;

		// Jeśli nie podano identyfikatora wpisu, zwróć pusty zestaw wyników:
		if (merchandiseId == null) {
			// The constant condition 0 matches no rows, so an empty list is shown when no product
			// is given.
			res.add("0");
			return res;
		}

		// Inicjalizacja klauzuli WHERE:
		res.add("idtowaru = " + DatabaseUtils.sqlEscapeString(merchandiseId));
		// Without a client, only the product filter applies and every client's turnover of that
		// product is listed.
		if (clientId == null) return res;

		// Jeśli nie podano ID płatnika, ogranicz do nabywcy:
		if (payerId == null)
			res.add("idklienta = " + DatabaseUtils.sqlEscapeString(clientId));

		else res.add("idklienta IN (" +
					 DatabaseUtils.sqlEscapeString(clientId) + "," +
					 DatabaseUtils.sqlEscapeString(payerId) + ")");
		return res;
	}

	@Override
	public void configureDialog(DialogFragment d) {
		switch (d.getTag()) {
			case "dialog:turnover":
				final ConfirmDialog turnover = (ConfirmDialog) d;
				turnover.setTitle(R.string.title_question);
				turnover.setMessage(R.string.message_item_add_multiple);
				// -2 is Dialog.BUTTON_NEGATIVE, so "No" is the default button.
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
		final long[] i_ids;

		switch (d.getTag()) {
			case "dialog:turnover":
				if (button != Dialog.BUTTON_POSITIVE) {
					d.dismiss();
					return;
				}

				i_ids = d.getArguments().getLongArray("ids");
				d.dismiss();
				// The action mode is finished before the result is returned and the activity
				// closes.
				final ActionMode mode = selectionHelper.getActionMode();
				if (mode != null) {
					mode.finish();
				}

				returnRowIds(i_ids);
				break;
			default:
				super.onDialogClosed(d, button);
		}
	}

	@Override
	protected String getTableName() {
		return "historia_obroty_towar";
	}

	@Override
	protected boolean hasFilterPanel() {
		return false;
	}
}// public final class MerchandiseTurnoverFragment
