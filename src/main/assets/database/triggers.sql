CREATE TRIGGER IF NOT EXISTS tkonfig_ext INSTEAD OF UPDATE ON konfig_ext
  BEGIN
  UPDATE konfig SET
  oddid = NEW.oddid, akwid = NEW.akwid, magid = NEW.magid, szablon = NEW.szablon,
  nrza = ifnull(NEW.nrza, nrza), srza = NEW.srza, szza = NEW.szza, nrfk = ifnull(NEW.nrfk, nrfk),
  srfk = NEW.srfk, szfk = NEW.szfk, nrpr = ifnull(NEW.nrpr, nrpr), srpr = NEW.srpr, szpr = NEW.szpr,
  nrdd = ifnull(NEW.nrdd, nrdd), srdd = NEW.srdd, szdd = NEW.szdd, nrdz = ifnull(NEW.nrdz, nrdz),
  srdz = NEW.srdz, szdz = NEW.szdz, nrkp = ifnull(NEW.nrkp, nrkp), srkp = NEW.srkp, szkp = NEW.szkp,
  nrkw = ifnull(NEW.nrkw, nrkw), srkw = NEW.srkw, szkw = NEW.szkw, nrmp = ifnull(NEW.nrmp, nrmp),
  srmp = NEW.srmp, szmp = NEW.szmp, nrmw = ifnull(NEW.nrmw, nrmw), srmw = NEW.srmw, szmw = NEW.szmw,
  nrzp = ifnull(NEW.nrzp, nrzp), srzp = NEW.srzp, szzp = NEW.szzp, nrin = ifnull(NEW.nrin, nrin),
  srin = NEW.srin, szin = NEW.szin, nrli = ifnull(NEW.nrli, nrli), srli = NEW.srli, szli = NEW.szli,
  nrwg = ifnull(NEW.nrwg, nrwg), srwg = NEW.srwg, szwg = NEW.szwg, nrwiz = ifnull(NEW.nrwiz, nrwiz),
  srwiz = NEW.srwiz, szwiz = NEW.szwiz, nrpo = ifnull(NEW.nrpo, nrpo), srpo = NEW.srpo, szpo = NEW.szpo,
  nrwo = ifnull(NEW.nrwo, nrwo), srwo = NEW.srwo, szwo = NEW.szwo, nrof = ifnull(NEW.nrof, nrof),
  srof = NEW.srof, szof = NEW.szof, nrre = ifnull(NEW.nrre, nrre), srre = NEW.srre, szre = NEW.szre,
  nrpw = ifnull(NEW.nrpw, nrpw), srpw = NEW.srpw, szpw = NEW.szpw, nrrw = ifnull(NEW.nrrw, nrrw),
  srrw = NEW.srrw, szrw = NEW.szrw, nrzd = ifnull(NEW.nrzd, nrzd), srzd = NEW.srzd, szzd = NEW.szzd,
  nrwer = ifnull(NEW.nrwer, nrwer), naglowek1 = NEW.naglowek1, naglowek2 = NEW.naglowek2,
  naglowek3 = NEW.naglowek3, naglowek4 = NEW.naglowek4, nip = NEW.nip, telefon = NEW.telefon,
  email = NEW.email, bank = NEW.bank, krs = NEW.krs, imie = NEW.imie, nazwisko = NEW.nazwisko;
  END;

CREATE TRIGGER IF NOT EXISTS tklienci_ext INSTEAD OF INSERT ON klienci_ext
  BEGIN
  INSERT INTO klienci (
  id, skrot, nazwa1, nazwa2, adres, numerdomu, numerlokalu, kod, miejscowosc, wojewodztwo, powiat, gmina,
  poczta, kraj, nip, telefon, email, link, grupa, trasa, rola, idr, grupar, rabat, typplat, dniplat,
  numerceny, dlug, limitdlugu, dniprzeterm, limitprzeterm, zezwolenia, uwagi, info1, info2, info3, nowy,
  blokada, ido, ograniczenie, idplatnika, idnabywcy)
  VALUES (
  NEW.id, NEW.skrot, NEW.nazwa1, NEW.nazwa2, NEW.adres, NEW.numerdomu, NEW.numerlokalu, NEW.kod,
  NEW.miejscowosc, NEW.wojewodztwo, NEW.powiat, NEW.gmina, NEW.poczta, NEW.kraj, NEW.nip, NEW.telefon,
  NEW.email, NEW.link, NEW.grupa, NEW.trasa, NEW.rola, NEW.idr, NEW.grupar, NEW.rabat, NEW.typplat,
  NEW.dniplat, NEW.numerceny, NEW.dlug, NEW.limitdlugu, NEW.dniprzeterm, NEW.limitprzeterm, NEW.zezwolenia,
  NEW.uwagi, NEW.info1, NEW.info2, NEW.info3, NEW.nowy, NEW.blokada, NEW.ido, NEW.ograniczenie,
  NEW.idplatnika, NEW.idnabywcy);
  END;

CREATE TRIGGER IF NOT EXISTS tmagazyny_ext INSTEAD OF INSERT ON magazyny_ext
  BEGIN
  INSERT INTO magazyny (
  id, skrot, nazwa1, nazwa2, adres, kod, miejscowosc, blokada)
  VALUES (
  NEW.id, NEW.skrot, NEW.nazwa1, NEW.nazwa2, NEW.adres, NEW.kod, NEW.miejscowosc, NEW.blokada);
  END;

CREATE TRIGGER IF NOT EXISTS ttowary_ext INSTEAD OF INSERT ON towary_ext
  BEGIN
  INSERT INTO towary (
  id, skrot, nazwa, opis, producent, typ, grupa, klasa, stan, stanpomocniczy, stanogolny, jm, opak,
  vatstawka, swwpkwiu, cena, cenab, cena1, cenab1, cena2, cenab2, cena3, cenab3, cena4, cenab4, cena5,
  cenab5, cena6, cenab6, cena7, cenab7, cena8, cenab8, cena9, cenab9, cenam, cenaz, cenat, cenau, cenak, idr,
  grupar, rabatmax, marzamin, barkod, link, wymaganezezwolenia, uwagi, info1, info2, info3, nowy, blokada,
  promocja, lokalizacja, dyspozycja, status, wymogpartii, wyborpartii, ido, idcechy)
  VALUES (
  NEW.id, NEW.skrot, NEW.nazwa, NEW.opis, NEW.producent, NEW.typ, NEW.grupa, NEW.klasa, NEW.stan,
  NEW.stanpomocniczy, NEW.stanogolny, NEW.jm, NEW.opak, NEW.vatstawka, NEW.swwpkwiu, NEW.cena, NEW.cenab,
  NEW.cena1, NEW.cenab1, NEW.cena2, NEW.cenab2, NEW.cena3, NEW.cenab3, NEW.cena4, NEW.cenab4, NEW.cena5,
  NEW.cenab5, NEW.cena6, NEW.cenab6, NEW.cena7, NEW.cenab7, NEW.cena8, NEW.cenab8, NEW.cena9, NEW.cenab9,
  NEW.cenam, NEW.cenaz, NEW.cenat, NEW.cenau, NEW.cenak, NEW.idr, NEW.grupar, NEW.rabatmax, NEW.marzamin,
  NEW.barkod, NEW.link, NEW.wymaganezezwolenia, NEW.uwagi, NEW.info1, NEW.info2, NEW.info3, NEW.nowy,
  NEW.blokada, NEW.promocja, NEW.lokalizacja, NEW.dyspozycja, NEW.status, NEW.wymogpartii, NEW.wyborpartii,
  NEW.ido, NEW.idcechy);
  END;

CREATE TRIGGER IF NOT EXISTS trozrachunki_ext INSTEAD OF INSERT ON rozrachunki_ext
  BEGIN
  INSERT INTO rozrachunki (
  iderp, idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz, nowy, uwagi,
  dyspozycja, status)
  VALUES (
  NEW.iderp, NEW.idklienta, NEW.iddokumentu, NEW.typ, NEW.numer, NEW.datawyst, NEW.dataplat, NEW.dozaplaty,
  NEW.wartoscpocz, NEW.nowy, NEW.uwagi, NEW.dyspozycja, NEW.status);
  END;

CREATE TRIGGER IF NOT EXISTS tzadania_ext INSTEAD OF INSERT ON zadania_ext
  BEGIN
  INSERT INTO zadania (
  id, idklienta, nazwa, opis, kategoria, lokalizacja, datarozpoczecia, godzinarozpoczecia, datazakonczenia,
  godzinazakonczenia, czynnosc, parametry, priorytet, cykl, czestotliwosc, numermiesiaca, numerdnia,
  czestotliwoscdniatygodnia, dnitygodnia, przypomienie, nowe)
  VALUES (
  NEW.id, NEW.idklienta, NEW.nazwa, NEW.opis, NEW.kategoria, NEW.lokalizacja, NEW.datarozpoczecia,
  NEW.godzinarozpoczecia, NEW.datazakonczenia, NEW.godzinazakonczenia, NEW.czynnosc, NEW.parametry,
  NEW.priorytet, NEW.cykl, NEW.czestotliwosc, NEW.numermiesiaca, NEW.numerdnia,
  NEW.czestotliwoscdniatygodnia, NEW.dnitygodnia, NEW.przypomienie, NEW.nowe);
  END;

CREATE TRIGGER IF NOT EXISTS tstany_ext INSTEAD OF INSERT ON stany_ext
  BEGIN
  INSERT INTO stany (
  idtowaru, ilosc, stan)
  VALUES (
  NEW.idtowaru, NEW.ilosc, NEW.stan);
  END;

CREATE TRIGGER IF NOT EXISTS tkaucje_ext INSTEAD OF INSERT ON kaucje_ext
  BEGIN
  INSERT INTO kaucje (
  idklienta, idtowaru, ilosc, cena, datawydania, uwagi)
  VALUES (
  NEW.idklienta, NEW.idtowaru, NEW.ilosc, NEW.cena, NEW.datawydania, NEW.uwagi);
  END;

CREATE TRIGGER IF NOT EXISTS thistoria_ext INSTEAD OF INSERT ON historia_ext
  BEGIN
  INSERT INTO historia (
  idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu, opis, uwagi, rabat, upust, status,
  info1, info2, info3)
  VALUES (
  NEW.idklienta, NEW.idtowaru, NEW.data, NEW.ilosc, NEW.cena, NEW.iddokumentu, NEW.typdokumentu, NEW.opis,
  NEW.uwagi, NEW.rabat, NEW.upust, NEW.status, NEW.info1, NEW.info2, NEW.info3);
  END;

CREATE TRIGGER IF NOT EXISTS tceny_ext INSTEAD OF INSERT ON ceny_ext
  BEGIN
  INSERT INTO ceny (
  id, nazwa)
  VALUES (
  NEW.id, NEW.nazwa);
  END;

CREATE TRIGGER IF NOT EXISTS tcechy_ext INSTEAD OF INSERT ON cechy_ext
  BEGIN
  INSERT INTO cechy (
  id, nazwa)
  VALUES (
  NEW.id, NEW.nazwa);
  END;

CREATE TRIGGER IF NOT EXISTS tcechy_wartosci_ext INSTEAD OF INSERT ON cechy_wartosci_ext
  BEGIN
  INSERT INTO cechy_wartosci (
  idcechy, wartosc)
  VALUES (
  NEW.idcechy, NEW.wartosc);
  END;

CREATE TRIGGER IF NOT EXISTS trabaty_ext INSTEAD OF INSERT ON rabaty_ext
  BEGIN
  INSERT INTO rabaty (
  idrklienta, idrtowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet)
  VALUES (
  NEW.idrklienta, NEW.idrtowaru, NEW.cena, NEW.rabat, NEW.upust, NEW.numerceny, NEW.tryb, NEW.stop,
  NEW.priorytet);
  END;

CREATE TRIGGER IF NOT EXISTS trabaty_gg_ext INSTEAD OF INSERT ON rabaty_gg_ext
  BEGIN
  INSERT INTO rabaty_gg (
  gruparklienta, grupartowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet)
  VALUES (
  NEW.gruparklienta, NEW.grupartowaru, NEW.cena, NEW.rabat, NEW.upust, NEW.numerceny, NEW.tryb, NEW.stop,
  NEW.priorytet);
  END;

CREATE TRIGGER IF NOT EXISTS trabaty_gt_ext INSTEAD OF INSERT ON rabaty_gt_ext
  BEGIN
  INSERT INTO rabaty_gt (
  idrklienta, grupartowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet)
  VALUES (
  NEW.idrklienta, NEW.grupartowaru, NEW.cena, NEW.rabat, NEW.upust, NEW.numerceny, NEW.tryb, NEW.stop,
  NEW.priorytet);
  END;

CREATE TRIGGER IF NOT EXISTS trabaty_gk_ext INSTEAD OF INSERT ON rabaty_gk_ext
  BEGIN
  INSERT INTO rabaty_gk (
  gruparklienta, idrtowaru, cena, rabat, upust, numerceny, tryb, stop, priorytet)
  VALUES (
  NEW.gruparklienta, NEW.idrtowaru, NEW.cena, NEW.rabat, NEW.upust, NEW.numerceny, NEW.tryb, NEW.stop,
  NEW.priorytet);
  END;

CREATE TRIGGER IF NOT EXISTS tpromocje_ext INSTEAD OF INSERT ON promocje_ext
  BEGIN
  INSERT INTO promocje (
  id, nazwa, typ, datarozpoczecia, datazakonczenia, ogranicz, typogranicz, iloscopak)
  VALUES (
  NEW.id, NEW.nazwa, NEW.typ, NEW.datarozpoczecia, NEW.datazakonczenia, NEW.ogranicz, NEW.typogranicz,
  NEW.iloscopak);
  END;

CREATE TRIGGER IF NOT EXISTS tpromocje_progi_ext INSTEAD OF INSERT ON promocje_progi_ext
  BEGIN
  INSERT INTO promocje_progi (
  id, idpromocji, typ, wartosc)
  VALUES (
  NEW.id, NEW.idpromocji, NEW.typ, NEW.wartosc);
  END;

CREATE TRIGGER IF NOT EXISTS tpromocje_podmioty_ext INSTEAD OF INSERT ON promocje_podmioty_ext
  BEGIN
  INSERT INTO promocje_podmioty (
  idpromocji, idpodmiotu, typpodmiotu)
  VALUES (
  NEW.idpromocji, NEW.idpodmiotu, NEW.typpodmiotu);
  END;

CREATE TRIGGER IF NOT EXISTS tpromocje_warunki_ext INSTEAD OF INSERT ON promocje_warunki_ext
  BEGIN
  INSERT INTO promocje_warunki (
  idpromocji, idobiektu, typobiektu, ilosc)
  VALUES (
  NEW.idpromocji, NEW.idobiektu, NEW.typobiektu, NEW.ilosc);
  END;

CREATE TRIGGER IF NOT EXISTS tpromocje_efekty_ext INSTEAD OF INSERT ON promocje_efekty_ext
  BEGIN
  INSERT INTO promocje_efekty (
  idpromocji, idprogu, idobiektu, typobiektu, typ, ilosc, wartosc, odbrutto)
  VALUES (
  NEW.idpromocji, NEW.idprogu, NEW.idobiektu, NEW.typobiektu, NEW.typ, NEW.ilosc, NEW.wartosc, NEW.odbrutto);
  END;

CREATE TRIGGER IF NOT EXISTS tpromocje_gratisy_ext INSTEAD OF INSERT ON promocje_gratisy_ext
  BEGIN
  INSERT INTO promocje_gratisy (
  idpromocji, idprogu, idobiektu, typobiektu, typ, ilosc, wartosc, odbrutto)
  VALUES (
  NEW.idpromocji, NEW.idprogu, NEW.idobiektu, NEW.typobiektu, NEW.typ, NEW.ilosc, NEW.wartosc, NEW.odbrutto);
  END;

CREATE TRIGGER IF NOT EXISTS tkody_wizyt_ext INSTEAD OF INSERT ON kody_wizyt_ext
  BEGIN
  INSERT INTO kody_wizyt (
  kod, opis)
  VALUES (
  NEW.kod, NEW.opis);
  END;

CREATE TRIGGER IF NOT EXISTS tzezwolenia_ext INSTEAD OF INSERT ON zezwolenia_ext
  BEGIN
  INSERT INTO zezwolenia (
  id, nazwa)
  VALUES (
  NEW.id, NEW.nazwa);
  END;

CREATE TRIGGER IF NOT EXISTS tograniczenia_ext INSTEAD OF INSERT ON ograniczenia_ext
  BEGIN
  INSERT INTO ograniczenia (
  idoklienta, idotowaru)
  VALUES (
  NEW.idoklienta, NEW.idotowaru);
  END;

CREATE TRIGGER IF NOT EXISTS tbarkody_ext INSTEAD OF INSERT ON barkody_ext
  BEGIN
  INSERT INTO barkody (
  idtowaru, barkod, ilosc)
  VALUES (
  NEW.idtowaru, NEW.barkod, NEW.ilosc);
  END;

CREATE TRIGGER IF NOT EXISTS tadresy_ext INSTEAD OF INSERT ON adresy_ext
  BEGIN
  INSERT INTO adresy (
  id, idklienta, typ, nazwa, adres, numerdomu, numerlokalu, kod, miejscowosc, wojewodztwo, powiat, gmina,
  poczta, kraj)
  VALUES (
  NEW.id, NEW.idklienta, NEW.typ, NEW.nazwa, NEW.adres, NEW.numerdomu, NEW.numerlokalu, NEW.kod,
  NEW.miejscowosc, NEW.wojewodztwo, NEW.powiat, NEW.gmina, NEW.poczta, NEW.kraj);
  END;

CREATE TRIGGER IF NOT EXISTS tpotwierdzenia_ext INSTEAD OF INSERT ON potwierdzenia_ext
  BEGIN
  INSERT INTO potwierdzenia (
  typ, id, idklienta, data, netto, brutto, kasa, status)
  VALUES (
  NEW.typ, NEW.id, NEW.idklienta, NEW.data, NEW.netto, NEW.brutto, NEW.kasa, NEW.status);
  END;

CREATE TRIGGER IF NOT EXISTS tdokumenty_ext INSTEAD OF INSERT ON dokumenty_ext
  BEGIN
  INSERT INTO dokumenty (
  id, idklienta, idakwizytora, typ, numer, flagi, utworzony, zmodyfikowany, typplat, dniplat, typreal,
  dnireal, numerceny, rabat, vat, netto, brutto, marza, kodwiz, licznik, odbrutta, komentarz, kasa,
  gpsszerokosc, gpsdlugosc, gpsczasutc, oidpodmiotu, zatwierdzony, idplatnika, podmiotwarhandl, idnabywcy,
  idadresu, iderp, status, uzytkownik)
  VALUES (
  NEW.id, NEW.idklienta, NEW.idakwizytora, NEW.typ, NEW.numer, NEW.flagi, NEW.utworzony, NEW.zmodyfikowany,
  NEW.typplat, NEW.dniplat, NEW.typreal, NEW.dnireal, NEW.numerceny, NEW.rabat, NEW.vat, NEW.netto,
  NEW.brutto, NEW.marza, NEW.kodwiz, NEW.licznik, NEW.odbrutta, NEW.komentarz, NEW.kasa, NEW.gpsszerokosc,
  NEW.gpsdlugosc, NEW.gpsczasutc, NEW.oidpodmiotu, NEW.zatwierdzony, NEW.idplatnika, NEW.podmiotwarhandl,
  NEW.idnabywcy, NEW.idadresu, NEW.iderp, NEW.status, NEW.uzytkownik);
  END;

CREATE TRIGGER IF NOT EXISTS tpozycje_ext INSTEAD OF INSERT ON pozycje_ext
  BEGIN
  INSERT INTO pozycje (
  uiddokumentu, uidtowaru, idtowaru, ilosc, zwroty, opakowan, numerceny, cena, cenan, cenab, cenaz, rabat,
  upustn, upustb, wartoscn, wartoscb, vatstawka, jm, opis, wartosccechy, uzgodnienie, zmiana, dyspozycja,
  iderpdok, iderp, status, idpartii, kodpartii, opispartii, datapartii, pakowany)
  VALUES (
  (SELECT max(_id) FROM dokumenty WHERE id = NEW.iddokumentu),
  (SELECT _id FROM towary WHERE id = NEW.idtowaru),
  NEW.idtowaru, NEW.ilosc, NEW.zwroty, NEW.opakowan, NEW.numerceny, NEW.cena, NEW.cenan, NEW.cenab,
  NEW.cenaz, NEW.rabat, NEW.upustn, NEW.upustb, NEW.wartoscn, NEW.wartoscb, NEW.vatstawka, NEW.jm, NEW.opis,
  NEW.wartosccechy, NEW.uzgodnienie, NEW.zmiana, NEW.dyspozycja, NEW.iderpdok, NEW.iderp, NEW.status,
  NEW.idpartii, NEW.kodpartii, NEW.opispartii, NEW.datapartii, NEW.pakowany);
  END;

CREATE TRIGGER IF NOT EXISTS trozliczenia_ext INSTEAD OF INSERT ON rozliczenia_ext
  BEGIN
  INSERT INTO rozliczenia (
  uiddokumentu, uidroz, kwota, tytulem, opis, dyspozycja, iderpdok, iderp, status)
  VALUES (
  (SELECT max(_id) FROM dokumenty WHERE id = NEW.iddokumentu),
  (SELECT max(_id) FROM rozrachunki WHERE iderp = NEW.iderproz),
  NEW.kwota, NEW.tytulem, NEW.opis, NEW.dyspozycja, NEW.iderpdok, NEW.iderp, NEW.status);
  END;

CREATE TRIGGER IF NOT EXISTS tpartie_ext INSTEAD OF INSERT ON partie_ext
  BEGIN
  INSERT INTO partie (
  idtowaru, id, kod, opis, data, stan)
  VALUES (
  NEW.idtowaru, NEW.id, NEW.kod, NEW.opis, NEW.data, NEW.stan);
  END;

CREATE TRIGGER IF NOT EXISTS tpartie_o_ext INSTEAD OF INSERT ON partie_o_ext
  BEGIN
  INSERT INTO partie_o (
  opis)
  VALUES (
  NEW.opis);
  END;

CREATE TRIGGER IF NOT EXISTS tuzytkownicy_ext INSTEAD OF INSERT ON uzytkownicy_ext
  BEGIN
  INSERT INTO uzytkownicy (
  id, nazwisko, imie, haslo, blokada)
  VALUES (
  NEW.id, NEW.nazwisko, NEW.imie, NEW.haslo, NEW.blokada);
  END;
