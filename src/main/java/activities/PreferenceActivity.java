/*
 * Shows the settings headers list and opens the screen of a chosen header, either in the secondary
 * pane of the same layout or in a FragmentHostActivity. Each header item id maps to a FragmentSpec
 * naming a fragment class, title and optional arguments. The headers fragment calls
 * selectPreference with the item id, and a false result means the id has no screen. In two-pane
 * mode the back stack is cleared before each new screen.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.ActionModeActivity;
import app.ui.AboutFragment;
import app.ui.BackupSettingsFragment;
import app.ui.DevicePreferencesFragment;
import app.ui.DocumentNumberingPreferenceFragment;
import app.ui.FiscalPrinterSettings;
import app.ui.PreferencesHeadersFragment;
import app.ui.PrinterSettingsFragment;

import com.mayer.esale3.R;

import data.FragmentSpec;

/**
 * The settings: the headers list, and the screen of the selected header beside it (two panes, when
 * the layout has content_secondary) or in a FragmentHostActivity.
 */
public final class PreferenceActivity extends ActionModeActivity {

    /**
     * True when the inflated layout has content_secondary, which picks in-place panes over a
     * separate host activity.
     */
    private boolean twoPane;

    /**
     * The headers list, which calls selectPreference.
     */
    private static FragmentSpec getHeaders() {
        // Always returns a spec, so the null check in onCreate never skips the headers.
        return new FragmentSpec(PreferencesHeadersFragment.class, R.string.button_settings, 0, 0, null);
    }

    /**
     * The settings screen of each header menu item.
     */
    private static FragmentSpec getPreference(int id) {
        // Ids without a case give null, which selectPreference turns into false.
        switch (id) {
            case R.id.menu_item_document_numbering: return new FragmentSpec(DocumentNumberingPreferenceFragment.class, R.string.prefs_header_document_numbering, 0, 0, null);
            case R.id.menu_item_printers: return new FragmentSpec(PrinterSettingsFragment.class, R.string.prefs_header_printers, 0, 0, null);
            case R.id.menu_item_fiscal_printers: return new FragmentSpec(FiscalPrinterSettings.class, R.string.prefs_header_fiscal_printers, 0, 0, null);
            // The PDF and barcode entries share one fragment class and differ only in the XML
            // screen passed in their arguments.
            case R.id.menu_item_pdf_printers: return new FragmentSpec(DevicePreferencesFragment.class, R.string.prefs_header_pdf_printers, 0, 0, screen(R.xml.preferences_pdf));
            case R.id.menu_item_barcodes: return new FragmentSpec(DevicePreferencesFragment.class, R.string.prefs_header_barcodes, 0, 0, screen(R.xml.preferences_barcode));
            case R.id.menu_item_backup_restore: return new FragmentSpec(BackupSettingsFragment.class, R.string.prefs_header_backup_restore, 0, 0, null);
            case R.id.menu_item_ftp: return new FragmentSpec(app.ui.ServerSettingsFragment.class, R.string.prefs_header_ftp, 0, 0, null);
            case R.id.menu_item_about: return new FragmentSpec(AboutFragment.class, R.string.prefs_header_about, 0, 0, null);
        }
        return null;
    }

    /**
     * Wraps an XML resource id under the "esale:XML" key, sized for that one entry.
     */
    private static Bundle screen(int xml) {
        Bundle arguments = new Bundle(1);
        arguments.putInt("esale:XML", xml);
        return arguments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        twoPane = findViewById(R.id.content_secondary) != null;

        FragmentSpec headers = getHeaders();
        // After a restore the fragment manager brings the headers fragment back, so it is added
        // only on a first start.
        if (savedInstanceState == null && headers != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, Fragment.instantiate(this, headers.fragmentClass.getName(), headers.arguments),
                            "fragment:preference-headers")
                    .commit();
        }
    }

    /**
     * Opens the settings screen of a header item; false when it has none.
     */
    public boolean selectPreference(int id) {
        FragmentSpec screen = getPreference(id);
        if (screen == null)
            return false;

        // In two-pane mode the screen replaces whatever the secondary pane held, tagged
        // "fragment:preference".
        if (twoPane) {
            // A screen opened inside the previous one (printer commands) goes with it.
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_secondary,
                            Fragment.instantiate(this, screen.fragmentClass.getName(), screen.arguments),
                            "fragment:preference")
                    .commit();
            return true;
        }

        // In one-pane mode the spec travels as extras that FragmentHostActivity reads: class name,
        // tag, title and arguments, where null arguments leave the fragment without any.
        Intent intent = new Intent(this, FragmentHostActivity.class);
        intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", screen.fragmentClass.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:preference")
                .putExtra("com.mayer.esale3.extra.TITLE", screen.titleResId)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", screen.arguments);
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen and returns to the caller.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
