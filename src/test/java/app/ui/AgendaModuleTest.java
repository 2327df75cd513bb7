/*
 * Drives the agenda list of MainActivity under Robolectric. setUp seeds one client and three
 * tasks, and each test adds plan rows through entry and then opens the list with openAgenda. The
 * tests tap rows, menu items and dialog buttons, then check the screen text, the started intents
 * and the plan table. The assertions treat plan status -1 as not started, 0 as started, 1 as
 * realized and 2 as finished. openAgenda comes after the inserts in each test, and it sets the
 * main field that screen, realize and the intent checks read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.EditText;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.MainActivity;
import activities.TransactionActivity;
import app.util.Analytics;
import data.DocumentType;
import testing.Screen;
import testing.TestSupport;

/**
 * The agenda module, opened from the module menu of the launcher: its periods, the realization of
 * an entry and the removal and reset of entries.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaModuleTest {

    /**
     * Set by openAgenda and null until then, so screen, realize and every shadowOf(main) call must
     * follow it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        Analytics.init(TestSupport.context());
        // K1's nazwa1 'Alfa Sp' is the text the rows and the order editor are checked for.
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES ('K1', 'ALFA', 'Alfa Sp', 13)");
        // Z1 is of the document kind (an order), Z2 of the contact kind (a call), Z3 of none
        TestSupport.sql("INSERT INTO zadania (id, idklienta, nazwa, czynnosc, parametry) VALUES ('Z1', 'K1', 'Take order', 1, 'ZA')");
        TestSupport.sql("INSERT INTO zadania (id, idklienta, nazwa, czynnosc, parametry) VALUES ('Z2', 'K1', 'Call back', 4, '1')");
        TestSupport.sql("INSERT INTO zadania (id, idklienta, nazwa, czynnosc) VALUES ('Z3', 'K1', 'Visit shop', 0)");
    }

    /** A plan row of the task starting at noon, days from today; returns its row id. */
    private static long entry(String task, int days, int status) {
        // The '?' values are bound in order. The modifier, such as '3 days', moves today's local
        // date, and the format pins the time to noon: days 0 gives today at 12:00:00 and -1 would
        // give yesterday. The status column takes the given value.
        TestSupport.sql("INSERT INTO plan (idzadania, datarozpoczecia, status) VALUES (?, strftime('%Y-%m-%d 12:00:00', 'now', 'localtime', ?), ?)",
                task, days + " days", status);
        // max(_id) is the row just inserted, given rowids that grow with each insert.
        return TestSupport.db().queryLong("SELECT max(_id) FROM plan");
    }

    /**
     * Builds MainActivity through its whole setup and opens the agenda module from the module
     * menu; every ListScreen call below acts on the fragment returned.
     */
    private Fragment openAgenda() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ListScreen.openModule(main, R.id.menu_item_modules_agenda);
    }

    /**
     * All visible text of the main window, including messages shown over the list such as the
     * refusal and removal notices.
     */
    private String screen() {
        return Screen.text(main.getWindow().getDecorView());
    }

    @Test
    public void agendaListsTheEntriesOfTodayAndOfAChosenPeriod() {
        // There is one entry for each period tested below: today matches only the first, tomorrow
        // only the second, and the custom range of days 1 to 3 matches both later ones.
        entry("Z1", 0, -1);
        entry("Z2", 1, -1);
        entry("Z1", 3, -1);
        Fragment agenda = openAgenda();

        List<String> rows = ListScreen.rows(agenda);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Take order|Alfa Sp"));

        ListScreen.menu(main, agenda, R.id.menu_item_period_tomorrow);
        rows = ListScreen.rows(agenda);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Call back|Alfa Sp"));

        // The unspecified period applies no date bound, so all three rows come back.
        ListScreen.menu(main, agenda, R.id.menu_item_period_unspecified);
        assertEquals(3, ListScreen.rows(agenda).size());

        // a period of its own: from tomorrow to three days ahead
        ListScreen.menu(main, agenda, R.id.menu_item_period_custom);
        // Start first, then end, each dialog confirmed on its own. Days 1 to 3 take in Call back
        // on day 1 and Take order on day 3, but not today's entry.
        pickDate(agenda, "dialog:startDate", 1);
        pickDate(agenda, "dialog:endDate", 3);
        // The custom period reloads the list, so the rows are read only after waiting for it.
        ListScreen.waitForList(agenda);
        rows = ListScreen.rows(agenda);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.toString().contains("Call back") && rows.toString().contains("Take order"));
    }

    /** Picks the day, days from today, in the date dialog and confirms it. */
    private static void pickDate(Fragment agenda, String tag, int days) {
        // Calendar.add rolls month and year over, so days 1 on the last day of a month gives the
        // first of the next one. Calendar.MONTH is zero-based, like the month
        // DatePicker.updateDate takes, so it is passed unchanged.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((DatePicker) ListScreen.dialog(agenda, tag).getDialog().findViewById(R.id.datePicker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ListScreen.click(agenda, tag, R.id.button1);
    }

    @Test
    public void realizingADocumentEntryOpensTheEditorForItsClientAndTheSummaryMarksItDone() {
        // The row id is kept so that the plan row can be queried after the editor returns.
        long id = entry("Z1", 0, -1);
        Fragment agenda = openAgenda();

        ListScreen.tap(agenda, "Take order");
        // The realization dialog names the task before it is confirmed.
        assertTrue(Screen.text(ListScreen.dialog(agenda, "dialog:realizeAgenda").getDialog().getWindow().getDecorView()).contains("Take order"));
        ListScreen.click(agenda, "dialog:realizeAgenda", R.id.button1);

        // Realization starts the order editor for a result, so its intent comes from the
        // started-for-result queue. The extras carry client id K1 and document type ZA, the same
        // as Z1's parametry.
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TransactionActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("K1", editor.getStringExtra("com.mayer.esale3.extra.ENTITY_ID"));
        assertEquals(DocumentType.ZA, editor.getSerializableExtra("com.mayer.esale3.extra.DOCUMENT_TYPE"));
        // The editor is actually built from that intent, to check that it loads the client and
        // shows its nazwa1.
        TransactionActivity order = Robolectric.buildActivity(TransactionActivity.class, editor).setup().get();
        TestSupport.idle();
        assertTrue(Screen.text(order.getWindow().getDecorView()).contains("Alfa Sp"));

        // Handing RESULT_OK back to main as the editor's result sets status 1 before the summary
        // is answered, and it opens the summary dialog.
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, new Intent());
        TestSupport.idle();
        assertEquals(1, TestSupport.db().queryInt("SELECT status FROM plan WHERE _id = ?", id));
        ((EditText) ListScreen.dialog(agenda, "dialog:summary").getDialog().findViewById(R.id.txtInput)).setText("Order for next week");
        ListScreen.click(agenda, "dialog:summary", R.id.button1);

        // Worked: status 1, uwagi 'Order for next week' and a non-null datawykonania (the IS NOT
        // NULL test yields 1) join to '1|Order for next week|1'.
        assertEquals("1|Order for next week|1", TestSupport.db().queryString(
                "SELECT status || '|' || uwagi || '|' || (datawykonania IS NOT NULL) FROM plan WHERE _id = ?", id));
    }

    /** A finished entry and an expired one are refused; a started one asks first and then shows its summary. */
    @Test
    public void finishedAndExpiredEntriesAreRefusedAndAStartedOneAsksFirst() {
        // Status 2 gives the finished entry.
        entry("Z1", 0, 2);
        // No start date and an end time one hour ago make this the expired entry; its status
        // column is not set.
        TestSupport.sql("INSERT INTO plan (idzadania, datazakonczenia) VALUES ('Z2', strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime', '-1 hours'))");
        // Status 0 gives the started entry, which asks before it is realized.
        long started = entry("Z3", 0, 0);
        Fragment agenda = openAgenda();

        ListScreen.tap(agenda, "Take order");
        assertTrue(screen(), screen().contains("This task is already finished."));
        // the message goes (it covers the last row)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ListScreen.tap(agenda, "Call back");
        assertTrue(screen(), screen().contains("This task has expired."));
        // Neither refused entry opens the realization dialog, so the tag lookup finds nothing.
        assertNull(agenda.getChildFragmentManager().findFragmentByTag("dialog:realizeAgenda"));

        ListScreen.tap(agenda, "Visit shop");
        // dialog:edit is the question asked for a started entry; after it comes the summary, whose
        // OK sets status 1.
        ListScreen.click(agenda, "dialog:edit", R.id.button1);
        ListScreen.click(agenda, "dialog:summary", R.id.button1);
        assertEquals(1, TestSupport.db().queryInt("SELECT status FROM plan WHERE _id = ?", started));
    }

    /** Only entries not started go on removal (with their reminder); reset takes all but the finished ones back. */
    @Test
    public void removingAndResettingEntries() {
        // There is one entry per status the removal and reset treat apart: -1 open, 1 realized, 2
        // finished.
        long open = entry("Z1", 0, -1);
        long realized = entry("Z2", 0, 1);
        long finished = entry("Z3", 0, 2);
        // The realized and finished rows get a note and a completion time, so the reset below can
        // be seen to clear them on the realized row only.
        TestSupport.sql("UPDATE plan SET uwagi = 'done', datawykonania = datarozpoczecia WHERE _id IN (?, ?)", realized, finished);
        // Every row gets a reminder an hour ahead, and ReminderSync fills the reminder store from
        // them, so the removal can be checked there as well.
        TestSupport.sql("UPDATE plan SET dataprzypomnienia = strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime', '+1 hours')");
        content.ReminderSync.updateReminders(TestSupport.context(), TestSupport.db(), null);
        Fragment agenda = openAgenda();

        // The long tap starts the selection and the plain tap adds a second row. Of these two,
        // only the open entry is removed, hence '1 task removed'.
        ListScreen.longTap(agenda, "Take order");
        ListScreen.tap(agenda, "Call back");
        ListScreen.actionItem(main, R.id.menu_item_remove);
        ListScreen.click(agenda, "dialog:remove", R.id.button1);
        assertTrue(screen(), screen().contains("1 task removed"));
        // Realized and finished stay in both plan and the reminder store, each listed by _id
        // joined with commas.
        assertEquals(realized + "," + finished, TestSupport.db().queryString("SELECT group_concat(_id) FROM plan"));
        assertEquals(realized + "," + finished, reminders());

        // The removal reloads the list, which must settle before the next selection.
        ListScreen.waitForList(agenda);
        // This time the realized and finished entries are selected, and reset acts on the realized
        // one only.
        ListScreen.longTap(agenda, "Call back");
        ListScreen.tap(agenda, "Visit shop");
        ListScreen.actionItem(main, R.id.menu_item_realize_undo);
        ListScreen.click(agenda, "dialog:reset", R.id.button1);
        assertTrue(screen(), screen().contains("1 task reset"));
        // Worked: the realized row comes back as status -1 with uwagi cleared to '' and
        // datawykonania null, giving '-1||0'; the finished row keeps '2|done|1'.
        assertEquals("-1||0, 2|done|1", TestSupport.db().queryString(
                "SELECT group_concat(status || '|' || ifnull(uwagi, '') || '|' || (datawykonania IS NOT NULL), ', ') FROM plan"));
    }

    /** A tap on the entry and OK to its realization; returns what that started. */
    private Intent realize(Fragment agenda, String name) {
        // The list may still be reloading after an earlier realization, so the tap waits for it.
        ListScreen.waitForList(agenda);
        ListScreen.tap(agenda, name);
        ListScreen.click(agenda, "dialog:realizeAgenda", R.id.button1);
        // Each realization starts its screen for a result, which is taken here from main's queue
        // of such starts.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** An app on the device that handles the action (and the scheme). */
    private static void handles(String action, String scheme) {
        // The hash of the action gives each action its own package name, so the dial and camera
        // handlers register as two separate activities.
        ComponentName app = new ComponentName("com.example." + action.hashCode(), "Main");
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is added because implicit intents passed to startActivity resolve only
        // against filters that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no scheme the filter matches intents without data, such as the camera intent. With
        // 'tel' it matches the dial intent's tel: data.
        if (scheme != null)
            filter.addDataScheme(scheme);
        ShadowPackageManager packages = shadowOf(TestSupport.context().getPackageManager());
        packages.addActivityIfNotPresent(app);
        packages.addIntentFilterForActivity(app, filter);
    }

    private static int status(long entry) {
        return TestSupport.db().queryInt("SELECT status FROM plan WHERE _id = ?", entry);
    }

    /** The client editor, call and camera kinds open their screen; the summary follows on return. */
    @Test
    public void otherKindsOpenTheirScreenAndTheSummaryFollows() {
        // Every client gets this number, which the call entry is expected to dial.
        TestSupport.sql("UPDATE klienci SET telefon = '600100200'");
        // Z4 (czynnosc 2) is expected to open the client editor and Z5 (czynnosc 3) the camera;
        // both exist only in this test.
        TestSupport.sql("INSERT INTO zadania (id, idklienta, nazwa, czynnosc) VALUES ('Z4', 'K1', 'Add client', 2), ('Z5', 'K1', 'Photo shelf', 3)");
        long call = entry("Z2", 0, -1);
        long newClient = entry("Z4", 0, -1);
        long photo = entry("Z5", 0, -1);
        // The dial and image-capture handlers and the camera permission are set up before the list
        // opens, so both realizations can start their screens.
        handles(Intent.ACTION_DIAL, "tel");
        handles(MediaStore.ACTION_IMAGE_CAPTURE, null);
        shadowOf((Application) TestSupport.context()).grantPermissions(Manifest.permission.CAMERA);
        Fragment agenda = openAgenda();

        // a client saved in the editor realizes the entry
        Intent started = realize(agenda, "Add client");
        assertEquals(ClientCreatorActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        // The summary is cancelled here, yet the status reads 1, because the editor's RESULT_OK
        // already set it.
        ListScreen.click(agenda, "dialog:summary", R.id.button2);
        assertEquals(1, status(newClient));

        // the call dials the client's number; the summary's OK realizes the entry
        started = realize(agenda, "Call back");
        assertEquals("tel:600100200", started.getDataString());
        // The dial screen returns RESULT_CANCELED with no data, yet the summary still follows and
        // its OK sets status 1.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        ListScreen.click(agenda, "dialog:summary", R.id.button1);
        assertEquals(1, status(call));

        // the camera; the summary cancelled leaves the entry open
        started = realize(agenda, "Photo shelf");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // Unlike the client editor's result, RESULT_OK from the camera does not by itself set
        // status 1.
        ListScreen.click(agenda, "dialog:summary", R.id.button2);
        assertEquals(-1, status(photo));
    }

    @Test
    public void detailsOfAnEntry() {
        long id = entry("Z1", 0, -1);
        // The note is set so that the details screen can be checked for it.
        TestSupport.sql("UPDATE plan SET uwagi = 'Ask for the new price list' WHERE _id = ?", id);
        Fragment agenda = openAgenda();

        // The long tap selects the row that the details action item then acts on.
        ListScreen.longTap(agenda, "Take order");
        ListScreen.actionItem(main, R.id.menu_item_details);

        // Details opens with a plain start, not for a result.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        String text = Screen.text(details.getWindow().getDecorView());
        // 'Not completed' is the expected wording for an entry still at status -1, and K1 is the
        // client id of its task.
        for (String shown : new String[] { "Take order", "K1", "Alfa Sp", "Not completed", "Ask for the new price list" })
            assertTrue(shown + " in " + text, text.contains(shown));
    }

    /** The agenda uids of the reminders the reminder store holds. */
    private static String reminders() {
        // The projection is an aggregate expression, so the query yields one row whose agenda_uid
        // values are joined with commas, the same form as the plan ids compared above.
        android.database.Cursor cursor = TestSupport.context().getContentResolver().query(content.ReminderUris.REMINDERS_TABLE_URI,
                new String[] { "group_concat(agenda_uid)" }, null, null, null);
        try {
            // moveToFirst places the cursor on that single row; the finally block closes the
            // cursor whether or not the read throws.
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
