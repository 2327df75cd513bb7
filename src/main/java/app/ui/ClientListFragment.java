/*
 * Lists the rows of the klienci table through the inherited list machinery and sends user actions
 * to three places: the editor activity (new or existing client, request 101), the details
 * activity, and a confirm dialog that removes clients. A plain tap marks the row and opens its
 * details unless the selection helper takes the tap. A long tap starts selection, whose action
 * menu shows details and edit only when exactly one row is selected. Removal is split in two:
 * showRemoveDialog stores the ids in the dialog's arguments, and onDialogClosed reads them back,
 * ends the action mode and deletes. The saved client's row id comes back in onActivityResult and
 * becomes the adapter's mark.
 */
package app.ui;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import java.util.Arrays;

import dialogs.ConfirmDialog;
import fragments.BaseListFragment;
import ui.ClientEditorFragment;

/**
 * The clients module: the list of clients. A tap opens the client's details (accounts, deposits,
 * turnover), the fab adds a client, and the selection mode offers details, editing and removal.
 * Also the base of the client picker.
 */
public class ClientListFragment extends BaseListFragment {

    /**
     * Long.MIN_VALUE is the "no row" sentinel: onFabClicked passes it to get a blank editor. Any
     * real row id goes to the editor fragment in FRAGMENT_ARGS under esale:ID, together with the
     * edit title.
     */
    private void openEditor(long rowId) {
        Intent intent = new Intent(getContext(), ClientCreatorActivity.class);
        intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientEditorFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-editor");
        // Without a row id the editor creates a new client.
        if (rowId == Long.MIN_VALUE) {
            intent.putExtra("com.mayer.esale3.extra.TITLE", R.string.title_add_client);
        } else {
            // Sized for its single key.
            Bundle args = new Bundle(1);
            args.putLong("esale:ID", rowId);
            intent.putExtra("com.mayer.esale3.extra.TITLE", R.string.title_edit_client)
                    .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
        }
        // Request code 101: the saved client is marked in onActivityResult.
        startActivityForResult(intent, 101);
    }

    /**
     * Returns without doing anything for the Long.MIN_VALUE sentinel, and when the fragment is not
     * resumed, so a late click or menu action starts no activity.
     */
    private void openDetails(long rowId) {
        if (rowId == Long.MIN_VALUE) return;
        if (!isResumed()) return;

        Bundle args = new Bundle(3);
        args.putLong("esale:ID", rowId);
        // The details screen gets both the table rowid and the client's id column, looked up here
        // with one query by rowid. That id column is what documents point to (dokumenty.idklienta
        // in removeClients).
        args.putString("esale:CLIENT_ID", database.queryString("SELECT id FROM klienci WHERE rowid = ?", rowId));
        // Nothing reads a picked row back from the details screen.
        args.putBoolean("esale:DISABLE_PICKER", true);

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        // The DETAILS extra carries the fixed value 4, and the argument bundle travels nested
        // under the DATA extra.
        intent.putExtra("com.mayer.esale3.extra.DETAILS", 4)
                .putExtra("com.mayer.esale3.extra.DATA", args);
        startActivity(intent);
    }

    /**
     * Three guards run in turn: the fragment must be resumed, no dialog with the same tag may be
     * showing (a double tap would otherwise stack two), and there must be ids. The ids travel in
     * the dialog's own arguments, which a recreated fragment keeps, so onDialogClosed can still
     * read them.
     */
    private void showRemoveDialog(long[] ids) {
        if (!isResumed()) return;
        if (getChildFragmentManager().findFragmentByTag("dialog:remove") != null) return;
        if (ids == null || ids.length == 0) return;

        Bundle args = new Bundle(1);
        args.putLongArray("ids", ids);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:remove");
    }

    /**
     * Removes the clients added on this device and not sent yet (nowy) that no document names.
     * The others stay. Returns the number removed.
     */
    private int removeClients(long[] ids) {
        // removed is sized for the worst case and then trimmed with Arrays.copyOf, so notifyRows
        // gets only the deleted ids. For example, ids {5, 8, 9} where only 8 qualifies gives count
        // 1 and notifies {8}.
        long[] removed = new long[ids.length];
        int count = 0;
        for (long id : ids) {
            // The check runs per row: nowy must be non-zero and no dokumenty row may carry the
            // client's id. deleteClient is called only when the check passes, and a false return
            // from it leaves the id out of removed.
            if (database.queryBoolean("SELECT nowy != 0 AND NOT EXISTS (SELECT 1 FROM dokumenty WHERE dokumenty.idklienta = klienci.id) FROM klienci WHERE rowid = ?", id)
                    && database.deleteClient(id)) {
                removed[count++] = id;
            }
        }
        // With nothing deleted, no change notification is sent.
        if (count > 0) {
            database.notifyRows("klienci", Arrays.copyOf(removed, count));
        }
        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.emptyView.setText(R.string.empty_clients);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 101 (from openEditor) is handled here. A cancelled editor or a null intent
        // leaves the mark as it was. A result without the ROWID extra marks -1.
        switch (requestCode) {
            case 101: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    adapter.setMark(data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L));
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onFabClicked() {
        // The sentinel row id opens the editor for a new client.
        openEditor(Long.MIN_VALUE);
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // When handleClick reports the click as consumed, the row is neither marked nor opened.
        if (selectionHelper.handleClick(holder)) return;
        // The row is marked even when openDetails returns early, for example because the fragment
        // is not resumed.
        adapter.setMark(holder.getItemId());
        openDetails(holder.getItemId());
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // The row is marked only when the selection helper accepted the long click; otherwise the
        // click is reported as unhandled.
        if (selectionHelper.handleLongClick(holder)) {
            adapter.setMark(holder.getItemId());
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        mode.getMenuInflater().inflate(R.menu.clients_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        // Details and edit act on getSelectedId, a single row, so they are visible only when
        // exactly one row is selected. Edit additionally needs getClientEdit to be non-zero.
        boolean single = adapter.getSelectedCount() == 1;
        menu.findItem(R.id.menu_item_details).setVisible(single);
        menu.findItem(R.id.menu_item_edit).setVisible(single && settings.getClientEdit() != 0);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Details and edit close selection mode at once. Remove leaves it open until the
            // dialog's answer, and onDialogClosed finishes it only on Yes.
            case R.id.menu_item_details:
                openDetails(adapter.getSelectedId());
                mode.finish();
                return true;
            case R.id.menu_item_edit:
                openEditor(adapter.getSelectedId());
                mode.finish();
                return true;
            case R.id.menu_item_remove:
                showRemoveDialog(adapter.getSelectedIds());
                return true;
            default:
                return super.onActionItemClicked(mode, item);
        }
    }

    @Override
    public void configureDialog(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:remove": {
                ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
                confirmDialog.setTitle(R.string.title_question);
                confirmDialog.setMessage(R.string.message_clients_removal);
                // No is the default button, so the dialog's default answer keeps the clients.
                confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                confirmDialog.setPositiveButton(R.string.button_yes);
                confirmDialog.setNegativeButton(R.string.button_no);
                confirmDialog.setListener(this);
                break;
            }
            default: {
                super.configureDialog(dialog);
                break;
            }
        }
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "dialog:remove": {
                // The ids set in showRemoveDialog are read from the dialog's arguments before it
                // is dismissed.
                long[] ids = dialog.getArguments().getLongArray("ids");
                dialog.dismiss();
                // Any answer other than Yes only closes the dialog and leaves selection mode as it
                // is.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    break;
                }
                // Selection mode is finished before deleting, so no selection still holds rows
                // that are about to go.
                ActionMode mode = selectionHelper.getActionMode();
                if (mode != null) {
                    mode.finish();
                }
                // The snackbar reports the number actually removed. This can be lower than the
                // number of ids chosen, including zero, since only new, undocumented clients are
                // deleted.
                int count = removeClients(ids);
                Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_clients_removed, count, count),
                        Snackbar.LENGTH_LONG).show();
                break;
            }
            default: {
                super.onDialogClosed(dialog, which);
                break;
            }
        }
    }

    @Override
    protected boolean hasFab() {
        // The add button appears only when the settings allow creating clients.
        return settings.isClientCreation();
    }

    @Override
    protected String getTableName() {
        return "klienci";
    }
}
