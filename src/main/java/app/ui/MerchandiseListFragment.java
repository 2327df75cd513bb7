/*
 * Shows the merchandise list from the towary table and lets a tap start a quick document for one
 * client fixed in onCreate, or open item details when no document types are enabled. onCreate
 * resolves clientId from settings and narrows documentTypes. The flow runs onItemClick, then
 * openTransactionFlow, then an optional "dialog:info" ConfirmDialog handled by onDialogClosed,
 * then openTransaction, which starts TransactionActivity directly or shows a "dialog:transaction"
 * ListDialog finished in onListItemClick. Three filter flags are saved with the instance state,
 * toggled from the options menu and turned into SQL constraints in ensureConstraintList.
 */
package app.ui;

import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.DocumentTypeAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import content.DocumentLoader;

import data.DocumentType;
import data.SqlCondition;
import data.sources.MerchandiseCursorSource;

import dialogs.ConfirmDialog;
import dialogs.ListDialog;

import fragments.BaseListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.util.Analytics;
import app.util.DialogHelper;
import app.util.LicenseManager;

/**
 * Fragment pozwala wyświetlić listę towarów.
 * <p/>
 */

public final class MerchandiseListFragment extends BaseListFragment {

    /**
     * Document types offered for quick creation, set in onCreate and only read afterwards. An
     * empty list makes taps open details, and exactly one entry skips the type picker.
     */
    private ArrayList<DocumentType> documentTypes;
    /**
     * Client id as text, used for the intent extras and as a SQL parameter. It stays null when
     * onCreate finds no matching recipient, and openTransactionFlow then shows a snackbar.
     */
    private String clientId = null;
    /**
     * List filters toggled from the options menu, kept across recreation through the saved state,
     * and applied as constraints by ensureConstraintList.
     */
    private boolean availableFilter, turnoverFilter, disposedFilter;


    /**
     * Runs the checks needed before a document can be started for the tapped row and stops at the
     * first failure. Checks on client role and merchandise type query the database and show a
     * snackbar. Only when every check passes does it look up the merchandise id and the optional
     * extra text.
     */
    private void openTransactionFlow(long rowId) {

        // Long.MIN_VALUE is treated as "no row" and ends the flow silently.
        if (rowId == Long.MIN_VALUE) {

            return;
        }

        // Later steps show dialogs and start activities, so the flow runs only while the fragment
        // is resumed.
        if (!isResumed()) {

            return;
        }

        // nie otwieramy ponownie, gdy asystent jest już wyświetlony

        if (getChildFragmentManager().findFragmentByTag("dialog:transaction") != null) {

            return;
        }

        // When showRecoveryIfNeeded returns true, the flow ends here.
        if (showRecoveryIfNeeded()) {

            return;
        }

        // sprawdza czy klient jest wybrany

        if (clientId == null) {

            Snackbar.make(rootView, R.string.toast_client_not_found, Snackbar.LENGTH_LONG).show();

            return;
        }

        // sprawdza, czy klient ma rolę odbiorcy

        if (!database.queryBoolean("SELECT (rola & ?1) = ?1 FROM klienci WHERE Id = ?2", 1, clientId)) {

            // Reached when bit 1 of rola is not set for the client, for example rola 2 (2 & 1 =
            // 0). Rola 3 passes because 3 & 1 = 1.
            Snackbar.make(rootView, R.string.toast_client_role_recipient, Snackbar.LENGTH_LONG).show();

            return;
        }

        // sprawdza czy towar jest towarem lub usługą

        if (!database.queryBoolean("SELECT (typ<2) FROM towary WHERE rowid = ?1", rowId)) {

            // Only typ values below 2 continue, for example 0 or 1. Typ 2 or higher stops here.
            Snackbar.make(rootView, R.string.toast_merchandise_type_ware_or_service, Snackbar.LENGTH_LONG).show();

            return;
        }

        if (isCreationLocked()) {

            return;
        }


        if (isExchangeRequired()) {
            return;
        }


        if (documentTypes.isEmpty()) {

            Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();

            return;
        }

        // pobieramy ID towaru i ew. dane dodatkowe

        String merchandiseId, extraInfo = null;
        // A null or empty column setting skips the lookup, so extraInfo stays null.
        String column = settings.getMerchMessageField();

        if (!TextUtils.isEmpty(column)) {

            try {

                // A column name cannot be a bound parameter, so it is formatted into the text.
                // Locale.US keeps the %d digits plain ASCII.
                String query = String.format(Locale.US, "SELECT %s FROM towary WHERE rowid = %d", column, rowId);
                extraInfo = database.queryString(query);
            } catch (RuntimeException e) {
                // Any runtime failure, such as an unknown column, leaves extraInfo null, and the
                // document then opens without the info dialog.
                e.printStackTrace();
            }
        }

        // Pobranie ID towaru

        merchandiseId = database.queryString("SELECT id FROM towary WHERE rowid = ?", rowId);

        // dla pustych danych dodatkowych nie wyświetlamy informacji

        if (TextUtils.isEmpty(extraInfo)) {

            // Empty or missing extra text goes straight to the document. Otherwise the info dialog
            // is shown first.
            openTransaction(merchandiseId);
        } else {

            // wyświetlamy dialog z informacją

            Bundle bundle = new Bundle(2);
            // configureDialog reads extraInfo for the message, and onDialogClosed reads
            // merchandiseId to continue the flow.
            bundle.putString("merchandiseId", merchandiseId);
            bundle.putString("extraInfo", extraInfo);

            ConfirmDialog infoDialog = new ConfirmDialog();
            infoDialog.setArguments(bundle);
            // This tag routes the dialog in configureDialog and onDialogClosed.
            infoDialog.show(getChildFragmentManager(), "dialog:info");
        }
    }

    /**
     * Starts the document for the merchandise. With exactly one enabled type, TransactionActivity
     * opens at once with that type, the client and the merchandise id. With more types, a picker
     * dialog lets onListItemClick start the same activity with the chosen type.
     */
    private void openTransaction(String merchandiseId) {

        // With a single type no choice is needed.
        if (documentTypes.size() == 1) {

            // otwieramy dokument odrazu

            Intent intent = new Intent(getActivity(), TransactionActivity.class);
            intent.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", documentTypes.get(0))
                    .putExtra("com.mayer.esale3.extra.ENTITY_ID", clientId).putExtra("com.mayer.esale3.extra.MERCHANDISEID_ID", merchandiseId);
            startActivityForResult(intent, 1);
        } else {

            // wyświetlamy asystenta

            Bundle bundle = new Bundle(2);
            bundle.putString("merchandiseId", merchandiseId);
            // ArrayList is Serializable, which lets configureDialog read the list back from the
            // arguments to build the picker's adapter.
            bundle.putSerializable("types", documentTypes);

            ListDialog listDialog = new ListDialog();
            listDialog.setArguments(bundle);
            // This tag is the one openTransactionFlow checks, so another tap while the picker is
            // open does nothing.
            listDialog.show(getChildFragmentManager(), "dialog:transaction");
        }
    }

    /**
     * Opens DetailsActivity for one row and passes both the rowid and the merchandise id looked up
     * from it. The DISABLE_PICKER flag is set to true.
     */
    private void openDetails(long rowId) {

        if (rowId == Long.MIN_VALUE) {

            return;
        }


        if (!isResumed()) {

            return;
        }

        // Same rowid-to-id lookup as openTransactionFlow.
        String merchandiseId = database.queryString("SELECT id FROM towary WHERE rowid = ?", rowId);
        Bundle bundle = new Bundle(1);
        bundle.putLong("esale:ID", rowId);
        bundle.putString("esale:MERCHANDISE_ID", merchandiseId);
        bundle.putBoolean("esale:DISABLE_PICKER", true);

        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.extra.DETAILS", 6);
        intent.putExtra("com.mayer.esale3.extra.DATA", bundle);
        startActivity(intent);
    }

    /**
     * The details action acts on adapter.getSelectedId, so it is shown only when exactly one row
     * is selected.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        super.onPrepareActionMode(mode, menu);
        int count = adapter.getSelectedCount();
        boolean enabled = count == 1;
        menu.findItem(R.id.menu_item_details).setVisible(enabled);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Saved filter flags are restored before super.onCreate runs, so they are already set when
        // it does. They use the same keys as onSaveInstanceState.
        if (savedInstanceState != null) {
            availableFilter = savedInstanceState.getBoolean("esale:avail-merch-filter");
            turnoverFilter = savedInstanceState.getBoolean("esale:turnover-merch-filter");
            disposedFilter = savedInstanceState.getBoolean("esale:disposed-merch-filter");
        }

        super.onCreate(savedInstanceState);

        // pobieramy ID aktualnego klienta

        String filter = settings.getMerchandiseQuickDocumentClient().trim();

        // A leading '*' is dropped, so "*17" becomes "17" and "*ABC" becomes "ABC".
        if (filter.length() > 0 && filter.charAt(0) == '*') {

            filter = filter.substring(1);
        }

        int numericFilter;

        try {

            // Text that isn't a number, including an empty string, yields 0. For example "17"
            // gives 17 and a lookup by id, while "ABC" gives 0 and a lookup by skrot.
            numericFilter = Integer.parseInt(filter);
        } catch (NumberFormatException e) {
            numericFilter = 0;
        }

        int clientId;

        // With license type 66, the setting is ignored and the first client with role bit 1 is
        // taken.
        if (LicenseManager.getInstance().getLicenseType() == 66) {

            // wybieramy z bazy pierwszego odbiorcę

            clientId = database.queryInt("SELECT Id FROM klienci WHERE (rola & ?1) = ?1 LIMIT 1", 1);
        } else {

            if (numericFilter == 0) {

                // Text that isn't numeric, and also "0", matches the skrot column. In every branch
                // the client must have role bit 1.
                clientId = database.queryInt("SELECT Id FROM klienci WHERE (skrot = ?1) AND ((rola & ?2) = ?2)",
                        filter, 1);
            } else {

                clientId = database.queryInt("SELECT Id FROM klienci WHERE (id = ?1) AND ((rola & ?2) = ?2)",
                        filter, 1);
            }
        }

        // A result of 0 means no client was found, so the field stays null. The local variable
        // shadows the field, hence this.clientId.
        if (clientId != 0) {

            this.clientId = String.valueOf(clientId);
        }

        // Pobranie obsługiwanych typów dokumentów

        documentTypes = settings.getDocumentTypes();

        // Pozostawienie tylko włączonych typów dokumentów

        documentTypes.retainAll(settings.getMerchandiseQuickDocumentTypes());

        // Usunięcie dokumentów niewartościowych

        for (Iterator<DocumentType> iterator = documentTypes.iterator(); iterator.hasNext(); ) {
            // retainAll above kept only types present in both settings lists, in the order from
            // getDocumentTypes. This pass then drops types that aren't value types.
            DocumentType type = iterator.next();

            if (!type.isValueType()) {

                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            }
        }

        // Usunięcie dokumentów depozytowych

        for (Iterator<DocumentType> iterator = documentTypes.iterator(); iterator.hasNext(); ) {
            DocumentType type = iterator.next();

            // Deposit types are dropped as well. Whatever remains drives the branches in
            // onItemClick and openTransaction.
            if (type.isDepositType()) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.merchandise_menu, menu);
        // Check marks mirror the restored flags. The available filter has no license condition.
        menu.findItem(R.id.menu_item_show_available_merchandise).setChecked(availableFilter);

        // Ewaluacja licencji

        if (!LicenseManager.getInstance().hasFeature(512)) {

            // Without feature 512, the turnover item is both disabled and hidden. Otherwise it
            // shows the saved state.
            menu.findItem(R.id.menu_item_show_turnover_merchandise).setEnabled(false).setVisible(false);
        } else {

            menu.findItem(R.id.menu_item_show_turnover_merchandise).setChecked(turnoverFilter);
        }

        if (!LicenseManager.getInstance().hasFeature(128)) {

            // Same handling for the disposed item, based on feature 128.
            menu.findItem(R.id.menu_item_show_disposed_merchandise).setEnabled(false).setVisible(false);
        } else {

            menu.findItem(R.id.menu_item_show_disposed_merchandise).setChecked(disposedFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, parent, savedInstanceState);

        // tekst i ikona pustej listy

        emptyView.setText(R.string.empty_merchandise);
        // Places the icon above the empty-list text.
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_package_96dp, 0, 0);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_item_show_available_merchandise:
                Analytics.getInstance().logEvent("filter_avail_merchandise", null);
                // Each toggle inverts the item's current check mark, asks for a scroll to the top,
                // and restarts the loader. The restart makes ensureConstraintList rebuild the
                // constraints from the new flags.
                availableFilter = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(availableFilter);
                restartLoader(true);  // wykonujemy rekonfigurację ustawień filtrów
                return true;

            case R.id.menu_item_show_disposed_merchandise:
                Analytics.getInstance().logEvent("filter_disposed_merchandise", null);
                disposedFilter = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(disposedFilter);
                restartLoader(true);  // wykonujemy rekonfigurację ustawień filtrów
                return true;


            case R.id.menu_item_show_turnover_merchandise:
                Analytics.getInstance().logEvent("filter_turnover_merchandise", null);
                turnoverFilter = !item.isChecked();
                scrollToTopPending = true;
                item.setChecked(turnoverFilter);
                restartLoader(true);  // wykonujemy rekonfigurację ustawień filtrów
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {

        // Only a long press the selection helper consumed also marks the row.
        if (selectionHelper.handleLongClick(viewHolder)) {

            adapter.setMark(viewHolder.getItemId());

            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putBoolean("esale:avail-merch-filter", availableFilter);
        outState.putBoolean("esale:turnover-merch-filter", turnoverFilter);
        outState.putBoolean("esale:disposed-merch-filter", disposedFilter);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.menu_item_details) {

            // onPrepareActionMode shows this item only for a single selection, so getSelectedId
            // refers to that row.
            openDetails(adapter.getSelectedId());
            mode.finish();

            return true;
        }

        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {

        // A click the selection helper handles goes no further.
        if (selectionHelper.handleClick(viewHolder)) {

            return;
        }

        // The row is marked before opening details or a document.
        adapter.setMark(viewHolder.getItemId());

        // No enabled types means details. For example, one type asks for confirmation first, while
        // two or more go straight to the flow, where the type picker itself acts as the choice.
        if (documentTypes.isEmpty()) {

            // otwieramy szczegóły pozycji

            openDetails(viewHolder.getItemId());
        } else {

            if (documentTypes.size() == 1) {

                if (DialogHelper.showConfirmNegative(getActivity(), getString(R.string.title_question),
                        getString(R.string.message_document_create), getString(R.string.button_yes),
                        getString(R.string.button_no))) {

                    // Runs only when showConfirmNegative returns true.
                    openTransactionFlow(viewHolder.getItemId());
                }
            } else {

                openTransactionFlow(viewHolder.getItemId());
            }
        }
    }

    @Override
    public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {

        switch (dialog.getTag()) {

            case "dialog:transaction":

                dialog.dismiss();

                // Items come from the DocumentTypeAdapter built in configureDialog, so each one is
                // a DocumentType.
                DocumentType type = (DocumentType) parent.getItemAtPosition(position);
                // The merchandise id comes from the arguments set in openTransaction.
                String merchandiseId = dialog.getArguments().getString("merchandiseId");

                Intent intent = new Intent(getActivity(), TransactionActivity.class);
                intent.putExtra("com.mayer.esale3.extra.DOCUMENT_TYPE", type)
                        .putExtra("com.mayer.esale3.extra.ENTITY_ID", clientId).putExtra("com.mayer.esale3.extra.MERCHANDISEID_ID", merchandiseId);
                startActivityForResult(intent, 1);

                break;

            default:
                super.onListItemClick(dialog, parent, view, position, id);
        }

    }

    /**
     * Filter constraints are added only when clear is true. Otherwise the base list is returned
     * unchanged. For example, with the available and disposed flags on, "stan > 0" and "dyspozycja
     * > 0" are appended. "obroty" is the column produced by the join in getExtraConstraint.
     */
    @Override
    protected ArrayList<String> ensureConstraintList(boolean clear) {

        ArrayList<String> list =super.ensureConstraintList(clear);

        if (!clear) {

            return list;
        }

        if (availableFilter) {
            list.add("stan > 0");
        }

        if (turnoverFilter) {

            list.add("obroty");
        }

        if (disposedFilter) {

            list.add("dyspozycja > 0");
        }

        return list;
    }

    @Override
    public void configureDialog(DialogFragment dialog) {

        Bundle bundle;

        switch (dialog.getTag()) {

            case "dialog:transaction":
                bundle = dialog.getArguments();
                // Reads back the list stored in openTransaction. Each entry becomes a row in the
                // picker, and this fragment receives the choice through onListItemClick.
                ArrayList<DocumentType> documentTypes = (ArrayList<DocumentType>) bundle.getSerializable("types");
                DocumentTypeAdapter adapter = new DocumentTypeAdapter(R.layout.listitem_single, documentTypes, true);
                ListDialog listDialog = (ListDialog) dialog;
                listDialog.setTitle(R.string.title_select_doc_type);
                listDialog.setCanceledOnTouchOutside(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);

                break;

            case "dialog:info":
                bundle = dialog.getArguments();
                ConfirmDialog infoDialog = (ConfirmDialog) dialog;
                infoDialog.setTitle(R.string.title_info);
                // The message is the extra text openTransactionFlow read from the settings column.
                infoDialog.setMessage(bundle.getString("extraInfo"));
                infoDialog.setPositiveButton(R.string.button_ok);
                // Cancelling reports the positive button as well, so the document still opens.
                infoDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                infoDialog.setListener(this);

                break;

            default:

                super.configureDialog(dialog);
        }
    }

    @Override
    protected SqlCondition[] getPredefinedFilters() {

        // Four fixed predefined filters on towary columns, each labelled by a string resource. The
        // numeric arguments go to SqlCondition as written.
        SqlCondition[] conditions = new SqlCondition[4];
        conditions[0] = new SqlCondition("towary", "promocja", "1", 0, 1, R.string.filter_TOWARY_1);
        conditions[1] = new SqlCondition("towary", "cenat", "0", 2, 1, R.string.filter_TOWARY_2);
        conditions[2] = new SqlCondition("towary", "cena", "0", 0, 1, R.string.filter_TOWARY_3);
        conditions[3] = new SqlCondition("towary", "vatstawka", "0", 0, 1, R.string.filter_TOWARY_4);

        return conditions;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        super.onCreateActionMode(mode, menu);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.merchandise_context_menu, menu);

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Assumes the base loader is a DocumentLoader and points it at the merchandise data
        // source.
        DocumentLoader loader = (DocumentLoader) super.onCreateLoader(id, args);
        loader.setSource(new MerchandiseCursorSource(getActivity()));

        return loader;
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {

        // For the info dialog, the button in which is not checked, so closing it always continues
        // to openTransaction with the stored merchandise id.
        switch (dialog.getTag()) {

            case "dialog:info":
                dialog.dismiss();
                Bundle bundle = dialog.getArguments();
                openTransaction(bundle.getString("merchandiseId"));

                break;

            default:
                super.onDialogClosed(dialog, which);
        }
    }

    @Override
    protected String getExtraConstraint() {

        // dołączenie informacji o obrotach towaru
        return " LEFT JOIN (SELECT idtowaru, CAST(COUNT(*)>0 AS BOOLEAN) as obroty FROM historia GROUP BY idtowaru) as o ON towary_list.id = o.idtowaru";
    }

    @Override
    protected String getTableName() {
        // Base table for the list queries and the predefined filters.
        return "towary";
    }
}
