/*
 * Shows one database table as a filterable, selectable RecyclerView list, with the table chosen by
 * a subclass through getTableName. Rows come from a single DocumentLoader with id 0. It is
 * restarted whenever the search text, the active SqlCondition filter or the stored column layout
 * changes, and onLoadFinished hands the cursor to the adapter. Every dialog is shown with only a
 * tag and arguments, set up by tag in configureDialog, and answered through onDialogClosed or
 * onListItemClick. Printing loads full documents from the database and sends one PrintingService
 * intent per document. The order matters: onCreate builds the adapter and starts the loader,
 * onCreateView finds the views, onViewStateRestored attaches the listeners, and onDestroyView
 * removes them and drops the views.
 */
package fragments;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mayer.esale3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.adapter.ChoiceListAdapter;
import app.adapter.DocumentAdapter;
import app.adapter.SimpleListAdapter;
import app.ui.LayoutPreferencesFragment;
import content.AppPreferences;
import content.DocumentLoader;
import content.IntentFactory;
import content.ProfileConfig;
import data.AppDatabase;
import data.ColumnLookup;
import data.DocumentType;
import data.SqlCondition;
import data.TableSpec;
import data.TransactionDocument;
import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import dialogs.FilterDialog;
import dialogs.ListDialog;
import dialogs.PrintParamsDialog;
import dialogs.RealizationDialog;
import dialogs.VoiceSearchDialog;
import files.CompanyNames;
import print.PrintType;
import print.PrintingFragment;
import print.PrintingService;
import print.PrinterSettings;
import print.fiscal.FiscalProtocol;
import print.fiscal.FiscalSettings;
import ui.ActionModeHelper;
import ui.ListSelectionListener;
import ui.SelectionListener;
import ui.ViewUtils;
import app.util.Analytics;
import app.util.LicenseManager;
import widget.AnimatorItem;
import widget.CheckableListAdapter;
import widget.HeaderItemDecoration;
import widget.ItemTouchListener;
import widget.MultiTextView;
import widget.ViewAnimator;

/**
 * Subclasses must supply getTableName. They may override hasFab, hasFilterPanel,
 * getExtraConstraint, getPredefinedFilters, onFabClicked and onRestoreState to change the fab, the
 * filter panel, the extra SQL condition and the filter choices.
 */
public abstract class BaseListFragment extends Fragment
    implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener,
        ActionMode.Callback, SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher,
        VoiceSearchDialog.VoiceResultsListener, DialogResultListener, LoaderManager.LoaderCallbacks<Cursor>,
        ListSelectionListener, SelectionListener, ItemTouchListener.ItemClickListener, ActionModeHelper.ItemSelectionListener,
        PrintingFragment.PrintingCallback {
    /**
     * The view fields are set in onCreateView and set to null again in onDestroyView, so any code
     * that may run without a view checks them for null first.
     */
    protected View rootView;
    protected RecyclerView list;
    protected TextView emptyView;
    protected View headerView;
    protected View progressView;
    protected ViewGroup filterPanel;
    protected ImageButton voiceButton;
    protected ImageButton clearButton;
    protected EditText filterText;
    protected ViewSwitcher buttonSwitcher;
    protected ImageButton barcodeButton;
    protected ImageButton filterButton;
    protected FloatingActionButton fab;

    /**
     * The shared database instance is opened in onCreate and used for row queries, document
     * loading and the exchange and lock checks.
     */
    protected AppDatabase database;
    protected ProfileConfig settings;
    /**
     * Holds the layouts, recent filters, marks and printer settings. It is registered as a
     * preference listener in onCreate and unregistered in onDestroy, so layout edits reach
     * onSharedPreferenceChanged for the whole life of the fragment.
     */
    protected AppPreferences documentRepository;
    /**
     * The current layout for the table. reloadTableConfig replaces it only when a freshly read
     * layout differs by equals.
     */
    protected TableSpec tableConfig;
    protected DocumentAdapter adapter;
    protected ActionModeHelper selectionHelper;

    /**
     * A null value means no filter. The value is saved under "esale:filter" and read back in
     * onCreate before the loader is created, so the first load already applies it.
     */
    protected SqlCondition activeFilter;
    /**
     * Most recent first and capped at ten by applyFilter. It is written back to preferences in
     * onPause only when recentFiltersChanged is set.
     */
    protected ArrayList<SqlCondition> recentFilters;
    /**
     * Created lazily by ensureConstraintList. The same list object goes to every DocumentLoader
     * and is returned by getConstraints, so clearing it affects the loader and showGroupFilters
     * alike.
     */
    protected ArrayList<String> constraintValues;

    /**
     * layoutChanged is set by onSharedPreferenceChanged and cleared only in onLoadFinished, once a
     * load delivered while resumed has applied the new layout. scrollToTopPending asks the next
     * finished load to scroll to the top.
     */
    protected boolean recentFiltersChanged;
    protected boolean scrollToTopPending;
    protected boolean layoutChanged;
    /**
     * Set by showPrintDialog and read by onPrintingFinished. When resumePrint holds, the print
     * dialog is reopened with the same ids and warning flag once printing ends.
     */
    private boolean resumePrint;
    private long[] pendingIds;
    private boolean showPrinterWarning;

    /**
     * Hides the soft keyboard as soon as the user starts dragging the list.
     */
    private static final class KeyboardHideScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Stays null when the service is unavailable, which is why onScrollStateChanged checks it.
         */
        private InputMethodManager inputMethods;

        public KeyboardHideScrollListener(Context context) {
            inputMethods = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the start of a user drag hides the keyboard. Idle and settling states are
            // ignored, so scrolling from code leaves the keyboard alone.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (inputMethods != null) {
                        inputMethods.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database, settings and repository are set up before super.onCreate because
        // onRestoreState and initLoader below already depend on them.
        database = AppDatabase.getInstance();
        database.openDefault(getContext());

        settings = new ProfileConfig(getContext());

        documentRepository = new AppPreferences(getContext());
        documentRepository.registerPreferenceListener(BaseListFragment.this);

        tableConfig = documentRepository.getLayout(getTableName());
        tableConfig = documentRepository.getLayout(getTableName());

        if (savedInstanceState != null) {
            activeFilter = savedInstanceState.getParcelable("esale:filter");
        }
        // Recent filters are stored per table, keyed by the layout's table name.
        recentFilters = documentRepository.getFilters(tableConfig.tableName);

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter starts without a cursor and outlives the views. onLoadFinished supplies the
        // cursor, and onDestroyView only detaches the adapter from the list.
        adapter = new DocumentAdapter(null, tableConfig.displayColumns, tableConfig.goodsFlag);
        adapter.setMark(documentRepository.getMark(tableConfig.tableName));
        adapter.setListener(this);

        // Runs after the adapter exists and before initLoader, so state a subclass restores here
        // is in place when onCreateLoader first runs.
        onRestoreState(savedInstanceState);

        // Only the saved constraint text is passed. "flush-constraints" is left out and so
        // defaults to true in onCreateLoader, which clears the constraint list for the first load.
        // initLoader reuses an existing loader with id 0 instead of calling onCreateLoader again.
        Bundle loaderArgs = new Bundle(1);
        loaderArgs.putString("constraint", savedInstanceState != null
                ? savedInstanceState.getString("esale:constraint") : null);
        getLoaderManager().initLoader(0, loaderArgs, this);
    }

    public void onRestoreState(Bundle state) {
        // empty
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.content_menu, menu);
        if (!hasFilterPanel()) {
            menu.findItem(R.id.menu_item_filters).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filterable, container, false);
        Context context = getContext();

        this.rootView = rootView;
        this.list = (RecyclerView)rootView.findViewById(R.id.list);
        this.emptyView = (TextView)rootView.findViewById(R.id.empty_list);
        this.progressView = rootView.findViewById(R.id.progress1);

        filterPanel = (ViewGroup)rootView.findViewById(R.id.filter_panel);
        // The filter views are looked up even when the panel will be hidden, because
        // onViewStateRestored and onDestroyView use them without null checks.
        filterText = (EditText)filterPanel.findViewById(R.id.filter_text);
        barcodeButton = (ImageButton)filterPanel.findViewById(R.id.barcode_button);

        buttonSwitcher = (ViewSwitcher)filterPanel.findViewById(R.id.button_switcher);
        filterButton = (ImageButton)filterPanel.findViewById(R.id.filter_button);
        voiceButton = (ImageButton)buttonSwitcher.findViewById(R.id.voice_button);
        clearButton = (ImageButton)buttonSwitcher.findViewById(R.id.clear_button);

        if (hasFilterPanel()) {
            // The activated state marks that a filter is in force. applyFilter keeps it in step.
            filterButton.setActivated(activeFilter != null);
            voiceButton.setEnabled(SpeechRecognizer.isRecognitionAvailable(context));

            String[] searchColumns = tableConfig.searchColumns;
            // Without search columns in the layout, the filter box is made read-only.
            // reloadTableConfig re-evaluates this when the layout changes.
            if (searchColumns == null || searchColumns.length == 0) {
                ViewUtils.setEditable(filterText, false);
            }
        } else {
            // Without a filter panel, the list padding is removed and the panel is hidden. The
            // filter menu item is hidden in onCreateOptionsMenu as well.
            list.setPadding(0, 0, 0, 0);
            filterPanel.setVisibility(View.GONE);
        }

        // The header is drawn by an item decoration rather than as an adapter row, so bindHeader
        // is called again whenever the layout changes.
        HeaderItemDecoration headerDecoration = new HeaderItemDecoration(context);
        headerDecoration.addHeader(R.layout.header_content);
        headerView = headerDecoration.getHeaderView(0);
        bindHeader(headerView, tableConfig);

        list.setLayoutManager(new LinearLayoutManager(context));
        list.setHasFixedSize(true);
        list.setItemAnimator(new AnimatorItem());

        list.addItemDecoration(headerDecoration);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        list.addItemDecoration(dividerDecoration);
        list.addOnScrollListener(new KeyboardHideScrollListener(context));
        list.addOnItemTouchListener(new ItemTouchListener(context, this));
        list.setAdapter(adapter);

        // The progress view stays visible until onLoadFinished hides it.
        progressView.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreate because it needs the list, which only exists after
        // onCreateView. It then restores any selection saved in the bundle.
        selectionHelper = new ActionModeHelper(this, list);
        selectionHelper.onActivityCreated(savedInstanceState);

        // The fab belongs to the host activity and may be absent, so every use checks for null.
        fab = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        if (fab != null) {
            if (hasFab()) {
                fab.setImageResource(R.drawable.ic_add);
                if (!ViewUtils.isVisible(fab) && hasFilterPanel()) {
                    View space = filterPanel.findViewById(R.id.space);
                    if (space != null) {
                        space.setVisibility(View.VISIBLE);
                    }
                }
                // While selection mode is active, the fab stays hidden to match
                // onCreateActionMode.
                if (selectionHelper.getActionMode() == null) {
                    fab.show();
                }
            } else {
                fab.hide();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        documentRepository.unregisterPreferenceListener(BaseListFragment.this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (selectionHelper != null) {
            ActionMode mode = selectionHelper.getActionMode();
            // Selection mode is ended only when the fragment is being removed. When the view is
            // merely destroyed, the mode is left as it is.
            if (mode != null && isRemoving()) {
                mode.finish();
            }
        }
        // Views and their listeners are dropped here. onViewStateRestored attaches the listeners again when a view
        // is recreated.
        filterPanel = null;
        emptyView = null;
        headerView = null;
        progressView = null;
        // Detaching the adapter lets the list view go, even though the adapter itself lives on
        // with the fragment.
        list.setAdapter(null);
        list = null;
        fab = null;
        filterText.removeTextChangedListener(this);
        filterText = null;
        voiceButton.setOnClickListener(null);
        voiceButton = null;
        clearButton.setOnClickListener(null);
        clearButton = null;
        buttonSwitcher = null;
        barcodeButton.setOnClickListener(null);
        barcodeButton = null;
        filterButton.setOnClickListener(null);
        filterButton.setOnLongClickListener(null);
        filterButton = null;
        rootView = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming invisible, for example in a pager, ends any open selection mode. It is checked
        // for null because this can be called before onActivityCreated.
        if (!isVisibleToUser) {
            if (selectionHelper != null) {
                ActionMode mode = selectionHelper.getActionMode();
                if (mode != null) {
                    mode.finish();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Performs a layout reload that onSharedPreferenceChanged put off while the fragment was
        // not resumed.
        if (layoutChanged) {
            reloadTableConfig();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The per-table mark is saved only when the adapter reports a change.
        if (adapter.isMarkChanged()) {
            documentRepository.setMark(tableConfig.tableName, adapter.getMark());
        }
        if (recentFiltersChanged) {
            documentRepository.setFilters(recentFilters);
            recentFiltersChanged = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectionHelper != null) {
            selectionHelper.onSaveInstanceState(outState);
        }
        // filterText is null once the view is gone, and then no constraint is saved. onCreate then
        // starts the loader with a null constraint.
        if (filterText != null) {
            outState.putString("esale:constraint", ViewUtils.getText(filterText));
        }
        outState.putParcelable("esale:filter", activeFilter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (selectionHelper != null) {
            selectionHelper.onViewStateRestored(savedInstanceState);
        }
        // The framework has already restored the EditText content in super.onViewStateRestored.
        // Adding the watcher afterwards keeps that restore from restarting the loader a second
        // time.
        filterText.addTextChangedListener(this);
        filterText.setOnFocusChangeListener(this);
        // Child 1 of the switcher is the clear button and child 0 is the voice button, the same
        // mapping afterTextChanged uses.
        if (!TextUtils.isEmpty(filterText.getText())) {
            buttonSwitcher.setDisplayedChild(1);
        }
        if (fab != null) {
            fab.setOnClickListener(this);
        }
        voiceButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        barcodeButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        filterButton.setOnLongClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_predefined_filters: {
                showPredefinedFilters();
                return true;
            }
            case R.id.menu_item_recent_filters: {
                showRecentFilters();
                return true;
            }
            case R.id.menu_item_filter: {
                showFilterDialog();
                return true;
            }
            case R.id.menu_item_group_filters: {
                showGroupFilters();
                return true;
            }
            case R.id.menu_item_remove_filter: {
                // A null filter goes through applyFilter's clearing branch, which removes both the
                // active filter and the typed text.
                selectFilter(null);
                return true;
            }
            case R.id.menu_item_layout: {
                // The layout editor runs in a separate activity. Its changes come back as
                // preference changes with a "layout:" key, which set layoutChanged.
                Bundle args = new Bundle(1);
                args.putString("esale:TABLE", getTableName());

                Intent intent = new Intent(getContext(), FragmentHostActivity.class);
                intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", LayoutPreferencesFragment.class.getName())
                        .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:layout")
                        .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_view)
                        .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_item_recent_filters);
        item.setEnabled(recentFilters != null && !recentFilters.isEmpty());

        item = menu.findItem(R.id.menu_item_group_filters);
        // Group filters need a group column in the layout and at least one loaded row.
        item.setEnabled(!TextUtils.isEmpty(tableConfig.groupColumn) && adapter.getItemCount() > 0);

        item = menu.findItem(R.id.menu_item_remove_filter);
        item.setEnabled(activeFilter != null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requestPermissions call in startVoiceSearch, so a granted
        // microphone permission resumes the voice search directly.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceSearch();
                } else {
                    Snackbar.make(rootView, R.string.toast_no_permission_microphone, Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The settings action opens this app's details screen, and
                                    // only when some activity can handle that intent.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getContext().getPackageName(), null));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    if (IntentFactory.isIntentAvailable(getContext(), intent)) {
                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is shared by startDocumentTransaction and the recovery branch of
            // onDialogClosed. Both return the stored document type and row ids.
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    DocumentType type = (DocumentType)data.getSerializableExtra("com.mayer.esale3.extra.DOCUMENT_TYPE");
                    long[] ids = data.getLongArrayExtra("com.mayer.esale3.extra.ROWID");
                    // A missing id array counts as zero, so the plural message still shows and
                    // nothing else happens.
                    int count = ids != null ? ids.length : 0;
                    Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_documents_stored, count, count), Snackbar.LENGTH_SHORT).show();
                    if (count > 0) {
                        // With order realization setting 2, a stored ZA document leads straight
                        // into realization of the first returned id.
                        if (type == DocumentType.ZA && settings.getOrderRealization() == 2) {
                            startRealization(ids[0]);
                        }
                        if (type.isPrintable()) {
                            // printWarning is false here, so a missing printer is silent and
                            // fiscal reprint blocking is off for the new documents.
                            showPrintDialog(ids, false);
                        }
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void configureDialog(final DialogFragment dialog) {
        // Every dialog is created in a show method with only a tag and arguments. The tag chosen
        // there must have a case here, or the dialog gets no title, adapter or listener.
        switch (dialog.getTag()) {
            case "dialog:predefinedFilters": {
                // getPredefinedFilters returns null in this base class, so only subclasses that
                // override it give this list any entries.
                SimpleListAdapter adapter = new SimpleListAdapter(R.layout.listitem_single, getPredefinedFilters());
                ListDialog listDialog = (ListDialog)dialog;
                listDialog.setTitle(R.string.title_select_filter);
                listDialog.setCanceledOnTouchOutside(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);
                break;
            }
            case "dialog:recentFilters": {
                SimpleListAdapter adapter = new SimpleListAdapter(R.layout.listitem_single, recentFilters);
                ListDialog listDialog = (ListDialog)dialog;
                listDialog.setTitle(R.string.title_select_filter);
                listDialog.setCanceledOnTouchOutside(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);
                break;
            }
            case "dialog:filter": {
                SqlCondition defaultFilter = null;
                if (recentFilters != null && !recentFilters.isEmpty()) {
                    // The filter dialog starts from the most recently used filter, if there is
                    // one.
                    defaultFilter = recentFilters.get(0);
                }

                FilterDialog filterDialog = (FilterDialog)dialog;
                filterDialog.setTitle(R.string.title_filter);
                filterDialog.setTableName(getTableName());
                filterDialog.setInitialFilter(defaultFilter);
                filterDialog.setCanceledOnTouchOutside(true);
                filterDialog.setListener(this);
                break;
            }
            case "dialog:groupFilters": {
                Bundle args = dialog.getArguments();
                // The group values travel in the dialog arguments, not in a field, so they are
                // available again whenever the dialog is configured.
                ArrayList<String> groups = args.getStringArrayList("groups");
                ChoiceListAdapter adapter = new ChoiceListAdapter<>(R.layout.listitem_single_choice, groups);
                adapter.setCheckableAdapter(new CheckableListAdapter<>(groups));

                ListDialog listDialog = (ListDialog)dialog;
                listDialog.setTitle(R.string.title_select_value);
                listDialog.setCanceledOnTouchOutside(true);
                listDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listDialog.setCheckable(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);

                if (activeFilter != null && groups != null && TextUtils.equals(activeFilter.column, tableConfig.groupColumn)) {
                    // The current group is preselected only when the active filter targets the
                    // group column. indexOf gives -1 when that value is no longer listed.
                    listDialog.setSelectedPosition(groups.indexOf(activeFilter.value));
                }
                break;
            }
            case "dialog:recovery": {
                ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
                confirmDialog.setTitle(R.string.title_question);
                confirmDialog.setMessage(R.string.message_document_recovery);
                confirmDialog.setPositiveButton(R.string.button_yes);
                confirmDialog.setNegativeButton(R.string.button_no);
                confirmDialog.setCanceledOnTouchOutside(true);
                confirmDialog.setListener(this);
                break;
            }
            case "dialog:realize": {
                Bundle args = dialog.getArguments();
                long templateId = args.getLong("id", -1L);

                RealizationDialog realizationDialog = (RealizationDialog)dialog;
                realizationDialog.setTitle(R.string.title_realization);
                realizationDialog.loadDocument(templateId);
                realizationDialog.setCanceledOnTouchOutside(true);
                realizationDialog.setListener(this);
                break;
            }
            case "dialog:voiceSearch": {
                VoiceSearchDialog voiceSearchDialog = (VoiceSearchDialog)dialog;
                voiceSearchDialog.setResultsListener(this);
                break;
            }
            case "dialog:printParams": {
                PrintParamsDialog printDialog = (PrintParamsDialog)dialog;
                printDialog.setTitle(R.string.title_print);
                printDialog.setCanceledOnTouchOutside(true);
                printDialog.setListener(this);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String constraint = null;
        // Constraints are reset unless the arguments carry "flush-constraints" set to false and
        // the list already exists. For example, refreshList with a non-null list passes false, so
        // the existing entries are kept.
        boolean resetConstraints = true;

        if (args != null) {
            constraint = args.getString("constraint");
            if (!args.getBoolean("flush-constraints", true) && constraintValues != null) {
                resetConstraints = false;
            }
        }
        DocumentLoader loader = new DocumentLoader(getContext());
        loader.setTableSpec(tableConfig);
        loader.setColorColumn(settings.getColorColumn(tableConfig.tableName));
        // The loader receives the shared constraintValues list itself, not a copy.
        loader.setConstraints(ensureConstraintList(resetConstraints));
        loader.setConstraint(constraint);
        // The filter and the text are captured when the loader is created, so any change to them
        // needs restartLoader to take effect.
        loader.setFilter(activeFilter);
        loader.setExtraConstraint(getExtraConstraint());

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (emptyView != null) {
            // An empty view shows for a null cursor or zero rows. INVISIBLE, rather than GONE,
            // keeps the layout from shifting.
            emptyView.setVisibility(data == null || data.getCount() <= 0
                    ? View.VISIBLE
                    : View.INVISIBLE);
        }
        // After a layout change, the adapter takes the new display columns and goods flag together
        // with the cursor. The flag is cleared so later loads only swap the cursor.
        // The cursor the loader hands again on start comes before onResume has reloaded the layout,
        // so only a cursor delivered while resumed takes the flag.
        if (layoutChanged && isResumed()) {
            layoutChanged = false;
            adapter.swapCursorWithLayout(data, tableConfig.displayColumns, tableConfig.goodsFlag);
        } else {
            adapter.swapCursor(data);
        }

        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
        // The scroll happens only once per request. When search text is present, the list also
        // scrolls by the header's measured height, so the first matching row sits at the top
        // instead of the header.
        if (scrollToTopPending) {
            scrollToTopPending = false;
            if (list != null) {
                list.scrollToPosition(0);
                if (headerView != null) {
                    if (filterText != null && filterText.length() > 0) {
                        list.scrollBy(0, headerView.getMeasuredHeight());
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> l) {
        // Drops the cursor the loader is about to release, so the adapter never reads a closed
        // cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The fab and the filter panel are hidden while selection mode is active.
        // onDestroyActionMode restores them unless isRemoving() holds.
        setFilterControlsHidden(true);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The base class adds no action items and handles none. Subclasses override these to
        // return true for their own menu.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (!isRemoving()) {
            setFilterControlsHidden(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // empty
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only changes to the filter box react. Typing switches the voice button to the clear
        // button, asks for a scroll to the top and restarts the loader with the new text.
        if (s == filterText.getText()) {
            boolean hasText = !TextUtils.isEmpty(s);
            int index = hasText ? 1 : 0;
            if (buttonSwitcher.getDisplayedChild() != index) {
                buttonSwitcher.setDisplayedChild(index);
            }
            scrollToTopPending = true;
            refreshList();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.filter_text: {
                // Leaving the filter box hides the keyboard, but only when the input method is
                // active for that view.
                if (!hasFocus) {
                    InputMethodManager inputMethods = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethods != null && inputMethods.isActive(v)) {
                        inputMethods.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab: {
                onFabClicked();
                break;
            }
            case R.id.voice_button: {
                startVoiceSearch();
                break;
            }
            case R.id.clear_button: {
                // Clearing the text goes through afterTextChanged, which restarts the loader
                // without a constraint.
                filterText.setText(null);
                break;
            }
            case R.id.filter_button: {
                showGroupFilters();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = true;
        switch (v.getId()) {
            case R.id.filter_button: {
                // A long press on the filter button clears both the filter and the search text. A
                // short press opens the group filter dialog.
                selectFilter(null);
                break;
            }
            default: {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Matches keys that start with "layout:" and end with "-" plus the lower-cased table name.
        // For example, table "Items" matches "layout:columns-items". While layoutChanged is
        // already set, further keys are ignored until a load clears it.
        if (!layoutChanged && key.startsWith("layout:")
                && key.endsWith("-" + getTableName().toLowerCase(Locale.US))) {
            layoutChanged = true;
            // When isResumed() is false, the reload is left to onResume, which checks layoutChanged.
            if (isResumed()) {
                reloadTableConfig();
            }
        }
    }

    /**
     * Returns true and shows a snackbar when data must be exchanged before a document is created.
     * A day limit of -1 turns that check off, and a send limit of -2 checks instead for any row in
     * dokumenty whose flag bits in mask 5 are all clear.
     */
    protected boolean isExchangeRequired() {
        int maxSendDays = settings.getMaxSendDays();
        int maxReceiveDays = settings.getMaxReceiveDays();
        if (maxSendDays > -1 || maxSendDays == -2 || maxReceiveDays > -1) {
            boolean sendExchangeRequired = false;
            if (maxSendDays > -1) {
                // The stored last_send value plus N days is compared with today. With N = 7 and a
                // value ten days old, the date falls three days before today, so a send is
                // required. A missing key becomes CURRENT_DATE and counts as not overdue.
                sendExchangeRequired = database.queryBoolean(
                    "SELECT ifnull(date((SELECT wartosc FROM admin WHERE klucz = ?), ?), CURRENT_DATE) < CURRENT_DATE",
                    "last_send", maxSendDays + " days");
            } else if (maxSendDays == -2) {
                sendExchangeRequired = database.queryBoolean(
                    "SELECT count(*) > 0 FROM dokumenty WHERE (flagi & ?) = 0", 5);
            }

            boolean receiveExchangeRequired = false;
            if (maxReceiveDays > -1) {
                receiveExchangeRequired = database.queryBoolean(
                    "SELECT ifnull(date((SELECT wartosc FROM admin WHERE klucz = ?), ?), CURRENT_DATE) < CURRENT_DATE",
                    "last_received", maxReceiveDays + " days");
            }

            if (sendExchangeRequired || receiveExchangeRequired) {
                int messageId = 0;
                // The message names both directions, only receive, or only send, depending on
                // which checks hit.
                if (receiveExchangeRequired & sendExchangeRequired) {
                    messageId = R.string.toast_exchange_required;
                } else if (!sendExchangeRequired) {
                    messageId = R.string.toast_exchange_receive_required;
                } else {
                    messageId = R.string.toast_exchange_send_required;
                }
                Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG).show();
                return true;
            }
        }

        // This count check also runs when the day checks found nothing. With a limit of 20, 20 or
        // more rows with the mask bits clear are enough to require a send.
        int maxSendDocuments = settings.getMaxSendDocuments();
        if (maxSendDocuments > 0) {
            if (database.queryBoolean("SELECT count(*) >= ? FROM dokumenty WHERE (flagi & ?) = 0",
                    maxSendDocuments, 5)) {
                Snackbar.make(rootView, R.string.toast_exchange_send_required, Snackbar.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    public void reloadTableConfig() {
        TableSpec tableSpec = documentRepository.getLayout(getTableName());
        // An unchanged layout returns early, with no reload and no header rebinding. layoutChanged
        // stays set until onLoadFinished clears it.
        if (tableSpec.equals(tableConfig)) {
            return;
        }
        tableConfig = tableSpec;
        String[] searchColumns = tableSpec.searchColumns;
        boolean useFilter = searchColumns != null && searchColumns.length > 0;
        ViewUtils.setEditable(filterText, useFilter);
        bindHeader(headerView, tableSpec);
        refreshList();
    }

    public void refreshList() {
        // A null list asks for a reset, and an existing list is kept as it is.
        restartLoader(constraintValues == null);
    }

    public void restartLoader(boolean resetConstraints) {
        // LoaderManager.restartLoader discards the current loader and calls onCreateLoader with
        // these arguments. The progress view stays up until onLoadFinished.
        progressView.setVisibility(View.VISIBLE);

        Bundle args = new Bundle(2);
        args.putString("constraint", ViewUtils.getText(filterText));
        args.putBoolean("flush-constraints", resetConstraints);
        getLoaderManager().restartLoader(0, args, this);
    }

    private void printDocuments(long[] ids, DocumentType type, PrintType target, int copies) {
        // Documents that cannot be read, or that the target does not support, are skipped one by
        // one. The user is told if any were dropped.
        if (ids == null || ids.length == 0 || target == null) {
            return;
        }
        ArrayList<TransactionDocument> documents = new ArrayList<>(ids.length);

        for (long id : ids) {
            TransactionDocument document = database.getDocumentByRowId(id);
            if (document == null) {
                continue;
            }

            PrintType selectedTarget = target;
            // A fiscal target is checked as MAIN when the configured fiscal protocol is the one
            // tested here and the profile option next to it is on. Only the support check uses
            // this redirected target; the analytics bundle and the intents carry the target passed
            // in.
            if (selectedTarget == PrintType.FISCAL) {
                FiscalSettings fiscalSettings = documentRepository.getFiscalSettings();
                if (fiscalSettings.protocol == FiscalProtocol.POSNET_ONLINE
                        && settings.isUsePosnetSuperForm()) {
                    selectedTarget = PrintType.MAIN;
                }
            }
            if (!selectedTarget.isPrintableSupported(document)) {
                continue;
            }
            // Items are loaded only for value types and payments only for cash types. Links are
            // always loaded, and the totals are recalculated before the document is queued.
            if (document.docType.isValueType()) {
                database.loadDocumentItems(document);
            }
            if (document.docType.isCashType()) {
                database.loadDocumentPayments(document);
            }
            database.loadDocumentLinks(document);
            document.recalculateTotals(settings);
            documents.add(document);
        }

        // With three ids and one missing row, the partial-print snackbar shows and the other two
        // are still printed.
        if (documents.size() != ids.length) {
            Snackbar.make(rootView, R.string.toast_document_print_partial, Snackbar.LENGTH_LONG).show();
        }
        if (documents.isEmpty()) {
            return;
        }
        final String PRINTING_TAG = "fragment:printing-service";
        FragmentManager fm = getChildFragmentManager();

        // A single headless PrintingFragment with the callback is kept as a child. Any exception
        // from its commit is swallowed, and the print intents are still sent.
        if (fm.findFragmentByTag(PRINTING_TAG) == null) {
            PrintingFragment printingFragment = new PrintingFragment();
            printingFragment.setCallback(this);
            try {
                fm.beginTransaction().add(printingFragment, PRINTING_TAG).commit();
            } catch (Exception ex) {
                // ignore
            }
        }
        Bundle reportBundle = new Bundle(5);
        reportBundle.putString("printer_type", String.valueOf(target));

        // Only MAIN, PDF and FISCAL add interface details. Other targets report just the type and
        // the copies.
        switch (target) {
            case MAIN:
            case PDF: {
                PrinterSettings mainPrinterSettings = documentRepository.getPrinterSettings();
                reportBundle.putString("printer_interface", String.valueOf(mainPrinterSettings.interfaceType));
                reportBundle.putString("printer_model", String.valueOf(mainPrinterSettings.model));
                break;
            }
            case FISCAL: {
                FiscalSettings fiscalSettings = documentRepository.getFiscalSettings();
                reportBundle.putString("printer_interface", String.valueOf(fiscalSettings.interfaceType));
                reportBundle.putString("printer_protocol", String.valueOf(fiscalSettings.protocol));
                break;
            }
        }
        reportBundle.putInt("copies", copies);

        for (TransactionDocument document : documents) {
            // Each document gets its own copy of the bundle, so one document's type is never
            // carried into the next event.
            Bundle msgData = new Bundle(reportBundle);
            msgData.putString("document_type", String.valueOf(document.docType));

            Analytics.getInstance().logEvent("document_print", msgData);

            // One service start per document, with the document id as the job title.
            Intent dataIntent = new Intent("esale.intent.action.printer.PRINT", null, getContext(), PrintingService.class);
            dataIntent.putExtra("esale.intent.extra.PRINTOUT_TYPE", type)
                    .putExtra("esale.intent.extra.PRINTER_TYPE", target)
                    .putExtra("esale.intent.extra.JOB_TITLE", document.id)
                    .putExtra("esale.intent.extra.COPIES", copies)
                    .putExtra("esale.intent.extra.PRINTABLE", document);
            getContext().startService(dataIntent);
        }
    }

    @Override
    public void onPrintingFinished() {
        if (resumePrint) {
            showPrintDialog(pendingIds, showPrinterWarning);
        }
    }

    @Override
    public void scrollToTop() {
        if (list != null) {
            list.scrollToPosition(0);
        }
    }

    protected boolean isCreationLocked() {
        // Bit 1 of the admin value under lock_type blocks document creation.
        if ((database.queryInt("SELECT wartosc FROM admin WHERE klucz = ?", "lock_type") & 1) != 0) {
            Snackbar.make(rootView, R.string.toast_document_creation_locked, Snackbar.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    private void setFilterControlsHidden(boolean hidden) {
        // Both halves check hasFab and hasFilterPanel, so a fragment without either one leaves
        // those views untouched.
        if (hidden) {
            if (fab != null && hasFab()) {
                fab.hide();
            }
            if (hasFilterPanel()) {
                ViewAnimator.collapse(filterPanel);
            }
        } else {
            if (fab != null && hasFab()) {
                fab.show();
            }
            if (hasFilterPanel()) {
                ViewAnimator.expand(filterPanel);
            }
        }
    }

    protected void selectFilter(SqlCondition sqlFilter) {
        applyFilter(sqlFilter, false);
    }

    protected void applyFilter(SqlCondition sqlFilter, boolean addRecentFilter) {
        if (sqlFilter != null) {
            // Filters without a column, or equal to the current one, are ignored. When
            // addRecentFilter is set, the filter moves to the front of the recents: applying B to
            // [A, B, C] gives [B, A, C], and an eleventh entry pushes out the oldest.
            if (sqlFilter.column != null && !sqlFilter.equals(activeFilter)) {
                activeFilter = sqlFilter;
                scrollToTopPending = true;
                refreshList();
                if (addRecentFilter) {
                    recentFilters.remove(sqlFilter);
                    recentFilters.add(0, sqlFilter);
                    if (recentFilters.size() > 10) {
                        recentFilters.remove(recentFilters.size() - 1);
                    }
                    recentFiltersChanged = true;
                }
                filterButton.setActivated(true);
            }
        } else if (activeFilter != null || !TextUtils.isEmpty(filterText.getText())) {
            activeFilter = null;
            filterText.setText(null);
            filterButton.setActivated(false);
        }
    }

    protected ArrayList<String> getConstraints() {
        // A null list is created and cleared. An existing list is returned with its current
        // contents.
        return ensureConstraintList(constraintValues == null);
    }

    protected ArrayList<String> ensureConstraintList(boolean clearContents) {
        if (constraintValues == null) {
            constraintValues = new ArrayList<>(6);
        }
        if (clearContents) {
            constraintValues.clear();
        }
        return constraintValues;
    }

    /**
     * The tag check keeps a second voice dialog from opening while one is already showing.
     */
    private void startVoiceSearch() {
        final String TAG_VOICE_SEARCH = "dialog:voiceSearch";
        if (getChildFragmentManager().findFragmentByTag(TAG_VOICE_SEARCH) != null) {
            return;
        }
        // Without the microphone permission, the permission is requested instead. onRequestPermissionsResult resumes the
        // search once it is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        Analytics.getInstance().logEvent("filter_voice", null);

        VoiceSearchDialog voiceSearchDialog = new VoiceSearchDialog();
        voiceSearchDialog.setCanceledOnTouchOutside(true);
        // With partial results on, deliverResults can run several times, each time replacing the
        // filter text.
        voiceSearchDialog.setPartialResults(true);
        voiceSearchDialog.show(getChildFragmentManager(), TAG_VOICE_SEARCH);
    }

    private void startDocumentTransaction(final long templateId, final DocumentType type, final int priceNum, final boolean delete) {
        // The request code matches case 1 in onActivityResult, which reports the stored documents
        // and may offer printing.
        final int DOC_REQUEST_CODE = 1;
        Intent intent = new Intent(getContext(), TransactionActivity.class);
        intent.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", type)
                .putExtra("com.mayer.esale3.extra.TEMPLATE_ID", templateId)
                .putExtra("com.mayer.esale3.extra.TEMPLATE_PRICE_NUM", priceNum)
                .putExtra("com.mayer.esale3.extra.TEMPLATE_REMOVE", delete);
        startActivityForResult(intent, DOC_REQUEST_CODE);
    }

    protected void startRealization(long id) {
        // Long.MIN_VALUE marks "no document" and is ignored without a message.
        if (id == Long.MIN_VALUE) {
            return;
        }
        DocumentType type = database.getDocumentType(id);
        // The checks run in order: type, then creation lock, then exchange. The first one that
        // fails shows its own snackbar and stops.
        if (type != DocumentType.ZA) {
            Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (isCreationLocked()) {
            return;
        }
        if (isExchangeRequired()) {
            return;
        }

        Bundle args = new Bundle(1);
        args.putLong("id", id);

        RealizationDialog realizationDialog = new RealizationDialog();
        realizationDialog.setArguments(args);
        realizationDialog.show(getChildFragmentManager(), "dialog:realize");
    }

    private void bindHeader(View header, TableSpec tableSpec) {
        final MultiTextView text = (MultiTextView)header.findViewById(R.id.text);
        final View imageLarge = header.findViewById(R.id.image_large);
        final View image = header.findViewById(R.id.image);

        ColumnLookup lookup = new ColumnLookup(getContext());
        final String[] labels = tableSpec.displayColumns;
        final String table = tableSpec.tableName;
        // Changes are suspended while the labels are set, so the view updates once at the end.
        text.setSuspendChanges(true);

        final int visibleTextViews = text.getTextCount();
        // Each text slot shows a label when the layout has a non-null column at that index. With
        // four slots and columns [a, null, c], slots 0 and 2 are shown and slots 1 and 3 are
        // hidden.
        for (int i = 0; i < visibleTextViews; ++i) {
            boolean p = (i < labels.length && labels[i] != null);
            if (p) {
                final String label = lookup.getLabel(table, labels[i]);
                text.setText(label, i);
                text.setTextVisible(true, i);
            } else {
                text.setTextVisible(false, i);
            }
        }
        text.setSuspendChanges(false);

        // goodsFlag 1 shows the small image. Flag 2 shows the large image, but only on screens at
        // least 960dp wide. Any other value hides both.
        switch (tableSpec.goodsFlag) {
            case 1: {
                image.setVisibility(View.VISIBLE);
                imageLarge.setVisibility(View.GONE);
                break;
            }
            case 2: {
                image.setVisibility(View.GONE);
                imageLarge.setVisibility(getResources().getConfiguration().screenWidthDp >= 960
                        ? View.VISIBLE
                        : View.GONE);
                break;
            }
            default: {
                image.setVisibility(View.GONE);
                imageLarge.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void showRecentFilters() {
        final String TAG_RECENT_FILTERS = "dialog:recentFilters";
        if (getChildFragmentManager().findFragmentByTag(TAG_RECENT_FILTERS) != null) {
            return;
        }
        // An empty history shows a message instead of an empty dialog. The list content itself is
        // set in configureDialog.
        if (recentFilters.isEmpty()) {
            Snackbar.make(rootView, R.string.toast_no_filters, Snackbar.LENGTH_LONG).show();
            return;
        }
        ListDialog listDialog = new ListDialog();
        listDialog.show(getChildFragmentManager(), TAG_RECENT_FILTERS);
    }

    private void showPredefinedFilters() {
        final String TAG_PREDEFINED_FILTERS = "dialog:predefinedFilters";
        if (getChildFragmentManager().findFragmentByTag(TAG_PREDEFINED_FILTERS) != null) {
            return;
        }
        ListDialog listDialog = new ListDialog();
        listDialog.show(getChildFragmentManager(), TAG_PREDEFINED_FILTERS);
    }

    private void showFilterDialog() {
        final String TAG_FILTER = "dialog:filter";
        if (getChildFragmentManager().findFragmentByTag(TAG_FILTER) != null) {
            return;
        }
        FilterDialog filterDialog = new FilterDialog();
        filterDialog.show(getChildFragmentManager(), TAG_FILTER);
    }

    protected void showPrintDialog(long[] ids, boolean printWarning) {
        if (ids == null || ids.length == 0) {
            return;
        }
        // When no printer of any kind is configured, nothing opens. The snackbar appears only on
        // the warning path.
        if (!documentRepository.isInterfaceSet(PrintType.MAIN)
                && !documentRepository.isInterfaceSet(PrintType.FISCAL)
                && !documentRepository.isInterfaceSet(PrintType.PDF)) {
            if (printWarning) {
                Snackbar.make(rootView, R.string.toast_no_printer, Snackbar.LENGTH_LONG).show();
            }
            return;
        }
        if (!LicenseManager.getInstance().hasFeature(65536)) {
            Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }
        Bundle args = new Bundle(1);
        args.putLongArray("ids", ids);

        PrintParamsDialog printDialog = new PrintParamsDialog();
        printDialog.setArguments(args);
        // Fiscal reprints are blocked only on the warning path. onActivityResult passes false, so documents that
        // were just stored can always be printed fiscally.
        printDialog.blockFiscalReprint = printWarning && settings.isBlockFiscalReprint();
        // Kept so that onPrintingFinished can reopen the same dialog after printing.
        pendingIds = ids;
        showPrinterWarning = printWarning;

        // For a single FK document, the preferred printout types come from the settings. KP is
        // dropped when the cash amount is zero or less, and the first one or two remaining types
        // are offered.
        if (ids.length == 1 && database.getDocumentType(ids[0]) == DocumentType.FK) {
            ArrayList<DocumentType> preferredTypes = settings.getPrintoutTypesFk();
            TransactionDocument document = database.getDocumentByRowId(ids[0]);
            if (document.cashAmount <= 0.0) {
                preferredTypes.remove(DocumentType.KP);
            }
            if (preferredTypes.size() > 0) {
                printDialog.setPrintoutTypes(DocumentType.FK,
                    preferredTypes.get(0),
                    preferredTypes.size() > 1 ? preferredTypes.get(1) : null);
            }
        }
        // Counts how many of the three printer kinds are configured, from zero to three.
        int availablePrinters = 0;
        if (documentRepository.isInterfaceSet(PrintType.MAIN)) {
            availablePrinters++;
        }
        if (documentRepository.isInterfaceSet(PrintType.FISCAL)) {
            availablePrinters++;
        }
        if (documentRepository.isInterfaceSet(PrintType.PDF)) {
            availablePrinters++;
        }
        // Decides whether the print dialog comes back once printing has finished
        resumePrint = false;
        // Setting 1 resumes when more than one printout type is offered, and otherwise falls
        // through to the printer test. Setting 2 resumes only when more than one printer is
        // configured. Setting -1 always resumes, and any other value never does. For example,
        // setting 1 with one type and two printers resumes.
        switch (settings.getLoopPrinting()) {
            case 1: {
                resumePrint = printDialog.getPrintoutTypeCount() > 1;
                // no break;
            }
            case 2: {
                resumePrint = resumePrint || availablePrinters > 1;
                break;
            }
            case -1: {
                resumePrint = true;
                break;
            }
        }
        printDialog.show(getChildFragmentManager(), "dialog:printParams");
    }

    private void showGroupFilters() {
        final String TAG_GROUP_FILTERS = "dialog:groupFilters";
        if (getChildFragmentManager().findFragmentByTag(TAG_GROUP_FILTERS) != null) {
            return;
        }
        if (TextUtils.isEmpty(tableConfig.groupColumn)) {
            Snackbar.make(rootView, R.string.toast_no_group_field, Snackbar.LENGTH_LONG).show();
            return;
        }
        String whereClause = null;
        ArrayList<String> constraints = getConstraints();
        // Each constraint is wrapped in parentheses and joined with AND. For example, ["a = 1", "b
        // > 2"] becomes "(a = 1) AND (b > 2)".
        if (constraints != null && !constraints.isEmpty()) {
            StringBuilder builder = new StringBuilder(120);
            Iterator<String> it = constraints.iterator();
            while (it.hasNext()) {
                builder.append('(').append(it.next()).append(')');
                if (it.hasNext()) {
                    builder.append(" AND ");
                }
            }
            whereClause = builder.toString();
        }
        // Distinct group values are read from the table name plus "_list". The subclass's extra
        // constraint is applied, just as it is in the loader.
        ArrayList<String> groupValues = database.queryDistinctValues(getTableName() + "_list",
            tableConfig.groupColumn, whereClause, true, getExtraConstraint());
        // No values means nothing to choose from, so a message replaces the dialog.
        if (groupValues.isEmpty()) {
            Snackbar.make(rootView, R.string.toast_no_filters, Snackbar.LENGTH_LONG).show();
            return;
        }
        Bundle args = new Bundle(1);
        args.putStringArrayList("groups", groupValues);

        ListDialog listDialog = new ListDialog();
        listDialog.setArguments(args);
        listDialog.show(getChildFragmentManager(), TAG_GROUP_FILTERS);
    }

    public void onFabClicked() {

    }

    /**
     * Returns null in this base class. When a subclass returns a value, it reaches both
     * onCreateLoader and showGroupFilters, so the list and the group choices stay consistent.
     */
    protected String getExtraConstraint() {
        return null;
    }

    protected SqlCondition[] getPredefinedFilters() {
        return null;
    }

    protected boolean showRecoveryIfNeeded() {
        // The recovery file lives under the app's files directory, named after the database with a
        // .bin extension. The method returns true only when the confirm dialog was shown.
        File file = new File(getContext().getFilesDir(), "recovery/"
            + CompanyNames.withExtension(database.getDatabaseName(), ".bin"));
        if (!file.exists()) {
            return false;
        }
        Bundle args = new Bundle(1);
        args.putSerializable("file", file);

        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setArguments(args);
        confirmDialog.show(getChildFragmentManager(), "dialog:recovery");
        return true;
    }

    @Override
    public boolean canSelectItem(RecyclerView list, RecyclerView.ViewHolder holder, int position) {
        return selectionHelper.handleItemSelection(holder, position);
    }

    protected boolean hasFab() {
        return false;
    }

    protected boolean hasFilterPanel() {
        return true;
    }

    protected abstract String getTableName();

    @Override
    public void deliverResults(ArrayList<String> results, float[] confidence, boolean partial) {
        // An empty result list is ignored. Otherwise the first result replaces the filter text,
        // which restarts the loader, and is selected so the next input overwrites it.
        if (results == null || results.isEmpty()) {
            return;
        }
        filterText.setText(results.get(0));
        filterText.selectAll();
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int result) {
        switch (dialog.getTag()) {
            case "dialog:printParams": {
                // The dialog values are read before it is
                // dismissed, and selection mode is ended before printing starts.
                if (result != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }
                final Bundle args = dialog.getArguments();

                long[] ids = args.getLongArray("ids");

                PrintParamsDialog printDialog = (PrintParamsDialog)dialog;
                DocumentType docType = printDialog.getPrintoutType();
                PrintType selectedType = printDialog.getPrinterType();
                int copies = printDialog.getCopies();

                dialog.dismiss();

                ActionMode mode = selectionHelper.getActionMode();
                if (mode != null) {
                    mode.finish();
                }
                printDocuments(ids, docType, selectedType, copies);
                break;
            }
            case "dialog:filter": {
                FilterDialog filterDialog = (FilterDialog)dialog;

                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // A confirmed filter also goes into the recent list, unlike filters picked
                        // from the recent or predefined dialogs.
                        SqlCondition sql = filterDialog.getFilter();
                        dialog.dismiss();
                        applyFilter(sql, true);
                        Bundle reportBundle = new Bundle(5);
                        reportBundle.putString("table", sql.table);
                        reportBundle.putString("column", sql.column);
                        reportBundle.putString("expression", sql.value);
                        reportBundle.putInt("type", sql.valueKind);
                        reportBundle.putInt("mode", sql.operator);
                        Analytics.getInstance().logEvent("filter_new", reportBundle);
                        break;
                    }
                    default: {
                        dialog.dismiss();
                        break;
                    }
                }
                break;
            }
            case "dialog:realize": {
                if (result != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }
                // The dialog values are read before it is dismissed. Selection mode is ended
                // before the transaction activity starts.
                RealizationDialog dialogFragment = (RealizationDialog)dialog;
                DocumentType realizationType = dialogFragment.getSelectedRealizationType();
                long templateId = dialogFragment.getDocumentId();
                int priceNum = dialogFragment.getSelectedPriceNumber();
                boolean delete = dialogFragment.isDocumentRemoval();

                dialog.dismiss();

                ActionMode mode = selectionHelper.getActionMode();
                if (mode != null) {
                    mode.finish();
                }

                Bundle reportBundle = new Bundle(5);
                reportBundle.putString("document_type", String.valueOf(realizationType));
                reportBundle.putBoolean("auto_removal", delete);
                Analytics.getInstance().logEvent("document_realization", reportBundle);

                startDocumentTransaction(templateId, realizationType, priceNum, delete);
                break;
            }
            case "dialog:recovery": {
                // Declining recovery clears the new flags, the reservations and the status data,
                // then deletes the recovery file. The removed message always reports one document.
                if (result != DialogInterface.BUTTON_POSITIVE) {
                    database.clearNewFlags();
                    database.resetStockReservations();
                    database.resetReceivableReservations();
                    database.clearProductStatus();
                    database.clearReceivableStatus();

                    dialog.dismiss();

                    Bundle args = dialog.getArguments();
                    File file = (File)args.getSerializable("file");
                    if (file != null) {
                        boolean success = file.delete();
                        if (success) {
                            final int deletedCount = 1;
                            Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_documents_removed,
                                deletedCount, deletedCount), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                dialog.dismiss();

                // Uses the same request code as startDocumentTransaction, so the result comes back
                // through onActivityResult like any stored document.
                final int DOC_REQUEST_CODE = 1;
                Analytics.getInstance().logEvent("document_recovery", null);

                Intent intent = new Intent(getContext(), TransactionActivity.class);
                intent.putExtra("com.mayer.esale3.extra.DOCUMENT_RECOVERY", true);
                startActivityForResult(intent, DOC_REQUEST_CODE);
                break;
            }
        }
    }

    @Override
    public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int result, long id) {
        switch (dialog.getTag()) {
            case "dialog:recentFilters": {
                dialog.dismiss();
                // Picking a recent filter only applies it and leaves the recent list's order
                // unchanged.
                SqlCondition sql = (SqlCondition)parent.getItemAtPosition(result);
                selectFilter(sql);

                Bundle reportBundle = new Bundle(5);
                reportBundle.putString("table", sql.table);
                reportBundle.putString("column", sql.column);
                reportBundle.putString("expression", sql.value);
                reportBundle.putInt("type", sql.valueKind);
                reportBundle.putInt("mode", sql.operator);
                Analytics.getInstance().logEvent("filter_recent", reportBundle);
                break;
            }
            case "dialog:predefinedFilters": {
                dialog.dismiss();
                // Predefined filters are applied without being added to the recent list.
                SqlCondition sql = (SqlCondition)parent.getItemAtPosition(result);
                selectFilter(sql);

                Bundle reportBundle = new Bundle(5);
                reportBundle.putString("table", sql.table);
                reportBundle.putString("column", sql.column);
                reportBundle.putString("expression", sql.value);
                reportBundle.putInt("type", sql.valueKind);
                reportBundle.putInt("mode", sql.operator);
                Analytics.getInstance().logEvent("filter_predefined", reportBundle);
                break;
            }
            case "dialog:groupFilters": {
                dialog.dismiss();
                String groupName = (String)parent.getItemAtPosition(result);
                // The group filter is built from the table name, the group column and the chosen
                // value, and is applied without being added to the recent list.
                SqlCondition filter = new SqlCondition(getTableName(), tableConfig.groupColumn,
                    groupName, 3, 0);
                selectFilter(filter);

                Bundle reportBundle = new Bundle(2);
                reportBundle.putString("table", tableConfig.tableName);
                reportBundle.putString("column", tableConfig.groupColumn);
                Analytics.getInstance().logEvent("filter_group", reportBundle);
                break;
            }
            default: {
                break;
            }
        }
    }
}
