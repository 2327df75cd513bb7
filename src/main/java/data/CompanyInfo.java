package data;

import android.database.Cursor;

import static sql.CursorValues.getString;

/**
 * Company header for printouts, from konfig: four header lines, bank account, court register
 * (KRS) and tax numbers, and the sales representative (agent id) with first and last name, phone
 * and e-mail.
 */
public final class CompanyInfo {

    public String line1;
    public String line2;
    public String line3;
    public String line4;
    public String bank;
    public String cro;
    public String taxNumber;
    public String representative;
    public String firstName;
    public String lastName;
    public String phone;
    public String email;

    /**
     * Reads the columns of getColumnList by name.
     */
    public CompanyInfo(Cursor c) {
        line1 = getString(c, "naglowek1");
        line2 = getString(c, "naglowek2");
        line3 = getString(c, "naglowek3");
        line4 = getString(c, "naglowek4");
        bank = getString(c, "bank");
        cro = getString(c, "krs");
        taxNumber = getString(c, "nip");
        representative = getString(c, "akwid");
        firstName = getString(c, "imie");
        lastName = getString(c, "nazwisko");
        phone = getString(c, "telefon");
        email = getString(c, "email");
    }

    public static String getColumnList() {
        return "naglowek1, naglowek2, naglowek3, naglowek4, bank, krs, nip, akwid, imie, nazwisko, telefon, email";
    }
}
