package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mayer.esale3.R;

import dialogs.ConfirmDialog;

import java.util.ArrayList;

/**
 * Document history for one client, optionally widened to a separate payer. Confirming the dialog
 * returns the selected row id to the calling activity.
 */
public final class DocumentHistoryFragment extends BaseListFragment {
	private String  clientId;
	private String  payerId;
	private boolean disablePicker;

	private void showHistoryDialog(long documentId) {
		if (!C0()) return;
		// The tag check keeps a second confirmation dialog from being stacked when the action
		// fires twice.
		if (R().c("dialog:history") != null) return;

		Bundle data = new Bundle(1);
		// The chosen id is stored with the dialog, not in a field of this fragment.
		data.putLong("id", documentId);

		final ConfirmDialog dialog = new ConfirmDialog();
		dialog.P1(data);
		dialog.r2(R(), "dialog:history");
	}

	private void returnRowId(long rowId) {
		final Intent data = new Intent();
		// Callers read a single long under this key. The turnover pickers put a long array under
		// the same key.
		data.putExtra("com.mayer.esale3.extra.ROWID", rowId);

		final Activity a = L();
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	@Override
	public boolean B(b.b.a.e.b_2 mode, Menu menu) {
		final boolean result = super.B(mode, menu);
		// With the picker disabled, the create item is hidden, so the confirmation dialog cannot
		// be reached from the menu.
		if (disablePicker) {
			menu.findItem(R.id.menu_item_create_document).setVisible(false);
		}
		return result;
	}

	@Override
	public void N0(Bundle savedInstanceState) {
		final Bundle arguments = Q();
		if (arguments != null) {
			clientId = arguments.getString("esale:CLIENT_ID");
			payerId = arguments.getString("esale:PAYER_ID");
			disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
		}
		// Fields are set before delegating, so anything the superclass triggers during creation
		// already sees them.
		super.N0(savedInstanceState);
	}

	@Override
	public boolean j(b.b.a.e.b_2 mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_create_document:
				showHistoryDialog(adapter.getSelectedId());
				return true;
			default:
				return super.j(mode, item);
		}
	}

	@Override
	protected ArrayList<String> ensureConstraintList(boolean loading) {
		final ArrayList<String> list = super.ensureConstraintList(loading);
		// Filters are only added on a loading pass.
		if (!loading) return list;

		// Jeśli nie podano ID płatnika lub jeśli ID płatnika identyczne z ID
		// nabywcy, ogranicz do nabywcy:
		if (payerId == null || payerId.equals(clientId))
			list.add("idklienta = " + DatabaseUtils.sqlEscapeString(clientId));

		// W przeciwnym razie ogranicz do nabywcy lub płatnika:
		else list.add(String.format("idklienta IN (%s, %s)",
				DatabaseUtils.sqlEscapeString(clientId),
				DatabaseUtils.sqlEscapeString(payerId)));
		return list;
	}

	@Override
	protected boolean hasFab() {
		return false;
	}

	@Override
	protected boolean hasFilterPanel() {
		return false;
	}

	@Override
	public void configureDialog(android.support.v4.a.h_2 d) {
		switch (d.n0()) {
			case "dialog:history":
				final ConfirmDialog history = (ConfirmDialog) d;
				history.setTitle(R.string.title_question);
				history.setMessage(R.string.message_document_history);
				// -2 is Dialog.BUTTON_NEGATIVE, so "No" is the default choice.
				history.setDefaultButton(-2);
				history.setPositiveButton(R.string.button_yes);
				history.setNegativeButton(R.string.button_no);
				history.setCancelable(true);
				history.setListener(this);
				break;
			default:
				super.configureDialog(d);
				break;
		}
	}

	@Override
	public void onDialogClosed(android.support.v4.a.h_2 d, int button) {
		final long i_id;

		switch (d.n0()) {
			case "dialog:history":
				// Cancel and "No" both just close the dialog; no result is returned.
				if (button != Dialog.BUTTON_POSITIVE) {
					d.g2();
					return;
				}

				i_id = bluetooth.Q().getLong("id");
				d.g2();
				// The action mode is finished before the activity closes with the result.
				final b.b.a.e.b_2 mode = selectionHelper.getActionMode();
				if (mode != null) {
					mode.c();
				}

				returnRowId(i_id);
				break;
			default:
				super.onDialogClosed(d, button);
		}
	}
}// public final class DocumentHistoryFragment
