CREATE TABLE IF NOT EXISTS admin (
  klucz TEXT PRIMARY KEY,
  wartosc
);

CREATE TABLE IF NOT EXISTS konfig (
  oddid TEXT,
  akwid TEXT,
  magid TEXT,
  szablon TEXT,
  nrza INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srza TEXT,
  szza TEXT,
  nrfk INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srfk TEXT,
  szfk TEXT,
  nrpr INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srpr TEXT,
  szpr TEXT,
  nrdd INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srdd TEXT,
  szdd TEXT,
  nrdz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srdz TEXT,
  szdz TEXT,
  nrkp INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srkp TEXT,
  szkp TEXT,
  nrkw INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srkw TEXT,
  szkw TEXT,
  nrmp INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srmp TEXT,
  szmp TEXT,
  nrmw INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srmw TEXT,
  szmw TEXT,
  nrzp INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srzp TEXT,
  szzp TEXT,
  nrin INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srin TEXT,
  szin TEXT,
  nrli INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srli TEXT,
  szli TEXT,
  nrwg INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srwg TEXT,
  szwg TEXT,
  nrwiz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srwiz TEXT,
  szwiz TEXT,
  nrpo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srpo TEXT,
  szpo TEXT,
  nrwo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srwo TEXT,
  szwo TEXT,
  nrof INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srof TEXT,
  szof TEXT,
  nrre INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srre TEXT,
  szre TEXT,
  nrpw INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srpw TEXT,
  szpw TEXT,
  nrrw INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srrw TEXT,
  szrw TEXT,
  nrzd INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  srzd TEXT,
  szzd TEXT,
  nrwer INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  naglowek1 TEXT,
  naglowek2 TEXT,
  naglowek3 TEXT,
  naglowek4 TEXT,
  nip TEXT,
  telefon TEXT,
  email TEXT,
  bank TEXT,
  krs TEXT,
  imie TEXT,
  nazwisko TEXT
);

INSERT INTO konfig (szablon, szza, szfk, szpr, szdd, szdz, szkp, szkw, szmp, szmw, szzp, szin, szli, szwg, szwiz, szpo, szwo, szof, szre, szpw, szrw, szzd)
  SELECT '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A', '%T/%N/%r/%A'
  WHERE NOT EXISTS (SELECT 1 FROM konfig);

CREATE TABLE IF NOT EXISTS klienci (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE,
  skrot TEXT,
  nazwa1 TEXT,
  nazwa2 TEXT,
  adres TEXT,
  numerdomu TEXT,
  numerlokalu TEXT,
  kod TEXT,
  miejscowosc TEXT,
  wojewodztwo TEXT,
  powiat TEXT,
  gmina TEXT,
  poczta TEXT,
  kraj TEXT,
  nip TEXT,
  telefon TEXT,
  email TEXT,
  link TEXT,
  grupa TEXT,
  trasa TEXT,
  rola INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  idr TEXT,
  grupar TEXT,
  rabat REAL,
  typplat TEXT,
  dniplat INTEGER,
  numerceny INTEGER,
  dlug REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  limitdlugu REAL,
  dniprzeterm INTEGER,
  limitprzeterm REAL,
  zezwolenia INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  uwagi TEXT,
  info1 TEXT,
  info2 TEXT,
  info3 TEXT,
  nowy BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  blokada BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  ido TEXT,
  ograniczenie BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  idplatnika TEXT,
  idnabywcy TEXT
);

CREATE TABLE IF NOT EXISTS magazyny (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE,
  skrot TEXT,
  nazwa1 TEXT,
  nazwa2 TEXT,
  adres TEXT,
  kod TEXT,
  miejscowosc TEXT,
  blokada BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS towary (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE,
  skrot TEXT,
  nazwa TEXT,
  opis TEXT,
  producent TEXT,
  typ INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  grupa TEXT,
  klasa TEXT,
  stan REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  stanpomocniczy REAL,
  stanogolny REAL,
  jm TEXT,
  opak REAL,
  vatstawka REAL,
  swwpkwiu TEXT,
  cena REAL,
  cenab REAL,
  cena1 REAL,
  cenab1 REAL,
  cena2 REAL,
  cenab2 REAL,
  cena3 REAL,
  cenab3 REAL,
  cena4 REAL,
  cenab4 REAL,
  cena5 REAL,
  cenab5 REAL,
  cena6 REAL,
  cenab6 REAL,
  cena7 REAL,
  cenab7 REAL,
  cena8 REAL,
  cenab8 REAL,
  cena9 REAL,
  cenab9 REAL,
  cenam REAL,
  cenaz REAL,
  cenat REAL,
  cenau REAL,
  cenak REAL,
  idr TEXT,
  grupar TEXT,
  rabatmax REAL,
  marzamin REAL,
  barkod TEXT,
  link TEXT,
  wymaganezezwolenia INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  uwagi TEXT,
  info1 TEXT,
  info2 TEXT,
  info3 TEXT,
  nowy BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  blokada BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  promocja BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  lokalizacja TEXT,
  dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  status INTEGER,
  wymogpartii INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  wyborpartii INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  ido TEXT,
  idcechy TEXT
);

CREATE TABLE IF NOT EXISTS dokumenty (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT,
  idklienta TEXT,
  idakwizytora TEXT,
  typ TEXT,
  numer INTEGER,
  flagi INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  utworzony TEXT,
  zmodyfikowany TEXT,
  typplat TEXT,
  dniplat INTEGER,
  typreal TEXT,
  dnireal INTEGER,
  numerceny INTEGER,
  rabat REAL,
  vat REAL,
  netto REAL,
  brutto REAL,
  marza REAL,
  kodwiz TEXT,
  licznik REAL,
  odbrutta BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  komentarz TEXT,
  kasa REAL,
  gpsszerokosc REAL,
  gpsdlugosc REAL,
  gpsczasutc TEXT,
  oidpodmiotu INTEGER,
  zatwierdzony TEXT,
  idplatnika TEXT,
  podmiotwarhandl INTEGER,
  idnabywcy TEXT,
  idadresu TEXT,
  iderp TEXT,
  status INTEGER,
  uzytkownik TEXT
);

CREATE TABLE IF NOT EXISTS pozycje (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  uiddokumentu INTEGER NOT NULL ON CONFLICT IGNORE,
  uidtowaru INTEGER,
  idtowaru TEXT,
  ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  zwroty REAL,
  opakowan REAL,
  numerceny INTEGER,
  cena REAL,
  cenan REAL,
  cenab REAL,
  cenaz REAL,
  rabat REAL,
  upustn REAL,
  upustb REAL,
  wartoscn REAL,
  wartoscb REAL,
  vatstawka REAL NOT NULL ON CONFLICT REPLACE DEFAULT -1,
  jm TEXT,
  opis TEXT,
  wartosccechy TEXT,
  uzgodnienie INTEGER,
  zmiana INTEGER,
  dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  iderpdok TEXT,
  iderp TEXT,
  status INTEGER,
  idpartii TEXT,
  kodpartii TEXT,
  opispartii TEXT,
  datapartii TEXT,
  pakowany REAL NOT NULL ON CONFLICT REPLACE DEFAULT 1,
  FOREIGN KEY (uiddokumentu) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE
);

CREATE TABLE IF NOT EXISTS rozrachunki (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  iderp TEXT,
  idklienta TEXT,
  iddokumentu TEXT,
  typ TEXT,
  numer INTEGER,
  datawyst TEXT,
  dataplat TEXT,
  dozaplaty REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  wartoscpocz REAL,
  nowy BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  uwagi TEXT,
  dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  status INTEGER
);

CREATE TABLE IF NOT EXISTS rozliczenia (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  uiddokumentu INTEGER NOT NULL ON CONFLICT IGNORE,
  uidroz INTEGER,
  kwota REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  tytulem TEXT,
  opis TEXT,
  dyspozycja REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  iderpdok TEXT,
  iderp TEXT,
  status INTEGER,
  FOREIGN KEY (uiddokumentu) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE
);

CREATE TABLE IF NOT EXISTS dokumenty_powiazania (
  uiddokumentu INTEGER NOT NULL ON CONFLICT ROLLBACK,
  uidpowiazania INTEGER NOT NULL ON CONFLICT ROLLBACK,
  FOREIGN KEY (uiddokumentu) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE,
  FOREIGN KEY (uidpowiazania) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE,
  UNIQUE (uiddokumentu, uidpowiazania) ON CONFLICT ROLLBACK
);

CREATE TABLE IF NOT EXISTS kaucje (
  idklienta TEXT NOT NULL ON CONFLICT ROLLBACK,
  idtowaru TEXT NOT NULL ON CONFLICT ROLLBACK,
  ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  cena REAL,
  datawydania TEXT,
  uwagi TEXT,
  PRIMARY KEY (idklienta, idtowaru)
);

CREATE TABLE IF NOT EXISTS historia (
  idklienta TEXT,
  idtowaru TEXT,
  data TEXT,
  ilosc REAL,
  cena REAL,
  uiddokumentu INTEGER,
  iddokumentu TEXT,
  typdokumentu TEXT,
  opis TEXT,
  uwagi TEXT,
  rabat REAL,
  upust REAL,
  status INTEGER,
  info1 TEXT,
  info2 TEXT,
  info3 TEXT
);

CREATE TABLE IF NOT EXISTS repozytorium (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT,
  idklienta TEXT,
  typ TEXT,
  utworzony TEXT,
  zmodyfikowany TEXT,
  netto REAL,
  brutto REAL,
  kasa REAL,
  skrotklienta TEXT,
  nazwa1klienta TEXT,
  nazwa2klienta TEXT,
  karta REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS zadania (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK,
  idklienta TEXT,
  nazwa TEXT,
  opis TEXT,
  kategoria TEXT,
  lokalizacja TEXT,
  datarozpoczecia TEXT,
  godzinarozpoczecia TEXT,
  datazakonczenia TEXT,
  godzinazakonczenia TEXT,
  czynnosc INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  parametry TEXT,
  priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  cykl INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  czestotliwosc INTEGER,
  numermiesiaca INTEGER,
  numerdnia INTEGER,
  czestotliwoscdniatygodnia INTEGER,
  dnitygodnia INTEGER,
  przypomienie INTEGER,
  nowe BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS plan (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  idzadania TEXT NOT NULL ON CONFLICT ROLLBACK,
  datarozpoczecia TEXT,
  datazakonczenia TEXT,
  datawykonania TEXT,
  dataprzypomnienia TEXT,
  status INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT -1,
  uwagi TEXT,
  UNIQUE (idzadania, datarozpoczecia, datazakonczenia) ON CONFLICT IGNORE
);

CREATE TABLE IF NOT EXISTS potwierdzenia (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  typ TEXT,
  id TEXT NOT NULL ON CONFLICT IGNORE,
  idklienta TEXT,
  data TEXT,
  netto REAL,
  brutto REAL,
  kasa REAL,
  status INTEGER
);

CREATE TABLE IF NOT EXISTS adresy (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK,
  idklienta TEXT NOT NULL ON CONFLICT ROLLBACK,
  typ INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  nazwa TEXT,
  adres TEXT,
  numerdomu TEXT,
  numerlokalu TEXT,
  kod TEXT,
  miejscowosc TEXT,
  wojewodztwo TEXT,
  powiat TEXT,
  gmina TEXT,
  poczta TEXT,
  kraj TEXT
);

CREATE TABLE IF NOT EXISTS uzytkownicy (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  id TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE,
  nazwisko TEXT,
  imie TEXT,
  haslo TEXT,
  blokada BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS partie (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  idtowaru TEXT NOT NULL ON CONFLICT IGNORE,
  id TEXT NOT NULL ON CONFLICT IGNORE,
  kod TEXT,
  opis TEXT,
  data TEXT,
  stan REAL
);

CREATE TABLE IF NOT EXISTS partie_o (
  _id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK,
  opis TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE
);

CREATE TABLE IF NOT EXISTS ceny (
  id INTEGER,
  nazwa TEXT
);

CREATE TABLE IF NOT EXISTS cechy (
  id TEXT,
  nazwa TEXT
);

CREATE TABLE IF NOT EXISTS cechy_wartosci (
  idcechy TEXT,
  wartosc TEXT
);

CREATE TABLE IF NOT EXISTS kody_wizyt (
  kod TEXT,
  opis TEXT
);

CREATE TABLE IF NOT EXISTS barkody (
  idtowaru TEXT,
  barkod TEXT,
  ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS stany (
  idtowaru TEXT,
  ilosc REAL,
  stan BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ograniczenia (
  idoklienta TEXT,
  idotowaru TEXT
);

CREATE TABLE IF NOT EXISTS zezwolenia (
  id INTEGER,
  nazwa TEXT
);

CREATE TABLE IF NOT EXISTS rabaty (
  idrklienta TEXT,
  idrtowaru TEXT,
  cena REAL,
  rabat REAL,
  upust REAL,
  numerceny INTEGER,
  tryb INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  stop BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS rabaty_gg (
  gruparklienta TEXT,
  grupartowaru TEXT,
  cena REAL,
  rabat REAL,
  upust REAL,
  numerceny INTEGER,
  tryb INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  stop BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS rabaty_gk (
  gruparklienta TEXT,
  idrtowaru TEXT,
  cena REAL,
  rabat REAL,
  upust REAL,
  numerceny INTEGER,
  tryb INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  stop BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS rabaty_gt (
  idrklienta TEXT,
  grupartowaru TEXT,
  cena REAL,
  rabat REAL,
  upust REAL,
  numerceny INTEGER,
  tryb INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  stop BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS promocje (
  id TEXT,
  nazwa TEXT,
  typ INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  datarozpoczecia TEXT,
  datazakonczenia TEXT,
  ogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  typogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,
  iloscopak BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS promocje_podmioty (
  idpromocji TEXT,
  idpodmiotu TEXT,
  typpodmiotu INTEGER
);

CREATE TABLE IF NOT EXISTS promocje_warunki (
  idpromocji TEXT,
  idobiektu TEXT,
  typobiektu INTEGER,
  ilosc REAL
);

CREATE TABLE IF NOT EXISTS promocje_progi (
  id TEXT,
  idpromocji TEXT,
  typ INTEGER,
  wartosc REAL
);

CREATE TABLE IF NOT EXISTS promocje_efekty (
  idpromocji TEXT,
  idprogu TEXT,
  idobiektu TEXT,
  typobiektu INTEGER,
  typ INTEGER,
  ilosc REAL,
  wartosc REAL,
  odbrutto BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);

CREATE TABLE IF NOT EXISTS promocje_gratisy (
  idpromocji TEXT,
  idprogu TEXT,
  idobiektu TEXT,
  typobiektu INTEGER,
  typ INTEGER,
  ilosc REAL,
  wartosc REAL,
  odbrutto BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0
);
