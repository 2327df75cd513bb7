package dialogs;

import barcode.ActionType;

import activities.DetailsActivity;

import app.adapter.ChoiceListAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.ColorResolver;
import content.DeviceConfig;
import content.ProfileConfig;

import data.AppDatabase;
import data.DocumentController;
import data.DocumentItem;
import data.DocumentType;
import data.Merchandise;
import data.TransactionDocument;

import text.DigitsFilter;
import text.NumberMask;
import text.StringUtils;
import text.TextFilter;

import ui.ViewUtils;

import app.util.DateFormats;
import app.util.DialogHelper;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PhotoCapture;
import app.util.PriceMath;
import app.util.Values;

import widget.Toaster;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class SpecQuantityDialog
	extends BaseDialogFragment
	implements View.OnClickListener,
		View.OnLongClickListener, TextView.OnEditorActionListener, TextWatcher,
		DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogResultListener {

	private String comments;

	/**
	 * Flaga włączenie edycji cech towaru.
	 */
	private boolean featuresEnabled;

	/**
	 * Flaga włączenia partii towaru.
	 */
	private boolean batchesEnabled;

	private boolean integerQuantities;

	boolean saving;

	private boolean limitedQuantities;

	/**
	 * Flaga oznaczająca automatyczną zmianę pozycji.
	 */
	private boolean autoNextItem = true;

	private boolean suppressTextWatcher;

	private boolean skipItemReload = false;

	private Locale locale;

	/**
	 * Obiekt konkretnego dokumentu.
	 */
	private TransactionDocument document;

	private Merchandise merchandise;

	/**
	 * Obiekt bazy danych.
	 */
	private AppDatabase documentDatabase;

	private DocumentItem currentItem;

	double lastStoredAmount = -1D;

	private ArrayList<String> featureOptions;

	private ArrayList<String> batchOptions;

	private ArrayList<String> descriptionOptions;

	private ProfileConfig settings;

	private AppPreferences helper;

	private NumberFormatter formatter;

	private ForegroundColorSpan errorSpan;

	private DocumentController session;

	private DateFormat dateFormat;

	private Toolbar toolbar;
	private TextView itemCodeView;
	private TextView itemNameView;
	private EditText quantityInput;
	private EditText packagesInput;
	private View titleContainer;
	private TextView localizationView;
	private TextView quantityLabelView;
	private TextView packagesLabelView;
	private TextView maxQuantityView;
	private TextView packageSizeView;
	private TextView generalStockView;
	private TextView auxStockView;

	private View featureContainer;
	private TextView featureNameView;
	private EditText featureInput;
	private ImageButton featureListButton;

	private View batchContainer;
	private TextView batchNameView;
	private EditText batchInput;
	private ImageButton batchListButton;
	private EditText descriptionInput;
	private ImageButton descriptionListButton;
	private TextView dateView;

	private ImageView itemImageView;

	private PhotoCapture photoManager;

	private View saveMenuView;
	private TextView actionBarTitle;

	private String getBatchArgument () {
		Bundle bundle = getArguments();
		return (bundle != null && bundle.containsKey("batch"))
				? (bundle.containsKey("batch")? bundle.getString("batch") : null)
				: null;
	}

	private double getPlannedQuantity () {
		return resolvePlannedQuantity(0D);
	}

	private double resolvePlannedQuantity (double defaultValue) {
		Bundle bundle = getArguments();
		if (currentItem != null && currentItem.packed != merchandise.packageSize) {
			merchandise.packageSize = currentItem.packed;
			merchandise.packageQuantity = Merchandise
					.toPackageQuantity(merchandise.packageSize);
		}
		if (bundle != null && bundle.containsKey("plu")) {
			if (bundle.containsKey("packed")) {
				merchandise.packageSize = bundle.getDouble("packed");
				merchandise.packageQuantity = Merchandise
						.toPackageQuantity(merchandise.packageSize);
			}
			if (bundle.containsKey("quantity"))
				return bundle.getDouble("quantity");
			else if (bundle.containsKey("batch") &&
					settings.isEnterBatchStock())
				defaultValue = 0D;
			else
				defaultValue = settings.getDefaultBarcodeAmount();
		}
		return defaultValue;
	}

	private boolean isPackedUnit () {
		switch (settings.getAmountEditLock()){
			case 1:
				double value = merchandise.packageSize;
				return !(value == -1D) &&
						value != 0D && value != 1D;
			case 2:
				return true;
			default:
				return false;
		}
	}

	private boolean isPackageCountMode () {
		switch (settings.getPackageEditLock()){
			case 1:
				double value = merchandise.packageSize;
				return (value == -1D) ||
						value == 0D || value == 1D;
			case 2:
				return true;
			default:
				return false;
		}
	}

	private void selectBatch (String batchId) {
		suppressTextWatcher = true;
		if (batchId != null) {
			for (int i = 0, c = batchOptions.size(); i < c; i++) {
				// fields: [id], quantity, code, description, date
				String[] items = (batchOptions.get
						(i).replace("\n", "")).split(":\u0001", 5);
				if (batchId.equals(items[2])) {
					batchInput.setTag(items[0].
							replace("[", "").replace("]", ""));
					batchInput.setText(items[2]);
					descriptionInput.setText(items[3]);
					dateView.setText(items[4]);

					try {
						if (Values.toDouble(quantityInput.getText()) == 0D && settings.isEnterBatchStock())
							setQuantityValue(Double.parseDouble(items[1].split(" ")[0]), true);
					}
					catch (Exception ignored) {}
					break;
				}
			}
		}
		suppressTextWatcher = false;
	}

	private void highlightAmount (EditText editText, boolean state) {
		Editable text = editText.getText();
		if (text == null) return;
		boolean enabled = text.getSpanStart(errorSpan) > -1;
		if (state) {
			if (!enabled)
				text.setSpan(errorSpan, 0, editText.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		else {
			if (enabled) text.removeSpan(errorSpan);
		}
	}

	private void updateUnitLabels () {
		getString(R.string.measurement_units);
		Locale currentLocale = helper.getLocale();
		String unit = merchandise.unit;

		if (integerQuantities) {
			maxQuantityView.setText(formatter.format(
					currentLocale, "%d %s", (int) merchandise.availableQuantity, unit));
			if (currentItem != null && currentItem.totalQuantity > 0D) {
				quantityLabelView.setText(getString(R.string.amount_count) +
						"\n" + formatter.format(currentLocale, "%d",
						(int) currentItem.totalQuantity));
				int quantity = (int) Math.floor((int) currentItem
						.totalQuantity / merchandise.packageQuantity);
				packagesLabelView.setText(getString(R.string.amount_packages) +
						"\n" + formatter.format("%d+%d", quantity, (int) ((int) currentItem
						.totalQuantity - quantity *
						merchandise.packageQuantity)));
			}
			generalStockView.setText(formatter.format(
					currentLocale, "%d %s", (int) merchandise.stockGeneral, unit));
			auxStockView.setText(formatter.format(
					currentLocale, "%d %s", (int) merchandise.stockAux, unit));

			if (merchandise.packageSize == 0D) {
				packageSizeView.setText(null);
			}
			else {
				packageSizeView.setText(formatter.format(currentLocale,
						"%d=%d %s", merchandise.packageSize > 0D ? 1
								: (int) Math.abs(merchandise.packageSize),
						merchandise.packageSize > 0D ? (int) merchandise.packageSize : 1,
						unit));
			}
		}
		else {
			maxQuantityView.setText(formatter.format(currentLocale, "%s %s",
					formatter.formatNumber(currentLocale,
							PriceMath.roundToThousandths(merchandise.availableQuantity),
							-1),
					unit));
			if (currentItem != null && currentItem.totalQuantity > 0D) {
				String title = getString(R.string.amount_count);
				quantityLabelView.setText(title + "\n" + formatter.format(currentLocale, "%s",
						formatter.formatNumber(currentLocale,
								PriceMath.roundToThousandths(currentItem.totalQuantity),
								-1)));
				int quantity = (int) Math.floor((currentItem.totalQuantity / merchandise.packageQuantity));
				packagesLabelView.setText(getString(R.string.amount_packages) + "\n" + formatter.format("%d+%s", quantity,
						formatter.formatNumber(currentLocale,
								PriceMath.roundToThousandths(currentItem.totalQuantity - quantity * merchandise.packageQuantity),
								-1)));
			}
			generalStockView.setText(formatter.format(currentLocale, "%s %s",
					formatter.formatNumber(currentLocale,
							PriceMath.roundToThousandths(merchandise.stockGeneral),
							-1),
					unit));
			auxStockView.setText(formatter.format(currentLocale, "%s %s",
					formatter.formatNumber(currentLocale,
							PriceMath.roundToThousandths(merchandise.stockAux),
							-1),
					unit));
			if (merchandise.packageSize == 0D) {
				packageSizeView.setText(null);
			}
			else {
				BigDecimal left = merchandise.packageSize > 0D ? BigDecimal.ONE :
						PriceMath.roundToThousandths(Math.abs(merchandise.packageSize));
				BigDecimal right = merchandise.packageSize > 0D ?
						PriceMath.roundToThousandths(merchandise.packageSize) : BigDecimal.ONE;
				packageSizeView.setText(formatter.format("%s=%s %s",
						formatter.formatNumber(currentLocale, left, -1),
						formatter.formatNumber(currentLocale, right, -1),
						unit));
			}
		}
	}

	private void setPackageCount (int packages, boolean refresh) {
		suppressTextWatcher = true;
		double quantity = merchandise.packageQuantity * packages;
		if (integerQuantities) {
			quantityInput.setTextKeepState(
					Integer.toString((int) quantity));
		}
		else {
			quantityInput.setTextKeepState(formatter.formatNumber(
					PriceMath.roundToThousandths(quantity),
					-1));
		}
		if (refresh) {
			packagesInput.setText(formatter.format(
					"%d", packages));
			packagesInput.setSelection(
					packagesInput.length());
		}
		updateHighlight();
		suppressTextWatcher = false;
	}

	private void setQuantityValue (double quantity, boolean refresh) {
		suppressTextWatcher = true;
		int i = (int) Math.floor((quantity / merchandise.packageQuantity));
		if (refresh) {
			if (integerQuantities) {
				quantityInput.setText(formatter.format(
						"%d", (int) quantity));
			}
			else {
				quantityInput.setText(formatter.formatNumber(
						PriceMath.roundToThousandths(quantity),
						-1));
			}
			quantityInput.setSelection(
					quantityInput.length());
		}
		packagesInput.setTextKeepState(Integer.toString(i));
		updateHighlight();
		suppressTextWatcher = false;
	}

	private void reloadItem () {
		loadItem(false);
	}

	private void loadItem (boolean fullReload) {
		if (currentItem != null) {
			merchandise = documentDatabase.getProductByRowId(currentItem.merchandiseId);
			merchandise.availableQuantity = PriceMath.computeLinePrice(document,
					merchandise, settings, currentItem.quantity).doubleValue();
		}
		else if (merchandise != null) {
			if (!fullReload && settings.isQuickSaleAllowed(document.statusCode)) {
				ArrayList<DocumentItem> items = document.getLines();
				Bundle args = getArguments();
				if (items != null) {
					for (DocumentItem i : items) {
						if (i.merchandiseId == merchandise.rowId &&
								(args == null || !args.containsKey("batch") ||
										args.getSerializable("batch").equals(i.batchNumber))) {
							currentItem = i;
							comments = i.comments;
							merchandise.availableQuantity = PriceMath.computeLinePrice(document,
									merchandise, settings, i.quantity).doubleValue();
							break;
						}
					}
				}
			}
			if (currentItem == null) {
				String itemTagField = settings.getItemTagField();
				if (!TextUtils.isEmpty(itemTagField)) comments =
						(String) merchandise.getField(itemTagField);
				double available = documentDatabase.getProductById(merchandise.code).availableQuantity;
				merchandise.availableQuantity = available;
				merchandise.availableQuantity =
						PriceMath.computeLinePrice(document, merchandise,
								settings, 0D)
								.doubleValue();
			}
		}

		toolbar.setTitle(currentItem != null ? (R.string.title_edit_item) :
				(R.string.title_add_item));
		if (currentItem != null)
			toolbar.setTitle(toolbar.getTitle() + session.itemLabel(
					currentItem));
		if (actionBarTitle != null)
			actionBarTitle.setText(toolbar.getTitle());
		if (currentItem != null) {
			if (isPackedUnit())
				setPackageCount(currentItem.packages + (int) getPlannedQuantity(), true);
			else
				setQuantityValue(currentItem.quantity + getPlannedQuantity(), true);
		}
		else {
			if (isPackedUnit())
				setPackageCount((int) resolvePlannedQuantity(settings.getDefaultAmount()), true);
			else
				setQuantityValue(resolvePlannedQuantity(settings.getDefaultAmount()), true);
		}

		if (merchandise != null) {
			if (titleContainer != null) {
				itemCodeView.setText(merchandise.code);
				itemNameView.setText(merchandise.name);
			}
			else {
				toolbar.setSubtitle(merchandise.name);
			}

			helper.getLocale();
			if (TextUtils.isEmpty(merchandise.unit))
				getString(R.string.measurement_units);
			updateUnitLabels();

			if (localizationView != null)
				localizationView.setText(merchandise.location);
		}
		else {
			if (titleContainer != null) {
				itemCodeView.setText(null);
				itemNameView.setText(null);
			}
			else {
				toolbar.setSubtitle(null);
			}

			maxQuantityView.setText(null);
			packageSizeView.setText(null);
		}

		if (featuresEnabled) {
			quantityInput.setNextFocusForwardId(R.id.feature);
			packagesInput.setNextFocusForwardId(R.id.feature);

			if (merchandise.featureUsage != 0) {
				if (featureContainer.getVisibility() != View.VISIBLE)
					featureContainer.setVisibility(View.VISIBLE);
				if (currentItem != null)
					featureInput.setText(currentItem.feature);
				else
					featureInput.setText(null);
				if (merchandise.featureId != null) {
					String sql = "SELECT nazwa FROM cechy WHERE id = ?";
					String displayName = documentDatabase.queryString(sql, merchandise.featureId);
					if (!TextUtils.isEmpty(displayName))
						featureNameView.setText(StringUtils.capitalize(displayName));
					else
						featureNameView.setText(R.string.amount_feature);

					featureOptions = documentDatabase.getAttributeValues(merchandise.featureId);
					switch (merchandise.featureMode) {
						case 1:
							if (!featureInput.isFocusable()) {
								featureInput.setFocusableInTouchMode(true);
								featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
							}
							if (featureListButton.getVisibility() != View.VISIBLE)
								featureListButton.setVisibility(View.VISIBLE);
							featureListButton.setEnabled(featureOptions != null &&
									!featureOptions.isEmpty());
							break;
						case 2:
							if (featureInput.isFocusable()) {
								featureInput.setFocusable(false);
								featureInput.setInputType(InputType.TYPE_NULL);
							}
							if (featureListButton.getVisibility() != View.VISIBLE)
								featureListButton.setVisibility(View.VISIBLE);
							featureListButton.setEnabled(featureOptions != null &&
									!featureOptions.isEmpty());
							break;
						default:
							if (!featureInput.isFocusable()) {
								featureInput.setFocusableInTouchMode(true);
								featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
							}
							if (featureListButton.getVisibility() != View.GONE)
								featureListButton.setVisibility(View.GONE);
					}
				}
				else {
					if (!featureInput.isFocusable()) {
						featureInput.setFocusableInTouchMode(true);
						featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					if (featureListButton.getVisibility() != View.GONE)
						featureListButton.setVisibility(
								View.GONE);
				}
			}
			else {
				featureContainer.setVisibility(View.GONE);
			}
		}

		if (batchesEnabled) {
			if (featuresEnabled) featureInput.setNextFocusForwardId(R.id.batch);
			else {
				quantityInput.setNextFocusForwardId(R.id.batch);
				packagesInput.setNextFocusForwardId(R.id.batch);
			}

			if (merchandise.batchUsage != 0) {
				if (batchContainer.getVisibility() != View.VISIBLE)
					batchContainer.setVisibility(View.VISIBLE);
				if (currentItem != null) {
					batchInput.setTag(currentItem.batchId);
					batchInput.setText(currentItem.batchNumber);
					descriptionInput.setText(currentItem.batchDescription);
					dateView.setText(currentItem.batchDate != null ?
							(DateFormats.formatDate(currentItem.batchDate, "yyyy-MM-dd")) :
							null);
				}
				else {
					batchInput.setTag(null);
					batchInput.setText(null);
					descriptionInput.setText(null);
					dateView.setText(null);
				}

				if (merchandise.batchFlags > 0) {
					String string = getString(R.string.amount_batch) +
							": " + getString(R.string.amount_batch_code) + " / " +
							getString(R.string.amount_batch_description) + " / " +
							getString(R.string.amount_batch_date);
					if (!TextUtils.isEmpty(string))
						batchNameView.setText(string);
					else
						batchNameView.setText(R.string.amount_batch);

					batchOptions = documentDatabase.
							getLotDescriptions(merchandise.code, merchandise.unit);
					descriptionOptions = documentDatabase.getLotNames();

					if (document.docType.hasEditableBatches()) {
						if (!batchInput.isFocusable()) {
							batchInput.setFocusableInTouchMode(true);
							batchInput.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						batchInput.setEnabled((merchandise.batchFlags & 0x01) == 0x01);
						batchListButton.setEnabled(document.docType ==
								DocumentType.IN);

						if (!descriptionInput.isFocusable()) {
							descriptionInput.setFocusableInTouchMode(true);
							descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						descriptionInput.setEnabled((merchandise.batchFlags & 0x04) == 0x04);
						descriptionListButton.setEnabled(descriptionOptions != null &&
								!descriptionOptions.isEmpty() && (
								merchandise.batchFlags & 0x08) == 0x08);

						if (!dateView.isFocusable()) {
							dateView.setFocusableInTouchMode(true);
							dateView.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						dateView.setEnabled((merchandise.batchFlags & 0x02) == 0x02);
					}
					else {
						if (batchInput.isFocusable()) {
							batchInput.setFocusable(false);
							batchInput.setInputType(InputType.TYPE_NULL);
						}
						batchInput.setEnabled(false);
						batchListButton.setEnabled(batchOptions != null &&
								!batchOptions.isEmpty());

						if (descriptionInput.isFocusable()) {
							descriptionInput.setFocusable(false);
							descriptionInput.setInputType(InputType.TYPE_NULL);
						}
						descriptionInput.setEnabled(false);
						descriptionListButton.setEnabled(false);

						if (dateView.isFocusable()) {
							dateView.setFocusable(false);
							dateView.setInputType(InputType.TYPE_NULL);
						}
						dateView.setEnabled(false);

						selectBatch(getBatchArgument());
					}
				}
				else {
					if (batchInput.isFocusable()) {
						batchInput.setFocusable(false);
						batchInput.setInputType(InputType.TYPE_NULL);
					}
					batchInput.setEnabled(false);
					batchListButton.setEnabled(false);

					if (descriptionInput.isFocusable()) {
						descriptionInput.setFocusable(false);
						descriptionInput.setInputType(InputType.TYPE_NULL);
					}
					descriptionInput.setEnabled(false);
					descriptionListButton.setEnabled(false);
					if (dateView.isFocusable()) {
						dateView.setFocusable(false);
						dateView.setInputType(InputType.TYPE_NULL);
					}
					dateView.setEnabled(false);
				}
			}
			else {
				batchContainer.setVisibility(View.GONE);
			}
		}

		ViewUtils.setEditable(quantityInput, quantityInput.isEnabled() &&
				!isPackedUnit());
		ViewUtils.setEditable(packagesInput, packagesInput.isEnabled() &&
				!isPackageCountMode());
	}

	private void showBatchPicker() {
		String code = ViewUtils.getText(batchInput);
		int index = -1;
		if (code != null) {
			for (int i = 0, c = batchOptions.size(); i < c; i++) {
				if (code.equalsIgnoreCase(batchOptions.get(i))) {
					index = i;
					break;
				}
			}
		}
		Bundle args = new Bundle(2);
		args.putStringArrayList("batches", batchOptions);
		args.putInt("position", index);
		ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:batches");
	}

	private void showDatePicker () {
		if (getChildFragmentManager().findFragmentByTag("dialog:dates") == null) {
			DatePickerDialog dialog = new DatePickerDialog();
			dialog.show(getChildFragmentManager(), "dialog:dates");
		}
	}

	private void showDescriptionPicker() {
		String name = ViewUtils.getText(descriptionInput);
		int position = -1;
		if (name != null) {
			for (int i = 0, c = descriptionOptions.size(); i < c; i++)
				if (name.equalsIgnoreCase(descriptionOptions.get(i))) {
					position = i;
					break;
				}
		}
		Bundle args = new Bundle(2);
		args.putStringArrayList("descriptions", descriptionOptions);
		args.putInt("position", position);
		ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:descriptions");
	}

	private void openItemDetails () {
		Merchandise merchandise = this.merchandise;
		if (merchandise == null) {
			return;
		}
		if (!isResumed()) {
			return;
		}
		Bundle args = new Bundle(1);
		args.putLong("esale:ID", merchandise.rowId);
		String sql = "SELECT id FROM towary WHERE rowid = ?";
		String uid = documentDatabase.queryString(sql, merchandise.rowId);
		args.putString("esale:MERCHANDISE_ID", uid);
		args.putString("esale:CLIENT_ID", document.clientId);
		if (settings.isShowPayerHistory()) {
			args.putString("esale:PAYER_ID", document.payerId);
		}
		args.putBoolean("esale:DISABLE_PICKER", true);
		Intent intent = new Intent(getContext(),
			DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.extra.DETAILS",
			6)
			.putExtra("com.mayer.esale3.extra.DATA", args);
		startActivity(intent);
	}

	private void showFeaturePicker () {
		String code = ViewUtils.getText(featureInput);
		int position = -1;
		if (code != null) {
			for (int i = 0, c = featureOptions.size(); i < c; i++) {
				if (code.equalsIgnoreCase(featureOptions.get(i))) {
					position = i;
					break;
				}
			}
		}
		Bundle args = new Bundle(2);
		args.putStringArrayList("features", featureOptions);
		args.putInt("position", position);
		ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:features");
	}

	private void saveItem (boolean confirm) {
		saveItem(confirm, false);
	}

	private void saveItem (boolean confirm, boolean promptNext) {
		ArrayList<DocumentItem> list = document.getLines();
		if (list == null) throw new IllegalStateException("Document has " +
				"no items");
		double quantity = Values.toDouble(quantityInput.getText());
		int packages = Values.toInt(packagesInput.getText());
		if (document.docType != DocumentType.IN) {
			if (quantity < 0D) {
				quantityInput.requestFocus();
				Toaster.makeText(getContext(),
						R.string.toast_item_invalid_amount, Toast.LENGTH_LONG)
						.show();
				return;
			}
			else if (limitedQuantities && quantity >
					merchandise.availableQuantity && merchandise
					.kind != 1) {
				quantityInput.requestFocus();
				Toaster.makeText(getContext(),
						R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
				return;
			}
			else if (quantity == 0D) {
				if (currentItem == null) {
					quantityInput.requestFocus();
					Toaster.makeText(getContext(),
							R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
					return;
				}
				else if (!(currentItem.totalQuantity > 0D)) {
					list.remove(currentItem);
					session.setItemNew(currentItem.merchandiseId, false);
					if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
						currentItem.status = (currentItem.totalQuantity > 0D) ? Integer.valueOf(2) : null;
						session.refreshItemStatus(currentItem.merchandiseId);
					}
					session.verifyStockLevels(currentItem.merchandiseId);
					document.recalculateTotals(settings);
					session.notifyObservers(null, 23);
					session.notifyObservers(null, 22);
					dismiss();
					return;
				}
			}
		}

		String feature = null;
		if (featuresEnabled &&
				merchandise.featureUsage != 0) {
			feature = ViewUtils.getText(featureInput);
			if (feature != null) {
				feature = feature.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
			}
			if (TextUtils.isEmpty(feature)) {
				feature = null;
			}
			if (merchandise.featureUsage == 2 &&
					document.docType.hasStrictFeatures() && feature == null) {
				if (merchandise.featureMode != 2)
					featureInput.requestFocus();
				Toaster.makeText(getContext(),
						R.string.toast_item_invalid_feature, Toast.LENGTH_LONG).show();
				return;
			}
		}

		boolean missing = true; String batchId = null, documentNo = null, lotDate = null, date = null;
		if (batchesEnabled && merchandise.batchUsage != 0) {
			batchId = ViewUtils.getTag(batchInput);
			documentNo = ViewUtils.getText(batchInput);
			lotDate = ViewUtils.getText(descriptionInput);
			date = ViewUtils.getText(dateView);
			if (batchId != null &&
					batchId.length() == 0) {
				batchId = null;
			}
			if (documentNo != null &&
					documentNo.length() == 0) {
				documentNo = null;
			}
			if (lotDate != null &&
					lotDate.length() == 0) {
				lotDate = null;
			}
			if (date != null && date.length() == 0) {
				date = null;
			}
			if (merchandise.batchUsage == 2 &&
					document.docType.hasStrictBatches()) {
				if (document.docType.hasEditableBatches()) {
					if ((merchandise.batchFlags & 0x01) == 0x01 && documentNo == null) {
						batchInput.requestFocus();
						missing = false;
					}
					else if ((merchandise.batchFlags & 0x04) == 0x04 && lotDate == null) {
						descriptionInput.requestFocus();
						missing = false;
					}
					else if ((merchandise.batchFlags & 0x08) == 0x08 && lotDate == null) {
						showDescriptionPicker();
						missing = false;
					}
					else if ((merchandise.batchFlags & 0x02) == 0x02 && date == null) {
						dateView.requestFocus();
						missing = false;
					}
					else {
						missing = true;
					}
				}
				else {
					if (batchId == null) {
						showBatchPicker();
						missing = false;
					}
					else {
						missing = true;
					}
				}
				if (!missing) {
					Toaster.makeText(getContext(),
							R.string.toast_item_invalid_batch, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		if (TextUtils.isEmpty(comments))
			comments = null;
		boolean newItem;
		if (newItem = currentItem == null)
			currentItem = new DocumentItem(document, merchandise);
		currentItem.quantity = quantity;
		currentItem.packages = packages;
		currentItem.listPrice = PriceMath.roundToCents(merchandise.basePrice).doubleValue();
		currentItem.unitPrice = (document.docType != DocumentType.WG)
				? currentItem.listPrice : 0D;
		currentItem.grossPrice = (document.docType != DocumentType.WG)
				? PriceMath.applyMarkup(currentItem.listPrice, Double
				.valueOf(merchandise.vatRate)).doubleValue()
				: 0D;
		currentItem.priceDiff = 0D;
		currentItem.discount = 0D;
		currentItem.markup = 0D;
		currentItem.comments = comments;
		currentItem.priceSource = -1;
		currentItem.feature = feature;
		currentItem.batchId = batchId;
		currentItem.batchNumber = documentNo;
		currentItem.batchDescription = lotDate;
		currentItem.batchDate = DateFormats
				.parseDate(date);
		if (!settings.isNoMergeItems() && document.mergeLine
				(currentItem) || !newItem) {
			if (currentItem.original != null)
				currentItem = currentItem.original;
		}
		else
			list.add(currentItem);

		session.setItemNew(currentItem.merchandiseId, true);
		if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
			if (currentItem.totalQuantity > 0D)
				currentItem.status = currentItem.quantity > 0D ?
						((currentItem.quantity == currentItem.totalQuantity) ? 9 : 3) :
						2;
			else
				currentItem.status = currentItem.quantity > 0D ? Integer.valueOf(1) : null;
			session.refreshItemStatus(currentItem.merchandiseId);
		}

		session.verifyStockLevels(currentItem.merchandiseId);
		document.recalculateTotals(settings);
		session.notifyObservers(null, 23);
		session.notifyObservers(null, 22);
		if (!confirm) {
			onDismiss(getDialog());
			Toaster.makeText(getContext(), getResources().getQuantityString(R.plurals.toast_item_stored,
					1, 1), Toast.LENGTH_SHORT).show();
		}

		if (promptNext && DialogHelper.showConfirmNegative(getContext(),
				getString(R.string.title_question),
				getString(R.string.message_add_next_item),
				getString(R.string.button_yes), getString(R.string.button_no))) {
			if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
				lastStoredAmount = currentItem.unitPrice;
			}
			currentItem = null;
			skipItemReload = true;
			loadItem(true);
			lastStoredAmount = -1D;
			skipItemReload = false;

			packagesInput.clearFocus();
			quantityInput.clearFocus();
			if (isPackedUnit())
				packagesInput.requestFocus();
			else
				quantityInput.requestFocus();
			Toaster.makeText(getContext(),
					R.string.toast_next_item_edition,
					Toast.LENGTH_SHORT).show();
		}
		else if (autoNextItem && currentItem.position <
				currentItem.count && (currentItem =
				session.findDuplicateItem(currentItem)) != null) {
			skipItemReload = true;
			reloadItem();
			skipItemReload = false;

			packagesInput.clearFocus();
			quantityInput.clearFocus();
			if (isPackedUnit())
				packagesInput.requestFocus();
			else
				quantityInput.requestFocus();
			Toaster.makeText(getContext(),
					R.string.toast_next_item_edition,
					Toast.LENGTH_SHORT).show();
		}
		else {
			dismiss();
		}
	}

	private void updateHighlight () {
		double quantity = Values.toDouble(quantityInput.getText());
		boolean state = false;
		if (quantity < 0D || quantity == 0D && currentItem == null)
			state = true;
		else if (limitedQuantities && merchandise
				.kind != 1 && quantity > merchandise.availableQuantity)
			state = true;
		if (!state && currentItem != null && currentItem.totalQuantity > 0D) {
			state = quantity != currentItem.totalQuantity;
		}
		highlightAmount(quantityInput, state);
	}

	private void showCommentsDialog () {
		Bundle args = new Bundle(1);
		args.putString("comments", comments);
		InputDialog dialog = new InputDialog();
		dialog.setArguments(args);
		dialog.setInputEnabled((settings.getAccessTypeIfUnset(document.statusCode) &
				0x2000) != 0);
		dialog.show(getChildFragmentManager(), "dialog:comments");
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null &&
				arguments.containsKey("plu") && arguments
				.getSerializable("action") == ActionType.STORE)
			saveItem(false, false);
	}

	public void setCurrentItem (DocumentItem currentItem) {
		if (this.currentItem == currentItem)
			return;
		this.currentItem = currentItem;
		merchandise = null;
		comments = currentItem != null ? (currentItem
				.comments) : null;
		autoNextItem = false;
		if (getView() != null)
			reloadItem();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (!photoManager.onActivityResult(requestCode, resultCode, data, itemImageView))
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void setMerchandise (Merchandise merchandise) {
		if (this.merchandise == merchandise)
			return;
		this.merchandise = merchandise;
		currentItem = null;
		comments = null;
		autoNextItem = true;
		if (getView() != null)
			reloadItem();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		session = ((DocumentController.ControllerHolder) getActivity()).getController();
		documentDatabase = session.getDatabase();
		settings = session.getSettings();
		helper = session.getDataStore();
		formatter = new NumberFormatter();
		document = session.getDocument();
		integerQuantities = settings.isIntegerAmounts();
		if (settings.isNotIntegerAmountsUnit() && merchandise != null && merchandise.unit != null)
			integerQuantities = !merchandise.unit.trim().endsWith(".");
		errorSpan = new ForegroundColorSpan(ColorResolver.resolveColor(getContext(),
				R.attr.textColorError, android.graphics.Color.RED));
		limitedQuantities = document.docType
				.isChangingQuantities(settings,
						document.statusCode) &&
				document.docType
				.hasLimitedQuantities(settings);
		featuresEnabled = settings.getFeatureTypes().contains(document.docType);
		batchesEnabled = settings.getBatchTypes().contains(document.docType);

		locale = helper.getLocale();
		dateFormat = DateFormat
				.getDateInstance((DeviceConfig.isLargeScreen
								(getResources().getConfiguration()) ||
								DeviceConfig.isLandscape(
										getResources().getConfiguration()))
								? DateFormat.LONG : DateFormat.MEDIUM,
						locale);

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			comments = savedInstanceState.getString("esale:comments");

			if ((currentItem = savedInstanceState.getParcelable(
					"esale:item")) == null)
				merchandise = savedInstanceState.getParcelable("esale:merchandise");
		}
		else {
			setStyle(0, R.style.AppThemeOverlay_DialogWhenLarge);
		}

		photoManager = new PhotoCapture(this, savedInstanceState,
				"document", document.docType + "." + document.number +
						"." + (merchandise == null ? currentItem.id : merchandise.code));
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_spec_quantity, container, false);

		toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		itemCodeView = (TextView) v.findViewById(R.id.code);
		itemNameView = (TextView) v.findViewById(R.id.name1);
		maxQuantityView = (TextView) v.findViewById(R.id.max_quantity);
		packageSizeView = (TextView) v.findViewById(R.id.package_size);
		quantityInput = (EditText) v.findViewById(R.id.quantity);
		packagesInput = (EditText) v.findViewById(R.id.packages);
		titleContainer = v.findViewById(R.id.title);
		actionBarTitle = (TextView) titleContainer.findViewById(R.id.action_bar_title);
		generalStockView = (TextView) v.findViewById(R.id.stock_general);
		auxStockView = (TextView) v.findViewById(R.id.stock_aux);

		if (featuresEnabled) {
			ViewStub showHideStub = (ViewStub) v.findViewById(R.id.stub1);
			((View) showHideStub.getParent()).setVisibility(View.VISIBLE);

			featureContainer = showHideStub.inflate();
			featureNameView = (TextView) featureContainer.findViewById(R.id.featureName);
			featureInput = (EditText) featureContainer.findViewById(R.id.feature);
			featureListButton = (ImageButton) featureContainer.findViewById(R.id.featureList);

			featureInput.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) &
					0x4000) != 0);
			featureListButton.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) &
					0x4000) != 0);
		}

		if (batchesEnabled) {
			ViewStub itemStub = (ViewStub) v.findViewById(R.id.stub3);
			((View) itemStub.getParent()).setVisibility(View.VISIBLE);

			batchContainer = itemStub.inflate();
			batchNameView = (TextView) batchContainer.findViewById(R.id.batchName);
			batchInput = (EditText) batchContainer.findViewById(R.id.batch);
			batchListButton = (ImageButton) batchContainer.findViewById(R.id.batchList);
			descriptionInput = (EditText) batchContainer.findViewById(R.id.description);
			descriptionListButton = (ImageButton) batchContainer
					.findViewById(R.id.descriptionList);
			dateView = (TextView) batchContainer.findViewById(R.id.date);

			batchInput.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) &
					0x8000) != 0);
			batchListButton.setEnabled((settings.getAccessTypeIfUnset(
					document.statusCode) & 0x8000) != 0);
			descriptionInput.setEnabled((settings.getAccessTypeIfUnset
					(document.statusCode) & 0x8000) != 0);
			descriptionListButton.setEnabled((settings.getAccessTypeIfUnset
					(document.statusCode) & 0x8000) != 0);
			dateView.setEnabled((settings.getAccessTypeIfUnset
					(document.statusCode) & 0x8000) != 0);
		}

		toolbar.inflateMenu(R.menu.spec_quantity_menu);
		saveMenuView = toolbar.findViewById(R.id.menu_item_save);

		NumberMask mask =
				new NumberMask(helper.getLocale());
		quantityInput.setTransformationMethod(mask);
		if (!integerQuantities) {
			quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER |
					InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(quantityInput,
					DigitsFilter.DECIMAL);
		}

		if (settings.getLocalizationItemTypes().contains(
				document.docType)) {
			v.findViewById(R.id.localization_image).setVisibility(View.VISIBLE);
			v.findViewById(R.id.localization_label).setVisibility(View.VISIBLE);
			v.findViewById(R.id.localization).setVisibility(View.VISIBLE);
			localizationView = (TextView) v.findViewById(R.id.localization);
		}
		quantityLabelView = (TextView) v.findViewById(R.id.quantity_label);
		packagesLabelView = (TextView) v.findViewById(R.id.packages_label);

		reloadItem();

		Menu menu = toolbar.getMenu();
		if (isPackedUnit())
			packagesInput.requestFocus();
		else
			quantityInput.requestFocus();

		if (settings.getPhotoHeaderTypes().contains(document.docType))
			itemImageView = (ImageView) v.findViewById(R.id.image);
		photoManager.loadInto(itemImageView);
		if (itemImageView == null ||
				LicenseManager.getInstance().isType(66)) {
			menu.findItem(R.id.menu_item_photo_camera).setVisible(false);
			menu.findItem(R.id.menu_item_photo_gallery).setVisible(false);
			menu.findItem(R.id.menu_item_remove).setVisible(false);
		}

		return v;
	}

	@Override
	public void onDestroy () {
		super.onDestroy();
		session = null;
	}

	@Override
	public void onDestroyView() {
		if (currentItem == null || !documentDatabase.isNewProduct(currentItem.merchandiseId))
			photoManager.clearPhoto(itemImageView);
		super.onDestroyView();

		toolbar.setOnMenuItemClickListener(null);
		toolbar = null;
		if (titleContainer != null) {
			titleContainer.setOnClickListener(null);
			titleContainer = null;
		}
		itemCodeView = null;
		itemNameView = null;
		quantityInput.addTextChangedListener(null);
		quantityInput.setOnEditorActionListener(null);
		quantityInput = null;
		packagesInput.addTextChangedListener(null);
		packagesInput.setOnEditorActionListener(null);
		packagesInput = null;
		saveMenuView.setOnLongClickListener(null);

		if (featuresEnabled) {
			featureInput.addTextChangedListener(null);
			featureInput.setOnEditorActionListener(null);
			featureListButton.setOnClickListener(null);
			featureListButton.setOnLongClickListener(null);
		}

		if (batchesEnabled) {
			batchInput.removeTextChangedListener(this);
			batchInput.setOnEditorActionListener(null);
			batchListButton.setOnClickListener(null);
			batchListButton.setOnLongClickListener(null);
			descriptionInput.removeTextChangedListener(this);
			descriptionInput.setOnEditorActionListener(null);
			descriptionListButton.setOnClickListener(null);
			descriptionListButton.setOnLongClickListener(null);
			dateView.setOnClickListener(null);
			dateView.setOnLongClickListener(null);
		}
		featureNameView = null;
		featureInput = null;
		featureListButton = null;
		featureContainer = null;
		maxQuantityView = null;
		packageSizeView = null;
		generalStockView = null;
		auxStockView = null;
		actionBarTitle = null;
		if (itemImageView != null) {
			itemImageView.setOnClickListener(null);
			itemImageView = null;
		}
		localizationView = null;
		quantityLabelView = null;
		packagesLabelView = null;
	}

	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged (Editable s) {
		if (skipItemReload)
			// the next item is being loaded
			return;
		if (suppressTextWatcher)
			// the text is being set programmatically
			return;
		View view = ViewUtils.findEditedView(getView(),
				s);
		if (view == null) return;
		switch (view.getId()) {
			case R.id.quantity:
				setQuantityValue(Values.toDouble(s), false);
				break;
			case R.id.packages:
				setPackageCount(Values.toInt(s), false);
				break;
			case R.id.batch:
			case R.id.description:
			case R.id.date:
				batchInput.setTag(null);
				break;
			case R.id.feature:
				TextFilter.apply(s, "\t\r\n");
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		if (!photoManager.onRequestPermissionsResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("esale:comments", comments);
		outState.putParcelable("esale:item", currentItem);
		outState.putParcelable("esale:merchandise", merchandise);
		photoManager.saveState(outState);
	}

	@Override
	public void onListItemClick (DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
		switch (dialog.getTag()) {
			case "dialog:descriptions": {
				dialog.dismiss();
				String option = (String) parent.getItemAtPosition(position);
				descriptionInput.setText(option);
			}
			break;
			case "dialog:features": {
				dialog.dismiss();
				String option = (String) parent.getItemAtPosition(position);
				featureInput.setText(option);
			}
			break;
			case "dialog:batches": {
				dialog.dismiss();
				String[] items = ((String) parent.getItemAtPosition(position))
						.replace("\n", "").split(":\u0001", 5);
				suppressTextWatcher = true;
				batchInput.setTag(items[0].replace("[", "").replace("]",
						""));
				batchInput.setText(items[2]);
				descriptionInput.setText(items[3]);
				dateView.setText(items[4]);
				dateView.setText(items[4]);

				try {
					if (Values.toDouble(quantityInput.getText()) == 0D && settings.isEnterBatchStock())
						setQuantityValue(Double.parseDouble(items[1].split(" ")[0]), true);
				}
				catch (Exception ignored) {}

				suppressTextWatcher = false;
			}
			break;
		}
	}

	@Override
	public void onViewStateRestored (Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		toolbar.setOnMenuItemClickListener(this);
		if (titleContainer != null)
			titleContainer.setOnClickListener(this);
		quantityInput.addTextChangedListener(this);
		quantityInput.setOnEditorActionListener(this);
		packagesInput.addTextChangedListener(this);
		packagesInput.setOnEditorActionListener(this);
		saveMenuView.setOnLongClickListener(this);

		if (featuresEnabled) {
			featureInput.addTextChangedListener(this);
			featureInput.setOnEditorActionListener(this);
			featureListButton.setOnClickListener(this);
			featureListButton.setOnLongClickListener(this);
		}

		if (batchesEnabled) {
			batchInput.addTextChangedListener(this);
			batchInput.setOnEditorActionListener(this);
			batchListButton.setOnClickListener(this);
			batchListButton.setOnLongClickListener(this);
			descriptionInput.addTextChangedListener(this);
			descriptionInput.setOnEditorActionListener(this);
			descriptionListButton.setOnClickListener(this);
			descriptionListButton.setOnLongClickListener(this);
			dateView.setOnClickListener(this);
			dateView.setOnLongClickListener(this);
		}

		if (itemImageView != null)
			itemImageView.setOnClickListener(this);
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void configureDialog (DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:features": {
				Bundle map = dialog.getArguments();
				ArrayList<String> options = map.getStringArrayList(
						"features");
				int index = map.getInt("position",
						-1);
				ChoiceListAdapter<String> adapter = new ChoiceListAdapter<>(
						R.layout.listitem_single_choice, options);
				ListDialog feature = (ListDialog) (dialog);
				feature.setTitle(R.string.title_select_feature);
				feature.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				feature.setSelectedPosition(index);
				feature.setCanceledOnTouchOutside(true);
				feature.setListener(this);
				feature.setAdapter(adapter);
			}
			break;
			case "dialog:batches": {
				Bundle map = dialog.getArguments();
				ArrayList<String> options = map.getStringArrayList(
						"batches");
				int index = map.getInt("position",
						-1);
				ChoiceListAdapter<String> adapter = new ChoiceListAdapter<>(
						R.layout.listitem_single_choice, options);
				ListDialog picker = (ListDialog) (dialog);
				picker.setTitle(R.string.title_select_batch);
				picker.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				picker.setSelectedPosition(index);
				picker.setCanceledOnTouchOutside(true);
				picker.setListener(this);
				picker.setAdapter(adapter);
			}
			break;
			case "dialog:comments": {
				Bundle bundle = dialog.getArguments();
				String comment = bundle.getString("comments");
				InputDialog comments = (InputDialog) (dialog);
				comments.setTitle(R.string.title_comments);
				comments.setHintResource(R.string.hint_enter_comments);
				comments.setText(comment);
				comments.setInputType(InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				comments.setIgnoredChars("\n\r\t");
				comments.setCanceledOnTouchOutside(true);
				comments.setListener(this);
				comments.setMaxLength(200);
				comments.setMaxLines(3);
			}
			break;
			case "dialog:photoRemove": {
				ConfirmDialog removePhotoDialog = (ConfirmDialog) (dialog);
				removePhotoDialog.setTitle(R.string.title_question);
				removePhotoDialog.setMessage(R.string.message_photo_removal);
				removePhotoDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				removePhotoDialog.setPositiveButton(R.string.button_yes);
				removePhotoDialog.setNegativeButton(R.string.button_no);
				removePhotoDialog.setCanceledOnTouchOutside(true);
				removePhotoDialog.setListener(this);
			}
			break;
			case "dialog:dates": {
				DatePickerDialog date = (DatePickerDialog) (dialog);
				date.setTitle(R.string.title_select_date);
				if (ViewUtils.getText(dateView) != null) {
					try {
						date.setDate(java.sql.Date.valueOf(ViewUtils.getText(dateView)));
					} catch (IllegalArgumentException ignored) {}
				}
				date.setCanceledOnTouchOutside(true);
				date.setListener(this);
			}
			break;
			case "dialog:descriptions": {
				Bundle arguments = dialog.getArguments();
				ArrayList<String> entries = arguments.getStringArrayList(
						"descriptions");
				int index = arguments.getInt("position",
						-1);
				ChoiceListAdapter<String> adapter = new ChoiceListAdapter<>(
						R.layout.listitem_single_choice, entries);
				ListDialog picker = (ListDialog) (dialog);
				picker.setTitle(R.string.title_select_description);
				picker.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				picker.setSelectedPosition(index);
				picker.setCanceledOnTouchOutside(true);
				picker.setListener(this);
				picker.setAdapter(adapter);
			}
			break;
		}
	}

	@Override
	public void onClick (View view) {
		switch (view.getId()) {
			case R.id.date:
				showDatePicker();
				break;
			case R.id.descriptionList:
				showDescriptionPicker();
				break;
			case R.id.batchList:
				showBatchPicker();
				break;
			case R.id.featureList:
				showFeaturePicker();
				break;
			case R.id.image:
				photoManager.viewPhoto();
				break;
			case R.id.title:
				openItemDetails();
				break;
		}
	}

	@Override
	public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
		switch (actionId){
			case EditorInfo.IME_NULL:
				View view = v.focusSearch(View.FOCUS_DOWN);
				if (view != null && view.onCheckIsTextEditor()) {
					return false;
				}
			case EditorInfo.IME_ACTION_DONE:
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					saveItem(true, false);
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
		switch (keyCode){
			case KeyEvent.KEYCODE_MENU:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					toolbar.showOverflowMenu();
					return true;
				}
			default:return false;
		}
	}

	@Override
	public boolean onLongClick (View view) {
		switch (view.getId()){
			case R.id.menu_item_save:
				saving = true;
				saveItem(true, true);
				saving = false;
				return true;
			case R.id.batchList:
				suppressTextWatcher = true;
				batchInput.setTag(null);
				batchInput.setText(null);
				descriptionInput.setText(null);
				dateView.setText(null);
				suppressTextWatcher = false;
				return true;
			case R.id.descriptionList:
				descriptionInput.setText(null);
				return true;
			case R.id.date:
				dateView.setText(null);
				return true;
			case R.id.featureList:
				featureInput.setText(null);
				return true;
			default:return false;
		}
	}

	@Override
	public boolean onMenuItemClick (MenuItem item) {
		switch (item.getItemId()){
			case R.id.menu_item_note:
				showCommentsDialog();
				return true;
			case R.id.menu_item_photo_camera:
				if (!LicenseManager.getInstance()
						.hasFeature(262144))
					Snackbar.make(
							getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG)
							.show();
				else photoManager.startCamera();
				return true;
			case R.id.menu_item_photo_gallery:
				if (!LicenseManager.getInstance().hasFeature(262144))
					Snackbar.make(
							getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG)
							.show();
				else photoManager.pickFromGallery();
				return true;
			case R.id.menu_item_remove:
				(new ConfirmDialog()).show(getChildFragmentManager(),
						"dialog:photoRemove");
				return true;
			case R.id.menu_item_save:
				if (!saving) {
					saveItem(true);
				}
				return true;
			default:return false;
		}
	}

	@Override
	public void clearDialogKeyListener (Dialog dialog) {
		super.clearDialogKeyListener(dialog);
		dialog.setOnKeyListener(null);
	}

	@Override
	public void onDialogClosed (DialogFragment dialog, int which) {
		switch (dialog.getTag()) {
			case "dialog:comments":
				if (which == Activity.RESULT_OK) {
					dialog.dismiss();
					comments = ((InputDialog)
							(dialog)).getText();
				}
				else dialog.dismiss();
				break;
			case "dialog:photoRemove":
				if (which == Activity.RESULT_OK) {
					dialog.dismiss();
					photoManager.clearPhoto(itemImageView);
				}
				else dialog.dismiss();
				break;
			case "dialog:dates":
				if (which == Activity.RESULT_OK) {
					DatePickerDialog picker = (DatePickerDialog) dialog;
					Calendar calendar = picker.getCalendar();
					Calendar date = Calendar.getInstance();
					dialog.dismiss();
					date.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DATE),
							calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE), 0);
					Date time = date.getTime();
					dateView.setText(DateFormats.formatDate(time,
							"yyyy-MM-dd"));
				}
				else dialog.dismiss();
				break;
		}
	}

}
