package app.ui;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.ChoiceListAdapter;
import app.adapter.CheckboxListAdapter;
import app.adapter.CurrencyAdapter;
import app.adapter.DeliveryAddressAdapter;
import app.adapter.DocumentTypeAdapter;
import app.adapter.SpinnerAdapter;
import app.util.Analytics;
import app.util.CalendarUtils;
import app.util.DialogHelper;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PhotoCapture;
import app.util.Values;
import data.Address2;
import data.AppDatabase;
import data.BaseParcelable;
import data.Client;
import data.DocumentChangeListener;
import data.DocumentController;
import data.DocumentEntry;
import data.DocumentType;
import data.PaymentType;
import data.PriceLevel;
import data.Settlement;
import data.TransactionDocument;
import data.VisitCode;
import content.AppPreferences;
import content.ProfileConfig;
import dialogs.ConfirmDialog;
import dialogs.DatePickerDialog;
import dialogs.DialogResultListener;
import dialogs.ListDialog;
import net.solsalio.ExchangeClient;
import files.CompanyNames;
import text.DecimalRangeWatcher;
import text.DigitsFilter;
import text.NumberMask;
import ui.ViewUtils;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Header editor for the document owned by TransactionActivity's controller. User edits go out as
 * setProperty calls with numeric ids, and changes come back through onChanged with the same
 * ids. One instance serves as the listener for all its views and dialogs, so handlers dispatch on
 * view id or dialog tag.
 */
public final class DocumentFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, DialogResultListener, TextWatcher, DocumentChangeListener,
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private DocumentController documentController;

    private AppDatabase documentRepository;
    private AppPreferences viewSettings;
    private TransactionDocument document;
    private NumberFormatter numberFormatter;

    /** Editor flags created from access flags */
    private int fieldFlags;

    private PhotoCapture photoManager;

    // UI References
    private TextView documentIdView;
    private TextView documentTypeView;
    private TextView primaryEntityNameView;
    private TextView secondaryEntityNameView;
    private TextView tertiaryEntityNameView;

    private EditText discountEdit;
    private EditText paymentTermEdit;
    private EditText deliveryTermEdit;
    private EditText returnTermEdit;
    private EditText realizationTermEdit;
    private EditText cashEdit;
    private EditText paymentTitleEdit;
    private EditText mileageEdit;

    private Spinner tradeConditionsSpinner;
    private Spinner calculationSpinner;
    private Spinner priceNumberSpinner;
    private Spinner paymentTypeSpinner;
    private Spinner realizationTypeSpinner;
    private Spinner deliveryAddressSpinner;
    private Spinner visitsSpinner;

    private ImageButton paymentTermButton;
    private ImageButton realizationTermCalendarButton;
    private ImageButton deliveryTermCalendarButton;
    private ImageButton returnTermCalendarButton;

    private ImageView photoView;
    private SwitchCompat customClientSwitch;

    private ProfileConfig configStore;

    /**
     * Flag to indicate if entity codes should be shown along with names
     */
    private boolean entityCodesShown;

    public DocumentFragment() {
        // Required empty public constructor
    }

    /**
     * Copies a configured client field into document.comment. This happens only for a new document
     * (sourceId 0), a Client entity and a non-empty field name. onCreateView passes document.rowId, so
     * reopening a saved document keeps its comment. onChanged passes 0L, so picking another
     * client overwrites it.
     */
    private void loadEntityName(BaseParcelable entity, String field, long sourceId) {
        // Check for a new entity
        if (sourceId == 0L && entity != null && entity instanceof Client && !TextUtils.isEmpty(field)) {
            // Get value from the specified client entity field
            document.comment = (String) ((Client) entity).getField(field);
        }
    }

    /**
     * Each document type has its own header layout, and any view looked up in onCreateView may be absent
     * from it. A null type or an unmapped constant throws, so a new DocumentType needs a case
     * here.
     */
    private int getLayoutForType(DocumentType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null");
        }
        switch (type) {
            case LI:
            case IN:
            case PW:
            case RW:
            case WER:
                return R.layout.fragment_header12;
            case DZ:
                return R.layout.fragment_header10;
            case PO:
                return R.layout.fragment_header9;
            case ZD:
                return R.layout.fragment_header15;
            case ZA:
                return R.layout.fragment_header1;
            case FK:
            case PR:
                return R.layout.fragment_header2;
            case DD:
            case DDZ:
                return R.layout.fragment_header3;
            case WPO:
            case WO:
                return R.layout.fragment_header8;
            case MP:
            case MW:
            case ZP:
                return R.layout.fragment_header4;
            case KP:
            case KW:
                return R.layout.fragment_header5;
            case WG:
                return R.layout.fragment_header11;
            case KPS:
            case KWS:
                return R.layout.fragment_header6;
            case WIZ:
                return R.layout.fragment_header7;
            case OF:
                return R.layout.fragment_header13;
            case RE:
                return R.layout.fragment_header14;
            default:
                throw new IllegalArgumentException("Document type " + type + " has no defined layout");
        }
    }

    /**
     * Collective invoice. It requires a selected client, an FK document and no promotion codes. It
     * offers linkable DD documents and stops with a message when none are found.
     */
    private void openCollectiveInvoice() {
        if (!isResumed() || getChildFragmentManager().findFragmentByTag("dialog:documentMerge") != null) {
            return;
        }

        // A client has to be selected first
        if (document.clientId == null) {
            Snackbar.make(documentTypeView, R.string.toast_no_selection_client, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (document.docType != DocumentType.FK) {
            Snackbar.make(documentTypeView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (document.hasCodes()) {
            Snackbar.make(documentTypeView, R.string.toast_promotion_exist, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Get document references
        ArrayList<DocumentEntry> items = documentRepository.getLinkableDocuments(document, DocumentType.DD);

        if (items == null || items.isEmpty()) {
            Snackbar.make(documentTypeView, R.string.toast_no_documents, Snackbar.LENGTH_LONG).show();
            return;
        }

        // The references travel in the dialog arguments, and configureDialog builds the checkbox list
        // from them. The tag must match the case labels there and in onDialogClosed.
        Bundle arguments = new Bundle(1);
        arguments.putParcelableArrayList("references", items);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "dialog:documentMerge");
    }

    private void openBuyerPicker() {
        if (!isResumed()) {
            return;
        }

        // Get current buyer
        BaseParcelable buyer = documentController.getBuyer();

        // Create fragment parameters
        Bundle args = new Bundle(2);
        // Role mask 8 goes with the buyer picker. The recipient picker uses 1 and the payer picker
        // 4.
        args.putInt("esale:ROLE_MASK", 8);
        if (buyer != null) {
            args.putLong("esale:ID", buyer.rowId);
        }

        // Start activity for result
        Intent intent = new Intent(getContext(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientPickerFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_select_buyer)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);

        // Request code 3 must match the buyer case in onActivityResult.
        startActivityForResult(intent, 3);
    }

    private void openRecipientPicker() {
        if (!isResumed()) {
            return;
        }

        // Promotions block the change of the recipient
        if (document.hasCodes()) {
            Snackbar.make(documentTypeView, R.string.toast_promotion_exist, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Linked documents block the change of the recipient
        if (document.hasLinkedIds()) {
            Snackbar.make(documentTypeView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Get current recipient
        BaseParcelable recipient = documentController.getContractor();

        // Create fragment parameters
        Bundle args = new Bundle(2);
        args.putInt("esale:ROLE_MASK", 1);
        if (recipient != null) {
            args.putLong("esale:ID", recipient.rowId);
        }

        int titleId;
        // Select right title for the document type (by its ordinal)
        switch (document.docType.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                titleId = R.string.title_select_recipient;
                break;
            case 5:
            case 14:
                titleId = R.string.title_select_returner;
                break;
            case 27:
                titleId = R.string.title_select_supplier;
                break;
            default:
                titleId = R.string.title_select_client;
        }

        // Start activity for result
        Intent intent = new Intent(getContext(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientPickerFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.TITLE", titleId)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);

        // Request code 1 must match the contractor case in onActivityResult, which also runs the limited-client
        // and client-message checks.
        startActivityForResult(intent, 1);
    }

    /**
     * Builds the date bounds for one of the four date dialogs. Tags other than
     * "dialog:paymentDate" (realization, delivery, return) all share the else branch. A dialog
     * already found under the same tag is not created again.
     */
    private void showDatePicker(String tag) {
        if (getChildFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }

        Date date, min, max;
        if ("dialog:paymentDate".equals(tag)) {
            date = document.getDueDate();
            // For an order the reference date is its realization date, for the rest - creation date
            min = document.docType != DocumentType.ZA ? document.createdDate : document.getRealDate();
            // Calculate maximum date using max quantity and reference date
            Calendar max_cal = Calendar.getInstance();
            max_cal.setTime(min);
            // The upper bound is the reference date plus getMaxQuantity() days. This matches the
            // range of the payment-term watcher. Example: reference on the 1st with a limit of 30
            // gives a maximum on the 31st.
            max_cal.add(Calendar.DAY_OF_MONTH, documentController.getMaxQuantity());
            max = max_cal.getTime();
        } else {
            // Show date with current realization days
            date = document.getRealDate();
            // Reference date for realization is creation date
            min = document.createdDate;
            // Calculate maximum date using max quantity
            Calendar max_cal = Calendar.getInstance();
            max_cal.setTime(min);
            // 999 days matches the DecimalRangeWatcher(999.0) limit on the realization, delivery
            // and return edits.
            max_cal.add(Calendar.DAY_OF_MONTH, 999);
            max = max_cal.getTime();
        }
        Bundle arguments = new Bundle(3);
        arguments.putSerializable("date", date);
        arguments.putSerializable("minDate", min);
        arguments.putSerializable("maxDate", max);

        final DatePickerDialog dialog = new DatePickerDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), tag);
    }

    private void openTypeChange() {
        if (!isResumed() || getChildFragmentManager().findFragmentByTag("dialog:typeChange") != null) {
            return;
        }

        // Build list of target document types
        ArrayList<DocumentType> types = configStore.getDocumentTypes();

        // Retain only types that allow the change
        types.retainAll(Arrays.asList(new DocumentType[]{
                DocumentType.ZA,
                DocumentType.FK,
                DocumentType.PR,
                DocumentType.DD,
                DocumentType.DDZ
        }));

        // Exclude current type
        types.remove(document.docType);

        // The candidates are the configured types limited to ZA, FK, PR, DD and DDZ, minus the
        // current type. An empty result still opens the dialog.
        Bundle arguments = new Bundle(1);
        arguments.putSerializable("types", types);

        final ListDialog dialog = new ListDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "dialog:typeChange");
    }

    private void openPayerPicker() {
        if (!isResumed()) {
            return;
        }

        BaseParcelable payer = documentController.getPayer();
        // Initialize fragment arguments
        Bundle args = new Bundle(2);
        args.putInt("esale:ROLE_MASK", 4);
        if (payer != null) {
            args.putLong("esale:ID", payer.rowId);
        }

        // Start activity for result
        Intent intent = new Intent(getContext(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientPickerFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_select_payer)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);

        // Request code 2 must match the payer case in onActivityResult.
        startActivityForResult(intent, 2);
    }

    private void openWarehousePicker() {
        if (!isResumed()) {
            return;
        }

        // Get current warehouse
        BaseParcelable warehouse = documentController.getContractor();

        // Create fragment parameters
        Bundle args = new Bundle(1);
        if (warehouse != null) {
            args.putLong("esale:ID", warehouse.rowId);
        }

        // Start activity for result
        Intent intent = new Intent(getContext(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", WarehousePickerFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.TITLE", R.string.title_select_warehouse)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:warehouse-picker")
                .putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);

        // Request code 4 must match the warehouse case in onActivityResult. The chosen warehouse is then read
        // back through getContractor().
        startActivityForResult(intent, 4);
    }

    /**
     * Stores the choice in the preferences and relabels only the name views that exist and have an
     * entity.
     */
    private void setEntityCodesShown(boolean codesShown) {
        // Do nothing if value is the same
        if (entityCodesShown == codesShown) {
            return;
        }

        // Store new value
        entityCodesShown = codesShown;

        // Update user preference
        viewSettings.setShowEntityCodes(codesShown);

        // Query entities
        BaseParcelable contractor, payer, buyer;
        contractor = documentController.getContractor();
        payer = documentController.getPayer();
        buyer = documentController.getBuyer();

        // Update entity name texts
        if (contractor != null && primaryEntityNameView != null) {
            primaryEntityNameView.setText(contractor.getDisplayName(entityCodesShown));
        }
        if (payer != null && secondaryEntityNameView != null) {
            secondaryEntityNameView.setText(payer.getDisplayName(entityCodesShown));
        }
        if (buyer != null && tertiaryEntityNameView != null) {
            tertiaryEntityNameView.setText(buyer.getDisplayName(entityCodesShown));
        }
    }

    /**
     * Suspension is bit 8 of document.flags. The early exit takes the current state from
     * isDeleted(), which onPrepareOptionsMenu also uses to check the menu item.
     */
    private void setSuspended(boolean suspended) {
        // Do nothing if value is the same
        if (document.isDeleted() == suspended) {
            return;
        }

        if (suspended) {
            document.flags |= 8;
        } else {
            document.flags &= ~8;
        }
    }

    /**
     * Results of the pickers started in this fragment. Request 1 is recipient, 2 payer, 3 buyer
     * and 4 warehouse, and each must match the code passed when its picker was opened. 101 and 102
     * go to PhotoCapture. A missing ROWID extra is passed on as -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Do nothing if no entity selected
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }

                // Store selected entity
                long entityId = data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L);
                // Every picker branch calls validateDocument on the host after storing the entity.
                // The cast relies on onCreate having verified the host is a TransactionActivity.
                documentController.setContractorById(entityId);

                // Warn about a limited client in retail conditions
                if (document.docType.isSellingType() && ((Client) documentController.getContractor()).inclusive
                        && document.wholesaleFlag == 0
                        && configStore.getClientControl() != 2) {
                    // getContractor() is cast to Client here, so for selling types the contractor
                    // set by setContractorById must be a Client. The warning is skipped when
                    // client control is 2 or when conditions are not taken from the contractor
                    // (wholesaleFlag != 0).
                    DialogHelper.showMessage(getContext(), getString(R.string.title_info), getString(R.string.message_document_limited));
                }

                // Warn that the conditions entity has changed
                if (configStore.getClientControl() == 1
                        && document.docType.isSellingType()
                        && document.wholesaleFlag == 0
                        && document.hasLines()) {
                    // This warning is shown only when the entity just picked is the one the
                    // current wholesaleFlag points at. Here that is 0 for the contractor. The
                    // payer branch checks 1 and the buyer branch checks 2, and all three need
                    // client control 1, a selling type and existing lines.
                    Snackbar.make(documentTypeView, R.string.toast_document_condition_entity_changed, Snackbar.LENGTH_LONG).show();
                }

                String text = null;

                // Try to get message from the field
                String field = configStore.getClientMessageField();
                if (!TextUtils.isEmpty(field)) {
                    try {
                        // The column name comes from the profile and is used as given against
                        // table klienci. A failing query is logged and treated as no message.
                        text = documentRepository.queryString(String.format(Locale.US,
                                "SELECT %s FROM klienci WHERE rowid = %d", field, entityId));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                // Show message if it exists
                if (!TextUtils.isEmpty(text)) {
                    final Bundle arguments = new Bundle(1);
                    arguments.putString("extraInfo", text);

                    ConfirmDialog confirmDialog = new ConfirmDialog();
                    confirmDialog.setArguments(arguments);
                    confirmDialog.show(getChildFragmentManager(), "dialog:clientInfo");
                }

                // Force document value update
                ((TransactionActivity) getActivity()).validateDocument();
                break;

            case 2:
                // Do nothing if no entity selected
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }

                // Store selected entity
                documentController.setPayerById(data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L));

                // Warn that the conditions entity has changed
                if (configStore.getClientControl() == 1
                        && document.docType.isSellingType()
                        && document.wholesaleFlag == 1
                        && document.hasLines()) {
                    Snackbar.make(documentTypeView, R.string.toast_document_condition_entity_changed, Snackbar.LENGTH_LONG).show();
                }

                // Force document value update
                ((TransactionActivity) getActivity()).validateDocument();
                break;

            case 3:
                // Do nothing if no entity selected
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }

                // Store selected entity
                documentController.setBuyerById(data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L));

                // Warn that the conditions entity has changed
                if (configStore.getClientControl() == 1
                        && document.docType.isSellingType()
                        && document.wholesaleFlag == 2
                        && document.hasLines()) {
                    Snackbar.make(documentTypeView, R.string.toast_document_condition_entity_changed, Snackbar.LENGTH_LONG).show();
                }

                // Force document value update
                ((TransactionActivity) getActivity()).validateDocument();
                break;

            case 4:
                // Do nothing if no entity selected
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }

                // Store selected warehouse
                documentController.setWarehouseById(data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L));

                // Force document value update
                ((TransactionActivity) getActivity()).validateDocument();
                break;

            // PhotoCapture returns false for results it does not own, which are then passed to
            // super.
            case 101:
            case 102:
                // Photo requests
                if (!photoManager.onActivityResult(requestCode, resultCode, data, photoView)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every later step reads the controller from the host, so any other host is rejected at
        // once.
        if (!(getActivity() instanceof TransactionActivity)) {
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");
        }

        // Get controller and subscribe to changes
        documentController = ((TransactionActivity) getActivity()).getController();
        // Paired with removeObserver in onDestroy. Until then onChanged can be called for this
        // fragment.
        documentController.addObserver(this);

        // Get repository
        documentRepository = documentController.getDatabase();

        // Get required components
        this.configStore = documentController.getSettings();
        this.viewSettings = documentController.getDataStore();
        this.document = documentController.getDocument();
        // Create field flags
        this.fieldFlags = configStore.getAccessTypeIfUnset(document.statusCode);
        // Get last used state for entity codes
        this.entityCodesShown = viewSettings.isShowEntityCodes();

        // Create common components
        this.numberFormatter = new NumberFormatter();

        super.onCreate(savedInstanceState);

        // Create a photo capturer
        photoManager = new PhotoCapture(this, savedInstanceState, "document", document.docType + "." + document.number);

        // Check document type
        switch (document.docType) {
            // These types get no options menu. WER shares their layout but still gets one.
            case LI:
            case IN:
            case PW:
            case RW:
                // No options menu for these types
                break;
            default:
                setHasOptionsMenu(true);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transaction_header_menu, menu);

        // Check if photo view is present
        if (photoView == null || LicenseManager.getInstance().isType(66)) {
            // Photo items are hidden when the layout has no photo view or in limited mode.
            // photoView is assigned only in onCreateView, so while it is null these items stay hidden.
            menu.findItem(R.id.menu_item_photo_camera).setVisible(false);
            menu.findItem(R.id.menu_item_photo_gallery).setVisible(false);
            menu.findItem(R.id.menu_item_remove).setVisible(false);
        }

        // Check signing functionality
        if (!configStore.getSignatureTypes().contains(document.docType)) {
            // Hide signature item
            menu.findItem(R.id.menu_item_signature).setVisible(false);
        }

        // Check if document should be synchronized
        if (!LicenseManager.isActiveFor(2503) || !document.docType.isStockSynchronizable(configStore)) {
            // Sync is offered only with license feature 2503 and for types that DocumentType
            // reports as stock-synchronizable under the current profile.
            menu.findItem(R.id.menu_item_sync).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NumberMask numberMask;

        // Create mask to input numbers in decimals
        numberMask = new NumberMask(viewSettings.getLocale());

        // Inflate the layout for this fragment
        int layout = getLayoutForType(document.docType);
        View view = inflater.inflate(layout, container, false);

        documentIdView = (TextView) view.findViewById(R.id.txtDocumentId);
        documentTypeView = (TextView) view.findViewById(R.id.txtDocumentType);
        primaryEntityNameView = (TextView) view.findViewById(R.id.txtPrimaryEntityName);
        secondaryEntityNameView = (TextView) view.findViewById(R.id.txtSecondaryEntityName);
        tertiaryEntityNameView = (TextView) view.findViewById(R.id.txtTertiaryEntityName);

        cashEdit = (EditText) view.findViewById(R.id.txtCash);
        paymentTitleEdit = (EditText) view.findViewById(R.id.txtPaymentTitle);
        discountEdit = (EditText) view.findViewById(R.id.txtDiscount);
        paymentTermEdit = (EditText) view.findViewById(R.id.txtPaymentTerm);
        paymentTermButton = (ImageButton) view.findViewById(R.id.bPaymentTerm);
        realizationTermEdit = (EditText) view.findViewById(R.id.txtRealizationTerm);
        realizationTermCalendarButton = (ImageButton) view.findViewById(R.id.bRealizationTerm);
        deliveryTermEdit = (EditText) view.findViewById(R.id.txtDeliveryTerm);
        deliveryTermCalendarButton = (ImageButton) view.findViewById(R.id.bDeliveryTerm);
        deliveryAddressSpinner = (Spinner) view.findViewById(R.id.cmbDeliveryAddress);
        returnTermEdit = (EditText) view.findViewById(R.id.txtReturnTerm);
        returnTermCalendarButton = (ImageButton) view.findViewById(R.id.bReturnTerm);
        mileageEdit = (EditText) view.findViewById(R.id.txtMileage);

        tradeConditionsSpinner = (Spinner) view.findViewById(R.id.cmbTradeConditions);
        calculationSpinner = (Spinner) view.findViewById(R.id.cmbCalculation);
        priceNumberSpinner = (Spinner) view.findViewById(R.id.cmbPriceNumber);
        paymentTypeSpinner = (Spinner) view.findViewById(R.id.cmbPaymentType);
        realizationTypeSpinner = (Spinner) view.findViewById(R.id.cmbRealizationType);
        // Visits are bound only for designation types. Otherwise the field stays null and the
        // blocks below hide the label and the spinner.
        visitsSpinner = configStore.getDesignationTypes().contains(document.docType) ? (Spinner) view.findViewById(R.id.cmbVisits) : null;

        customClientSwitch = (SwitchCompat) view.findViewById(R.id.swCustomClient);

        // Set document type and number to the corresponding fields
        documentTypeView.setText(document.docType.getName(getResources()));
        documentIdView.setText(document.id);

        if (document.docType.isVirtual()) {
            // Hide document identifier
            documentIdView.setVisibility(View.GONE);
        }

        // Hide controll fields based on type and license
        if (document.docType.isCashType() && !LicenseManager.isActiveFor(2306)) try {
            // Hide payment type selection for cash type documents
            paymentTypeSpinner.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        if (document.docType.isCashType() && !LicenseManager.isActiveFor(2306)) try {
            view.findViewById(R.id.lblPaymentType).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        // Limited mode
        if (LicenseManager.getInstance().isType(66)) {
            // Create a service client
            ExchangeClient client = new ExchangeClient(getContext(), CompanyNames.safeName(documentRepository.getDatabaseName()), false);

            // Copy realization parameters
            document.realType = client.realizationType;
            document.realDays = client.realizationDays;
            document.addressId = client.addressId;
        }

        // Check if photo header is enabled
        if (configStore.getPhotoHeaderTypes().contains(document.docType)) {
            // Get photo image view as optional component
            photoView = (ImageView) view.findViewById(R.id.image);
        }

        // Load a photo, if present
        photoManager.loadInto(photoView);

        // From here on, each bit of fieldFlags unlocks one control: 0x800 primary name, 0x200
        // payer, 0x400 buyer, 0x80 trade conditions, 0x100 calculation, 1 price level, 0x20
        // discount, 2 payment type, 4 payment term and its button, 8 realization type, 0x10
        // realization term and its button, 0x1000 delivery address, 0x40 custom client switch.
        if (primaryEntityNameView != null) {
            // For a placeholder client, clientId holds the custom name wrapped in one extra
            // character on each side, which substring strips. Example: a 7-character id shows its
            // middle 5 characters. The id must be at least 2 characters long.
            if (document.hasMarkedClientId()) {
                // Show custom client name in a view
                if (!TextUtils.isEmpty(document.clientId)) {
                    // Cut both surrounding characters
                    primaryEntityNameView.setText(document.clientId.substring(1, document.clientId.length() - 1));
                }
            } else {
                // Get contractor and show his name or code according to the settings
                BaseParcelable contractor = documentController.getContractor();
                if (contractor != null) {
                    primaryEntityNameView.setText(contractor.getDisplayName(entityCodesShown));
                    // Save entity name
                    if ((fieldFlags & 0x800) == 0x800) {
                        loadEntityName(contractor, configStore.getClientTagField(), document.rowId);
                    }
                }
            }

            if ((fieldFlags & 0x800) != 0x800) {
                ViewUtils.setEditable(primaryEntityNameView, false);
            }
        }

        if (secondaryEntityNameView != null) {
            // Get payer and show his name or code
            BaseParcelable payer = documentController.getPayer();
            if (payer != null) {
                secondaryEntityNameView.setText(payer.getDisplayName(entityCodesShown));
                // Save entity name
                if ((fieldFlags & 0x200) == 0x200) {
                    loadEntityName(payer, configStore.getPayerTagField(), document.rowId);
                }
            }

            if ((fieldFlags & 0x200) != 0x200) {
                ViewUtils.setEditable(secondaryEntityNameView, false);
            }
        }

        if (tertiaryEntityNameView != null) {
            // Get buyer and show his name or code
            BaseParcelable buyer = documentController.getBuyer();
            if (buyer != null) {
                tertiaryEntityNameView.setText(buyer.getDisplayName(entityCodesShown));
                // Save entity name
                if ((fieldFlags & 0x400) == 0x400) {
                    loadEntityName(buyer, configStore.getBuyerTagField(), document.rowId);
                }
            }

            if ((fieldFlags & 0x400) != 0x400) {
                ViewUtils.setEditable(tertiaryEntityNameView, false);
            }
        }

        // The selected position is used directly as document.wholesaleFlag, and onItemSelected
        // writes the position back as property 7. Each array must therefore list its entries in
        // flag order. 0, 1 and 2 are paired with contractor, payer and buyer in onActivityResult.
        if (tradeConditionsSpinner != null) {
            final int conditionEntriesId;
            switch (document.docType) {
                case DZ:
                case PO:
                    conditionEntriesId = R.array.header_condition_entities_b;
                    break;

                case ZD:
                    conditionEntriesId = R.array.header_condition_entities_c;
                    break;

                // All other documents
                default:
                    conditionEntriesId = R.array.header_condition_entities_a;
                    break;
            }
            // Get conditions list
            ChoiceListAdapter<CharSequence> adapter = ChoiceListAdapter.createFromResource(getContext(), conditionEntriesId, R.layout.spinner_item);
            // Set dropdown view
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Link adapter to the spinner
            tradeConditionsSpinner.setAdapter(adapter);

            // Initialize condition flag by document value
            tradeConditionsSpinner.setSelection(document.wholesaleFlag);
            // Set enabled state according to permissions
            tradeConditionsSpinner.setEnabled((fieldFlags & 0x80) == 0x80);
        }

        // Position 1 means the document is calculated without VAT and 0 means with VAT.
        // onItemSelected maps it back with position == 1. Types with a permanent calculation type
        // keep the spinner disabled.
        if (calculationSpinner != null) {
            // Get calculation types
            ChoiceListAdapter<CharSequence> adapter = ChoiceListAdapter.createFromResource(getContext(), R.array.header_calculation_entities, R.layout.spinner_item);
            // Set dropdown view
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Link adapter to the spinner
            calculationSpinner.setAdapter(adapter);

            // Initialize calculation by document value
            calculationSpinner.setSelection(document.withoutVat ? 1 : 0);
            // Set enabled state according to permissions
            calculationSpinner.setEnabled((fieldFlags & 0x100) == 0x100
                    && !document.docType.hasPermanentCalculationType());
        }

        if (priceNumberSpinner != null) {
            // Get price levels from the repository and create an adapter for them
            ArrayList<PriceLevel> prices = documentRepository.getPriceLevels();
            CurrencyAdapter adapter = new CurrencyAdapter(R.layout.spinner_item, prices);
            // Set dropdown view
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Associate price levels with view
            priceNumberSpinner.setAdapter(adapter);
            priceNumberSpinner.setEnabled((fieldFlags & 1) == 1);

            // Initialize price number by document value
            int size = prices.size();
            // Price levels are matched by PriceLevel.index, not by list position. With no match
            // the spinner keeps its default selection.
            for (int i = 0; i < size; i++) {
                if (prices.get(i).index == document.numberPrice) {
                    priceNumberSpinner.setSelection(i);
                    break;
                }
            }
        }

        if (discountEdit != null) {
            // Add formatting watcher
            discountEdit.addTextChangedListener(new DecimalRangeWatcher(Double.NEGATIVE_INFINITY, 95.0));
            // Set a filter
            ViewUtils.addFilter(discountEdit, DigitsFilter.SIGNED_DECIMAL);
            // Initialize edit control mask
            discountEdit.setTransformationMethod(numberMask);

            // Put discount value to the corresponding field
            discountEdit.setText(numberFormatter.formatNumber(document.discount, -1));
            // Set enabled state according to permissions
            if ((fieldFlags & 0x20) != 0x20) {
                ViewUtils.setEditable(discountEdit, false);
            }
        }

        if (paymentTypeSpinner != null) {
            // Get working payment types - normal or cash
            ArrayList<PaymentType> paymentTypes = configStore.getPaymentTypes();
            if (document.docType.isCashType()) {
                paymentTypes = configStore.getCashPaymentTypes();
            }

            // Create an adapter for the payment types
            SpinnerAdapter adapter = new SpinnerAdapter(paymentTypes);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Associate payment types with the spinner
            paymentTypeSpinner.setAdapter(adapter);
            paymentTypeSpinner.setEnabled((fieldFlags & 2) == 2);

            // Initialize payment type by document value
            paymentTypeSpinner.setSelection(paymentTypes.indexOf(document.paymentType));

            // Special case: check the control option for receipt
            if (configStore.isForceCashPaymentReceipt() && document.docType == DocumentType.PR) {
                paymentTypeSpinner.setSelection(paymentTypes.indexOf(PaymentType.G));
                paymentTypeSpinner.setEnabled(false);
                // Set value right in the document to persist it when needed
                document.paymentType = PaymentType.G;
            }
        }

        if (paymentTermEdit != null) {
            // Create special watcher
            DecimalRangeWatcher watcher = new DecimalRangeWatcher(documentController.getMaxQuantity());
            // Add watcher to the control
            paymentTermEdit.addTextChangedListener(watcher);
            // Save reference to watcher in tag
            paymentTermEdit.setTag(watcher);
            // Initialize payment due date by document value
            paymentTermEdit.setText(numberFormatter.format("%d", document.paymentDays));
            // Set enabled state according to permissions
            if ((fieldFlags & 4) != 4) {
                ViewUtils.setEditable(paymentTermEdit, false);
                if (paymentTermButton != null) {
                    paymentTermButton.setEnabled(false);
                }
            }

            // Special case: receipt and zero payment days
            if (configStore.isForceCashPaymentReceipt() && document.docType == DocumentType.PR) {
                // Runs after the permission check, so forced receipts end with zero days and
                // locked controls whatever fieldFlags allow.
                paymentTermEdit.setText("0");
                paymentTermEdit.setEnabled(false);
                paymentTermButton.setEnabled(false);
                document.paymentDays = 0;
            }
        }

        if (realizationTypeSpinner != null) {
            // Get realization types and create an adapter for them
            ArrayList<DocumentType> realizationTypes = configStore.getRealizationTypes();
            DocumentTypeAdapter adapter = new DocumentTypeAdapter(R.layout.spinner_item, realizationTypes);
            // Set dropdown view
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Link adapter and spinner
            realizationTypeSpinner.setAdapter(adapter);
            realizationTypeSpinner.setEnabled((fieldFlags & 8) == 8);

            // Initialize realization type by document value
            if (document.realType != null) {
                // indexOf returns -1 when the document's realization type is not configured. With
                // no type set, the first configured entry is chosen.
                realizationTypeSpinner.setSelection(realizationTypes.indexOf(document.realType));
            } else if (!realizationTypes.isEmpty()) {
                // Initialize with first value
                realizationTypeSpinner.setSelection(0);
            }
        }

        // Realization, delivery and return edits all show document.realDays and all write property
        // 14 in afterTextChanged, so they are views of one value. onChanged(14) rewrites only
        // realizationTermEdit.
        if (realizationTermEdit != null) {
            // Attach a watcher with maximum value of 999 to the control
            realizationTermEdit.addTextChangedListener(new DecimalRangeWatcher(999.0));
            // Initialize realization days by document value
            realizationTermEdit.setText(numberFormatter.format("%d", document.realDays));
            // Set enabled state according to permissions
            if ((fieldFlags & 0x10) != 0x10) {
                ViewUtils.setEditable(realizationTermEdit, false);
                if (realizationTermCalendarButton != null) {
                    realizationTermCalendarButton.setEnabled(false);
                }
            }
        }

        if (deliveryTermEdit != null) {
            // Attach a watcher with maximum value of 999 to the control
            deliveryTermEdit.addTextChangedListener(new DecimalRangeWatcher(999.0));
            // Initialize realization days by document value
            deliveryTermEdit.setText(numberFormatter.format("%d", document.realDays));
        }

        if (deliveryAddressSpinner != null) {
            ArrayList<Address2> addresses;
            // Get addresses of the document client
            if (document.clientId != null) {
                addresses = documentRepository.getAddressesForClient(document.clientId);
            } else {
                addresses = new ArrayList<>(1);
                addresses.add(null);
            }

            // Create an adapter for addresses
            DeliveryAddressAdapter adapter = new DeliveryAddressAdapter(R.layout.spinner_item, addresses);
            // Set dropdown view
            adapter.setDropDownViewResource(R.layout.spinner_multi_dropdown_item);
            // Link an adapter to the spinner
            deliveryAddressSpinner.setAdapter(adapter);

            // Restore address ID only when created, not restored
            if (savedInstanceState == null) {
                // Initialize delivery address by document value
                int size = addresses.size();
                // Runs only on first creation. On recreation the spinner keeps the selection
                // restored with the view state.
                for (int i = 0; i < size; i++) {
                    Address2 item = addresses.get(i);
                    if (TextUtils.equals((item != null ? item.id : null), document.addressId)) {
                        deliveryAddressSpinner.setSelection(i);
                        break;
                    }
                }
            }

            // Without bit 0x1000 the address spinner stays visible but disabled.
            if ((fieldFlags & 0x1000) != 0x1000) {
                deliveryAddressSpinner.setEnabled(false);
            }
        }

        if (returnTermEdit != null) {
            // Attach a watcher with maximum value of 999 to the control
            returnTermEdit.addTextChangedListener(new DecimalRangeWatcher(999.0));
            // Initialize realization days by document value
            returnTermEdit.setText(numberFormatter.format("%d", document.realDays));
        }

        if (cashEdit != null) {
            // Set a filter
            ViewUtils.addFilter(cashEdit, DigitsFilter.SIGNED_DECIMAL);
            // Initialize edit control mask
            cashEdit.setTransformationMethod(numberMask);

            // A zero amount leaves the field empty instead of showing 0.
            if (document.grossAmount != 0.0) {
                // Put settlement value to the corresponding field
                cashEdit.setText(numberFormatter.formatNumber(document.grossAmount, -1));
            }
        }

        // The listener is attached before the switch is set from the document. For a placeholder
        // client, setChecked(true) then runs onCheckedChanged, which turns primaryEntityNameView
        // into a text input. That requires every layout with swCustomClient to also contain
        // txtPrimaryEntityName.
        if (customClientSwitch != null) {
            // Set state according to permissions
            customClientSwitch.setEnabled((fieldFlags & 0x40) == 0x40);
            // Assign self as change listener
            customClientSwitch.setOnCheckedChangeListener(this);
            // Initialize value by document value
            customClientSwitch.setChecked(document.hasMarkedClientId());
        }

        if (paymentTitleEdit != null) {
            // Initialize value by document value
            ArrayList<Settlement> settlements = document.getCashPayments();
            if (settlements != null && !settlements.isEmpty()) {
                paymentTitleEdit.setText(settlements.get(0).label);
            }
        }

        if (visitsSpinner != null) {
            // Create an adapter with visit codes
            ArrayList<VisitCode> visitCodes = documentRepository.getVisitCodes();
            ChoiceListAdapter<VisitCode> adapter = new ChoiceListAdapter<>(R.layout.spinner_item, visitCodes);
            // Set dropdown layout
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Link adapter to the spinner
            visitsSpinner.setAdapter(adapter);

            // Restore value only on new instances
            if (savedInstanceState == null) {
                // Select the document's visit code
                int size = visitCodes.size();
                for (int i = 0; i < size; i++) {
                    if (TextUtils.equals(visitCodes.get(i).code, document.dealerCode)) {
                        visitsSpinner.setSelection(i);
                        break;
                    }
                }
            }
        } else try {
            view.findViewById(R.id.lblVisit).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        // The spinner still exists in the layout when visits are not bound, so it is hidden by id.
        if (visitsSpinner == null) try {
            view.findViewById(R.id.cmbVisits).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        // Mileage accepts unsigned decimals up to 999999.9. The fields stay visible only when
        // mileage control is 1 or 2.
        if (mileageEdit != null) {
            // Set up watcher for incoming values
            mileageEdit.addTextChangedListener(new DecimalRangeWatcher(999999.9));
            // Set a filter
            ViewUtils.addFilter(mileageEdit, DigitsFilter.DECIMAL);
            mileageEdit.setTransformationMethod(numberMask);
            // Initialize mileage by document value
            mileageEdit.setText(numberFormatter.formatNumber(document.quantity, -1));

            // Check if mileage is shown
            int control = configStore.getMileageControl();
            // Mileage control values other than 1 and 2 hide both the label and the edit.
            if (control != 1 && control != 2) {
                // Hide mileage fields
                view.findViewById(R.id.lblMileage).setVisibility(View.GONE);
                mileageEdit.setVisibility(View.GONE);
            }
        }

        // Limited mode (license type 66) hides or locks fields without null checks. Every layout
        // used in this mode must contain all of these views.
        if (LicenseManager.getInstance().getLicenseType() == 66) {
            // Disable payment type
            paymentTypeSpinner.setEnabled(false);

            // Disable payment term
            paymentTermEdit.setEnabled(false);
            paymentTermButton.setVisibility(View.GONE);

            // Hide entity names
            view.findViewById(R.id.lblPrimaryEntityName).setVisibility(View.GONE);
            primaryEntityNameView.setVisibility(View.GONE);
            view.findViewById(R.id.lblSecondaryEntityName).setVisibility(View.GONE);
            secondaryEntityNameView.setVisibility(View.GONE);
            view.findViewById(R.id.lblTertiaryEntityName).setVisibility(View.GONE);
            tertiaryEntityNameView.setVisibility(View.GONE);

            // Disable discount
            discountEdit.setEnabled(false);

            // Hide mileage fields
            view.findViewById(R.id.lblMileage).setVisibility(View.GONE);
            mileageEdit.setVisibility(View.GONE);

            // Hide trading conditions
            view.findViewById(R.id.lblTradeConditions).setVisibility(View.GONE);
            tradeConditionsSpinner.setVisibility(View.GONE);

            // Hide VAT calculation
            view.findViewById(R.id.lblCalculation).setVisibility(View.GONE);
            calculationSpinner.setVisibility(View.GONE);

            // Disable price group
            priceNumberSpinner.setEnabled(false);
        } else if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
            // Hide components for documents with a status code
            // Payment type
            try {
                // Reached outside limited mode when statusCode is non-null and >= 0; a null status
                // counts as -1. Each hide has its own try so a view or label missing from this
                // layout skips only that step.
                paymentTypeSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblPaymentType).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Payment term
            try {
                paymentTermEdit.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                paymentTermButton.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblPaymentTerm).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Hide discount
            try {
                discountEdit.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblDiscount).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Hide mileage fields
            try {
                mileageEdit.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblMileage).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Hide trading conditions
            try {
                tradeConditionsSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblTradeConditions).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Hide VAT calculation
            try {
                calculationSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblCalculation).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Hide price group
            try {
                priceNumberSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblPriceNumber).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            // Hide delivery data
            try {
                deliveryAddressSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblDeliveryAddress).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            // Return
            try {
                returnTermEdit.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblReturnTerm).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            // Visits
            try {
                visitsSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblVisit).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            // Realization
            try {
                realizationTypeSpinner.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblRealizationType).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                realizationTermEdit.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                realizationTermCalendarButton.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
            try {
                view.findViewById(R.id.lblRealizationTerm).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
        }

        // Done processing
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the subscription made in onCreate.
        documentController.removeObserver(this);
    }

    /**
     * Detaches everything attached in onViewStateRestored or onCheckedChanged and nulls the view fields. The null
     * checks in onChanged and the other handlers depend on this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (primaryEntityNameView != null) {
            primaryEntityNameView.setOnTouchListener(null);
            primaryEntityNameView.setOnClickListener(null);
            primaryEntityNameView.removeTextChangedListener(this);
            primaryEntityNameView = null;
        }
        if (secondaryEntityNameView != null) {
            secondaryEntityNameView.setOnTouchListener(null);
            secondaryEntityNameView.setOnClickListener(null);
            secondaryEntityNameView = null;
        }
        if (tertiaryEntityNameView != null) {
            tertiaryEntityNameView.setOnTouchListener(null);
            tertiaryEntityNameView.setOnClickListener(null);
            tertiaryEntityNameView = null;
        }

        if (tradeConditionsSpinner != null) {
            tradeConditionsSpinner.setOnItemSelectedListener(null);
            tradeConditionsSpinner = null;
        }
        if (calculationSpinner != null) {
            calculationSpinner.setOnItemSelectedListener(null);
            calculationSpinner = null;
        }
        if (priceNumberSpinner != null) {
            priceNumberSpinner.setOnItemSelectedListener(null);
            priceNumberSpinner = null;
        }

        if (discountEdit != null) {
            discountEdit.removeTextChangedListener(this);
            discountEdit = null;
        }

        if (paymentTypeSpinner != null) {
            paymentTypeSpinner.setOnItemSelectedListener(null);
            paymentTypeSpinner = null;
        }

        if (paymentTermEdit != null) {
            paymentTermEdit.removeTextChangedListener(this);
            paymentTermEdit = null;
        }
        if (paymentTermButton != null) {
            paymentTermButton.setOnClickListener(null);
            paymentTermButton = null;
        }

        if (realizationTypeSpinner != null) {
            realizationTypeSpinner.setOnItemSelectedListener(null);
            realizationTypeSpinner = null;
        }

        if (realizationTermEdit != null) {
            realizationTermEdit.removeTextChangedListener(this);
            realizationTermEdit = null;
        }
        if (realizationTermCalendarButton != null) {
            realizationTermCalendarButton.setOnClickListener(null);
            realizationTermCalendarButton = null;
        }

        if (deliveryTermEdit != null) {
            deliveryTermEdit.removeTextChangedListener(this);
            deliveryTermEdit = null;
        }
        if (deliveryTermCalendarButton != null) {
            deliveryTermCalendarButton.setOnClickListener(null);
            deliveryTermCalendarButton = null;
        }
        if (deliveryAddressSpinner != null) {
            deliveryAddressSpinner.setOnItemSelectedListener(null);
            deliveryAddressSpinner = null;
        }
        if (returnTermEdit != null) {
            returnTermEdit.removeTextChangedListener(this);
            returnTermEdit = null;
        }
        if (returnTermCalendarButton != null) {
            returnTermCalendarButton.setOnClickListener(null);
            returnTermCalendarButton = null;
        }
        if (cashEdit != null) {
            cashEdit.removeTextChangedListener(this);
            cashEdit = null;
        }
        if (customClientSwitch != null) {
            customClientSwitch.setOnCheckedChangeListener(null);
            customClientSwitch = null;
        }
        if (paymentTitleEdit != null) {
            paymentTitleEdit.removeTextChangedListener(this);
            paymentTitleEdit = null;
        }
        if (visitsSpinner != null) {
            visitsSpinner.setOnItemSelectedListener(null);
            visitsSpinner = null;
        }
        if (mileageEdit != null) {
            mileageEdit.removeTextChangedListener(this);
            mileageEdit = null;
        }
        if (photoView != null) {
            photoView.setOnClickListener(null);
            photoView = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing here
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!getUserVisibleHint()) {
            return;
        }

        // Define the field required to update
        View field = ViewUtils.findEditedView(getView(), s);
        // Editables not owned by one of this fragment's views, such as changes made by a
        // formatting watcher, are ignored.
        if (field == null) {
            // Just ignore changes of formatting watcher
            return;
        }

        // Edit-to-property ids used with setProperty: 10 discount, 12 payment days, 14 realization
        // days, 16 custom client name, 17 payment title, 18 mileage. onChanged receives the
        // same ids back, so both switches must stay aligned.
        switch (field.getId()) {
            case R.id.txtDiscount:
                documentController.setProperty(10, Values.toDouble(s));
                break;
            case R.id.txtPaymentTerm:
                documentController.setProperty(12, Values.toInt(s));
                break;
            case R.id.txtDeliveryTerm:
            case R.id.txtRealizationTerm:
            case R.id.txtReturnTerm:
                documentController.setProperty(14, Values.toInt(s));
                break;
            case R.id.txtCash:
                documentController.setSettlementAmount(Values.toDouble(s));
                break;
            case R.id.txtPrimaryEntityName:
                // Text in the primary name view is stored as the custom client name only while the
                // switch is checked.
                if (customClientSwitch != null && customClientSwitch.isChecked()) {
                    documentController.setProperty(16, s.toString());
                }
                break;
            case R.id.txtPaymentTitle:
                String title = s.toString();
                // Cut control characters
                title = title.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
                documentController.setProperty(17, title);
                break;
            case R.id.txtMileage:
                documentController.setProperty(18, Values.toDouble(s));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean checked;

        switch (item.getItemId()) {
            case R.id.menu_item_change_type:
                openTypeChange();
                return true;

            case R.id.menu_item_collective_invoice:
                openCollectiveInvoice();
                return true;

            case R.id.menu_item_entity_codes:
                // The checked state is inverted by hand, because a checkable menu item does not
                // toggle itself when tapped.
                checked = !item.isChecked();
                // Toggle the checkbox
                item.setChecked(checked);
                // Apply entity codes switch
                setEntityCodesShown(checked);
                return true;

            case R.id.menu_item_photo_camera:
                if (!LicenseManager.getInstance().hasFeature(262144)) {
                    Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                photoManager.startCamera();
                return true;

            case R.id.menu_item_photo_gallery:
                if (!LicenseManager.getInstance().hasFeature(262144)) {
                    Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
                    return true;
                }
                photoManager.pickFromGallery();
                return true;

            case R.id.menu_item_remove:
                // No arguments are needed; configureDialog sets the title, message and buttons by
                // tag.
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.show(getChildFragmentManager(), "dialog:photoRemove");
                return true;

            // setSuspended changes document.flags directly, so no onChanged follows this
            // toggle.
            case R.id.menu_item_suspend:
                // Get new value from inverted checked state
                checked = !item.isChecked();
                // Toggle the checkbox
                item.setChecked(checked);
                // Queue value to the document
                setSuspended(checked);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onChanged(int field) {
        // Prevent changes on the view without content
        if (isDetached()) {
            return;
        }

        // Property ids sent back by the controller: 1 id, 2 type, 4 contractor, 5 payer, 6 buyer,
        // 7 trade conditions, 8 calculation, 9 price level, 10 discount, 11 payment type, 12
        // payment days, 13 realization type, 14 realization days. Views may already be null after
        // onDestroyView, hence the per-case null checks.
        switch (field) {
            case 1:
                // Put document id to corresponding field
                documentIdView.setText(document.id);
                break;
            case 2:
                // Document type changed: put updated values
                documentTypeView.setText(document.docType.getName(getResources()));

                // Mirrors the visibility rule applied in onCreateView, since the new type may be virtual or
                // not.
                if (document.docType.isVirtual()) {
                    // Hide document identifier
                    documentIdView.setVisibility(View.GONE);
                } else {
                    // Show document identifier
                    documentIdView.setVisibility(View.VISIBLE);
                }

                // Change state according to new type
                if (calculationSpinner != null) {
                    calculationSpinner.setEnabled((fieldFlags & 0x100) == 0x100
                            && !document.docType.hasPermanentCalculationType());
                }

                // Show notice
                Snackbar.make(documentTypeView, R.string.toast_document_type_changed, Snackbar.LENGTH_SHORT).show();
                break;
            case 4:
                // Contractor changed
                BaseParcelable contractor = documentController.getContractor();
                if (primaryEntityNameView != null) {
                    primaryEntityNameView.setText((contractor != null ? contractor.getDisplayName(entityCodesShown) : null));
                    // Save entity name
                    loadEntityName(contractor, configStore.getClientTagField(), 0L);
                }

                // Change the payment days limits
                if (paymentTermEdit != null) {
                    ((DecimalRangeWatcher) paymentTermEdit.getTag()).setRange(0.0, documentController.getMaxQuantity());
                }

                // A new contractor brings a new address list, and the first entry is selected. The
                // price range below is re-read after every entity or condition change.
                if (deliveryAddressSpinner != null) {
                    ArrayList<Address2> addresses = documentRepository.getAddressesForClient(document.clientId);
                    ((DeliveryAddressAdapter) deliveryAddressSpinner.getAdapter()).setItems(addresses);

                    // Set first item as selected
                    deliveryAddressSpinner.setSelection(0);
                }
                break;
            case 5:
                // Payer changed
                BaseParcelable payer = documentController.getPayer();
                // Put name or code to corresponding field
                if (secondaryEntityNameView != null) {
                    secondaryEntityNameView.setText((payer != null ? payer.getDisplayName(entityCodesShown) : null));
                    // Save entity name
                    loadEntityName(payer, configStore.getPayerTagField(), 0L);
                }

                // Change the payment days limits
                if (paymentTermEdit != null) {
                    ((DecimalRangeWatcher) paymentTermEdit.getTag()).setRange(0.0, documentController.getMaxQuantity());
                }
                break;
            case 6:
                // Buyer changed
                BaseParcelable buyer = documentController.getBuyer();
                // Put name or code to corresponding field
                if (tertiaryEntityNameView != null) {
                    tertiaryEntityNameView.setText((buyer != null ? buyer.getDisplayName(entityCodesShown) : null));
                    // Save entity name
                    loadEntityName(buyer, configStore.getBuyerTagField(), 0L);
                }

                // Change the payment days limits
                if (paymentTermEdit != null) {
                    ((DecimalRangeWatcher) paymentTermEdit.getTag()).setRange(0.0, documentController.getMaxQuantity());
                }
                break;
            case 7:
                // Trade conditions changed
                if (tradeConditionsSpinner == null) {
                    break;
                }
                // Check if item is correct
                int index = tradeConditionsSpinner.getSelectedItemPosition();
                if (index != document.wholesaleFlag) {
                    tradeConditionsSpinner.setSelection(document.wholesaleFlag);
                }
                // Change the payment days limits
                if (paymentTermEdit != null) {
                    ((DecimalRangeWatcher) paymentTermEdit.getTag()).setRange(0.0, documentController.getMaxQuantity());
                }
                break;
            case 8:
                // Calculation changed
                if (calculationSpinner == null) {
                    break;
                }
                // Select calculation according to the document
                index = document.withoutVat ? 1 : 0;
                if (calculationSpinner.getSelectedItemPosition() != index) {
                    calculationSpinner.setSelection(index);
                }
                break;
            case 9:
                // Price number changed
                if (priceNumberSpinner == null) {
                    break;
                }
                // Select first item with corresponding index
                PriceLevel level = (PriceLevel) priceNumberSpinner.getSelectedItem();
                // Spinners may report their initial selection after load. Matching the stored
                // index avoids re-selecting the same level.
                if ((level != null && level.index == document.numberPrice)) {
                    // Nothing to change: some view events come just after load
                    break;
                }
                int count = priceNumberSpinner.getCount();
                for (index = 0; index < count; index++) {
                    if (((PriceLevel) priceNumberSpinner.getItemAtPosition(index)).index == document.numberPrice) {
                        priceNumberSpinner.setSelection(index);
                        break;
                    }
                }
                break;
            case 10:
                // Discount changed
                if (discountEdit == null) {
                    break;
                }
                // Check value has changed
                double enteredDiscount = Values.toDouble(discountEdit.getText());
                double documentDiscount = document.discount;
                // Equality check that breaks an update loop. Writing the field fires
                // afterTextChanged, which calls setProperty(10) and leads back here. Once the text
                // parses to the stored value the cycle stops. Example: typing "5" stores 5.0 and
                // stops here. If the document holds a different value than the one typed, the text
                // is rewritten to the document's value instead.
                if (documentDiscount == enteredDiscount) {
                    // Nothing to change: some view events come just after load
                    break;
                }

                // Put updated to value to the controll
                discountEdit.setText(numberFormatter.formatNumber(documentDiscount, -1));
                // Preserve the cursor
                if (discountEdit.hasFocus()) {
                    // Selecting all after the rewrite lets the next keystroke replace the
                    // corrected value.
                    discountEdit.selectAll();
                }
                break;
            case 11:
                // Payment type changed
                if (paymentTypeSpinner == null) {
                    break;
                }
                // Get selected payment type as it is
                PaymentType type = (PaymentType) paymentTypeSpinner.getSelectedItem();
                // Select the document's payment type if it has changed
                if (document.paymentType != type) {
                    // Find new value and select
                    count = paymentTypeSpinner.getCount();
                    for (index = 0; index < count; index++) {
                        if (paymentTypeSpinner.getItemAtPosition(index) == document.paymentType) {
                            paymentTypeSpinner.setSelection(index);
                            break;
                        }
                    }
                }
                break;
            case 12:
                // Payment days changed
                if (paymentTermEdit == null) {
                    break;
                }
                // Check value has changed
                int enteredPaymentTerm = Values.toInt(paymentTermEdit.getText());
                int documentPaymentTerm = document.paymentDays;
                if (documentPaymentTerm == enteredPaymentTerm) {
                    // Nothing to change: some view events come just after load
                    break;
                }

                // Put updated to value to the controll
                paymentTermEdit.setText(numberFormatter.format("%d", documentPaymentTerm));
                // Preserve the cursor
                if (paymentTermEdit.hasFocus()) {
                    paymentTermEdit.selectAll();
                }
                break;
            case 13:
                // Realization type changed
                if (realizationTypeSpinner == null) {
                    break;
                }
                // Get selected realization type as it is
                DocumentType realizationType = (DocumentType) realizationTypeSpinner.getSelectedItem();
                // Select the document's realization type if it has changed
                if (document.realType != realizationType) {
                    // Find new value and select
                    count = realizationTypeSpinner.getCount();
                    for (index = 0; index < count; index++) {
                        if (realizationTypeSpinner.getItemAtPosition(index) == document.realType) {
                            realizationTypeSpinner.setSelection(index);
                            break;
                        }
                    }
                }
                break;
            case 14:
                // Realization days changed
                if (realizationTermEdit == null) {
                    break;
                }
                // Check value has changed
                int enteredRealizationTerm = Values.toInt(realizationTermEdit.getText());
                int documentRealizationTerm = document.realDays;
                if (documentRealizationTerm == enteredRealizationTerm) {
                    // Nothing to change: some view events come just after load
                    break;
                }

                // Put updated to value to the controll
                realizationTermEdit.setText(numberFormatter.format("%d", documentRealizationTerm));
                // Preserve the cursor
                if (realizationTermEdit.hasFocus()) {
                    realizationTermEdit.selectAll();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing here
    }

    /**
     * A null status code counts as -1, so collective invoice and type change are offered only
     * without a status. Type change stays disabled once modifiedDate is set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Show the item for an invoice without a status code
        menu.findItem(R.id.menu_item_collective_invoice)
                .setVisible((document.docType == DocumentType.FK && Values.firstNonNull(document.statusCode, -1).intValue() < 0));
        // Type change only for changeable types without a status code
        menu.findItem(R.id.menu_item_change_type)
                .setEnabled(document.modifiedDate == null)
                .setVisible((document.docType.isChangableType() && Values.firstNonNull(document.statusCode, -1).intValue() < 0));
        // Hide entity codes item in limited mode
        menu.findItem(R.id.menu_item_entity_codes)
                .setChecked(entityCodesShown)
                .setVisible(LicenseManager.getInstance().getLicenseType() != 66);
        // Highlight the item according to suspension state
        menu.findItem(R.id.menu_item_suspend).setChecked(document.isDeleted());
        // Enable removal option depending on photo presence
        menu.findItem(R.id.menu_item_remove).setEnabled(photoManager.hasPhoto());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PhotoCapture handles its own permission requests; the rest go to super.
        if (!photoManager.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            // Pass response to super
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the photo state that the PhotoCapture constructor in onCreate reads back from
        // savedInstanceState.
        super.onSaveInstanceState(outState);

        // Keep the photo state
        photoManager.saveState(outState);
    }

    @Override
    public void onListItemClick(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
        switch (dialog.getTag()) {
            case "dialog:typeChange":
                // Must be read before setProperty(2, ...) below, which replaces document.docType.
                // After that call the document no longer reports ZA, so the order-conversion
                // branch would be skipped.
                boolean orderUpdate = document.docType == DocumentType.ZA;

                DocumentType newType = (DocumentType) parent.getItemAtPosition(position);

                // Dismiss dialog to block interactions if some transactions will occur
                dialog.dismiss();

                // Update document type
                documentController.setProperty(2, parent.getItemAtPosition(position));

                if (orderUpdate) {
                    // Force reload of data
                    documentController.loadDocument(0L);

                    // Perform conversion from the order
                    documentController.setProperty(23, parent.getItemAtPosition(position));

                    // Recalculate amounts
                    document.recalculateTotals(configStore);

                    documentController.setProperty(22, parent.getItemAtPosition(position));
                }

                // Log event
                Analytics.getInstance().logEvent("document_type_change", null);
                break;
            default:
                break;
        }
    }

    /**
     * Interaction listeners are attached here, after onCreateView has set every initial value. Spinner
     * events that still arrive after load are absorbed by the equality checks in onChanged.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Set listeners to handle clicks on the entity names
        if (primaryEntityNameView != null && !document.hasMarkedClientId()) {
            // For a placeholder client the name view is a text input, so no picker click is
            // attached.
            primaryEntityNameView.setOnClickListener(this);
            primaryEntityNameView.setOnLongClickListener(this);
            primaryEntityNameView.setOnTouchListener(this);
        }
        if (secondaryEntityNameView != null) {
            secondaryEntityNameView.setOnClickListener(this);
            secondaryEntityNameView.setOnLongClickListener(this);
            secondaryEntityNameView.setOnTouchListener(this);
        }
        if (tertiaryEntityNameView != null) {
            tertiaryEntityNameView.setOnClickListener(this);
            tertiaryEntityNameView.setOnLongClickListener(this);
            tertiaryEntityNameView.setOnTouchListener(this);
        }

        // Set interaction listeners
        if (tradeConditionsSpinner != null) {
            tradeConditionsSpinner.setOnItemSelectedListener(this);
        }
        if (calculationSpinner != null) {
            calculationSpinner.setOnItemSelectedListener(this);
        }
        if (priceNumberSpinner != null) {
            priceNumberSpinner.setOnItemSelectedListener(this);
        }
        if (discountEdit != null) {
            discountEdit.addTextChangedListener(this);
        }
        if (paymentTypeSpinner != null) {
            paymentTypeSpinner.setOnItemSelectedListener(this);
        }
        if (paymentTermEdit != null) {
            paymentTermEdit.addTextChangedListener(this);
        }
        if (paymentTermButton != null) {
            paymentTermButton.setOnClickListener(this);
        }
        if (realizationTypeSpinner != null) {
            realizationTypeSpinner.setOnItemSelectedListener(this);
        }
        if (realizationTermEdit != null) {
            realizationTermEdit.addTextChangedListener(this);
        }
        if (realizationTermCalendarButton != null) {
            realizationTermCalendarButton.setOnClickListener(this);
        }
        if (deliveryTermEdit != null) {
            deliveryTermEdit.addTextChangedListener(this);
        }
        if (deliveryTermCalendarButton != null) {
            deliveryTermCalendarButton.setOnClickListener(this);
        }
        if (deliveryAddressSpinner != null) {
            deliveryAddressSpinner.setOnItemSelectedListener(this);
        }
        if (returnTermEdit != null) {
            returnTermEdit.addTextChangedListener(this);
        }
        if (returnTermCalendarButton != null) {
            returnTermCalendarButton.setOnClickListener(this);
        }
        if (cashEdit != null) {
            cashEdit.addTextChangedListener(this);
        }
        if (paymentTitleEdit != null) {
            paymentTitleEdit.addTextChangedListener(this);
        }
        if (visitsSpinner != null) {
            visitsSpinner.setOnItemSelectedListener(this);
        }
        if (mileageEdit != null) {
            mileageEdit.addTextChangedListener(this);
        }
        if (photoView != null) {
            photoView.setOnClickListener(this);
        }
    }

    @Override
    public void configureDialog(android.support.v4.app.DialogFragment dialog) {
        // Dialogs are configured from their arguments bundle each time they are shown. The
        // arguments set at creation must carry everything needed here, including the date bounds,
        // type list and document references.
        switch (dialog.getTag()) {
            case "dialog:paymentDate":
            case "dialog:realizationDate":
            case "dialog:deliveryDate":
            case "dialog:returnDate":
                Bundle arguments = dialog.getArguments();
                Date date = (Date) arguments.getSerializable("date");
                Date min = (Date) arguments.getSerializable("minDate");
                Date max = (Date) arguments.getSerializable("maxDate");

                final DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
                datePickerDialog.setTitle(R.string.title_select_date);
                datePickerDialog.setDate(date);
                datePickerDialog.setMinDate(min);
                datePickerDialog.setMaxDate(max);
                datePickerDialog.setCanceledOnTouchOutside(true);
                datePickerDialog.setListener(this);
                break;

            case "dialog:typeChange":
                Bundle args = dialog.getArguments();
                ArrayList<DocumentType> types = (ArrayList<DocumentType>) args.getSerializable("types");

                final DocumentTypeAdapter adapter = new DocumentTypeAdapter(R.layout.listitem_single, types, true);
                final ListDialog typeDialog = (ListDialog) dialog;
                typeDialog.setTitle(R.string.title_select_doc_type);
                typeDialog.setCanceledOnTouchOutside(true);
                typeDialog.setListener(this);
                typeDialog.setAdapter(adapter);
                break;

            case "dialog:documentMerge":
                // Retrieve document references
                Bundle options = dialog.getArguments();
                ArrayList<DocumentEntry> linkedDocs = options.getParcelableArrayList("references");

                // Create an adapter for the view
                CheckboxListAdapter listAdapter = new CheckboxListAdapter(R.layout.listitem_single_checkbox, linkedDocs);

                ListDialog mergeDialog = (ListDialog) dialog;
                mergeDialog.setTitle(R.string.title_select_documents);
                mergeDialog.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // Pre-checks the documents already linked to this invoice.
                mergeDialog.setCheckedIds(document.linkedIds);
                mergeDialog.setCanceledOnTouchOutside(true);
                mergeDialog.setListener(this);
                mergeDialog.setAdapter(listAdapter);
                break;

            case "dialog:photoRemove":
                ConfirmDialog photoRemoveDialog = (ConfirmDialog) dialog;
                photoRemoveDialog.setTitle(R.string.title_question);
                photoRemoveDialog.setMessage(R.string.message_photo_removal);
                photoRemoveDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                photoRemoveDialog.setPositiveButton(R.string.button_yes);
                photoRemoveDialog.setNegativeButton(R.string.button_no);
                photoRemoveDialog.setCanceledOnTouchOutside(true);
                photoRemoveDialog.setListener(this);
                break;

            case "dialog:clientInfo":
                Bundle dataStorage = dialog.getArguments();
                String clientInfo = dataStorage.getString("extraInfo");

                ConfirmDialog clientInfoDialog = (ConfirmDialog) dialog;
                clientInfoDialog.setTitle(R.string.title_info);
                clientInfoDialog.setMessage(clientInfo);
                clientInfoDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                clientInfoDialog.setPositiveButton(R.string.button_ok);
                clientInfoDialog.setListener(this);
                clientInfoDialog.setCancelable(false);
                break;

            default:
                break;
        }

    }

    /**
     * The contractor is reset (-1) when switching in either direction, but only when isResumed() holds.
     * The call from onCreateView during setup can therefore run without touching the document.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.swCustomClient:
                // Reset the contractor when the fragment is added
                boolean hasDocument = isResumed();
                if (hasDocument) {
                    documentController.setContractorById(-1L);
                }
                if (isChecked) {
                    // Clear custom client name
                    if (hasDocument) {
                        documentController.setProperty(16, null);
                    }

                    // Make client name editable
                    primaryEntityNameView.setHint(R.string.hint_enter_name);
                    // setInputType gives the view a key listener so it becomes editable. The other
                    // branch removes it again with setKeyListener(null).
                    primaryEntityNameView.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    primaryEntityNameView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                    primaryEntityNameView.setEllipsize(TextUtils.TruncateAt.END);
                    primaryEntityNameView.setCursorVisible(true);
                    primaryEntityNameView.setFocusableInTouchMode(true);

                    // Unsubscribe from clicks, subscribe to text edits
                    primaryEntityNameView.addTextChangedListener(this);
                    primaryEntityNameView.setOnClickListener(null);
                } else {
                    primaryEntityNameView.setHint(R.string.hint_select_client);
                    primaryEntityNameView.setKeyListener(null);
                    primaryEntityNameView.setMovementMethod(null);
                    primaryEntityNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    primaryEntityNameView.setCursorVisible(false);
                    primaryEntityNameView.setFocusableInTouchMode(false);

                    // Unsubscribe form text edits, subscribe to clicks
                    primaryEntityNameView.removeTextChangedListener(this);
                    // Back to picker mode: text edits are ignored and a tap opens the recipient or
                    // warehouse picker again.
                    primaryEntityNameView.setOnClickListener(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogClosed(android.support.v4.app.DialogFragment dialog, int resultCode) {
        switch (dialog.getTag()) {
            case "dialog:paymentDate":
                if (resultCode != Activity.RESULT_OK) {
                    dialog.dismiss();
                    break;
                }
                DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
                Calendar selected = Calendar.getInstance();
                // Selected date
                selected.setTime(datePickerDialog.getDate());
                Calendar reference = datePickerDialog.getReferenceCalendar();
                // Close the dialog
                datePickerDialog.dismiss();

                // Days between the selected and the reference date
                int diff = CalendarUtils.daysBetween(selected, reference);

                // The day count from the reference date is written back as text. afterTextChanged
                // then stores it as property 12.
                paymentTermEdit.setTextKeepState(numberFormatter.format("%d", diff));
                break;

            case "dialog:realizationDate":
                if (resultCode != Activity.RESULT_OK) {
                    dialog.dismiss();
                    break;
                }
                DatePickerDialog realizationDatePickerDialog = (DatePickerDialog) dialog;
                // Selected date
                Calendar realizationSelected = Calendar.getInstance();
                realizationSelected.setTime(realizationDatePickerDialog.getDate());
                Calendar realizationReference = realizationDatePickerDialog.getReferenceCalendar();
                // Close the dialog
                realizationDatePickerDialog.dismiss();

                // Days between the selected and the reference date
                int realizationDiff = CalendarUtils.daysBetween(realizationSelected, realizationReference);

                realizationTermEdit.setTextKeepState(numberFormatter.format("%d", realizationDiff));
                break;

            case "dialog:deliveryDate":
                if (resultCode != Activity.RESULT_OK) {
                    dialog.dismiss();
                    break;
                }
                DatePickerDialog deliveryDatePickerDialog = (DatePickerDialog) dialog;
                // Selected date
                Calendar deliverySelected = Calendar.getInstance();
                deliverySelected.setTime(deliveryDatePickerDialog.getDate());
                Calendar deliveryReference = deliveryDatePickerDialog.getReferenceCalendar();
                // Close the dialog
                deliveryDatePickerDialog.dismiss();

                // Days between the selected and the reference date
                int deliveryDiff = CalendarUtils.daysBetween(deliverySelected, deliveryReference);

                deliveryTermEdit.setTextKeepState(numberFormatter.format("%d", deliveryDiff));
                break;

            case "dialog:returnDate":
                if (resultCode != Activity.RESULT_OK) {
                    dialog.dismiss();
                    break;
                }
                DatePickerDialog returnDatePickerDialog = (DatePickerDialog) dialog;
                // Selected date
                Calendar returnSelected = Calendar.getInstance();
                returnSelected.setTime(returnDatePickerDialog.getDate());
                Calendar returnReference = returnDatePickerDialog.getReferenceCalendar();
                // Close the dialog
                returnDatePickerDialog.dismiss();

                // Days between the selected and the reference date
                int returnDiff = CalendarUtils.daysBetween(returnSelected, returnReference);

                returnTermEdit.setTextKeepState(numberFormatter.format("%d", returnDiff));
                break;

            case "dialog:documentMerge":
                if (resultCode != Activity.RESULT_OK) {
                    dialog.dismiss();
                    break;
                }
                ListDialog mergeDialog = (ListDialog) dialog;
                long[] ids = mergeDialog.getCheckedIds();
                dialog.dismiss();

                // Check if merges are different
                if (!Arrays.equals(ids, document.linkedIds)) {
                    // replaceItems runs only when the checked set differs from document.linkedIds.
                    // Arrays.equals counts two nulls as equal, but a null and an empty array as
                    // different.
                    documentController.setLinkedDocuments(ids);

                    // Notify user about items merge
                    if (ids != null && ids.length > 0) {
                        // The count shown is the line count after the replacement.
                        int items = document.lineCount();
                        String text = getResources().getQuantityString(R.plurals.toast_item_stored, items, items);
                        Snackbar.make(documentTypeView, text, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(documentTypeView, R.string.toast_document_links_removed, Snackbar.LENGTH_SHORT).show();
                    }
                }
                break;

            case "dialog:photoRemove":
                if (resultCode != Activity.RESULT_OK) {
                    dialog.dismiss();
                    break;
                }
                // Hide the dialog
                dialog.dismiss();

                // Drop both image and file
                photoManager.clearPhoto(photoView);
                break;

            case "dialog:clientInfo":
                // Destroy the dialog
                dialog.dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing here
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bPaymentTerm:
                // Workaround for payment days update by button
                if (paymentTermEdit.isInTouchMode()) {
                    paymentTermEdit.requestFocus();
                }
                showDatePicker("dialog:paymentDate");
                break;
            case R.id.bRealizationTerm:
                // Workaround for realization days update by button
                if (realizationTermEdit.isInTouchMode()) {
                    realizationTermEdit.requestFocus();
                }
                showDatePicker("dialog:realizationDate");
                break;
            case R.id.bDeliveryTerm:
                // Workaround for delivery days update by button
                if (deliveryTermEdit.isInTouchMode()) {
                    deliveryTermEdit.requestFocus();
                }
                showDatePicker("dialog:deliveryDate");
                break;
            case R.id.bReturnTerm:
                // Workaround for return days update by button
                if (returnTermEdit.isInTouchMode()) {
                    returnTermEdit.requestFocus();
                }
                showDatePicker("dialog:returnDate");
                break;
            case R.id.txtPrimaryEntityName:
                // Open recipient or warehouse picker
                if (!document.docType.isWarehouseType()) {
                    // Warehouse types pick a warehouse in this slot; all other types pick a
                    // client.
                    openRecipientPicker();
                } else {
                    openWarehousePicker();
                }
                break;
            case R.id.txtSecondaryEntityName:
                // Open payer picker
                openPayerPicker();
                break;
            case R.id.txtTertiaryEntityName:
                // Open buyer picker
                openBuyerPicker();
                break;
            case R.id.image:
                // View the file
                photoManager.viewPhoto();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.txtPrimaryEntityName:
            case R.id.txtSecondaryEntityName:
            case R.id.txtTertiaryEntityName:
                // Allow text movements
                v.setSelected(true);
                return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.txtPrimaryEntityName:
            case R.id.txtSecondaryEntityName:
            case R.id.txtTertiaryEntityName:
                // The touch listener returns false so the click and long-click handlers still
                // receive the event.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Stop text movements
                        v.setSelected(false);
                        break;
                }
        }

        // Tap handlers must still pick the event
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner-to-property ids: 7 trade conditions (position = wholesaleFlag), 8 without-VAT
        // flag, 9 price level index, 11 payment type, 13 realization type, 15 delivery address, 20
        // visit code.
        switch (parent.getId()) {
            case R.id.cmbTradeConditions:
                documentController.setProperty(7, position);
                break;

            case R.id.cmbCalculation:
                // Change VAT status of the document
                documentController.setProperty(8, position == 1);
                break;

            case R.id.cmbPriceNumber:
                PriceLevel level = (PriceLevel) parent.getSelectedItem();
                // With nothing selected, price index 0 is sent.
                documentController.setProperty(9, (level != null ? level.index : 0));
                break;

            case R.id.cmbPaymentType:
                documentController.setProperty(11, parent.getSelectedItem());
                // Payment days are editable only for deferred payment types
                boolean daysEnabled = (fieldFlags & 4) == 4;
                // Reads document.paymentType right after setProperty(11), so the days rule follows
                // what the controller stored. G allows days unless instant cash is configured; B,
                // Z and C never allow them.
                switch (document.paymentType) {
                    case G:
                        daysEnabled &= !configStore.isInstantCashPayment();
                        break;
                    case B:
                    case Z:
                    case C:
                        daysEnabled = false;
                        break;
                    default:
                        break;
                }

                // Special case: always block edit for forced cash receipts
                if (daysEnabled && !(configStore.isForceCashPaymentReceipt() && document.docType == DocumentType.PR)) {
                    // Forced cash receipts (PR) keep days locked whatever the payment type or
                    // fieldFlags allow.
                    daysEnabled = true;
                } else {
                    daysEnabled = false;
                }

                if (paymentTermEdit != null) {
                    // Change edition status according to payment type
                    ViewUtils.setEditable(paymentTermEdit, daysEnabled);
                }
                if (paymentTermButton != null) {
                    // Prevent date editing for non-deferred payments
                    paymentTermButton.setEnabled(daysEnabled);
                }
                break;

            case R.id.cmbRealizationType:
                // Update realization type with selected value
                documentController.setProperty(13, parent.getSelectedItem());
                break;

            case R.id.cmbDeliveryAddress:
                // Update delivery address
                documentController.setProperty(15, parent.getSelectedItem());
                break;

            case R.id.cmbVisits:
                // Update selected visit
                VisitCode visit = (VisitCode) parent.getSelectedItem();
                documentController.setProperty(20, ((visit != null) ? visit.code : null));
                break;

            default:
                break;
        }
    }
}
