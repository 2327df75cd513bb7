package dialogs;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import app.util.DialogHelper;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PriceMath;
import app.util.Values;

import barcode.ActionType;

import content.AppPreferences;
import content.ColorResolver;
import content.ProfileConfig;

import data.AppDatabase;
import data.DocumentController;
import data.DocumentItem;
import data.DocumentType;
import data.Merchandise;
import data.TransactionDocument;

import text.DigitsFilter;
import text.NumberMask;

import ui.ViewUtils;

import widget.Toaster;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public final class SpecDepositDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogResultListener {

	private DocumentController documentService;
	private AppPreferences preferences;
	private ProfileConfig settings;
	private TransactionDocument document;
	private boolean grossPrices;
	private boolean wholeQuantities;
	private boolean limitedQuantities;
	/**
	 * True when the dialog was opened with setMerchandise and false after setItem. When true,
	 * a save moves on to a duplicate line if one is found.
	 */
	private boolean syncFromItem = true;
	/**
	 * Set around the reloads inside storeItem, so afterTextChanged ignores the text those reloads
	 * write.
	 */
	private boolean suppressReload = false;
	/**
	 * Guards against re-entry: the apply methods write into the other inputs, which fires
	 * afterTextChanged again. Without this flag, quantity and packages would keep rewriting each
	 * other.
	 */
	private boolean updatingFields;
	private double unitSize;
	private int unitCode;
	private int priceSource;
	private DocumentItem item;
	private Merchandise merchandise;
	private String comments;
	private NumberFormatter formatter;
	private Currency currency;
	private ForegroundColorSpan errorSpan;
	private Toolbar toolbar;
	private TextView codeText;
	private TextView nameText;
	private TextView maxQuantityText;
	private TextView packageSizeText;
	private TextView priceTypeText;
	private EditText quantityInput;
	private EditText packagesInput;
	private EditText returnsInput;
	private EditText netPriceInput;
	private EditText grossPriceInput;
	private View titleView;
	private TextView stockGeneralText;
	private TextView stockAuxText;
	private TextView stockDepositText;
	private TextView titleText;
	private TextView localizationText;
	private TextView quantityLabel;
	private TextView packagesLabel;
	private AppDatabase dataStore;

	/**
	 * Computes the quantity passed in the arguments.
	 * 
	 */
	private double getCurrentQuantity() {
		// Default 0.0 means that without "plu" arguments nothing is added to the quantity of an
		// existing line.
		return resolveQuantity(0.0);
	}

	/**
	 * Computes the quantity passed in the arguments.
	 * 
	 * @param defaultValue Default value.
	 */
	private double resolveQuantity(double defaultValue) {
		// Has side effects on merchandise: the pack factor of the edited line, or the "packed"
		// argument, overrides merchandise.packFactor and packSize. Requires merchandise to be
		// non-null whenever item is set.
		Bundle arguments = getArguments();
		if (item != null) {
			// Keep the package factor of the edited item.
			double packFactor = item.packed;
			if (packFactor != merchandise.packageSize) {
				merchandise.packageSize = packFactor;
				merchandise.packageQuantity = Merchandise.toPackageQuantity(packFactor);
			}
		}

		if ((arguments != null) && arguments.containsKey("plu")) {
			if (arguments.containsKey("packed")) {
				merchandise.packageSize = arguments.getDouble("packed");
				merchandise.packageQuantity = Merchandise.toPackageQuantity(merchandise.packageSize);
			}

			if (arguments.containsKey("quantity")) {
				return arguments.getDouble("quantity");
			}

			// The unitSize > 0 check avoids dividing by zero. For example, "value" 12.50 with
			// unitSize 2.50 gives 5.000.
			if (arguments.containsKey("value") && (unitSize > 0.0)) {
				return PriceMath.roundToThousandths(arguments.getDouble("value") / unitSize).doubleValue();
			}

			// When "plu" is present but neither "quantity" nor "value" is, the result is 1.0
			// whatever default the caller passed.
			defaultValue = 1.0;
		}

		return defaultValue;
	}

	/**
	 * Checks whether package quantities can be used.
	 * 
	 * @return <code>true</code> if package quantities can be used.
	 */
	private boolean hasPackageQuantity() {
		// Mode 1 allows packages only for a pack factor other than -1, 0 or 1. Mode 2 always
		// allows them. Any other mode never does.
		switch (settings.getAmountEditLock()) {
			case 1:
				return (merchandise.packageSize != -1.0 && merchandise.packageSize != 0.0 && merchandise.packageSize != 1.0);

			case 2:
				return true;
		}

		return false;
	}

	/**
	 * Changes the field highlighting.
	 * 
	 * @param field Edit box.
	 * @param highlighted <code>true</code> when the field should be
	 * highlighted.
	 */
	private void highlightField(EditText field, boolean highlighted) {
		Editable text = field.getText();
		if (text == null) {
			return;
		}

		// Checked first so the single shared span is not attached twice. Inclusive bounds let
		// characters typed at either end take the error color.
		boolean hasSpan = (text.getSpanStart(errorSpan) > -1);
		if (highlighted) {
			if (!hasSpan) {
				text.setSpan(errorSpan, 0, field.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		} else {
			if (hasSpan) {
				text.removeSpan(errorSpan);
			}
		}
	}

	/**
	 * Updates the text labels.
	 * 
	 */
	private void updateLabels() {
		getString(R.string.measurement_units);

		Locale locale = preferences.getLocale();
		Merchandise aMerchandise = merchandise;
		String unitName = aMerchandise.unit;
		if (wholeQuantities) {
			maxQuantityText.setText(formatter.format(locale, "%d %s", (int)aMerchandise.availableQuantity, unitName));

			// Calcula e exibe a quantidade em pacotes.
			if ((item != null) && (item.totalQuantity > 0.0)) {
				quantityLabel.setText(getString(R.string.amount_count) +
						"\n" + formatter.format(locale, "%d", (int)item.totalQuantity));

				// Splits the total into full packages plus a remainder. For example, 25 with
				// packSize 12 shows "2+1".
				int fullPackages = (int)Math.floor((int)item.totalQuantity / merchandise.packageQuantity);
				packagesLabel.setText(getString(R.string.amount_packages) +
						"\n" + formatter.format("%d+%d", fullPackages, (int)((int)item.totalQuantity - merchandise.packageQuantity * fullPackages)));
			}

			stockGeneralText.setText(formatter.format(locale, "%d %s", (int)merchandise.stockGeneral, unitName));
			stockAuxText.setText(formatter.format(locale, "%d %s", (int)merchandise.stockAux, unitName));
			if (merchandise.packageSize != 0.0) {
				// A positive packFactor is units per package, shown as "1=N". A negative one is
				// packages per unit, shown as "N=1". For example, 6 gives "1=6" and -4 gives
				// "4=1".
				packageSizeText.setText(formatter.format(locale, "%d=%d %s", (merchandise.packageSize > 0.0D ? 1 : (int)Math.abs(merchandise.packageSize)), (merchandise.packageSize > 0.0D ? (int)merchandise.packageSize : 1), unitName));
				// Adds a per-package price line only when LicenseManager reports 2207 active and
				// statusCode is null or negative. For example, price 1.25 with packFactor 12 gives
				// 15.00. A negative factor multiplies by 1.
				if ((merchandise.packageSize != 1.0) && LicenseManager.isActiveFor(2207) && (Values.firstNonNull(document.statusCode, -1).intValue() < 0)) {
					packageSizeText.setText(packageSizeText.getText() +
							"\n" + formatter.format("%s %s", PriceMath.roundToCents(Values.toDouble((grossPrices ? grossPriceInput : netPriceInput).getText()) * (merchandise.packageSize > 0.0D ? (int)merchandise.packageSize : 1)).setScale(2, BigDecimal.ROUND_CEILING), currency));
				}
			} else {
				packageSizeText.setText(null);
			}
		} else {
			maxQuantityText.setText(formatter.format(locale, "%s %s", formatter.formatNumber(locale, PriceMath.roundToThousandths(merchandise.availableQuantity), -1), unitName));

			// Calcula e exibe a quantidade em pacotes.
			if ((item != null) && (item.totalQuantity > 0.0)) {
				quantityLabel.setText(getString(R.string.amount_count) +
						"\n" + formatter.format(locale, "%s", formatter.formatNumber(locale, PriceMath.roundToThousandths(item.totalQuantity), -1)));

				int fullPackages = (int)Math.floor(item.totalQuantity / merchandise.packageQuantity);
				packagesLabel.setText(getString(R.string.amount_packages) +
						"\n" + formatter.format("%d+%s", fullPackages, formatter.formatNumber(locale, PriceMath.roundToThousandths(item.totalQuantity - (merchandise.packageQuantity * fullPackages)), -1)));
			}

			stockGeneralText.setText(formatter.format(locale, "%s %s", formatter.formatNumber(locale, PriceMath.roundToThousandths(merchandise.stockGeneral), -1), unitName));
			stockAuxText.setText(formatter.format(locale, "%s %s", formatter.formatNumber(locale, PriceMath.roundToThousandths(merchandise.stockAux), -1), unitName));
			if (merchandise.packageSize != 0.0) {
				packageSizeText.setText(formatter.format("%s=%s %s", formatter.formatNumber(locale, (merchandise.packageSize > 0.0D ? BigDecimal.ONE : PriceMath.roundToThousandths(Math.abs(merchandise.packageSize))), -1), formatter.formatNumber(locale, (merchandise.packageSize > 0.0D ? PriceMath.roundToThousandths(merchandise.packageSize) : BigDecimal.ONE), -1), unitName));
				if ((merchandise.packageSize != 1.0) && LicenseManager.isActiveFor(2207) && (Values.firstNonNull(document.statusCode, -1).intValue() < 0)) {
					packageSizeText.setText(packageSizeText.getText() + "\n" + formatter.format("%s %s", PriceMath.roundToCents(Values.toBigDecimal((grossPrices ? grossPriceInput : netPriceInput).getText()).multiply((merchandise.packageSize > 0.0D ? PriceMath.roundToThousandths(merchandise.packageSize) : BigDecimal.ONE)).setScale(2, BigDecimal.ROUND_CEILING)), currency));
				}
			} else {
				packageSizeText.setText(null);
			}
		}
	}

	/**
	 * Updates the quantity data based on a packages quantity.
	 * 
	 * @param packages Packages quantity.
	 * @param notifyLabel Whether to also update the packages field.
	 */
	private void applyPackageCount(int packages, boolean notifyLabel) {
		updatingFields = true;
		// For example, 3 packages with packSize 12 gives 36.
		double totalQuantity = merchandise.packageQuantity * packages;
		if (wholeQuantities) {
			quantityInput.setTextKeepState(formatter.format("%d", (int)totalQuantity));
		} else {
			quantityInput.setTextKeepState(formatter.formatNumber(PriceMath.roundToThousandths(totalQuantity), -1));
		}

		// false when called from the packages watcher itself, so the input being typed in is not
		// rewritten.
		if (notifyLabel) {
			packagesInput.setText(formatter.format("%d", packages));
			packagesInput.setSelection(packagesInput.length());
		}

		highlightQuantity();
		updatingFields = false;
	}

	/**
	 * Updates the price data based on a price value.
	 * 
	 * @param value Price value.
	 * @param gross <code>true</code> if price value is gross.
	 * @param notifyLabel Whether to also update the edited price field.
	 */
	private void applyPrice(double value, boolean gross, boolean notifyLabel) {
		updatingFields = true;
		Double markupExemption = -2.0;
		BigDecimal netValue;
		BigDecimal grossValue;
		if (gross) {
			grossValue = PriceMath.roundToCents(value);
			netValue = PriceMath.removeMarkup(grossValue, markupExemption);
		} else {
			netValue = PriceMath.roundToCents(value);
			grossValue = PriceMath.applyMarkup(netValue, markupExemption);
		}

		if (gross) {
			// Only the other price input is rewritten while the user types. setTextKeepState keeps
			// its selection.
			if (notifyLabel) {
				grossPriceInput.setText(formatter.formatNumber(grossValue, -1));
				grossPriceInput.setSelection(grossPriceInput.length());
			}

			netPriceInput.setTextKeepState(formatter.formatNumber(netValue, -1));
		} else {
			if (notifyLabel) {
				netPriceInput.setText(formatter.formatNumber(netValue, -1));
				netPriceInput.setSelection(netPriceInput.length());
			}

			grossPriceInput.setTextKeepState(formatter.formatNumber(grossValue, -1));
		}

		// Refreshes the per-package price line, which reads the visible price input.
		updateLabels();

		highlightPrices();
		updatingFields = false;
	}

	/**
	 * Updates the quantity data based on a quantity value.
	 * 
	 * @param quantity Quantity value.
	 * @param notifyLabel Whether to also update the quantity field.
	 */
	private void applyQuantity(double quantity, boolean notifyLabel) {
		updatingFields = true;
		// For example, 30 with packSize 12 gives 2 packages.
		int packages = (int)Math.floor(quantity / merchandise.packageQuantity);

		if (notifyLabel) {
			if (wholeQuantities) {
				quantityInput.setText(formatter.format("%d", (int)quantity));
			} else {
				quantityInput.setText(formatter.formatNumber(PriceMath.roundToThousandths(quantity), -1));
			}

			quantityInput.setSelection(quantityInput.length());
		}

		packagesInput.setTextKeepState(formatter.format("%d", packages));

		highlightQuantity();
		updatingFields = false;
	}

	/**
	 * Changes the gross prices.
	 * 
	 * @param value <code>true</code> to edit gross prices.
	 */
	private void setGrossPrices(boolean value) {
		// Returns early when unchanged. Focus moves only if the input being hidden had it.
		if (grossPrices == value) {
			return;
		}

		grossPrices = value;
		if (value) {
			boolean activated = netPriceInput.isFocused();

			priceTypeText.setText(R.string.amount_gross_price);
			grossPriceInput.setVisibility(View.VISIBLE);
			netPriceInput.setVisibility(View.GONE);
			if (activated) {
				grossPriceInput.requestFocus();
				grossPriceInput.setSelection(grossPriceInput.length());
			}

			// Forward focus from quantity must go to the visible price input.
			quantityInput.setNextFocusForwardId(R.id.gross_price);
		} else {
			boolean activated = grossPriceInput.isFocused();

			priceTypeText.setText(R.string.amount_net_price);
			netPriceInput.setVisibility(View.VISIBLE);
			grossPriceInput.setVisibility(View.GONE);
			if (activated) {
				netPriceInput.requestFocus();
				netPriceInput.setSelection(netPriceInput.length());
			}

			quantityInput.setNextFocusForwardId(R.id.net_price);
		}

		updateLabels();
	}

	/**
	 * Reloads the view information.
	 * 
	 */
	private void reloadItem() {
		loadItemData(false);
	}

	/**
	 * Reloads the view information.
	 * 
	 * @param newMode <code>true</code> to skip looking up an existing line.
	 */
	private void loadItemData(boolean newMode) {
		if (item != null) {
			merchandise = dataStore.getProductByRowId(item.merchandiseId);
			// maxQuantity is taken from PriceMath.computeLinePrice with the line's current
			// quantity.
			merchandise.availableQuantity = PriceMath.computeLinePrice(document, merchandise, settings, item.quantity).doubleValue();
			unitCode = item.priceLevel;
			unitSize = item.listPrice;
		} else if (merchandise != null) {
			// priceFor(-4) is tried first. When it rounds to zero or less, priceFor(0) is used
			// instead.
			unitCode = -4;
			unitSize = PriceMath.roundToCents(merchandise.priceForLevel(-4)).doubleValue();
			if (unitSize <= 0.0) {
				unitCode = 0;
				unitSize = PriceMath.roundToCents(merchandise.priceForLevel(0)).doubleValue();
			}

			// Reuses the first existing line of the same merchandise instead of starting a new
			// one. newMode skips this so that the line just saved is not picked up again.
			if (!newMode && settings.isQuickSaleAllowed(document.statusCode)) {
				// Localiza o primeiro item pelo identificador do artigo.
				ArrayList<DocumentItem> items = document.getLines();
				Bundle arguments = getArguments();

				if (items != null) {
					for (DocumentItem pendingItem : items) {
						if (pendingItem.merchandiseId == merchandise.rowId) {
							// Skip lines of other batches when a PLU was sent.
							if ((arguments != null) && arguments.containsKey("plu") && arguments.containsKey("batch") && !arguments.getSerializable("batch").equals(pendingItem.batchNumber)) {
								continue;
							}

							item = pendingItem;
							comments = pendingItem.comments;

							merchandise.availableQuantity = PriceMath.computeLinePrice(document, merchandise, settings, pendingItem.quantity).doubleValue();
							break;
						}
					}
				}
			}

			if (item == null) {
				String field = settings.getItemTagField();
				if (!TextUtils.isEmpty(field)) {
					comments = (String)merchandise.getField(field);
				}

				merchandise.availableQuantity = dataStore.getProductById(merchandise.code).availableQuantity;
				merchandise.availableQuantity = PriceMath.computeLinePrice(document, merchandise, settings, 0.0).doubleValue();
			}
		}

		toolbar.setTitle(item != null ? R.string.title_edit_item : R.string.title_add_item);

		if (item != null) {
			toolbar.setTitle(toolbar.getTitle() + documentService.itemLabel(item));
		}

		if (titleText != null) {
			titleText.setText(toolbar.getTitle());
		}

		String unitName = getString(R.string.measurement_units);
		Locale locale = preferences.getLocale();
		if ((merchandise != null) && !TextUtils.isEmpty(merchandise.unit)) {
			unitName = merchandise.unit;
		}

		if (item != null) {
			// With "plu" arguments, the requested amount is added to the existing line. For
			// example, line 5 plus "quantity" 2 gives 7, and with neither "quantity" nor "value"
			// the line grows by 1. Without "plu" it adds 0.
			applyQuantity(item.quantity + getCurrentQuantity(), true);
			returnsInput.setText(formatter.formatNumber(PriceMath.roundToThousandths(item.returns), -1));
			// Existing prices are written with two decimals directly and are not passed through
			// applyPrice.
			netPriceInput.setText(formatter.format("%.2f", PriceMath.roundToCents(item.unitPrice)));
			grossPriceInput.setText(formatter.format("%.2f", PriceMath.roundToCents(item.grossPrice)));
			highlightPrices();
			priceSource = item.priceSource;
		} else if (merchandise != null) {
			applyQuantity(resolveQuantity(1.0), true);
			returnsInput.setText(null);
			// The unit price is treated as a net price and the gross price is derived from it.
			applyPrice(unitSize, false, true);
		} else {
			quantityInput.setText(null);
			packagesInput.setText(null);
			returnsInput.setText(null);
			netPriceInput.setText(null);
			grossPriceInput.setText(null);
		}

		if (merchandise != null) {
			if (titleView != null) {
				codeText.setText(merchandise.code);
				nameText.setText(merchandise.name);
			} else {
				toolbar.setSubtitle(merchandise.name);
			}

			stockDepositText.setText(formatter.format(locale, "%s %s", formatter.formatNumber(locale, PriceMath.roundToThousandths(dataStore.queryDouble("SELECT ilosc FROM kaucje WHERE idklienta = ? AND idtowaru = ?", document.clientId, merchandise.code)), -1), unitName));

			updateLabels();
			if (localizationText != null) {
				localizationText.setText(merchandise.location);
			}
		} else {
			if (titleView != null) {
				codeText.setText(null);
				nameText.setText(null);
			} else {
				toolbar.setSubtitle(null);
			}

			maxQuantityText.setText(null);
			packageSizeText.setText(null);
		}

		// Para permitir operação bimodal, esconde o campo de preço líquido ou
		// bruto segundo a configuração atual.
		if (grossPrices) {
			priceTypeText.setText(R.string.amount_gross_price);
			netPriceInput.setVisibility(View.GONE);
			grossPriceInput.setVisibility(View.VISIBLE);

			quantityInput.setNextFocusForwardId(R.id.gross_price);
		} else {
			priceTypeText.setText(R.string.amount_net_price);
			netPriceInput.setVisibility(View.VISIBLE);
			grossPriceInput.setVisibility(View.GONE);

			quantityInput.setNextFocusForwardId(R.id.net_price);
		}
	}

	/**
	 * Opens the details view.
	 * 
	 */
	private void openDetails() {
		if (merchandise == null) {
			return;
		}

		if (!isResumed()) {
			return;
		}

		// Prepare view arguments.
		Bundle detailsData = new Bundle(1);
		detailsData.putLong("esale:ID", merchandise.rowId);
		detailsData.putString("esale:MERCHANDISE_ID", dataStore.queryString("SELECT id FROM towary WHERE rowid = ?", merchandise.rowId));
		detailsData.putString("esale:CLIENT_ID", document.clientId);

		if (settings.isShowPayerHistory()) {
			detailsData.putString("esale:PAYER_ID", document.payerId);
		}

		detailsData.putBoolean("esale:DISABLE_PICKER", true);

		Intent detailsIntent = new Intent(getContext(), DetailsActivity.class);
		detailsIntent.putExtra("com.mayer.esale3.extra.DETAILS", 6).putExtra("com.mayer.esale3.extra.DATA", detailsData);

		startActivity(detailsIntent);
	}

	/**
	 * Saves the changes in the document.
	 * 
	 * @param dismiss Passed on as the first argument of storeItem.
	 */
	private void saveItem(boolean dismiss) {
		storeItem(dismiss, false);
	}

	/**
	 * Saves pending changes in the document.
	 * 
	 * @param textChange <code>false</code> to report the dismissal and show a
	 * confirmation.
	 * @param ask Whether an addition confirmation should be asked after saving
	 * changes.
	 */
	private void storeItem(boolean textChange, boolean ask) {
		ArrayList<DocumentItem> items = document.getLines();
		if (items == null) {
			throw new IllegalStateException("Document has no items");
		}

		double quantity = Values.toDouble(quantityInput.getText());
		double returns = Values.toDouble(returnsInput.getText());
		int packages = Values.toInt(packagesInput.getText());
		if (quantity < 0.0) {
			quantityInput.requestFocus();

			Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG)
					.show();
			return;
		} else if (limitedQuantities && (quantity > merchandise.availableQuantity) && (merchandise.kind != 1)) {
			quantityInput.requestFocus();

			Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG)
					.show();
			return;
		} else if ((quantity == 0.0) && (returns == 0.0)) {
			if (item == null) {
				quantityInput.requestFocus();

				Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG)
						.show();
				return;
			} else if (!(item.totalQuantity > 0.0)) {
				items.remove(item);
				documentService.setItemNew(item.merchandiseId, false);
				if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
					item.status = ((item.totalQuantity > 0.0) ? 2 : null);
					documentService.refreshItemStatus(item.merchandiseId);
				}

				documentService.verifyStockLevels(item.merchandiseId);
				document.recalculateTotals(settings);

				documentService.notifyObservers(null, 23);
				documentService.notifyObservers(null, 22);
				dismiss();
				return;
			}
		}

		double netPrice = Values.toDouble(netPriceInput.getText());
		double grossPrice = Values.toDouble(grossPriceInput.getText());
		// Validation always reads the net price, even in gross mode. Focus goes to whichever price
		// input is visible.
		if (((netPrice == 0.0) && !settings.isZeroPriceAllowed(document.statusCode)) || (netPrice < 0.0)) {
			(grossPrices ? grossPriceInput : netPriceInput).requestFocus();

			Toaster.makeText(getContext(), R.string.toast_item_invalid_price, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// An empty comment is stored as null rather than "".
		if (TextUtils.isEmpty(comments)) {
			comments = null;
		}

		// Captured before item is created, so the merge step can tell a fresh line from an edited
		// one.
		boolean newItem = (item == null);
		if (item == null) {
			item = new DocumentItem(document, merchandise);
		}

		item.quantity = quantity;
		item.returns = returns;
		item.packages = packages;
		item.listPrice = unitSize;
		item.unitPrice = PriceMath.roundToCents(netPrice).doubleValue();
		item.grossPrice = PriceMath.roundToCents(grossPrice).doubleValue();
		item.discount = PriceMath.percentDifference(item.unitPrice, unitSize).doubleValue();
		item.priceDiff = PriceMath.nonNegativeDifference(item.unitPrice, item.listPrice).doubleValue();
		item.markup = PriceMath.addMarkup(item.priceDiff, item.markupRate).doubleValue();
		item.comments = comments;
		item.priceLevel = unitCode;
		// A price typed by hand keeps its priceSource only when it differs from the unit price.
		// Matching the unit price resets it to 0.
		if (item.unitPrice != unitSize) {
			// The price was changed from the unit price.
			item.priceSource = priceSource;
		} else {
			item.priceSource = 0;
		}

		// Short-circuit order matters. With the no-merge setting on, mergeLine is never called.
		// Otherwise a new line is appended only when mergeLine refuses it. An existing line is
		// already in the list. After a merge, the surviving mergedItem becomes the line that the
		// status and stock steps below work on.
		if ((settings.isNoMergeItems() || !document.mergeLine(item)) && newItem) {
			items.add(item);
		} else if (item.original != null) {
			item = item.original;
		}

		documentService.setItemNew(item.merchandiseId, true);
		// Status flags are kept only when statusCode is non-null and >= 0. For example, total 10
		// with quantity 10 gives 9, quantity 4 gives 3, and quantity 0 gives 2. Without a total, a
		// positive quantity gives 1, otherwise null.
		if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
			if (item.totalQuantity > 0.0) {
				item.status = ((item.quantity > 0.0) ? ((item.quantity == item.totalQuantity) ? 9 : 3) : 2);
			} else {
				item.status = ((item.quantity > 0.0) ? 1 : null);
			}

			documentService.refreshItemStatus(item.merchandiseId);
		}

		documentService.verifyStockLevels(item.merchandiseId);
		document.recalculateTotals(settings);

		documentService.notifyObservers(null, 23);
		documentService.notifyObservers(null, 22);
		// textChange false dismisses the dialog and shows the stored toast.
		if (!textChange) {
			onDismiss(getDialog());
			Toaster.makeText(getContext(), getResources().getQuantityString(R.plurals.toast_item_stored, 1, 1), Toast.LENGTH_SHORT)
					.show();
		}

		// On "yes" the dialog restarts empty in newMode, with text watchers muted during the
		// reload. Focus goes to packages when package quantities apply.
		if (ask && DialogHelper.showConfirmNegative(getContext(), getString(R.string.title_question), getString(R.string.message_add_next_item), getString(R.string.button_yes), getString(R.string.button_no))) {
			item = null;
			suppressReload = true;
			loadItemData(true);
			suppressReload = false;
			packagesInput.clearFocus();
			quantityInput.clearFocus();
			if (hasPackageQuantity()) {
				packagesInput.requestFocus();
			} else {
				quantityInput.requestFocus();
			}

			Toaster.makeText(getContext(), R.string.toast_next_item_edition, Toast.LENGTH_SHORT)
					.show();
		} else if (syncFromItem && (item.position.intValue() < item.count.intValue()) && ((item = documentService.findDuplicateItem(item)) != null)) {
			suppressReload = true;
			reloadItem();
			suppressReload = false;
			packagesInput.clearFocus();
			quantityInput.clearFocus();
			if (hasPackageQuantity()) {
				packagesInput.requestFocus();
			} else {
				quantityInput.requestFocus();
			}

			Toaster.makeText(getContext(), R.string.toast_next_item_edition, Toast.LENGTH_SHORT)
					.show();
		} else {
			dismiss();
		}
	}

	/**
	 * Highlights pricing fields.
	 * 
	 */
	private void highlightPrices() {
		double value = Values.toDouble(netPriceInput.getText());
		// Both inputs share one state because they show the same price in net and gross form.
		boolean error = ((value < 0.0) || ((value == 0.0) && !settings.isZeroPrice()));
		highlightField(netPriceInput, error);
		highlightField(grossPriceInput, error);
	}

	/**
	 * Highlights the quantity field.
	 * 
	 */
	private void highlightQuantity() {
		double value = Values.toDouble(quantityInput.getText());
		// Highlighted when negative, when zero on a new line, or when above the maximum under
		// limited quantities (measureType 1 exempt).
		boolean error = (((value < 0.0) || ((value == 0.0) && (item == null)) || (limitedQuantities && (merchandise.kind != 1) && (value > merchandise.availableQuantity))));
		if (!error && (item != null) && (item.totalQuantity > 0.0)) {
			// For a line with a total quantity, any other value is highlighted. For example, total
			// 10 and typed 8 is highlighted.
			error = (value != item.totalQuantity);
		}

		highlightField(quantityInput, error);
	}

	/**
	 * Shows the order item comment edition dialog.
	 *
	 */
	private void showCommentsDialog() {
		Bundle arguments = new Bundle(1);
		// The current comment is handed over through arguments and is read back in
		// configureDialog.
		arguments.putString("comments", comments);

		InputDialog dialog = new InputDialog();
		dialog.setArguments(arguments);
		// Editing is enabled only when bit 0x2000 of getAccessTypeIfUnset is set.
		dialog.setInputEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x2000) != 0);
		dialog.show(getChildFragmentManager(), "dialog:comments");
	}

	/**
	 * Updates the currently edited item.
	 * 
	 * @param item Item to edit.
	 */
	public void setItem(DocumentItem item) {
		if (this.item == item) {
			return;
		}

		this.item = item;
		// Cleared so loadItemData reloads the merchandise from item.merchandiseId. unitCode
		// MIN_VALUE marks it unset until then.
		merchandise = null;
		unitCode = Integer.MIN_VALUE;
		unitSize = 0.0;

		if (item != null) {
			comments = item.comments;
		} else {
			comments = null;
		}

		syncFromItem = false;
		// Reloads only when getView() is non-null; otherwise onCreateView loads the item when it builds the view.
		if (getView() != null) {
			reloadItem();
		}
	}

	/**
	 * Updates the currently edited merchandise.
	 * 
	 * @param merchandise Merchandise to edit.
	 */
	public void setMerchandise(Merchandise merchandise) {
		if (this.merchandise == merchandise) {
			return;
		}

		this.merchandise = merchandise;
		// Cleared so the quick-sale lookup can find an existing line for this merchandise.
		item = null;
		unitCode = Integer.MIN_VALUE;
		unitSize = 0.0;
		comments = null;
		syncFromItem = true;
		if (getView() != null) {
			reloadItem();
		}
	}
	

	/**
	 * Stores the item automatically when requested by the arguments.
	 * 
	 * @param instanceState Saved instance state.
	 */
	@Override
	public void onActivityCreated(Bundle instanceState) {
		super.onActivityCreated(instanceState);

		// Store automatically when PLU was sent.
		Bundle arguments = getArguments();
		// Arguments with "plu" and action STORE save at once, then dismiss and show the toast.
		if ((arguments != null) && arguments.containsKey("plu") && arguments.getSerializable("action") == ActionType.STORE) {
			saveItem(false);
		}
	}

	/**
	 * Prepares the dialog state.
	 * 
	 * @param instanceState Saved state.
	 */
	@Override
	public void onCreate(Bundle instanceState) {
		// Get service helper and document controller.
		documentService = ((DocumentController.ControllerHolder)getActivity()).getController();
		dataStore = documentService.getDatabase();
		settings = documentService.getSettings();
		preferences = documentService.getDataStore();
		formatter = new NumberFormatter();
		// Currency.getInstance needs a locale with a country; a language-only locale throws
		// IllegalArgumentException.
		currency = Currency.getInstance(preferences.getLocale());
		document = documentService.getDocument();
		wholeQuantities = settings.isIntegerAmounts();

		// Runs before the state is restored, so it sees only merchandise set through setMerchandise.
		if (settings.isNotIntegerAmountsUnit() && (merchandise != null) && (merchandise.unit != null)) {
			// Units ending with "." allow fractional amounts, like "16 m."
			wholeQuantities = !merchandise.unit.trim().endsWith(".");
		}

		errorSpan = new ForegroundColorSpan(ColorResolver.resolveColor(getContext(), R.attr.textColorError, Color.RED));
		limitedQuantities = (document.docType.isChangingQuantities(settings, document.statusCode) && document.docType.hasLimitedQuantities(settings));
		grossPrices = preferences.isGrossPrices();

		// Restore instance state.
		super.onCreate(instanceState);

		if (instanceState != null) {
			comments = instanceState.getString("esale:comments");
			// Merchandise is restored only when no item was saved, because loadItemData reloads it
			// from the item.
			if ((item = instanceState.getParcelable("esale:item")) == null) {
				merchandise = instanceState.getParcelable("esale:merchandise");
			}
		} else {
			setStyle(0, R.style.AppThemeOverlay_DialogWhenLarge);
		}
	}

	/**
	 * Creates the dialog view.
	 * 
	 * @param layoutInflater View construction helper.
	 * @param parent Parent view group.
	 * @param instanceState Saved instance state.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle instanceState) {
		// Inflate controller view.
		View view = layoutInflater.inflate(R.layout.dialog_spec_deposit, parent, false);

		// Copy references to components.
		toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		codeText = (TextView)view.findViewById(R.id.code);
		nameText = (TextView)view.findViewById(R.id.name1);
		maxQuantityText = (TextView)view.findViewById(R.id.max_quantity);
		packageSizeText = (TextView)view.findViewById(R.id.package_size);
		priceTypeText = (TextView)view.findViewById(R.id.price_type);
		quantityInput = (EditText)view.findViewById(R.id.quantity);
		returnsInput = (EditText)view.findViewById(R.id.returns);
		packagesInput = (EditText)view.findViewById(R.id.packages);
		netPriceInput = (EditText)view.findViewById(R.id.net_price);
		grossPriceInput = (EditText)view.findViewById(R.id.gross_price);

		titleView = view.findViewById(R.id.title);
		titleText = (TextView)titleView.findViewById(R.id.action_bar_title);
		stockGeneralText = (TextView)view.findViewById(R.id.stock_general);
		stockAuxText = (TextView)view.findViewById(R.id.stock_aux);
		stockDepositText = (TextView)view.findViewById(R.id.stock_deposit);

		// Show the deposit stock.
		stockDepositText.setVisibility(View.VISIBLE);
		view.findViewById(R.id.stock_deposit_label).setVisibility(View.VISIBLE);

		// WPO documents hide package entry and show returns instead.
		if (document.docType == DocumentType.WPO) {
			view.findViewById(R.id.packages_label).setVisibility(View.GONE);
			packagesInput.setVisibility(View.GONE);
			packageSizeText.setVisibility(View.INVISIBLE);

			view.findViewById(R.id.returns_label).setVisibility(View.VISIBLE);
			returnsInput.setVisibility(View.VISIBLE);
		}

		// Inflate action bar items/buttons.
		toolbar.inflateMenu(R.menu.spec_deposit_menu);

		NumberMask numberMask = new NumberMask(preferences.getLocale());
		quantityInput.setTransformationMethod(numberMask);
		returnsInput.setTransformationMethod(numberMask);
		netPriceInput.setTransformationMethod(numberMask);
		grossPriceInput.setTransformationMethod(numberMask);

		if (!wholeQuantities) {
			quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(quantityInput, DigitsFilter.DECIMAL);
			returnsInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(returnsInput, DigitsFilter.DECIMAL);
		}

		// Without bit 0x20 the price inputs get no soft keyboard; with it they accept decimals
		// only.
		if ((settings.getAccessTypeIfUnset(document.statusCode) & 0x20) == 0) {
			ViewUtils.setEditable(netPriceInput, false);
			ViewUtils.setEditable(grossPriceInput, false);
		} else {
			ViewUtils.addFilter(netPriceInput, DigitsFilter.DEFAULT);
			ViewUtils.addFilter(grossPriceInput, DigitsFilter.DEFAULT);
		}

		// Show localizations when option is set in profile.
		if (settings.getLocalizationItemTypes().contains(document.docType)) {
			view.findViewById(R.id.localization_image).setVisibility(View.VISIBLE);
			view.findViewById(R.id.localization_label).setVisibility(View.VISIBLE);
			view.findViewById(R.id.localization).setVisibility(View.VISIBLE);

			localizationText = (TextView)view.findViewById(R.id.localization);
		}

		quantityLabel = (TextView)view.findViewById(R.id.quantity_label);
		packagesLabel = (TextView)view.findViewById(R.id.packages_label);

		// Update dialog information.
		reloadItem();
		toolbar.getMenu().findItem(R.id.menu_item_gross_prices).setChecked(grossPrices);
		quantityInput.requestFocus();

		// The discount and margin panel is hidden when statusCode is non-null and >= 0.
		if (Values.firstNonNull(document.statusCode, -1).intValue() >= 0) {
			view.findViewById(R.id.price_discount_margin_panel).setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Discards the controller reference.
	 * 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Discard controller.
		documentService = null;
	}

	/**
	 * Called to discard dialog view.
	 * 
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clean component references.
		toolbar.setOnMenuItemClickListener(null);
		toolbar = null;

		if (titleView != null) {
			titleView.setOnClickListener(null);
			titleView = null;
		}
		codeText = null;
		nameText = null;

		// Watchers are removed before the references are dropped. returnsInput never had a text
		// watcher.
		quantityInput.removeTextChangedListener(this);
		quantityInput.setOnEditorActionListener(null);
		quantityInput = null;

		returnsInput.setOnEditorActionListener(null);
		returnsInput = null;

		packagesInput.removeTextChangedListener(this);
		packagesInput.setOnEditorActionListener(null);
		packagesInput = null;

		netPriceInput.removeTextChangedListener(this);
		netPriceInput.setOnEditorActionListener(null);
		netPriceInput = null;

		grossPriceInput.removeTextChangedListener(this);
		grossPriceInput.setOnEditorActionListener(null);
		grossPriceInput = null;

		maxQuantityText = null;
		packageSizeText = null;
		priceTypeText = null;
		stockGeneralText = null;
		stockAuxText = null;
		stockDepositText = null;
		titleText = null;
		localizationText = null;
		quantityLabel = null;
		packagesLabel = null;
	}

	/**
	 * Called when text was changed in some editor.
	 * 
	 * @param text Current content.
	 */
	@Override
	public void afterTextChanged(Editable text) {
		if (suppressReload) {
			return;
		}
		
		if (updatingFields) {
			return;
		}

		// Text not belonging to one of this view's inputs is ignored.
		View view = ViewUtils.findEditedView(getView(), text);
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.packages:
				applyPackageCount(Values.toInt(text), false);
				break;

			case R.id.quantity:
				applyQuantity(Values.toDouble(text), false);
				break;

			case R.id.net_price:
				applyPrice(Values.toDouble(text), false, false);
				// Set after applyPrice, so a typed price counts as manual when the line is saved.
				priceSource = 1;
				break;

			case R.id.gross_price:
				applyPrice(Values.toDouble(text), true, false);
				priceSource = 1;
				break;
		}
	}

	/**
	 * Saves the instance state.
	 * 
	 * @param instanceState New instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		// Save state.
		instanceState.putString("esale:comments", comments);
		// Both item and merchandise are saved; onCreate prefers the item on restore.
		instanceState.putParcelable("esale:item", item);
		instanceState.putParcelable("esale:merchandise", merchandise);
	}

	/**
	 * Registers the event handlers.
	 * 
	 * @param instanceState Saved instance state.
	 */
	@Override
	public void onViewStateRestored(Bundle instanceState) {
		super.onViewStateRestored(instanceState);

		// Set event handlers.
		toolbar.setOnMenuItemClickListener(this);

		if (titleView != null) {
			titleView.setOnClickListener(this);
		}

		// Registered only after onCreateView filled the inputs, so the initial values do not trigger
		// recalculation.
		quantityInput.addTextChangedListener(this);
		quantityInput.setOnEditorActionListener(this);

		returnsInput.setOnEditorActionListener(this);

		packagesInput.addTextChangedListener(this);
		packagesInput.setOnEditorActionListener(this);

		netPriceInput.addTextChangedListener(this);
		netPriceInput.setOnEditorActionListener(this);

		grossPriceInput.addTextChangedListener(this);
		grossPriceInput.setOnEditorActionListener(this);
	}

	/**
	 * Called to create the dialog.
	 * 
	 * @param instanceState Saved state.
	 */
	@Override
	public Dialog onCreateDialog(Bundle instanceState) {
		// Create dialog.
		Dialog dialog = super.onCreateDialog(instanceState);

		// Handle key events.
		dialog.setOnKeyListener(this);
		return dialog;
	}

	/**
	 * Sets up an auxiliary dialog.
	 * 
	 * @param dialog Dialog reference.
	 */
	@Override
	public void configureDialog(DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:comments":
				Bundle arguments = dialog.getArguments();
				String aComments = arguments.getString("comments");

				// Update topic and input layout.
				((InputDialog)dialog).setTitle(R.string.title_comments);
				((InputDialog)dialog).setHintResource(R.string.hint_enter_comments);
				((InputDialog)dialog).setText(aComments);
				((InputDialog)dialog).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				((InputDialog)dialog).setIgnoredChars("\n\r\t");
				((InputDialog)dialog).setCanceledOnTouchOutside(true);
				((InputDialog)dialog).setListener(this);
				((InputDialog)dialog).setMaxLength(200);
				((InputDialog)dialog).setMaxLines(3);
				break;
		}
	}

	/**
	 * Called when a view was clicked.
	 * 
	 * @param view View reference.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.title) {
			// Open details view when available.
			openDetails();
		}
	}

	/**
	 * Called for extended key events.
	 * 
	 * @param view View reference.
	 * @param actionId Action identification
	 * @param keyEvent Extended key event
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				// Save the item.
				break;

			// Unspecified actions move on to the next editor if there is one; otherwise they save.
			case EditorInfo.IME_ACTION_UNSPECIFIED:
				// Switch to next view when it is also an editor.
				View nextView = view.focusSearch(View.FOCUS_DOWN);
				if ((nextView != null) && nextView.onCheckIsTextEditor()) {
					return false;
				}
				break;

			default:
				// Process all other actions as usual.
				return false;
		}

		// Store item.
		if ((keyEvent == null) || (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
			saveItem(true);
		}

		return true;
	}

	/**
	 * Called when a key is pressed on a focused component.
	 * 
	 * @param dialog Dialog interface.
	 * @param keyCode Key code.
	 * @param keyEvent Key event.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
		if (keyCode != KeyEvent.KEYCODE_MENU) {
			return false;
		}

		// Only consumes up event.
		if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
			// Open action bar overflow menu.
			toolbar.showOverflowMenu();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called when a menu item was selected.
	 * 
	 * @param item Selected menu item.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// Process each menu item.
		switch (item.getItemId()) {
			case R.id.menu_item_gross_prices:
				boolean checked = !item.isChecked();
				item.setChecked(checked);
				// The choice is persisted before the inputs are switched.
				preferences.setGrossPrices(checked);

				setGrossPrices(checked);
				return true;

			case R.id.menu_item_note:
				showCommentsDialog();
				return true;

			case R.id.menu_item_save:
				// Save the item.
				saveItem(true);
				return true;

			default:
				return false;
		}

	}

	/**
	 * Removes the key listener from the dialog.
	 * 
	 * @param dialog Dialog reference.
	 */
	@Override
	public void clearDialogKeyListener(Dialog dialog) {
		super.clearDialogKeyListener(dialog);

		dialog.setOnKeyListener(null);
	}
	
	/**
	 * Handles responses sent by other dialogs.
	 * 
	 * @param dialog Dialog reference.
	 * @param button Button identification.
	 */
	@Override
	public void onDialogClosed(DialogFragment dialog, int button) {
		switch (dialog.getTag()) {
			case "dialog:comments":
				// The comment changes only on the positive button; the dialog is closed either
				// way.
				if (button != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
				} else {
					dialog.dismiss();

					comments = ((InputDialog)dialog).getText();
				}
				break;
		}
	}

	/**
	 * Called before the text of an editor changes.
	 * 
	 * @param seq The modified text.
	 * @param start Start of the changed range.
	 * @param before Length of the replaced text.
	 * @param count Length of the new text.
	 */
	@Override
	public void beforeTextChanged(CharSequence seq, int start, int before, int count) {
	}

	/**
	 * Ignores item selections in auxiliary dialogs.
	 * 
	 * @param dialog Dialog reference.
	 * @param adapter Data adapter.
	 * @param view Selection view.
	 * @param position Selected position.
	 * @param id Identification.
	 */
	@Override
	public void onListItemClick(DialogFragment dialog, AdapterView<?> adapter, View view, int position, long id) {
	}

	@Override
	public void onTextChanged(CharSequence seq, int start, int before, int count) {
	}

}
