/*
 * Lists the rozrachunki rows of one client, optionally together with its payer, and prints them.
 * onCreate reads clientId and payerId from the arguments, and ensureConstraintList turns them into
 * a SQL filter for the base list. The print menu item leads to showPrintDialog, which checks the
 * printer interfaces, a license feature and the row count before it opens a PrintParamsDialog
 * carrying the client's klienci rowid. When that dialog closes with OK, onDialogClosed passes its
 * printer type and copy count to startPrintJob. startPrintJob makes sure a PrintingFragment is
 * attached and starts PrintingService with a PrintableAccountList.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.util.Analytics;
import app.util.LicenseManager;

import com.mayer.esale3.R;

import dialogs.PrintParamsDialog;

import fragments.BaseListFragment;

import java.util.ArrayList;

import print.PrintType;
import print.PrintingFragment;
import print.PrintingService;
import print.accounts.PrintableAccountList;

public final class ClientAccountsFragment extends BaseListFragment {

    /**
     * Both ids come from the fragment arguments. A null payerId, or one equal to clientId, limits
     * the list to the client's own rows.
     */
    private String clientId;
    private String payerId;

    @Override protected boolean hasFilterPanel() { return false; }

    @Override protected String getTableName() { return "rozrachunki"; }

    /**
     * Each check stops at the first failure and shows a Snackbar. The dialog opens only when a
     * MAIN or PDF printer interface is set, the license has the feature, and the count of rows for
     * clientId is above zero.
     */
    private void showPrintDialog() {
        if (!this.documentRepository.isInterfaceSet(PrintType.MAIN) && !this.documentRepository.isInterfaceSet(PrintType.PDF)) {
            Snackbar.make(this.rootView, R.string.toast_no_printer,
                            Snackbar.LENGTH_LONG).show();
            return; } // no printer available

        if (!LicenseManager.getInstance().hasFeature(65536)) {
            Snackbar.make(this.rootView, R.string.toast_license_limited,
                            Snackbar.LENGTH_LONG).show();
            return; } // no license

        if (this.database.queryInt("SELECT count(*) FROM rozrachunki WHERE idklienta = ?", this.clientId) <= 0) {
            Snackbar.make(this.rootView, R.string.toast_no_accounts,
                            Snackbar.LENGTH_LONG).show();
            return; } // no accounts for selected client

        // The klienci rowid, not the text id, goes into the dialog arguments, so onDialogClosed
        // can read it back as a long and hand it to startPrintJob.
        long id = this.database.queryLong("SELECT rowid FROM klienci WHERE id = ?", this.clientId);

        Bundle args = new Bundle(1);
        args.putLong("id", id);

        PrintParamsDialog dialog = new PrintParamsDialog();
        dialog.setArguments(args);
        // This tag is the key that configureDialog and onDialogClosed switch on, so the three
        // strings must stay identical.
        dialog.show(this.getChildFragmentManager(), "dialog:printParamsAccounts"); // NON-NLS
    }

    /**
     * Takes the klienci rowid read from the dialog arguments. The printing fragment is looked up
     * by its tag, so at most one is added to this child fragment manager, and
     * commitAllowingStateLoss lets the add go through even after state has been saved. The copy
     * count is logged before the intent carrying the printer type, title, copies and printable
     * list is sent to PrintingService.
     */
    private void startPrintJob(long clientId, PrintType type, int copies) {
        PrintableAccountList list = new PrintableAccountList(clientId);
        FragmentManager fm = this.getChildFragmentManager();

        if (fm.findFragmentByTag("fragment:printing-service") == null) { // printing fragment not attached yet
            PrintingFragment printing = new PrintingFragment();
            fm.beginTransaction().add(printing, "fragment:printing-service").commitAllowingStateLoss(); }

        Bundle bundle = new Bundle(1);
        bundle.putInt("copies", copies); // NON-NLS
        Analytics.getInstance().logEvent("client_accounts_print", bundle);

        Intent intent = new Intent("esale.intent.action.printer.PRINT", null, this.getContext(), PrintingService.class);
        intent.putExtra("esale.intent.extra.PRINTER_TYPE", type)
              .putExtra("esale.intent.extra.JOB_TITLE", this.getString(R.string.print_account_list_title))
              .putExtra("esale.intent.extra.COPIES", copies)
              .putExtra("esale.intent.extra.PRINTABLE", list);

        this.getContext().startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ids are read before super.onCreate, so they are already set for any base-class setup
        // that runs inside it.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.clientId = arguments.getString("esale:CLIENT_ID"); // NON-NLS
            this.payerId = arguments.getString("esale:PAYER_ID"); // NON-NLS
        }
        super.onCreate(savedInstanceState);
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.client_accounts_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the print item is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.menu_item_print) return super.onOptionsItemSelected(item);
        this.showPrintDialog();
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Uses the same MAIN-or-PDF test as the first check in showPrintDialog, so a disabled item
        // and that check agree.
        menu.findItem(R.id.menu_item_print) // disable print button if not supported
                        .setEnabled(this.documentRepository.isInterfaceSet(PrintType.MAIN) ||
                                    this.documentRepository.isInterfaceSet(PrintType.PDF));
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Clicks are passed to the selection helper; long clicks below return false and are not
        // handled here.
        this.selectionHelper.handleClick(holder);
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    protected ArrayList<String> ensureConstraintList(boolean forceCreate) {
        // With forceCreate false the base list is returned unchanged, and with a null clientId no
        // filter is added. Example: clientId A and payerId B add idklienta IN ('A', 'B'), while
        // payerId null or A adds idklienta = 'A'. sqlEscapeString quotes each id, so it is
        // embedded as a SQL string literal.
        ArrayList<String> list = super.ensureConstraintList(forceCreate);
        if (! forceCreate) return list;
        if (this.clientId == null) return list;

        if (this.payerId == null ||
            this.payerId.equals(this.clientId)) {

            list.add("idklienta = " + DatabaseUtils.sqlEscapeString(this.clientId)); }

        else
            list.add(String.format("idklienta IN (%s, %s)",
                            DatabaseUtils.sqlEscapeString(this.clientId),
                            DatabaseUtils.sqlEscapeString(this.payerId)));

        return list;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void configureDialog(DialogFragment dialog) {

        // Only the print parameters dialog is configured here; other tags go to the base class.
        // Setting this fragment as listener routes the close event to onDialogClosed.
        switch (dialog.getTag()) {

            case "dialog:printParamsAccounts": // NON-NLS
                PrintParamsDialog accountsDialog = (PrintParamsDialog) dialog;
                accountsDialog.setTitle(R.string.title_print);
                accountsDialog.setCanceledOnTouchOutside(true);
                accountsDialog.setListener(this);
                break;

            default:
                super.configureDialog(dialog);
                break; }}

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {

        switch (dialog.getTag()) {

            case "dialog:printParamsAccounts": // NON-NLS
                if (which == DialogInterface.BUTTON_POSITIVE) { // OK button pressed; close mode and start print
                    // Values are read from the dialog before it is dismissed. Any open selection
                    // action mode is finished before the print job starts, so the selection ends
                    // with the print.
                    long clientId = dialog.getArguments().getLong("id"); // NON-NLS
                    PrintType type = ((PrintParamsDialog) dialog).getPrinterType();
                    int copies = ((PrintParamsDialog) dialog).getCopies();
                    dialog.dismiss();
                    ActionMode mode = this.selectionHelper.getActionMode();
                    if (mode != null) mode.finish();
                    this.startPrintJob(clientId, type, copies); }
                else
                    dialog.dismiss();
                break;

            default:
                super.onDialogClosed(dialog, which);
                break; }}
}
