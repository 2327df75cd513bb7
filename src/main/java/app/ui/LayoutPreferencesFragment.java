package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.a.h_2;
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
 * Preference screen for the layout of one table. Sort preference keys carry the table name as a
 * suffix.
 */
public final class LayoutPreferencesFragment extends BasePreferenceFragment
        implements DialogResultListener,
                   Preference.d_2 {

    private String tableName;
    private int layoutRes;
    private StringListPreference sortColumnPreference;
    private IntegerListPreference sortDirectionPreference;

    /**
     * Returns 0 for a null name, and r2 then shows nothing. Names are lower-cased with Locale.US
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


    /**
     * Only called after layoutForTable accepted a non-null tableName. For table "Klienci" this
     * looks up "layout:sort-column-klienci" and "layout:sort-direction-klienci". Either may be
     * absent from a layout, so both are null-checked.
     */
    private void bindSortPreferences() {
        final String suffix = "-" + this.tableName.toLowerCase(Locale.US);
        this.sortColumnPreference = (StringListPreference) this.x("layout:sort-column" + suffix);
        this.sortDirectionPreference = (IntegerListPreference) this.x("layout:sort-direction" + suffix);

        if (this.sortColumnPreference != null) {

            // Disable the direction preference when no column is selected for ordering:

            if (this.sortDirectionPreference != null) {
                String columnName = this.sortColumnPreference.G0();
                // A null or empty column means no ordering, so direction has no meaning and is
                // disabled.
                this.sortDirectionPreference.g0(columnName != null && columnName.length() > 0); }

            this.sortColumnPreference.k0(this); }
    }

    /**
     * Stored values are cleared first, then the screen is rebuilt from the resource. The sort
     * fields are rebound because the rebuilt screen holds new preference objects.
     */
    private void resetLayout() { // clears all user preferences regarding single layout

        if (this.sortColumnPreference != null)
            this.sortColumnPreference.k0(null);

        new AppPreferences(this.S()).clearLayout(this.tableName);
        FileLogger.appendWorkLog("Layout preferences restored; table = " + this.tableName); // NON-NLS

        this.n2().C0(); // removes all preferences from the screen
        this.i2(this.layoutRes); // re-adds preferences from the layout resource
        this.bindSortPreferences(); // re-binds new preference objects

        // Show confirmation Snackbar:

        Snackbar.q(this.l2(), R.string.toast_preferences_reset, -1).n();
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void Q0(Menu menu, MenuInflater inflater) {
        super.Q0(menu, inflater);
        inflater.inflate(R.menu.layout_menu, menu);
    }

    @Override
    public boolean b(Preference preference, Object newValue) {

        // Prefix match, because every key carries the table suffix. Returning true always accepts
        // the new value.
        if (preference.o().startsWith("layout:sort-column")) { // NON-NLS
            String columnName = (String) newValue;
            // Mirrors the initial state set in bindSortPreferences, so the direction enablement
            // follows the column as it changes.
            this.sortDirectionPreference.g0(columnName != null && columnName.length() > 0); }

        return true;
    }

    @Override
    public boolean b1(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_restore_default) return super.b1(item);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.r2(R(), "dialog:restoreDefaults"); // NON-NLS

        return true;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void configureDialog(h_2 dialog) {

        switch (dialog.n0()) {

            case "dialog:restoreDefaults": // NON-NLS
                final ConfirmDialog confirm = (ConfirmDialog) dialog; // confirms restoring default preferences
                confirm.setTitle(R.string.title_question);
                confirm.setMessage(R.string.message_view_defaults);
                // -2 is DialogInterface.BUTTON_NEGATIVE, so "No" is the default for this
                // destructive reset.
                confirm.setDefaultButton(-2);
                confirm.setPositiveButton(R.string.button_yes);
                confirm.setNegativeButton(R.string.button_no);
                confirm.v2(true);
                confirm.setListener(this);
                break; }}

// ---------------------------------------------------------------------------------------------

    @Override
    public void r2(Bundle savedInstanceState, String rootKey) {
        this.setSharedPreferences("preferences", 4); // NON-NLS

        Bundle arguments = this.Q();
        if (arguments != null) {
            // tableName is assigned inside the condition. With no arguments or no table, layoutRes
            // stays 0, nothing is added and the sort fields stay null.
            if ((this.layoutRes = LayoutPreferencesFragment.layoutForTable(this.tableName = arguments.getString("esale:TABLE"))) != 0) { // NON-NLS
                this.Q1(true);
                this.z2(this.layoutRes, rootKey);
                this.bindSortPreferences(); }}}

    @Override
    public void onListItemClick(h_2 dialog, AdapterView<?> parent, View view, int position, long id) { }

    @Override
    public void onDialogClosed(h_2 dialog, int which) {

        switch (dialog.n0()) {

            case "dialog:restoreDefaults": // NON-NLS
                // Only a positive answer resets the layout; any other result just dismisses the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) { // restores default preferences
                    dialog.g2();
                    this.resetLayout(); }
                else
                    dialog.g2();
                break; }}
}
