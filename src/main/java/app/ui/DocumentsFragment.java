/*
 * Lists transaction documents from the dokumenty table and checks each user action before it
 * reaches the database or another activity. Taps go to editDocument, while the FAB and the add
 * item go to addDocument and then createDocument. Swipes and the context menu go to
 * showRemoveDialog. The answer to each dialog comes back through onDialogClosed, which either
 * starts TransactionActivity or calls removeDocuments. What is allowed is decided by the type
 * lists read from settings in onCreate, together with each document's status, its flag bits, its
 * links in dokumenty_powiazania and the license state. The status menu sets statusFilter, which
 * ensureConstraintList turns into an SQL condition whenever the loader restarts.
 */
package app.ui;

import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.DocumentTypeAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import files.CompanyNames;

import fragments.BaseListFragment;

import data.DocumentType;
import data.SqlCondition;
import data.TransactionDocument;

import dialogs.ConfirmDialog;
import dialogs.ListDialog;

import net.solsalio.ExchangeClient;

import print.PrintType;

import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.PhotoCapture;
import app.util.Values;

import widget.SwipeActions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Documents list fragment.
 *
 * @see DocumentTypeAdapter
 * @see TransactionDocument
 */
public final class DocumentsFragment extends BaseListFragment implements SwipeActions.SwipeListener {

    /**
     * Types offered for creation, taken from settings in onCreate, plus WER when the license is
     * verified; editDocument also requires a document's type to be in this list.
     */
    private ArrayList<DocumentType> creatableTypes;
    /**
     * Loaded from settings.getEditableTypes in onCreate and consulted by editDocument and
     * setSuspended when deciding whether a document may be changed.
     */
    private ArrayList<DocumentType> notEditableTypes;
    private ArrayList<DocumentType> notRemovableTypes;
    /**
     * Types whose documents are judged by comparing the document number with
     * database.getConfigNumber for the type, in editDocument and setSuspended.
     */
    private ArrayList<DocumentType> lockedTypes;
    /**
     * Types for which a document whose number equals the configured number counts as removable in
     * removeDocuments and as suspendable in setSuspended.
     */
    private ArrayList<DocumentType> notSuspendableTypes;
    /**
     * Read from settings.getOrderRealization; any nonzero value makes the realize action visible
     * when exactly one document is selected.
     */
    private int documentsMenuMode;
    /**
     * Menu item id of the chosen status filter, saved across recreation and used to re-check that
     * item when the options menu is rebuilt.
     */
    private int selectedStatusId;
    /**
     * Handles swipe-to-remove on the list; it is disabled while an action mode is open so swipes
     * cannot compete with multi-selection.
     */
    private SwipeActions swipeActions;

    /**
     * Read in onCreateOptionsMenu and onActivityResult; it is also saved and restored with the
     * instance state.
     */
    public boolean dualPane = false;
    // The create flow of dual pane mode is started once, not on every menu rebuild.
    private boolean documentAdded;

    /**
     * Status code for the list query, where null means no status condition; filterByStatus sets it
     * and ensureConstraintList maps each code to SQL.
     */
    private Integer statusFilter = null;

    @Override
    protected String getTableName() {
        // Table the base list fragment loads from; removeDocuments also notifies this name after
        // deleting rows.
        return "dokumenty";
    }

    /**
     * Launch create document activity.
     *
     * @param type document type
     */
    private void createDocument(DocumentType type) {
        // Incoming (IN) documents can be created only when no document of another type has a
        // status that is null or positive, because IFNULL maps null to 1.
        if (type == DocumentType.IN && database.queryBoolean(
                "SELECT count(*) > 0 FROM dokumenty WHERE typ != ? and (IFNULL(status,1)>0)",
                DocumentType.IN)) {
            Snackbar.make(rootView, R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getContext(), TransactionActivity.class);

        intent.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", type);

        // Request code 1 matches the other TransactionActivity launches in onDialogClosed, so
        // onActivityResult treats every return the same way.
        startActivityForResult(intent, 1);
    }

    /**
     * Launch edit document activity.
     *
     * @param id document ID
     */
    private void editDocument(long id) {
        // Long.MIN_VALUE is treated as "no document", so nothing is done for it.
        if (id == Long.MIN_VALUE) {
            return;
        }

        // Once an edit dialog is showing, further taps do nothing until it closes, so two dialogs
        // never stack.
        if (getChildFragmentManager().findFragmentByTag("dialog:edit") != null) {
            return;
        }

        // Validate request
        final DocumentType type = database.getDocumentType(id);
        final int flags = database.queryInt("SELECT flagi FROM dokumenty WHERE rowid = ?", id);

        // A document with null status is rejected when it is of type IN, when its flags have bit 1
        // set, or when its type is outside notEditableTypes and is either not in lockedTypes or
        // has a number different from the configured number. The checks after this one apply to
        // every document, whatever its status.
        if (database.getDocumentStatus(id) == null &&
                (type == DocumentType.IN || (
                        !notEditableTypes.contains(type) && (!lockedTypes.contains(type) ||
                                database.getDocumentNumber(id) != database.getConfigNumber(type))) || (flags & 1) == 1)) {
            Snackbar.make(rootView, R.string.toast_document_uneditable, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Flag bit 2 blocks editing with the fiscalized message, even when the earlier status test
        // has passed.
        if ((flags & 2) == 2) {
            Snackbar.make(rootView, R.string.toast_document_fiscalized, Snackbar.LENGTH_LONG).show();
            return;
        }

        // A document is treated as linked when its rowid appears as uidpowiazania in
        // dokumenty_powiazania; linked documents cannot be opened for editing.
        if (database.queryBoolean("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", id)) {
            Snackbar.make(rootView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }

        // WER documents are editable only with a verified license, which adds WER to
        // creatableTypes in onCreate.
        if (!creatableTypes.contains(type)) {
            Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        // A null status becomes -1 here, so this check passes for it; only a stored status of zero
        // or more needs a verified license.
        if (Values.firstNonNull(database.getDocumentStatus(id), -1) >= 0 && !LicenseManager.isVerified()) {
            Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        // From here on a null status counts as 1. That leads to the plain edit dialog, while zero
        // leads to verification and negative values lead to generation from a template.
        Integer status = Values.firstNonNull(database.getDocumentStatus(id), 1);

        // Negative statuses are the ones the status menu files under "template"; opening them
        // needs license feature 4096.
        if (status < 0 && !LicenseManager.getInstance().hasFeature(4096)) {
            Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Show confirmation dialog
        final Bundle args = new Bundle(1);

        args.putLong("id", id);

        ConfirmDialog dialog = new ConfirmDialog();

        // For example, a null status gives 1 and so dialog:edit with only the id. A status of -1
        // gives dialog:generate, carrying the status so that onDialogClosed can set
        // TEMPLATE_REMOVE.
        if (status > 0) {
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), "dialog:edit");
        } else {
            database.getDocumentByRowId(id);

            args.putInt("status", status);
            dialog.setArguments(args);

            if (status < 0) {
                dialog.show(getChildFragmentManager(), "dialog:generate");
            } else {
                dialog.show(getChildFragmentManager(), "dialog:verify");
            }
        }
    }

    /**
     * Show confirmation dialog and then remove provided documents.
     *
     * @param dataIds identifiers of all documents to remove
     */
    private void showRemoveDialog(long... dataIds) {
        // A null or empty id array shows no dialog, so a selection with nothing in it has no
        // effect.
        if (dataIds == null || dataIds.length == 0) {
            return;
        }

        final Bundle args = new Bundle(1);

        // The ids travel in the dialog arguments so they survive recreation; onDialogClosed reads
        // them back before removing.
        args.putLongArray("ids", dataIds);

        ConfirmDialog dialog = new ConfirmDialog();

        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:remove");
    }

    /**
     * Remove documents from database.
     *
     * @param dataIds identifiers of documents to remove
     * @see #showRemoveDialog(long...)
     */
    private void removeDocuments(long... dataIds) {
        if (dataIds == null || dataIds.length == 0) {
            return;
        }

        int removed = 0;

        // Each id is checked on its own, so one document that fails the check does not stop the
        // others from being removed.
        for (long id : dataIds) {
            TransactionDocument document = database.getDocumentByRowId(id);

            DocumentType type = document.docType;
            int number = document.number;

            int flags = database.queryInt("SELECT flagi FROM dokumenty WHERE rowid = ?", id);

            // A document is deleted when its flags have bit 1 set. Otherwise it must not have bit
            // 2, must not be linked, and must either have a negative status or be of a type other
            // than IN that is in notRemovableTypes or is in notSuspendableTypes with a number
            // equal to the configured number.
            if ((flags & 1) != 0 ||
                    (flags & 2) != 2 &&
                            !database.queryBoolean("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", id) &&
                            (Values.firstNonNull(database.getDocumentStatus(id), 1) < 0 ||
                                    type != DocumentType.IN && (notRemovableTypes.contains(type) ||
                                            notSuspendableTypes.contains(type) && number == database.getConfigNumber(type)))) {
                // The id text is read before the row is deleted, because the log line needs it
                // afterwards.
                String documentID = database.queryString("SELECT id FROM dokumenty WHERE rowid = ?", id);
                boolean removed1 = database.deleteDocument(id, settings);

                if (removed1) {
                    // Photos are stored under a key made of the type and the number joined by a
                    // dot; the same key is checked by setSuspended.
                    PhotoCapture.deletePhotos(getContext(), "document", type + "." + number);

                    FileLogger.appendWorkLog("Document removed; id = " + documentID + ", type = " + type + ", reason = USER_DECISION");

                    // Only deletions that report success are counted, so the plural message
                    // reflects what actually left the table.
                    removed++;
                }
            }
        }

        // If there was any change, self-vacuum
        if (removed > 0) {
            // Vacuum runs only when at least one row was deleted, which avoids a full database
            // rewrite when nothing changed.
            database.vacuum();
            // The lists and the module counts show the documents left.
            database.notifyTable("dokumenty");
        }

        // Show removal toast
        Snackbar.make(rootView, getResources()
                .getQuantityString(R.plurals.toast_documents_removed, removed, removed),
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Filter list depending on status.
     *
     * @param statusId desired status identifier
     */
    private void filterByStatus(int statusId) {
        // This is kept for onSaveInstanceState and for rechecking the menu item. It is set before the switch, so an
        // unknown id still overwrites it.
        selectedStatusId = statusId;

        // "All" clears the filter and returns early, so the switch below only has to handle codes
        // that add a condition.
        if (statusId == R.id.menu_item_status_all) {
            statusFilter = null;

            restartLoader(true);

            return;
        }

        // Each menu id maps to the code that ensureConstraintList turns into SQL; for example,
        // partial verification gives 3 and so "(status = 3)", and verification gives
        // Integer.MAX_VALUE and so "(status >= 0)".
        switch (statusId) {
            case R.id.menu_item_ststus_verify_none:
                statusFilter = 0;

                break;

            case R.id.menu_item_ststus_verify_partial:
                statusFilter = 3;

                break;

            case R.id.menu_item_ststus_verify_full:
                statusFilter = 9;

                break;

            case R.id.menu_item_status_verification:
                statusFilter = Integer.MAX_VALUE;

                break;

            case R.id.menu_item_status_template:
                statusFilter = -1;

                break;

            case R.id.menu_item_status_unspecified:
                statusFilter = Integer.MIN_VALUE;

                break;

            default:
                throw new IllegalArgumentException("Unknown status type: " + statusId);
        }

        // The loader restarts so the query is rebuilt with the new constraint from
        // ensureConstraintList.
        restartLoader(true);
    }

    /**
     * Show details for provided document.
     *
     * @param id document ID
     */
    private void showDetails(long id) {
        if (id == Long.MIN_VALUE) {
            return;
        }

        // When isResumed() is false, no activity is started.
        if (!isResumed()) {
            return;
        }

        final Bundle args = new Bundle(1);

        args.putLong("esale:ID", id);
        // DetailsActivity receives the document's rowid together with its type inside a nested
        // bundle under the DATA extra.
        args.putSerializable("esale:OBJECT", database.getDocumentType(id));

        final Intent intent = new Intent(getContext(), DetailsActivity.class);

        intent.putExtra("com.mayer.esale3.extra.DETAILS", 2)
                .putExtra("com.mayer.esale3.extra.DATA", args);

        startActivity(intent);
    }

    /**
     * Set or unset suspended flag in document.
     *
     * @param id        document ID
     * @param suspended suspended flag status
     */
    private void setSuspended(long id, boolean suspended) {
        if (id == Long.MIN_VALUE) {
            return;
        }

        // Document must not be linked
        if (database.queryBoolean("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", id)) {
            Snackbar.make(rootView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }

        // A null status counts as 1 and passes, while zero or negative statuses can never be
        // suspended or resumed.
        if (Values.firstNonNull(database.getDocumentStatus(id), 1) <= 0) {
            Snackbar.make(rootView, R.string.toast_document_not_suspendable, Snackbar.LENGTH_LONG).show();
            return;
        }

        final DocumentType type = database.getDocumentType(id);
        final int number = database.getDocumentNumber(id);

        // Suspending is refused for a type that is not in notEditableTypes, not in
        // notRemovableTypes, and either not in lockedTypes or numbered differently from the
        // configured number. The exception is a type in notSuspendableTypes whose number equals
        // the configured number.
        if (suspended && (!notEditableTypes.contains(type) && (!lockedTypes.contains(type)
                || number != database.getConfigNumber(type)) && !notRemovableTypes.contains(type)) &&
                !(notSuspendableTypes.contains(type) && number == database.getConfigNumber(type))) {
            Snackbar.make(rootView, R.string.toast_document_not_suspendable, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Documents with stored photos cannot be suspended, using the same type-and-number key
        // that removeDocuments uses when it deletes photos.
        if (suspended && PhotoCapture.hasPhotos(getContext(), "document", type + "." + number)) {
            Snackbar.make(rootView, R.string.toast_document_contain_photos, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Resuming an order (ZA) needs its amount to reach the larger of the two minimums. The
        // gross amount is used when the document is without VAT, and the net amount otherwise. For
        // example, a gross amount of 80 against minimums of 100 and 50 is refused, because 80 is
        // less than 100.
        if (!suspended&&type==DocumentType.ZA) {
            if (database.getDocumentByRowId(id).withoutVat) {
                if (database.getDocumentByRowId(id).grossAmount < Math.max(new ExchangeClient(getContext(), CompanyNames.safeName(database.getDatabaseName()), false).minOrderValue, settings.getMinOrderValue())) {
                    Snackbar.make(rootView, R.string.toast_min_order_value, Snackbar.LENGTH_LONG).show();
                    return;
                }
            }else {
                if (database.getDocumentByRowId(id).netAmount< Math.max(new ExchangeClient(getContext(), CompanyNames.safeName(database.getDatabaseName()),false).minOrderValue,
                        settings.getMinOrderValue())) {
                    Snackbar.make(rootView, R.string.toast_min_order_value, Snackbar.LENGTH_LONG).show();
                    return;
                }
            }
        }

        if (suspended) {
            // The second parameter is reused as ?2, so bit 8 is set on the document and on every
            // document it links to as uiddokumentu; for example, flagi 1 becomes 9.
            database.execute("UPDATE dokumenty SET flagi = flagi | ? WHERE rowid = ? OR rowid IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?2)", 8, id);
        } else {
            // Clears bit 8 on the same set of rows; for example, flagi 9 becomes 1 and the other
            // bits are kept.
            database.execute("UPDATE dokumenty SET flagi = flagi & ~? WHERE rowid = ? OR rowid IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?2)", 8, id);
        }

        refreshList();
    }

    /*
     * Callbacks
     */

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);

        final int selectedCount = adapter.getSelectedCount();

        menu.findItem(R.id.menu_item_remove)
                .setVisible(selectedCount > 0);

        menu.findItem(R.id.menu_item_details)
                .setVisible(selectedCount == 1);

        // Printing is enabled when a main or PDF printer interface is set, or when a fiscal
        // interface is set and fiscal reprint is not blocked.
        menu.findItem(R.id.menu_item_print)
                .setEnabled(documentRepository.isInterfaceSet(PrintType.MAIN) || (documentRepository
                        .isInterfaceSet(PrintType.FISCAL) && !settings.isBlockFiscalReprint()) || documentRepository
                        .isInterfaceSet(PrintType.PDF)).setVisible(selectedCount > 0);

        // Realize is shown only when order realization is configured and exactly one document is
        // selected, and it can be tapped only when that document is an order (ZA).
        if (selectedCount == 1 && documentsMenuMode != 0) {
            final long id = adapter.getSelectedId();
            final boolean isOrder = database.getDocumentType(id) == DocumentType.ZA;

            menu.findItem(R.id.menu_item_realize)
                    .setVisible(true)
                    .setEnabled(isOrder);
        } else {
            menu.findItem(R.id.menu_item_realize)
                    .setVisible(false);
        }

        if (selectedCount == 1) {
            final long id = adapter.getSelectedId();
            // Any nonzero result of flagi & 8 counts as suspended; the checked state is then read
            // back in onActionItemClicked to pick the opposite action.
            final boolean suspended = database.queryBoolean("SELECT flagi & ? FROM dokumenty WHERE rowid = ?", 8, id);

            menu.findItem(R.id.menu_item_suspend)
                    .setVisible(true)
                    .setChecked(suspended);
        } else {
            menu.findItem(R.id.menu_item_suspend)
                    .setVisible(false);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // In dual pane mode, a missing secondary content view leads to getActivity().onBackPressed().
        if (dualPane) {
            // Returning from an activity in dual pane mode without the secondary content view
            // sends a back press to the activity.
            if (getActivity().findViewById(R.id.content_secondary) == null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Add document. Actual behaviour depends on creatable documents list.
     *
     * @see #createDocument(DocumentType)
     */
    public void addDocument() {
        // The checks run in order and the first one that applies stops the flow: the fragment must
        // be resumed, no create dialog may be open, creation must not be locked, no recovery may
        // be needed and no exchange may be required.
        if (!isResumed()) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("dialog:create") != null) {
            return;
        }

        if (isCreationLocked()) {
            return;
        }

        if (showRecoveryIfNeeded()) {
            return;
        }

        if (isExchangeRequired()) {
            return;
        }

        // WER is offered only through editing, never in the create list. The list is copied, so
        // editing WER documents stays allowed.
        final ArrayList<DocumentType> creatableTypes = new ArrayList<>(this.creatableTypes);
        // removeAll drops every WER entry from the copy, not only the first one.
        creatableTypes.removeAll(Arrays.asList(DocumentType.WER));

        // A single remaining type skips the chooser. Any other count, even zero, opens the list
        // dialog with the types it has.
        if (creatableTypes.size() == 1) {
            // Just one type available, go directly to create document
            createDocument(creatableTypes.get(0));
        } else {
            final Bundle args = new Bundle(1);

            args.putSerializable("types", creatableTypes);

            ListDialog dialog = new ListDialog();

            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), "dialog:create");
        }
    }

    /*
     * Overriden methods
     */

    @Override
    protected boolean hasFab() {
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        // A restored filter wins, and without one the filter defaults to "all". It is set before
        // super.onCreate.
        if (state != null) {
            // An absent key restores the "all" item and a missing filter key restores null,
            // matching what onSaveInstanceState writes.
            selectedStatusId = state.getInt("esale:selectedStatus", R.id.menu_item_status_all);
            statusFilter = state.containsKey("esale:statusFilter") ? state.getInt("esale:statusFilter") : null;
            dualPane = state.getBoolean("esale:dualPane");
            documentAdded = state.getBoolean("esale:documentAdded");
        } else {
            selectedStatusId = R.id.menu_item_status_all;
        }

        super.onCreate(state);

        // The license check runs after the settings lists are loaded, so WER is appended to the
        // list settings returned.
        creatableTypes = settings.getDocumentTypes();

        if (LicenseManager.isVerified()) {
            creatableTypes.add(DocumentType.WER);
        }

        notEditableTypes = settings.getEditableTypes();
        notRemovableTypes = settings.getRemovableTypes();
        lockedTypes = settings.getStarredEditableTypes();
        notSuspendableTypes = settings.getStarredRemovableTypes();

        documentsMenuMode = settings.getOrderRealization();

        swipeActions = new SwipeActions(getContext(), this, 4);

        // Swipe slot 0 is shown in red with a delete icon, matching the removal that onSwiped
        // starts.
        swipeActions.setSwipeColor(0, R.color.google_red);
        swipeActions.setSwipeIcon(0, R.drawable.ic_delete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle state) {
        final View rootView = super.onCreateView(inflater, container, state);

        // Prepare empty view
        emptyView.setText(R.string.empty_documents);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_description_96dp, 0, 0);

        // List can be modified
        new ItemTouchHelper(swipeActions).attachToRecyclerView(list);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("esale:selectedStatus", selectedStatusId);
        // The filter is written only when it is set, so that on restore an absent key means no
        // filter.
        if (statusFilter != null) {
            state.putInt("esale:statusFilter", statusFilter);
        }
        state.putBoolean("esale:dualPane", dualPane);
        state.putBoolean("esale:documentAdded", documentAdded);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.documents_menu, menu);

        // In dual pane mode, highlight navigation item and start adding a document
        if (dualPane) {
            if (getActivity().findViewById(R.id.content_secondary) != null) {
                ((NavigationView) getActivity().findViewById(R.id.navigation))
                        .setCheckedItem(R.id.menu_item_modules_documents);
            }

            // documentAdded is saved with the instance state, so recreating the fragment does not
            // start the create flow a second time.
            if (!documentAdded) {
                documentAdded = true;
                addDocument();
            }
        }

        // Manage menu according to active license
        if (!LicenseManager.isVerified() && !LicenseManager.getInstance()
                .hasFeature(4096)) {
            menu.findItem(R.id.menu_item_status).setVisible(false);
        } else if (!LicenseManager.isVerified()) {
            menu.findItem(R.id.menu_item_ststus_verify_none).setVisible(false);
            menu.findItem(R.id.menu_item_ststus_verify_partial).setVisible(false);
            menu.findItem(R.id.menu_item_ststus_verify_full).setVisible(false);
        } else if (!LicenseManager.getInstance()
                .hasFeature(4096)) {
            menu.findItem(R.id.menu_item_status_template).setVisible(false);
        }

        // The saved item is checked only when both it and the status menu are visible, so a hidden
        // filter item is never marked as checked.
        if (menu.findItem(R.id.menu_item_status).isVisible() &&
                menu.findItem(selectedStatusId).isVisible()) {
            menu.findItem(selectedStatusId).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_add:
                addDocument();
                return true;

            case R.id.menu_item_status_all:
            case R.id.menu_item_status_unspecified:
            case R.id.menu_item_status_template:
            case R.id.menu_item_status_verification:
            case R.id.menu_item_ststus_verify_none:
            case R.id.menu_item_ststus_verify_partial:
            case R.id.menu_item_ststus_verify_full:
                // Choosing the item that is already checked does nothing, so the loader does not
                // restart for the same filter.
                if (item.isChecked()) {
                    return true;
                }

                item.setChecked(true);

                filterByStatus(item.getItemId());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        mode.getMenuInflater().inflate(R.menu.documents_context_menu, menu);

        // Disable items swipe-to-remove
        swipeActions.setSwipeEnabled(false);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_remove:
                showRemoveDialog(adapter.getSelectedIds());
                return true;

            case R.id.menu_item_print:
                showPrintDialog(adapter.getSelectedIds(), true);
                return true;

            case R.id.menu_item_details:
                showDetails(adapter.getSelectedId());
                mode.finish();

                return true;

            case R.id.menu_item_suspend:
                // The checked state mirrors the current bit 8, so the negation asks for the
                // opposite of the present state.
                setSuspended(adapter.getSelectedId(), !item.isChecked());
                mode.finish();

                return true;

            case R.id.menu_item_realize:
                startRealization(adapter.getSelectedId());
                return true;
        }

        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);

        // Enable items swipe-to-remove
        swipeActions.setSwipeEnabled(true);
    }

    @Override
    public void configureDialog(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:create":
                // The list put under "types" by addDocument is read back here, including after
                // recreation, to build the chooser's adapter.
                final ArrayList<DocumentType> types = (ArrayList<DocumentType>) dialog
                        .getArguments().getSerializable("types");

                final DocumentTypeAdapter adapter = new DocumentTypeAdapter(R.layout.listitem_single, types, true);

                final ListDialog listDialog = (ListDialog) dialog;

                listDialog.setTitle(R.string.title_select_doc_type);
                listDialog.setCancelable(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);
                
                break;

            case "dialog:remove":
                final ConfirmDialog confirmDialog = (ConfirmDialog) dialog;

                confirmDialog.setTitle(R.string.title_question);
                confirmDialog.setMessage(R.string.message_document_removal);

                // Removal defaults to the negative button so an accidental confirm does not delete
                // documents; the edit dialogs below default to positive.
                confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                confirmDialog.setPositiveButton(R.string.button_yes);
                confirmDialog.setNegativeButton(R.string.button_no);

                confirmDialog.setCancelable(true);
                confirmDialog.setListener(this);

                break;

            case "dialog:verify":
            case "dialog:edit":
            case "dialog:generate":
                final ConfirmDialog confirmDialog1 = (ConfirmDialog) dialog;

                confirmDialog1.setTitle(R.string.title_question);
                confirmDialog1.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                confirmDialog1.setPositiveButton(R.string.button_yes);
                confirmDialog1.setNegativeButton(R.string.button_no);

                if ("dialog:edit".equals(dialog.getTag())) {
                    confirmDialog1.setMessage(R.string.message_document_edit);
                } else if ("dialog:generate".equals(dialog.getTag())) {
                    // Template generation starts with both copy (neutral) and new (positive), and
                    // the template option bits then trim them. Value 1 leaves only neutral,
                    // relabelled yes. Value 2 leaves only positive, relabelled yes. Value 3 keeps
                    // both buttons, and value 0 leaves only no.
                    confirmDialog1.setNeutralButton(R.string.button_copy);
                    confirmDialog1.setPositiveButton(R.string.button_new);
                    
                    if ( (settings.getTemplateOptions()&1) == 0) {
                    	confirmDialog1.setNeutralButton((CharSequence) null);
                    	if ( (settings.getTemplateOptions()&2) != 0) {
                    		confirmDialog1.setPositiveButton(R.string.button_yes);
                    	}
                    }
                    if ( (settings.getTemplateOptions()&2) == 0) {
                    	confirmDialog1.setPositiveButton((CharSequence) null);
                    	if ( (settings.getTemplateOptions()&1) != 0) {
                    		confirmDialog1.setNeutralButton(R.string.button_yes);
                    	}
                    }

                    confirmDialog1.setMessage(R.string.message_document_generate);
                } else {
                    confirmDialog1.setMessage(R.string.message_document_verify);
                }

                confirmDialog1.setCancelable(true);
                confirmDialog1.setListener(this);

                break;

            default:
                super.configureDialog(dialog);
        }
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "dialog:remove":
                // Any answer other than yes only dismisses the dialog, and the documents stay.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }

                // The ids are read before dismiss() is called on the dialog.
                long[] removeIds = dialog.getArguments().getLongArray("ids");

                dialog.dismiss();

                // The action mode is finished before removal so the selection does not refer to
                // rows that are about to disappear.
                ActionMode actionMode = selectionHelper.getActionMode();

                if (actionMode != null) {
                    actionMode.finish();
                }

                removeDocuments(removeIds);

                break;

            case "dialog:verify":
            case "dialog:edit":
            case "dialog:generate":
                // Generation can be confirmed with either the neutral or the positive button, so
                // both go on to start TransactionActivity.
                if ( which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_POSITIVE ) {
                    dialog.dismiss();
                    break;
                }

                long id = dialog.getArguments().getLong("id");

                dialog.dismiss();

                Intent intent = new Intent(getContext(), TransactionActivity.class);

                if ("dialog:edit".equals(dialog.getTag())) {
                    intent.putExtra("com.mayer.esale3.extra.DOCUMENT_ID", id);
                } else {
                    final int status = dialog.getArguments().getInt("status");

                    if ("dialog:generate".equals(dialog.getTag())) {
                        // The button pressed is passed on as TEMPLATE_PRICE_NUM, with 1 for
                        // neutral (copy) and 2 for positive. TEMPLATE_REMOVE is set only when the
                        // stored status is exactly -1.
                        intent.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", "")
                                .putExtra("com.mayer.esale3.extra.TEMPLATE_ID", id)
                                .putExtra("com.mayer.esale3.extra.TEMPLATE_PRICE_NUM", which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2)
                                .putExtra("com.mayer.esale3.extra.TEMPLATE_REMOVE", status == -1);
                    } else {
                        // Verification opens the document by id, just as plain editing does.
                        intent.putExtra("com.mayer.esale3.extra.DOCUMENT_ID", id);
                    }
                }

                startActivityForResult(intent, 1);

                break;

            default:
                super.onDialogClosed(dialog, which);
        }
    }

    @Override
    protected SqlCondition[] getPredefinedFilters() {
        return new SqlCondition[] {
                new SqlCondition("dokumenty", "odbrutta", "0", 0, 1, R.string.filter_DOKUMENTY_1),
                new SqlCondition("dokumenty", "odbrutta", "1", 0, 1, R.string.filter_DOKUMENTY_2)
        };
    }

    @Override
    protected ArrayList<String> ensureConstraintList(boolean addParents) {
        final ArrayList<String> constraints =  super.ensureConstraintList(addParents);

        if (!addParents) {
            return constraints;
        }

        // Constraints are added only when addParents is true and a filter is set; a filter code
        // not handled below adds nothing.
        if (statusFilter == null) {
            return constraints;
        }

        switch (statusFilter) {
            case -1:
                constraints.add("(status < 0)");
                break;

            case 0:
                constraints.add("(status = 0)");
                break;

            case 3:
                constraints.add("(status = 3)");
                break;

            case 9:
                constraints.add("(status = 9)");
                break;

            case Integer.MAX_VALUE:
                constraints.add("(status >= 0)");
                break;

            case Integer.MIN_VALUE:
                constraints.add("(status is null)");
                break;
        }

        return constraints;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Activate selection behaviour
        if (selectionHelper.handleLongClick(holder)) {
            // The long-pressed row is marked only when the selection helper accepted the long
            // press.
            adapter.setMark(holder.getItemId());
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        if (selectionHelper.handleClick(holder)) { // selection is active
            return;
        }

        // The row is marked before the edit checks, so it stays highlighted even when editing is
        // refused.
        adapter.setMark(holder.getItemId());

        // Validate ability to perform editing of a document
        editDocument(holder.getItemId());
    }

    @Override
    public void onFabClicked() {
        addDocument();
    }

    @Override
    public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view,
            int position, long id) {
        switch (dialog.getTag()) {
            case "dialog:create":
                // Close dialog, user has made selection
                dialog.dismiss();

                // The chosen type is read back from the adapter at the tapped position and goes
                // through the same IN check as a direct create.
                createDocument((DocumentType) parent.getItemAtPosition(position));
                break;

            default:
                super.onListItemClick(dialog, parent, view, position, id);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        // Rebinding the swiped row brings it back into view while the removal still waits for
        // confirmation, so a cancelled dialog leaves the list unchanged.
        adapter.notifyItemChanged(holder.getAdapterPosition());

        // Ask for confirmation before removal
        showRemoveDialog(holder.getItemId());
    }
}
