/*
 * Edits one customer record, either a new one or an existing row chosen by the "esale:ID"
 * argument, and saves it in the background. onCreate reads profile rules, the client and its payer
 * and buyer. onCreateView builds the form, fills choice lists from distinct values in the klienci
 * table, and either copies the client into the fields or fills defaults. Saving runs the checks in
 * saveClient, copies the fields back into the Client and hands it to SaveClientTask, which writes
 * it, returns the row id to the host activity and finishes it. A tax-number lookup runs through
 * loader 0 and can copy the returned name and address into the form, while payer and buyer are
 * picked in a separate activity and come back through onActivityResult.
 */
package ui;

import activities.FragmentHostActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

import app.BackupManager;
import app.adapter.ChoiceListAdapter;
import app.adapter.CurrencyAdapter;
import app.adapter.LocaleAdapter;
import app.adapter.SpinnerAdapter;
import app.ui.ClientPickerFragment;
import app.util.Analytics;
import app.util.FileLogger;
import app.util.Values;
import content.AppPreferences;
import content.AsyncTaskBase;
import content.IntentFactory;
import content.ProfileConfig;
import content.VatLookupLoader;
import data.AppDatabase;
import data.Client;
import data.PaymentType;
import data.PriceLevel;
import data.TaxNumber;
import dialogs.ConfirmDialog;
import dialogs.DialogResultListener;
import dialogs.ProgressDialog;
import net.NetworkUtil;
import text.DecimalRangeWatcher;
import text.DigitsFilter;
import text.NumberMask;
import text.StringUtils;
import text.TextFilter;

/**
 * The fragment is its own listener for clicks, long clicks, spinner selection, dialog results and
 * loader callbacks, and each callback dispatches on view id or dialog tag.
 */
public final class ClientEditorFragment extends Fragment
	implements OnClickListener, OnLongClickListener, OnItemSelectedListener, DialogResultListener, LoaderManager.LoaderCallbacks<VatLookupLoader.VatResult> {
	/**
	 * Duplicate tax-number policy from the profile. 0 skips the check, 1 asks in a confirm dialog
	 * whether to save anyway, and 2 refuses the save; any other value lets the save go on. It is
	 * checked only for new clients.
	 */
	private int duplicateTinMode;

	private View rootView;

	private TextView labelId;
	private TextView labelName1;
	private TextView labelGroup;
	private TextView labelTrace;
	private TextView payerView;
	private TextView buyerView;

	private EditText idField;
	private EditText tinField;
	private EditText name1Field;
	private EditText name2Field;
	private EditText addressField;
	private EditText streetNumberField;
	private EditText apartmentNumberField;
	private EditText zipCodeField;
	private EditText phoneField;
	private EditText emailField;
	private EditText webpageField;

	private EditText paymentTermInput;
	private EditText limitInput;
	private EditText discountInput;
	private EditText extra1Input;
	private EditText extra2Input;
	private EditText extra3Input;
	private EditText commentsInput;

	private AutoCompleteTextView cityInput;
	private AutoCompleteTextView provinceInput;
	private AutoCompleteTextView districtInput;
	private AutoCompleteTextView subdistrictInput;
	private AutoCompleteTextView postOfficeBoxInput;

	private Spinner countrySpinner;
	private Spinner groupSpinner;
	private Spinner traceSpinner;
	private Spinner paymentTypeSpinner;
	private Spinner priceTypeSpinner;

	private AppDatabase database;

	/**
	 * Null while a new client is being created; saveClient creates the object at save time.
	 */
	private Client client;
	/**
	 * Chosen payer and buyer clients, kept in the saved-instance bundle and shown by name in
	 * payerView and buyerView. Null means none was chosen, which saves a null payerId or buyerId.
	 */
	private Client payer;
	private Client buyer;
	private ProfileConfig settings;
	private AppPreferences appConfig;

	/**
	 * Holds the running save; every saveClient call that passes all checks starts a new task.
	 */
	private SaveClientTask saveTask;

	/**
	 * Profile rules read once in onCreate. Trace and group must be chosen when required,
	 * tinRequired turns on tax-number parsing during save, and priceTypeEditable decides whether
	 * payment type G fixes the payment term at zero.
	 */
	private boolean traceRequired;
	private boolean groupRequired;
	private boolean tinRequired;
	private boolean priceTypeEditable;

	// Disables every field group whose bit is missing from the access mask
	private void applyFieldMask(final int rightsMask) {
		// Each bit unlocks one group: 1 tax number, 2 both names, 4 payer, 0x80 buyer, 8 the
		// address block and country, 0x10 group and trace, 0x20 price level, payment type, term,
		// limit and discount, and 0x40 contact, extras and comments. For example, a mask of 0x28
		// keeps the address and commercial groups editable and locks everything else. This method
		// only locks fields and never unlocks them.
		if ((rightsMask & 1) == 0) {
			ViewUtils.setEditable(tinField, false);
		}
		if ((rightsMask & 2) == 0) {
			ViewUtils.setEditable(name1Field, false);
			ViewUtils.setEditable(name2Field, false);
		}
		if ((rightsMask & 4) == 0) {
			ViewUtils.setEditable(payerView, false);
		}
		if ((rightsMask & 0x80) == 0) {
			ViewUtils.setEditable(buyerView, false);
		}
		if ((rightsMask & 8) == 0) {
			ViewUtils.setEditable(addressField, false);
			ViewUtils.setEditable(streetNumberField, false);
			ViewUtils.setEditable(apartmentNumberField, false);
			ViewUtils.setEditable(zipCodeField, false);
			ViewUtils.setEditable(cityInput, false);
			ViewUtils.setEditable(provinceInput, false);
			ViewUtils.setEditable(districtInput, false);
			ViewUtils.setEditable(subdistrictInput, false);
			ViewUtils.setEditable(postOfficeBoxInput, false);
			countrySpinner.setEnabled(false);
		}
		if ((rightsMask & 0x10) == 0) {
			groupSpinner.setEnabled(false);
			traceSpinner.setEnabled(false);
		}
		if ((rightsMask & 0x20) == 0) {
			priceTypeSpinner.setEnabled(false);
			paymentTypeSpinner.setEnabled(false);
			ViewUtils.setEditable(paymentTermInput, false);
			ViewUtils.setEditable(limitInput, false);
			ViewUtils.setEditable(discountInput, false);
		}
		if ((rightsMask & 0x40) == 0) {
			ViewUtils.setEditable(phoneField, false);
			ViewUtils.setEditable(emailField, false);
			ViewUtils.setEditable(webpageField, false);
			ViewUtils.setEditable(extra1Input, false);
			ViewUtils.setEditable(extra2Input, false);
			ViewUtils.setEditable(extra3Input, false);
			ViewUtils.setEditable(commentsInput, false);
		}
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, focusing the failing field
	 * and showing a snackbar. The order is: ID present, name1 present, ID unused (new clients
	 * only), the tax-number checks, then group and trace. verifyTaxNumber is false only after the
	 * user has confirmed a duplicate tax number, so the whole tax block is skipped and the dialog
	 * is not raised again.
	 */
	private void saveClient(boolean verifyTaxNumber) {
		if (TextUtils.isEmpty(idField.getText())) {
			idField.clearFocus();
			idField.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_id, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(name1Field.getText())) {
			name1Field.clearFocus();
			name1Field.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_name, Snackbar.LENGTH_LONG).show();
			return;
		}

		// Only new clients are checked here, and an ID that already exists in klienci is rejected.
		// Edits skip this check because onCreateView makes the ID field read-only for existing
		// clients.
		if (client == null && database.queryBoolean("SELECT count(*) > 0 FROM klienci WHERE id = ?", idField.getText())) {
			idField.clearFocus();
			idField.requestFocus();
			Snackbar.make(rootView, R.string.toast_id_invalid, Snackbar.LENGTH_LONG).show();
			return;
		}

		// Runs only when tax verification is on and a tax number was typed, so an empty tax number
		// is saved without checks. The number is parsed for the selected country, and a null parse
		// result means the format is rejected.
		if (verifyTaxNumber && tinRequired && !TextUtils.isEmpty(tinField.getText())) {
			TaxNumber tax = TaxNumber.parse(tinField.getText(), (Locale)countrySpinner.getSelectedItem());
			if (tax == null) {
				tinField.clearFocus();
				tinField.requestFocus();
				Snackbar.make(rootView, R.string.toast_tax_number_invalid, Snackbar.LENGTH_LONG).show();
				return;
			}

			// Duplicates are found by removing '-' from each stored nip and comparing it with the
			// parsed value, so a stored number written with dashes still matches.
			if (client == null && duplicateTinMode != 0
				&& database.queryBoolean("SELECT count(*) > 0 FROM klienci WHERE replace(nip, '-', '') = ?", tax.value)) {
				if (duplicateTinMode == 1) {
					new ConfirmDialog().show(this.getChildFragmentManager(), "dialog:duplicateTin");
					return;
				} else if (duplicateTinMode == 2) {
					tinField.clearFocus();
					tinField.requestFocus();
					Snackbar.make(rootView, R.string.toast_tax_number_duplicate, Snackbar.LENGTH_LONG).show();
					return;
				}
			}
		}

		// Group and trace lists start with a null entry, so leaving that entry selected counts as
		// no choice here.
		if (groupRequired && groupSpinner.getSelectedItem() == null) {
			groupSpinner.clearFocus();
			groupSpinner.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_selection_group, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (traceRequired && traceSpinner.getSelectedItem() == null) {
			traceSpinner.clearFocus();
			traceSpinner.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_selection_trace, Snackbar.LENGTH_LONG).show();
			return;
		}

		// isEdit only changes the work-log wording in saveClientRecord; creates and edits are
		// written by the same call.
		boolean isEdit = false;
		if (client == null) {
			client = new Client();
		}
		else {
			isEdit = true;
		}

		// Every field is read back here, including fields locked by applyFieldMask.
		client.id = ViewUtils.getText(idField);
		client.taxNumber = ViewUtils.getText(tinField);
		client.name1 = ViewUtils.getText(name1Field);
		client.name2 = ViewUtils.getText(name2Field);
		// Payer and buyer are stored by their client id, not by row id.
		client.payerId = payer != null ? payer.id : null;
		client.buyerId = buyer != null ? buyer.id : null;
		client.address.address = ViewUtils.getText(addressField);
		client.address.houseNumber = ViewUtils.getText(streetNumberField);
		client.address.apartmentNumber = ViewUtils.getText(apartmentNumberField);
		client.address.city = ViewUtils.getText(cityInput);
		client.address.postalCode = ViewUtils.getText(zipCodeField);
		client.address.province = ViewUtils.getText(provinceInput);
		client.address.district = ViewUtils.getText(districtInput);
		client.address.subdistrict = ViewUtils.getText(subdistrictInput);
		client.address.postOffice = ViewUtils.getText(postOfficeBoxInput);
		// The country spinner holds Locale objects, and only the Locale's country code is stored.
		client.address.country = ((Locale)countrySpinner.getSelectedItem()).getCountry();
		client.phone = ViewUtils.getText(phoneField);
		client.email = ViewUtils.getText(emailField);
		client.webpage = ViewUtils.getText(webpageField);
		client.group = (String)groupSpinner.getSelectedItem();
		client.trace = (String)traceSpinner.getSelectedItem();
		client.priceLevel = ((PriceLevel)priceTypeSpinner.getSelectedItem()).index;
		client.paymentType = (PaymentType)paymentTypeSpinner.getSelectedItem();
		client.paymentDays = Values.toInt(paymentTermInput.getText());
		client.debtLimit = Values.toDoubleOrDefault(limitInput.getText(), -1);
		client.discount = Values.toDouble(discountInput.getText());
		client.extra1 = ViewUtils.getText(extra1Input);
		client.extra2 = ViewUtils.getText(extra2Input);
		client.extra3 = ViewUtils.getText(extra3Input);
		client.comments = ViewUtils.getText(commentsInput);
		client.modified = true;

		// The task shows a progress dialog, writes on a background thread and finishes the host
		// activity with the row id.
		saveTask = new SaveClientTask(client, isEdit);
		saveTask.execute();
	}

	/**
	 * Starts a lookup of the typed tax number. It logs an analytics event and rejects numbers that
	 * fail to parse for the selected country. With no connection it offers the wireless settings
	 * screen; otherwise it shows the "dialog:viesRequest" progress dialog and restarts loader 0
	 * with the parsed number. restartLoader replaces any earlier loader, so each request gets a
	 * fresh result.
	 */
	private void validateTin() {
		Analytics.getInstance().logEvent("client_vies_check", null);

		TaxNumber tax = TaxNumber.parse(tinField.getText(), (Locale)countrySpinner.getSelectedItem());
		if (tax == null) {
			Snackbar.make(rootView, R.string.toast_tax_number_invalid, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (!NetworkUtil.isConnected(getContext())) {
			Snackbar.make(rootView, R.string.toast_no_network_connection, Snackbar.LENGTH_LONG).setAction(R.string.button_settings, new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					// The settings screen is started only when some activity can handle the
					// intent; otherwise the tap does nothing.
					if (IntentFactory.isIntentAvailable(getContext(), intent)) {
						startActivity(intent);
					}
				}
			}).show();
			return;
		}

		new ProgressDialog().show(this.getChildFragmentManager(), "dialog:viesRequest");

		// The parsed TaxNumber reaches onCreateLoader under the "tax-number" key.
		Bundle args = new Bundle(1);
		args.putParcelable("tax-number", tax);
		// Loader id 0 matches the id reconnected to in onActivityCreated and the id checked for there.
		this.getLoaderManager().restartLoader(0, args, this);
	}

	/**
	 * After recreation, reattaches to a lookup loader that is still alive so its result reaches
	 * this new fragment instance. initLoader is called only when loader 0 already exists, so an
	 * ordinary open never starts a lookup with null args.
	 */
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		LoaderManager manager = this.getLoaderManager();
		Loader<?> loader = manager.getLoader(0);
		if (loader != null) {
			manager.initLoader(0, null, this);
		}
	}

	/**
	 * Receives picker results: request code 1 is the payer and 2 is the buyer, matching onClick.
	 * The picked client's row id arrives in the ROWID extra and is reloaded from the database. A
	 * cancelled picker leaves the current choice as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				long id = data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L);
				payer = database.getClientByRowId(id);
				payerView.setText(payer.name1);
				break;
			}
			case 2: {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				long id = data.getLongExtra("com.mayer.esale3.extra.ROWID", -1L);
				buyer = database.getClientByRowId(id);
				buyerView.setText(buyer.name1);
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	/**
	 * Opens the shared database and calls login before anything reads from it, then caches the
	 * profile rules. Payer and buyer are restored from the saved bundle first. They are looked up
	 * by the client's payerId and buyerId only when still null, so a choice made before rotation
	 * is not overwritten by the stored one. A payer or buyer id equal to the client's own id is
	 * not loaded as a separate client.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setHasOptionsMenu(true);

		database = AppDatabase.getInstance();
		database.openDefault(this.getContext());
		database.login(this.getContext());

		settings = new ProfileConfig(this.getContext());
		appConfig = new AppPreferences(this.getContext());

		traceRequired = settings.isClientTraceRequired();
		groupRequired = settings.isClientGroupRequired();
		tinRequired = settings.isTaxNumberVerification();
		duplicateTinMode = settings.getTaxNumberControl();
		priceTypeEditable = settings.isInstantCashPayment();

		if (savedState != null) {
			payer = savedState.getParcelable("esale:payer");
			buyer = savedState.getParcelable("esale:buyer");
		}

		// A missing argument bundle or an ID of -1 means a new client.
		Bundle args = this.getArguments();
		if (args != null) {
			long id = args.getLong("esale:ID", -1);
			if (id != -1) {
				client = database.getClientByRowId(id);
			}
		}

		if (client != null) {
			if (payer == null && client.payerId != null && !client.payerId.equals(client.id)) {
				payer = database.getClientById(client.payerId);
			}
			if (buyer == null && client.buyerId != null && !client.buyerId.equals(client.id)) {
				buyer = database.getClientById(client.buyerId);
			}
		}
	}

	/**
	 * Inflates the save and validate-TIN items that onOptionsItemSelected handles.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.client_editor_menu, menu);
	}

	/**
	 * Builds the form. Suggestions and group and trace options come from distinct values already
	 * stored in klienci. Values from the client, or defaults, are written into the fields only on
	 * a fresh start; when savedState is present, the values the views restored are kept.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		rootView = inflater.inflate(R.layout.fragment_client_editor, container, false);

		labelId = (TextView)rootView.findViewById(R.id.txtIdLabel);
		idField = (EditText)rootView.findViewById(R.id.txtId);
		tinField = (EditText)rootView.findViewById(R.id.txtTin);
		labelName1 = (TextView)rootView.findViewById(R.id.txtName1Label);
		name1Field = (EditText)rootView.findViewById(R.id.txtName1);
		name2Field = (EditText)rootView.findViewById(R.id.txtName2);
		payerView = (TextView)rootView.findViewById(R.id.cmbPayer);
		buyerView = (TextView)rootView.findViewById(R.id.cmbBuyer);
		addressField = (EditText)rootView.findViewById(R.id.txtAddress);
		streetNumberField = (EditText)rootView.findViewById(R.id.txtStreetNumber);
		apartmentNumberField = (EditText)rootView.findViewById(R.id.txtApartmentNumber);
		zipCodeField = (EditText)rootView.findViewById(R.id.txtZipCode);
		cityInput = (AutoCompleteTextView)rootView.findViewById(R.id.txtCity);
		provinceInput = (AutoCompleteTextView)rootView.findViewById(R.id.txtProvince);
		districtInput = (AutoCompleteTextView)rootView.findViewById(R.id.txtDistrict);
		subdistrictInput = (AutoCompleteTextView)rootView.findViewById(R.id.txtSubdistrict);
		postOfficeBoxInput = (AutoCompleteTextView)rootView.findViewById(R.id.txtPostOfficeBox);
		countrySpinner = (Spinner)rootView.findViewById(R.id.cmbCountry);
		phoneField = (EditText)rootView.findViewById(R.id.txtPhone);
		emailField = (EditText)rootView.findViewById(R.id.txtEmail);
		webpageField = (EditText)rootView.findViewById(R.id.txtWebpage);
		labelGroup = (TextView)rootView.findViewById(R.id.txtGroupLabel);
		groupSpinner = (Spinner)rootView.findViewById(R.id.cmbGroup);
		labelTrace = (TextView)rootView.findViewById(R.id.txtTraceLabel);
		traceSpinner = (Spinner)rootView.findViewById(R.id.cmbTrace);
		priceTypeSpinner = (Spinner)rootView.findViewById(R.id.cmbPriceType);
		paymentTypeSpinner = (Spinner)rootView.findViewById(R.id.cmbPaymentType);
		paymentTermInput = (EditText)rootView.findViewById(R.id.txtPaymentTerm);
		limitInput = (EditText)rootView.findViewById(R.id.txtLimit);
		discountInput = (EditText)rootView.findViewById(R.id.txtDiscount);
		extra1Input = (EditText)rootView.findViewById(R.id.txtExtra1);
		extra2Input = (EditText)rootView.findViewById(R.id.txtExtra2);
		extra3Input = (EditText)rootView.findViewById(R.id.txtExtra3);
		commentsInput = (EditText)rootView.findViewById(R.id.txtComments);

		ArrayList<String> cities = database.getDistinctValues("klienci", "miejscowosc", null, true);
		ArrayList<String> provinceList = database.getDistinctValues("klienci", "wojewodztwo", null, true);
		ArrayList<String> districts = database.getDistinctValues("klienci", "powiat", null, true);
		ArrayList<String> subdistricts = database.getDistinctValues("klienci", "gmina", null, true);
		ArrayList<String> postOfficeBoxes = database.getDistinctValues("klienci", "poczta", null, true);
		ArrayList<String> groups = database.getDistinctValues("klienci", "grupa", null, true);
		ArrayList<String> traceNames = database.getDistinctValues("klienci", "trasa", null, true);
		ArrayList<PriceLevel> priceLevels = database.getPriceLevels();
		ArrayList<PaymentType> paymentTypes = settings.getPaymentTypes();

		// A null entry at index 0 gives these spinners a "none" choice. It is added only when the
		// data holds no null already, so it appears once.
		if (!groups.contains(null)) {
			groups.add(0, null);
		}
		if (!traceNames.contains(null)) {
			traceNames.add(0, null);
		}

		SpinnerAdapter paymentTypeAdapter = new SpinnerAdapter(paymentTypes);
		paymentTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		CurrencyAdapter priceTypeAdapter = new CurrencyAdapter(R.layout.spinner_item, priceLevels);
		priceTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		LocaleAdapter countryAdapter = LocaleAdapter.create(this.getContext(), R.layout.spinner_item, R.array.vies_locales);
		countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		countryAdapter.setFilterMode(2);
		countryAdapter.reload();

		ChoiceListAdapter traceAdapter = new ChoiceListAdapter<String>(R.layout.spinner_item, traceNames);
		traceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		ChoiceListAdapter groupAdapter = new ChoiceListAdapter<String>(R.layout.spinner_item, groups);
		groupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		// The ID can be typed only for a new client, and only when the profile allows it.
		ViewUtils.setEditable(idField, client == null && settings.isIdEditable());

		phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		cityInput.setAdapter(new ChoiceListAdapter<>(R.layout.listitem_single, cities));
		provinceInput.setAdapter(new ChoiceListAdapter<>(R.layout.listitem_single, provinceList));
		districtInput.setAdapter(new ChoiceListAdapter<>(R.layout.listitem_single, districts));
		subdistrictInput.setAdapter(new ChoiceListAdapter<>(R.layout.listitem_single, subdistricts));
		postOfficeBoxInput.setAdapter(new ChoiceListAdapter<>(R.layout.listitem_single, postOfficeBoxes));
		countrySpinner.setAdapter(countryAdapter);
		groupSpinner.setAdapter(groupAdapter);
		traceSpinner.setAdapter(traceAdapter);
		priceTypeSpinner.setAdapter(priceTypeAdapter);
		paymentTypeSpinner.setAdapter(paymentTypeAdapter);
		// The payment term is capped at 999.
		paymentTermInput.addTextChangedListener(new DecimalRangeWatcher(999));

		Locale locale = appConfig.getLocale();
		NumberMask filterMask = new NumberMask(locale);

		// A negative maximum from the profile means no cap, so the watcher gets positive infinity.
		// For example, -1 becomes unlimited, while 5000 caps the field at 5000.
		double limitMax = settings.getMaxLimit();
		if (limitMax < 0) {
			limitMax = Double.POSITIVE_INFINITY;
		}

		limitInput.addTextChangedListener(new DecimalRangeWatcher(limitMax));
		ViewUtils.addFilter(limitInput, DigitsFilter.DEFAULT);
		// One NumberMask, built for the app locale, is the transformation method for both the
		// limit and the discount field, and both also get the default digits filter.
		limitInput.setTransformationMethod(filterMask);

		// Discount is capped at 95.0.
		discountInput.addTextChangedListener(new DecimalRangeWatcher(95.0));
		ViewUtils.addFilter(discountInput, DigitsFilter.DEFAULT);
		discountInput.setTransformationMethod(filterMask);

		// Access restrictions apply only to existing clients that have a syncId; new and unsynced
		// clients stay fully editable.
		if (client != null && client.syncId != null) {
			int accessFlags = settings.getClientAccessType();
			applyFieldMask(accessFlags);
		}

		// Mandatory fields get " *" added to their labels: ID and name1 always, and group and
		// trace only when the profile requires them.
		ViewUtils.appendSuffix(labelId, " *");
		ViewUtils.appendSuffix(labelName1, " *");

		if (groupRequired) {
			ViewUtils.appendSuffix(labelGroup, " *");
		}
		if (traceRequired) {
			ViewUtils.appendSuffix(labelTrace, " *");
		}

		if (savedState == null) {
			if (client != null) {
				idField.setText(client.id);
				tinField.setText(client.taxNumber);
				name1Field.setText(client.name1);
				name2Field.setText(client.name2);
				addressField.setText(client.address.address);
				streetNumberField.setText(client.address.houseNumber);
				apartmentNumberField.setText(client.address.apartmentNumber);
				cityInput.setText(client.address.city);
				zipCodeField.setText(client.address.postalCode);
				provinceInput.setText(client.address.province);
				districtInput.setText(client.address.district);
				subdistrictInput.setText(client.address.subdistrict);
				postOfficeBoxInput.setText(client.address.postOffice);
				phoneField.setText(client.phone);
				emailField.setText(client.email);
				webpageField.setText(client.webpage);
				// A null group or trace maps to index 0, which is the added null entry.
				groupSpinner.setSelection(groups.indexOf(client.group));
				traceSpinner.setSelection(traceNames.indexOf(client.trace));

				// Price levels are matched by their index field, not by list position; with no
				// match the spinner keeps its current selection.
				for (int i = 0; i < priceLevels.size(); ++i) {
					if (client.priceLevel == priceLevels.get(i).index) {
						priceTypeSpinner.setSelection(i);
						break;
					}
				}

				paymentTypeSpinner.setSelection(paymentTypes.indexOf(client.paymentType));
				paymentTermInput.setText(String.valueOf(client.paymentDays));
				// A negative debt limit is shown as an empty field, matching the -1 that
				// saveClient stores for an empty input.
				limitInput.setText(client.debtLimit >= 0 ? Double.toString(client.debtLimit) : null);
				discountInput.setText(String.valueOf(client.discount));
				extra1Input.setText(client.extra1);
				extra2Input.setText(client.extra2);
				extra3Input.setText(client.extra3);
				commentsInput.setText(client.comments);

				// The country is found in the adapter by the stored country code.
				countrySpinner.setSelection(countryAdapter.positionOf(client.address.country));
			} else {
				// Default ID for a new client: the akwid value from konfig (empty when null)
				// followed by the local time. strftime gives 14 digits and substr from position 3
				// drops the first two, so 12 digits follow the prefix in yyMMddHHmmss order.
				String id = database.queryString("SELECT ifnull(akwid, '') || substr(strftime('%Y%m%d%H%M%S', 'now', 'localtime'), 3) FROM konfig");
				idField.setText(id);

				// Selects the first price level whose index is zero or more, skipping any with a
				// negative index.
				for (int i = 0; i < priceLevels.size(); ++i) {
					if (priceLevels.get(i).index >= 0) {
						priceTypeSpinner.setSelection(i);
						break;
					}
				}

				// The country defaults to the device locale's country.
				Locale sysLocale = Locale.getDefault();
				countrySpinner.setSelection(countryAdapter.positionOf(sysLocale.getCountry()));

				// Selects the first real trace when one exists, since index 0 is the null entry.
				if (traceSpinner.getCount() > 1) {
					traceSpinner.setSelection(1);
				}
			}
		}

		// Payer and buyer names are set on every start, from the values onCreate restored or
		// loaded.
		if (payer != null) {
			payerView.setText(payer.name1);
		}
		if (buyer != null) {
			buyerView.setText(buyer.name1);
		}

		return rootView;
	}

	/**
	 * Detaches the listeners added in onViewStateRestored and drops view references, so the
	 * fragment does not keep the destroyed view hierarchy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		payerView.setOnLongClickListener(null);
		payerView.setOnClickListener(null);
		payerView = null;

		buyerView.setOnLongClickListener(null);
		buyerView.setOnClickListener(null);
		buyerView = null;

		paymentTypeSpinner.setOnItemSelectedListener(null);
		paymentTypeSpinner = null;

		idField = null;
		tinField = null;
		name1Field = null;
		name2Field = null;
		addressField = null;
		streetNumberField = null;
		apartmentNumberField = null;
		cityInput = null;
		zipCodeField = null;
		provinceInput = null;
		districtInput = null;
		subdistrictInput = null;
		postOfficeBoxInput = null;
		countrySpinner = null;
		phoneField = null;
		emailField = null;
		webpageField = null;
		groupSpinner = null;
		traceSpinner = null;
		priceTypeSpinner = null;
		paymentTermInput = null;
		limitInput = null;
		discountInput = null;
		extra1Input = null;
		extra2Input = null;
		extra3Input = null;
		commentsInput = null;
	}

	/**
	 * Save runs the full checks, including the tax-number block.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_save: {
				saveClient(true);
				return true;
			}
			case R.id.menu_item_validate_tin: {
				validateTin();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Validate-TIN is enabled only while the TIN field has text.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_item_validate_tin).setEnabled(!TextUtils.isEmpty(tinField.getText()));
	}

	/**
	 * Handles the lookup result. If the "dialog:viesRequest" progress dialog is gone, the result
	 * is ignored. This also keeps a result that LoaderManager delivers again on reattach from
	 * reopening the result dialog after it was already handled.
	 */
	@Override
	public void onLoadFinished(Loader<VatLookupLoader.VatResult> loader, VatLookupLoader.VatResult result) {
		ProgressDialog dialog = (ProgressDialog)getChildFragmentManager().findFragmentByTag("dialog:viesRequest");
		if (dialog == null) {
			return;
		}

		// dismissAllowingStateLoss is used because a loader result can arrive after the fragment's
		// state has been saved.
		dialog.dismissAllowingStateLoss();

		// A null or invalid result ends with a "not found" snackbar.
		if (result == null || !result.isValid()) {
			Snackbar.make(rootView , R.string.toast_tax_number_not_found, Snackbar.LENGTH_LONG).show();
			return;
		}

		// The whole result goes into the dialog arguments so that onDialogClosed can copy it into
		// the form; name and address are also stored as separate strings for the message in
		// configureDialog.
		Bundle args = new Bundle(3);
		args.putParcelable("result", result);
		args.putString("name", result.getName());
		args.putString("address", result.getAddress());

		ConfirmDialog querydlg = new ConfirmDialog();
		querydlg.setArguments(args);
		querydlg.show(getChildFragmentManager(), "dialog:viesResult");
	}

	/**
	 * Runs on the save task's background thread. It writes the client, appends a work-log line,
	 * notifies watchers of the saved klienci row and, when auto backup is on, starts a backup. The
	 * returned row id is what the host activity receives.
	 */
	protected long saveClientRecord(Client client, boolean isEdit) {
		long id = database.saveClient(client);

		if (!isEdit) {
			FileLogger.appendWorkLog("Client created; id = " + client.id + ", name = " + client.name1);
		} else {
			FileLogger.appendWorkLog("Client edited; id = " + client.id + ", name = " + client.name1);
		}

		database.notifyRows("klienci", new long[]{ id });

		if (appConfig.isAutoBackup()) {
			new BackupManager(getContext()).backup(0);
		}

		return id;
	}

	/**
	 * Only payer and buyer are saved here. The form fields rely on the views' own state, and
	 * onCreate reloads the client from the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("esale:payer", payer);
		outState.putParcelable("esale:buyer", buyer);
	}

	/**
	 * Listeners are added here, after the views restore their state and after onCreateView has set
	 * the initial text, so that text does not pass through them.
	 */
	@Override
	public void onViewStateRestored(Bundle savedState) {
		super.onViewStateRestored(savedState);

		// One TextFilter, built from tab, CR and LF, is shared by all of these fields.
		TextFilter filter = new TextFilter("\t\r\n");
		idField.addTextChangedListener(filter);
		tinField.addTextChangedListener(filter);
		name1Field.addTextChangedListener(filter);
		name2Field.addTextChangedListener(filter);
		addressField.addTextChangedListener(filter);
		cityInput.addTextChangedListener(filter);
		zipCodeField.addTextChangedListener(filter);
		phoneField.addTextChangedListener(filter);
		emailField.addTextChangedListener(filter);
		extra1Input.addTextChangedListener(filter);
		extra2Input.addTextChangedListener(filter);
		extra3Input.addTextChangedListener(filter);
		commentsInput.addTextChangedListener(filter);

		// The validate-TIN item is enabled in onPrepareOptionsMenu while the TIN field has text.
		tinField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* empty */ }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { /* empty */ }

			@Override
			public void afterTextChanged(Editable s) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
		});

		// Click and selection listeners are attached here and detached in onDestroyView, so the pair must
		// stay in step.
		payerView.setOnClickListener(this);
		payerView.setOnLongClickListener(this);
		buyerView.setOnClickListener(this);
		buyerView.setOnLongClickListener(this);
		paymentTypeSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Sets up each dialog by its tag, and tags not listed here are left as they are.
	 */
	@Override
	public void configureDialog(DialogFragment dialog) {
		Bundle args;

		switch (dialog.getTag()) {
			case "dialog:progress": {
				ProgressDialog progressdlg = (ProgressDialog)dialog;
				progressdlg.setTitle(R.string.title_data_store);
				progressdlg.setMessage(R.string.message_data_store);
				// Both progress dialogs use the same style value and differ only in title and
				// message.
				progressdlg.setProgressStyle(0);
				break;
			}
			case "dialog:viesRequest": {
				ProgressDialog progressdlg = (ProgressDialog)dialog;
				progressdlg.setTitle(R.string.title_vies_check);
				progressdlg.setMessage(R.string.message_vies_check);
				progressdlg.setProgressStyle(0);
				break;
			}
			case "dialog:duplicateTin": {
				ConfirmDialog querydlg = (ConfirmDialog)dialog;
				querydlg.setTitle(R.string.title_question);
				querydlg.setMessage(R.string.message_client_tin_duplicate);
				// No is the default button, and only Yes leads to a save in onDialogClosed.
				querydlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				querydlg.setPositiveButton(R.string.button_yes);
				querydlg.setNegativeButton(R.string.button_no);
				querydlg.setCancelable(true);
				querydlg.setListener(this);
				break;
			}
			case "dialog:viesResult": {
				args = dialog.getArguments();
				String name = args.getString("name");
				String address = args.getString("address");

				ConfirmDialog querydlg = (ConfirmDialog)dialog;
				querydlg.setTitle(R.string.title_vies_info);
				// Name and address are separated by a blank line.
				querydlg.setMessage(name + "\r\n\r\n" + address);
				querydlg.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
				querydlg.setPositiveButton(R.string.button_ok);
				// The neutral Save button copies the lookup result into the form, while OK only
				// closes the dialog.
				querydlg.setNeutralButton(R.string.button_save);
				querydlg.setCancelable(true);
				querydlg.setListener(this);
				break;
			}
		}
	}

	/**
	 * Opens the client picker in a hosted activity. The buyer uses role mask 8 and request code 2,
	 * and the payer uses role mask 4 and request code 1. Creating a client in the picker is turned
	 * off, and the row id of the current choice, when there is one, is passed as esale:ID.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cmbBuyer: {
				Bundle args = new Bundle(4);
				args.putInt("esale:ROLE_MASK", 8);
				args.putBoolean("esale:ALLOW_CREATE", false);
				if (buyer != null) {
					args.putLong("esale:ID", buyer.rowId);
				}

				Intent intent = new Intent(this.getContext(), FragmentHostActivity.class);
				intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientPickerFragment.class.getName())
					.putExtra("com.mayer.esale3.extra.TITLE", R.string.title_select_buyer)
					.putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-picker")
					.putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);

				this.startActivityForResult(intent, 2);
				break;
			}
			case R.id.cmbPayer: {
				Bundle args = new Bundle(4);
				args.putInt("esale:ROLE_MASK", 4);
				args.putBoolean("esale:ALLOW_CREATE", false);
				if (payer != null) {
					args.putLong("esale:ID", payer.rowId);
				}

				Intent intent = new Intent(this.getContext(), FragmentHostActivity.class);
				intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ClientPickerFragment.class.getName())
					.putExtra("com.mayer.esale3.extra.TITLE", R.string.title_select_payer)
					.putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:client-picker")
					.putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args);

				this.startActivityForResult(intent, 1);
				break;
			}
		}
	}

	/**
	 * Locks or unlocks the payment term when the payment type changes. enabled is true for new or
	 * unsynced clients, or when the access mask has bit 0x20; for example, a synced client with
	 * mask 0x08 gets a read-only term. B and Z, and also G when priceTypeEditable is true, set the
	 * term to 0 and lock it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.cmbPaymentType: {
				PaymentType type = (PaymentType)parent.getSelectedItem();
				if (type == null) {
					return;
				}

				boolean enabled = (client == null || client.syncId == null) || (settings.getClientAccessType() & 0x20) == 32;

				switch (type) {
					default: {
						paymentTermInput.setEnabled(enabled);
						paymentTermInput.setFocusableInTouchMode(enabled);
						break;
					}
					case G: {
						if (!priceTypeEditable) {
							paymentTermInput.setEnabled(enabled);
							paymentTermInput.setFocusableInTouchMode(enabled);
							break;
						}
						// falls through: the term is fixed at zero
					}
					case B:
					case Z: {
						paymentTermInput.setText("0");
						paymentTermInput.setEnabled(false);
						paymentTermInput.setFocusableInTouchMode(false);
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { /* empty */ }

	/**
	 * A long press clears the payer or buyer, so the next save stores a null id for it.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.cmbPayer: {
				payerView.setText(null);
				payer = null;
				return true;
			}
			case R.id.cmbBuyer: {
				buyerView.setText(null);
				buyer = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the lookup loader for the tax number that validateTin put into args; a null bundle
	 * gives a loader with a null number.
	 */
	@Override
	public Loader<VatLookupLoader.VatResult> onCreateLoader(int id, Bundle args) {
		TaxNumber taxNumber = null;
		if (args != null) {
			taxNumber = args.getParcelable("tax-number");
		}

		return new VatLookupLoader(this.getContext(), taxNumber);
	}

	@Override
	public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
		/* empty */
	}

	/**
	 * Handles dialog outcomes by tag. For a duplicate tax number, Yes dismisses the dialog and
	 * retries the save with verifyTaxNumber false, and any other button only dismisses it.
	 */
	@Override
	public void onDialogClosed(DialogFragment dialog, int result) {
		switch (dialog.getTag()) {
			case "dialog:duplicateTin": {
				if (result != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
				}
				else {
					dialog.dismiss();
					saveClient(false);
				}
				break;
			}
			case "dialog:viesResult": {
				if (result != DialogInterface.BUTTON_NEUTRAL) {
					dialog.dismiss();
				}
				else {
					dialog.dismiss();

					// Reads back the parcelable result that onLoadFinished stored in the dialog
					// arguments.
					VatLookupLoader.VatResult vatResult = dialog.getArguments().getParcelable("result");
					if (vatResult == null) {
						return;
					}

					String[] companyName = vatResult.getNameLines();
					Address address = vatResult.getLocation();

					// The first name line goes to name1 and the second, if present, to name2; a
					// single line clears name2.
					if (companyName != null && companyName.length > 0) {
						name1Field.setText(companyName[0]);
						name2Field.setText(companyName.length > 1 ? companyName[1] : null);
					}

					// With a structured Address, street and house number are joined by a space and
					// trimmed, and city and postal code are filled in. Without one, the raw
					// address string goes to the street field and city and postal code are
					// cleared.
					if (address != null) {
						String streetNameLine = StringUtils.concat(address.getThoroughfare(), " ", address.getSubThoroughfare()).trim();
						addressField.setText(streetNameLine);
						cityInput.setText(address.getLocality());
						zipCodeField.setText(address.getPostalCode());
					} else {
						addressField.setText(vatResult.getAddress());
						cityInput.setText(null);
						zipCodeField.setText(null);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<VatLookupLoader.VatResult> loader) { /* empty */ }

	/**
	 * Saves a client off the main thread, between showing a progress dialog and finishing the host
	 * activity.
	 */
	private final class SaveClientTask extends AsyncTaskBase<Void, Void, Long> {
		private Client client;
		private boolean isEdit;

		public SaveClientTask(Client client, boolean isEdit) {
			super(ClientEditorFragment.this);
			this.client = client;
			this.isEdit = isEdit;
		}

		@Override
		protected Long doInBackground(Void... params) {
			long rowId = saveClientRecord(client, isEdit);
			// Pauses with sleep(800) after the write and before returning, so the progress dialog
			// stays up for at least that pause.
			sleep(800);
			return rowId;
		}

		@Override
		protected void onPostExecute(Long rowId) {
			super.onPostExecute(rowId);

			// The dialog is found by its tag rather than kept in a field, so a recreated dialog is
			// still found.
			ProgressDialog dlg = (ProgressDialog)getChildFragmentManager().findFragmentByTag("dialog:progress");
			if (dlg != null) {
				dlg.dismiss();
			}

			// The saved row id goes back in the ROWID extra with RESULT_OK. This is the same extra
			// name that onActivityResult reads from picker results.
			Intent intent = new Intent();
			intent.putExtra("com.mayer.esale3.extra.ROWID", rowId.longValue());

			Activity activity = getActivity();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}

		/**
		 * On cancel only the progress dialog is removed, and the form stays open.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			ProgressDialog dlg = (ProgressDialog)getChildFragmentManager().findFragmentByTag("dialog:progress");
			if (dlg != null) {
				dlg.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The "dialog:progress" tag selects the data-store title and message in
			// configureDialog.
			new ProgressDialog().show(getChildFragmentManager(), "dialog:progress");
		}
	};
}
