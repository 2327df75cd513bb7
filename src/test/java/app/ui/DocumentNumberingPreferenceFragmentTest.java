/*
 * Robolectric tests of the document-numbering settings screen, each starting from a database that
 * setUp resets and seeds with client K1 and konfig values akwid 'AG1' and nrfk 7. One test types a
 * new invoice number into the screen and then builds a new FK document through DocumentController,
 * showing that the saved number reaches the document id. The other writes a document-types list
 * into both profile files and checks which numbering entries the screen enables.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.sql;

import android.app.Activity;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import data.DocumentController;
import data.DocumentType;
import data.TransactionDocument;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DocumentNumberingPreferenceFragmentTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        sql("INSERT INTO klienci (id, skrot, rola) VALUES ('K1', 'Alpha', 13)");
        // nrfk 7 is what the invoice entry's summary first shows, and akwid 'AG1' becomes the last
        // segment of the built id.
        sql("UPDATE konfig SET akwid = 'AG1', nrfk = 7");
    }

    /** Settings → Document numbering: the invoice number typed in numbers the next invoice. */
    @Test
    public void numberEditedIsUsedByTheNextDocument() {
        DocumentNumberingPreferenceFragment screen = SettingsScreens.open(R.id.menu_item_document_numbering);
        assertEquals("Next number: 7", screen.findPreference("document-number:invoice").getSummary().toString());

        SettingsScreens.type(screen, "document-number:invoice", "57");

        assertEquals("Next number: 57", screen.findPreference("document-number:invoice").getSummary().toString());
        // The editor's controller, as TransactionActivity builds it for a new invoice.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        // K1 is the client from setUp. With 57 saved, the id comes out as FK/57/<current
        // year>/AG1, and the year is read from Calendar so the check holds in any year.
        TransactionDocument invoice = new DocumentController(editor).createDocument(DocumentType.FK, "K1", -1L);
        assertEquals("FK/57/" + Calendar.getInstance().get(Calendar.YEAR) + "/AG1", invoice.id);
    }

    /** Types the company profile leaves out cannot be renumbered. */
    @Test
    public void typesOutsideTheProfileAreDisabled() {
        // Both profile files get the same list, so the screen sees FK and KP as the only allowed
        // types whichever file it reads.
        for (String profile : new String[] { "profile", "profile_default" })
            TestSupport.context().getSharedPreferences(profile, 0).edit().putString("document-types", "FK,KP").commit();

        DocumentNumberingPreferenceFragment screen = SettingsScreens.open(R.id.menu_item_document_numbering);

        assertTrue(screen.findPreference("document-number:invoice").isEnabled());
        assertTrue(screen.findPreference("document-number:cash-receipt").isEnabled());
        assertFalse(screen.findPreference("document-number:order").isEnabled());
        assertFalse(screen.findPreference("document-number:receipt").isEnabled());
    }
}
