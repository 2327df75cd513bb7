/*
 * Shows the merchandise list of the transaction document held by the host activity's
 * DocumentController, and turns taps, multi-selections and barcode scans into document lines. The
 * list's SQL comes from ensureConstraintList and getExtraConstraint. Both read the filter flags
 * and statusFilter, which the options menu, onRestoreState, onChanged and setStatusFilter set
 * before calling restartLoader. A tap or a single scan match goes through addMerchandise, which
 * runs a chain of guards and then opens one specification dialog under the tag
 * "dialog:specification". Dialog setup and results come back through configureDialog,
 * onDialogClosed and onDialogDismissed, matched by fragment tag, and the observer registered in
 * onCreate is removed in onDestroy.
 */
package app.ui;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.PermissionChecker;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.mayer.esale3.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import barcode.ActionType;
import barcode.BarcodeFormat;
import barcode.BarcodeScanner;
import barcode.ScanMode;
import content.DocumentLoader;
import content.IntentFactory;
import data.BaseParcelable;
import data.Client;
import data.DocumentChangeListener;
import data.DocumentController;
import data.DocumentType;
import data.Merchandise;
import data.SqlCondition;
import data.TransactionDocument;
import data.sources.MerchandiseCursorSource;
import dialogs.BarcodeDialog;
import dialogs.BaseDialogFragment;
import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import dialogs.SpecDepositDialog;
import dialogs.SpecPriceDialog;
import dialogs.SpecQuantityDialog;
import fragments.BaseListFragment;
import app.util.Analytics;
import app.util.DialogHelper;
import app.util.LicenseManager;
import app.util.Values;
import widget.Toaster;

/**
 * Besides the list callbacks, it receives scan results in onScan, dialog dismissals in
 * onDialogDismissed, raw key events and document change events in onChanged.
 */
public final class MerchandiseFragment extends BaseListFragment implements BarcodeScanner.ScanListener, DialogResultListener.DismissListener, KeyEvent.Callback, DocumentChangeListener {

    /**
     * Set when the document type both changes and limits quantities, is not virtual, and has no
     * statusCode of zero or more. When set, it forces filterAvailable on, hides the available
     * toggle, and keeps the stock constraint in onScan.
     */
    private boolean quantityLocked;

    /**
     * Each set flag adds its own constraint text in ensureConstraintList, and onScan removes that
     * same text so a scan is not limited by the user's toggles.
     */
    private boolean filterAvailable, filterTurnover, filterDisposed;
    /**
     * Adds "status = 0" to the list. Only the options menu changes it, and unlike the available
     * and turnover flags it is not saved to documentRepository.
     */
    private boolean filterMissing;
    private LicenseManager features;
    private DocumentController transactionController;
    /**
     * Read from settings in onRestoreState. A value of zero or less means addMerchandise applies
     * no line limit.
     */
    private int maxItems;
    /**
     * Taken from the controller once in onCreate. Its statusCode may be null, which every check
     * here treats as -1 through Values.firstNonNull, so null and negative codes behave alike.
     */
    private TransactionDocument transactionState;
    private BarcodeScanner barcodeScanner;
    /**
     * Created on the first specification dismissal that needs the keyboard, then reused for later
     * posts.
     */
    private ShowKeyboardRunnable keyboardRunnable;
    /**
     * Holds a menu item id, not a status value. It is saved under "esale:selectedStatus", read
     * back in onCreate, and turned into statusFilter by setStatusFilter.
     */
    private int selectedStatus;
    /**
     * null means no status constraint. Integer.MAX_VALUE stands for "status >= 0" and
     * Integer.MIN_VALUE for "status is null"; the other values map to the clauses in
     * ensureConstraintList.
     */
    private Integer statusFilter = null;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Details closes the action mode at once. Add leaves it open, and onDialogClosed finishes
        // it only after the user confirms.
        switch (item.getItemId()) {
            case R.id.menu_item_details:
                openDetails(adapter.getSelectedId());
                mode.finish();
                return true;
            case R.id.menu_item_add:
                showAddMultipleDialog(adapter.getSelectedIds());
                return true;
            default:
                return super.onActionItemClicked(mode, item);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);

        // Add is visible with any selection but enabled only when isActiveFor(2209) holds. Details
        // needs exactly one selected row.
        final int selectedCount = adapter.getSelectedCount();
        menu.findItem(R.id.menu_item_add)
                .setEnabled(LicenseManager.isActiveFor(2209))
                .setVisible(selectedCount > 0);
        menu.findItem(R.id.menu_item_details).setVisible(selectedCount == 1);
        // For a document with a statusCode of zero or more this hides add again, overriding the
        // visibility set above.
        if (Values.firstNonNull(transactionState.statusCode, -1) >= 0) {
            menu.findItem(R.id.menu_item_add).setVisible(false);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast holds because onCreate rejects any other host activity. The barcode button
        // appears only when a scanner exists, is available and feature 2097152 is licensed. A
        // barcode dialog that survived recreation gets the current scanner attached here.
        barcodeScanner = ((TransactionActivity) getActivity()).getBarcodeScanner();
        if (barcodeScanner != null && barcodeScanner.isAvailable() && LicenseManager.getInstance().hasFeature(2097152)) {
            barcodeButton.setVisibility(View.VISIBLE);
            barcodeButton.setEnabled(barcodeScanner.isEnabled());
            final BarcodeDialog barcodeDialog = (BarcodeDialog) getChildFragmentManager().findFragmentByTag("dialog:barcode");
            if (barcodeDialog != null) {
                barcodeDialog.setScanner(barcodeScanner);
            }
        }

        // Documents with a status code reapply the saved status filter. Otherwise the disposed filter is
        // switched on for documents with a positive sequenceNo.
        if (Values.firstNonNull(transactionState.statusCode, -1) >= 0 && selectedStatus != R.id.menu_item_status_all) {
            setStatusFilter(selectedStatus);
        } else if (LicenseManager.getInstance().hasFeature(128) && transactionState.sequenceNo > 0) {
            filterDisposed = true;
            restartLoader(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!(getActivity() instanceof TransactionActivity)) {
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");
        }

        // The controller and document are read before super.onCreate runs, and the document
        // reference is kept for the fragment's lifetime.
        transactionController = ((DocumentController.ControllerHolder) getActivity()).getController();
        // Paired with removeObserver in onDestroy.
        transactionController.addObserver(this);
        features = LicenseManager.getInstance();
        transactionState = transactionController.getDocument();

        // A saved selection takes priority. On a fresh start, a status-coded document begins on
        // the verification option, which setStatusFilter maps to "status >= 0"; any other document
        // begins on "all".
        if (savedInstanceState != null) {
            selectedStatus = savedInstanceState.getInt("esale:selectedStatus", R.id.menu_item_status_all);
        } else {
            if (Values.firstNonNull(transactionState.statusCode, -1) >= 0) {
                selectedStatus = R.id.menu_item_status_verification;
            } else {
                selectedStatus = R.id.menu_item_status_all;
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each filter toggle is either hidden and disabled or shows its flag. Available hides when
        // quantityLocked, since the filter is then forced on. Turnover needs feature 512 and no
        // status code, and disposed needs feature 128.
        inflater.inflate(R.menu.transaction_merchandise_menu, menu);
        if (quantityLocked) {
            menu.findItem(R.id.menu_item_show_available_merchandise).setEnabled(false).setVisible(false);
        } else {
            menu.findItem(R.id.menu_item_show_available_merchandise).setChecked(filterAvailable);
        }
        if (LicenseManager.getInstance().hasFeature(512) && Values.firstNonNull(transactionState.statusCode, -1) < 0) {
            menu.findItem(R.id.menu_item_show_turnover_merchandise).setChecked(filterTurnover);
        } else {
            menu.findItem(R.id.menu_item_show_turnover_merchandise).setEnabled(false).setVisible(false);
        }
        if (!LicenseManager.getInstance().hasFeature(128)) {
            menu.findItem(R.id.menu_item_show_disposed_merchandise).setEnabled(false).setVisible(false);
        } else {
            menu.findItem(R.id.menu_item_show_disposed_merchandise).setChecked(filterDisposed);
        }
        // Missing is offered only when isActiveFor(2503) holds, the type is stock-verifiable and
        // there is no status code. Even then it is hidden when the type both changes and limits
        // quantities.
        if (LicenseManager.isActiveFor(2503) && transactionState.docType.isStockVerifiable(settings) && Values.firstNonNull(transactionState.statusCode, -1) < 0) {
            if (transactionState.docType.isChangingQuantities(settings, transactionState.statusCode) && transactionState.docType.hasLimitedQuantities(settings)) {
                menu.findItem(R.id.menu_item_show_missing_merchandise).setEnabled(false).setVisible(false);
            } else {
                menu.findItem(R.id.menu_item_show_missing_merchandise).setChecked(filterMissing);
            }
        } else {
            menu.findItem(R.id.menu_item_show_missing_merchandise).setEnabled(false).setVisible(false);
        }
        // The status submenu and the note item exclude each other: status-coded documents get the
        // submenu, all others get the note item.
        if (Values.firstNonNull(transactionState.statusCode, -1) < 0) {
            menu.findItem(R.id.menu_item_status).setVisible(false);
        } else {
            menu.findItem(R.id.menu_item_note).setVisible(false);
        }
        // Rechecks the remembered status option after inflation. This is skipped when either the
        // submenu or that item is hidden.
        if (menu.findItem(R.id.menu_item_status).isVisible() && menu.findItem(selectedStatus).isVisible()) {
            menu.findItem(selectedStatus).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_show_available_merchandise:
                Analytics.getInstance().logEvent("filter_avail_merchandise", null);
                // The new value is the inverse of the checked state before the tap, so a checked
                // item becomes false. Available and turnover are also written to
                // documentRepository, where onRestoreState reads them back. Disposed and missing
                // live only in the fields.
                filterAvailable = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(filterAvailable);
                documentRepository.setShowAvailMerch(filterAvailable);
                restartLoader(true);
                return true;
            case R.id.menu_item_show_turnover_merchandise:
                Analytics.getInstance().logEvent("filter_turnover_merchandise", null);
                filterTurnover = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(filterTurnover);
                documentRepository.setShowTurnoverMerch(filterTurnover);
                restartLoader(true);
                return true;
            case R.id.menu_item_show_disposed_merchandise:
                Analytics.getInstance().logEvent("filter_disposed_merchandise", null);
                filterDisposed = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(filterDisposed);
                restartLoader(true);
                return true;
            case R.id.menu_item_show_missing_merchandise:
                Analytics.getInstance().logEvent("filter_missing_merchandise", null);
                filterMissing = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(filterMissing);
                restartLoader(true);
                return true;
            // These options work as a radio group. Tapping the already checked option does
            // nothing; any other is checked and then mapped and reloaded by setStatusFilter.
            case R.id.menu_item_status_all:
            case R.id.menu_item_status_inconsistent:
            case R.id.menu_item_status_unspecified:
            case R.id.menu_item_ststus_verify_added:
            case R.id.menu_item_ststus_verify_full:
            case R.id.menu_item_ststus_verify_deleted:
            case R.id.menu_item_ststus_verify_partial:
            case R.id.menu_item_ststus_verify_none:
            case R.id.menu_item_status_verification:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    setStatusFilter(item.getItemId());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_merchandise);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_package_96dp, 0, 0);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        transactionController.removeObserver(this);
    }

    @Override
    public void onChanged(int eventId) {

        // Events can arrive while the fragment is detached, and then the adapter and loader are
        // left untouched.
        if (isDetached()) {
            return;
        }

        // Event 4 only reloads, and event 23 redraws the rows first. Event 2 recomputes
        // quantityLocked and filterAvailable. Unlike onRestoreState, here the saved preference
        // alone turns filterAvailable on, whatever the statusCode.
        switch (eventId) {
            case 4:
                restartLoader(true);
                break;
            case 23:
                adapter.notifyDataSetChanged();
                restartLoader(true);
                break;
            case 2:
                quantityLocked = transactionState.docType.isChangingQuantities(settings)
                        && transactionState.docType.hasLimitedQuantities(settings)
                        && !transactionState.docType.isVirtual() && Values.firstNonNull(transactionState.statusCode, -1) < 0;
                filterAvailable = quantityLocked || documentRepository.isShowAvailMerch();
                adapter.notifyDataSetChanged();
                restartLoader(true);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
        // The mark moves to the row only when the selection helper accepted the long press.
        if (selectionHelper.handleLongClick(viewHolder)) {
            adapter.setMark(viewHolder.getItemId());
            return true;
        }

        return false;
    }

    @Override
    protected String getExtraConstraint() {

        // Every branch returns a LEFT JOIN that supplies an "obroty" column, so the "obroty"
        // constraint always names an existing column. Three branches use "WHERE 0", which matches
        // no history row, so obroty is NULL for every item and the turnover filter then lets no
        // row through. Only a non-warehouse document with an entity and a set contractor joins
        // real per-item counts for that client's id, quoted by sqlEscapeString.
        BaseParcelable contractor = transactionController.getContractor();
        if (!LicenseManager.getInstance().hasFeature(512)) {
            return " LEFT JOIN (SELECT idtowaru, CAST(COUNT(*)>0 AS BOOLEAN) as obroty FROM historia WHERE 0 GROUP BY idtowaru) as o ON towary_list.id = o.idtowaru";
        }
        if (transactionState.docType.hasEntity() && contractor == null) {
            return " LEFT JOIN (SELECT idtowaru, CAST(COUNT(*)>0 AS BOOLEAN) as obroty FROM historia WHERE 0 GROUP BY idtowaru) as o ON towary_list.id = o.idtowaru";
        }
        if (!transactionState.docType.isWarehouseType() && transactionState.docType.hasEntity()) {
            return " LEFT JOIN (SELECT idtowaru, CAST(COUNT(*)>0 AS BOOLEAN) as obroty FROM historia WHERE idklienta="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(((Client) contractor).id)) + " GROUP BY idtowaru) as o ON towary_list.id = o.idtowaru";
        }
        return " LEFT JOIN (SELECT idtowaru, CAST(COUNT(*)>0 AS BOOLEAN) as obroty FROM historia WHERE 0 GROUP BY idtowaru) as o ON towary_list.id = o.idtowaru";
    }

    @Override
    public void configureDialog(DialogFragment d) {

        final String tag = d.getTag();
        switch (tag) {
            case "dialog:barcode":
                // The scanner is attached each time the dialog is configured, so a recreated
                // dialog gets the fragment's current scanner.
                final BarcodeDialog barcodeDialog = (BarcodeDialog) d;
                barcodeDialog.setScanner(barcodeScanner);
                barcodeDialog.setCanceledOnTouchOutside(true);
                break;
            case "dialog:specification":
                // Paired with setUserVisibleHint(true) in onDialogDismissed once the specification dialog closes.
                final BaseDialogFragment barcodeDialog1 = (BaseDialogFragment) getChildFragmentManager().findFragmentByTag("dialog:barcode");
                if (barcodeDialog1 != null) {
                    barcodeDialog1.setUserVisibleHint(false);
                }
                ((BaseDialogFragment) d).setListener(this);
                break;
            case "dialog:add-multiple":
                // No is the default button. Only a positive result adds items, in onDialogClosed,
                // using the "ids" argument.
                final ConfirmDialog confirmDialog = (ConfirmDialog) d;
                confirmDialog.setTitle(R.string.title_question);
                confirmDialog.setMessage(R.string.message_item_add_multiple);
                confirmDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                confirmDialog.setPositiveButton(R.string.button_yes);
                confirmDialog.setNegativeButton(R.string.button_no);
                confirmDialog.setCanceledOnTouchOutside(true);
                confirmDialog.setListener(this);
                break;
            case "dialog:extra-info":
                // The message is the "extraInfo" argument set by addMerchandise. The dialog cannot
                // be cancelled and closes only through OK, which onDialogClosed dismisses.
                final String extra = d.getArguments().getString("extraInfo");
                final ConfirmDialog dialog = (ConfirmDialog) d;
                dialog.setTitle(R.string.title_info);
                dialog.setMessage(extra);
                dialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                dialog.setPositiveButton(R.string.button_ok);
                dialog.setListener(this);
                dialog.setCancelable(false);
                break;
            default:
                super.configureDialog(d);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The superclass loader is reused and only its source is replaced, so the rows it loads
        // come from MerchandiseCursorSource.
        final DocumentLoader loader = (DocumentLoader) super.onCreateLoader(id, args);
        loader.setSource(new MerchandiseCursorSource(getContext()));
        return loader;
    }

    @Override
    public void onDialogDismissed(DialogFragment d) {
        switch (d.getTag()) {
            case "dialog:specification":
                // Shows again the barcode dialog that configureDialog hid while the specification
                // dialog was open.
                final Fragment barcodeDialog = getChildFragmentManager().findFragmentByTag("dialog:barcode");
                if (barcodeDialog != null) {
                    barcodeDialog.setUserVisibleHint(true);
                    // In constant scan mode the scanner dialog stays in front
                    if (barcodeScanner != null) {
                        if (barcodeScanner.getConfig().scanMode == ScanMode.CONSTANT) {
                            break;
                        }
                    }
                }

                // This runs only when the dismissal did not break out above. The filter text is
                // cleared unless the repository keeps it. With keep-input on, the field gets
                // focus, its text is selected, and the keyboard is shown by a posted runnable,
                // which runs on a later pass of the UI thread after the focus change.
                if (!documentRepository.isKeepFilterMethod()) {
                    filterText.setText(null);
                }

                if (documentRepository.isKeepInputMethod()) {
                    if (keyboardRunnable == null) {
                        keyboardRunnable = new ShowKeyboardRunnable(filterText);
                    }
                    filterText.requestFocus();
                    filterText.selectAll();
                    filterText.post(keyboardRunnable);
                }
                break;
        }
    }

    @Override
    public void onDialogClosed(DialogFragment d, int resultCode) {

        final String tag = d.getTag();
        switch (tag) {
            case "dialog:add-multiple":
                // Any result other than positive only dismisses the dialog.
                if (resultCode != DialogInterface.BUTTON_POSITIVE) {
                    d.dismiss();
                } else {
                    // The ids are read from the arguments before dismiss. The action mode is then
                    // finished, so the selection is gone by the time the quantity prompt runs.
                    final long[] ids = d.getArguments().getLongArray("ids");
                    d.dismiss();
                    ActionMode mode = selectionHelper.getActionMode();
                    if (mode != null) {
                        mode.finish();
                    }
                    addItemsByQuantity(ids);
                }
                break;
            case "dialog:extra-info":
                d.dismiss();
                break;
            default:
                super.onDialogClosed(d, resultCode);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the camera request sent by openBarcodeScanner. An empty grantResults array
            // counts as denied.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openBarcodeScanner();
                } else {
                    Snackbar.make(rootView, R.string.toast_no_permission_camera, Snackbar.LENGTH_LONG).setAction(R.string.button_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system details screen for this package, where the camera
                            // permission can be granted. It is started only when some activity
                            // resolves the intent.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            if (IntentFactory.isIntentAvailable(getContext(), intent)) {
                                startActivity(intent);
                            }
                        }
                    }).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onScan(String barcode, BarcodeFormat format, Bundle extra) {
        // After a scan the barcode dialog is closed, except in constant mode, where it stays open
        // for the next scan.
        final BarcodeDialog barcodeDialog = (BarcodeDialog) getChildFragmentManager().findFragmentByTag("dialog:barcode");
        if (barcodeDialog != null) {
            if (barcodeScanner.getConfig().scanMode != ScanMode.CONSTANT) {
                barcodeDialog.dismiss();
            }
        }

        // A "plu" value in the scanner extras replaces the raw barcode as the lookup key.
        final String plu = extra != null && extra.containsKey("plu") ? extra.getString("plu") : barcode;
        long[] ids = null;
        double packed = 0;
        String batch = null;
        Cursor c = null;
        try {
            // Lookup order: main barcode, additional barcodes, batch codes
            final StringBuilder sql = new StringBuilder(60);
            sql.append("SELECT rowid FROM towary WHERE barkod = ?");
            // Starts from the list's current constraints but drops those added by the user's
            // toggles, so a scan can find an item they hide. For example, with filterAvailable on
            // and quantityLocked off, "stan > 0" is removed and an out-of-stock item still
            // matches; when quantityLocked, the stock constraint stays. ArrayList.remove compares
            // with equals, so these strings must match ensureConstraintList exactly.
            final ArrayList<String> constraints = getConstraints();
            if (constraints != null) {
                if (filterAvailable && !quantityLocked) {
                    constraints.remove("stan > 0");
                    constraints.remove("stan > 0 OR typ = 1");
                }
                if (filterTurnover) {
                    constraints.remove("obroty");
                }
                if (filterDisposed) {
                    constraints.remove("dyspozycja > 0");
                }
                if (filterMissing) {
                    constraints.remove("status = 0");
                }
                for (final String constraint : constraints) {
                    sql.append(" AND ");
                    sql.append('(');
                    sql.append(constraint);
                    sql.append(')');
                }
            }

            // The plu is passed as the argument for the ? placeholder. The cursor position indexes
            // the array, so each matching row fills one slot.
            c = database.query(sql, plu);
            int count = c.getCount();
            if (count > 0) {
                ids = new long[count];
                while (c.moveToNext()) {
                    ids[c.getPosition()] = c.getLong(0);
                }
            }
            c.close();

            if (ids == null) {
                try {
                    final StringBuilder sql2 = new StringBuilder(60);
                    // The second step searches additional barcodes in barkody_list. The "ilosc"
                    // column goes into packed, keeping the last row's value, and ids is reset to
                    // null when nothing matched so that the batch step runs.
                    sql2.append("SELECT uidtowaru, ilosc FROM barkody_list WHERE barkod1 = ?");
                    final ArrayList<String> constraints2 = getConstraints();
                    if (constraints2 != null) {
                        if (filterAvailable && !quantityLocked) {
                            constraints2.remove("stan > 0");
                            constraints2.remove("stan > 0 OR typ = 1");
                        }
                        if (filterTurnover) {
                            constraints2.remove("obroty");
                        }
                        if (filterDisposed) {
                            constraints2.remove("dyspozycja > 0");
                        }
                        if (filterMissing) {
                            constraints2.remove("status = 0");
                        }
                        for (final String constraint2 : constraints2) {
                            sql2.append(" AND ");
                            sql2.append('(');
                            sql2.append(constraint2);
                            sql2.append(')');
                        }
                    }

                    c = database.query(sql2, plu);
                    count = c.getCount();
                    ids = new long[count];
                    while (c.moveToNext()) {
                        ids[c.getPosition()] = c.getLong(0);
                        packed = c.getFloat(1);
                    }

                    if (count <= 0) {
                        ids = null;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            if (ids == null) {
                try {
                    final StringBuilder sql2 = new StringBuilder(60);
                    // The third step searches batch codes in partie joined to towary. "stan > 0"
                    // is rewritten to "towary.stan > 0" to name the towary column, since partie
                    // also has a stan column; "stan > 0 OR typ = 1" becomes "towary.stan > 0 OR
                    // typ = 1". This step always allocates ids, possibly empty, and sets batch to
                    // the plu when any row matched.
                    sql2.append("SELECT towary.rowid AS rowid, partie.stan AS pstan, towary.ido AS ido, towary.stan AS stan, towary.dyspozycja AS dyspozycja, towary.typ AS typ ");
                    sql2.append(" FROM partie INNER JOIN towary ON partie.idtowaru = towary.id WHERE kod = ?");

                    final ArrayList<String> constraints2 = getConstraints();
                    if (constraints2 != null) {
                        if (filterAvailable && !quantityLocked) {
                            constraints2.remove("stan > 0");
                            constraints2.remove("stan > 0 OR typ = 1");
                        }
                        if (filterTurnover) {
                            constraints2.remove("obroty");
                        }
                        if (filterDisposed) {
                            constraints2.remove("dyspozycja > 0");
                        }
                        if (filterMissing) {
                            constraints2.remove("status = 0");
                        }

                        for (final String constraint2 : constraints2) {
                            sql2.append(" AND ");
                            sql2.append('(');
                            sql2.append(constraint2.replace("stan > 0", "towary.stan > 0"));
                            sql2.append(')');
                        }
                    }

                    c = database.query(sql2, plu);

                    ids = new long[c.getCount()];
                    while (c.moveToNext()) {
                        ids[c.getPosition()] = c.getLong(0);
                        batch = plu;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // By this point ids is an array, possibly empty. The scanner is told whether at least one
        // item matched.
        barcodeScanner.notifyScanResult(ids.length > 0);

        switch (ids.length) {
            case 0:
                Toaster.makeText(getContext(), getString(R.string.toast_merchandise_not_found) + '\n' + plu, Toast.LENGTH_LONG)
                        .show();
                break;
            case 1:
                // When barcode verification is allowed for this status code and sequenceNo, the
                // action is forced to OPEN and quantity to 0. Otherwise the scanner's configured
                // action is used, and a packed amount becomes the default quantity. For example,
                // an additional barcode with ilosc 12 gives packed 12 and quantity 12 normally,
                // but packed 12 and quantity 0 in verification. Scanner extras replace all of
                // these values.
                final boolean singleMode = settings.isBarcodeVerificationAllowed(transactionState.statusCode, transactionState.sequenceNo);
                final Bundle params = new Bundle(3);
                if (singleMode) {
                    params.putSerializable("action", ActionType.OPEN);
                } else {
                    params.putSerializable("action", barcodeScanner.getConfig().action);
                }
                if (extra == null) {
                    params.putString("plu", plu);
                    if (singleMode) {
                        if (packed > 0) {
                            params.putDouble("packed", packed);
                        }
                        params.putDouble("quantity", 0);
                    } else if (packed > 0) {
                        params.putDouble("packed", packed);
                        params.putDouble("quantity", packed);
                    }
                    if (batch != null) {
                        params.putString("batch", batch);
                    }
                } else {
                    params.putAll(extra);
                }
                addMerchandise(ids[0], params);
                break;
            default:
                // Several matches close the dialog even in constant mode, clear the filter text,
                // and narrow the list on the _ID column to the joined ids, so ids {4, 17} give "4,
                // 17".
                if (barcodeDialog != null) {
                    barcodeDialog.dismiss();
                }

                filterText.setText(null);
                final StringBuilder sb = new StringBuilder(60);
                for (final long id : ids) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(id);
                }
                applyFilter(new SqlCondition(getTableName(), BaseColumns._ID, sb.toString(), 0, -1), false);
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        super.onCreateActionMode(mode, menu);

        mode.getMenuInflater().inflate(R.menu.transaction_merchandise_context_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                super.onClick(v);
                break;
            // The barcode button opens the scanner, and every other view goes to the superclass.
            case R.id.barcode_button:
                openBarcodeScanner();
                break;
        }
    }

    @Override
    protected ArrayList<String> ensureConstraintList(boolean reload) {
        final ArrayList<String> constraints = super.ensureConstraintList(reload);
        // Without reload the base list is returned unchanged. With reload, the clauses below are
        // appended in the order shown.
        if (!reload) {
            return constraints;
        }

        final BaseParcelable contractor = transactionController.getContractor();

        // A document that needs an entity but has no contractor gets the constant "0", which
        // empties the list, and none of the later clauses are added.
        if (transactionState.docType.hasEntity() && contractor == null) {
            constraints.add("0");
            return constraints;
        }
        // Uses the ograniczenia rows for the client's code. An inclusive client sees only the
        // listed ido values; otherwise rows with a null ido or an unlisted ido remain. With an
        // empty clientCode, no clause is added.
        if (!transactionState.docType.isWarehouseType() && transactionState.docType.hasEntity()) {
            final Client client = (Client) contractor;
            if (!TextUtils.isEmpty(client.clientCode)) {
                constraints.add("ido " + (client.inclusive ? "IN" : "IS NULL OR ido NOT IN") + " (SELECT idotowaru FROM ograniczenia WHERE idoklienta = "
                        + DatabaseUtils.sqlEscapeString(client.clientCode) + ")");
            }
        }

        // PO, WO and WPO list only typ 2. Other types exclude typ 1 unless the type is one of the
        // service types in settings.
        switch (transactionState.docType) {
            case PO:
            case WO:
            case WPO:
                constraints.add("typ = 2");
                break;
            default:
                if (!settings.getServiceTypes().contains(transactionState.docType)) {
                    constraints.add("typ != 1");
                }
        }

        // For service types, typ 1 rows pass the available filter whatever their stock. onScan
        // removes both variants by their exact text.
        if (filterAvailable) {
            if (settings.getServiceTypes().contains(transactionState.docType)) {
                constraints.add("stan > 0 OR typ = 1");
            } else {
                constraints.add("stan > 0");
            }
        }
        if (filterTurnover) {
            constraints.add("obroty");
        }
        if (filterDisposed) {
            constraints.add("dyspozycja > 0");
        }
        if (filterMissing) {
            constraints.add("status = 0");
        }

        // Values come only from setStatusFilter. For example, statusFilter -1 adds "(status
        // between 1 and 8)", and the full-verification option (9) adds "(status = 9)".
        if (statusFilter != null) {
            switch (statusFilter) {
                case Integer.MAX_VALUE:
                    constraints.add("(status >= 0)");
                    break;
                case Integer.MIN_VALUE:
                    constraints.add("(status is null)");
                    break;
                case -1:
                    constraints.add("(status between 1 and 8)");
                    break;
                case 0:
                    constraints.add("(status = 0)");
                    break;
                case 1:
                    constraints.add("(status = 1)");
                    break;
                case 2:
                    constraints.add("(status = 2)");
                    break;
                case 3:
                    constraints.add("(status = 3)");
                    break;
                case 9:
                    constraints.add("(status = 9)");
                    break;
            }
        }
        return constraints;
    }

    @Override
    protected SqlCondition[] getPredefinedFilters() {
        // The first entry has the same table, column, value and numbers as the promotional
        // condition that onRestoreState sets as activeFilter, and adds a label resource.
        return new SqlCondition[]{
                new SqlCondition("towary", "promocja", "1", 0, 1, R.string.filter_TOWARY_1),
                new SqlCondition("towary", "cenat", "0", 2, 1, R.string.filter_TOWARY_2),
                new SqlCondition("towary", "cena", "0", 0, 1, R.string.filter_TOWARY_3),
                new SqlCondition("towary", "vatstawka", "0", 0, 1, R.string.filter_TOWARY_4)
        };
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only onKeyUp acts on a key. The other key callbacks return false, so those events are
        // not consumed here.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the camera key goes through the same guards in openBarcodeScanner as the
        // button does.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                openBarcodeScanner();
                return true;
        }
        return false;
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        super.onRestoreState(savedState);

        // Uses the same rule as event 2 in onChanged. Here filterAvailable also needs no status
        // code: statusCode 3 leaves it false whatever the saved preference, while a null
        // statusCode with quantityLocked makes it true.
        quantityLocked = transactionState.docType.isChangingQuantities(settings)
                && transactionState.docType.hasLimitedQuantities(settings)
                && !transactionState.docType.isVirtual()
                && Values.firstNonNull(transactionState.statusCode, -1) < 0;

        filterAvailable = (quantityLocked || documentRepository.isShowAvailMerch()) && Values.firstNonNull(transactionState.statusCode, -1) < 0;
        filterTurnover = LicenseManager.getInstance().hasFeature(512) && documentRepository.isShowTurnoverMerch() && Values.firstNonNull(transactionState.statusCode, -1) < 0;
        maxItems = settings.getMaxItems();

        // The promotional preset applies only on a fresh start of a selling document, so a
        // restored filter is not overwritten.
        if (savedState == null && transactionState.docType.isSellingType() && settings.isShowPromotional()) {
            activeFilter = new SqlCondition("towary", "promocja", "1", 0, 1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt("esale:selectedStatus", selectedStatus);
    }

    @Override
    protected String getTableName() {
        return "towary";
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
        // While selecting, a click only toggles selection. Otherwise the row is marked and added
        // with null extras, so the specification dialog gets no arguments.
        if (selectionHelper.handleClick(viewHolder)) {
            return;
        }

        adapter.setMark(viewHolder.getItemId());
        addMerchandise(viewHolder.getItemId(), null);
    }

    private void addMerchandise(long id, Bundle extras) {
        // The guards run in order. An open specification dialog or a missing row returns silently;
        // every other refusal shows a snackbar.
        if (getChildFragmentManager().findFragmentByTag("dialog:specification") != null) {
            return;
        }

        if (transactionState.hasLinkedIds()) {
            Snackbar.make(rootView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }

        final Merchandise merchandise = database.getProductByRowId(id);
        if (merchandise == null) {
            return;
        }

        // The count includes the line being added. With 5 existing lines it is 6, which exceeds 5,
        // so the line is refused without a valid license. With maxItems 10, an eleventh line is
        // refused.
        final int itemCount = transactionState.lineCount() + 1;

        // Without a valid license only a few lines are allowed
        if (itemCount > 5 && !features.validateLicense()) {
            Snackbar.make(rootView, R.string.toast_max_items, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (maxItems > 0 && itemCount > maxItems) {
            Snackbar.make(rootView, R.string.toast_max_items, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (merchandise.blocked) {
            Snackbar.make(rootView, R.string.toast_merchandise_locked, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (transactionState.docType.isSellingType()) {
            final Client client = transactionController.getContractorParty();
            // The client's mask must contain every bit of the item's mask. Rights 0b0110 with
            // client mask 0b0100 give 0b0100, which differs from 0b0110, so the item is refused.
            // With no client the check is skipped.
            if ((client != null) && (client.permissionMask & merchandise.rightsMask) != merchandise.rightsMask) {
                Snackbar.make(rootView, R.string.toast_merchandise_no_permissions, Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        // Only new lines are blocked, so an item already on the document can still be opened. The
        // block applies when the setting allows it for this status code and sequenceNo, or always
        // for WER.
        if (!transactionState.hasLineWithId(merchandise.rowId) && (settings.isItemsAddDelBlockAllowed(transactionState.statusCode, transactionState.sequenceNo) || transactionState.docType == DocumentType.WER)) {
            Snackbar.make(rootView, R.string.toast_merchandise_adding_prohibited, Snackbar.LENGTH_LONG).show();
            return;
        }

        String extraInfo = null;
        // Reads the column named in settings for this row. Any RuntimeException is printed and
        // ignored, leaving extraInfo null, so no info dialog appears.
        final String merchMessageField = settings.getMerchMessageField();
        if (!TextUtils.isEmpty(merchMessageField)) {
            try {
                final String sql = String.format(Locale.US, "SELECT %s FROM towary WHERE rowid = %d", merchMessageField, id);
                extraInfo = database.queryString(sql);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Exactly one specification dialog type is chosen: quantity-based first, then deposit,
        // otherwise price. All of them use the tag "dialog:specification", which the first guard,
        // configureDialog and onDialogDismissed rely on.
        if (transactionState.docType.isQuantityBased()) {
            final SpecQuantityDialog dialog = new SpecQuantityDialog();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setMerchandise(merchandise);
            dialog.setArguments(extras);
            dialog.show(getChildFragmentManager(), "dialog:specification");
        } else if (transactionState.docType.isDepositType()) {
            final SpecDepositDialog dialog = new SpecDepositDialog();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setMerchandise(merchandise);
            dialog.setArguments(extras);
            dialog.show(getChildFragmentManager(), "dialog:specification");
        } else {
            final SpecPriceDialog dialog = new SpecPriceDialog();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setMerchandise(merchandise);
            dialog.setArguments(extras);
            dialog.show(getChildFragmentManager(), "dialog:specification");
        }
        // The info dialog is shown after the specification dialog, and only when the column gave
        // non-empty text.
        if (!TextUtils.isEmpty(extraInfo)) {
            final Bundle bundle = new Bundle(1);
            bundle.putString("extraInfo", extraInfo);
            final ConfirmDialog dialog2 = new ConfirmDialog();
            dialog2.setArguments(bundle);
            dialog2.show(getChildFragmentManager(), "dialog:extra-info");
        }
    }

    private void openDetails(long id) {
        // Long.MIN_VALUE is treated as no id, and a fragment that is not resumed does not start
        // the activity.
        if (id == Long.MIN_VALUE) {
            return;
        }

        if (!isResumed()) {
            return;
        }

        final Bundle params = new Bundle(1);
        params.putLong("esale:ID", id);
        // Passes both the rowid and that row's id column value, and disables the picker on the
        // details screen.
        final String merchId = database.queryString("SELECT id FROM towary WHERE rowid = ?", id);
        params.putString("esale:MERCHANDISE_ID", merchId);
        params.putBoolean("esale:DISABLE_PICKER", true);
        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.extra.DETAILS", 6).putExtra("com.mayer.esale3.extra.DATA", params);
        startActivity(intent);
    }

    private void openBarcodeScanner() {
        // Does nothing without an enabled, available scanner or when a barcode dialog is already
        // shown. A missing camera permission is requested with code 2, and
        // onRequestPermissionsResult retries this method when it is granted.
        if (barcodeScanner == null || !barcodeScanner.isEnabled()) {
            return;
        }

        if (!barcodeScanner.isAvailable()) {
            return;
        }
        if (getChildFragmentManager().findFragmentByTag("dialog:barcode") != null) {
            return;
        }

        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }

        final BarcodeDialog barcodeDialog = new BarcodeDialog();
        barcodeDialog.show(getChildFragmentManager(), "dialog:barcode");
    }

    /**
     * Ignored when the fragment is not resumed, the dialog is already shown, or nothing is
     * selected. The ids travel in the dialog arguments so onDialogClosed can read them.
     */
    private void showAddMultipleDialog(long[] ids) {
        if (!isResumed()) {
            return;
        }
        if (getChildFragmentManager().findFragmentByTag("dialog:add-multiple") != null) {
            return;
        }
        if (ids == null || ids.length == 0) {
            return;
        }

        final Bundle bundle = new Bundle(1);
        bundle.putLongArray("ids", ids);
        final ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setArguments(bundle);
        confirmDialog.show(getChildFragmentManager(), "dialog:add-multiple");
    }

    private void addItemsByQuantity(long[] ids) {
        final double quantity;
        try {
            // Offers a default of "1" and accepts at most 16 characters. The keypad is
            // integer-only when integer amounts are on and isNotIntegerAmountsUnit is off;
            // otherwise decimals are allowed, so "2.5" gives 2.5. A non-numeric entry, any
            // exception, or a value of zero or less returns without adding anything.
            quantity = Double.parseDouble(DialogHelper.promptTextLimited(getContext(), getString(R.string.title_adding_items),
                    getString(R.string.common_quantity), "1",
                    "",
                    settings.isIntegerAmounts()
                            && !settings.isNotIntegerAmountsUnit()
                            ? InputType.TYPE_CLASS_NUMBER
                            : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 16));
            if (quantity <= 0) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // The count of lines the controller reports it stored picks the plural form of the
        // snackbar message.
        final int count = transactionController.addItemsByIds(ids, quantity);

        Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_item_stored, count, count), Snackbar.LENGTH_SHORT).show();
    }

    // Maps a status menu item to the verification status used in the list constraints
    private void setStatusFilter(int id) {
        selectedStatus = id;
        // "All" clears the status constraint. The switch below covers the other eight options
        // offered in onOptionsItemSelected, and any other id throws.
        if (id == R.id.menu_item_status_all) {
            statusFilter = null;
            restartLoader(true);
            return;
        }
        switch (id) {
            case R.id.menu_item_status_inconsistent:
                statusFilter = -1;
                break;
            case R.id.menu_item_status_unspecified:
                statusFilter = Integer.MIN_VALUE;
                break;
            case R.id.menu_item_ststus_verify_added:
                statusFilter = 1;
                break;
            case R.id.menu_item_ststus_verify_full:
                statusFilter = 9;
                break;
            case R.id.menu_item_ststus_verify_deleted:
                statusFilter = 2;
                break;
            case R.id.menu_item_ststus_verify_partial:
                statusFilter = 3;
                break;
            case R.id.menu_item_ststus_verify_none:
                statusFilter = 0;
                break;
            case R.id.menu_item_status_verification:
                statusFilter = Integer.MAX_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Unknown status type: " + id);
        }
        restartLoader(true);
    }

    /**
     * Shows the soft keyboard for one view when run. The view is held weakly, so a pending post
     * does not keep it alive.
     */
    private static final class ShowKeyboardRunnable implements Runnable {

        private InputMethodManager inputMethod;

        private WeakReference<View> viewRef;

        public ShowKeyboardRunnable(final View checkedView) {
            super();

            // A null view is rejected at once, not when the runnable later runs.
            if (checkedView == null) {
                throw new IllegalArgumentException("View is null");
            }

            inputMethod = (InputMethodManager) checkedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            viewRef = new WeakReference<>(checkedView);
        }

        @Override
        public void run() {
            final View v = viewRef.get();
            // The keyboard is requested only while the view is still reachable and the input
            // method is active for it.
            if (v != null && inputMethod != null && inputMethod.isActive(v)) {
                inputMethod.showSoftInput(v, 0);
            }
        }

    }

}
