/*
 * Drives the clients list of MainActivity under Robolectric on a reset database seeded with
 * clients K1 and K2. It covers the list, the details screen with its accounts and deposits pages,
 * the payer picker hosted in FragmentHostActivity and wired back into the client editor, and the
 * removal of selected clients. Each screen started by a tap is rebuilt from the intent recorded by
 * the shadow of the activity that started it. Results go back through receiveResult, so every step
 * runs in the order a user would take.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.FragmentHostActivity;
import activities.MainActivity;
import app.util.Analytics;
import testing.Screen;
import testing.TestSupport;

/**
 * The clients module, opened from the module list of the launcher: the list and a client's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsModuleTest {

    /**
     * Built in setUp after the seed rows, so the module opens on them.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        // K1 has a nip, expected as the third field of its row; K2 has none.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, nip, rola) VALUES ('K1', 'ALFA', 'Alfa Sp', '526-025-02-74', 13)");
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES ('K2', 'BETA', 'Beta Sp', 1)");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void clientsModuleListsTheClients() {
        Fragment clients = ListScreen.openModule(main, R.id.menu_item_modules_clients);

        List<String> rows = ListScreen.rows(clients);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Alfa Sp|ALFA|526-025-02-74"));
        assertTrue(rows.toString(), rows.get(1).startsWith("Beta Sp|BETA"));
    }

    @Test
    public void aTapShowsTheClientsAccountsAndDeposits() {
        // Each account row binds four values: client, document, initial value and the amount still
        // due.
        String account = "INSERT INTO rozrachunki (idklienta, iddokumentu, typ, dataplat, wartoscpocz, dozaplaty) VALUES (?, ?, 'FK', '2024-03-01', ?, ?)";
        // K1's FV/1 has 40 of 100 still due; K2's row must not appear on K1's details.
        TestSupport.sql(account, "K1", "FV/1", 100, 40);
        TestSupport.sql(account, "K2", "FV/2", 50, 50);
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa) VALUES ('T1', 'SKR', 'Skrzynka'), ('T2', 'PAL', 'Paleta')");
        // K1 has three Skrzynka at 12.5 and K2 one Paleta, which must not show.
        TestSupport.sql("INSERT INTO kaucje (idklienta, idtowaru, ilosc, cena) VALUES ('K1', 'T1', 3, 12.5), ('K2', 'T2', 1, 30)");
        Fragment clients = ListScreen.openModule(main, R.id.menu_item_modules_clients);

        ListScreen.tap(clients, "Alfa Sp");

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        assertEquals("Accounts", details.getTitle());
        // Each page is found among the details screen's fragments by its class and waited for,
        // since its list loads on its own.
        Fragment accounts = page(details, ClientAccountsFragment.class);
        ListScreen.waitForList(accounts);
        List<String> rows = ListScreen.rows(accounts);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("FV/1") && rows.get(0).contains("40"));
        Fragment deposits = page(details, ClientDepositsFragment.class);
        ListScreen.waitForList(deposits);
        rows = ListScreen.rows(deposits);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Skrzynka") && rows.get(0).contains("12.5"));
    }

    /** The editor asks for a payer: the picker lists the payers and returns the one tapped. */
    @Test
    public void thePickerReturnsTheChosenClientToTheEditor() {
        ClientCreatorActivity editor = ListScreen.openClientEditor(main);
        editor.findViewById(R.id.cmbPayer).performClick();
        // The payer field starts the picker for a result. The same intent builds the host and is
        // later passed back with the result.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, request).setup().get();
        Fragment picker = host.getSupportFragmentManager().findFragmentByTag("fragment:client-picker");
        ListScreen.waitForList(picker);
        assertEquals("Select payer", host.getTitle());
        List<String> rows = ListScreen.rows(picker);
        // Only one row is expected in the payer list, though two clients exist.
        assertEquals(rows.toString(), 1, rows.size());

        ListScreen.tap(picker, "Alfa Sp");

        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        // The result carries the picked client's _id as ROWID. -1 is the default when the extra is
        // missing and would not match K1's _id.
        assertEquals(TestSupport.db().queryLong("SELECT _id FROM klienci WHERE id = 'K1'"), result.getLongExtra("com.mayer.esale3.extra.ROWID", -1));
        // The picker's result goes to the editor, which then shows the payer's nazwa1 in the payer
        // field.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals("Alfa Sp", ((TextView) editor.findViewById(R.id.cmbPayer)).getText().toString());

        // Asked again, a tap on the payer already chosen only says so.
        editor.findViewById(R.id.cmbPayer).performClick();
        host = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        Fragment again = host.getSupportFragmentManager().findFragmentByTag("fragment:client-picker");
        ListScreen.waitForList(again);
        ListScreen.tap(again, "Alfa Sp");
        // The host stays open, so no result goes back to the editor.
        assertFalse(host.isFinishing());
        // host was reassigned above, so the lambda needs this final copy.
        FragmentHostActivity shown = host;
        Screen.waitFor(() -> Screen.text(shown.getWindow().getDecorView()).contains("This payer is already selected."));

        // The client saved names its payer.
        ((EditText) editor.findViewById(R.id.txtName1)).setText("Gamma Sp");
        // Saving finishes the editor, and the new client Gamma Sp gets K1 as idplatnika.
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        Screen.waitFor(editor::isFinishing);
        assertEquals("K1", TestSupport.db().queryString("SELECT idplatnika FROM klienci WHERE nazwa1 = 'Gamma Sp'"));
    }

    /** Removal keeps the clients the server knows (not new) and those a document names. */
    @Test
    public void removalTakesOnlyNewClientsWithoutDocuments() {
        // K3 and K4 are marked nowy, but K4 is named by document ZA/1, so only K3 may go.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, nowy) VALUES ('K3', 'GAMMA', 'Gamma Sp', 1)");
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, nowy) VALUES ('K4', 'DELTA', 'Delta Sp', 1)");
        TestSupport.sql("INSERT INTO dokumenty (id, idklienta, typ) VALUES ('ZA/1', 'K4', 'ZA')");
        ClientListFragment clients = (ClientListFragment) ListScreen.openModule(main, R.id.menu_item_modules_clients);

        // These are called directly with a null parent. The long click on row 0 starts the
        // selection and returns true, and the clicks on rows 1 to 3 add the others, so all four
        // are selected.
        assertTrue(clients.onItemLongClick(null, ListScreen.row(clients, 0)));
        for (int position = 1; position < 4; position++)
            clients.onItemClick(null, ListScreen.row(clients, position));
        ListScreen.actionItem(main, R.id.menu_item_remove);
        DialogFragment dialog = (DialogFragment) clients.getChildFragmentManager().findFragmentByTag("dialog:remove");
        // Confirming runs the removal; idle lets the queued work finish before the checks.
        dialog.getDialog().findViewById(R.id.button1).performClick();
        TestSupport.idle();

        // The subquery sorts by id so that group_concat gives a fixed order: K1,K2,K4, with K3
        // gone.
        assertEquals("K1,K2,K4", TestSupport.db().queryString("SELECT group_concat(id) FROM (SELECT id FROM klienci ORDER BY id)"));
        assertTrue(Screen.text(main.getWindow().getDecorView()).contains("1 client removed."));
        // The list reloads on its own, so the wait ends once it shows the three remaining clients.
        Screen.waitFor(() -> ListScreen.rows(clients).size() == 3);
    }

    /**
     * Returns the first fragment of the given class on the details screen, and fails the test with
     * the class's simple name when there is none.
     */
    private static Fragment page(DetailsActivity details, Class<?> type) {
        for (Fragment page : details.getSupportFragmentManager().getFragments())
            if (type.isInstance(page))
                return page;
        throw new AssertionError("no page " + type.getSimpleName());
    }
}
