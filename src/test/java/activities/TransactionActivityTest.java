/*
 * Drives TransactionActivity, the document editor, the way a user would. The documents module's
 * add button or an edit confirmation starts it, and page() opens pages from the side menu. Rows
 * are tapped or swiped with real touch events, and line dialogs are filled in and saved from their
 * toolbar. Saving goes through the store confirmation. Each test then queries the database to
 * check totals, stock, counters and linked rows. The static helpers are shared by the tests and
 * idle or poll after each step, because lists load and dialogs appear asynchronously.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import adapter.DocumentPagerAdapter;
import app.ui.DocumentsFragment;
import data.PaymentType;
import dialogs.BaseDialogFragment;
import dialogs.SpecDepositDialog;
import dialogs.SpecQuantityDialog;
import testing.Screen;
import testing.TestSupport;

/**
 * The document editor as the documents module starts it: documents made and edited through its
 * pages and line dialogs, saved to the database.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // The FK type is allowed in both profile files before any activity reads them.
        types("FK");
        // Two clients, so the editor does not pick one by itself; both are recipient, payer and buyer
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, rola, typplat, dniplat) VALUES (?, ?, ?, 13, 'P', 14)", "K1", "Alpha", "Alpha Ltd");
        TestSupport.sql("INSERT INTO klienci (id, skrot, nazwa1, rola, typplat, dniplat) VALUES (?, ?, ?, 13, 'P', 14)", "K2", "Beta", "Beta Ltd");
        // The stan of 10 and the prices of 10 and 4 are the bases of the stock and total figures
        // asserted later. Only T1 has a barcode, which the scan tests use.
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa, stan, jm, vatstawka, cena, barkod) VALUES (?, ?, ?, 10, 'szt', 23, 10, ?)", "T1", "Tea", "Tea", "5901234123457");
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa, stan, jm, vatstawka, cena) VALUES (?, ?, ?, 10, 'szt', 23, 4)", "T2", "Sugar", "Sugar");
    }

    @Test
    public void newInvoiceIsSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DocumentsFragment documents = documents(main);
        documents.onFabClicked();
        // The editor is started for a result, so its result intent can later be fed back to the
        // main activity.
        Intent editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, editorIntent).setup().get();
        TestSupport.idle();

        // The client, from the picker
        editor.findViewById(R.id.txtPrimaryEntityName).performClick();
        Intent pickerIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        FragmentHostActivity picker = Robolectric.buildActivity(FragmentHostActivity.class, pickerIntent).setup().get();
        // Tapping K1 finishes the picker, and its result is passed to the editor as
        // onActivityResult would receive it.
        click(list(picker.getSupportFragmentManager().findFragmentByTag("fragment:client-picker")), rowId("klienci", "K1"));
        assertTrue(picker.isFinishing());
        shadowOf(editor).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestSupport.idle();

        // Two goods through the line dialog: 3 x T1 (10.00), 2 x T2 (4.00)
        Fragment goods = page(editor, R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "T1"));
        save(lineDialog(goods), R.id.quantity, "3");
        click(list(goods), rowId("towary", "T2"));
        save(lineDialog(goods), R.id.quantity, "2");

        // T2's price changed on the items page to 5.00 net
        Fragment items = page(editor, R.id.fragment_items);
        clickAt(list(items), 1);
        save(lineDialog(items), R.id.net_price, "5");

        // Paid in cash, at once
        Fragment header = page(editor, R.id.fragment_header);
        Spinner payment = (Spinner) header.getView().findViewById(R.id.cmbPaymentType);
        // Matches the enum by identity. If no entry is G, the selection stays unchanged.
        for (int i = 0; i < payment.getCount(); i++)
            if (payment.getItemAtPosition(i) == PaymentType.G)
                payment.setSelection(i);
        // Idling lets the spinner's listener apply the payment type before the term field is set
        // to 0.
        TestSupport.idle();
        ((EditText) header.getView().findViewById(R.id.txtPaymentTerm)).setText("0");

        saveDocument(editor);
        Intent result = shadowOf(editor).getResultIntent();
        // Feeding the result back lets the documents list reload to include the new document.
        shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), result);
        TestSupport.idle();

        // The first element of the ROWID array is the _id of the saved document.
        long document = result.getLongArrayExtra("com.mayer.esale3.extra.ROWID")[0];
        // Net is 3 × 10 + 2 × 5 = 40. Gross is 40 × 1.23 = 49.2, since both goods have vatstawka
        // 23. kasa equals gross because the document was paid in cash at once.
        assertEquals("FK|K1|G|0|40.0|49.2|49.2", TestSupport.db().queryString(
                "SELECT typ || '|' || idklienta || '|' || typplat || '|' || dniplat || '|' || netto || '|' || brutto || '|' || kasa FROM dokumenty WHERE _id = ?", document));
        // The inner ORDER BY fixes the order group_concat joins the lines in.
        assertEquals("T1 3.0 10.0, T2 2.0 5.0", TestSupport.db().queryString(
                "SELECT group_concat(idtowaru || ' ' || ilosc || ' ' || cenan, ', ') FROM (SELECT * FROM pozycje WHERE uiddokumentu = ? ORDER BY idtowaru)", document));
        // Effects: stock taken, the invoice counter moved on
        assertEquals("7.0 8.0", TestSupport.db().queryString("SELECT group_concat(stan, ' ') FROM (SELECT stan FROM towary ORDER BY id)"));
        assertEquals(2, TestSupport.db().queryInt("SELECT nrfk FROM konfig"));
        assertEquals("FK 49.2 49.2", TestSupport.db().queryString("SELECT typ || ' ' || brutto || ' ' || kasa FROM repozytorium"));
        // The list shows it
        RecyclerView list = list(documents);
        // The module's list must hold exactly this one document.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(document, list.getAdapter().getItemId(0));
    }

    @Test
    public void quantityAboveStockIsRefused() {
        TransactionActivity editor = newDocument();
        Fragment goods = page(editor, R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "T1"));
        BaseDialogFragment dialog = lineDialog(goods);

        save(dialog, R.id.quantity, "11");
        assertEquals(editor.getString(R.string.toast_item_invalid_amount), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        assertEquals(0, editor.getController().getDocument().getLines().size());

        save(dialog, R.id.quantity, "10");
        assertEquals(1, editor.getController().getDocument().getLines().size());
    }

    @Test
    public void priceAboveBaseIsStoredWithItsNegativeDiscount() {
        TransactionActivity editor = newDocument();
        Fragment goods = page(editor, R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "T2"));
        BaseDialogFragment dialog = lineDialog(goods);
        ((EditText) dialog.getView().findViewById(R.id.quantity)).setText("2");
        // Sugar's base price is 4.00
        save(dialog, R.id.net_price, "4.5");

        saveDocument(editor);
        // Against the base price of 4, a net price of 4.5 is stored with rabat (4 - 4.5) / 4 × 100
        // = -12.5.
        assertEquals("T2 4.5 -12.5", TestSupport.db().queryString("SELECT idtowaru || ' ' || cenan || ' ' || rabat FROM pozycje"));
    }

    @Test
    public void freeTextBatchDateStillOpensTheDatePicker() {
        // Both the document type and the batch type are set to DZ in each profile file.
        types("DZ");
        for (String profile : new String[] { "profile", "profile_default" })
            TestSupport.context().getSharedPreferences(profile, 0).edit().putString("batch-types", "DZ").commit();
        // Tea needs a batch, and its date is typed in
        TestSupport.sql("UPDATE towary SET wymogpartii = 1, wyborpartii = 2 WHERE id = 'T1'");
        TransactionActivity editor = newDocument();
        Fragment goods = page(editor, R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "T1"));
        BaseDialogFragment dialog = lineDialog(goods);

        TextView date = (TextView) dialog.getView().findViewById(R.id.date);
        // The date field must stay enabled. A click after typing a date must still add the
        // "dialog:dates" picker.
        assertTrue(date.isEnabled());
        date.setText("15.03.2024");
        date.performClick();
        TestSupport.idle();
        assertNotNull(dialog.getChildFragmentManager().findFragmentByTag("dialog:dates"));
    }

    @Test
    public void editedDocumentKeepsUndoneLine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent editorIntent = editStoredInvoice(main);
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, editorIntent).setup().get();

        // T1's line swiped away, then the removal undone
        Fragment items = page(editor, R.id.fragment_items);
        removeLine(items, 0);
        assertEquals(1, editor.getController().getDocument().getLines().size());
        editor.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestSupport.idle();
        assertEquals(2, editor.getController().getDocument().getLines().size());

        saveDocument(editor);
        shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestSupport.idle();
        // Both lines are saved with 3 each. stan stays 7 and nrfk stays 2, so saving the edit
        // takes neither stock nor a new number.
        assertEquals("FK/1 T1 3.0, FK/1 T2 3.0", TestSupport.db().queryString(
                "SELECT group_concat(d.id || ' ' || p.idtowaru || ' ' || p.ilosc, ', ') FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id"));
        assertEquals("7.0 7.0", TestSupport.db().queryString("SELECT group_concat(stan, ' ') FROM (SELECT stan FROM towary ORDER BY id)"));
        assertEquals(2, TestSupport.db().queryInt("SELECT nrfk FROM konfig"));
    }

    @Test
    public void scannedCodeAddsItsProduct() {
        // The scanner settings are written before the editor exists, so it sets up a
        // keyboard-style scanner.
        TestSupport.preferences().edit().putString("barcode:model", "KEYBOARD").putString("barcode:interface", "EMBEDDED")
                .putString("barcode:action", "STORE").commit();
        TransactionActivity editor = newDocument();
        page(editor, R.id.fragment_merchandise);

        // A code no product has, then T1's
        scan(editor, "12345670");
        // The toast is the not-found message followed by a line break and the scanned code.
        assertEquals(editor.getString(R.string.toast_merchandise_not_found) + "\n12345670", ShadowToast.getTextOfLatestToast());
        assertEquals(0, editor.getController().getDocument().getLines().size());
        scan(editor, "5901234123457");

        assertEquals(1, editor.getController().getDocument().getLines().size());
        assertEquals("T1", editor.getController().getDocument().getLines().get(0).id);
    }

    /** The camera, the default scanner, reads T1's code from a preview frame; the camera key opens it. */
    @Test
    public void cameraReadsTheCodeOfAProduct() throws Exception {
        // Besides the preferences, the camera feature, the permission and camera 0 with
        // orientation 90 are all set before the editor starts.
        TestSupport.preferences().edit().putString("barcode:model", "CAMERA").putString("barcode:interface", "EMBEDDED").commit();
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(TestSupport.context()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90; // its sensor lies turned in the phone, as on most
        ShadowCamera.addCameraInfo(0, back);
        TransactionActivity editor = newDocument();
        Fragment goods = page(editor, R.id.fragment_merchandise);

        // A down and up of the camera key open the scanner dialog, and idling lets it add its
        // view.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        TestSupport.idle();
        SurfaceView preview = (SurfaceView) goods.getChildFragmentManager().findFragmentByTag("dialog:barcode").getView().findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Nothing else creates the fake surface, so each registered callback gets surfaceCreated
        // by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);

        // A white 640x480 NV21 frame; the code, upright on the screen, runs down the sensor's rows
        BitMatrix code = new EAN13Writer().encode("5901234123457", com.google.zxing.BarcodeFormat.EAN_13, 400, 100);
        // An NV21 frame of 640 × 480 has a 307200-byte luminance plane plus half as much chroma,
        // 460800 bytes in all, and the fill makes it white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 100; y++)
                if (code.get(x, y))
                    frame[(40 + x) * 640 + 270 + y] = 0;
        // The scanner's private camera field is read by reflection to reach the Camera whose
        // shadow takes the frame.
        Field field = editor.getBarcodeScanner().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(editor.getBarcodeScanner());
        shadowOf(camera).invokePreviewCallback(frame);

        // T1's line dialog opens (the default action)
        save(lineDialog(goods), R.id.quantity, "2");
        assertEquals("T1", editor.getController().getDocument().getLines().get(0).id);
        // The scanner's dialog went with the scan, and the camera with it
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cashReceiptSettlesAnAccount() {
        // K1 owes 100 as dlug, matched by one rozrachunki row with dozaplaty 100.
        types("KP");
        TestSupport.sql("UPDATE klienci SET dlug = 100 WHERE id = 'K1'");
        TestSupport.sql("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz, nowy)"
                + " VALUES ('R1', 'K1', 'FK/5', 'FK', 5, date('now'), date('now'), 100, 100, 0)");
        TransactionActivity editor = newDocument();

        Fragment accounts = page(editor, R.id.fragment_accounts);
        click(list(accounts), TestSupport.db().queryLong("SELECT _id FROM rozrachunki"));
        BaseDialogFragment dialog = lineDialog(accounts);
        // 100.01 is more than the 100 owed, so it is refused with a toast and the dialog stays
        // open.
        save(dialog, R.id.paid, "100.01");
        assertEquals(editor.getString(R.string.toast_settlement_invalid_paid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        // 60 is accepted and appears as the one row on the settlements page.
        save(dialog, R.id.paid, "60");
        ListView settlements = (ListView) page(editor, R.id.fragment_settlements).getView().findViewById(R.id.list);
        assertEquals(1, settlements.getAdapter().getCount());

        saveDocument(editor);
        // The receipt stores 60 as kasa and brutto, and rozliczenia records 60. dozaplaty and dlug
        // both fall to 100 - 60 = 40.
        assertEquals("KP 60.0 60.0", TestSupport.db().queryString("SELECT typ || ' ' || kasa || ' ' || brutto FROM dokumenty"));
        assertEquals(60.0, TestSupport.db().queryDouble("SELECT kwota FROM rozliczenia"), 0);
        assertEquals(40.0, TestSupport.db().queryDouble("SELECT dozaplaty FROM rozrachunki"), 0);
        assertEquals(40.0, TestSupport.db().queryDouble("SELECT dlug FROM klienci WHERE id = 'K1'"), 0);
    }

    @Test
    public void transferTakesGoodsThroughQuantityDialog() {
        types("MW");
        // M2 is the warehouse row the saved transfer must carry as its idklienta.
        TestSupport.sql("INSERT INTO magazyny (id, skrot, nazwa1) VALUES ('M2', 'Store 2', 'Store 2')");
        TransactionActivity editor = newDocument();

        Fragment goods = page(editor, R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "T1"));
        BaseDialogFragment dialog = lineDialog(goods);
        // For this type, the line dialog is the quantity-only one, which still refuses more than
        // stan 10.
        assertTrue(dialog instanceof SpecQuantityDialog);
        save(dialog, R.id.quantity, "11");
        assertEquals(editor.getString(R.string.toast_item_invalid_amount), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        save(dialog, R.id.quantity, "4");

        saveDocument(editor);
        assertEquals("MW M2 T1 4.0", TestSupport.db().queryString(
                "SELECT d.typ || ' ' || d.idklienta || ' ' || p.idtowaru || ' ' || p.ilosc FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id"));
        // stan becomes 10 - 4 = 6.
        assertEquals(6.0, TestSupport.db().queryDouble("SELECT stan FROM towary WHERE id = 'T1'"), 0);
    }

    @Test
    public void draftOfAKilledEditorIsRecovered() {
        // With K2 gone the editor needs no client choice. It is only paused and stopped, never
        // destroyed, and the test expects it to leave a draft.
        TestSupport.sql("DELETE FROM klienci WHERE id = 'K2'");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        documents(main).onFabClicked();
        ActivityController<TransactionActivity> killed = Robolectric.buildActivity(TransactionActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        Fragment goods = page(killed.get(), R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "T2"));
        save(lineDialog(goods), R.id.quantity, "2");
        killed.pause().stop();

        // The module offers the draft before a new document
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DocumentsFragment documents = documents(main);
        // The second add tap first offers the draft in "dialog:recovery", and yes starts an editor
        // on it.
        documents.onFabClicked();
        TestSupport.idle();
        button(documents.getChildFragmentManager().findFragmentByTag("dialog:recovery"), DialogInterface.BUTTON_POSITIVE);
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.idle();

        saveDocument(editor);
        // The saved document holds the draft's line, 2 × T2 for K1.
        assertEquals("FK K1 T2 2.0", TestSupport.db().queryString(
                "SELECT d.typ || ' ' || d.idklienta || ' ' || p.idtowaru || ' ' || p.ilosc FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id"));
    }

    @Test
    public void documentWithoutClientIsNotSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        documents(main).onFabClicked();
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        TestSupport.idle();
        Fragment check = editor.getSupportFragmentManager().findFragmentByTag("dialog:documentCheck");
        assertNotNull(check);
        button(check, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, TestSupport.db().queryInt("SELECT count(*) FROM dokumenty"));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void abortedEditLeavesStoredDocument() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, editStoredInvoice(main)).setup().get();
        removeLine(page(editor, R.id.fragment_items), 0);

        editor.onBackPressed();
        TestSupport.idle();
        // "Yes" to the abort, and again to losing its lines
        new Handler(Looper.getMainLooper()).post(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The posted runnable runs only when button() idles the main looper. By then the abort's
        // yes has raised the second alert, so getLatestAlertDialog finds it.
        button(editor.getSupportFragmentManager().findFragmentByTag("dialog:abort"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());

        // The stored lines and the stan of 7 and 7 are unchanged by the abandoned edit.
        assertEquals("FK/1 T1 3.0, FK/1 T2 3.0", TestSupport.db().queryString(
                "SELECT group_concat(d.id || ' ' || p.idtowaru || ' ' || p.ilosc, ', ') FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id"));
        assertEquals("7.0 7.0", TestSupport.db().queryString("SELECT group_concat(stan, ' ') FROM (SELECT stan FROM towary ORDER BY id)"));
    }

    @Test
    public void merchandiseStatusFilterOfAVerifiedDocumentOutlivesRecreation() {
        // T1 and T2 are on the document and get a verification status when it opens; T3 has none
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa, stan, jm, vatstawka, cena) VALUES ('T3', 'Salt', 'Salt', 10, 'szt', 23, 2)");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent editorIntent = editStoredInvoice(main);
        // The status is set after the edit intent exists but before the editor reads the document.
        TestSupport.sql("UPDATE dokumenty SET status = 0");
        ActivityController<TransactionActivity> editor = Robolectric.buildActivity(TransactionActivity.class, editorIntent).setup();
        page(editor.get(), R.id.fragment_merchandise);
        // The unspecified-status filter should leave only T3, which has no status on this
        // document.
        shadowOf(editor.get()).clickMenuItem(R.id.menu_item_status_unspecified);

        // The system ends the editor in the background and restores it
        Bundle state = new Bundle();
        // State is saved before pause, stop and destroy, the order in which the system ends an
        // activity in the background.
        editor.saveInstanceState(state).pause().stop().destroy();
        TransactionActivity restored = Robolectric.buildActivity(TransactionActivity.class, editorIntent).setup(state).get();
        RecyclerView goods = list(page(restored, R.id.fragment_merchandise));
        // setup(state) restores the editor, and only T3's row is listed, so the filter was carried
        // over.
        assertEquals(1, goods.getAdapter().getItemCount());
        assertEquals(rowId("towary", "T3"), goods.getAdapter().getItemId(0));
    }

    @Test
    public void packageDeliveryTakesGoodsThroughDepositDialog() {
        types("WO");
        // C1 has typ 2, stan 10 and price 8.
        TestSupport.sql("INSERT INTO towary (id, skrot, nazwa, typ, stan, jm, vatstawka, cena) VALUES ('C1', 'Crate', 'Crate', 2, 10, 'szt', 23, 8)");
        TransactionActivity editor = newDocument();

        Fragment goods = page(editor, R.id.fragment_merchandise);
        click(list(goods), rowId("towary", "C1"));
        BaseDialogFragment dialog = lineDialog(goods);
        // The deposit dialog is used for this product on this type.
        assertTrue(dialog instanceof SpecDepositDialog);
        save(dialog, R.id.quantity, "4");

        saveDocument(editor);
        assertEquals("WO K1 C1 4.0 8.0", TestSupport.db().queryString(
                "SELECT d.typ || ' ' || d.idklienta || ' ' || p.idtowaru || ' ' || p.ilosc || ' ' || p.cenan FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id"));
        // The client now holds 4 crates; they left the stock
        assertEquals("K1 C1 4.0", TestSupport.db().queryString("SELECT idklienta || ' ' || idtowaru || ' ' || ilosc FROM kaucje"));
        // stan becomes 10 - 4 = 6.
        assertEquals(6.0, TestSupport.db().queryDouble("SELECT stan FROM towary WHERE id = 'C1'"), 0);
    }

    /**
     * Stores invoice FK/1 (3 x T1, 3 x T2, its stock taken) and opens it from the documents list,
     * as a tap and "yes" to the edit do: the intent the list starts the editor with.
     */
    static Intent editStoredInvoice(MainActivity main) {
        // Stock starts at 10 - 3 = 7 for each product, as if FK/1's lines had already taken it.
        // nrfk 2 stands as if number 1 had been used.
        TestSupport.sql("UPDATE towary SET stan = stan - 3");
        TestSupport.sql("UPDATE konfig SET nrfk = 2");
        // The totals match the lines: net 3 × 10 + 3 × 4 = 42, gross 36.9 + 14.76 = 51.66, VAT
        // 9.66.
        TestSupport.sql("INSERT INTO dokumenty (id, idklienta, idplatnika, idnabywcy, typ, numer, utworzony, typplat, dniplat, numerceny, netto, brutto, vat)"
                + " VALUES ('FK/1', 'K1', 'K1', 'K1', 'FK', 1, datetime('now', 'localtime'), 'P', 14, 0, 42, 51.66, 9.66)");
        long stored = TestSupport.db().queryLong("SELECT max(_id) FROM dokumenty");
        // Each line copies the product's _id, id, price and jm from towary, with ilosc 3 and the
        // prices and values worked out at 23 percent.
        for (String id : new String[] { "T1", "T2" })
            TestSupport.sql("INSERT INTO pozycje (uiddokumentu, uidtowaru, idtowaru, ilosc, cena, cenan, cenab, vatstawka, jm, wartoscn, wartoscb)"
                    + " SELECT ?, _id, id, 3, cena, cena, round(cena * 1.23, 2), 23, jm, 3 * cena, round(3 * cena * 1.23, 2) FROM towary WHERE id = ?", stored, id);

        DocumentsFragment documents = documents(main);
        click(list(documents), stored);
        // Yes on "dialog:edit" makes the list start the editor, and that started intent is
        // returned.
        button(documents.getChildFragmentManager().findFragmentByTag("dialog:edit"), DialogInterface.BUTTON_POSITIVE);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Swipes a line away on the items page and confirms. */
    static void removeLine(Fragment items, int position) {
        // The swipe asks for confirmation through "dialog:remove", which is then confirmed.
        swipe(list(items), position);
        button(items.getChildFragmentManager().findFragmentByTag("dialog:remove"), DialogInterface.BUTTON_POSITIVE);
    }

    /** The document types the profile (and the database's copy of it, which wins) allows. */
    static void types(String types) {
        for (String profile : new String[] { "profile", "profile_default" })
            TestSupport.context().getSharedPreferences(profile, 0).edit().putString("document-types", types).commit();
    }

    /** The scanner types the code and Enter, as key events the editor hands it first. */
    static void scan(TransactionActivity editor, String code) {
        for (char c : (code + "\n").toCharArray()) {
            // Digit key codes are consecutive, so '7' maps to KEYCODE_0 + 7, which is KEYCODE_7.
            // Only digits and the trailing newline map to the right keys.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        TestSupport.idle();
    }

    /** A new document of the profile's type, started from the documents module, for the one client there is. */
    public static TransactionActivity newDocument() {
        TestSupport.sql("DELETE FROM klienci WHERE id = 'K2'");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        documents(main).onFabClicked();
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Idling lets the editor finish loading before the caller uses it.
        TestSupport.idle();
        return editor;
    }

    static void saveDocument(TransactionActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        TestSupport.idle();
        // Yes on "dialog:store" saves, and the editor must then be finishing so callers can read
        // its result.
        button(editor.getSupportFragmentManager().findFragmentByTag("dialog:store"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    static DocumentsFragment documents(MainActivity main) {
        // selectModule is called directly instead of tapping the menu.
        main.selectModule(main.navigationView, R.id.menu_item_modules_documents);
        TestSupport.idle();
        return (DocumentsFragment) main.getSupportFragmentManager().findFragmentByTag("fragment:module");
    }

    static long rowId(String table, String id) {
        // The table name is put into the SQL text, and the id is bound as a parameter.
        return TestSupport.db().queryLong("SELECT _id FROM " + table + " WHERE id = ?", id);
    }

    /** Opens a page from the side menu and lets the pager settle on it. */
    public static Fragment page(TransactionActivity editor, int pageId) {
        NavigationView navigation = (NavigationView) editor.findViewById(R.id.navigation);
        // The menu handler is called directly with the page's item.
        editor.onNavigationItemSelected(navigation.getMenu().findItem(pageId));
        // The pager scrolls as it draws: frames of its scroll, until it settles
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        // 100 frames of 16 ms give the pager 1.6 s. computeScroll moves its scroller one step each
        // frame.
        for (int i = 0; i < 100; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Returns whatever fragment the adapter currently reports as its current one.
        return ((DocumentPagerAdapter) pager.getAdapter()).getCurrentFragment();
    }

    static BaseDialogFragment lineDialog(Fragment page) {
        // Idles first, because the dialog is added to the page's child manager asynchronously.
        TestSupport.idle();
        BaseDialogFragment dialog = (BaseDialogFragment) page.getChildFragmentManager().findFragmentByTag("dialog:specification");
        assertNotNull(dialog);
        return dialog;
    }

    /** Types a value in a line dialog and saves it from its toolbar. */
    static void save(BaseDialogFragment dialog, int field, String value) {
        ((EditText) dialog.getView().findViewById(field)).setText(value);
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        // Idling lets the save finish: it either closes the dialog or shows a refusal toast with
        // the dialog still open.
        TestSupport.idle();
    }

    /** Clicks a ConfirmDialog button. */
    static void button(Fragment dialog, int which) {
        // The positive, negative and other buttons map to the platform ids button1, button2 and
        // button3.
        int id = which == DialogInterface.BUTTON_POSITIVE ? R.id.button1
                : which == DialogInterface.BUTTON_NEGATIVE ? R.id.button2 : R.id.button3;
        dialog.getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    /** The fragment's list, once its loader has filled it. */
    static RecyclerView list(Fragment fragment) {
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        // Waits until the adapter exists, has items and at least one row is bound, so the list
        // must have at least one row.
        Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    static void click(RecyclerView list, long id) {
        // The row must be bound, since findViewHolderForItemId returns null for an off-screen
        // item.
        clickAt(list, list.findViewHolderForItemId(id).getAdapterPosition());
    }

    /** A tap on a row, as the list's touch listener takes it. */
    static void clickAt(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The tap lands 2 px inside the right edge at mid-height. It is sent to the root view, so
        // the list's touch listener receives it as a real down and an up 50 ms later.
        float x = at[0] + row.getWidth() - 2, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = list.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }

    /** A swipe of a row to the left, as the list's ItemTouchHelper takes it. */
    static void swipe(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The swipe starts 10 px inside the right edge. Ten moves each travel a tenth of the
        // width, so a 1000 px row moves 100 px per step and ends 1000 px to the left at 110 ms.
        float x = at[0] + row.getWidth() - 10, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = list.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
        // Idling for 1 s lets the swipe-away animation finish and onSwiped run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
