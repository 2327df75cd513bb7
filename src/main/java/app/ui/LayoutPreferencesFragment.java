/*
 * Shows and resets the per-table layout preferences of a list screen. onCreatePreferences reads
 * the table name from the arguments, maps it to a preference XML with layoutForTable, loads that
 * XML and binds the sort column and sort direction preferences, whose keys end in the table name.
 * Changing the sort column enables the direction only for a non-empty column. The restore menu
 * item opens a ConfirmDialog, and confirming clears the stored layout, rebuilds the screen from
 * the same resource and binds the new preference objects.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import content.AppPreferences;

import app.util.FileLogger;

import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;

import java.util.Locale;

import preference.BasePreferenceFragment;
import preference.IntegerListPreference;
import preference.StringListPreference;

/**
 * Serves as its own dialog listener and as the change listener of the sort column preference.
 */
public final class LayoutPreferencesFragment extends BasePreferenceFragment
        implements DialogResultListener,
                   Preference.OnPreferenceChangeListener {

    /**
     * tableName and layoutRes are set once in onCreatePreferences; resetLayout reuses both to
     * clear storage and reload the screen.
     */
    private String tableName;
    private int layoutRes;
    /**
     * Both references are replaced by bindSortPreferences whenever the screen is rebuilt, and each
     * is null when the loaded resource has no preference with the matching key.
     */
    private StringListPreference sortColumnPreference;
    private IntegerListPreference sortDirectionPreference;

    /**
     * Returns 0 for a null name, and onCreatePreferences then shows nothing. Names are lower-cased with Locale.US
     * so matching does not depend on the device locale, for example "KLIENCI" matches "klienci".
     * Any table not listed throws instead of returning 0.
     */
    private static int layoutForTable(String tableName) {
        if (tableName == null) return 0;

        switch (tableName.toLowerCase(Locale.US)) {

            case "klienci":                  return R.xml.preferences_layout_clients;
            case "rozrachunki":              return R.xml.preferences_layout_accounts;
            case "rozliczenia":              return R.xml.preferences_layout_settlements;
            case "dokumenty":                return R.xml.preferences_layout_documents;
            case "pozycje":                  return R.xml.preferences_layout_items;
            case "plan":                     return R.xml.preferences_layout_agenda;
            case "zadania":                  return R.xml.preferences_layout_tasks;

            case "towary":                   return R.xml.preferences_layout_merchandise;
            case "magazyny":                 return R.xml.preferences_layout_warehouses;
            case "potwierdzenia":            return R.xml.preferences_layout_confirmations;

            case "historia_dokumenty":       return R.xml.preferences_layout_history;
            case "historia_pozycje":         return R.xml.preferences_layout_history_items;
            case "historia_obroty":          return R.xml.preferences_layout_history_turnover;

            case "historia_dokumenty_towar": return R.xml.preferences_layout_history_merchandise;
            case "historia_pozycje_towar":   return R.xml.preferences_layout_history_items_merchandise;
            case "historia_obroty_towar":    return R.xml.preferences_layout_history_turnover_merchandise;

            case "historia_pozycje_klient":  return R.xml.preferences_layout_history_items_client;
            case "historia_obroty_klient":   return R.xml.preferences_layout_history_turnover_client;

            default:
                throw new IllegalArgumentException("Unsupported table: " + tableName); }}


    private void bindSortPreferences() {
        // Runs only after a resource was found, which means tableName is not null. Example: table
        // KLIENCI gives keys layout:sort-column-klienci and layout:sort-direction-klienci. Any
        // preference the resource lacks comes back null and is skipped.
        final String suffix = "-" + this.tableName.toLowerCase(Locale.US);
        this.sortColumnPreference = (StringListPreference) this.findPreference("layout:sort-column" + suffix);
        this.sortDirectionPreference = (IntegerListPreference) this.findPreference("layout:sort-direction" + suffix);

        if (this.sortColumnPreference != null) {

            // Disable the direction preference when no column is selected for ordering:

            if (this.sortDirectionPreference != null) {
                String columnName = this.sortColumnPreference.getValue();
                this.sortDirectionPreference.setEnabled(columnName != null && columnName.length() > 0); }

            // Only the column preference gets the listener, because onPreferenceChange reacts to
            // column changes alone.
            this.sortColumnPreference.setOnPreferenceChangeListener(this); }
    }

    private void resetLayout() { // clears all user preferences regarding single layout

        // The listener is detached from the old column preference before the screen is torn down,
        // so the removed object no longer calls back into this fragment.
        if (this.sortColumnPreference != null)
            this.sortColumnPreference.setOnPreferenceChangeListener(null);

        // Storage is cleared before the resource is re-added, so the rebuilt preferences read
        // their values after the clear.
        new AppPreferences(this.getContext()).clearLayout(this.tableName);
        FileLogger.appendWorkLog("Layout preferences restored; table = " + this.tableName); // NON-NLS

        this.getPreferenceScreen().removeAll(); // removes all preferences from the screen
        this.addPreferencesFromResource(this.layoutRes); // re-adds preferences from the layout resource
        this.bindSortPreferences(); // re-binds new preference objects

        // Show confirmation Snackbar:

        Snackbar.make(this.getListView(), R.string.toast_preferences_reset, Snackbar.LENGTH_SHORT).show();
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.layout_menu, menu);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // The key prefix matches the column key of any table. The direction is enabled only for a
        // non-empty new value, and returning true lets the change be stored.
        if (preference.getKey().startsWith("layout:sort-column") && this.sortDirectionPreference != null) { // NON-NLS
            String columnName = (String) newValue;
            this.sortDirectionPreference.setEnabled(columnName != null && columnName.length() > 0); }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the restore item opens the confirm dialog; every other item goes to the base class.
        if (item.getItemId() != R.id.menu_item_restore_default) return super.onOptionsItemSelected(item);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.show(getChildFragmentManager(), "dialog:restoreDefaults"); // NON-NLS

        return true;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void configureDialog(DialogFragment dialog) {

        // Only the restore dialog is configured here; other tags are left unchanged.
        switch (dialog.getTag()) {

            case "dialog:restoreDefaults": // NON-NLS
                final ConfirmDialog confirm = (ConfirmDialog) dialog; // confirms restoring default preferences
                confirm.setTitle(R.string.title_question);
                confirm.setMessage(R.string.message_view_defaults);
                confirm.setDefaultButton(-2);
                confirm.setPositiveButton(R.string.button_yes);
                confirm.setNegativeButton(R.string.button_no);
                confirm.setCanceledOnTouchOutside(true);
                // Setting this fragment as listener routes the button result to onDialogClosed.
                confirm.setListener(this);
                break; }}

// ---------------------------------------------------------------------------------------------

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setSharedPreferencesStorage("preferences", 4); // NON-NLS

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // The nested assignments keep both the table name and its resource for resetLayout.
            // The options menu and sort bindings are set up only when a resource is found, so a
            // null name leaves an empty screen with no menu, and an unsupported name throws from
            // layoutForTable.
            if ((this.layoutRes = LayoutPreferencesFragment.layoutForTable(this.tableName = arguments.getString("esale:TABLE"))) != 0) { // NON-NLS
                this.setHasOptionsMenu(true);
                this.setPreferencesFromResource(this.layoutRes, rootKey);
                this.bindSortPreferences(); }}}

    @Override
    public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) { }

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {

        switch (dialog.getTag()) {

            case "dialog:restoreDefaults": // NON-NLS
                // Only the positive button resets the layout; any other result just dismisses the
                // dialog. The dialog is dismissed before the screen is rebuilt.
                if (which == DialogInterface.BUTTON_POSITIVE) { // restores default preferences
                    dialog.dismiss();
                    this.resetLayout(); }
                else
                    dialog.dismiss();
                break; }}
}
