/*
 * Checks AppDatabase schema creation, the upgrade from version 20 to 22, and export and import of
 * klienci and konfig through text files. scriptObjects collects the object names the asset SQL
 * scripts create and schemaObjects the names present in sqlite_master, so comparing the two sets
 * shows whether a file received every table, view, trigger and index. Each test resets TestSupport
 * and works on the AppDatabase singleton.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private AppDatabase db;

    @Before
    public void setUp() {
        TestSupport.reset();
        db = AppDatabase.getInstance();
    }

    /** Names of everything the asset scripts create. */
    private static TreeSet<String> scriptObjects() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        // Each script is read whole: the \A delimiter makes Scanner return the entire stream as
        // one token.
        for (String script : new String[] { "tables", "views", "triggers", "indexes" }) {
            try (InputStream in = TestSupport.context().getAssets().open("database/" + script + ".sql")) {
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // Only statements written as CREATE ... IF NOT EXISTS followed by a name are
                // counted; the captured word is that name.
                Matcher m = Pattern.compile("CREATE (?:TABLE|VIEW|TRIGGER|INDEX) IF NOT EXISTS (\\w+)").matcher(text);
                while (m.find())
                    names.add(m.group(1));
            }
        }
        return names;
    }

    private TreeSet<String> schemaObjects() {
        TreeSet<String> names = new TreeSet<>();
        // SQLite's own sqlite_ objects and Android's android_metadata table are left out, since
        // the scripts do not create them.
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name != 'android_metadata'")) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void newDatabaseFileGetsTheWholeSchema() throws Exception {
        // openAt reports success for a new file once it has been created with the full schema.
        assertTrue(db.openAt(TestSupport.context(), "fresh.dat"));

        // A new file carries user_version 22, holds exactly the script objects, and konfig starts
        // with one row.
        assertEquals(22, db.queryInt("PRAGMA user_version"));
        assertEquals(scriptObjects(), schemaObjects());
        assertEquals(1, db.queryInt("SELECT count(*) FROM konfig"));
        assertEquals("fresh.dat", db.getDatabaseName());
    }

    /** A file of schema version 20 (before numbering of ZD, packed lines and users) is brought up to 22. */
    @Test
    public void olderDatabaseIsUpgradedAndKeepsItsRows() throws Exception {
        assertTrue(db.openAt(TestSupport.context(), "old.dat"));
        // The schema of a current file is kept for comparison with the upgraded one.
        TreeSet<String> full = schemaObjects();
        // getPath2 gives the file's path so it can be reopened with plain SQLiteDatabase after the
        // app's handle is closed.
        String path = db.getPath2();
        // One document and one line are written so the upgrade can be seen keeping existing rows.
        db.execute("INSERT INTO dokumenty (id, typ) VALUES (?, ?)", "ZA/1", "ZA");
        db.execute("INSERT INTO pozycje (uiddokumentu, idtowaru, ilosc) VALUES (1, ?, 3)", "T1");
        db.close();

        // Back to version 20: no views/triggers (they are re-run by the upgrade) and without the
        // columns and table that version 21 brought.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        for (String type : new String[] { "trigger", "view" })
            try (Cursor c = raw.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { type })) {
                while (c.moveToNext())
                    raw.execSQL("DROP " + type + " " + c.getString(0));
            }
        for (String column : new String[] { "nrzd", "srzd", "szzd" })
            raw.execSQL("ALTER TABLE konfig DROP COLUMN " + column);
        raw.execSQL("ALTER TABLE pozycje DROP COLUMN pakowany");
        raw.execSQL("DROP TABLE uzytkownicy");
        // setVersion writes user_version 20, so the next openAt runs the upgrade steps from there.
        raw.setVersion(20);
        raw.close();

        // dokumenty.uzytkownik is still there, so the upgrade that adds it fails: the file is not opened.
        assertFalse(db.openAt(TestSupport.context(), "old.dat"));
        // A failed upgrade leaves the database closed, not half open.
        assertFalse(db.isOpen());
        raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // With the column gone, the same open can run the upgrade through to the end.
        raw.execSQL("ALTER TABLE dokumenty DROP COLUMN uzytkownik");
        raw.close();

        assertTrue(db.openAt(TestSupport.context(), "old.dat"));

        // After the upgrade the file is at version 22 with the same objects as a new one,
        // konfig.nrzd starts at 1, the old line gets pakowany 1 and keeps its quantity, and the
        // old document has no user.
        assertEquals(22, db.queryInt("PRAGMA user_version"));
        assertEquals(full, schemaObjects());
        assertEquals(1, db.queryInt("SELECT nrzd FROM konfig"));
        assertEquals(1.0, db.queryDouble("SELECT pakowany FROM pozycje WHERE idtowaru = ?", "T1"), 0);
        assertEquals(3.0, db.queryDouble("SELECT ilosc FROM pozycje WHERE idtowaru = ?", "T1"), 0);
        assertEquals("ZA/1", db.queryString("SELECT id FROM dokumenty WHERE uzytkownik IS NULL"));
    }

    /** Clients changed on the device go out through klienci_ext and come back in the same form. */
    @Test
    public void clientsRoundTripThroughTheExtView() throws Exception {
        // Called only for its effect on the shared database; its return value is unused.
        TestSupport.db();
        Client changed = new Client();
        changed.id = "K1";
        changed.name1 = "Hurtownia \"Pod Lipami\"";
        changed.name2 = "Sp. z o.o.";
        changed.address.address = "Polna";
        changed.address.houseNumber = "7";
        changed.address.postalCode = "00-950";
        changed.address.city = "Warszawa";
        changed.taxNumber = "5260250274";
        changed.discount = 5.5;
        changed.paymentType = PaymentType.P;
        changed.paymentDays = 14;
        changed.comments = "line one\nline two";
        // modified marks a client as changed on the device; only K1 and K3 set it.
        changed.modified = true;
        db.saveClient(changed);
        Client unchanged = new Client();
        unchanged.id = "K2";
        unchanged.name1 = "Office client";
        db.saveClient(unchanged);
        Client added = new Client();
        added.id = "K3";
        added.name1 = "New shop";
        added.modified = true;
        db.saveClient(added);

        File file = new File(TestSupport.context().getCacheDir(), "klienci.ppc");
        // Only modified clients are exported, so two rows are written and K2 is left out.
        assertTrue(db.exportTable("klienci", file.getPath(), null));
        assertEquals(2, db.getExportedRows());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Lines are tab-separated and start with the id, the full name in two columns, then name2,
        // street and house number; the quotes in the name are written unescaped.
        assertTrue(text, text.startsWith("K1\tHurtownia \"Pod Lipami\"\tHurtownia \"Pod Lipami\"\tSp. z o.o.\tPolna\t7\t"));

        // Emptying klienci first shows that whatever comes back is read from the file.
        db.execute("DELETE FROM klienci");
        assertTrue(db.importTable("klienci", file.getPath(), null));

        // K2 was never exported, so after import it is gone.
        assertNull(db.getClientById("K2"));
        assertEquals("New shop", db.getClientById("K3").name1);
        Client back = db.getClientById("K1");
        assertEquals(changed.name1, back.name1);
        assertEquals("Sp. z o.o.", back.name2);
        assertEquals("7", back.address.houseNumber);
        assertEquals("00-950", back.address.postalCode);
        assertEquals("Warszawa", back.address.city);
        assertEquals("5260250274", back.taxNumber);
        assertEquals(5.5, back.discount, 0);
        assertEquals(PaymentType.P, back.paymentType);
        assertEquals(14, back.paymentDays);
        // The line break in comments comes back as a space.
        assertEquals("line one line two", back.comments);
        // Imported clients come back with flags 13 and still marked modified.
        assertEquals(13, back.flags);
        assertTrue(back.modified);
    }

    /** konfig goes out as one row and comes back as an update of the device's row. */
    @Test
    public void configRowRoundTripsAsAnUpdate() throws Exception {
        TestSupport.db();
        // Values the file must restore: akwid A7, naglowek1 Firma and nrfk 41.
        db.execute("UPDATE konfig SET akwid = ?, naglowek1 = ?, nrfk = 41", "A7", "Firma");
        File file = new File(TestSupport.context().getCacheDir(), "konfig.ppc");
        assertTrue(db.exportTable("konfig", file.getPath(), null));

        // Overwriting them, naglowek1 with NULL, shows that the import writes every field back.
        db.execute("UPDATE konfig SET akwid = ?, naglowek1 = NULL, nrfk = 1", "X");
        assertTrue(db.importTable("konfig", file.getPath(), null));

        // The import updates the device's row instead of adding one, so konfig still holds a
        // single row.
        assertEquals(1, db.queryInt("SELECT count(*) FROM konfig"));
        assertEquals("A7", db.queryString("SELECT akwid FROM konfig"));
        assertEquals("Firma", db.queryString("SELECT naglowek1 FROM konfig"));
        assertEquals(41, db.queryInt("SELECT nrfk FROM konfig"));
    }

    @Test
    public void emptyTableExportWritesNoFile() {
        TestSupport.db();
        File file = new File(TestSupport.context().getCacheDir(), "zadania.ppc");
        // Exporting an empty table still succeeds, but counts zero rows and creates no file.
        assertTrue(db.exportTable("zadania", file.getPath(), null));
        assertEquals(0, db.getExportedRows());
        assertFalse(file.exists());
    }
}
