/*
 * Reads a sales profile of settings from the Android shared preferences file "profile" and turns
 * each key into a typed value or a list of type codes. The constructor first syncs the general
 * profile.xml with a per-database copy and only then opens the preferences, so it runs before any
 * getter can read. In that sync the database copy wins; otherwise the general file or a bundled
 * asset seeds it. Every getter reads through the private getBoolean, getInt, getFloat, getString
 * and getStringSet helpers, which fall back to the caller's default when a key is missing or
 * stored under another type. List getters split comma-separated codes and parse each one, and many
 * results are then narrowed by LicenseManager checks.
 */
package content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mayer.esale3.R;

import data.AppDatabase;
import data.DiscountType;
import data.DocumentType;
import data.PaymentType;

import barcode.BarcodeScanner;
import l.AssetUtils;
import files.CompanyNames;
import files.FileUtils;
import app.util.LicenseManager;
import app.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Nothing is cached here beyond the SharedPreferences instance: each getter reads the preferences
 * at call time.
 */
public final class ProfileConfig {

    /**
     * Opened in the constructor only after the profile files are synced; every getter reads
     * through it.
     */
    private SharedPreferences preferences;
    /**
     * Supplies the built-in print titles that getStringOrDefault falls back to.
     */
    private Resources resources;


    /**
     * Three cases decide the file contents. If the database copy exists, it overwrites the general
     * file. Otherwise, if a general file exists, it seeds the database copy. Otherwise the bundled
     * asset becomes the general file and is then mirrored.
     */
    public ProfileConfig(Context context) {

        // The shared_prefs directory sits beside getFilesDir() and holds the XML files of
        // SharedPreferences, so profile.xml here is the file behind
        // getSharedPreferences("profile").
        File dir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        File base = new File(dir, "profile.xml");
        // Each database gets its own profile copy, named after its database name. While no
        // database is open there is no copy, and only the general profile is used.
        String database = AppDatabase.getInstance().getDatabaseName();
        // The copy's name is "profile_" followed by what CompanyNames.withExtension returns for
        // the database name and ".xml". With no database, application stays null and every copy to
        // or from it below is skipped.
        File application = database != null ? new File(dir, "profile_" + CompanyNames.withExtension(database, ".xml")) : null;

        // Zsynchronizuj profil ogólny z profilem bazy danych!

        if (application != null && application.exists()) {

            // The database copy exists, so it replaces the general file and the preferences opened
            // below carry that database's settings.
            FileUtils.copyFileOverwrite(application, base, true);
        } else if (base.exists()) {

            // No database copy yet but a general file exists, so the general file seeds the copy
            // and a newly opened database starts with the current settings.
            if (application != null) FileUtils.copyFileOverwrite(base, application, true);
        } else if (AssetUtils.copyAsset(context.getAssets(), "profile.xml", base)) {
            // Profil z zasobów? Wyzeruj datę modyfikacji!

            base.setLastModified(0L);

            // After the asset seeds profile.xml it is mirrored into the database copy so both
            // start equal. If copyAsset reports failure, no file is written and every getter
            // returns its default.
            if (application != null) FileUtils.copyFileOverwrite(base, application, true);
        }

        // Opened after the sync so the loaded values come from the file just copied.
        // MODE_MULTI_PROCESS makes Android check the file on disk for changes even when the
        // preferences are already loaded in this process.
        preferences = context.getSharedPreferences("profile", Context.MODE_MULTI_PROCESS);
        resources = context.getResources();
    }

    /**
     * The typed readers share one rule. SharedPreferences throws ClassCastException when a key is
     * stored under another type, for example an int saved where a float is read. The catch turns
     * that, or any other failure, into the caller's default after printing the stack trace.
     */
    private float getFloat(String key, float value) {

        try {
            return preferences.getFloat(key, value);

        } catch (Exception e) {
            e.printStackTrace();

            return value;
        }
    }

    private String getString(String key, String value) {

        try {
            // When the key is absent the passed default comes back as is, including null, so
            // callers passing null must handle a null result.
            return preferences.getString(key, value);

        } catch (Exception e) {
            e.printStackTrace();

            return value;
        }
    }

    /**
     * Unlike getString, a stored value of only whitespace counts as unset: "  " trims to "" and
     * the default is returned. A non-blank value comes back trimmed, so " Invoice " gives
     * "Invoice". The default must be non-null, or trim() throws on a missing key.
     */
    private String getStringOrDefault(String key, String value) {
        // Pusta wartość? Zwróć domyślną!

        String string = getString(key, value).trim();

        return string.isEmpty() ? value : string;
    }

    /**
     * The returned set is the instance held by SharedPreferences, which callers must not modify.
     */
    private Set<String> getStringSet(String key, Set<String> value) {

        try {
            return preferences.getStringSet(key, value);

        } catch (Exception e) {
            e.printStackTrace();

            return value;
        }
    }

    private int getInt(String key, int value) {

        try {
            return preferences.getInt(key, value);

        } catch (Exception e) {
            e.printStackTrace();

            return value;
        }
    }

    private boolean getBoolean(String key, boolean value) {

        try {
            return preferences.getBoolean(key, value);

        } catch (Exception e) {
            e.printStackTrace();

            return value;
        }
    }


    public boolean isDepositReservation() {
        return getBoolean("deposit-reservation", true);
    }

    /**
     * The default is empty, so an unset key yields an empty list. The split pattern also swallows
     * spaces next to commas, so "ZA , FK" gives ZA and FK. Codes for which DocumentType.parse
     * returns null are dropped without notice.
     */
    public ArrayList<DocumentType> getMerchandiseQuickDocumentTypes() {
        // Lista typów dokumentów ze ścieżki szybkiej magazynu? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        // Splitting "" yields one empty string, which the isEmpty check below skips.
        for (String value : getString("merchandise-quick-document-types", "").split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public boolean isAmountReservation() {
        return getBoolean("amount-reservation", true);
    }

    /**
     * The default "WIZ" applies only when the key is absent; a key stored as an empty string gives
     * an empty list instead.
     */
    public ArrayList<DocumentType> getDesignationTypes() {
        // Lista typów dokumentów o przeznaczeniu? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("designation-types", "WIZ");

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    public int getMileageControl() {
        return getInt("mileage-control", 0);
    }

    public boolean isQuickSale() {
        return getBoolean("quick-sale", true);
    }

    public boolean isDiscountControl() {
        return getBoolean("discount-control", false);
    }

    /**
     * Stored as a float and widened to double, so a stored 0.1 comes back as 0.10000000149011612.
     * The negative-infinity default lies below every finite value.
     */
    public double getMinDiscount() {
        return getFloat("min-discount", Float.NEGATIVE_INFINITY);
    }

    /**
     * A null setting is read as -1. Example: with quick-sale false, setting null gives false and
     * setting 0 gives true; with quick-sale true the result is always true.
     */
    public boolean isQuickSaleAllowed(Integer setting) {
        // Zezwolono na sprzedaż szybką? Zwróc true!

        return isQuickSale() || Values.firstNonNull(setting, -1) >= 0;
    }

    public boolean isDiscountControlLocked() {
        return getBoolean("discount-control-lock", true);
    }

    /**
     * Same float-to-double widening and negative-infinity default as getMinDiscount.
     */
    public double getMinMargin() {
        return getFloat("min-margin", Float.NEGATIVE_INFINITY);
    }

    public boolean isRealDiscounts() {
        return getBoolean("real-discounts", false);
    }

    /**
     * There are three outcomes. A missing key gives every DiscountType in declaration order. A
     * present key gives only the parsed codes, in stored order and with duplicates kept. An empty
     * stored string gives an empty list.
     */
    public ArrayList<DiscountType> getDiscountSequence() {
        // Lista rabatów w sekwencji rabatowej? Pobierz!

        ArrayList<DiscountType> list = new ArrayList<>(50);

        String sequence = getString("discount-sequence", null);

        if (sequence != null) {

            for (String value : sequence.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DiscountType type = DiscountType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DiscountType.values());
        }


        return list;
    }

    /**
     * Negative infinity when unset, like the other minimum limits here.
     */
    public double getMinOrderValue() {
        return getFloat("min-order-value", Float.NEGATIVE_INFINITY);
    }

    /**
     * When the key is unset the result is FK, PR, DD in that order. A present key replaces this
     * default entirely rather than adding to it.
     */
    public ArrayList<DocumentType> getRealizationTypes() {
        // Lista typów dokumentu realizacji? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("realization-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.FK, DocumentType.PR, DocumentType.DD);
        }


        return list;
    }

    /**
     * License type 66 forces true without reading the preference; otherwise the stored flag
     * decides, defaulting to false.
     */
    public boolean isDiscountableHistory() {

        if (LicenseManager.getInstance().isType(66)) {

            return true;
        } else {

            return getBoolean("discountable-history", false);
        }
    }

    public boolean isMinPriceControl() {
        return getBoolean("min-price-control", false);
    }

    /**
     * Returns only the entries without a leading asterisk; see getRemovableTypesFiltered.
     */
    public ArrayList<DocumentType> getRemovableTypes() {
        // Lista typów dokumentów z możliwością usunięcia? Pobierz!

        return getRemovableTypesFiltered(false);
    }

    public boolean isDiscountablePromotional() {
        return getBoolean("discountable-promotional", true);
    }

    public boolean isMinPriceControlLocked() {
        return getBoolean("min-price-control-lock", true);
    }

    /**
     * The removable-types value holds two lists in one string, told apart by a leading asterisk.
     * true keeps only starred entries with the star stripped; false keeps only unstarred ones.
     * Example: "ZA, *FK ,PR" gives ZA and PR for false and FK for true. An absent key returns
     * every DocumentType in both modes, so the starred list is not empty by default.
     */
    public ArrayList<DocumentType> getRemovableTypesFiltered(boolean candidates) {
        // Lista typów dokumentów z możliwością usunięcia? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("removable-types", null);

        if (types != null) {

            for (String string : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(string)) {

                    continue;
                }

                // Trimmed first so that a star after leading whitespace, as in " *FK" at the start
                // of the string, is still recognised; the split pattern only removes spaces that
                // sit next to commas.
                string = string.trim();

                String value = "";

                // value stays empty for an entry of the other kind, so the isEmpty check below
                // skips it. A bare "*" also strips to empty and is skipped.
                if (candidates) {

                    if (string.startsWith("*")) {

                        value = string.substring(1).trim();
                    }
                } else {

                    if (!string.startsWith("*")) {

                        value = string.trim();
                    }
                }

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.values());
        }


        return list;
    }

    public boolean isDocumentLeaveLocked() {
        return getBoolean("document-leave-lock", false);
    }

    public int getModulesAccessType() {
        return getInt("modules-access-type", -1);
    }

    public ArrayList<DocumentType> getStarredRemovableTypes() {
        // Lista typów dokumentów z możliwością usunięcia oznaczonych gwiazdką? Pobierz!

        return getRemovableTypesFiltered(true);
    }

    /**
     * type must not be null, since a switch on a null enum throws NullPointerException. KP and KPS
     * share one key and KW and KWS another; any other type returns 1 without reading preferences.
     */
    public int getMinDocumentNumber(DocumentType type) {
        // Pobierz 'Minimalny numer dokumentu'!

        switch (type) {
            case DD:

                return getInt("min-delivery-note-number", 1);
            case DZ:

                return getInt("min-return-note-number", 1);
            case KP:
            case KPS:

                return getInt("min-cash-in-number", 1);
            case KW:
            case KWS:

                return getInt("min-cash-out-number", 1);
            default:

                return 1;
        }
    }

    public boolean isNegativeAmounts() {
        return getBoolean("negative-amounts", false);
    }

    public boolean isClientGroupRequired() {
        return getBoolean("require-client-group", false);
    }

    /**
     * Starts from the setting or from every DocumentType, then removes types in two stages: five
     * types never offered here, then groups tied to license checks. The types that remain keep the
     * order of the setting.
     */
    public ArrayList<DocumentType> getDocumentTypes() {
        // Lista dostępnych typów dokumentów? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("document-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.values());
        }

        // These five are removed whatever the setting lists or the license allows.
        list.remove(DocumentType.ZAM);
        list.remove(DocumentType.OFE);
        list.remove(DocumentType.REK);
        list.remove(DocumentType.INN);
        list.remove(DocumentType.WER);

        // Typy dokumentów bez wymaganej licencji? Wyklucz!

        LicenseManager license = LicenseManager.getInstance();

        // Each missing feature bit drops a fixed group, and the checks are independent, so a type
        // survives only if every check naming it passes. Example: without bit 2, FK, PR and ZP are
        // removed even if document-types lists them.
        if (!license.hasFeatureBit(1)) {

            list.removeAll(Arrays.asList(DocumentType.ZA));
        }

        if (!license.hasFeatureBit(2)) {

            list.removeAll(Arrays.asList(DocumentType.FK, DocumentType.PR, DocumentType.ZP));
        }

        if (!license.hasFeatureBit(4)) {

            list.removeAll(Arrays.asList(DocumentType.DD, DocumentType.DZ, DocumentType.DDZ, DocumentType.MP, DocumentType.MW, DocumentType.LI));
        }

        if (!license.hasFeatureBit(8)) {

            list.removeAll(Arrays.asList(DocumentType.KP, DocumentType.KPS, DocumentType.KW, DocumentType.KWS));
        }

        if (!license.hasFeatureBit(16)) {

            list.removeAll(Arrays.asList(DocumentType.PO, DocumentType.WO, DocumentType.WPO));
        }

        if (!license.hasFeatureBit(32)) {

            list.removeAll(Arrays.asList(DocumentType.WIZ, DocumentType.WG, DocumentType.OF, DocumentType.RE));
        }

        // OF and RE are named both in the bit 32 check above and here, so they need both that bit
        // and isActiveFor(2302).
        if (!LicenseManager.isActiveFor(2302)) {

            list.removeAll(Arrays.asList(DocumentType.OF, DocumentType.RE));
        }

        // ZD, PW and RW depend only on this static isActiveFor check, not on a feature bit.
        if (!LicenseManager.isActiveFor(2412)) {

            list.removeAll(Arrays.asList(DocumentType.ZD, DocumentType.PW, DocumentType.RW));
        }

        if (!license.hasFeatureBit(64)) {

            list.removeAll(Arrays.asList(DocumentType.IN));
        }


        return list;
    }

    public boolean isNoMergeItems() {
        return getBoolean("no-merge-items", false);
    }

    public boolean isClientTraceRequired() {
        return getBoolean("require-client-trace", false);
    }

    /**
     * Unstarred entries of editable-types; see getEditableTypesFiltered.
     */
    public ArrayList<DocumentType> getEditableTypes() {
        // Lista typów dokumentów z możliwością edycji? Pobierz!

        return getEditableTypesFiltered(false);
    }

    public boolean isNotIntegerAmountsUnit() {
        return getBoolean("not-integer-amounts-unit", false);
    }

    /**
     * When unset the result is ZA, FK, PR, DD, DZ, DDZ in that order; a present key replaces it.
     */
    public ArrayList<DocumentType> getServiceTypes() {
        // Lista typów dokumentu usługowych? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("service-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.ZA, DocumentType.FK, DocumentType.PR, DocumentType.DD, DocumentType.DZ, DocumentType.DDZ);
        }


        return list;
    }

    /**
     * Same asterisk format and rules as getRemovableTypesFiltered, applied to editable-types.
     * false gives unstarred entries and true gives starred ones without the star. An absent key
     * gives every DocumentType in both modes.
     */
    public ArrayList<DocumentType> getEditableTypesFiltered(boolean candidates) {
        // Lista typów dokumentów z możliwością edycji? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("editable-types", null);

        if (types != null) {

            for (String string : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(string)) {

                    continue;
                }

                // Trimmed before the star test for the same reason as in
                // getRemovableTypesFiltered.
                string = string.trim();

                String value = "";

                if (candidates) {

                    if (string.startsWith("*")) {

                        value = string.substring(1).trim();
                    }
                } else {

                    if (!string.startsWith("*")) {

                        value = string.trim();
                    }
                }

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.values());
        }


        return list;
    }

    public boolean isOrderNegativeAmounts() {
        return getBoolean("order-negative-amounts", true);
    }

    public boolean isShowPayerAccounts() {
        return getBoolean("show-payer-accounts", false);
    }

    public ArrayList<DocumentType> getStarredEditableTypes() {
        // Lista typów dokumentów z możliwością edycji oznaczonych gwiazdką? Pobierz!

        return getEditableTypesFiltered(true);
    }

    public boolean isOrderReservation() {
        return getBoolean("order-reservation", false);
    }

    public boolean isShowPayerHistory() {
        return getBoolean("show-payer-history", false);
    }

    public boolean isIdEditable() {
        return getBoolean("editable-id", false);
    }

    public int getOrderRealization() {
        return getInt("order-realization", 0);
    }

    public boolean isShowPromotional() {
        return getBoolean("show-promotional", false);
    }

    public boolean isTaskIdEditable() {
        return getBoolean("editable-task-id", false);
    }

    /**
     * Integer.MIN_VALUE when unset, so an absent key is told apart from any other stored value.
     */
    public int getOrderRealizationPrice() {
        return getInt("order-realization-price", Integer.MIN_VALUE);
    }

    public int getShowSensitiveInformation() {
        return getInt("show-sensitive-information", -1);
    }

    public boolean isEnterBatchStock() {
        return getBoolean("enter-batch-stock", false);
    }

    public boolean isOrderReservationRemoval() {
        return getBoolean("order-reservation-removal", false);
    }

    /**
     * Returns starred and unstarred entries alike; see getSignatureTypesFiltered.
     */
    public ArrayList<DocumentType> getSignatureTypes() {
        // Lista typów dokumentów z podpisem kontrahenta? Pobierz!

        return getSignatureTypesFiltered(false);
    }

    /**
     * No default types: an unset key gives an empty list.
     */
    public ArrayList<DocumentType> getFeatureTypes() {
        // Lista typów dokumentów do obsługi rubryk? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("feature-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    public int getPackageEditLock() {
        return getInt("package-edit-lock", 0);
    }

    /**
     * Unlike the removable and editable variants, false here keeps every entry with any star
     * stripped, and true keeps only the starred ones. Example: "ZA,*PR" gives ZA and PR for false
     * and PR for true. The default is empty, so an unset key yields an empty list in both modes.
     */
    public ArrayList<DocumentType> getSignatureTypesFiltered(boolean candidates) {
        // Lista typów dokumentów z podpisem kontrahenta? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("signature-types", "");

        // Brak wymaganej licencji? Wyczyść!

        if (!(LicenseManager.getInstance().hasFeatureBit(262144) && LicenseManager.isActiveFor(2305))) {

            // Both license checks must pass. Otherwise the string is blanked and the loop below
            // yields an empty list, whatever is stored.
            types = "";
        }

        for (String string : types.split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(string)) {

                continue;
            }

            string = string.trim();

            String value = "";

            if (candidates) {

                if (string.startsWith("*")) {

                    value = string.substring(1).trim();
                }
            } else {

                // A leading star is stripped rather than the entry skipped, so starred types count
                // here too.
                if (string.startsWith("*")) {

                    value = string.substring(1).trim();
                } else {

                    value = string.trim();
                }
            }

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public boolean isFiscalControl() {
        return getBoolean("fiscal-control", false);
    }

    /**
     * Null when unset; no fallback field name is supplied.
     */
    public String getPayerTagField() {
        // Pobierz 'Pole znacznika płatnika'!

        return getString("payer-tag-field", null);
    }

    public ArrayList<DocumentType> getStarredSignatureTypes() {
        // Lista typów dokumentów z podpisem kontrahenta oznaczonych gwiazdką? Pobierz!

        return getSignatureTypesFiltered(true);
    }

    /**
     * Configured codes are kept only if isFiscalPrintable holds for them; the default PR is added
     * directly without that check. The license check runs last, so without feature 131072 the
     * result is empty even for the default.
     */
    public ArrayList<DocumentType> getFiscalTypes() {
        // Lista typów dokumentów do druku fiskalnego? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("fiscal-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null && type.isFiscalPrintable()) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.PR);
        }

        // Brak wymaganej licencji? Wyczyść!

        if (!LicenseManager.getInstance().hasFeature(131072)) {

            list.clear();
        }


        return list;
    }

    /**
     * When unset the result is G, P, K in that order; a present key replaces them.
     */
    public ArrayList<PaymentType> getPaymentTypes() {
        // Lista dostępnych rodzajów płatności? Pobierz!

        ArrayList<PaymentType> list = new ArrayList<>(6);

        String types = getString("payment-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                PaymentType type = PaymentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, PaymentType.G, PaymentType.P, PaymentType.K);
        }


        return list;
    }

    /**
     * The default "ZA" applies only when the key is absent; an empty stored value gives an empty
     * list.
     */
    public ArrayList<DocumentType> getStockSynchronizableTypes() {
        // Lista typów dokumentów z synchronizacją stanu magazynowego? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("stock-synchronizable-types", "ZA");

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    /**
     * Falls back to "id" when unset, unlike most field getters here, which return null.
     */
    public String getFiscalField() {
        // Pobierz 'Identyfikator dokumentu fiskalnego'!

        return getString("fiscal-field", "id");
    }

    /**
     * When unset the result is G and C; a present key replaces them.
     */
    public ArrayList<PaymentType> getCashPaymentTypes() {
        // Lista rodzajów płatności gotówkowych? Pobierz!

        ArrayList<PaymentType> list = new ArrayList<>(2);

        String types = getString("payment-types-cash", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                PaymentType type = PaymentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, PaymentType.G, PaymentType.C);
        }


        return list;
    }

    /**
     * Same default and rules as getStockSynchronizableTypes, read from stock-verifiable-types.
     */
    public ArrayList<DocumentType> getStockVerifiableTypes() {
        // Lista typów dokumentów z weryfikacją stanu magazynowego? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("stock-verifiable-types", "ZA");

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    /**
     * The default is empty, so an unset key gives an empty list.
     */
    public ArrayList<DocumentType> getPhotoHeaderTypes() {
        // Lista typów dokumentów ze zdjęciem w nagłówku? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        for (String value : getString("photo-header-types", "").split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public boolean isForceCashPaymentReceipt() {
        return getBoolean("force-cash-payment-receipt", false);
    }

    public boolean isPreserveSent() {
        return getBoolean("preserve-sent", false);
    }

    /**
     * The default "PR" applies only when the key is absent.
     */
    public ArrayList<DocumentType> getFormalTypes() {
        // Lista formalnych typów dokumentów sprzedaży? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(1);

        String types = getString("formal-types", "PR");

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    public boolean isPrintGasConversion() {
        return getBoolean("print-gas-conversion", false);
    }

    /**
     * Without feature 1048576 the stored flag is ignored and false is returned.
     */
    public boolean isGpsTagging() {
        // Brak licencji znacznikowania GPS? Zwróć false!

        if (!LicenseManager.getInstance().hasFeature(1048576)) {

            return false;
        } else {

            return getBoolean("gps-tagging", false);
        }
    }

    /**
     * Positive infinity when unset, so every finite amount lies below the threshold.
     */
    public float getPrintSplitPaymentThreshold() {
        return getFloat("print-split-payment-threshold", Float.POSITIVE_INFINITY);
    }

    public ArrayList<DocumentType> getSuspendedTypes() {
        // Lista wstrzymywalnych typów dokumentów? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("suspended-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    /**
     * When unset the result is PR, PO, WO, WPO; a present key replaces them.
     */
    public ArrayList<DocumentType> getGrossTypes() {
        // Lista typów dokumentów brutto? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("gross-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        } else {

            Collections.addAll(list, DocumentType.PR, DocumentType.PO, DocumentType.WO, DocumentType.WPO);
        }


        return list;
    }

    /**
     * Java evaluates the argument before getStringOrDefault runs, so resources.getString is called
     * each time even when a stored title exists.
     */
    public String getPrintTitleCashPayment() {
        return getStringOrDefault("print-title-cash-payment", resources.getString(R.string.print_title_cash_payment));
    }

    public boolean isTaskCreation() {
        return getBoolean("task-creation", false);
    }

    public boolean isHistoricalPriceDefault() {
        return getBoolean("historical-price-default", false);
    }

    public String getPrintTitleCashReceipt() {
        return getStringOrDefault("print-title-cash-receipt", resources.getString(R.string.print_title_cash_receipt));
    }

    public int getTaskEdit() {
        return getInt("task-edit", 1);
    }

    /**
     * License type 66 returns 24 without reading preferences. Otherwise the stored value is OR'd
     * with 0xF800 (bits 0x800 through 0x8000), so those five bits are always set. Example: stored
     * 3 gives 3 | 0xF800 = 63491; unset gives -1, which already has every bit set and stays -1.
     */
    public int getAccessType() {

        if (LicenseManager.getInstance().isType(66)) {

            return 24;
        } else {

            return getInt("access-type", -1) | 0x800 | 0x1000 | 0x2000 | 0x4000 | 0x8000;
        }
    }

    /**
     * Returns 0 without reading preferences unless isActiveFor(2209) holds.
     */
    public int getHistoryDataUsage() {
        // Brak licencji? Zwróć 0!

        if (!LicenseManager.isActiveFor(2209)) {

            return 0;
        } else {

            return getInt("history-data-usage", 0);
        }
    }

    public String getPrintTitleDeliveryNote() {
        return getStringOrDefault("print-title-delivery-note", resources.getString(R.string.print_title_delivery_note));
    }

    public int getTaxNumberControl() {
        return getInt("tax-number-control", 0);
    }

    /**
     * A null or negative setting counts as unset and yields getAccessType(); any value of 0 or
     * more yields 0. Example: null gives the profile access type, 5 gives 0.
     */
    public int getAccessTypeIfUnset(Integer setting) {
        // Nieokreślony? Zwróc typ dostępu!

        return Values.firstNonNull(setting, -1) < 0 ? getAccessType() : 0;
    }

    /**
     * The default is empty, so an unset key gives an empty list.
     */
    public ArrayList<DocumentType> getHistoryQuickDocumentTypes() {
        // Lista typów dokumentów ze ścieżki szybkiej historii? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        for (String value : getString("history-quick-document-types", "").split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public String getPrintTitleFreebieDeliveryNote() {
        return getStringOrDefault("print-title-freebie-delivery-note", resources.getString(R.string.print_title_freebie_delivery_note));
    }

    public ArrayList<DocumentType> getTaxNumberTypes() {
        // Lista typów dokumentów z możliwością weryfikacji NIP? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("tax-number-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    public ArrayList<DocumentType> getAgreementTypes() {
        // Lista typów dokumentów z obsługą umów? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("agreement-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    public boolean isInstantCashPayment() {
        return getBoolean("instant-cash-payment", false);
    }

    public String getPrintTitleInternalExpenditure() {
        return getStringOrDefault("print-title-internal-expenditure", resources.getString(R.string.print_title_internal_expenditure));
    }

    public boolean isTaxNumberVerification() {
        return getBoolean("tax-number-verification", true);
    }

    public int getAmountEditLock() {
        return getInt("amount-edit-lock", 0);
    }

    public String getPrintTitleInternalRevenue() {
        return getStringOrDefault("print-title-internal-revenue", resources.getString(R.string.print_title_internal_revenue));
    }

    public int getTradeConditionsEntity() {
        // Pobierz 'Obiekt warunków handlowych'!

        return getInt("trade-conditions-entity", 0);
    }

    public boolean isBarcodeMetaInclusive() {
        return getBoolean("barcode-meta-inclusive", false);
    }

    public boolean isIntegerAmounts() {
        return getBoolean("integer-amounts", false);
    }

    public String getPrintTitleInventoryReceipt() {
        return getStringOrDefault("print-title-inventory-receipt", resources.getString(R.string.print_title_inventory_receipt));
    }

    public boolean isUsePosnetSuperForm() {
        return getBoolean("use-posnet-super-form", false);
    }

    /**
     * BarcodeScanner.DEFAULT_META_PATTERNS comes back as is when the key is missing or unreadable.
     */
    public Set<String> getBarcodeMetaPatterns() {
        // Pobierz 'Wzorce nietypowych kodów kreskowych'!

        return getStringSet("barcode-meta-patterns", BarcodeScanner.DEFAULT_META_PATTERNS);
    }

    public String getItemTagField() {
        // Pobierz 'Pole znacznika'!

        return getString("item-tag-field", null);
    }

    public String getPrintTitleInventoryTransfer() {
        return getStringOrDefault("print-title-inventory-transfer", resources.getString(R.string.print_title_inventory_transfer));
    }

    public int getVerificationActions() {
        // Pobierz 'Dostępne czynności weryfikacji'!

        return getInt("verification-actions", 3);
    }

    public ArrayList<DocumentType> getBatchTypes() {
        // Lista typów dokumentów z partiami? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String types = getString("batch-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    public int getLimitControl() {
        return getInt("limit-control", 1);
    }

    public String getPrintTitleInvoice() {
        return getStringOrDefault("print-title-invoice", resources.getString(R.string.print_title_invoice));
    }

    public boolean isVerificationAnonymous() {
        return getBoolean("verification-anonymous", false);
    }

    public boolean isBlockFiscalReprint() {
        return getBoolean("block-fiscal-reprint", false);
    }

    public ArrayList<DocumentType> getLocalizationItemTypes() {
        // Lista typów dokumentów z wydrukiem lokalizacji towarow? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        for (String value : getString("localization-item-types", "").split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public String getPrintTitleInvoiceMore() {
        return getStringOrDefault("print-title-invoice-more", resources.getString(R.string.print_title_invoice_more));
    }

    /**
     * A null argument counts as -1. The result is true only when the flag is set and either
     * clientAccessType is 0 or more or category is exactly 0. Example: (null, 0) with the flag on
     * gives true; (null, null) gives false.
     */
    public boolean isAnonymousVerificationAllowed(Integer clientAccessType, Integer category) {
        // Zezwolono na anonimową weryfikację? Zwróc true!

        return isVerificationAnonymous() && (Values.firstNonNull(clientAccessType, -1) >= 0 || Values.firstNonNull(category, -1) == 0);
    }

    public int getLoopPrinting() {
        return getInt("loop-printing", 0);
    }

    public String getPrintTitleOffer() {
        return getStringOrDefault("print-title-offer", resources.getString(R.string.print_title_offer));
    }

    /**
     * && short-circuits, so when LicenseManager.isVerified() is false the preference is not read.
     */
    public boolean isBarcodeVerificationBehavior() {
        // Licencja niezweryfikowana? Zwróc false!

        return LicenseManager.isVerified() && getBoolean("verification-barcode-behavior", false);
    }

    public String getBuyerTagField() {
        // Pobierz 'Pole znacznika nabywcy'!

        return getString("buyer-tag-field", null);
    }

    public boolean isMarginControl() {
        return getBoolean("margin-control", false);
    }

    public String getPrintTitleOrder() {
        return getStringOrDefault("print-title-order", resources.getString(R.string.print_title_order));
    }

    /**
     * Same argument rule as isAnonymousVerificationAllowed, gated by
     * isBarcodeVerificationBehavior, so an unverified license also gives false.
     */
    public boolean isBarcodeVerificationAllowed(Integer clientAccessType, Integer category) {
        // Zezwolono na obsługę kodów kreskowych? Zwróc true!

        return isBarcodeVerificationBehavior() && (Values.firstNonNull(clientAccessType, -1) >= 0 || Values.firstNonNull(category, -1) == 0);
    }

    public int getClientAccessType() {
        return getInt("client-access-type", -1);
    }

    public boolean isMarginControlLocked() {
        return getBoolean("margin-control-lock", true);
    }

    public String getPrintTitlePackageDelivery() {
        return getStringOrDefault("print-title-package-delivery", resources.getString(R.string.print_title_package_delivery));
    }

    public boolean isVerificationDefaultZero() {
        return getBoolean("verification-default-zero", false);
    }

    public int getClientControl() {
        return getInt("client-control", 0);
    }

    public int getMargin() {
        return getInt("margin", 0);
    }

    public String getPrintTitlePackageReceipt() {
        return getStringOrDefault("print-title-package-receipt", resources.getString(R.string.print_title_package_receipt));
    }

    /**
     * Same argument rule as isAnonymousVerificationAllowed, gated by verification-default-zero.
     */
    public boolean isDefaultZeroVerificationAllowed(Integer clientAccessType, Integer category) {
        // Zezwolono na obsługę zerowej ilości? Zwróc true!

        return isVerificationDefaultZero() && (Values.firstNonNull(clientAccessType, -1) >= 0 || Values.firstNonNull(category, -1) == 0);
    }

    public boolean isClientCreation() {
        return getBoolean("client-creation", true);
    }

    public double getMaxDiscount() {
        return getFloat("max-discount", 100.0F);
    }

    public String getPrintTitlePhysicalInventory() {
        return getStringOrDefault("print-title-physical-inventoryt", resources.getString(R.string.print_title_physical_inventory));
    }

    public boolean isVerificationFiscalize() {
        return getBoolean("verification-fiscalize", false);
    }

    /**
     * When isActiveFor(2207) fails, the stored value is replaced by "". Its split gives one empty
     * string, which is skipped, so the list is empty.
     */
    public ArrayList<DocumentType> getClientDocumentMarkTypes() {
        // Lista typów dokumentów ze znacznikiem dokumentów klienta? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        String value = getString("client-document-mark-types", "");

        // Brak licencji? Wyczyść!

        if (!LicenseManager.isActiveFor(2207)) {

            value = "";
        }

        for (String string : value.split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(string)) {

                continue;
            }

            DocumentType type = DocumentType.parse(string, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public int getMaxItems() {
        return getInt("max-items", 0);
    }

    public String getPrintTitleReceipt() {
        return getStringOrDefault("print-title-receipt", resources.getString(R.string.print_title_receipt));
    }

    /**
     * The inverse of the argument test in the allowance methods, OR'd with the flag. It is true
     * when clientAccessType is null or negative and category is not 0, or when
     * verification-fiscalize is set. Example: (null, null) gives true; (0, null) or (null, 0)
     * gives the flag's value.
     */
    public boolean isFiscalizationRequired(Integer clientAccessType, Integer category) {
        if ((Values.firstNonNull(clientAccessType, -1) < 0 && Values.firstNonNull(category, -1) != 0) || isVerificationFiscalize()) {

            return true;
        } else {

            return false;
        }
    }

    public int getClientEdit() {
        return getInt("client-edit", 1);
    }

    /**
     * Positive infinity when unset, widened to double like the other float limits.
     */
    public double getMaxLimit() {
        return getFloat("max-limit", Float.POSITIVE_INFINITY);
    }

    public String getPrintTitleReceiptFiscal() {
        return getStringOrDefault("print-title-receipt-fiscal", resources.getString(R.string.print_title_receipt_fiscal));
    }

    public boolean isVerificationForceDataReceive() {
        return getBoolean("verification-force-data-receive", false);
    }

    /**
     * Null when unset, like the other field getters except fiscal-field and merch-photo-field.
     */
    public String getClientIdField() {
        // Pobierz 'Pole kodu kontrahenta'!

        return getString("client-id-field", null);
    }

    public int getMaxLimitTerm() {
        return getInt("max-limit-term", -1);
    }

    public String getPrintTitleReceiptFiscalMore() {
        return getStringOrDefault("print-title-receipt-fiscal-more", resources.getString(R.string.print_title_receipt_fiscal_more));
    }

    public boolean isVerificationItemsAddDelBlocked() {
        return getBoolean("verification-items-add-del-block", false);
    }

    public int getClientLockType() {
        return getInt("client-lock-type", 2);
    }

    public int getMaxPaymentTerm() {
        return getInt("max-payment-term", -1);
    }

    public String getPrintTitleReclamation() {
        return getStringOrDefault("print-title-reclamation", resources.getString(R.string.print_title_reclamation));
    }

    /**
     * Same argument rule as isAnonymousVerificationAllowed, gated by
     * verification-items-add-del-block.
     */
    public boolean isItemsAddDelBlockAllowed(Integer clientAccessType, Integer category) {
        // Zezwolono na wyłączenie dodawania i usuwania towarów? Zwróc true!

        return isVerificationItemsAddDelBlocked() && (Values.firstNonNull(clientAccessType, -1) >= 0 || Values.firstNonNull(category, -1) == 0);
    }

    public String getClientMessageField() {
        // Pobierz 'Pole wiadomości o kontrahencie'!

        return getString("client-message-field", null);
    }

    public int getMaxReceiveDays() {
        return getInt("max-receive-days", -1);
    }

    public String getPrintTitleReturnNote() {
        return getStringOrDefault("print-title-return-note", resources.getString(R.string.print_title_return_note));
    }

    /**
     * Short-circuits like isBarcodeVerificationBehavior: with an unverified license the result is
     * false and the flag is not read.
     */
    public boolean isVerificationReservationBlocked() {
        // Licencja niezweryfikowana? Zwróc false!

        return LicenseManager.isVerified() && getBoolean("verification-reservation-block", false);
    }

    public int getClientPrintedNames() {
        return getInt("client-printed-names", 0);
    }

    public int getMaxSendDays() {
        return getInt("max-send-days", -1);
    }

    public String getPrintTitleScrapReport() {
        return getStringOrDefault("print-title-scrap-report", resources.getString(R.string.print_title_scrap_report));
    }

    /**
     * Only clientAccessType is checked, and category 0 plays no part. Null counts as -1, so the
     * result needs both the flag and a value of 0 or more.
     */
    public boolean isReservationBlockAllowed(Integer clientAccessType) {
        // Zezwolono na obsługę blokady rezerwacji? Zwróc true!

        return isVerificationReservationBlocked() && Values.firstNonNull(clientAccessType, -1) >= 0;
    }

    /**
     * The default lists fifteen codes; any that parse does not resolve are dropped. A stored value
     * replaces the whole default.
     */
    public ArrayList<DocumentType> getClientQuickDocumentTypes() {
        // Lista typów dokumentów ze ścieżki szybkiej kontrahentów? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        for (String value : getString("client-quick-document-types", "ZA,FK,PR,DD,DZ,DDZ,PO,WO,WPO,KP,KPS,KW,KWS,WG,WIZ").split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public int getMaxSendDocuments() {
        return getInt("max-send-documents", 0);
    }

    public String getPrintTitleStockRequisition() {
        return getStringOrDefault("print-title-stock-requisition", resources.getString(R.string.print_title_stock_requisition));
    }

    /**
     * The default "MP,MW,ZP" applies only when the key is absent.
     */
    public ArrayList<DocumentType> getWarehouseQuickDocumentTypes() {
        // Lista typów dokumentów ze ścieżki szybkiej magazynów? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(22);

        for (String value : getString("warehousde-quick-document-types", "MP,MW,ZP").split("\\s*[,]\\s*")) {

            if (TextUtils.isEmpty(value)) {

                continue;
            }

            DocumentType type = DocumentType.parse(value, null);

            if (type != null) {

                list.add(type);
            }
        }


        return list;
    }

    public String getClientTagField() {
        // Pobierz 'Pole znacznika kontrahenta'!

        return getString("client-tag-field", null);
    }

    public int getMaxSettlements() {
        return getInt("max-settlements", 1);
    }

    public String getPrintTitleSupplierOrder() {
        return getStringOrDefault("print-title-supplier-order", resources.getString(R.string.print_title_supplier_order));
    }

    public boolean isZeroPrice() {
        return getBoolean("zero-price", false);
    }

    /**
     * Looks up "color-column-" plus the lower-cased table name, falling back to
     * getDefaultColorSql. Example: "Towary" reads color-column-towary with the towary CASE
     * expression as its default. An unknown table with no stored key returns null.
     */
    public String getColorColumn(String table) {
        // Pobierz kolumnę koloru tabeli!
        // Pobierz SQL kolumny koloru domyślny tabeli!

        if (table == null) {

            throw new IllegalArgumentException("Table is null");
        }

        // Locale.US keeps the lower-casing independent of the device locale, whose rules, such as
        // the Turkish dotless i, would otherwise change the key.
        table = table.toLowerCase(Locale.US);

        return getString("color-column-" + table, getDefaultColorSql(table));
    }

    public String getMerchIdField() {
        return getString("merch-id-field", null);
    }

    public ArrayList<DocumentType> getPrintoutTypesFk() {
        // Lista typów dokumentów z wydrukiem FK? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(2);

        String types = getString("printout-types-fk", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type != null) {

                    list.add(type);
                }
            }
        }


        return list;
    }

    /**
     * A null setting counts as -1, so the result is true when zero-price is set or the setting is
     * 0 or more.
     */
    public boolean isZeroPriceAllowed(Integer setting) {
        // Zezwolono na sprzedaż zerową? Zwróc true!

        return isZeroPrice() || Values.firstNonNull(setting, -1) >= 0;
    }

    public double getDefaultAmount() {
        return getFloat("default-amount", 0.0F);
    }

    public String getMerchMessageField() {
        return getString("merch-message-field", null);
    }

    public boolean isPrioritizedDiscounts() {
        return getBoolean("prioritized-discounts", false);
    }

    public double getDefaultBarcodeAmount() {
        return getFloat("default-barcode-amount", 1.0F);
    }

    public String getMerchPhotoField() {
        return getString("merch-photo-field", "id");
    }

    /**
     * Parsed entries are added in stored order, and an unset key gives an empty list. Without
     * feature 524288 the list is cleared.
     */
    public ArrayList<DocumentType> getPromotionalTypes() {
        // Lista typów dokumentów promocyjnych? Pobierz!

        ArrayList<DocumentType> list = new ArrayList<>(10);

        String types = getString("promotional-types", null);

        if (types != null) {

            for (String value : types.split("\\s*[,]\\s*")) {

                if (TextUtils.isEmpty(value)) {

                    continue;
                }

                DocumentType type = DocumentType.parse(value, null);

                if (type == null) {

                    continue;
                }

                list.add(type);
            }
        }

        // Brak licencji? Wyczyść!

        if (!LicenseManager.getInstance().hasFeature(524288)) {

            list.clear();
        }


        return list;
    }

    /**
     * Returns an SQL CASE expression used as a column: the first WHEN that holds picks the colour
     * string, and otherwise the value is NULL. The name is lower-cased as in getColorColumn, so
     * any letter case matches. A null table throws.
     */
    public String getDefaultColorSql(String table) {
        // Pobierz SQL kolumny koloru domyślny tabeli!

        if (table == null) {

            throw new IllegalArgumentException("Table is null");
        }

        table = table.toLowerCase(Locale.US);

        switch (table) {
            case "towary":

                // Branch order matters. Status 0 gives '#CC0000' before anything else is checked,
                // and status 2 gives '#FFAA00' before nowy or stan are tested. A negative status
                // also satisfies status <= 3.
                return "CASE WHEN status = 0 THEN '#CC0000' WHEN status <= 3 THEN '#FFAA00' WHEN status = 9  THEN '#669900' WHEN nowy THEN '#0000FF' WHEN obroty THEN '#800080' WHEN blokada THEN '#CC0000' WHEN stan <= 0 THEN '#808080' WHEN promocja THEN '#669900' ELSE NULL END";
            case "klienci":

                // Example: blokada false, limitdlugu 1000 and dlug 1200 give '#FF8800'. A
                // limitdlugu of 0 skips the debt branch altogether.
                return "CASE WHEN blokada THEN '#CC0000' WHEN limitdlugu > 0 AND dlug >= limitdlugu THEN '#FF8800' WHEN nowy THEN '#0099CC' ELSE NULL END";
            case "rozrachunki":

                // A row with dozaplaty 0 gets '#808080' even when dnipoterminie is positive,
                // because its branch comes first; '==' is the SQLite equality operator.
                return "CASE WHEN dozaplaty == 0 THEN '#808080' WHEN dnipoterminie > 0 THEN '#CC0000' WHEN nowy THEN '#0099CC' ELSE NULL END";
            case "dokumenty":

                // flagi & 9 is non-zero, and so true, when bit 1 or bit 8 is set. Example: status
                // 5 with flagi 8 gives 8 & 9 = 8, so the result is '#808080'.
                return "CASE WHEN status < 0 THEN '#0000FF' WHEN status = 0 THEN '#CC0000' WHEN status = 3 THEN '#FFAA00' WHEN status = 9 THEN '#00CC00' WHEN flagi & 9 THEN '#808080' WHEN date(utworzony) < CURRENT_DATE THEN '#FF8800' ELSE NULL END";
            case "zadania":

                return "CASE WHEN nowe THEN '#0099CC' ELSE NULL END";
            case "magazyny":

                return "CASE WHEN blokada THEN '#CC0000' ELSE NULL END";
            case "plan":

                return "CASE WHEN status IN (1, 2) THEN '#808080' ELSE NULL END";
            default:

                // Null for any other table, which getColorColumn then passes on as its default.
                return null;
        }
    }

    public int getMerchandisePrintedNames() {
        return getInt("merchandise-printed-names", 1);
    }

    public boolean isPriceControl() {
        return getBoolean("price-control", false);
    }

    public boolean isDepositNegativeAmounts() {
        return getBoolean("deposit-negative-amounts", false);
    }

    public String getMerchandiseQuickDocumentClient() {
        // An empty string, not null, when unset.
        return getString("merchandise-quick-document-client", "");
    }

    /**
     * The lock of the price control, like the other *-control-lock keys: true blocks a price
     * below the purchase price, false only warns.
     */
    public boolean isPriceControlEnabled() {
        return getBoolean("price-control-lock", true);
    }

    /**
     * How a document is made from a template: bit 1 allows a copy, bit 2 a new document. Both are
     * allowed by default.
     */
    public int getTemplateOptions() {
        return getInt("template-options", 3);
    }
}
