/*
 * Tests the client editor opened from the main screen: saving a new or edited client, refusing a
 * save, and the VAT-number check against a local VatCheckServer. Each test starts from
 * TestSupport.reset() with one seeded client, K1, whose tax number is later used as a duplicate.
 * Helpers type into and read the editor's fields by id, and pick the country in its spinner. They
 * wait on Screen.waitFor, which runs the main looper until a condition holds or fails after 20 s.
 * answer() builds a chain of main-looper tasks that reply to the login prompts one after another.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import activities.ClientCreatorActivity;
import activities.MainActivity;
import app.ui.ClientListFragment;
import app.ui.ListScreen;
import app.util.Analytics;
import content.AppPreferences;
import testing.Screen;
import testing.TestSupport;
import vies.VatCheckServer;

/**
 * The client editor as the clients module opens it: a new client saved, a save refused, the VAT-number check.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientEditorFragmentTest {

    /**
     * Set by openEditor or by a test directly; the edit and result tests use it to reach the
     * module list.
     */
    private MainActivity main;
    /**
     * Only askVatService sets it, so tearDown closes it only in the tests that started a server.
     */
    private VatCheckServer vies;

    @Before
    public void setUp() {
        // Analytics is set up right after the reset, before any activity is built.
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        // K1 has the same tax number that later tests type, with or without dashes, so it can be
        // both found as a duplicate and listed as row 0.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, nip, grupa, rola) VALUES ('K1', 'ALFA', 'Alfa Sp', '526-025-02-74', 'HURT', 13)");
    }

    @After
    public void tearDown() throws Exception {
        if (vies != null)
            vies.close();
    }

    private ClientCreatorActivity openEditor() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ListScreen.openClientEditor(main);
    }

    /**
     * Opens the editor with a stand-in VAT service that knows one Polish number, asks it for that
     * number, and returns the answer dialog once it shows.
     */
    private DialogFragment askVatService(String name, String address) throws Exception {
        vies = new VatCheckServer();
        vies.add("PL", "5260250274", name, address);
        // commit writes synchronously, so the editor opened next reads this server's address from
        // the settings.
        TestSupport.preferences().edit().putString("general:vies-address", vies.getAddress()).commit();
        ClientCreatorActivity editor = openEditor();
        Fragment form = editor.getSupportFragmentManager().findFragmentByTag("fragment:client-editor");
        // The country is picked before the number is typed and the check runs on that pair.
        country(editor, "PL");
        type(editor, R.id.txtTin, "526-025-02-74");

        // The check answers asynchronously; the wait ends when the result dialog is added to the
        // form's child fragment manager.
        shadowOf(editor).clickMenuItem(R.id.menu_item_validate_tin);
        Screen.waitFor(() -> form.getChildFragmentManager().findFragmentByTag("dialog:viesResult") != null);
        return (DialogFragment) form.getChildFragmentManager().findFragmentByTag("dialog:viesResult");
    }

    private static void type(Activity editor, int fieldId, String text) {
        ((EditText) editor.findViewById(fieldId)).setText(text);
    }

    private static String field(Activity editor, int fieldId) {
        return ((EditText) editor.findViewById(fieldId)).getText().toString();
    }

    /** Picks the country in the country list. */
    private static void country(Activity editor, String code) {
        // The loop does not stop at a match, so the last matching entry is the one selected; the
        // assert fails if no entry has the code.
        Spinner countries = (Spinner) editor.findViewById(R.id.cmbCountry);
        for (int i = 0; i < countries.getCount(); i++)
            if (((Locale) countries.getItemAtPosition(i)).getCountry().equals(code))
                countries.setSelection(i);
        assertEquals(code, ((Locale) countries.getSelectedItem()).getCountry());
    }

    /**
     * Idles before collecting, so a message posted since the last pass is counted.
     */
    private static String screen(Activity activity) {
        TestSupport.idle();
        return Screen.text(activity.getWindow().getDecorView());
    }

    /** Waits for the message, then for it to go, as the next one shows only after it. */
    private static void shows(Activity activity, String message) {
        // The second wait means the message must be gone before the next save, so the next call to
        // shows() cannot be satisfied by an old message that is still on screen.
        Screen.waitFor(() -> screen(activity).contains(message));
        Screen.waitFor(() -> !screen(activity).contains(message));
    }

    @Test
    public void aNewClientIsSavedAndShownInTheList() {
        ClientCreatorActivity editor = openEditor();
        // The editor fills in an id for a new client before anything is typed.
        String id = field(editor, R.id.txtId);
        assertFalse(id.isEmpty());
        type(editor, R.id.txtName1, "Gamma Sp");
        type(editor, R.id.txtAddress, "Polna");
        type(editor, R.id.txtCity, "Radom");

        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        // Saving finishes the editor, and the result is checked only after that.
        Screen.waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // -1 is the default when the extra is missing, so no row would match. The query needs both
        // the returned rowid and the id shown in the form, and expects nowy to be 1.
        long rowId = shadowOf(editor).getResultIntent().getLongExtra("com.mayer.esale3.extra.ROWID", -1);
        assertEquals("Gamma Sp|Polna|Radom|1", TestSupport.db().queryString(
                "SELECT nazwa1 || '|' || adres || '|' || miejscowosc || '|' || nowy FROM klienci WHERE _id = ? AND id = ?", rowId, id));
        // Back in the module: the new client is in the list and marked.
        shadowOf(main).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // After the result is delivered, the module fragment reloads; K1 is row 0 and the new
        // client row 1.
        ClientListFragment clients = (ClientListFragment) main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        Screen.waitFor(() -> ListScreen.rows(clients).size() == 2);
        assertTrue(ListScreen.rows(clients).toString(), ListScreen.rows(clients).get(1).startsWith("Gamma Sp"));
        // The row of the client just added is shown activated.
        assertTrue(ListScreen.row(clients, 1).itemView.isActivated());
    }

    @Test
    public void theSaveIsRefusedWithTheMessageOfTheFirstFaultyField() {
        // With both rules on, each save shows only the first failing rule's message. An empty form
        // reports the missing name first, even though the group is also missing.
        ListScreen.profile("require-client-group", true, "tax-number-control", 2);
        ClientCreatorActivity editor = openEditor();
        country(editor, "PL");

        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        shows(editor, "Enter a name.");

        type(editor, R.id.txtName1, "Gamma Sp");
        // This differs from K1's number only in its last digit, and the save is refused as an
        // invalid number.
        type(editor, R.id.txtTin, "526-025-02-75");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        shows(editor, "Invalid tax number.");

        // K1's number, as typed without dashes
        type(editor, R.id.txtTin, "5260250274");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        // The number matches K1's once the dashes are set aside, so it is refused as already used.
        shows(editor, "This tax number is already used.");

        // With no number, the tax checks pass and the group rule is the one left to fail.
        type(editor, R.id.txtTin, "");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        shows(editor, "Select a group.");

        // Each refused save leaves the editor open and adds no row, so only K1 is stored.
        assertFalse(editor.isFinishing());
        assertEquals(1, TestSupport.db().queryInt("SELECT count(*) FROM klienci"));
    }

    @Test
    public void theVatNumberCheckShowsTheServicesAnswerAndFillsTheForm() throws Exception {
        ShadowGeocoder.setIsPresent(false);
        DialogFragment answer = askVatService("MINISTERSTWO FINANSÓW\nDEPARTAMENT", "ŚWIĘTOKRZYSKA 12\n00-916 WARSZAWA");
        Activity editor = answer.getActivity();
        TestSupport.idle();
        String shown = Screen.text(answer.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("MINISTERSTWO FINANSÓW\nDEPARTAMENT")
                && shown.contains("ŚWIĘTOKRZYSKA 12\n00-916 WARSZAWA"));
        // The result dialog is reached after exactly one request to the server.
        assertEquals(1, vies.getRequestCount());
        // "Save" copies the answer into the form.
        answer.getDialog().findViewById(R.id.button3).performClick();
        // Lets the copy into the form run before the fields are read.
        TestSupport.idle();
        assertEquals("MINISTERSTWO FINANSÓW", field(editor, R.id.txtName1));
        assertEquals("DEPARTAMENT", field(editor, R.id.txtName2));
        assertTrue(field(editor, R.id.txtAddress).startsWith("ŚWIĘTOKRZYSKA 12"));
        assertEquals("00-916 WARSZAWA", field(editor, R.id.txtCity));

        // A number the service does not know.
        type(editor, R.id.txtTin, "7740001454");
        // A second check on the same server; its count goes to 2, and because the number is
        // unknown no dialog opens, only a message.
        shadowOf(editor).clickMenuItem(R.id.menu_item_validate_tin);
        Screen.waitFor(() -> vies.getRequestCount() == 2 && screen(editor).contains("Tax number not found."));
        // The unknown number leaves the fields filled by the earlier answer unchanged.
        assertEquals("MINISTERSTWO FINANSÓW", field(editor, R.id.txtName1));
    }

    /** A device geocoder that finds the street of the answer's address but no house number on it. */
    @Implements(Geocoder.class)
    public static class StreetOnlyGeocoder {
        /**
         * Reports a geocoder present, so the editor uses it while copying the address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the query and its limit, and returns one address that has a street, postal code
         * and locality but no house number.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address found = new Address(new Locale("pl", "PL"));
            found.setThoroughfare("Świętokrzyska");
            found.setPostalCode("00-916");
            found.setLocality("Warszawa");
            return Collections.singletonList(found);
        }
    }

    @Test
    @Config(shadows = StreetOnlyGeocoder.class)
    public void theVatNumberCheckCopiesAStreetWithoutAHouseNumber() throws Exception {
        // The answer's address has no house number. The form gets the geocoder's spelling:
        // txtAddress "Świętokrzyska" and txtCity "Warszawa" instead of the upper-case answer
        // lines.
        DialogFragment answer = askVatService("MINISTERSTWO FINANSÓW", "ŚWIĘTOKRZYSKA\n00-916 WARSZAWA");
        Activity editor = answer.getActivity();
        TestSupport.idle();
        answer.getDialog().findViewById(R.id.button3).performClick();
        TestSupport.idle();
        assertEquals("Świętokrzyska", field(editor, R.id.txtAddress));
        assertEquals("Warszawa", field(editor, R.id.txtCity));
    }

    @Test
    public void editingAClientFromTheListUpdatesItsRow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientListFragment clients = (ClientListFragment) ListScreen.openModule(main, R.id.menu_item_modules_clients);
        // Long-clicking row 0 (K1) must be handled, returning true, so that the edit action is
        // offered.
        assertTrue(clients.onItemLongClick(null, ListScreen.row(clients, 0)));
        TestSupport.idle();
        ListScreen.actionItem(main, R.id.menu_item_edit);
        // The edit action starts the editor for a result; its intent is used to build the editor
        // that the test drives.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class, intent).setup().get();
        TestSupport.idle();
        assertEquals("Edit client", editor.getTitle());
        assertEquals("K1", field(editor, R.id.txtId));
        assertEquals("Alfa Sp", field(editor, R.id.txtName1));

        type(editor, R.id.txtName1, "Alfa Spółka");
        country(editor, "PL");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        Screen.waitFor(editor::isFinishing);

        // group_concat over all rows returns exactly one entry, so the save updated K1 in place:
        // the name changed, and the tax number and group were kept.
        assertEquals("K1:Alfa Spółka:526-025-02-74:HURT", TestSupport.db().queryString(
                "SELECT group_concat(id || ':' || nazwa1 || ':' || nip || ':' || grupa) FROM klienci"));
    }
    /** Answers the modal prompts in turn: notes each one's message, types the text (null: none) and presses OK. */
    private static Runnable answer(List<String> shown, String... typed) {
        // Each prompt uses up one entry of typed; the rest are passed to a new task posted for the
        // next prompt.
        return new Runnable() {
            // Counts reposts while no dialog is showing, up to 100 per prompt.
            private int waits;

            @Override
            public void run() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The button's click and the close of the one before run first: this prompt comes after them.
                if ((dialog == null || !dialog.isShowing()) && waits++ < 100) {
                    new Handler(Looper.getMainLooper()).post(this);
                    return;
                }
                // The message is recorded before the reply, so shown lists the prompts in the
                // order they appeared.
                shown.add(String.valueOf(shadowOf(dialog).getMessage()));
                // A null entry presses OK without typing, as for a message that has no input
                // field.
                if (typed[0] != null)
                    ((EditText) shadowOf(dialog).getView()).setText(typed[0]);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (typed.length > 1)
                    new Handler(Looper.getMainLooper()).post(answer(shown, Arrays.copyOfRange(typed, 1, typed.length)));
            }
        };
    }

    @Test
    public void whereUsersExistTheEditorAsksToLogIn() {
        // Once the users table has rows, opening the editor asks for a login first.
        TestSupport.sql("INSERT INTO uzytkownicy (id, nazwisko, imie, haslo) VALUES ('JAN', 'Nowak', 'Jan', 'secret'), ('EWA', 'Lis', 'Ewa', 'pass')");
        List<String> shown = new ArrayList<>();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lower-case id typed in logs in as user JAN, as the stored preference shows.
        ListScreen.openClientEditor(main, answer(shown, "jan", "secret"));
        assertEquals(Arrays.asList("User name", "Password"), shown);
        assertEquals("JAN", new AppPreferences(TestSupport.context()).getUser());

        shown.clear();
        // The second user's id with the first user's password fails. The third, null entry presses
        // OK on the error message, which is the third prompt recorded.
        ListScreen.openClientEditor(main, answer(shown, "ewa", "secret", null));
        assertEquals(Arrays.asList("User name", "Password", "Invalid user name or password."), shown);
    }
}
