/*
 * Shows the lines of the current transaction document in a RecyclerView with a column header and a
 * status bar of totals, and lets the user open a per-line specification dialog, rediscount lines
 * or remove them with undo. The hosting TransactionActivity supplies a DocumentController in
 * onCreate, from which the fragment takes the document, settings, preferences and item layout; the
 * adapter is built from these before any view exists. Edits go through child dialogs found by tag,
 * whose results reach onDialogClosed and from there removeItems or applyRediscount. Those change
 * the document through the controller and post requests 22 and 23, which onChanged handles by
 * refreshing the status panel and the list. Row selection runs through ActionModeHelper, and
 * swipe-to-remove is turned off while its action mode is open.
 */
package app.ui;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

import app.adapter.ItemsAdapter;
import app.util.Analytics;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PhotoCapture;
import app.util.Values;
import content.AppPreferences;
import content.ProfileConfig;
import data.ColumnLookup;
import data.DocumentChangeListener;
import data.DocumentController;
import data.DocumentItem;
import data.DocumentType;
import data.TableSpec;
import data.TransactionDocument;
import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import dialogs.RediscountDialog;
import dialogs.SpecDepositDialog;
import dialogs.SpecPriceDialog;
import dialogs.SpecQuantityDialog;
import ui.ActionModeHelper;
import ui.SelectionListener;
import widget.AnimatorItem;
import widget.HeaderItemDecoration;
import widget.ItemTouchListener;
import widget.MultiTextView;
import widget.SwipeActions;

public final class TransactionItemsFragment extends Fragment
        implements ActionMode.Callback, DialogResultListener, ActionModeHelper.ItemSelectionListener,
        SharedPreferences.OnSharedPreferenceChangeListener, DocumentController.ControllerHolder,
        DocumentChangeListener, SelectionListener, View.OnClickListener, SwipeActions.SwipeListener, ItemTouchListener.ItemClickListener {
    /**
     * Tag shared by the quantity, deposit and price specification dialogs, so the guard in
     * showSpecificationDialog keeps only one of them open at a time.
     */
    private static final String DIALOG_QUANTITY = "dialog:specification";

    /**
     * Tag of the removal confirmation; configureDialog and onDialogClosed switch on it to set up
     * the ConfirmDialog and act on its answer.
     */
    private static final String DIALOG_REMOVE = "dialog:remove";

    /**
     * Tag of the rediscount dialog; its arguments carry the selected positions and the previous
     * rediscount mode.
     */
    private static final String DIALOG_DISCOUNT = "dialog:rediscount";

    /**
     * Rules and the preference store are read from the controller in onCreate and live until
     * onDestroy; rules decide access bits, add/delete blocking and total recalculation.
     */
    private ProfileConfig rules;
    private AppPreferences transactionState;
    /**
     * The document whose lines the adapter shows; removeItems and restoreItems change its line
     * list in place and then recalculate its totals.
     */
    private TransactionDocument transaction;
    /**
     * Controller from the host activity; this fragment registers as its observer in onCreate and
     * unregisters in onDestroy.
     */
    private DocumentController dataSource;
    private NumberFormatter formatter;
    private RecyclerView recyclerView;
    private ItemsAdapter itemsAdapter;
    private SwipeActions swipeCallback;
    /**
     * Created in onActivityCreated, after onCreateView has set recyclerView, so callbacks that use
     * it assume the view has been created.
     */
    private ActionModeHelper actionModeHelper;

    /**
     * View references below are set in onCreateView and set to null in onDestroyView; code reached
     * from outside the view lifecycle must check getView() first, as onChanged does.
     */
    private View headerView;
    private View statusPanel;
    private View statusBar;
    private TextView value1View;
    private TextView value2View;
    private TextView value3View;
    private TextView value4View;
    private TextView emptyView;

    /**
     * Set when an item-layout preference changes while isResumed() is false; onResume then reloads and clears
     * it. While set, further changes are ignored, because reloadLayout reads the current layout
     * anyway.
     */
    private boolean layoutPending;
    /**
     * Last layout applied to the adapter and header; reloadLayout compares against it to skip
     * rebinding when the stored layout has not changed.
     */
    private TableSpec itemLayout;

    private void showSpecificationDialog(int position) {
        // Returns early if any specification dialog is already showing, so repeated taps do not
        // stack dialogs.
        if (getChildFragmentManager().findFragmentByTag(DIALOG_QUANTITY) != null)
            return;
        // getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row that is being removed
        // or rebound, so negative positions are dropped.
        if (position < 0) 
            return;
        // Document linked?
        if (transaction.hasLinkedIds()) {
            Snackbar.make(recyclerView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }
        DocumentItem documentItem = (DocumentItem) itemsAdapter.getItem(position);
        // The document type picks the dialog: quantity-based types first, then deposit types, and
        // every other type gets the price dialog.
        if (transaction.docType.isQuantityBased()) {
            // Call dialog to change quantity specification
            SpecQuantityDialog dialog = new SpecQuantityDialog();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCurrentItem(documentItem);
            dialog.show(getChildFragmentManager(), DIALOG_QUANTITY);
        } else if (transaction.docType.isDepositType()) {
            // Call dialog to change deposit specification
            SpecDepositDialog dialog = new SpecDepositDialog();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setItem(documentItem);
            dialog.show(getChildFragmentManager(), DIALOG_QUANTITY);
        } else {
            // Call dialog to change price specification
            SpecPriceDialog dialog = new SpecPriceDialog();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setItem(documentItem);
            dialog.show(getChildFragmentManager(), DIALOG_QUANTITY);
        }
    }

    private void showRediscountDialog(int... positions) {
        // Same guards as the other dialog openers: one dialog at a time, a non-empty position
        // list, and no edits on a linked document.
        if (getChildFragmentManager().findFragmentByTag(DIALOG_DISCOUNT) != null)
            return;
        if (positions == null || positions.length == 0)
            return;
        // Document linked?
        if (transaction.hasLinkedIds()) {
            Snackbar.make(recyclerView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Set proper argument list
        Bundle args = new Bundle(2);
        args.putIntArray("positions", positions);
        args.putInt("prevMode", transactionState.getRediscountMode());
        // Call proper dialog
        RediscountDialog dialog = new RediscountDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), DIALOG_DISCOUNT);
    }

    /**
     * Maps positions to document lines, logs the rediscount event with its value, mode and count,
     * and lets the controller apply the change; a message appears only when the controller reports
     * at least one changed line.
     */
    private void applyRediscount(final int mode, final double value, int... positions) {
        if (positions == null || positions.length == 0)
            return;
        ArrayList<DocumentItem> lines = transaction.getLines();
        if (lines == null)
            return;
        // Build item list based on position arguments
        ArrayList<DocumentItem> itemList = new ArrayList<>(positions.length);
        for (int pos : positions) {
            itemList.add(lines.get(pos));
        }
        Bundle args = new Bundle(2);
        args.putDouble("value", value);
        args.putInt("mode", mode);
        args.putInt("count", positions.length);
        Analytics.getInstance().logEvent("document_rediscount", args);
        // Let the controller apply the rediscount
        int changed = dataSource.applyQuantityChange(itemList, value, mode);
        if (changed > 0) {
            String message = getResources().getQuantityString(R.plurals.toast_items_changed, changed, changed);
            Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the stored layout for the item table and, if it differs from itemLayout, pushes it to
     * the adapter and rebinds the header labels.
     */
    private void reloadLayout() {
        // Callers run this only while the fragment is resumed, so headerView has been created.
        TableSpec layout = transactionState.getLayout("pozycje");
        if (layout.equals(itemLayout)) 
            return;
        itemLayout = layout;
        itemsAdapter.setLayout(layout);
        bindHeader(headerView, layout);
    }

    /**
     * Opens the removal confirmation for the given positions unless one is already open, the list
     * is empty, the document is linked, or removal is blocked.
     */
    private void showRemoveDialog(int... positions) {
        if (getChildFragmentManager().findFragmentByTag(DIALOG_REMOVE) != null)
            return;
        if (positions == null || positions.length == 0)
            return;
        // Document linked?
        if (transaction.hasLinkedIds()) {
            Snackbar.make(recyclerView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Screen check for items add/del restriction
        if (rules.isItemsAddDelBlockAllowed(transaction.statusCode, transaction.sequenceNo) || transaction.docType == DocumentType.WER) {
            Snackbar.make(recyclerView, R.string.toast_merchandise_deletion_prohibited, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Set proper argument list
        Bundle args = new Bundle(1);
        args.putIntArray("positions", positions);
        // Instantiate actual dialog
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), DIALOG_REMOVE);
    }

    /**
     * Removes eligible lines, updates per-item flags, stock and photos, recalculates totals and
     * offers undo; nothing is refreshed when no line was removed.
     */
    private void removeItems(int... positions) {
        if (positions == null || positions.length == 0)
            return;
        ArrayList<DocumentItem> lines = transaction.getLines();
        if (lines == null)
            return;
        // Make a copy of document line list in case user wants to recover items
        final ArrayList<DocumentItem> restoreList = new ArrayList<>(lines);
        DocumentItem documentItem;
        int currentStatus;
        int removed = 0;
        ArrayList<DocumentItem> removeList = new ArrayList<>(positions.length);
        for (int pos : positions) {
            // Only lines with no lockId, or whose origin is detached, are candidates; positions
            // are resolved through the adapter, and null items are skipped.
            documentItem = (DocumentItem) itemsAdapter.getItem(pos);
            if (documentItem != null && (documentItem.lockId == null || documentItem.originDetached))
                removeList.add(documentItem);
        }
        // Form proper and given item list - prepare to remove all that meet condition
        for (DocumentItem line : removeList) {
            // A candidate is removed only if its totalQuantity is zero or less and it is actually
            // found in the list, so lines with quantity stay even when selected.
            if (line.totalQuantity <= 0
                    && lines.remove(line)) {
                // Reset New flag
                dataSource.setItemNew(line.merchandiseId, false);
                // Refresh status flag
                currentStatus = Values.firstNonNull(transaction.statusCode, -1);
                if (currentStatus >= 0) {
                    dataSource.refreshItemStatus(line.merchandiseId);
                }
                // Refresh stock status of the item
                dataSource.verifyStockLevels(line.merchandiseId);
                // Clean-up all associated photos
                PhotoCapture.deletePhotos(getContext(), "document", transaction.docType + "." + transaction.number + "." + line.id);
                removed++;
            }
        }
        // Finally refresh totals and UI
        if (removed > 0) {
            // Totals must be recalculated before request 22 is sent, because onChanged then reads
            // the totals into the status panel; request 23 makes it refresh the list and the empty
            // view.
            transaction.recalculateTotals(rules);
            dataSource.notifyObservers(null, 22);
            dataSource.notifyObservers(null, 23);
            // Offer undo for the removal
            String text = getResources().getQuantityString(R.plurals.toast_items_removed, removed, removed);
            Snackbar.make(recyclerView, text, Snackbar.LENGTH_LONG)
                    .setAction(R.string.button_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreItems(restoreList);
                        }
                    })
                    .show();
        }
    }

    /**
     * Fills the header from the table layout: each text slot of the MultiTextView shows the label
     * of the column at the same index, and slots with no column are hidden.
     */
    private void bindHeader(View container, TableSpec table) {
        MultiTextView text = (MultiTextView) container.findViewById(R.id.text);
        View imageLarge = container.findViewById(R.id.image_large);
        View image = container.findViewById(R.id.image);
        // Resolve column labels for the header
        ColumnLookup query = new ColumnLookup(getContext());
        String[] map = table.displayColumns;
        String tableName = table.tableName;
        // Changes are suspended while the slots are updated and resumed after the loop, so the
        // view takes all label and visibility changes together.
        text.setSuspendChanges(true);
        String key;
        int count = text.getTextCount();
        for (int n = 0; n < count; n++) {
            // For example, with five slots and a layout of three columns, slots 0 to 2 get labels
            // and slots 3 and 4 are hidden; a null column entry hides its slot too.
            if (n < map.length
                    && map[n] != null) {
                key = query.getLabel(tableName, map[n]);
                text.setText(key, n);
                text.setTextVisible(true, n);
            } else {
                text.setTextVisible(false, n);
            }
        }
        text.setSuspendChanges(false);
        // Set specified image visibility for the header
        switch (table.goodsFlag) {
            case 1:
                image.setVisibility(View.VISIBLE);
                imageLarge.setVisibility(View.GONE);
                break;
            case 2:
                image.setVisibility(View.GONE);
                imageLarge.setVisibility(getResources().getConfiguration().screenWidthDp >= 960 ? View.VISIBLE : View.GONE);
                break;
            default:
                image.setVisibility(View.GONE);
                imageLarge.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Fills the four status values from the document; a null tag on statusPanel selects the
     * default view, and the tag set by onClick selects the alternative view.
     */
    private void updateStatusPanel() {
        NumberFormatter formatter = this.formatter;
        if (statusPanel.getTag() == null) {
            value1View.setText(formatter.format("%.2f",
                    transaction.netAmount));
            value2View.setText(formatter.format("%.2f",
                    transaction.grossAmount));
            value3View.setText(formatter.format("%.2f",
                    transaction.margin));
            // With licence feature 2303 active the item count is shown alone; otherwise it is
            // shown as line count followed by total items in brackets, e.g. "4 (17)".
            if (LicenseManager.isActiveFor(2303)) {
                value4View.setText(formatter.format("%d",
                        transaction.lineCount()));
            } else {
                value4View.setText(formatter.format("%d (%d)",
                        transaction.lineCount(), transaction.totalItems()));
            }
            // Finally set all proper visibility
            value1View.setVisibility(View.VISIBLE);
            value2View.setVisibility(View.VISIBLE);
        } else {
            // Alternative view shows values from the document totals list
            ArrayList<Double> totalList = transaction.getTotals();
            value1View.setText(formatter.format("%.2f", totalList.get(8)));
            value2View.setText(formatter.format("%.2f", totalList.get(7)));
            value3View.setText(formatter.format("%.2f", totalList.get(6)));
            value4View.setText(formatter.format("%d (%d)", totalList.get(0).intValue(), totalList.get(1).intValue()));
            // Set state depending on price based parameters visibility
            if (LicenseManager.getInstance().getLicenseType() != 66 && transactionState.isPriceParams()) {
                value1View.setVisibility(View.VISIBLE);
                value2View.setVisibility(View.VISIBLE);
            } else {
                value1View.setVisibility(View.GONE);
                value2View.setVisibility(View.GONE);
            }
        }
        // Set price based parameters' visibility and value
        if (LicenseManager.getInstance().getLicenseType() != 66
                && transactionState.isPriceParams()
                && (rules.getShowSensitiveInformation() & 4) != 0) {
            value3View.setVisibility(View.VISIBLE);
        } else {
            value3View.setVisibility(View.GONE);
        }
        // Finally, set visibility to none when document was saved
        int currentStatus = Values.firstNonNull(transaction.statusCode, -1);
        if (currentStatus >= 0) {
            value1View.setVisibility(View.GONE);
            value2View.setVisibility(View.GONE);
            value3View.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canSelectItem(RecyclerView view, RecyclerView.ViewHolder holder, int position) {
        // Selection is left to ActionModeHelper, which returns whether the row may be selected.
        return actionModeHelper.handleItemSelection(holder, position);
        
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Remove button visibility depends on list selection
        int selectedCount = itemsAdapter.getSelectedCount();
        // Remove is shown only while at least one row is selected; the action mode calls this
        // again as the selection changes.
        menu.findItem(R.id.menu_item_remove).setVisible(selectedCount > 0);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper needs recyclerView, which onCreateView has already set, and restores its own
        // selection state from the saved bundle.
        actionModeHelper = new ActionModeHelper(this, recyclerView);
        actionModeHelper.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything read from the controller must be set before the adapter is built below,
        // because the adapter takes itemLayout and the document lines. The observer and preference
        // listener added here are removed in onDestroy.
        if (getActivity() instanceof TransactionActivity) {
            // Obtain controller from parent activity for further use
            dataSource = ((DocumentController.ControllerHolder) getActivity()).getController();
            // Register as observer for change events from document store
            dataSource.addObserver(this);
            // Obtain proper real time the rules and preferences
            rules = dataSource.getSettings();
            transactionState = dataSource.getDataStore();
            transactionState.registerPreferenceListener(this);
            // Obtain transaction instance from the data source
            transaction = dataSource.getDocument();
            // Create and set document item layout for the header
            itemLayout = transactionState.getLayout("pozycje");
            // Create local formatter instance
            formatter = new NumberFormatter(transactionState.getLocale());
        } else {
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");
        }
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set swipe action parameters
        swipeCallback = new SwipeActions(getContext(), this, 4);
        swipeCallback.setSwipeColor(0, R.color.google_red);
        swipeCallback.setSwipeIcon(0, R.drawable.ic_delete);
        // Create data adapter for the document line list
        itemsAdapter = new ItemsAdapter(itemLayout, transaction.getLines());
        itemsAdapter.setSelectionListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transaction_items_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Every view reference is looked up again here, because onDestroyView clears them and the
        // view can be recreated while the fragment survives.
        View view = inflater.inflate(R.layout.fragment_transaction_items, group, false);
        Context context = getContext();
        // Obtain references to child views
        statusPanel = view.findViewById(R.id.status_panel);
        statusBar = statusPanel.findViewById(R.id.status_bar);
        value1View = (TextView) statusBar.findViewById(R.id.txtValue1);
        value2View = (TextView) statusBar.findViewById(R.id.txtValue2);
        value3View = (TextView) statusBar.findViewById(R.id.txtValue3);
        value4View = (TextView) statusBar.findViewById(R.id.txtValue4);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty_list);
        // Create header view based on current list layout
        HeaderItemDecoration decoration = new HeaderItemDecoration(context);
        decoration.addHeader(R.layout.header_content);
        // The header lives in the item decoration, not in the layout, so headerView is taken from
        // it and bound with the current itemLayout.
        headerView = decoration.getHeaderView(0);
        bindHeader(headerView, itemLayout);
        // Create visual elements for the empty list case
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        // The empty-list view is INVISIBLE rather than GONE when rows exist; onChanged repeats
        // this check after each list change.
        emptyView.setVisibility(itemsAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        // Add swipe gestures to RecyclerView
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
        // Set up recycler view when list exist
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new AnimatorItem());
        recyclerView.addItemDecoration(decoration);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
        recyclerView.addOnItemTouchListener(new ItemTouchListener(context, this));
        recyclerView.setAdapter(itemsAdapter);
        // Set initial footer values and visibility
        updateStatusPanel();
        // Set listener to handle control events
        statusBar.setOnClickListener(this);
        return view;
    }

    /**
     * Undoes the registrations made in onCreate, so the controller and preference store stop
     * calling this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        transactionState.unregisterPreferenceListener(this);
        dataSource.removeObserver(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The action mode is finished only when the fragment is being removed; on a plain view
        // rebuild it is left open for ActionModeHelper to restore.
        if (actionModeHelper != null) {
            ActionMode actionMode = actionModeHelper.getActionMode();
            if (actionMode != null && isRemoving())
                actionMode.finish();
        }
        if (statusBar != null) {
            statusBar.setOnClickListener(null);
            statusBar = null;
        }
        // Void all view objects here to comply with view recreation mechanism of android fragments
        statusPanel = null;
        value1View = null;
        value2View = null;
        value3View = null;
        value4View = null;
        emptyView = null;
        headerView = null;
        // The adapter is detached before the reference is dropped, because the adapter lives as
        // long as the fragment and must not hold on to the old RecyclerView.
        recyclerView.setAdapter(null);
        recyclerView = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page finishes any open action mode, so selection and the disabled swipe do
        // not carry over to a page the user cannot see.
        if (!isVisibleToUser) {
            if (actionModeHelper != null) {
                ActionMode actionMode = actionModeHelper.getActionMode();
                if (actionMode != null)
                    actionMode.finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the layout editor for the item table in a host activity; a saved change comes
            // back through onSharedPreferenceChanged.
            case R.id.menu_item_layout:
                // Call item order setup activity for the right table layout
                Bundle args = new Bundle(1);
                args.putString("esale:TABLE", "pozycje");
                Intent intent = new Intent(getContext(), FragmentHostActivity.class);
                intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", LayoutPreferencesFragment.class.getName())
                        .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:layout")
                        .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_view)
                        .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
                startActivity(intent);
                return true;
            case R.id.menu_item_rediscount:
                // Rediscount from the options menu applies to every line: it switches to multiple
                // choice (mode 2), selects all, and reads the positions, which
                // showRediscountDialog copies into the dialog arguments before the selection is
                // cleared and the earlier mode restored.
                int restoreMode = itemsAdapter.getChoiceMode();
                // Switch to multiple choice mode
                itemsAdapter.setChoiceMode(2);
                // Check all items
                itemsAdapter.selectAll();
                showRediscountDialog(itemsAdapter.getSelectedPositions());
                // Clear everything whatever the additional selection might be
                itemsAdapter.clearSelection();
                // Restore previous choice mode
                itemsAdapter.setChoiceMode(restoreMode);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void scrollToTop() {
        // The view may not exist when the host calls this, so the scroll is skipped then.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onChanged(int requestId) {
        // Both cases below touch view fields that onDestroyView sets to null.
        if (isDetached() || getView() == null) {
            return;
        }
        // Request 23 means the line list changed and 22 that totals changed; other request ids are
        // ignored.
        switch (requestId) {
            case 23:
                // Item list changed: show and hide empty list view depending on result
                emptyView.setVisibility(itemsAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
                itemsAdapter.notifyDataSetChanged();
                break;
            case 22:
                // Totals changed
                updateStatusPanel();
                break;
        }
    }

    @Override
    public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Rediscount is enabled only when access bit 0x20 is set, and shown only for selling
        // documents that have at least one line.
        int count = itemsAdapter.getItemCount();
        // Set menu items state according to supplied data and preferences
        menu.findItem(R.id.menu_item_rediscount)
                .setEnabled((rules.getAccessType() & 0x20) == 32)
                .setVisible(transaction.docType.isSellingType() && count > 0);
    }

    @Override
    public boolean canSwipeItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // ActionModeHelper decides whether a row may be swiped.
        return actionModeHelper.canSwipe(holder);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A layout change that arrived while paused is applied now, when the view and header are
        // available.
        if (layoutPending) {
            reloadLayout();
            layoutPending = false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Restore swipe handling
        swipeCallback.setSwipeEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The helper is null until onActivityCreated, so state is saved only once it exists.
        if (actionModeHelper != null)
            actionModeHelper.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Both actions take the positions currently selected in the adapter; the dialogs keep them
        // until the user answers.
        switch (item.getItemId()) {
            case R.id.menu_item_remove:
                showRemoveDialog(itemsAdapter.getSelectedPositions());
                return true;
            case R.id.menu_item_rediscount:
                showRediscountDialog(itemsAdapter.getSelectedPositions());
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(RecyclerView view, RecyclerView.ViewHolder holder) {
        // Skip regular action when action mode is on
        if (actionModeHelper.handleClick(holder))
            return;
        // Open specification dialog / activity if allowed
        showSpecificationDialog(holder.getAdapterPosition());
    }

    @Override
    public boolean onItemLongClick(RecyclerView view, RecyclerView.ViewHolder holder) {
        // Rows are selected through their selector (canSelectItem), not by a long tap.
        return false;
    }

    @Override
    public void onViewStateRestored(Bundle outState) {
        super.onViewStateRestored(outState);
        if (actionModeHelper != null)
            actionModeHelper.onViewStateRestored(outState);
    }

    /**
     * Replaces the document's lines with the given list by clearing and refilling the same list
     * object, marks every restored item as new again, refreshes item status on documents with a
     * status of zero or more, and then recalculates totals and sends requests 22 and 23 in the
     * same order as removeItems.
     */
    protected void restoreItems(ArrayList<DocumentItem> list) {
        if (list == null)
            return;
        ArrayList<DocumentItem> newList = transaction.getLines();
        if (newList == null)
            return;
        newList.clear();
        newList.addAll(list);
        for (DocumentItem item : newList) {
            // Restore New flag
            dataSource.setItemNew(item.merchandiseId, true);
            // Refresh status flag
            int currentStatus = Values.firstNonNull(transaction.statusCode, -1);
            if (currentStatus >= 0) {
                dataSource.refreshItemStatus(item.merchandiseId);
            }
        }
        transaction.recalculateTotals(rules);
        dataSource.notifyObservers(null, 22);
        dataSource.notifyObservers(null, 23);
    }

    @Override
    public void configureDialog(DialogFragment dialogFragment) {
        // Sets up a dialog by its tag; a dialog with any other tag is left as it is.
        String tag = dialogFragment.getTag();
        switch (tag) {
            case DIALOG_REMOVE:
                ConfirmDialog confirm = (ConfirmDialog) dialogFragment;
                // Set custom dialog properties
                confirm.setTitle(R.string.title_question);
                confirm.setMessage(R.string.message_item_removal);
                // -2 is DialogInterface.BUTTON_NEGATIVE, so "No" is the default answer to the
                // removal question.
                confirm.setDefaultButton(-2);
                confirm.setPositiveButton(R.string.button_yes);
                confirm.setNegativeButton(R.string.button_no);
                confirm.setCanceledOnTouchOutside(true);
                confirm.setListener(this);
                break;
            case DIALOG_DISCOUNT:
                Bundle args = dialogFragment.getArguments();
                // prevMode was stored by showRediscountDialog, so the dialog opens with the
                // rediscount mode used before.
                int prevMode = args.getInt("prevMode");
                RediscountDialog rediscount = (RediscountDialog) dialogFragment;
                rediscount.setTitle(R.string.title_rediscount);
                rediscount.setDefaultAction(prevMode);
                rediscount.setCanceledOnTouchOutside(true);
                rediscount.setListener(this);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The status bar switches between the two views only when licence feature 2303 is active;
        // the panel tag records which view is current.
        if (view.getId() == R.id.status_bar && LicenseManager.isActiveFor(2303)) {
            if (statusPanel.getTag() == null) {
                // Any non-null tag selects the alternative view in updateStatusPanel; here the
                // captions are changed to match the totals shown there.
                statusPanel.setTag(0);
                // Change captions
                ((TextView) statusBar.findViewById(R.id.txtView1)).setText(R.string.transaction_discount);
                ((TextView) statusBar.findViewById(R.id.txtView2)).setText(R.string.transaction_value_cut);
                ((TextView) statusBar.findViewById(R.id.txtView3)).setText(R.string.transaction_profit);
                ((TextView) statusBar.findViewById(R.id.txtView4)).setText(R.string.transaction_quantity);
            } else {
                statusPanel.setTag(null);
                // Change captions
                ((TextView) statusBar.findViewById(R.id.txtView1)).setText(R.string.transaction_net);
                ((TextView) statusBar.findViewById(R.id.txtView2)).setText(R.string.transaction_gross);
                ((TextView) statusBar.findViewById(R.id.txtView3)).setText(R.string.transaction_margin);
                ((TextView) statusBar.findViewById(R.id.txtView4)).setText(R.string.transaction_items);
            }
            // Refresh whole status bar
            updateStatusPanel();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Once a reload is pending, later changes add nothing, because reloadLayout reads the
        // newest stored layout.
        if (layoutPending)
            return;
        // Matches keys that start with "layout:" and end with "-" followed by the item table name
        // in lower case, the same table name reloadLayout reads.
        if (key.startsWith("layout:")
                && key.endsWith("-" + "pozycje".toLowerCase(Locale.US))) {
            // While resumed the change is applied at once; otherwise it is deferred until
            // onResume.
            if (isResumed())
                reloadLayout();
            else
                layoutPending = true;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.transaction_items_context_menu, menu);
        // Disable option menu item
        menu.findItem(R.id.menu_item_rediscount)
                .setEnabled((rules.getAccessType() & 0x20) == 32)
                .setVisible(transaction.docType.isSellingType());
        // Set swipe handling to false when action mode is on
        swipeCallback.setSwipeEnabled(false);
        return true;
    }

    @Override
    public DocumentController getController() {
        // Hands out the controller taken from the host activity.
        return dataSource;
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int button) {
        String tag = dialog.getTag();
        switch (tag) {
            case DIALOG_REMOVE:
                // Any answer other than the positive button just closes the dialog and changes
                // nothing.
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }
                // Retrieve required arguments
                Bundle args = dialog.getArguments();
                // Positions are read from the arguments before the dialog is dismissed.
                int[] positions = args.getIntArray("positions");
                dialog.dismiss();
                // Break the action mode
                ActionMode actionMode = actionModeHelper.getActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }
                // Finally remove items from current list
                removeItems(positions);
                break;
            case DIALOG_DISCOUNT:
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }
                RediscountDialog rediscount = (RediscountDialog) dialog;
                // Amount and mode are read from the dialog before it is dismissed, then passed to
                // applyRediscount with the stored positions.
                double value = rediscount.getAmount();
                int mode = rediscount.getAction();
                // Retrieve required arguments
                args = dialog.getArguments();
                positions = args.getIntArray("positions");
                dialog.dismiss();
                // Break the action mode
                actionMode = actionModeHelper.getActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }
                // Finally apply the rediscount to the selected items
                applyRediscount(mode, value, positions);
                break;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swiped row is redrawn back in place first, so it stays visible if the user declines
        // or removal is refused; the removal itself waits for the confirmation dialog.
        itemsAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        // Swipe item removal
        showRemoveDialog(viewHolder.getAdapterPosition());
    }
}
