/*
 * Describes how one database table is listed, searched and ordered. forTable builds a spec from
 * the lowercased table name by looking up a fixed nine-slot list of display columns, the columns
 * to search, a grouping column, an ordering expression and a sort direction. getProjection turns
 * the display slots into a SELECT column list, and getGlobFormat gives the GLOB template for
 * matching a value. getFullColumns is a separate static lookup of every column per table. Specs
 * compare by value over all their fields.
 */
package data;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

final public class TableSpec {

  /**
   * The constructor stores this lowercased with Locale.US, so every switch below matches whatever
   * casing the caller used ("Towary" becomes "towary"), and the fixed locale keeps lowercasing the
   * same on every device language.
   */
  public String tableName;
  /**
   * Selects the template in getGlobFormat: 1 gives a prefix match, 2 a suffix match and any other
   * value a substring match. forTable leaves it at 0.
   */
  public int patternMode;
  /**
   * Compared in equals and hashCode; forTable leaves it at 0.
   */
  public int goodsFlag;
  public String groupColumn; //field name
  /**
   * Holds an ordering expression rather than always a single column name: for plan it is two
   * terms, and for zadania it is priorytet.
   */
  public String dateColumn;

  /**
   * The nine slots are positional across tables; a null slot still takes its position and is
   * written as NULL by getProjection.
   */
  public String[] displayColumns;
  public String[] searchColumns;

  public int sortDirection;
  
  /**
   * Rejecting null here lets the instance switches on tableName rely on a non-null value, since
   * switching on a null String throws. The nine empty slots are replaced when the spec comes from
   * forTable.
   */
  public TableSpec(String table) {
    if (table==null) throw new IllegalArgumentException("Table is null");
    tableName = table.toLowerCase(Locale.US);
    displayColumns=new String[9];
  }
  
  /**
   * Each lookup depends only on tableName, so the order of these assignments does not matter. An
   * unknown name gets null display, search, group and date columns and direction 0, and
   * patternMode and goodsFlag stay 0.
   */
  public static TableSpec forTable(String table) {
    TableSpec spec=new TableSpec(table);
    spec.displayColumns=spec.getDisplayColumns();
    spec.searchColumns=spec.getSearchColumns();
    spec.groupColumn=spec.getGroupColumn();
    spec.dateColumn=spec.getDateColumn();
    spec.sortDirection=spec.getSortDirection();
    
    return spec;
  }
  
  /**
   * Static and independent of any spec: it lowercases its own argument and returns a new array of
   * the table's complete column list, or null for a name it does not handle, such as kaucje or
   * repozytorium. The three historia_pozycje tables share one list, as do the three
   * historia_obroty tables.
   */
  public static String[] getFullColumns(String tableName) {
    if (tableName==null)
      throw new IllegalArgumentException("Table is null");
    
    switch (tableName.toLowerCase(Locale.US)) {
      case "historia_pozycje":
        return new String[] { "iddokumentu", "typdokumentu", "idtowaru", "skrottowaru", "nazwatowaru", "grupa",
            "producent", "jm", "ilosc", "cena", "data", "opis"
        };
      case "historia_pozycje_towar":
        return new String[] { "iddokumentu", "typdokumentu", "idtowaru", "skrottowaru", "nazwatowaru", "grupa",
            "producent", "jm", "ilosc", "cena", "data", "opis"
        };
      case "historia_obroty":
        return new String[] { "idtowaru", "skrottowaru", "nazwatowaru", "grupa", "jm", "ilosc", "cena", "data" };
      case "potwierdzenia":
        return new String[] { "typ", "id", "data", "netto", "brutto", "kasa", "status", "idklienta",
            "skrotklienta", "nazwa1klienta", "nazwa2klienta"
        };
      case "towary":
        return new String[] { "id", "skrot", "nazwa", "opis", "producent", "typ", "grupa", "klasa", "stan",
            "stanpomocniczy", "stanogolny", "jm", "opak", "vatstawka", "swwpkwiu", "cena", "cenab", "cena1",
            "cenab1", "cena2", "cenab2", "cena3", "cenab3", "cena4", "cenab4", "cena5", "cenab5", "cena6",
            "cenab6", "cena7", "cenab7", "cena8", "cenab8", "cena9", "cenab9", "cenam", "cenaz", "cenat",
            "cenau", "cenak", "idr", "grupar", "rabatmax", "marzamin", "barkod", "link",
            "wymaganezezwolenia", "uwagi", "info1", "info2", "info3", "nowy", "blokada", "promocja",
            "obroty", "lokalizacja", "dyspozycja", "status", "xstatus"
        };
      case "historia_obroty_klient":
        return new String[] { "idtowaru", "skrottowaru", "nazwatowaru", "grupa", "jm", "ilosc", "cena", "data" };
      case "klienci":
        return new String[]  { "id", "skrot", "nazwa1", "nazwa2", "adres", "numerdomu", "numerlokalu", "kod",
            "miejscowosc", "wojewodztwo", "powiat", "gmina", "poczta", "kraj", "nip2", "telefon", "email",
            "link", "grupa", "trasa", "rola", "idr", "grupar", "rabat", "typplat", "dniplat", "numerceny",
            "dlug", "limitdlugu", "dniprzeterm", "limitprzeterm", "zezwolenia", "uwagi", "info1", "info2",
            "info3", "nowy", "blokada", "ograniczenie", "liczbanal", "liczbanalpoterm", "sumanal",
            "sumanalpoterm", "liczbazob", "liczbazobpoterm", "sumazob", "sumazobpoterm", "saldoroz",
            "saldorozpoterm"
        };
      case "rozrachunki":
        return new String[] { "iddokumentu", "typ", "numer", "idklienta", "skrotklienta", "nazwaklienta",
            "datawyst", "dataplat", "dnipoterminie", "dozaplaty", "wartoscpocz", "uwagi", "nowy",
            "dyspozycja", "status"
        };
      case "dokumenty":
        return new String[] { "id", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "idplatnika", "idnabywcy",
            "typ", "numer", "utworzony", "zmodyfikowany", "zatwierdzony", "typplat", "dniplat", "typreal",
            "dnireal", "numerceny", "rabat", "netto", "vat", "brutto", "kasa", "marza", "komentarz",
            "kodwiz", "licznik", "odbrutta", "status", "xstatus"
        };
      case "zadania":
        return new String[] { "id", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "nazwa",
            "opis", "kategoria", "lokalizacja", "datarozpoczecia", "godzinarozpoczecia", "datazakonczenia",
            "godzinazakonczenia", "czynnosc", "parametry", "priorytet", "przypomnienie", "nowe"
        };
      case "pozycje":
        return new String[] { "idtowaru", "skrottowaru", "nazwatowaru", "grupatowaru", "ilosc", "zwroty",
            "opakowan", "numerceny", "cena", "cenan", "cenab", "cenaz", "rabat", "upustn", "upustb",
            "wartoscn", "wartoscb", "vatstawka", "jm", "opis", "wartosccechy", "uzgodnienie", "zmiana",
            "dyspozycja", "status", "xstatus", "kodpartii", "opispartii", "datapartii", "pakowany"
        };
      case "magazyny":
        return new String[]{ "id", "skrot", "nazwa1", "nazwa2", "adres", "kod", "miejscowosc", "blokada" };
      case "plan":
        return new String[] { "id", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "nazwa",
            "opis", "uwagi", "kategoria", "lokalizacja", "datarozpoczecia", "datazakonczenia",
            "datawykonania", "dataprzypomnienia", "status", "czynnosc", "parametry", "priorytet",
            "przypomnienie", "nowe"
        };
      case "historia_pozycje_klient":
        return new String[] { "iddokumentu", "typdokumentu", "idtowaru", "skrottowaru", "nazwatowaru", "grupa",
            "producent", "jm", "ilosc", "cena", "data", "opis"
        };
      case "rozliczenia":
        return new String[] { "idroz", "typroz", "numerroz", "datawystroz", "tytulem", "kwota", "opis",
            "dyspozycja", "status", "xstatus"
        };
      case "historia_obroty_towar":
        return new String[]{ "idtowaru", "skrottowaru", "nazwatowaru", "grupa", "jm", "ilosc", "cena", "data" };
      case "historia_dokumenty":
      case "historia_dokumenty_towar":
        return new String[]{ "iddokumentu", "typdokumentu", "idklienta", "skrotklienta", "nazwa1klienta",
            "nazwa2klienta", "data", "uwagi"
        };
      default:
        return null;
    }
  }

  /**
   * Builds the column list for a SELECT: _id first, then each display slot in order, separated by
   * ", ". A null slot is written as the NULL literal, so slot i always lands at cursor index i+1.
   * For towary the result is "_id, nazwa, NULL, NULL, skrot, grupa, NULL, stan, vatstawka, cena".
   * When displayColumns is null only "_id" is returned.
   */
  public String getProjection() {
    StringBuilder sb = new StringBuilder(200);
    sb.append("_id");
    
    if (displayColumns!=null) {
      for(String p:displayColumns) {
        sb.append(", ");
        if (p==null) p="NULL";
        sb.append(p);
      }
    }
    return sb.toString();
  }
  
  /**
   * Returns a new nine-element array on each call. Positions line up across tables, e.g. slot 3 is
   * skrot for towary and skrottowaru for pozycje. Names without a case give null.
   */
  public String[] getDisplayColumns() {
    switch (tableName) {
      case "historia_pozycje":
        return new String[] { "nazwatowaru", null, null, "skrottowaru", "grupa", null, "ilosc", "jm", "cena" };
      case "historia_pozycje_towar":
        return new String[] { "iddokumentu", null, null, "opis", "data", null, "ilosc", "cena", "wartosc" };
      case "repozytorium":
        return new String[] { "nazwa1klienta", null, null, "id", "utworzony", "netto", "brutto", "kasa", "karta" };
      case "historia_obroty":
        return new String[] { "nazwatowaru", null, null, "skrottowaru", "grupa", "data", "ilosc", "jm", "cena" };
      case "kaucje":
        return new String[] { "nazwatowaru", null, null, "skrottowaru", "uwagi", null, "ilosc", "cena",
            "datawydania"
        };
      case "potwierdzenia":
        return new String[] { "nazwa1klienta", null, null, "typ", "id", null, "brutto", "kasa", "status" };
      case "towary":
        return new String[] { "nazwa", null, null, "skrot", "grupa", null, "stan", "vatstawka", "cena" };
      case "historia_obroty_klient":
        return new String[] { "nazwatowaru", null, null, "skrottowaru", "data", null, "ilosc", "cena",
            "sumanetto"
        };
      case "klienci":
        return new String[] { "nazwa1", null, null, "skrot", "nip", null, "rabat", "typplat", "dniplat" };
      case "rozrachunki":
        return new String[]{ "nazwaklienta", null, null, "iddokumentu", "dataplat", null, "typ", "wartoscpocz",
            "dozaplaty"
        };
      case "dokumenty":
        return new String[] { "nazwa1klienta", null, null, "id", "utworzony", null, "netto", "brutto", "kasa" };
      case "zadania":
        return new String[] { "nazwa", "nazwa1klienta", null, "opis", null, null, "datarozpoczecia",
            "datazakonczenia", null
        };
      case "pozycje":
        return new String[] { "nazwatowaru", null, null, "skrottowaru", "opis", null, "ilosc", "cenan", "cenab" };
      case "magazyny":
        return new String[]{ "nazwa1", null, null, "skrot", "nazwa2", null, "adres", "kod", "miejscowosc" };
      case "plan":
        return new String[] { "nazwa", "nazwa1klienta", null, "opis", "uwagi", null, "datarozpoczecia",
            "datazakonczenia", null
        };
      case "historia_pozycje_klient":
        return new String[] { "iddokumentu", null, null, "opis", "data", null, "ilosc", "cena", "wartosc" };
      case "rozliczenia":
        return new String[] { "tytulem", null, null, "kwota", "opis", null, null, null, null };
      case "historia_obroty_towar":
        return new String[] { "nazwa1klienta", null, null, "skrotklienta", "data", null, "ilosc", "cena",
            "sumanetto"
        };
      case "historia_dokumenty":
      case "historia_dokumenty_towar":
        return new String[]{ "nazwa1klienta", null, null, "iddokumentu", "skrotklienta", null, "typdokumentu",
            "data", null
        };
      default:
        return null;
    }
  }

  /**
   * Returns 1 only for towary and 0 for every other name, unknown ones included.
   */
  public int isGoodsTable() {
    switch (tableName) {
      case "towary":
        return 1;
    }
    return  0;
  }
  
  /**
   * Columns that a search value is matched against. towary also searches barkod. kaucje,
   * repozytorium, rozliczenia and unknown names get null.
   */
  public String[] getSearchColumns() {
    switch (tableName) {
      case "historia_pozycje":
      case "historia_pozycje_towar":
      case "historia_obroty":
      case "historia_obroty_klient":
      case "historia_pozycje_klient":
      case "historia_obroty_towar":
        return new String[]{ "nazwatowaru", "skrottowaru" };
      case "potwierdzenia":
        return new String[]{ "id", "data", "skrotklienta", "nazwa1klienta" };
      case "towary": return  new String[]{ "nazwa", "skrot", "barkod" };
      case "klienci":
        return new String[]{ "nazwa1", "nazwa2", "skrot", "nip2" };
      case "rozrachunki":
        return new String[]{ "iddokumentu", "nazwaklienta", "skrotklienta", "datawyst" };
      case "dokumenty": return  new String[]{ "id", "utworzony", "nazwa1klienta", "skrotklienta" };
      case "zadania":
      case "plan":
        return new String[]{ "id", "nazwa1klienta", "skrotklienta", "nazwa"};
      case "magazyny":
        return new String[]{ "nazwa1", "nazwa2", "skrot" };
      case "historia_dokumenty":
      case "historia_dokumenty_towar":
        return new String[] { "nazwa1klienta", "nazwa2klienta", "skrotklienta", "iddokumentu" };
      default:
        return null;
    }
  }
  
  /**
   * Value equality over the same eight fields that hashCode uses. Two specs built by forTable for
   * the same name therefore compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this==obj) return  true;
    if (obj instanceof TableSpec) {
      TableSpec that=(TableSpec)obj;
      // Arrays are compared element by element, and TextUtils.equals treats two nulls as equal.
      // The negated OR is true only when none of the eight comparisons finds a difference.
      return !(!Arrays.equals(this.displayColumns, that.displayColumns) ||
              !Arrays.equals(this.searchColumns, that.searchColumns) ||
              !TextUtils.equals(this.tableName, that.tableName) ||
              !TextUtils.equals(this.dateColumn, that.dateColumn) ||
              !TextUtils.equals(this.groupColumn, that.groupColumn) ||
              this.patternMode!=that.patternMode ||
              this.goodsFlag!=that.goodsFlag ||
              this.sortDirection != that.sortDirection);
    }
    return false;
  }
  
  /**
   * The column by which rows of the table are grouped.
   * 
   * @return the group column name for the table, or null if it has none
   */
  public String getGroupColumn() {
    // Several tables share a value: klienci and magazyny group by miejscowosc, and rozrachunki and
    // dokumenty group by typ. kaucje, repozytorium and rozliczenia have no case and get null.
    switch (tableName) {
      case "historia_pozycje":
      case "historia_pozycje_towar":
      case "historia_obroty":
      case "historia_obroty_klient":
      case "historia_pozycje_klient":
      case "historia_obroty_towar":
        return "grupa";
      case "potwierdzenia":
        return "typ";
      case "towary":
        return "grupa";
      case "klienci":
      case "magazyny":
        return "miejscowosc";
      case "rozrachunki":
      case "dokumenty":
        return "typ";
      case "zadania":
      case "plan":
        return "lokalizacja";
      case "historia_dokumenty":
      case "historia_dokumenty_towar":
        return "data";
      default:
        return null;
    }
  }

  /**
   * The ordering expression for the table, usually a date column.
   */
  public String getDateColumn() {
    switch (tableName) {
      case "historia_obroty":
      case "historia_obroty_klient":
      case "historia_obroty_towar":
      case "historia_dokumenty":
      case "historia_dokumenty_towar":
      case "potwierdzenia":
        return "data";
      case "kaucje":
        return "datawydania";
      case "rozrachunki":
        return "dataplat";
      case "dokumenty": return "utworzony";
      case "zadania":
        // zadania is ordered by priorytet, not by a date.
        return "priorytet";
      case "plan":
        // Two ordering terms. In SQLite, "datarozpoczecia IS NULL" is 0 for rows with a start date
        // and 1 for rows without one, so in ascending order dated rows come first, sorted by the
        // date, and undated rows come last.
        return "datarozpoczecia IS NULL, datarozpoczecia";
      default:
        return null;
    }
  }

  /**
   * Get the default sort direction of the table's date column.
   * 
   * @return 1 (newest first) for the dated history and document tables, otherwise 0
   */
  public int getSortDirection() {
    switch (tableName) {
      case "historia_obroty":
      case "historia_obroty_klient":
      case "dokumenty":
      case "historia_obroty_towar":
      case "historia_dokumenty":
      case "historia_dokumenty_towar":
        // potwierdzenia, rozrachunki and kaucje have a date column but fall through to 0.
        return 1;
    }
    return 0;
  }

  /**
   * Uses the usual multiply-by-31 chaining over the same eight fields as equals, so equal specs
   * hash equally. Null arrays and null strings contribute 0.
   */
  @Override
  public int hashCode() {
    final int prime=31;
    int result=1;
    result=prime*result+Arrays.hashCode(displayColumns);
    result=prime*result+Arrays.hashCode(searchColumns);
    result=prime*result+((tableName==null) ? 0 : tableName.hashCode());
    result=prime*result+((dateColumn==null) ? 0 : dateColumn.hashCode());
    result=prime*result+((groupColumn==null) ? 0 : groupColumn.hashCode());
    result=prime*result+patternMode;
    result=prime*result+goodsFlag;
    result=prime*result+sortDirection;
    return result;
  }

  /**
   * Gets the format used when performing matching the column contents and values.
   *
   * @return a format string which contains two %s placeholders for field name and value
   */
  public String getGlobFormat() {
    // Arguments go in field-then-value order. With patternMode 1, String.format(getGlobFormat(),
    // "nazwa", "abc") gives nazwa GLOB 'abc*'. In SQLite, GLOB is case-sensitive and * matches any
    // run of characters.
    switch (patternMode) {
      case 1:
        return "%s GLOB '%s*'";
      case 2:
        return "%s GLOB '*%s'";
      default:
        return "%s GLOB '*%s*'";
    }
  }
}
