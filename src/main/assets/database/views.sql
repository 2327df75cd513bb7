CREATE VIEW IF NOT EXISTS obiekty AS
  SELECT id, 1 AS oid, skrot, nazwa, opak FROM towary
  UNION ALL
  SELECT DISTINCT grupa, 0, grupa, grupa, NULL FROM towary WHERE grupa IS NOT NULL;

CREATE VIEW IF NOT EXISTS towary_list AS
  SELECT towary.*,
  CASE WHEN towary.status IS NULL THEN NULL WHEN towary.status = -2 THEN 'szablon wielokrotny' WHEN towary.status = -1 THEN 'szablon jednorazowy' WHEN towary.status = 0 THEN 'brak' WHEN towary.status = 1 THEN 'dodano' WHEN towary.status = 2 THEN 'usuni' || CAST(X'C499' AS TEXT) || 'to' WHEN towary.status = 9 THEN 'w pe' || CAST(X'C582' AS TEXT) || 'ni' ELSE 'cz' || CAST(X'C499C59B' AS TEXT) || 'ciowo' END AS xstatus
  FROM towary;

CREATE VIEW IF NOT EXISTS klienci_list AS
  SELECT klienci.*,
  replace(replace(klienci.nip, '-', ''), ' ', '') AS nip2,
  ifnull(r.liczbanal, 0) AS liczbanal, ifnull(r.liczbanalpoterm, 0) AS liczbanalpoterm,
  ifnull(r.sumanal, 0) AS sumanal, ifnull(r.sumanalpoterm, 0) AS sumanalpoterm,
  ifnull(r.liczbazob, 0) AS liczbazob, ifnull(r.liczbazobpoterm, 0) AS liczbazobpoterm,
  ifnull(r.sumazob, 0) AS sumazob, ifnull(r.sumazobpoterm, 0) AS sumazobpoterm,
  ifnull(r.saldoroz, 0) AS saldoroz, ifnull(r.saldorozpoterm, 0) AS saldorozpoterm
  FROM klienci
  LEFT JOIN (SELECT idklienta,
  sum(dozaplaty > 0) AS liczbanal,
  sum(dozaplaty > 0 AND (ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE)) AS liczbanalpoterm,
  round(total((dozaplaty > 0) * dozaplaty), 2) AS sumanal,
  round(total((dozaplaty > 0 AND (ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE)) * dozaplaty), 2) AS sumanalpoterm,
  sum(dozaplaty < 0) AS liczbazob,
  sum(dozaplaty < 0 AND (ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE)) AS liczbazobpoterm,
  round(abs(total((dozaplaty < 0) * dozaplaty)), 2) AS sumazob,
  round(abs(total((dozaplaty < 0 AND (ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE)) * dozaplaty)), 2) AS sumazobpoterm,
  round(total(dozaplaty), 2) AS saldoroz,
  round(total((ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE) * dozaplaty), 2) AS saldorozpoterm
  FROM rozrachunki GROUP BY idklienta) AS r ON r.idklienta = klienci.id;

CREATE VIEW IF NOT EXISTS magazyny_list AS
  SELECT * FROM magazyny;

CREATE VIEW IF NOT EXISTS dokumenty_list AS
  SELECT dokumenty.*,
  COALESCE(m.skrot, k.skrot) AS skrotklienta,
  COALESCE(m.nazwa1, k.nazwa1) AS nazwa1klienta,
  COALESCE(m.nazwa2, k.nazwa2) AS nazwa2klienta,
  CASE WHEN dokumenty.status IS NULL THEN NULL WHEN dokumenty.status = -2 THEN 'szablon wielokrotny' WHEN dokumenty.status = -1 THEN 'szablon jednorazowy' WHEN dokumenty.status = 0 THEN 'brak' WHEN dokumenty.status = 1 THEN 'dodano' WHEN dokumenty.status = 2 THEN 'usuni' || CAST(X'C499' AS TEXT) || 'to' WHEN dokumenty.status = 9 THEN 'w pe' || CAST(X'C582' AS TEXT) || 'ni' ELSE 'cz' || CAST(X'C499C59B' AS TEXT) || 'ciowo' END AS xstatus
  FROM dokumenty
  LEFT JOIN klienci AS k ON k.id = dokumenty.idklienta
  LEFT JOIN magazyny AS m ON m.id = dokumenty.idklienta AND dokumenty.typ IN ('MP', 'MW', 'ZP');

CREATE VIEW IF NOT EXISTS pozycje_list AS
  SELECT pozycje.*,
  towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupatowaru,
  towary.opak AS opak, towary.barkod AS barkod,
  CASE WHEN pozycje.status IS NULL THEN NULL WHEN pozycje.status = -2 THEN 'szablon wielokrotny' WHEN pozycje.status = -1 THEN 'szablon jednorazowy' WHEN pozycje.status = 0 THEN 'brak' WHEN pozycje.status = 1 THEN 'dodano' WHEN pozycje.status = 2 THEN 'usuni' || CAST(X'C499' AS TEXT) || 'to' WHEN pozycje.status = 9 THEN 'w pe' || CAST(X'C582' AS TEXT) || 'ni' ELSE 'cz' || CAST(X'C499C59B' AS TEXT) || 'ciowo' END AS xstatus
  FROM pozycje
  LEFT JOIN towary ON towary._id = pozycje.uidtowaru;

CREATE VIEW IF NOT EXISTS rozrachunki_list AS
  SELECT rozrachunki.*,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwaklienta,
  CAST(julianday(CURRENT_DATE) - julianday(date(rozrachunki.dataplat)) AS INTEGER) AS dnipoterminie
  FROM rozrachunki
  LEFT JOIN klienci ON klienci.id = rozrachunki.idklienta;

CREATE VIEW IF NOT EXISTS rozliczenia_list AS
  SELECT rozliczenia.*,
  rozrachunki.iddokumentu AS idroz, rozrachunki.typ AS typroz, rozrachunki.numer AS numerroz,
  rozrachunki.datawyst AS datawystroz, rozrachunki.iderp AS iderproz,
  CASE WHEN rozliczenia.status IS NULL THEN NULL WHEN rozliczenia.status = -2 THEN 'szablon wielokrotny' WHEN rozliczenia.status = -1 THEN 'szablon jednorazowy' WHEN rozliczenia.status = 0 THEN 'brak' WHEN rozliczenia.status = 1 THEN 'dodano' WHEN rozliczenia.status = 2 THEN 'usuni' || CAST(X'C499' AS TEXT) || 'to' WHEN rozliczenia.status = 9 THEN 'w pe' || CAST(X'C582' AS TEXT) || 'ni' ELSE 'cz' || CAST(X'C499C59B' AS TEXT) || 'ciowo' END AS xstatus
  FROM rozliczenia
  LEFT JOIN rozrachunki ON rozrachunki._id = rozliczenia.uidroz;

CREATE VIEW IF NOT EXISTS potwierdzenia_list AS
  SELECT potwierdzenia._id AS _id, potwierdzenia.typ AS typ, potwierdzenia.id AS id,
  potwierdzenia.idklienta AS idklienta, potwierdzenia.data AS data, potwierdzenia.netto AS netto,
  potwierdzenia.brutto AS brutto, potwierdzenia.kasa AS kasa, potwierdzenia.status AS status,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta
  FROM potwierdzenia
  LEFT JOIN klienci ON klienci.id = potwierdzenia.idklienta;

CREATE VIEW IF NOT EXISTS zadania_list AS
  SELECT zadania.*,
  zadania.przypomienie AS przypomnienie,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta
  FROM zadania
  LEFT JOIN klienci ON klienci.id = zadania.idklienta;

CREATE VIEW IF NOT EXISTS plan_list AS
  SELECT plan.*,
  zadania.id AS id, zadania.idklienta AS idklienta,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta,
  zadania.nazwa AS nazwa, zadania.opis AS opis, zadania.kategoria AS kategoria,
  zadania.lokalizacja AS lokalizacja, zadania.godzinarozpoczecia AS godzinarozpoczecia,
  zadania.godzinazakonczenia AS godzinazakonczenia, zadania.czynnosc AS czynnosc,
  zadania.parametry AS parametry, zadania.priorytet AS priorytet,
  zadania.przypomienie AS przypomnienie, zadania.nowe AS nowe
  FROM plan
  LEFT JOIN zadania ON zadania.id = plan.idzadania
  LEFT JOIN klienci ON klienci.id = zadania.idklienta;

CREATE VIEW IF NOT EXISTS kaucje_list AS
  SELECT kaucje.rowid AS _id, kaucje.*,
  towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa, towary.jm AS jm
  FROM kaucje
  LEFT JOIN towary ON towary.id = kaucje.idtowaru;

CREATE VIEW IF NOT EXISTS historia_pozycje_list AS
  SELECT historia.rowid AS _id, historia.*,
  round(historia.ilosc * historia.cena + 0.00000000001, 2) AS wartosc,
  towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa,
  towary.producent AS producent, towary.jm AS jm,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta
  FROM historia
  LEFT JOIN towary ON towary.id = historia.idtowaru
  LEFT JOIN klienci ON klienci.id = historia.idklienta;

CREATE VIEW IF NOT EXISTS historia_pozycje_klient_list AS
  SELECT * FROM historia_pozycje_list;

CREATE VIEW IF NOT EXISTS historia_pozycje_towar_list AS
  SELECT * FROM historia_pozycje_list;

CREATE VIEW IF NOT EXISTS historia_obroty_list AS
  SELECT historia.rowid AS _id, historia.idklienta AS idklienta, historia.idtowaru AS idtowaru,
  towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa, towary.jm AS jm,
  round(total(historia.ilosc), 3) AS ilosc, round(historia.cena, 2) AS cena, max(historia.data) AS data,
  round(total(historia.ilosc * historia.cena) + 0.00000000001, 2) AS sumanetto,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta
  FROM historia
  LEFT JOIN towary ON towary.id = historia.idtowaru
  LEFT JOIN klienci ON klienci.id = historia.idklienta
  GROUP BY historia.idklienta, historia.idtowaru;

CREATE VIEW IF NOT EXISTS historia_obroty_klient_list AS
  SELECT * FROM historia_obroty_list;

CREATE VIEW IF NOT EXISTS historia_obroty_towar_list AS
  SELECT * FROM historia_obroty_list;

CREATE VIEW IF NOT EXISTS historia_dokumenty_list AS
  SELECT max(historia.rowid) AS _id, historia.iddokumentu AS iddokumentu,
  historia.typdokumentu AS typdokumentu, historia.idklienta AS idklienta,
  klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta,
  historia.data AS data, historia.uwagi AS uwagi,
  round(total(historia.ilosc * historia.cena) + 0.00000000001, 2) AS wartosc,
  historia.status AS status, historia.info1 AS info1, historia.info2 AS info2, historia.info3 AS info3,
  historia.uiddokumentu AS uiddokumentu
  FROM historia
  LEFT JOIN klienci ON klienci.id = historia.idklienta
  GROUP BY historia.idklienta, historia.data, historia.iddokumentu, historia.typdokumentu;

CREATE VIEW IF NOT EXISTS historia_dokumenty_towar_list AS
  SELECT d.*, h.idtowaru AS idtowaru
  FROM historia_dokumenty_list AS d
  INNER JOIN (SELECT DISTINCT idklienta, data, iddokumentu, typdokumentu, idtowaru FROM historia) AS h
  ON h.idklienta IS d.idklienta AND h.data IS d.data AND h.iddokumentu IS d.iddokumentu
  AND h.typdokumentu IS d.typdokumentu;

CREATE VIEW IF NOT EXISTS barkody_list AS
  SELECT towary.*, towary._id AS uidtowaru, barkody.barkod AS barkod1, barkody.ilosc AS ilosc
  FROM barkody
  INNER JOIN towary ON towary.id = barkody.idtowaru;

CREATE VIEW IF NOT EXISTS konfig_ext AS
  SELECT
  oddid, akwid, magid, szablon, nrza, srza, szza, nrfk, srfk, szfk, nrpr, srpr, szpr, nrdd, srdd, szdd, nrdz,
  srdz, szdz, nrkp, srkp, szkp, nrkw, srkw, szkw, nrmp, srmp, szmp, nrmw, srmw, szmw, nrzp, srzp, szzp, nrin,
  srin, szin, nrli, srli, szli, nrwg, srwg, szwg, nrwiz, srwiz, szwiz, nrpo, srpo, szpo, nrwo, srwo, szwo,
  nrof, srof, szof, nrre, srre, szre, nrpw, srpw, szpw, nrrw, srrw, szrw, nrzd, srzd, szzd, nrwer, naglowek1,
  naglowek2, naglowek3, naglowek4, nip, telefon, email, bank, krs, imie, nazwisko
  FROM konfig;

CREATE VIEW IF NOT EXISTS klienci_ext AS
  SELECT
  id, skrot, nazwa1, nazwa2, adres, numerdomu, numerlokalu, kod, miejscowosc, wojewodztwo, powiat, gmina,
  poczta, kraj, nip, telefon, email, link, grupa, trasa, rola, idr, grupar, rabat, typplat, dniplat,
  numerceny, dlug, limitdlugu, dniprzeterm, limitprzeterm, zezwolenia, uwagi, info1, info2, info3, nowy,
  blokada, ido, ograniczenie, idplatnika, idnabywcy
  FROM klienci
  WHERE nowy != 0;

CREATE VIEW IF NOT EXISTS magazyny_ext AS
  SELECT
  id, skrot, nazwa1, nazwa2, adres, kod, miejscowosc, blokada
  FROM magazyny;

CREATE VIEW IF NOT EXISTS towary_ext AS
  SELECT
  id, skrot, nazwa, opis, producent, typ, grupa, klasa, stan, stanpomocniczy, stanogolny, jm, opak,
  vatstawka, swwpkwiu, cena, cenab, cena1, cenab1, cena2, cenab2, cena3, cenab3, cena4, cenab4, cena5,
  cenab5, cena6, cenab6, cena7, cenab7, cena8, cenab8, cena9, cenab9, cenam, cenaz, cenat, cenau, cenak, idr,
  grupar, rabatmax, marzamin, barkod, link, wymaganezezwolenia, uwagi, info1, info2, info3, nowy, blokada,
  promocja, lokalizacja, dyspozycja, status, wymogpartii, wyborpartii, ido, idcechy
  FROM towary;

CREATE VIEW IF NOT EXISTS rozrachunki_ext AS
  SELECT
  iderp, idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz, nowy, uwagi,
  dyspozycja, status
  FROM rozrachunki;

CREATE VIEW IF NOT EXISTS zadania_ext AS
  SELECT
  id, idklienta, nazwa, opis, kategoria, lokalizacja, datarozpoczecia, godzinarozpoczecia, datazakonczenia,
  godzinazakonczenia, czynnosc, parametry, priorytet, cykl, czestotliwosc, numermiesiaca, numerdnia,
  czestotliwoscdniatygodnia, dnitygodnia, przypomienie, nowe
  FROM zadania
  WHERE nowe != 0;

CREATE VIEW IF NOT EXISTS stany_ext AS
  SELECT
  idtowaru, ilosc, stan
  FROM stany;

CREATE VIEW IF NOT EXISTS kaucje_ext AS
  SELECT
  idklienta, idtowaru, ilosc, cena, datawydania, uwagi
  FROM kaucje;

CREATE VIEW IF NOT EXISTS historia_ext AS
  SELECT
  idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu, opis, uwagi, rabat, upust, status,
  info1, info2, info3
  FROM historia;

CREATE VIEW IF NOT EXISTS ceny_ext AS
  SELECT
  id, nazwa
  FROM ceny;

CREATE VIEW IF NOT EXISTS cechy_ext AS
  SELECT
  id, nazwa
  FROM cechy;

CREATE VIEW IF NOT EXISTS cechy_wartosci_ext AS
  SELECT
  idcechy, wartosc
  FROM cechy_wartosci;

CREATE VIEW IF NOT EXISTS rabaty_ext AS
  SELECT
  idrklienta, idrtowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet
  FROM rabaty;

CREATE VIEW IF NOT EXISTS rabaty_gg_ext AS
  SELECT
  gruparklienta, grupartowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet
  FROM rabaty_gg;

CREATE VIEW IF NOT EXISTS rabaty_gt_ext AS
  SELECT
  idrklienta, grupartowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet
  FROM rabaty_gt;

CREATE VIEW IF NOT EXISTS rabaty_gk_ext AS
  SELECT
  gruparklienta, idrtowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet
  FROM rabaty_gk;

CREATE VIEW IF NOT EXISTS promocje_ext AS
  SELECT
  id, nazwa, typ, datarozpoczecia, datazakonczenia, ogranicz, typogranicz, iloscopak
  FROM promocje;

CREATE VIEW IF NOT EXISTS promocje_progi_ext AS
  SELECT
  id, idpromocji, typ, wartosc
  FROM promocje_progi;

CREATE VIEW IF NOT EXISTS promocje_podmioty_ext AS
  SELECT
  idpromocji, idpodmiotu, typpodmiotu
  FROM promocje_podmioty;

CREATE VIEW IF NOT EXISTS promocje_warunki_ext AS
  SELECT
  idpromocji, idobiektu, typobiektu, ilosc
  FROM promocje_warunki;

CREATE VIEW IF NOT EXISTS promocje_efekty_ext AS
  SELECT
  idpromocji, idprogu, idobiektu, typobiektu, typ, ilosc, wartosc, odbrutto
  FROM promocje_efekty;

CREATE VIEW IF NOT EXISTS promocje_gratisy_ext AS
  SELECT
  idpromocji, idprogu, idobiektu, typobiektu, typ, ilosc, wartosc, odbrutto
  FROM promocje_gratisy;

CREATE VIEW IF NOT EXISTS kody_wizyt_ext AS
  SELECT
  kod, opis
  FROM kody_wizyt;

CREATE VIEW IF NOT EXISTS zezwolenia_ext AS
  SELECT
  id, nazwa
  FROM zezwolenia;

CREATE VIEW IF NOT EXISTS ograniczenia_ext AS
  SELECT
  idoklienta, idotowaru
  FROM ograniczenia;

CREATE VIEW IF NOT EXISTS barkody_ext AS
  SELECT
  idtowaru, barkod, ilosc
  FROM barkody;

CREATE VIEW IF NOT EXISTS adresy_ext AS
  SELECT
  id, idklienta, typ, nazwa, adres, numerdomu, numerlokalu, kod, miejscowosc, wojewodztwo, powiat, gmina,
  poczta, kraj
  FROM adresy;

CREATE VIEW IF NOT EXISTS potwierdzenia_ext AS
  SELECT
  typ, id, idklienta, data, netto, brutto, kasa, status
  FROM potwierdzenia;

CREATE VIEW IF NOT EXISTS dokumenty_ext AS
  SELECT
  id, idklienta, idakwizytora, typ, numer, flagi, utworzony, zmodyfikowany, typplat, dniplat, typreal,
  dnireal, numerceny, rabat, vat, netto, brutto, marza, kodwiz, licznik, odbrutta, komentarz, kasa,
  gpsszerokosc, gpsdlugosc, gpsczasutc, oidpodmiotu, zatwierdzony, idplatnika, podmiotwarhandl, idnabywcy,
  idadresu, iderp, status, uzytkownik
  FROM dokumenty
  WHERE (IFNULL(dokumenty.status, 1) > 0) AND ((dokumenty.flagi & 13) = 0);

CREATE VIEW IF NOT EXISTS pozycje_ext AS
  SELECT dokumenty.id AS iddokumentu,
  pozycje.idtowaru AS idtowaru, pozycje.ilosc AS ilosc, pozycje.zwroty AS zwroty,
  pozycje.opakowan AS opakowan, pozycje.numerceny AS numerceny, pozycje.cena AS cena, pozycje.cenan AS cenan,
  pozycje.cenab AS cenab, pozycje.cenaz AS cenaz, pozycje.rabat AS rabat, pozycje.upustn AS upustn,
  pozycje.upustb AS upustb, pozycje.wartoscn AS wartoscn, pozycje.wartoscb AS wartoscb,
  pozycje.vatstawka AS vatstawka, pozycje.jm AS jm, pozycje.opis AS opis,
  pozycje.wartosccechy AS wartosccechy, pozycje.uzgodnienie AS uzgodnienie, pozycje.zmiana AS zmiana,
  pozycje.dyspozycja AS dyspozycja, pozycje.iderpdok AS iderpdok, pozycje.iderp AS iderp,
  pozycje.status AS status, pozycje.idpartii AS idpartii, pozycje.kodpartii AS kodpartii,
  pozycje.opispartii AS opispartii, pozycje.datapartii AS datapartii, pozycje.pakowany AS pakowany
  FROM pozycje
  INNER JOIN dokumenty ON dokumenty._id = pozycje.uiddokumentu
  WHERE (IFNULL(dokumenty.status, 1) > 0) AND ((dokumenty.flagi & 13) = 0);

CREATE VIEW IF NOT EXISTS rozliczenia_ext AS
  SELECT dokumenty.id AS iddokumentu, rozrachunki.iderp AS iderproz,
  rozliczenia.kwota AS kwota, rozliczenia.tytulem AS tytulem, rozliczenia.opis AS opis,
  rozliczenia.dyspozycja AS dyspozycja, rozliczenia.iderpdok AS iderpdok, rozliczenia.iderp AS iderp,
  rozliczenia.status AS status
  FROM rozliczenia
  INNER JOIN dokumenty ON dokumenty._id = rozliczenia.uiddokumentu
  LEFT JOIN rozrachunki ON rozrachunki._id = rozliczenia.uidroz
  WHERE (IFNULL(dokumenty.status, 1) > 0) AND ((dokumenty.flagi & 13) = 0);

CREATE VIEW IF NOT EXISTS partie_ext AS
  SELECT
  idtowaru, id, kod, opis, data, stan
  FROM partie;

CREATE VIEW IF NOT EXISTS partie_o_ext AS
  SELECT
  opis
  FROM partie_o;

CREATE VIEW IF NOT EXISTS uzytkownicy_ext AS
  SELECT
  id, nazwisko, imie, haslo, blokada
  FROM uzytkownicy;

CREATE VIEW IF NOT EXISTS plan_ext AS
  SELECT
  idzadania, datarozpoczecia, datazakonczenia, datawykonania, dataprzypomnienia, status, uwagi
  FROM plan
  WHERE status = 1;
