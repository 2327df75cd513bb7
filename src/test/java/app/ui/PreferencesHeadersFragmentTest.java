/*
 * Drives the settings activity as a user would and checks what each header and screen leads to.
 * The first test reads the header menu and taps each entry in turn; the other two set values
 * through the PDF and scanner screens' dialogs. Those two then read the values back through a
 * fresh AppPreferences, as the printing and scanner code would. Screens are reached through
 * SettingsScreens, which builds the settings activity, performs the header's menu action and hosts
 * the resulting intent in a FragmentHostActivity whose fragment is looked up by tag.
 */
package app.ui;

import static app.ui.SettingsScreens.pick;
import static app.ui.SettingsScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.context;
import static testing.TestSupport.idle;

import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import activities.PreferenceActivity;
import barcode.BarcodeFormat;
import barcode.BarcodeModel;
import barcode.BarcodeScannerFactory;
import barcode.BarcodeSettings;
import content.AppPreferences;
import device.InterfaceType;
import print.PrintOptions;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHeadersFragmentTest {

    /**
     * Runs before every test, so each test starts just after TestSupport.reset.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Unlicensed the app runs as a demo with every feature, so the headers the licence gates
     * (printers, fiscal printer, PDF, scanner, server, backup) all show, and each opens its screen.
     */
    @Test
    public void unlicensedEveryHeaderShowsAndOpensItsScreen() {
        // Each row holds the header's menu id, the fragment class its tap must start, and a
        // preference key expected on that screen. The PDF and barcode rows share
        // DevicePreferencesFragment, so their keys are what tell the two screens apart.
        Object[][] headers = {
                { R.id.menu_item_document_numbering, DocumentNumberingPreferenceFragment.class, "document-number:order" },
                { R.id.menu_item_printers, PrinterSettingsFragment.class, "printer:interface" },
                { R.id.menu_item_fiscal_printers, FiscalPrinterSettings.class, "fiscal:interface" },
                { R.id.menu_item_pdf_printers, DevicePreferencesFragment.class, "pdf:interface" },
                { R.id.menu_item_barcodes, DevicePreferencesFragment.class, "barcode:model" },
                { R.id.menu_item_ftp, ServerSettingsFragment.class, "server" },
                { R.id.menu_item_backup_restore, BackupSettingsFragment.class, "backup:database-backup" },
                { R.id.menu_item_about, AboutFragment.class, "about:app-version" },
        };
        PreferenceActivity settings = SettingsScreens.settings();
        Menu menu = SettingsScreens.headers(settings).getMenu();
        // The count check keeps the table complete: a header added or dropped fails here even when
        // every listed row passes.
        assertEquals(headers.length, menu.size());
        for (Object[] header : headers) {
            CharSequence title = menu.findItem((Integer) header[0]).getTitle();
            // The title serves as the assertion message, so a failure names the header it came
            // from.
            assertTrue(title.toString(), menu.findItem((Integer) header[0]).isVisible());

            // performIdentifierAction returns true only when the item's action was handled, so a
            // header with no action fails here.
            assertTrue(menu.performIdentifierAction((Integer) header[0], 0));
            idle();
            // started takes the next intent the settings activity started and hosts it. Each loop
            // pass takes exactly one intent, so every row checks the screen its own tap started.
            Fragment screen = SettingsScreens.started(settings, "fragment:preference");

            assertEquals(title.toString(), header[1], screen.getClass());
            // The hosting activity's title must match the header's title.
            assertEquals(title.toString(), screen.getActivity().getTitle());
            // Every class in the table is cast as a PreferenceFragmentCompat here, and the row's
            // key must resolve to a preference on it.
            assertNotNull(title.toString(), ((PreferenceFragmentCompat) screen).findPreference((String) header[2]));
        }
    }

    /** Settings → PDF documents: sent by e-mail to the client, as the printing reads it. */
    @Test
    public void pdfSettingsAreWhatThePrintingReads() {
        PreferenceFragmentCompat screen = SettingsScreens.open(R.id.menu_item_pdf_printers);
        // pick opens the key's list dialog and clicks the entry at that position, here 3.
        pick(screen, "pdf:interface", 3); // Send by e-mail
        // Clicking pdf:client turns on includeClientEmail; the company e-mail setting is not
        // touched and is expected to read false below.
        screen.findPreference("pdf:client").performClick();
        type(screen, "pdf:lines", "6");

        // A new AppPreferences reads what the dialogs stored, so the keys the screen writes must
        // match the keys getPdfSettings reads.
        PrintOptions options = new AppPreferences(context()).getPdfSettings();
        assertEquals(InterfaceType.MAIL, options.interfaceType);
        assertTrue(options.includeClientEmail);
        assertFalse(options.includeCompanyEmail);
        // The text "6" typed into pdf:lines comes back as the integer 6 in scaledHeight.
        assertEquals(6, options.scaledHeight);
    }

    /** Settings → Barcode scanner: a keyboard scanner with its timeout; the product formats by default. */
    @Test
    public void scannerSettingsAreWhatTheScannerIsBuiltFrom() {
        PreferenceFragmentCompat screen = SettingsScreens.open(R.id.menu_item_barcodes);
        pick(screen, "barcode:model", 1); // Keyboard scanner
        // type opens the text dialog, sets the EditText to the value and clicks the positive
        // button.
        type(screen, "barcode:timeout", "800");

        BarcodeSettings settings = new AppPreferences(context()).getBarcodeSettings();
        assertEquals(BarcodeModel.KEYBOARD, settings.model);
        // Neither the interface nor the formats are set on the screen. EMBEDDED and
        // PRODUCT_FORMATS are what getBarcodeSettings returns for a keyboard model with no further
        // input.
        assertEquals(InterfaceType.EMBEDDED, settings.interfaceType);
        assertEquals(800, settings.timeout);
        assertEquals(BarcodeFormat.PRODUCT_FORMATS, settings.formats);
        // The factory builds from the same stored settings, so the keyboard model must yield an
        // object whose class is named KeyboardScanner.
        assertEquals("KeyboardScanner", BarcodeScannerFactory.create(context()).getClass().getSimpleName());
    }
}
