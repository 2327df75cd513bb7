/*
 * Shows the documents from historia_dokumenty, either for one client (together with their payer
 * when that differs) or for every client when no arguments are given. Tapping a row opens its
 * details. In picker mode the create-document action asks for confirmation and then returns the
 * chosen document's row id to the calling activity. The dialog stores the document id in its own
 * arguments, and onDialogClosed reads it back on Yes.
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
import android.view.Menu;
import android.view.MenuItem;

import com.mayer.esale3.R;

import dialogs.ConfirmDialog;

import fragments.BaseListFragment;

import java.util.ArrayList;

public final class DocumentHistoryFragment extends BaseListFragment {
	private String  clientId;
	private String  payerId;
	/**
	 * Hides the create-document action. It is forced to true when the fragment has no arguments.
	 */
	private boolean disablePicker;

	/**
	 * The tag check keeps a single confirmation dialog open. The id travels in the dialog's
	 * arguments, so it is still available in onDialogClosed after a recreation.
	 */
	private void showHistoryDialog(long documentId) {
		if (!isResumed()) return;
		if (getChildFragmentManager().findFragmentByTag("dialog:history") != null) return;

		Bundle data = new Bundle(1);
		data.putLong("id", documentId);

		final ConfirmDialog dialog = new ConfirmDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:history");
	}

	/**
	 * Returns a single long under the ROWID extra with RESULT_OK and closes the activity.
	 */
	private void returnRowId(long rowId) {
		final Intent data = new Intent();
		data.putExtra("com.mayer.esale3.extra.ROWID", rowId);

		final Activity a = getActivity();
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		final boolean result = super.onPrepareActionMode(mode, menu);
		// The base menu is prepared first, and only then is the picker action removed.
		if (disablePicker) {
			menu.findItem(R.id.menu_item_create_document).setVisible(false);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		if (arguments != null) {
			clientId = arguments.getString("esale:CLIENT_ID");
			payerId = arguments.getString("esale:PAYER_ID");
			disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
		} else {
			// Without arguments this is the history module: every client, and nothing to pick for.
			disablePicker = true;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_create_document:
				// This acts on a single selected id. It does not check how many rows are selected.
				showHistoryDialog(adapter.getSelectedId());
				return true;
			default:
				return super.onActionItemClicked(mode, item);
		}
	}

	@Override
	protected ArrayList<String> ensureConstraintList(boolean loading) {
		final ArrayList<String> list = super.ensureConstraintList(loading);
		if (!loading) return list;
		// The history module shows the documents of every client.
		if (clientId == null) return list;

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
	protected String getTableName() {
		return "historia_dokumenty";
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.history_context_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		// During a selection, a tap only toggles the row. Otherwise the row is marked so that it
		// stays highlighted, and its details open.
		if (selectionHelper.handleClick(holder)) return;
		adapter.setMark(holder.getItemId());
		showDetails(holder.getItemId());
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		if (selectionHelper.handleLongClick(holder)) {
			adapter.setMark(holder.getItemId());
			return true;
		}
		return false;
	}

	/**
	 * Opens the details of a history document (HistoryDocumentFragment).
	 */
	private void showDetails(long id) {
		if (!isResumed()) return;
		final Bundle args = new Bundle(1);
		args.putLong("esale:ID", id);
		final Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.extra.DETAILS", 3)
				.putExtra("com.mayer.esale3.extra.DATA", args);
		startActivity(intent);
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
	public void configureDialog(DialogFragment d) {
		switch (d.getTag()) {
			case "dialog:history":
				final ConfirmDialog history = (ConfirmDialog) d;
				history.setTitle(R.string.title_question);
				history.setMessage(R.string.message_document_history);
				// -2 is Dialog.BUTTON_NEGATIVE, so "No" is the default button.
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
	public void onDialogClosed(DialogFragment d, int button) {
		final long i_id;

		switch (d.getTag()) {
			case "dialog:history":
				// A cancel or "No" only closes the dialog. The selection and the activity stay as
				// they are.
				if (button != Dialog.BUTTON_POSITIVE) {
					d.dismiss();
					return;
				}

				i_id = d.getArguments().getLong("id");
				d.dismiss();
				final ActionMode mode = selectionHelper.getActionMode();
				if (mode != null) {
					mode.finish();
				}

				returnRowId(i_id);
				break;
			default:
				super.onDialogClosed(d, button);
		}
	}
}// public final class DocumentHistoryFragment
