/*
 * Drives DocumentController end to end on a Robolectric activity and a freshly reset test
 * database. Each test creates a document, adds items by row id, and then checks pricing,
 * validation, numbering, draft recovery or the split-and-save path by reading rows back with SQL.
 * setUp seeds the client, products, discount row and numbering config that every test relies on.
 * finish repeats the editor's save step, and profile writes a preference file that the settings
 * read later. A profile call must come before the controller call it is meant to affect.
 */
package data;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.db;
import static testing.TestSupport.sql;

/**
 * The document jobs as the editor (activities.TransactionActivity) joins them: it builds the
 * controller and the validator in onCreate and stores through finishDocument (splitDocument, then
 * AppDatabase.saveDocument for each part in one transaction).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentControllerTest {

    /**
     * The activity that the controller and validators are built on; its resources give the error
     * texts and its files dir holds the preference files.
     */
    private Activity host;
    private DocumentController controller;
    /**
     * The current year as text, since the default numbering puts it in every id, as in
     * FK/7/<year>/AG1.
     */
    private String year;

    @Before
    public void setUp() {
        // Resetting first gives each test a fresh database, so the counters, stan values and debts
        // below always start from the same numbers.
        testing.TestSupport.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new DocumentController(host);
        year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        // Client K1: price level 2, client discount 5 %, bank transfer in 14 days, payer and buyer roles.
        sql("INSERT INTO klienci (id, skrot, nazwa1, rola, idr, rabat, typplat, dniplat, numerceny, nip) "
                + "VALUES ('K1', 'K1', 'Client One', 13, 'RK1', 5, 'P', 14, 2, '5260001246')");
        // A has cena2 8 at price level 2, and idr RT1 ties it to the rabaty row below; its stan of
        // 10 is what the save checks count down from.
        sql("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, cena2, stan, stanogolny, idr) "
                + "VALUES ('A', 'A', 'Apples', 'kg', 23, 10, 8, 10, 10, 'RT1')");
        // B has no idr, so the RT1 row cannot match it and only the client's own 5 % applies:
        // 15.00 less 5 % is 14.25.
        sql("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, cena2, stan, stanogolny) "
                + "VALUES ('B', 'B', 'Pears', 'kg', 23, 20, 15, 5, 5)");
        // 10 % for K1's discount id on A's discount id.
        sql("INSERT INTO rabaty (idrklienta, idrtowaru, rabat) VALUES ('RK1', 'RT1', 10)");
        // akwid gives the /AG1 tail of the ids and nrfk 7 the next invoice number, which is why
        // the first invoice is FK/7/<year>/AG1.
        sql("UPDATE konfig SET akwid = 'AG1', nrfk = 7");
    }

    /**
     * addItemsByIds takes _id row ids, not product codes, so the tests look them up here.
     */
    private long product(String code) {
        return db().queryLong("SELECT _id FROM towary WHERE id = ?", code);
    }

    /** TransactionActivity.finishDocument: split, then save every part in one transaction. */
    private TransactionDocument[] finish(TransactionDocument document) {
        AppDatabase database = controller.getDatabase();
        // Splitting and saving run inside one transaction, as in the editor.
        database.beginTransaction();
        TransactionDocument[] parts;
        try {
            // The approval time is stamped before the split, in the same order as the editor's
            // save.
            document.approvedDate = new Date();
            parts = controller.splitDocument(document);
            for (TransactionDocument part : parts)
                database.saveDocument(part, controller.getSettings());
            database.commitTransaction();
        } finally {
            // endTransaction sits in finally, so a throw from splitting or saving still closes the
            // transaction with the commit never reached.
            database.endTransaction();
        }
        return parts;
    }

    /** A profile setting, stored as the exchange stores a profile. */
    private void profile(String key, Object value) {
        // commit writes the XML file at once, which the copy below needs because it reads the file
        // from disk.
        android.content.SharedPreferences.Editor editor =
                host.getSharedPreferences("profile", Context.MODE_MULTI_PROCESS).edit();
        // Only Boolean and Integer values are handled; any other type fails the Integer cast.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putInt(key, (Integer) value);
        editor.commit();
        // The general file and the company's copy, which wins when a ProfileConfig is built.
        java.io.File prefs = new java.io.File(host.getFilesDir().getParentFile(), "shared_prefs");
        // The copy overwrites the file named from the database name plus .xml; because profile.xml
        // keeps earlier keys, each copy carries every key set so far.
        files.FileUtils.copyFileOverwrite(new java.io.File(prefs, "profile.xml"), new java.io.File(prefs,
                "profile_" + files.CompanyNames.withExtension(db().getDatabaseName(), ".xml")), true);
    }

    @Test
    public void newInvoiceIsPricedValidatedNumberedAndSaved() {
        // -1L links no row; the invoice is numbered from nrfk as soon as it is created, as the id
        // check below shows.
        TransactionDocument doc = controller.createDocument(DocumentType.FK, "K1", -1L);
        final ArrayList<Integer> events = new ArrayList<>();
        // The observer records each property code the controller reports while items are added.
        controller.addObserver(new DocumentChangeListener() {
            @Override
            public void onChanged(int property) {
                events.add(property);
            }
        });
        // Each call adds one line, so the two returned counts must sum to 2.
        assertEquals(2, controller.addItemsByIds(new long[] { product("A") }, 2)
                + controller.addItemsByIds(new long[] { product("B") }, 3));
        // With a client, priced lines and a small value, validation must return no errors.
        DocumentValidator.ValidationResult result = new DocumentValidator(controller, host.getApplicationContext())
                .validate(null, false);
        assertTrue(result.errors.toString(), result.errors.isEmpty());
        assertEquals("FK/7/" + year + "/AG1", doc.id);
        // The item list (23) and the totals (22) are told of each addition.
        assertEquals("[23, 22, 23, 22]", events.toString());

        // Net is 2 x 7.20 + 3 x 14.25 = 57.15; gross is 57.15 x 1.23 = 70.2945, stored as 70.29.
        finish(doc);

        // A: level 2 price 8.00 less the 10 % table discount; B: 15.00 less the client's 5 %.
        AppDatabase database = db();
        assertEquals("FK|7|K1|57.15|70.29", database.queryString(
                "SELECT typ || '|' || numer || '|' || idklienta || '|' || netto || '|' || brutto FROM dokumenty WHERE id = ?", doc.id));
        assertEquals("A 2.0 7.2,B 3.0 14.25", database.queryString(
                "SELECT group_concat(idtowaru || ' ' || ilosc || ' ' || cenan) FROM (SELECT * FROM pozycje ORDER BY idtowaru)"));
        // stan drops by the quantities sold: A goes from 10 - 2 to 8, and B from 5 - 3 to 2.
        assertEquals("8.0,2.0", database.queryString("SELECT group_concat(stan) FROM (SELECT stan FROM towary ORDER BY id)"));
        // The gross 70.29 is added to the client's dlug and opened as a rozrachunki row for this
        // document.
        assertEquals(70.29, database.queryDouble("SELECT dlug FROM klienci WHERE id = 'K1'"), 0.001);
        assertEquals(70.29, database.queryDouble("SELECT dozaplaty FROM rozrachunki WHERE idklienta = 'K1' AND iddokumentu = ?", doc.id), 0.001);
        // Saving the invoice moves nrfk from 7 to 8.
        assertEquals(8, database.queryInt("SELECT nrfk FROM konfig"));
    }

    @Test
    public void copiedInvoiceDropsTheLineWithNoStock() {
        TransactionDocument doc = controller.createDocument(DocumentType.FK, "K1", -1L);
        // Both products are added at 2 each; after the save, stan is 8 for A and 3 for B.
        controller.addItemsByIds(new long[] { product("A"), product("B") }, 2);
        finish(doc);
        // B's stan is emptied and its nowy flag cleared before the copy is opened.
        sql("UPDATE towary SET stan = 0, nowy = 0 WHERE id = 'B'");

        // Opening the saved invoice as a copy leaves out B's line, so one line remains.
        assertEquals(1, controller.openDocument(doc.rowId, 0).getLines().size());
        // B is not in the copy, so it is not marked new.
        assertEquals(0, db().queryInt("SELECT nowy FROM towary WHERE id = 'B'"));
    }

    @Test
    public void validationRefusesWithItsMessage() {
        // A null client id leaves the document without a client, which validation reports as
        // ENTITY_PRIMARY.
        controller.createDocument(DocumentType.FK, null, -1L);
        controller.addItemsByIds(new long[] { product("A") }, 1);
        // The validator holds the controller, not a document, so this same validator later checks
        // the second document created below.
        DocumentValidator validator = new DocumentValidator(controller, host.getApplicationContext());
        ArrayList<DocumentValidator.ValidationError> errors = validator.validate(null, false).errors;
        assertTrue(errors.toString(), errors.contains(DocumentValidator.ValidationError.ENTITY_PRIMARY));
        assertEquals("Select a client.",
                errors.get(0).getDescription(host.getResources(), DocumentType.FK));

        // Unlicensed, a document worth more than 100 is refused.
        controller.createDocument(DocumentType.FK, "K1", -1L);
        // With 10 of each, net is 72.00 + 142.50 = 214.50 and gross 263.84 at 23 %, above 100, so
        // VALUE is the only error.
        controller.addItemsByIds(new long[] { product("A"), product("B") }, 10);
        errors = validator.validate(null, false).errors;
        assertEquals("[VALUE]", errors.toString());
        assertEquals("The document value exceeds the limit for an unlicensed app.",
                errors.get(0).getDescription(host.getResources(), DocumentType.FK));
    }

    @Test
    public void draftIsSavedAndRecovered() {
        TransactionDocument doc = controller.createDocument(DocumentType.FK, "K1", -1L);
        controller.addItemsByIds(new long[] { product("A") }, 2);
        // The unsaved draft is written to the recovery file.
        controller.saveRecoveryFile();

        // The editor restarted with DOCUMENT_RECOVERY.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh controller on another activity stands for the restarted editor and must find the
        // file left by the first.
        DocumentController recovering = new DocumentController(next);
        assertTrue(recovering.hasRecoveryFile());
        TransactionDocument draft = recovering.recoverDocument();
        assertEquals(doc.id, draft.id);
        assertEquals(DocumentType.FK, draft.docType);
        assertEquals(1, draft.getLines().size());
        // The line comes back with the price it had, 8.00 less 10 %.
        assertEquals(7.2, draft.getLines().get(0).unitPrice, 0.001);
        assertEquals(2.0, draft.getLines().get(0).quantity, 0.001);
        // The client comes back in both roles, as contractor and as payer.
        assertEquals("K1", recovering.getContractor().id);
        assertEquals("K1", recovering.getPayer().id);

        // Deleting the file means a later start finds no draft.
        recovering.deleteRecoveryFile();
        assertFalse(recovering.hasRecoveryFile());
    }

    @Test
    public void deliveryWizardIsSplitIntoDeliveryAndReturnAtSave() {
        // A DDZ carries delivered quantities and returns on the same lines until the save splits
        // them.
        TransactionDocument doc = controller.createDocument(DocumentType.DDZ, "K1", -1L);
        controller.addItemsByIds(new long[] { product("A"), product("B") }, 2);
        // B is set to nothing delivered and 1 returned, so it should appear only in the return
        // part.
        doc.getLines().get(1).quantity = 0;
        doc.getLines().get(1).returns = 1;

        // The split gives two parts, each saved and numbered from its own counter.
        TransactionDocument[] parts = finish(doc);

        assertEquals(2, parts.length);
        AppDatabase database = db();
        // Ordered by typ, DD with A 2.0 comes before DZ with B 1.0, and both are numbered 1.
        assertEquals("DD/1/" + year + "/AG1 A 2.0,DZ/1/" + year + "/AG1 B 1.0", database.queryString(
                "SELECT group_concat(line) FROM (SELECT d.id || ' ' || p.idtowaru || ' ' || p.ilosc AS line "
                        + "FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id ORDER BY d.typ)"));
        // A goes from 10 - 2 to 8, and B from 5 + 1 to 6, as the returned unit is added back.
        assertEquals("8.0,6.0", database.queryString("SELECT group_concat(stan) FROM (SELECT stan FROM towary ORDER BY id)"));
        // nrdd and nrdz each move from 1 to 2.
        assertEquals("2|2", database.queryString("SELECT nrdd || '|' || nrdz FROM konfig"));
    }

    @Test
    public void numberingResetRestartsTheCounters() {
        // Both templates contain %X; with nrkp at 4, szkp yields KP/4/AG1 for a KPS document.
        sql("UPDATE konfig SET szfk = '%T/%X/%m/%A', szkp = '%T/%X/%A', nrfk = 7, nrkp = 4, nrza = 3");
        TransactionDocument doc = controller.createDocument(DocumentType.KPS, "K1", -1L);
        assertEquals("KP/4/AG1", doc.id);

        // A new month: the types numbered with %X, as TransactionActivity offers them.
        controller.deleteDocuments(db().getEnabledDocumentTypes());

        // nrfk and nrkp restart at 1, while nrza keeps its 3.
        assertEquals("1|1|3", db().queryString("SELECT nrfk || '|' || nrkp || '|' || nrza FROM konfig"));
        // The open document is renumbered in place, so its id and number follow the reset KP
        // counter.
        assertEquals("KP/1/AG1", doc.id);
        assertEquals(1, doc.number);
        // The reset also stores lock_type 2 in the admin table.
        assertEquals("2", db().queryString("SELECT wartosc FROM admin WHERE klucz = 'lock_type'"));

        // A new year resets every counter.
        controller.deleteDocuments(null);
        // With null, nrza, which kept 3 above, goes back to 1 as well.
        assertEquals(1, db().queryInt("SELECT nrza FROM konfig"));
    }

    @Test
    public void cumulativeDiscountsFollowPriorityModeAndStop() {
        // Set before the document is created, so priority mode applies from the first line.
        profile("prioritized-discounts", true);
        // Highest priority first: 20 % compounded, then the client's 10 % added: 30 % off 8.00.
        sql("INSERT INTO rabaty (idrklienta, idrtowaru, rabat, tryb, priorytet) VALUES (NULL, 'RT1', 20, 1, 1)");
        TransactionDocument doc = controller.createDocument(DocumentType.FK, "K1", -1L);
        controller.addItemsByIds(new long[] { product("A") }, 1);
        // 5.60 = 8.00 x 0.70; multiplying 0.80 by 0.90 would give 5.76 instead.
        assertEquals(5.6, doc.getLines().get(0).unitPrice, 0.001);

        // A replacing row with stop ends the search: 50 % alone.
        sql("INSERT INTO rabaty (idrklienta, idrtowaru, rabat, tryb, stop, priorytet) VALUES ('RK1', 'RT1', 50, 2, 1, 2)");
        // Each call appends a new line, which is why the checks move on to indexes 1 and 2.
        controller.addItemsByIds(new long[] { product("A") }, 1);
        // 8.00 x 0.50 = 4.00, with the 20 % and 10 % rows left out.
        assertEquals(4.0, doc.getLines().get(1).unitPrice, 0.001);

        // A row with a price wins over the percentages.
        sql("INSERT INTO rabaty (idrklienta, idrtowaru, cena, priorytet) VALUES ('RK1', 'RT1', 6.5, 3)");
        controller.addItemsByIds(new long[] { product("A") }, 1);
        // 6.50 is used as given, not derived from 8.00 or reduced by any rate.
        assertEquals(6.5, doc.getLines().get(2).unitPrice, 0.001);
    }

    @Test
    public void templateFillsWidthsDatesMinimumAndPlainSigns() {
        // oddid and magid hold a $ and a backslash, which must come through into the id unchanged.
        sql("UPDATE konfig SET oddid = 'O$1', magid = 'M\\1', srza = 'S', nrza = 42, "
                + "szza = '%T-%N5-%d2.%m2.%r2 %O/%M/%S/%A2', nrdd = 57");
        TransactionDocument doc = controller.createDocument(DocumentType.ZA, "K1", -1L);
        Calendar day = Calendar.getInstance();
        day.set(2023, Calendar.MARCH, 5);
        // createdDate is set directly, so the id has to be rebuilt through updateSettings before
        // the new day appears in it.
        doc.createdDate = day.getTime();
        // A new day: TransactionActivity.updateDocumentDate renumbers and keeps the number.
        controller.updateSettings(doc, false);
        // %N5 pads 42 to 00042, the %d2, %m2 and %r2 fields give the two-digit day, month and year
        // of createdDate, and %A2 keeps the first two signs of AG1.
        assertEquals("ZA-00042-05.03.23 O$1/M\\1/S/AG", doc.id);
        // With false passed, the number stays at 42 and only the text is rebuilt.
        assertEquals(42, doc.number);

        // The profile's minimum number wins over a lower counter.
        profile("min-delivery-note-number", 100);
        // nrdd is 57, below the minimum of 100, so the first DD is numbered 100.
        assertEquals("DD/100/" + year + "/AG1", controller.createDocument(DocumentType.DD, "K1", -1L).id);
    }

    @Test
    public void clientLimitsWarnOrBlockByLimitControl() {
        // Debt 50 of a 100 limit; an invoice of 70.29 passes it.
        sql("UPDATE klienci SET dlug = 50, limitdlugu = 100");
        controller.createDocument(DocumentType.FK, "K1", -1L);
        controller.addItemsByIds(new long[] { product("A") }, 2);
        controller.addItemsByIds(new long[] { product("B") }, 3);
        DocumentValidator validator = new DocumentValidator(controller, host.getApplicationContext());
        DocumentValidator.ValidationResult result = validator.validate(null, false);
        // 50 + 70.29 = 120.29 passes the 100 limit; under the default limit control that is only a
        // warning.
        assertEquals("[] [ENTITY_DEBT_LIMIT]", result.errors + " " + result.warnings);

        profile("limit-control", 2);
        // With limit-control at 2, the same overrun becomes an error.
        assertEquals("[ENTITY_DEBT_LIMIT]", validator.validate(null, false).errors.toString());
        // Paid in cash on the spot, the sale may go over the limit.
        controller.setProperty(11, PaymentType.G);
        controller.setProperty(12, 0);
        // With these two properties set, the limit error is no longer reported.
        assertEquals("[]", validator.validate(null, false).errors.toString());

        // Overdue accounts older than the client's term, and a locked client.
        sql("INSERT INTO rozrachunki (idklienta, iddokumentu, dataplat, dozaplaty) VALUES ('K1', 'FK/1', date('now', '-30 days'), 10)");
        sql("UPDATE klienci SET dniprzeterm = 7, blokada = 1");
        // A new one-line invoice grosses 7.20 x 1.23 = 8.856, and 50 + 8.856 stays under 100, so
        // the debt limit is not among the errors.
        controller.createDocument(DocumentType.FK, "K1", -1L);
        controller.addItemsByIds(new long[] { product("A") }, 1);
        // The overdue row is 30 days past, beyond dniprzeterm 7; blokada 1 gives a lock error for
        // the client in each role.
        assertEquals("[ENTITY_LOCK, ENTITY_PAYER_LOCK, ENTITY_BUYER_LOCK, ENTITY_EXP_ACCOUNTS_TERM]",
                validator.validate(null, false).errors.toString());
    }

    @Test
    public void packageWizardIsSplitIntoDeliveryAndReceiptWithDeposits() {
        // A WPO keeps issued and returned quantities on one line until the save splits it.
        TransactionDocument doc = controller.createDocument(DocumentType.WPO, "K1", -1L);
        controller.addItemsByIds(new long[] { product("A") }, 3);
        doc.getLines().get(0).returns = 1;

        // The line is split into WO with the issued 3 and PO with the returned 1.
        TransactionDocument[] parts = finish(doc);

        assertEquals(DocumentType.WO, parts[0].docType);
        assertEquals(DocumentType.PO, parts[1].docType);
        // PO is numbered from 1 on its own counter.
        assertEquals("PO/1/" + year + "/AG1", parts[1].id);
        assertEquals("WO 3.0,PO 1.0", db().queryString(
                "SELECT group_concat(line) FROM (SELECT d.typ || ' ' || p.ilosc AS line "
                        + "FROM dokumenty d JOIN pozycje p ON p.uiddokumentu = d._id ORDER BY d._id)"));
        // The client keeps 3 - 1 packages.
        assertEquals(2.0, db().queryDouble("SELECT ilosc FROM kaucje WHERE idklienta = 'K1' AND idtowaru = 'A'"), 0.001);
    }

    @Test
    public void cashReceiptPaysTheReceivable() {
        // dlug and the rozrachunki row both start at 80, so paying the row in full should clear
        // both.
        sql("UPDATE klienci SET dlug = 80");
        sql("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, numer, dozaplaty, wartoscpocz) VALUES ('K1', 'FK/3', 'FK', 3, 80, 80)");
        long bill = db().queryLong("SELECT _id FROM rozrachunki WHERE iddokumentu = 'FK/3'");
        // Passing the rozrachunki _id instead of -1L makes the receipt take that row's open
        // amount, 80.
        TransactionDocument doc = controller.createDocument(DocumentType.KP, "K1", bill);
        assertEquals(80.0, doc.grossAmount, 0.001);

        finish(doc);

        // Saving the receipt brings dozaplaty and dlug to 0 and records the 80 paid in rozliczenia
        // against the row.
        assertEquals(0.0, db().queryDouble("SELECT dozaplaty FROM rozrachunki WHERE _id = ?", bill), 0.001);
        assertEquals(0.0, db().queryDouble("SELECT dlug FROM klienci WHERE id = 'K1'"), 0.001);
        assertEquals(80.0, db().queryDouble("SELECT kwota FROM rozliczenia WHERE uidroz = ?", bill), 0.001);
    }
}
