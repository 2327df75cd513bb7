/*
 * Lets the user view and edit the numbering value for each document type. These values live in
 * columns of the "konfig" table and are mirrored into IntegerPreference widgets. onCreate opens
 * the database before the preference screen is built. onCreatePreferences loads each value into
 * its preference, enables it only for document types the profile allows, and registers this
 * fragment as the change listener. onPreferenceChange writes the new value back and appends a line
 * to the work log. documentTypeForKey is the single key-to-type mapping used on both paths.
 */
package app.ui;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;

import com.mayer.esale3.R;

import java.util.ArrayList;

import app.util.FileLogger;
import content.ProfileConfig;
import data.AppDatabase;
import data.DocumentType;
import preference.BasePreferenceFragment;
import preference.IntegerPreference;

/**
 * Shows list of ordinal number generators for transaction documents.
 */
public final class DocumentNumberingPreferenceFragment
        extends BasePreferenceFragment implements OnPreferenceChangeListener {

    /**
     * The shared AppDatabase instance, opened in onCreate and then used by onCreatePreferences and
     * onPreferenceChange.
     */
    private AppDatabase database;
    /**
     * Every key here needs a case in documentTypeForKey, or onCreatePreferences throws IllegalArgumentException. A
     * key is skipped when findPreference(key) yields null.
     */
    private static final String[] documentNumberKeys = new String[] {
            "document-number:order",
            "document-number:invoice",
            "document-number:receipt",
            "document-number:delivery-note",
            "document-number:return-note",
            "document-number:package-receipt",
            "document-number:package-delivery",
            "document-number:inventory-receipt",
            "document-number:inventory-transfer",
            "document-number:stock-requisition",
            "document-number:physical-inventory",
            "document-number:freebie-delivery-note",
            "document-number:scrap-report",
            "document-number:cash-receipt",
            "document-number:cash-payment",
            "document-number:visit",
            "document-number:offer",
            "document-number:reclamation",
            "document-number:verification",
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, because onCreatePreferences and onPreferenceChange read database and expect it
        // to be set.
        database = AppDatabase.getInstance();
        database.openDefault(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast holds because onCreatePreferences registers this listener only on IntegerPreference instances.
        final IntegerPreference integerPreference = (IntegerPreference) preference;
        // The old value is read before the update so the log records both ends, for example from =
        // 120, to = 150.
        final int fromNumber = integerPreference.getValue();
        final DocumentType documentType = documentTypeForKey(preference.getKey());

        // The column name is "nr" followed by the type's string form, so FK with 150 runs "UPDATE
        // konfig SET nrFK = 150". Without a WHERE clause, every konfig row receives the value.
        database.execute("UPDATE konfig SET nr" + documentType + " = " + newValue);

        final String logData = "Document numeration changed; "
                + "type = " + documentType + ", from = " + fromNumber + ", to = " + newValue
                + ", reason = " + "USER_DECISION";
        FileLogger.appendWorkLog(logData);
        // Returning true lets the preference accept newValue after the database has been updated.
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setSharedPreferencesStorage("preferences", 4);
        setPreferencesFromResource(R.xml.preferences_document_numbering, rootKey);

        final ProfileConfig appConfig = new ProfileConfig(getContext());
        // Types enabled in the profile; preferences for any other type stay visible but disabled.
        final ArrayList<DocumentType> enabledDocuments = appConfig.getDocumentTypes();
        for (String key : documentNumberKeys) {
            final IntegerPreference integerPreference = (IntegerPreference) findPreference(key);
            if (integerPreference != null) {
                final DocumentType documentType = documentTypeForKey(key);
                // For example, "document-number:invoice" maps to FK and runs "SELECT nrFK FROM
                // konfig".
                final int numberValue = database.queryInt("SELECT nr" + documentType + " FROM konfig");
                integerPreference.setValue(numberValue);
                integerPreference.setEnabled(enabledDocuments.contains(documentType));
                integerPreference.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Maps each key in documentNumberKeys to its DocumentType. The case order differs from the
     * array, but both cover the same nineteen keys.
     */
    private DocumentType documentTypeForKey(String key) {
        DocumentType documentType;
        switch (key) {
            case "document-number:order":
                documentType = DocumentType.ZA;
                break;
            case "document-number:invoice":
                documentType = DocumentType.FK;
                break;
            case "document-number:receipt":
                documentType = DocumentType.PR;
                break;
            case "document-number:delivery-note":
                documentType = DocumentType.DD;
                break;
            case "document-number:offer":
                documentType = DocumentType.OF;
                break;
            case "document-number:return-note":
                documentType = DocumentType.DZ;
                break;
            case "document-number:package-receipt":
                documentType = DocumentType.PO;
                break;
            case "document-number:package-delivery":
                documentType = DocumentType.WO;
                break;
            case "document-number:inventory-receipt":
                documentType = DocumentType.MP;
                break;
            case "document-number:inventory-transfer":
                documentType = DocumentType.MW;
                break;
            case "document-number:stock-requisition":
                documentType = DocumentType.ZP;
                break;
            case "document-number:physical-inventory":
                documentType = DocumentType.IN;
                break;
            case "document-number:freebie-delivery-note":
                documentType = DocumentType.WG;
                break;
            case "document-number:scrap-report":
                documentType = DocumentType.LI;
                break;
            case "document-number:cash-receipt":
                documentType = DocumentType.KP;
                break;
            case "document-number:cash-payment":
                documentType = DocumentType.KW;
                break;
            case "document-number:visit":
                documentType = DocumentType.WIZ;
                break;
            case "document-number:reclamation":
                documentType = DocumentType.RE;
                break;
            case "document-number:verification":
                documentType = DocumentType.WER;
                break;
            default:
                // Reached by any key without a case, including a key added to documentNumberKeys
                // without a matching case here.
                throw new IllegalArgumentException("Unknown preference key: " + key);
        }
        return documentType;
    }
}
