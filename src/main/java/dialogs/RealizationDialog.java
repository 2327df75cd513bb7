/*
 * Lets the user pick a realization document type and a price level for one stored document, with
 * an option to remove it, and reports OK or Cancel through the listener from BaseDialogFragment.
 * onCreate loads price levels from the database and realization types from the profile config,
 * keeping only types that are also configured document types. onCreateView binds both lists to
 * spinners, enables widgets from the access mask and, on first creation, preselects values from
 * the document through loadDocument. A caller may call loadDocument before the view exists, which
 * only stores the id for onCreateView to use.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mayer.esale3.R;

import app.adapter.CurrencyAdapter;
import app.adapter.DocumentTypeAdapter;
import app.util.LicenseManager;
import content.ProfileConfig;
import data.AppDatabase;
import data.DocumentType;
import data.PriceLevel;
import data.TransactionDocument;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class RealizationDialog extends BaseDialogFragment implements View.OnClickListener {
    private Spinner realizationSpinner, priceNumberSpinner;
    private CheckBox removalCheckBox;
    private Button okButton, cancelButton;
    private AppDatabase dataManager;
    private ProfileConfig preferenceStore;
    /**
     * Spinner positions follow the order of this list, so loadDocument can turn an index found
     * here into a selection.
     */
    private ArrayList<DocumentType> realizationTypes;
    private ArrayList<PriceLevel> priceNumbers;
    /**
     * Row id of the document being realized; kept across recreation through the saved instance
     * state.
     */
    private long documentId;

    public RealizationDialog() {
    }

    public long getDocumentId() {
        return documentId;
    }

    public int getSelectedPriceNumber() {
        // Integer.MIN_VALUE is what the caller gets when there is no view or no selected level.
        int number = Integer.MIN_VALUE;

        if (priceNumberSpinner == null)
            return number;

        PriceLevel item = (PriceLevel) priceNumberSpinner.getSelectedItem();

        if (item != null)
            return item.index;

        return number;
    }

    public DocumentType getSelectedRealizationType() {
        if (realizationSpinner == null)
            return null;

        return (DocumentType) realizationSpinner.getSelectedItem();
    }

    /**
     * The id is stored first so that a call made before onCreateView still takes effect once the
     * view is built; without spinners nothing else happens. An unknown row id leaves the current
     * selections as they are.
     */
    public void loadDocument(long documentId) {
        this.documentId = documentId;

        if (realizationSpinner == null || priceNumberSpinner == null)
            return;

        TransactionDocument document = dataManager.getDocumentByRowId(documentId);

        if (document == null)
            return;

        // indexOf relies on DocumentType equality; a type filtered out in onCreate gives -1 and
        // the spinner keeps its position.
        int realizationIndex = realizationTypes.indexOf(document.realType);

        if (realizationIndex >= 0)
            realizationSpinner.setSelection(realizationIndex);

        int priceNumber = preferenceStore.getOrderRealizationPrice();

        // Outside the valid price range the document's own price number is used
        if (priceNumber < -5 || priceNumber > 9) {
            priceNumber = document.numberPrice;
        }

        // Matches by each level's index field, not by list position: number 2 selects the entry
        // whose index is 2 wherever it sits. With no match the selection is left unchanged.
        for (int i = 0, limit = priceNumbers.size(); i < limit; i++) {
            if (priceNumbers.get(i).index == priceNumber) {
                priceNumberSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database is opened before super.onCreate, and the lists loaded here must exist
        // before onCreateView builds the adapters.
        dataManager = AppDatabase.getInstance();
        dataManager.openDefault(getContext());

        Context context = getContext();
        preferenceStore = new ProfileConfig(context);
        priceNumbers = dataManager.getPriceLevels();
        realizationTypes = preferenceStore.getRealizationTypes();
        // Keeps only realization types that are also configured document types, in their original
        // order; if none remain the OK button is disabled later.
        realizationTypes.retainAll(preferenceStore.getDocumentTypes());

        LicenseManager.getInstance().getLicenseType();

        // On recreation the id comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            documentId = savedInstanceState.getLong("esale:documentId");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_realization, container, false);
        realizationSpinner = view.findViewById(R.id.cmbRealizationType);
        priceNumberSpinner = view.findViewById(R.id.cmbPriceNumber);
        removalCheckBox = view.findViewById(R.id.chkDocumentRemoval);
        okButton = view.findViewById(R.id.button1);
        cancelButton = view.findViewById(R.id.button2);

        // Bit 8 of the access mask enables the realization spinner and bit 1 the price spinner;
        // access 9 enables both, access 8 only the type.
        int access = preferenceStore.getAccessType();
        DocumentTypeAdapter adapter = new DocumentTypeAdapter(R.layout.spinner_item, realizationTypes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        CurrencyAdapter priceAdapter = new CurrencyAdapter(R.layout.spinner_item, priceNumbers);
        priceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        realizationSpinner.setAdapter(adapter);
        realizationSpinner.setEnabled((access & 8) == 8);

        priceNumberSpinner.setAdapter(priceAdapter);
        priceNumberSpinner.setEnabled((access & 1) == 1);

        ArrayList<DocumentType> reservableTypes = preferenceStore.getRemovableTypes();

        // The removal box stays enabled when ZA is a removable type, or when ZA is a starred
        // removable type and this document's number equals the configured ZA number. With ZA only
        // starred and both numbers 15 it stays enabled; with 14 against 15 it is disabled. This
        // reads documentId, so the id must be set before the view is created.
        if (!reservableTypes.contains(DocumentType.ZA) &&
                !(preferenceStore.getStarredRemovableTypes().contains(DocumentType.ZA) &&
                        dataManager.getDocumentNumber(documentId) == dataManager.getConfigNumber(DocumentType.ZA))) {
            removalCheckBox.setEnabled(false);
        }

        // Defaults from config and the document are applied only on first creation, so a recreated
        // dialog does not overwrite what the user had chosen.
        if (savedInstanceState == null) {
            if (removalCheckBox.isEnabled()) {
                removalCheckBox.setChecked(preferenceStore.isOrderReservationRemoval());
            }

            loadDocument(documentId);
        }

        // With either list empty the getters would yield null or Integer.MIN_VALUE, so confirming
        // is blocked.
        if (realizationTypes.isEmpty() || priceNumbers.isEmpty()) {
            okButton.setEnabled(false);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataManager = null;
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        okButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);

        // Once the view is gone the getters fall back to null, Integer.MIN_VALUE and false.
        realizationSpinner = null;
        priceNumberSpinner = null;
        removalCheckBox = null;
        okButton = null;
        cancelButton = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("esale:documentId", documentId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Without a listener a click does nothing and the dialog stays open.
        if (listener == null)
            return;

        switch (v.getId()) {
            case R.id.button1:
                listener.onDialogClosed(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button2:
                listener.onDialogClosed(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    /**
     * Returns whether the document removal check box is checked.
     */
    public boolean isDocumentRemoval() {
        return removalCheckBox != null && removalCheckBox.isChecked();
    }
}
