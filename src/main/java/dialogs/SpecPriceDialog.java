package dialogs;

import activities.DetailsActivity;

import barcode.ActionType;

import app.adapter.ChoiceListAdapter;
import app.adapter.HistoryAdapter;
import app.adapter.PriceLevelAdapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.ColorResolver;
import content.DeviceConfig;
import content.ProfileConfig;

import data.AppDatabase;
import data.DiscountType;
import data.DocumentController;
import data.DocumentItem;
import data.DocumentType;
import data.Merchandise;
import data.OrderLine;
import data.PriceLevel;
import data.PriceSuggestion;
import data.TransactionDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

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

import widget.PopupLayout;
import widget.Toaster;

public final class SpecPriceDialog extends BaseDialogFragment implements
		View.OnClickListener, View.OnLongClickListener, TextView.OnEditorActionListener,
		TextWatcher, DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener,
		DialogResultListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private boolean autoNext = true;

	private DocumentController session;

	private Toolbar toolbar;
	private View saveMenuItem, titlePanel, featurePanel, batchPanel, historyPanel;
	private Spinner agreementSpinner;
	private PopupLayout historyPopup, basePricePopup;
	private ImageView photoView;
	private TextView codeView, nameView, maxQuantityView, packageSizeView, basePriceLabel,
		basePriceNameView, priceTypeView, discountLabel, marginLabel, titleView, featureNameView,
		historyDateView, historyDataView, stockGeneralView, stockAuxView, quantityLabel,
		packagesLabel, lowestPriceView, maxDiscountView, minMarginView, basePriceView, batchLabel,
		batchDateView, localizationView;
	private EditText quantityEdit, returnsEdit, packagesEdit, discountEdit, marginEdit,
		netPriceEdit, grossPriceEdit;
	private ImageButton featureListButton, batchListButton, descriptionListButton;
	private EditText featureEdit;
	private EditText batchEdit, descriptionEdit;

	private Currency currency;
	private ForegroundColorSpan errorSpan;
	private PhotoCapture photoHelper;
	private NumberFormatter formatter;

	private AppPreferences preferences;
	private ProfileConfig settings;
	private AppDatabase dataStore;

	private DocumentItem item;
	private TransactionDocument document;
	private String comments;
	private ArrayList<String> batches, descriptions, features;
	private Merchandise merchandise;

	private OrderLine lastEntry;
	private ArrayList<PriceLevel> priceLevels;
	private PriceLevelAdapter priceLevelAdapter;

	private boolean hasFeatures, hasBatches, hasAgreement, grossMode, priceParamsShown,
		unrestrictedPrices, quantityLimited;
	// źródło ceny: 1 cena, 2 upust kwotowy, 3 rabat lub poziom ceny, 4 marża
	private int priceLevel, priceSource, marginMode;
	private double basePrice;
	private boolean wholeUnits;
	private boolean updating;
	private DateFormat dateFormat;
	private Locale locale;

	private boolean suppressEvents = false;
	boolean saving = false;
	double pendingPrice = -1;

	private String getBatchArg()
	{
		Bundle args = getArguments();
		if(args != null && args.containsKey("batch"))
		{
			if(args.containsKey("batch"))
				return args.getString("batch");
		}
		return null;
	}

	private double getMaxDiscount()
	{
		return Math.min(Math.min(settings.getMaxDiscount(), merchandise.maxDiscount), 100.0);
	}

	private double getQuantityArg()
	{
		return resolveQuantity(0d);
	}

	private double resolveQuantity(double def)
	{
		Bundle args = getArguments();
		if(item != null && item.packed != merchandise.packageSize)
		{
			merchandise.packageSize = item.packed;
			merchandise.packageQuantity = Merchandise.toPackageQuantity(item.packed);
		}
		if(args != null && args.containsKey("plu"))
		{
			if(args.containsKey("packed"))
			{
				merchandise.packageSize = args.getDouble("packed");
				merchandise.packageQuantity = Merchandise.toPackageQuantity(merchandise.packageSize);
			}
			if(args.containsKey("quantity"))
				return args.getDouble("quantity");
			else if(args.containsKey("value") && basePrice > 0)
				return PriceMath.roundToThousandths(args.getDouble("value") / basePrice).doubleValue();
			else if(args.containsKey("batch") && settings.isEnterBatchStock())
				return 0;
			else
				return settings.getDefaultBarcodeAmount();
		}
		// wczytanie wartości domyślnej
		return def;
	}

	private boolean isPackaged()
	{
		switch(settings.getAmountEditLock())
		{
			case 1 : return merchandise.packageSize != -1 && merchandise.packageSize != 0 && merchandise.packageSize != 1;
			case 2 : return true;
			default : return false;
		}
	}

	private boolean isPackageFixed()
	{
		switch(settings.getPackageEditLock())
		{
			case 1 : return merchandise.packageSize == -1 || merchandise.packageSize == 0 || merchandise.packageSize == 1;
			case 2 : return true;
			default : return false;
		}
	}

	private void setPriceLevel(int priceLevel)
	{
		if(this.priceLevel == priceLevel) return;
		this.priceLevel = priceLevel;
		this.basePrice = PriceMath.roundToCents(merchandise.priceForLevel(priceLevel)).doubleValue();
		priceLevelAdapter.setPriceLevel(priceLevel);

		if(grossMode)
		{
			basePriceView.setText(formatter.format("%.2f", PriceMath.applyMarkup(basePrice,
					merchandise.vatRate)));
		}
		else
			basePriceView.setText(formatter.format("%.2f", PriceMath.roundToCents(basePrice)));

		for(PriceLevel level : priceLevels)
		{
			if(level.index == priceLevel)
			{
				basePriceNameView.setText(level.getLabel(getResources()));
				break;
			}
		}

		setPrice(Values.toDouble(netPriceEdit.getText()), false, false);
		priceSource = 3;
	}

	private void selectBatch(String batch)
	{
		updating = true;
		if(batch != null)
		{
			String[] lot;
			for(int i = 0, j = batches.size(); i < j; ++i)
			{
				lot = batches.get(i).replace("\n", "").split(":\u0001", 5);
				if(batch.equals(lot[2]))
				{
					batchEdit.setTag(lot[0].replace("[", "").replace("]", ""));
					batchEdit.setText(lot[2]);
					descriptionEdit.setText(lot[3]);
					batchDateView.setText(lot[4]);
					try
					{
						if(Values.toDouble(quantityEdit.getText()) == 0
								&& settings.isEnterBatchStock())
							setQuantity(Double.parseDouble(lot[1].split(" ")[0]), true);
					}
					catch(Exception ignored) {}
					break;
				}
			}
		}
		updating = false;
	}

	private void setDiscount(double discount, boolean postValue)
	{
		updating = true;
		if(discount > 100.0)
		{
			discount = 100.0;
			postValue = true;
		}

		BigDecimal discount_ = basePrice != 0 ? PriceMath.roundToCents(discount) : BigDecimal.ZERO;
		BigDecimal netPrice = PriceMath.applyDiscount(discount, basePrice);
		BigDecimal grossPrice = PriceMath.applyMarkup(netPrice, merchandise.vatRate);

		BigDecimal margin = unrestrictedPrices ? BigDecimal.ZERO : PriceMath.DEFAULT_MARGIN;
		if(merchandise.purchasePrice > 0 && netPrice.signum() > 0)
			margin = PriceMath.margin(netPrice, merchandise.purchasePrice, unrestrictedPrices);

		netPriceEdit.setTextKeepState(formatter.formatNumber(netPrice, -1));
		grossPriceEdit.setTextKeepState(formatter.formatNumber(grossPrice, -1));
		if(postValue)
		{
			discountEdit.setText(formatter.formatNumber(discount_, -1));
			discountEdit.setSelection(discountEdit.length());
		}
		marginEdit.setTextKeepState(formatter.formatNumber(margin, -1));

		updateLabels();
		highlightPrices();
		updating = false;
	}

	private void highlightField(EditText field, boolean error)
	{
		Editable text = field.getText();
		if(text == null) return;
		boolean found = text.getSpanStart(errorSpan) > -1;
		if(error)
		{
			if(!found)
				text.setSpan(errorSpan, 0, field.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		else if(found)
			text.removeSpan(errorSpan);
	}

	private void setMargin(double percent, boolean postValue)
	{
		updating = true;
		if(!unrestrictedPrices && percent >= 100.0)
		{
			percent = 99.99;
			postValue = true;
		}

		BigDecimal margin = PriceMath.roundToCents(percent);
		BigDecimal netPrice = BigDecimal.ZERO;
		BigDecimal grossPrice = BigDecimal.ZERO;

		if(merchandise.purchasePrice > 0)
		{
			netPrice = PriceMath.grossUp(margin, merchandise.purchasePrice, unrestrictedPrices);
			grossPrice = PriceMath.applyMarkup(netPrice, merchandise.vatRate);
		}

		BigDecimal discount = BigDecimal.ZERO;
		if(basePrice > 0)
			discount = PriceMath.percentDifference(netPrice, basePrice);

		netPriceEdit.setTextKeepState(formatter.formatNumber(netPrice, -1));
		grossPriceEdit.setTextKeepState(formatter.formatNumber(grossPrice, -1));
		discountEdit.setTextKeepState(formatter.formatNumber(discount, -1));
		if(postValue)
		{
			marginEdit.setText(formatter.formatNumber(margin, -1));
			marginEdit.setSelection(marginEdit.length());
		}

		updateLabels();
		highlightPrices();
		updating = false;
	}

	private void updateLabels()
	{
		getString(R.string.measurement_units);
		Locale appLocale = preferences.getLocale();
		String unitsString = merchandise.unit;
		if(wholeUnits)
		{
			maxQuantityView.setText(formatter.format(appLocale, "%d %s",
					(int) merchandise.availableQuantity, unitsString));
			if(item != null && item.totalQuantity > 0)
			{
				quantityLabel.setText(getString(R.string.amount_count) + "\n"
						+ formatter.format(appLocale, "%d",
						(int) item.totalQuantity));

				int packages = (int) Math.floor((int) item.totalQuantity / merchandise.packageQuantity);
				packagesLabel.setText(getString(R.string.amount_packages) + "\n" + formatter.format("%d+%d",
						packages, (int) (item.totalQuantity - merchandise.packageQuantity * packages)));
			}

			stockGeneralView.setText(formatter.format(appLocale, "%d %s",
					(int) merchandise.stockGeneral, unitsString));
			stockAuxView.setText(formatter.format(appLocale, "%d %s",
					(int) merchandise.stockAux, unitsString));

			if(merchandise.packageSize != 0)
			{
				int packageWeight = merchandise.packageSize > 0 ? 1 : (int) Math.abs(merchandise.packageSize);
				int packageSize = merchandise.packageSize > 0 ? (int) merchandise.packageSize : 1;
				packageSizeView.setText(formatter.format(appLocale, "%d=%d %s",
						packageWeight, packageSize, unitsString));

				if(merchandise.packageSize != 1
						&& LicenseManager.isActiveFor(2207)
						&& Values.firstNonNull(document.statusCode, -1) < 0)
					packageSizeView.setText(new StringBuilder().append(packageSizeView.getText()).append('\n')
							.append(formatter.format("%s %s", PriceMath.roundToCents(
									Values.toDouble((grossMode ? grossPriceEdit : netPriceEdit).getText())
											* packageSize).setScale(2, RoundingMode.CEILING), currency)));
			}
			else
				packageSizeView.setText(null);
		}
		else
		{
			maxQuantityView.setText(formatter.format(appLocale, "%s %s",
					formatter.formatNumber(appLocale, PriceMath.roundToThousandths(merchandise.availableQuantity), -1),
					unitsString));
			if(item != null && item.totalQuantity > 0)
			{
				quantityLabel.setText(getString(R.string.amount_count)
						+ "\n" + formatter.format(appLocale, "%s", formatter.formatNumber(appLocale,
						PriceMath.roundToThousandths(item.totalQuantity), -1)));

				int packages = (int) Math.floor(item.totalQuantity / merchandise.packageQuantity);
				packagesLabel.setText(getString(R.string.amount_packages)
						+ "\n" + formatter.format("%d+%s", packages, formatter.formatNumber(appLocale,
						PriceMath.roundToThousandths(item.totalQuantity - (merchandise.packageQuantity * packages)), -1)));
			}

			stockGeneralView.setText(formatter.format(appLocale, "%s %s",
					formatter.formatNumber(appLocale, PriceMath.roundToThousandths(merchandise.stockGeneral), -1), unitsString));
			stockAuxView.setText(formatter.format(appLocale, "%s %s",
					formatter.formatNumber(appLocale, PriceMath.roundToThousandths(merchandise.stockAux), -1), unitsString));

			if(merchandise.packageSize != 0)
			{
				BigDecimal packageWeight = merchandise.packageSize > 0 ? BigDecimal.ONE : PriceMath.roundToThousandths(Math.abs(merchandise.packageSize));
				BigDecimal packageSize = merchandise.packageSize > 0 ? PriceMath.roundToThousandths(merchandise.packageSize) : BigDecimal.ONE;
				packageSizeView.setText(formatter.format("%s=%s %s",
						formatter.formatNumber(appLocale, packageWeight, -1),
						formatter.formatNumber(appLocale, packageSize, -1),
						unitsString));

				if(merchandise.packageSize != 1
						&& LicenseManager.isActiveFor(2207)
						&& Values.firstNonNull(document.statusCode, -1) < 0)
					packageSizeView.setText(new StringBuilder().append(packageSizeView.getText()).append('\n')
							.append(formatter.format("%s %s", PriceMath.roundToCents(Values.toBigDecimal(
									(grossMode ? grossPriceEdit : netPriceEdit).getText()).multiply(packageSize).setScale(2, RoundingMode.CEILING)), currency)));
			}
			else
				packageSizeView.setText(null);
		}
	}

	private void setPackages(int packages, boolean postValue)
	{
		updating = true;
		double quantity = merchandise.packageQuantity * packages;
		if(wholeUnits)
			quantityEdit.setTextKeepState(formatter.format("%d", (int) quantity));
		else
			quantityEdit.setTextKeepState(formatter.formatNumber(PriceMath.roundToThousandths(quantity), -1));

		if(postValue)
		{
			packagesEdit.setText(formatter.format("%d", packages));
			packagesEdit.setSelection(packagesEdit.length());
		}

		updateQuantityHighlight();
		updating = false;
	}

	private void setPrice(double value, boolean gross, boolean postValue)
	{
		updating = true;
		BigDecimal grossPrice;
		BigDecimal netPrice;
		if(gross)
		{
			grossPrice = PriceMath.roundToCents(value);
			netPrice = PriceMath.removeMarkup(grossPrice, merchandise.vatRate);
		}
		else
		{
			netPrice = PriceMath.roundToCents(value);
			grossPrice = PriceMath.applyMarkup(netPrice, merchandise.vatRate);
		}
		BigDecimal discount = PriceMath.percentDifference(netPrice, basePrice);
		BigDecimal margin = unrestrictedPrices ? BigDecimal.ZERO
				: PriceMath.DEFAULT_MARGIN;
		if(merchandise.purchasePrice > 0 && netPrice.signum() > 0)
			margin = PriceMath.margin(netPrice, merchandise.purchasePrice, unrestrictedPrices);

		if(gross)
		{
			if(postValue)
			{
				grossPriceEdit.setText(formatter.formatNumber(grossPrice, -1));
				grossPriceEdit.setSelection(grossPriceEdit.length());
			}
			netPriceEdit.setTextKeepState(formatter.formatNumber(netPrice, -1));
		}
		else
		{
			if(postValue)
			{
				netPriceEdit.setText(formatter.formatNumber(netPrice, -1));
				netPriceEdit.setSelection(netPriceEdit.length());
			}
			grossPriceEdit.setTextKeepState(formatter.formatNumber(grossPrice, -1));
		}

		discountEdit.setTextKeepState(formatter.formatNumber(discount, -1));
		marginEdit.setTextKeepState(formatter.formatNumber(margin, -1));

		updateLabels();
		highlightPrices();
		updating = false;
	}

	private void setQuantity(double quantity, boolean postValue)
	{
		updating = true;

		int packages = (int) Math.floor(quantity / merchandise.packageQuantity);

		if(postValue)
		{
			if(wholeUnits)
				quantityEdit.setText(formatter.format("%d", (int) quantity));
			else
				quantityEdit.setText(formatter.formatNumber(PriceMath.roundToThousandths(quantity), -1));

			quantityEdit.setSelection(quantityEdit.length());
		}

		packagesEdit.setTextKeepState(formatter.format("%d", packages));
		updateQuantityHighlight();
		updating = false;
	}

	private void setGrossMode(boolean grossMode)
	{
		if(this.grossMode == grossMode) return;

		this.grossMode = grossMode;
		if(grossMode)
		{
			final boolean focused = netPriceEdit.isFocused();
			basePriceView.setText(formatter.format("%.2f", PriceMath.applyMarkup(basePrice,
					merchandise.vatRate)));
			priceTypeView.setText(R.string.amount_gross_price);
			grossPriceEdit.setVisibility(View.VISIBLE);
			netPriceEdit.setVisibility(View.GONE);
			if(focused)
			{
				grossPriceEdit.requestFocus();
				grossPriceEdit.setSelection(grossPriceEdit.length());
			}
			quantityEdit.setNextFocusForwardId(R.id.gross_price);

			if((settings.getShowSensitiveInformation() & 8) != 0)
				lowestPriceView.setText(formatter.format("%s %s", PriceMath.applyMarkup(
						merchandise.minPrice > 0 ? merchandise.minPrice : 0.01,
						merchandise.vatRate), currency));
			else
				lowestPriceView.setText("");
			if(merchandise.purchasePrice > 0 && (settings.getShowSensitiveInformation() & 1) != 0)
				lowestPriceView.setText(lowestPriceView.getText() + "\n" + formatter.format("%s %s",
						PriceMath.applyMarkup(merchandise.purchasePrice, merchandise.vatRate),
						currency));
		}
		else
		{
			final boolean focused = grossPriceEdit.isFocused();
			basePriceView.setText(formatter.format("%.2f", PriceMath.roundToCents(basePrice)));
			priceTypeView.setText(R.string.amount_net_price);
			netPriceEdit.setVisibility(View.VISIBLE);
			grossPriceEdit.setVisibility(View.GONE);
			if(focused)
			{
				netPriceEdit.requestFocus();
				netPriceEdit.setSelection(netPriceEdit.length());
			}
			quantityEdit.setNextFocusForwardId(R.id.net_price);

			if((settings.getShowSensitiveInformation() & 8) != 0)
				lowestPriceView.setText(formatter.format("%s %s",
						PriceMath.roundToCents(merchandise.minPrice > 0 ? merchandise.minPrice : 0.01),
						currency));
			else
				lowestPriceView.setText("");
			if(merchandise.purchasePrice > 0 && (settings.getShowSensitiveInformation() & 1) != 0)
				lowestPriceView.setText(lowestPriceView.getText() + "\n" + formatter.format("%s %s",
						PriceMath.roundToCents(merchandise.purchasePrice), currency));
		}

		if(LicenseManager.isActiveFor(2209)
				&& LicenseManager.getInstance().hasFeature(512)
				&& document.docType.hasHistory() && lastEntry != null)
		{
			String unitString = getString(R.string.measurement_units);
			if(!TextUtils.isEmpty(merchandise.unit))
				unitString = merchandise.unit;

			Locale appLocale = preferences.getLocale();
			String format;
			if(lastEntry.discountPercent != 0 || lastEntry.discountAmount != 0)
			{
				format = "%s %s \u00d7 %.2f %s\n";
				if(lastEntry.discountAmount != 0)
					format += "%.2f%% = %+.2f %s";
				else
					format += "%.2f%%";
			}
			else
				format = "%s %s \u00d7 %.2f %s";

			historyDataView.setText(formatter.format(appLocale, format,
					wholeUnits ? (int) lastEntry.quantity : formatter.formatNumber(appLocale,
							PriceMath.roundToThousandths(lastEntry.quantity), -1), unitString,
					grossMode ? PriceMath.applyMarkup(lastEntry.price, merchandise.vatRate) :
							lastEntry.price,
					currency, lastEntry.discountPercent,
					grossMode ? PriceMath.applyMarkup(-lastEntry.discountAmount,
							merchandise.vatRate) : -lastEntry.discountAmount,
					currency));
		}

		updateLabels();
	}

	private void setPriceParamsShown(boolean shown)
	{
		if(priceParamsShown == shown) return;

		priceParamsShown = shown;

		final int visible1 = shown ? View.VISIBLE : View.INVISIBLE;
		final int visible2 = shown ? View.VISIBLE : View.GONE;

		if(basePrice > 0)
		{
			if(discountEdit.isFocused() && !shown)
				(grossMode ? grossPriceEdit : netPriceEdit).requestFocus();

			discountLabel.setVisibility(visible1);
			discountEdit.setVisibility(visible1);
			maxDiscountView.setVisibility(visible1);
			if(visible1 == View.INVISIBLE) discountEdit.setFocusable(false);
			else discountEdit.setFocusableInTouchMode(true);
		}

		lowestPriceView.setVisibility(visible1);

		if(merchandise != null && merchandise.purchasePrice > 0)
		{
			if(marginEdit.isFocused() && !shown)
				(grossMode ? grossPriceEdit : netPriceEdit).requestFocus();

			marginLabel.setVisibility(visible2);
			marginEdit.setVisibility(visible2);
			minMarginView.setVisibility(visible2);
		}

		basePriceLabel.setVisibility(visible2);
		basePricePopup.setVisibility(visible2);
		basePriceNameView.setVisibility(visible2);
		if((settings.getShowSensitiveInformation() & 2) == 0)
		{
			marginLabel.setVisibility(View.GONE);
			marginEdit.setVisibility(View.GONE);
			minMarginView.setVisibility(View.GONE);
		}

		session.notifyObservers(null, 22);
	}

	private void reloadItem()
	{
		loadItem(false);
	}

	private void loadItem(boolean newEntry)
	{
		ArrayList<DocumentType> formalTypes = settings.getFormalTypes();
		if(item != null)
		{
			merchandise = dataStore.getProductByRowId(item.merchandiseId);
			merchandise.availableQuantity = PriceMath.computeLinePrice(document, merchandise,
					settings, item.quantity).doubleValue();
			priceLevel = item.priceLevel;
			basePrice = item.listPrice;
		}
		else if(merchandise != null)
		{
			priceLevel = document.numberPrice;
			basePrice = PriceMath.roundToCents(merchandise.priceForLevel(priceLevel)).doubleValue();

			if(!newEntry && settings.isQuickSaleAllowed(document.statusCode))
			{
				ArrayList<DocumentItem> lines = document.getLines();
				Bundle args = getArguments();
				if(lines != null) for(DocumentItem line : lines)
				{
					if(line.merchandiseId != merchandise.rowId) continue;
					if(args == null || !args.containsKey("batch") || args.getSerializable("batch")
							.equals(line.batchNumber))
					{
						item = line;
						comments = line.comments;
						merchandise.availableQuantity = PriceMath.computeLinePrice(document, merchandise,
								settings, line.quantity).doubleValue();
						break;
					}
				}
			}
			if(item == null)
			{
				String itemTag = settings.getItemTagField();
				if(!TextUtils.isEmpty(itemTag))
					comments = (String) merchandise.getField(itemTag);
				Merchandise wm = dataStore.getProductById(merchandise.code);
				merchandise.availableQuantity = wm.availableQuantity;
				merchandise.availableQuantity = PriceMath.computeLinePrice(document,
						merchandise, settings, 0).doubleValue();
			}
		}

		toolbar.setTitle(item != null ? R.string.title_edit_item : R.string.title_add_item);
		if(item != null) toolbar.setTitle(toolbar.getTitle() + session.itemLabel(item));
		if(titleView != null) titleView.setText(toolbar.getTitle());

		String unitString = getString(R.string.measurement_units);
		Locale appLocale = preferences.getLocale();

		if(merchandise != null)
		{
			if(!TextUtils.isEmpty(merchandise.unit))
				unitString = merchandise.unit;

			if(LicenseManager.getInstance().hasFeature(512)
					&& document.docType.hasHistory())
			{
				ArrayList<OrderLine> histories = dataStore.getHistoryForProduct(
						document.clientId, document.payerId != null && settings.isShowPayerHistory()
								? document.payerId : null, merchandise.code, -1);
				HistoryAdapter historyAdapter = new HistoryAdapter(histories, merchandise, grossMode);
				historyPopup.setAdapter(historyAdapter);
				if(histories != null && !histories.isEmpty())
					lastEntry = histories.get(0);
			}
			else
				lastEntry = null;

			if(lastEntry != null)
			{
				String dateFormat;
				if(lastEntry.timeFlag != 0)
					dateFormat = DateFormats.getDateTimePattern(appLocale, DateFormat.LONG, DateFormat.SHORT);
				else
					dateFormat = DateFormats.getDatePattern(appLocale, DateFormat.LONG);
				String dateString = DateFormats.convertDateIn(appLocale,
						lastEntry.date, dateFormat, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
				historyPanel.setVisibility(View.VISIBLE);
				historyPanel.setEnabled(item == null || item.lockId == null);
				historyPopup.setEnabled(historyPanel.isEnabled());

				historyDateView.setText(lastEntry.comment != null
						? formatter.format("%s [%s]", dateString, lastEntry.comment) : dateString);

				if(!LicenseManager.isActiveFor(2209))
				{
					historyDataView.setText(formatter.format(appLocale, "%s %s \u00d7 %.2f (%.2f) %s",
							wholeUnits ? (int) lastEntry.quantity : formatter.formatNumber(appLocale,
									PriceMath.roundToThousandths(lastEntry.quantity), -1), unitString,
							lastEntry.price,
							PriceMath.applyMarkup(lastEntry.price, merchandise.vatRate),
							currency));
				}
				else
				{
					String format;
					if(lastEntry.discountPercent != 0 || lastEntry.discountAmount != 0)
					{
						format = "%s %s \u00d7 %.2f %s\n";
						if(lastEntry.discountAmount != 0)
							format += "%.2f%% = %+.2f %s";
						else
							format += "%.2f%%";
					}
					else
						format = "%s %s \u00d7 %.2f %s";

					historyDataView.setText(formatter.format(appLocale, format,
							wholeUnits ? (int) lastEntry.quantity : formatter.formatNumber(appLocale,
									PriceMath.roundToThousandths(lastEntry.quantity), -1),
							unitString,
							grossMode ? PriceMath.applyMarkup(lastEntry.price, merchandise.vatRate)
									: lastEntry.price,
							currency, lastEntry.discountPercent, grossMode
									? PriceMath.applyMarkup(-lastEntry.discountAmount, merchandise.vatRate)
									: -lastEntry.discountAmount,
							currency));
				}
			}
			else
			{
				historyPanel.setVisibility(View.GONE);
				historyDateView.setText(null);
				historyDataView.setText(null);
			}
		}

		if(item != null)
		{
			if(isPackaged())
				setPackages(item.packages + (int) getQuantityArg(), true);
			else
				setQuantity(item.quantity + getQuantityArg(), true);
			returnsEdit.setText(formatter.formatNumber(PriceMath.roundToThousandths(item.returns), -1));
			netPriceEdit.setText(formatter.format("%.2f", PriceMath.roundToCents(item.unitPrice)));
			grossPriceEdit.setText(formatter.format("%.2f", PriceMath.roundToCents(item.grossPrice)));
			discountEdit.setText(formatter.format("%.2f", PriceMath.roundToCents(item.discount)));
			marginEdit.setText(formatter.format("%.2f", PriceMath.margin(item.unitPrice,
					merchandise.purchasePrice, unrestrictedPrices)));
			highlightPrices();
			priceSource = item.priceSource;

			final boolean editable = item.lockId == null;
			ViewUtils.setEditable(quantityEdit, editable);
			ViewUtils.setEditable(packagesEdit, editable);
			if(agreementSpinner != null)
				agreementSpinner.setEnabled(editable);

			if((settings.getAccessTypeIfUnset(document.statusCode) & 0x20) == 0x20)
			{
				boolean allowEdit = editable && (!formalTypes.contains(document.docType)
						|| !(merchandise.priceCap > 0));

				ViewUtils.setEditable(netPriceEdit, allowEdit);
				ViewUtils.setEditable(grossPriceEdit, allowEdit);
				ViewUtils.setEditable(discountEdit, allowEdit);
				ViewUtils.setEditable(marginEdit, allowEdit);
				ViewUtils.setEditable(basePriceView, allowEdit);
				basePricePopup.setEnabled(allowEdit);
			}
		}
		else if(merchandise != null)
		{
			if(isPackaged())
				setPackages((int) resolveQuantity(settings.getDefaultAmount()), true);
			else
				setQuantity(resolveQuantity(settings.getDefaultAmount()), true);
			returnsEdit.setText(null);

			boolean allowEdit = true;
			if(formalTypes.contains(document.docType) && merchandise.priceCap > 0)
				allowEdit = false;

			if((settings.getAccessTypeIfUnset(document.statusCode) & 0x20) == 0x20)
			{
				ViewUtils.setEditable(netPriceEdit, allowEdit);
				ViewUtils.setEditable(grossPriceEdit, allowEdit);
				ViewUtils.setEditable(discountEdit, allowEdit);
				ViewUtils.setEditable(marginEdit, allowEdit);
				ViewUtils.setEditable(basePriceView, allowEdit);
				basePricePopup.setEnabled(allowEdit);
			}

			if(pendingPrice >= 0)
				setPrice(pendingPrice, false, true);
			else if(!allowEdit)
			{
				setPrice(merchandise.priceCap, true, true);
			}
			else if(lastEntry != null && settings.isHistoricalPriceDefault())
			{
				setPrice(lastEntry.price, false, true);
			}
			else if(merchandise.promotional && !settings.isDiscountablePromotional())
			{
				setPrice(basePrice, false, true);
			}
			else
			{
				PriceSuggestion suggestion = session.findPrice(merchandise);
				if(suggestion != null)
				{
					if(suggestion.level >= -5 && suggestion.level <= 9)
					{
						priceLevel = suggestion.level;
						basePrice = PriceMath.roundToCents(merchandise
								.priceForLevel(priceLevel)).doubleValue();
					}
					switch(suggestion.subType)
					{
						case C :
							setPrice(suggestion.price, false, true);
							priceSource = 1;
							break;
						case R :
							if(suggestion.baseType == DiscountType.PriceModeOption.KT
									&& merchandise.kind == 2)
							{
								setPrice(basePrice, false, true);
							}
							else
							{
								setDiscount(suggestion.percent, true);
								priceSource = 3;
							}
							break;
						case U :
							setPrice(Math.max(0, basePrice - suggestion.reduction), false, true);
							priceSource = 2;
							break;
						default :
							break;
					}
				}
				else
					setPrice(basePrice, false, true);
			}
		}
		else
		{
			quantityEdit.setText(null);
			packagesEdit.setText(null);
			returnsEdit.setText(null);
			netPriceEdit.setText(null);
			grossPriceEdit.setText(null);
			discountEdit.setText(null);
			marginEdit.setText(null);
		}

		if(merchandise != null)
		{
			if(titlePanel != null)
			{
				codeView.setText(merchandise.code);
				nameView.setText(merchandise.name);
			}
			else
				toolbar.setSubtitle(merchandise.name);

			updateLabels();

			if(grossMode)
			{
				if((settings.getShowSensitiveInformation() & 8) != 0)
					lowestPriceView.setText(formatter.format("%s %s", PriceMath.applyMarkup(
							merchandise.minPrice > 0 ? merchandise.minPrice : 0.01,
							merchandise.vatRate), currency));
				else
					lowestPriceView.setText("");
				if(merchandise.purchasePrice > 0 && (settings.getShowSensitiveInformation() & 1) != 0)
					lowestPriceView.setText(lowestPriceView.getText() + "\n"
							+ formatter.format("%s %s", PriceMath.applyMarkup(merchandise.purchasePrice,
							merchandise.vatRate), currency));
			}
			else
			{
				if((settings.getShowSensitiveInformation() & 8) != 0)
					lowestPriceView.setText(formatter.format("%s %s", PriceMath.roundToCents(
							merchandise.minPrice > 0 ? merchandise.minPrice : 0.01), currency));
				else
					lowestPriceView.setText("");
				if(merchandise.purchasePrice > 0 && (settings.getShowSensitiveInformation() & 1) != 0)
					lowestPriceView.setText(lowestPriceView.getText() + "\n"
							+ formatter.format("%s %s", PriceMath.roundToCents(merchandise.purchasePrice), currency));
			}

			if(settings.isDiscountControl())
				maxDiscountView.setText(formatter.format("%s %%", PriceMath.roundToCents(getMaxDiscount())));

			if(settings.isMarginControl() && !Double.isInfinite(merchandise.minMargin))
			{
				minMarginView.setText(formatter.format("%s %%",
						PriceMath.roundToCents(merchandise.minMargin)));
			}

			if(localizationView != null)
				localizationView.setText(merchandise.location);
		}
		else
		{
			if(titlePanel != null)
			{
				codeView.setText(null);
				nameView.setText(null);
			}
			else
				toolbar.setSubtitle(null);

			maxQuantityView.setText(null);
			packageSizeView.setText(null);
			lowestPriceView.setText(null);
			maxDiscountView.setText(null);
			minMarginView.setText(null);
		}

		priceLevelAdapter.setMerchandise(merchandise);
		priceLevelAdapter.setPriceLevel(priceLevel);

		if(grossMode)
		{
			basePriceView.setText(formatter.format("%.2f", PriceMath.applyMarkup(basePrice,
					merchandise.vatRate)));
		}
		else
			basePriceView.setText(formatter.format("%.2f", PriceMath.roundToCents(basePrice)));

		for(PriceLevel level : priceLevels)
		{
			if(level.index == priceLevel)
			{
				basePriceNameView.setText(level.getLabel(getResources()));
				break;
			}
		}

		if(hasFeatures)
		{
			netPriceEdit.setNextFocusForwardId(R.id.feature);
			grossPriceEdit.setNextFocusForwardId(R.id.feature);
			discountEdit.setNextFocusForwardId(R.id.feature);
			marginEdit.setNextFocusForwardId(R.id.feature);

			if(merchandise.featureUsage != 0)
			{
				if(featurePanel.getVisibility() != View.VISIBLE)
					featurePanel.setVisibility(View.VISIBLE);

				if(item != null)
				{
					featureEdit.setText(item.feature);
				}
				else
				{
					featureEdit.setText(null);
				}

				if(merchandise.featureId != null)
				{
					String featureName = dataStore.queryString("SELECT nazwa FROM cechy WHERE id = ?", merchandise.featureId);
					if(!TextUtils.isEmpty(featureName))
						featureNameView.setText(StringUtils.capitalize(featureName));
					else
						featureNameView.setText(R.string.amount_feature);

					features = dataStore.getAttributeValues(merchandise.featureId);
					switch(merchandise.featureMode)
					{
						case 1 :
							if(!featureEdit.isFocusable())
							{
								featureEdit.setFocusableInTouchMode(true);
								featureEdit.setInputType(InputType.TYPE_CLASS_TEXT);
							}

							if(featureListButton.getVisibility() != View.VISIBLE)
								featureListButton.setVisibility(View.VISIBLE);

							featureListButton.setEnabled(features != null && !features.isEmpty());
							break;
						case 2 :
							if(featureEdit.isFocusable())
							{
								featureEdit.setFocusable(false);
								featureEdit.setInputType(InputType.TYPE_NULL);
							}

							if(featureListButton.getVisibility() != View.VISIBLE)
								featureListButton.setVisibility(View.VISIBLE);

							featureListButton.setEnabled(features != null && !features.isEmpty());
							break;
						default :
							if(!featureEdit.isFocusable())
							{
								featureEdit.setFocusableInTouchMode(true);
								featureEdit.setInputType(InputType.TYPE_CLASS_TEXT);
							}

							if(featureListButton.getVisibility() != View.GONE)
								featureListButton.setVisibility(View.GONE);
							break;
					}
				}
				else
				{
					if(!featureEdit.isFocusable())
					{
						featureEdit.setFocusableInTouchMode(true);
						featureEdit.setInputType(InputType.TYPE_CLASS_TEXT);
					}

					if(featureListButton.getVisibility() != View.GONE)
						featureListButton.setVisibility(View.GONE);
				}
			}
			else
				featurePanel.setVisibility(View.GONE);
		}

		if(hasBatches)
		{
			if(hasFeatures)
				featureEdit.setNextFocusForwardId(R.id.batch);
			else
			{
				netPriceEdit.setNextFocusForwardId(R.id.batch);
				grossPriceEdit.setNextFocusForwardId(R.id.batch);
				discountEdit.setNextFocusForwardId(R.id.batch);
				marginEdit.setNextFocusForwardId(R.id.batch);
			}

			if(merchandise.batchUsage != 0)
			{
				if(batchPanel.getVisibility() != View.VISIBLE)
					batchPanel.setVisibility(View.VISIBLE);

				if(item != null)
				{
					batchEdit.setTag(item.batchId);
					batchEdit.setText(item.batchNumber);
					descriptionEdit.setText(item.batchDescription);
					batchDateView.setText(item.batchDate == null ? null
							: DateFormats.formatDate(item.batchDate, "yyyy-MM-dd"));
				}
				else
				{
					batchEdit.setTag(null);
					batchEdit.setText(null);
					descriptionEdit.setText(null);
					batchDateView.setText(null);
				}

				if(merchandise.batchFlags > 0)
				{
					String lotLabel = getString(R.string.amount_batch);
					lotLabel += ": " + getString(R.string.amount_batch_code);
					lotLabel += " / " + getString(R.string.amount_batch_description);
					lotLabel += " / " + getString(R.string.amount_batch_date);

					if(!TextUtils.isEmpty(lotLabel))
						batchLabel.setText(lotLabel);
					else
						batchLabel.setText(R.string.amount_batch);

					batches = dataStore.getLotDescriptions(merchandise.code, merchandise.unit);
					descriptions = dataStore.getLotNames();
					if(document.docType.hasEditableBatches())
					{
						if(!batchEdit.isFocusable())
						{
							batchEdit.setFocusableInTouchMode(true);
							batchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						batchEdit.setEnabled((merchandise.batchFlags & 1) == 1);
						batchListButton.setEnabled(false);
						if(!descriptionEdit.isFocusable())
						{
							descriptionEdit.setFocusableInTouchMode(true);
							descriptionEdit.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						descriptionEdit.setEnabled((merchandise.batchFlags & 4) == 4);
						descriptionListButton.setEnabled(descriptions != null && !descriptions.isEmpty()
								&& (merchandise.batchFlags & 8) == 8);
						if(!batchDateView.isFocusable())
						{
							batchDateView.setFocusableInTouchMode(true);
							batchDateView.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						batchDateView.setEnabled((merchandise.batchFlags & 2) == 2);
					}
					else
					{
						if(batchEdit.isFocusable())
						{
							batchEdit.setFocusable(false);
							batchEdit.setInputType(InputType.TYPE_NULL);
						}
						batchEdit.setEnabled(false);
						batchListButton.setEnabled(batches != null && !batches.isEmpty());

						if(descriptionEdit.isFocusable())
						{
							descriptionEdit.setFocusable(false);
							descriptionEdit.setInputType(InputType.TYPE_NULL);
						}
						descriptionEdit.setEnabled(false);
						descriptionListButton.setEnabled(false);

						if(batchDateView.isFocusable())
						{
							batchDateView.setFocusable(false);
							batchDateView.setInputType(InputType.TYPE_NULL);
						}
						batchDateView.setEnabled(false);

						selectBatch(getBatchArg());
					}
				}
				else
				{
					if(batchEdit.isFocusable())
					{
						batchEdit.setFocusable(false);
						batchEdit.setInputType(InputType.TYPE_NULL);
					}
					batchEdit.setEnabled(false);
					batchListButton.setEnabled(false);

					if(descriptionEdit.isFocusable())
					{
						descriptionEdit.setFocusable(false);
						descriptionEdit.setInputType(InputType.TYPE_NULL);
					}
					descriptionEdit.setEnabled(false);
					descriptionListButton.setEnabled(false);

					if(batchDateView.isFocusable())
					{
						batchDateView.setFocusable(false);
						batchDateView.setInputType(InputType.TYPE_NULL);
					}
					batchDateView.setEnabled(false);
				}
			}
			else
				batchPanel.setVisibility(View.GONE);
		}

		if(hasAgreement)
			agreementSpinner.setSelection(item != null ? item.agreementIndex + 1 : 1);

		int streamlinedSalesView;
		int profitLabelView;
		int profitEditView;
		if(!priceParamsShown && !LicenseManager.getInstance().isType(66))
		{
			streamlinedSalesView = View.GONE;
			profitEditView = View.GONE;
			profitLabelView = View.INVISIBLE;
		}
		else
		{
			profitLabelView = basePrice > 0 ? View.VISIBLE : View.INVISIBLE;
			profitEditView = merchandise != null && merchandise.purchasePrice > 0 ? View.VISIBLE : View.INVISIBLE;
			streamlinedSalesView = View.VISIBLE;
		}
		if((settings.getShowSensitiveInformation() & 2) == 0) profitEditView = View.GONE;

		discountLabel.setVisibility(profitLabelView);
		discountEdit.setVisibility(profitLabelView);
		if(profitLabelView == View.INVISIBLE) discountEdit.setFocusable(false);
		maxDiscountView.setVisibility(profitLabelView);

		marginLabel.setVisibility(profitEditView);
		marginEdit.setVisibility(profitEditView);
		if(profitEditView == View.INVISIBLE) marginEdit.setFocusable(false);
		minMarginView.setVisibility(profitEditView);

		basePriceLabel.setVisibility(streamlinedSalesView);

		basePricePopup.setVisibility(streamlinedSalesView);
		basePriceNameView.setVisibility(streamlinedSalesView);

		if(LicenseManager.getInstance().isType(66))
			lowestPriceView.setVisibility(View.INVISIBLE);
		else
			lowestPriceView.setVisibility(streamlinedSalesView);

		if(grossMode)
		{
			priceTypeView.setText(R.string.amount_gross_price);
			netPriceEdit.setVisibility(View.GONE);
			grossPriceEdit.setVisibility(View.VISIBLE);
			quantityEdit.setNextFocusForwardId(R.id.gross_price);
		}
		else
		{
			priceTypeView.setText(R.string.amount_net_price);
			netPriceEdit.setVisibility(View.VISIBLE);
			grossPriceEdit.setVisibility(View.GONE);
			quantityEdit.setNextFocusForwardId(R.id.net_price);
		}

		ViewUtils.setEditable(quantityEdit, quantityEdit.isEnabled() && !isPackaged());
		ViewUtils.setEditable(packagesEdit, packagesEdit.isEnabled() && !isPackageFixed());
	}

	private void openBatchDialog()
	{
		int position = -1;
		String tag = (String) batchEdit.getTag();
		if(tag != null)
		{
			for(int i = 0, j = batches.size(); i < j; ++i)
			{
				if(tag.equals(batches.get(i).replace("\n", "").split(":\u0001", 5)[0].replace("[", "").replace("]", "")))
				{
					position = i;
					break;
				}
			}
		}

		final Bundle args = new Bundle(2);
		args.putStringArrayList("batches", batches);
		args.putInt("position", position);

		final ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:batches");
	}

	private void showDateDialog()
	{
		if(getChildFragmentManager().findFragmentByTag("dialog:dates") != null)
			return;

		final DatePickerDialog dialog = new DatePickerDialog();
		dialog.show(getChildFragmentManager(), "dialog:dates");
	}

	private void showDescriptionDialog()
	{
		String current = ViewUtils.getText(descriptionEdit);
		int position = -1;
		if(current != null)
		{
			for(int i = 0, j = descriptions.size(); i < j; ++i)
			{
				if(current.equalsIgnoreCase(descriptions.get(i)))
				{
					position = i;
					break;
				}
			}
		}

		final Bundle args = new Bundle(2);
		args.putStringArrayList("descriptions", descriptions);
		args.putInt("position", position);
		final ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:descriptions");
	}

	private void openMerchandise()
	{
		if(merchandise == null)
			return;
		if(!isResumed())
			return;

		final Bundle args = new Bundle(1);
		args.putLong("esale:ID", merchandise.rowId);
		args.putString("esale:MERCHANDISE_ID", dataStore.queryString("SELECT id FROM towary WHERE rowid = ?", merchandise.rowId));
		args.putString("esale:CLIENT_ID", document.clientId);
		if(settings.isShowPayerHistory())
		{
			args.putString("esale:PAYER_ID", document.payerId);
		}
		args.putBoolean("esale:DISABLE_PICKER", true);

		final Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.extra.DETAILS", 6)
				.putExtra("com.mayer.esale3.extra.DATA", args);
		startActivity(intent);
	}

	private void showFeatureDialog()
	{
		String current = ViewUtils.getText(featureEdit);
		int position = -1;

		if(current != null)
		{
			for(int i = 0, j = features.size(); i < j; ++i)
			{
				if(current.equalsIgnoreCase(features.get(i)))
				{
					position = i;
					break;
				}
			}
		}

		final Bundle args = new Bundle(2);
		args.putStringArrayList("features", features);
		args.putInt("position", position);
		final ListDialog dialog = new ListDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:features");
	}

	private void saveItem(boolean newItem)
	{
		commitItem(newItem, false);
	}

	private void commitItem(boolean skipAdd, boolean newItem)
	{
		ArrayList<DocumentItem> lines = document.getLines();
		if(lines == null)
			throw new IllegalStateException("Document has no items");

		double quantity = Values.toDouble(quantityEdit.getText());
		double returns = Values.toDouble(returnsEdit.getText());
		int packages = Values.toInt(packagesEdit.getText());

		if(quantity < 0)
		{
			quantityEdit.requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			return;
		}

		if(quantityLimited && quantity > merchandise.availableQuantity && merchandise.kind != 1)
		{
			quantityEdit.requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			return;
		}

		if(quantity == 0 && returns == 0)
		{
			DocumentItem zero = item;
			if(zero == null)
			{
				quantityEdit.requestFocus();
				Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
				return;
			}
			if(!(zero.totalQuantity > 0))
			{
				lines.remove(zero);
				session.setItemNew(item.merchandiseId, false);
				if(Values.firstNonNull(document.statusCode, -1) >= 0)
				{
					item.status = item.totalQuantity > 0 ? Integer.valueOf(2) : null;
					session.refreshItemStatus(item.merchandiseId);
				}
				session.verifyStockLevels(item.merchandiseId);
				document.recalculateTotals(settings);
				session.notifyObservers(null, 23);
				session.notifyObservers(null, 22);
				dismiss();
				return;
			}
		}

		final double netPrice = Values.toDouble(netPriceEdit.getText());
		final double grossPrice = Values.toDouble(grossPriceEdit.getText());
		double discount = Values.toDouble(discountEdit.getText());

		if(netPrice > 0)
		{
			if(settings.isDiscountControl() && basePrice > 0)
			{
				if(discount > getMaxDiscount())
				{
					discountEdit.requestFocus();
					Toaster.makeText(getContext(), R.string.toast_item_invalid_discount_max, Toast.LENGTH_LONG).show();
					if(settings.isDiscountControlLocked()) return;
					else new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
				}
				if(discount < settings.getMinDiscount())
				{
					discountEdit.requestFocus();
					Toaster.makeText(getContext(), R.string.toast_item_invalid_discount_min, Toast.LENGTH_LONG).show();
					if(settings.isDiscountControlLocked()) return;
					else new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
				}
			}

			if(settings.isMinPriceControl()
					&& merchandise.minPrice > 0 && netPrice < merchandise.minPrice)
			{
				(grossMode ? grossPriceEdit : netPriceEdit).requestFocus();
				Toaster.makeText(getContext(), R.string.toast_item_invalid_min_price, Toast.LENGTH_LONG).show();
				if(settings.isMinPriceControlLocked()) return;
				else new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
			}

			if(merchandise.purchasePrice > 0)
			{
				double margin = Values.toDouble(marginEdit.getText());

				if(settings.isMarginControl() && margin < merchandise.minMargin)
				{
					marginEdit.requestFocus();
					Toaster.makeText(getContext(), R.string.toast_item_invalid_margin_min, Toast.LENGTH_LONG).show();
					if(settings.isMarginControlLocked()) return;
					else new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
				}
				if(settings.isPriceControl()
						&& netPrice < merchandise.purchasePrice)
				{
					(grossMode ? grossPriceEdit : netPriceEdit).requestFocus();
					Toaster.makeText(getContext(), R.string.toast_item_invalid_purchase_price, Toast.LENGTH_LONG).show();
					if(settings.isPriceControlEnabled()) return;
					else new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
				}
			}
		}
		else if(!settings.isZeroPriceAllowed(document.statusCode)
				|| netPrice < 0)
		{
			(grossMode ? grossPriceEdit : netPriceEdit).requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_price, Toast.LENGTH_LONG).show();
			return;
		}

		String feature = null;
		if(hasFeatures && merchandise.featureUsage != 0)
		{
			feature = ViewUtils.getText(featureEdit);
			if(feature != null)
				feature = feature.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
			if(TextUtils.isEmpty(feature))
				feature = null;
			if(merchandise.featureUsage == 2
					&& document.docType.hasStrictFeatures() && feature == null)
			{
				if(merchandise.featureMode != 2)
					featureEdit.requestFocus();
				Toaster.makeText(getContext(), R.string.toast_item_invalid_feature, Toast.LENGTH_LONG).show();
				return;
			}
		}

		String batchCode = null, batchNumber = null, batchDescription = null, readableDate = null;
		if(hasBatches && merchandise.batchUsage != 0)
		{
			batchCode = ViewUtils.getTrimmedText(batchEdit);

			batchNumber = ViewUtils.getText(batchEdit);
			batchDescription = ViewUtils.getText(descriptionEdit);
			readableDate = ViewUtils.getText(batchDateView);

			if(TextUtils.isEmpty(batchCode))
				batchCode = null;
			if(TextUtils.isEmpty(batchNumber))
				batchNumber = null;
			if(TextUtils.isEmpty(batchDescription))
				batchDescription = null;
			if(TextUtils.isEmpty(readableDate))
				readableDate = null;

			if(merchandise.batchUsage == 2
					&& document.docType.hasStrictBatches())
			{
				boolean valid = true;
				if(document.docType.hasEditableBatches())
				{
					int flags = merchandise.batchFlags;
					if((flags & 1) == 1 && batchNumber == null)
					{
						batchEdit.requestFocus();
						valid = false;
					}
					else if((flags & 4) == 4 && batchDescription == null)
					{
						descriptionEdit.requestFocus();
						valid = false;
					}
					else if((flags & 8) == 8 && batchDescription == null)
					{
						showDescriptionDialog();
						valid = false;
					}
					else if((flags & 2) == 2 && readableDate == null)
					{
						batchDateView.requestFocus();
						valid = false;
					}
				}
				else if(batchCode == null)
				{
					openBatchDialog();
					valid = false;
				}
				if(!valid)
				{
					Toaster.makeText(getContext(), R.string.toast_item_invalid_batch, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		if(TextUtils.isEmpty(comments))
			comments = null;

		boolean firstEntry = true;
		if(item != null)
		{
			firstEntry = false;
		}
		else
		{
			item = new DocumentItem(document, merchandise);
		}

		item.quantity = quantity;
		item.returns = returns;
		item.packages = packages;
		item.listPrice = basePrice;
		item.unitPrice = PriceMath.roundToCents(netPrice).doubleValue();
		item.grossPrice = PriceMath.roundToCents(grossPrice).doubleValue();
		item.discount = discount;
		item.priceDiff = PriceMath.nonNegativeDifference(item.unitPrice, item.listPrice).doubleValue();
		item.markup = PriceMath.addMarkup(item.priceDiff, item.markupRate).doubleValue();
		item.comments = comments;
		item.priceLevel = priceLevel;

		item.feature = feature;
		item.batchId = batchCode;
		item.batchNumber = batchNumber;
		item.batchDescription = batchDescription;
		item.batchDate = DateFormats.parseDate(readableDate);
		if(item.unitPrice != basePrice)
			item.priceSource = priceSource;
		else
			item.priceSource = 0;

		if(hasAgreement)
			item.agreementIndex = agreementSpinner.getSelectedItemPosition() - 1;

		if(!settings.isNoMergeItems()
				&& document.mergeLine(item)
				|| !firstEntry)
		{
			if(item.original != null)
				item = item.original;
		}
		else
		{
			lines.add(item);
		}

		session.setItemNew(item.merchandiseId, true);
		if(Values.firstNonNull(document.statusCode, -1) >= 0)
		{
			if(item.totalQuantity > 0)
				item.status = item.quantity > 0 ? (item.quantity == item.totalQuantity ? 9 : 3) : 2;
			else
				item.status = item.quantity > 0 ? Integer.valueOf(1) : null;
			session.refreshItemStatus(item.merchandiseId);
		}
		session.verifyStockLevels(item.merchandiseId);
		document.recalculateTotals(settings);
		session.notifyObservers(null, 23);
		session.notifyObservers(null, 22);
		if(!skipAdd)
		{
			Toaster.makeText(getContext(), getResources().getQuantityString(R.plurals.toast_item_stored, 1, 1), Toast.LENGTH_SHORT).show();
		}

		if(newItem)
		{
			if(DialogHelper.showConfirmNegative(getContext(), getString(R.string.title_question),
					getString(R.string.message_add_next_item), getString(R.string.button_yes), getString(R.string.button_no)))
			{
				if(Values.firstNonNull(document.statusCode, -1) >= 0)
					pendingPrice = item.unitPrice;
				item = null;
				suppressEvents = true;
				loadItem(true);
				pendingPrice = -1;
				suppressEvents = false;
				packagesEdit.clearFocus();
				quantityEdit.clearFocus();
				if(isPackaged())
					packagesEdit.requestFocus();
				else
					quantityEdit.requestFocus();
				Toaster.makeText(getContext(), R.string.toast_next_item_edition, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else if(autoNext && item.position < item.count && (item = session.findDuplicateItem(item)) != null)
		{
			suppressEvents = true;
			reloadItem();
			suppressEvents = false;
			packagesEdit.clearFocus();
			quantityEdit.clearFocus();
			if(isPackaged())
				packagesEdit.requestFocus();
			else
				quantityEdit.requestFocus();
			Toaster.makeText(getContext(), R.string.toast_next_item_edition, Toast.LENGTH_SHORT).show();
			return;
		}

		if(!skipAdd) onDismiss(getDialog());
		else dismiss();
	}

	private void highlightPrices()
	{
		double netPrice = Values.toDouble(netPriceEdit.getText());
		double discount = Values.toDouble(discountEdit.getText());
		double margin = Values.toDouble(marginEdit.getText());
		boolean netWarning = false, grossWarning = false, discountWarning = false, marginWarning = false;

		if(settings.isDiscountControl() && basePrice > 0)
		{
			if(discount < settings.getMinDiscount() || discount > getMaxDiscount())
				discountWarning = true;
		}

		if(settings.isMarginControl()
				&& merchandise.purchasePrice > 0
				&& margin < merchandise.minMargin)
		{
			marginWarning = true;
		}

		if(netPrice > 0)
		{
			if(settings.isMinPriceControl()
					&& merchandise.minPrice > 0
					&& netPrice < merchandise.minPrice)
			{
				netWarning = grossWarning = true;
			}
			else if(settings.isPriceControl()
					&& merchandise.purchasePrice > 0
					&& netPrice < merchandise.purchasePrice)
			{
				netWarning = grossWarning = true;
			}
		}
		else if(!settings.isZeroPrice())
		{
			netWarning = grossWarning = true;
		}

		highlightField(netPriceEdit, netWarning);
		highlightField(grossPriceEdit, grossWarning);
		highlightField(discountEdit, discountWarning);
		highlightField(marginEdit, marginWarning);
	}

	private void updateQuantityHighlight()
	{
		boolean quantityWarning = false;
		double quantity = Values.toDouble(quantityEdit.getText());

		if(quantity < 0 || quantity == 0 && item == null)
			quantityWarning = true;
		else if(quantityLimited && merchandise.kind != 1
				&& quantity > merchandise.availableQuantity)
			quantityWarning = true;
		if(!quantityWarning && item != null
				&& item.totalQuantity > 0 && quantity != item.totalQuantity)
			quantityWarning = true;

		highlightField(quantityEdit, quantityWarning);
	}

	private void showCommentsDialog()
	{
		final Bundle args = new Bundle(1);
		args.putString("comments", comments);
		final InputDialog dialog = new InputDialog();
		dialog.setArguments(args);
		dialog.setInputEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x2000) != 0);
		dialog.show(getChildFragmentManager(), "dialog:comments");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if(args != null && args.containsKey("plu") && args.getSerializable("action") == ActionType.STORE)
		{
			saveItem(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(photoHelper.onActivityResult(requestCode, resultCode, data, photoView))
			return;

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setItem(DocumentItem item)
	{
		if(this.item == item) return;

		this.item = item;
		lastEntry = null;
		merchandise = null;
		priceLevel = Integer.MIN_VALUE;
		basePrice = 0;
		comments = item != null ? item.comments : null;
		autoNext = false;

		if(getView() != null) reloadItem();
	}

	public void setMerchandise(Merchandise merchandise)
	{
		if(this.merchandise == merchandise) return;

		this.merchandise = merchandise;
		this.item = null;
		lastEntry = null;
		priceLevel = Integer.MIN_VALUE;
		basePrice = 0;
		comments = null;
		autoNext = true;

		if(getView() != null) reloadItem();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		session = ((DocumentController.ControllerHolder) getActivity()).getController();
		dataStore = session.getDatabase();
		settings = session.getSettings();
		preferences = session.getDataStore();
		formatter = new NumberFormatter();
		currency = Currency.getInstance(preferences.getLocale());

		document = session.getDocument();
		wholeUnits = settings.isIntegerAmounts();
		if(settings.isNotIntegerAmountsUnit()
				&& merchandise != null && merchandise.unit != null)
		{
			wholeUnits = !merchandise.unit.trim().endsWith(".");
		}

		errorSpan = new ForegroundColorSpan(ColorResolver.resolveColor(getContext(), R.attr.textColorError, 0xFFFF0000));

		unrestrictedPrices = settings.getMargin() != 1;
		quantityLimited = document.docType.isChangingQuantities(settings, document.statusCode)
				&& document.docType.hasLimitedQuantities(settings);
		hasFeatures = settings.getFeatureTypes().contains(document.docType);
		hasBatches = settings.getBatchTypes().contains(document.docType);
		locale = preferences.getLocale();

		int style = DateFormat.MEDIUM;
		if(DeviceConfig.isLargeScreen(getResources().getConfiguration())
				|| DeviceConfig.isXLargeScreen(getResources().getConfiguration()))
			style = DateFormat.LONG;
		dateFormat = DateFormat.getDateInstance(style, locale);

		hasAgreement = settings.getAgreementTypes().contains(document.docType)
				&& document.docType.isSellingType();
		grossMode = preferences.isGrossPrices();
		priceParamsShown = LicenseManager.getInstance().getLicenseType() == 66 ? false : preferences.isPriceParams();
		priceParamsShown = Values.firstNonNull(document.statusCode, -1) >= 0 ? false : priceParamsShown;

		marginMode = settings.getHistoryDataUsage();
		priceLevels = dataStore.getPriceLevels();
		priceLevelAdapter = new PriceLevelAdapter(priceLevels);

		super.onCreate(savedInstanceState);

		if(savedInstanceState != null)
		{
			comments = savedInstanceState.getString("esale:comments");
			item = savedInstanceState.getParcelable("esale:item");
			if(item == null)
				merchandise = savedInstanceState.getParcelable("esale:merchandise");
		}
		else
		{
			setStyle(0, R.style.AppThemeOverlay_DialogWhenLarge);
		}

		photoHelper = new PhotoCapture(this, savedInstanceState, "document", document.docType
				+ "." + document.number + "." + (merchandise == null ? item.id : merchandise.code));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_spec_price, container, false);

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		codeView = (TextView) view.findViewById(R.id.code);
		nameView = (TextView) view.findViewById(R.id.name1);
		maxQuantityView = (TextView) view.findViewById(R.id.max_quantity);
		packageSizeView = (TextView) view.findViewById(R.id.package_size);
		basePriceLabel = (TextView) view.findViewById(R.id.base_price_label);
		basePriceNameView = (TextView) view.findViewById(R.id.base_price_name);
		basePricePopup = (PopupLayout) view.findViewById(R.id.base_price_popup);
		priceTypeView = (TextView) view.findViewById(R.id.price_type);
		discountLabel = (TextView) view.findViewById(R.id.discount_label);
		marginLabel = (TextView) view.findViewById(R.id.margin_label);
		lowestPriceView = (TextView) view.findViewById(R.id.lowest_price);
		maxDiscountView = (TextView) view.findViewById(R.id.max_discount);
		minMarginView = (TextView) view.findViewById(R.id.min_margin);

		quantityEdit = (EditText) view.findViewById(R.id.quantity);
		returnsEdit = (EditText) view.findViewById(R.id.returns);
		packagesEdit = (EditText) view.findViewById(R.id.packages);
		basePriceView = (TextView) view.findViewById(R.id.base_price);
		netPriceEdit = (EditText) view.findViewById(R.id.net_price);
		grossPriceEdit = (EditText) view.findViewById(R.id.gross_price);
		discountEdit = (EditText) view.findViewById(R.id.discount);
		marginEdit = (EditText) view.findViewById(R.id.margin);

		titlePanel = view.findViewById(R.id.title);
		titleView = (TextView) titlePanel.findViewById(R.id.action_bar_title);
		historyPopup = (PopupLayout) view.findViewById(R.id.history_panel_popup);
		historyPanel = view.findViewById(R.id.history_panel);
		historyDateView = (TextView) historyPanel.findViewById(R.id.history_date);
		historyDataView = (TextView) historyPanel.findViewById(R.id.history_data);
		stockGeneralView = (TextView) view.findViewById(R.id.stock_general);
		stockAuxView = (TextView) view.findViewById(R.id.stock_aux);

		basePricePopup.setAdapter(priceLevelAdapter);
		quantityLabel = (TextView) view.findViewById(R.id.quantity_label);
		packagesLabel = (TextView) view.findViewById(R.id.packages_label);

		if(document.docType == DocumentType.DDZ)
		{
			packagesLabel.setVisibility(View.GONE);
			packagesEdit.setVisibility(View.GONE);
			packageSizeView.setVisibility(View.INVISIBLE);
			view.findViewById(R.id.returns_label).setVisibility(View.VISIBLE);
			returnsEdit.setVisibility(View.VISIBLE);
		}

		if(hasFeatures)
		{
			ViewStub stub = (ViewStub) view.findViewById(R.id.stub1);
			((View) stub.getParent()).setVisibility(View.VISIBLE);
			featurePanel = stub.inflate();
			featureNameView = (TextView) featurePanel.findViewById(R.id.featureName);
			featureEdit = (EditText) featurePanel.findViewById(R.id.feature);
			featureListButton = (ImageButton) featurePanel.findViewById(R.id.featureList);
			featureEdit.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x4000) != 0);
			featureListButton.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x4000) != 0);
		}

		if(hasBatches)
		{
			ViewStub stub = (ViewStub) view.findViewById(R.id.stub3);
			((View) stub.getParent()).setVisibility(View.VISIBLE);
			batchPanel = stub.inflate();
			batchLabel = (TextView) batchPanel.findViewById(R.id.batchName);
			batchEdit = (EditText) batchPanel.findViewById(R.id.batch);
			batchListButton = (ImageButton) batchPanel.findViewById(R.id.batchList);
			descriptionEdit = (EditText) batchPanel.findViewById(R.id.description);
			descriptionListButton = (ImageButton) batchPanel.findViewById(R.id.descriptionList);
			batchDateView = (TextView) batchPanel.findViewById(R.id.date);
			batchEdit.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x8000) != 0);
			batchListButton.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x8000) != 0);
			descriptionEdit.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x8000) != 0);
			descriptionListButton.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x8000) != 0);
			batchDateView.setEnabled((settings.getAccessTypeIfUnset(document.statusCode) & 0x8000) != 0);
		}

		if(hasAgreement)
		{
			ViewStub stub = (ViewStub) view.findViewById(R.id.stub2);
			((View) stub.getParent()).setVisibility(View.VISIBLE);
			agreementSpinner = (Spinner) stub.inflate().findViewById(R.id.agreement);
			if(agreementSpinner != null)
			{
				ChoiceListAdapter<CharSequence> adapter = ChoiceListAdapter.createFromResource(
						getContext(), R.array.agreement_types, R.layout.spinner_item);
				adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				agreementSpinner.setAdapter(adapter);
			}
		}

		toolbar.inflateMenu(R.menu.spec_price_menu);
		saveMenuItem = toolbar.findViewById(R.id.menu_item_save);
		NumberMask numberMask = new NumberMask(preferences.getLocale());
		quantityEdit.setTransformationMethod(numberMask);
		returnsEdit.setTransformationMethod(numberMask);
		basePriceView.setTransformationMethod(numberMask);
		netPriceEdit.setTransformationMethod(numberMask);
		grossPriceEdit.setTransformationMethod(numberMask);
		discountEdit.setTransformationMethod(numberMask);
		lowestPriceView.setTransformationMethod(numberMask);
		maxDiscountView.setTransformationMethod(numberMask);
		marginEdit.setTransformationMethod(numberMask);
		minMarginView.setTransformationMethod(numberMask);

		if(!wholeUnits)
		{
			quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(quantityEdit, DigitsFilter.DECIMAL);
			returnsEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(returnsEdit, DigitsFilter.DECIMAL);
		}

		if((settings.getAccessTypeIfUnset(document.statusCode) & 0x20) == 0)
		{
			ViewUtils.setEditable(netPriceEdit, false);
			ViewUtils.setEditable(grossPriceEdit, false);
			ViewUtils.setEditable(discountEdit, false);
			ViewUtils.setEditable(marginEdit, false);
			ViewUtils.setEditable(basePriceView, false);
			basePricePopup.setEnabled(false);
		}
		else
		{
			ViewUtils.addFilter(netPriceEdit, DigitsFilter.DEFAULT);
			ViewUtils.addFilter(grossPriceEdit, DigitsFilter.DEFAULT);
			ViewUtils.addFilter(discountEdit, DigitsFilter.SIGNED_DECIMAL);
			ViewUtils.addFilter(marginEdit, DigitsFilter.SIGNED_DECIMAL);
		}

		if(settings.getLocalizationItemTypes().contains(document.docType))
		{
			view.findViewById(R.id.localization_image).setVisibility(View.VISIBLE);
			view.findViewById(R.id.localization_label).setVisibility(View.VISIBLE);
			view.findViewById(R.id.localization).setVisibility(View.VISIBLE);
			localizationView = (TextView) view.findViewById(R.id.localization);
		}

		reloadItem();

		Menu menu = toolbar.getMenu();
		menu.findItem(R.id.menu_item_gross_prices).setChecked(grossMode);
		menu.findItem(R.id.menu_item_price_params).setChecked(priceParamsShown);

		if(isPackaged())
			packagesEdit.requestFocus();
		else
			quantityEdit.requestFocus();

		if(LicenseManager.getInstance().getLicenseType() == 66)
		{
			menu.findItem(R.id.menu_item_price_params).setVisible(false);
			view.findViewById(R.id.quantity_panel).setVisibility(View.GONE);
		}

		if(Values.firstNonNull(document.statusCode, -1) >= 0)
		{
			menu.findItem(R.id.menu_item_price_params).setVisible(false);
			view.findViewById(R.id.price_discount_margin_panel).setVisibility(View.GONE);
		}

		if(settings.getPhotoHeaderTypes().contains(document.docType))
			photoView = (ImageView) view.findViewById(R.id.image);
		photoHelper.loadInto(photoView);
		if(photoView == null
				|| LicenseManager.getInstance().isType(66))
		{
			menu.findItem(R.id.menu_item_photo_camera).setVisible(false);
			menu.findItem(R.id.menu_item_photo_gallery).setVisible(false);
			menu.findItem(R.id.menu_item_remove).setVisible(false);
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		session = null;
	}

	@Override
	public void onDestroyView()
	{
		if(item == null || !dataStore.isNewProduct(item.merchandiseId))
			photoHelper.clearPhoto(photoView);

		super.onDestroyView();

		toolbar.setOnMenuItemClickListener(null);
		toolbar = null;
		if(titlePanel != null)
		{
			titlePanel.setOnClickListener(null);
			titlePanel = null;
		}

		codeView = null;
		nameView = null;

		quantityEdit.removeTextChangedListener(this);
		quantityEdit.setOnEditorActionListener(null);
		quantityEdit = null;
		returnsEdit.setOnEditorActionListener(null);
		returnsEdit = null;
		packagesEdit.removeTextChangedListener(this);
		packagesEdit.setOnEditorActionListener(null);
		packagesEdit = null;

		basePricePopup.setOnItemClickListener(null);
		basePricePopup.setOnItemLongClickListener(null);
		basePricePopup = null;

		basePriceView.setOnClickListener(null);
		basePriceView = null;

		netPriceEdit.removeTextChangedListener(this);
		netPriceEdit.setOnEditorActionListener(null);
		netPriceEdit = null;

		grossPriceEdit.removeTextChangedListener(this);
		grossPriceEdit.setOnEditorActionListener(null);
		grossPriceEdit = null;

		discountEdit.removeTextChangedListener(this);
		discountEdit.setOnEditorActionListener(null);
		discountEdit = null;

		marginEdit.removeTextChangedListener(this);
		marginEdit.setOnEditorActionListener(null);
		marginEdit = null;

		saveMenuItem.setOnLongClickListener(null);

		if(hasFeatures)
		{
			featureEdit.removeTextChangedListener(this);
			featureEdit.setOnEditorActionListener(null);
			featureListButton.setOnClickListener(null);
			featureListButton.setOnLongClickListener(null);
		}

		if(hasBatches)
		{
			batchEdit.removeTextChangedListener(this);
			batchEdit.setOnEditorActionListener(null);
			batchListButton.setOnClickListener(null);
			batchListButton.setOnLongClickListener(null);

			descriptionEdit.removeTextChangedListener(this);
			descriptionEdit.setOnEditorActionListener(null);
			descriptionListButton.setOnClickListener(null);
			descriptionListButton.setOnLongClickListener(null);

			batchDateView.removeTextChangedListener(this);
			batchDateView.setOnClickListener(null);
			batchDateView.setOnLongClickListener(null);
		}

		agreementSpinner = null;

		historyPopup.setOnItemClickListener(null);
		historyPanel.setOnClickListener(null);
		historyPanel = null;
		historyDateView = null;
		historyDataView = null;

		maxQuantityView = null;
		packageSizeView = null;
		basePriceNameView = null;
		lowestPriceView = null;
		maxDiscountView = null;
		minMarginView = null;
		basePriceLabel = null;
		priceTypeView = null;
		discountLabel = null;
		marginLabel = null;
		featureNameView = null;
		featureEdit = null;
		featureListButton = null;
		featurePanel = null;
		stockGeneralView = null;
		stockAuxView = null;

		titleView = null;

		if(photoView != null)
		{
			photoView.setOnClickListener(null);
			photoView = null;
		}

		localizationView = null;
		quantityLabel = null;
		packagesLabel = null;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
	{

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
	{

	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		if(suppressEvents) return;
		if(updating) return;

		View view = ViewUtils.findEditedView(getView(), editable);
		if(view == null)
			return;

		switch(view.getId())
		{
			case R.id.quantity :
				setQuantity(Values.toDouble(editable), false);
				break;
			case R.id.packages :
				setPackages(Values.toInt(editable), false);
				break;
			case R.id.net_price :
				setPrice(Values.toDouble(editable), false, false);
				priceSource = 1;
				break;
			case R.id.gross_price :
				setPrice(Values.toDouble(editable), true, false);
				priceSource = 1;
				break;
			case R.id.discount :
				setDiscount(Values.toDouble(editable), false);
				priceSource = 3;
				break;
			case R.id.margin :
				setMargin(Values.toDouble(editable), false);
				priceSource = 4;
				break;
			case R.id.feature :
				TextFilter.apply(editable, "\t\r\n");
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(photoHelper.onRequestPermissionsResult(requestCode, permissions, grantResults))
			return;

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("esale:comments", comments);
		outState.putParcelable("esale:item", item);
		outState.putParcelable("esale:merchandise", merchandise);
		photoHelper.saveState(outState);
	}

	@Override
	public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
	{
		switch(dialog.getTag())
		{
			case "dialog:batches" :
			{
				dialog.dismiss();
				String batch = (String) parent.getItemAtPosition(position);
				String[] lot = batch.replace("\n", "").split(":\u0001", 5);
				updating = true;
				batchEdit.setTag(lot[0].replace("[", "").replace("]", ""));
				batchEdit.setText(lot[2]);
				descriptionEdit.setText(lot[3]);
				batchDateView.setText(lot[4]);
				try
				{
					if(Values.toDouble(quantityEdit.getText()) == 0
							&& settings.isEnterBatchStock())
						setQuantity(Double.parseDouble(lot[1].split(" ")[0]), true);
				}
				catch(Exception ignored) {}
				updating = false;
				break;
			}
			case "dialog:descriptions" :
			{
				dialog.dismiss();
				String description = (String) parent.getItemAtPosition(position);
				descriptionEdit.setText(description);
				break;
			}
			case "dialog:features" :
			{
				dialog.dismiss();
				String feature = (String) parent.getItemAtPosition(position);
				featureEdit.setText(feature);
				break;
			}
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		toolbar.setOnMenuItemClickListener(this);
		if(titlePanel != null)
			titlePanel.setOnClickListener(this);

		historyPopup.setOnItemClickListener(this);
		quantityEdit.addTextChangedListener(this);
		quantityEdit.setOnEditorActionListener(this);
		returnsEdit.setOnEditorActionListener(this);
		packagesEdit.addTextChangedListener(this);
		packagesEdit.setOnEditorActionListener(this);
		basePricePopup.setOnItemClickListener(this);
		basePricePopup.setOnItemLongClickListener(this);
		netPriceEdit.addTextChangedListener(this);
		netPriceEdit.setOnEditorActionListener(this);
		grossPriceEdit.addTextChangedListener(this);
		grossPriceEdit.setOnEditorActionListener(this);
		discountEdit.addTextChangedListener(this);
		discountEdit.setOnEditorActionListener(this);
		marginEdit.addTextChangedListener(this);
		marginEdit.setOnEditorActionListener(this);
		saveMenuItem.setOnLongClickListener(this);

		if(hasFeatures)
		{
			featureEdit.addTextChangedListener(this);
			featureEdit.setOnEditorActionListener(this);
			featureListButton.setOnClickListener(this);
			featureListButton.setOnLongClickListener(this);
		}

		if(hasBatches)
		{
			batchEdit.addTextChangedListener(this);
			batchEdit.setOnEditorActionListener(this);
			batchListButton.setOnClickListener(this);
			batchListButton.setOnLongClickListener(this);
			descriptionEdit.addTextChangedListener(this);
			descriptionEdit.setOnEditorActionListener(this);
			descriptionListButton.setOnClickListener(this);
			descriptionListButton.setOnLongClickListener(this);
			batchDateView.addTextChangedListener(this);
			batchDateView.setOnClickListener(this);
			batchDateView.setOnLongClickListener(this);
		}

		if(photoView != null)
			photoView.setOnClickListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void configureDialog(DialogFragment dialog)
	{
		String dialogTag = dialog.getTag();
		Bundle dialogArgs = dialog.getArguments();
		switch(dialogTag)
		{
			case "dialog:comments" :
			{
				String comments = dialogArgs.getString("comments");

				InputDialog dlg = (InputDialog) dialog;
				dlg.setTitle(R.string.title_comments);
				dlg.setHintResource(R.string.hint_enter_comments);
				dlg.setText(comments);
				dlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				dlg.setIgnoredChars("\n\r\t");
				dlg.setCanceledOnTouchOutside(true);
				dlg.setListener(this);
				dlg.setMaxLength(200);
				dlg.setMaxLines(3);
				break;
			}
			case "dialog:batches" :
			{
				ArrayList<String> batches = dialogArgs.getStringArrayList("batches");
				int position = dialogArgs.getInt("position", -1);

				ChoiceListAdapter adapter = new ChoiceListAdapter<>(R.layout.listitem_single_choice, batches);
				ListDialog dlg = (ListDialog) dialog;
				dlg.setTitle(R.string.title_select_batch);
				dlg.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dlg.setSelectedPosition(position);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setListener(this);
				dlg.setAdapter(adapter);
				break;
			}
			case "dialog:dates" :
			{
				DatePickerDialog dlg = (DatePickerDialog) dialog;
				dlg.setTitle(R.string.title_select_date);
				if(ViewUtils.getText(batchDateView) != null)
				{
					try
					{
						dlg.setDate(java.sql.Date.valueOf(ViewUtils.getText(batchDateView)));
					}
					catch(IllegalArgumentException ignored) {}
				}
				dlg.setCanceledOnTouchOutside(true);
				dlg.setListener(this);
				break;
			}
			case "dialog:descriptions" :
			{
				ArrayList<String> descriptions = dialogArgs.getStringArrayList("descriptions");
				int position = dialogArgs.getInt("position", -1);

				ChoiceListAdapter adapter = new ChoiceListAdapter<>(R.layout.listitem_single_choice, descriptions);
				ListDialog dlg = (ListDialog) dialog;
				dlg.setTitle(R.string.title_select_description);
				dlg.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dlg.setSelectedPosition(position);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setListener(this);
				dlg.setAdapter(adapter);
				break;
			}
			case "dialog:features" :
			{
				ArrayList<String> features = dialogArgs.getStringArrayList("features");
				int position = dialogArgs.getInt("position", -1);

				ChoiceListAdapter adapter = new ChoiceListAdapter<>(R.layout.listitem_single_choice, features);
				ListDialog dlg = (ListDialog) dialog;
				dlg.setTitle(R.string.title_select_feature);
				dlg.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dlg.setSelectedPosition(position);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setListener(this);
				dlg.setAdapter(adapter);
				break;
			}
			case "dialog:photoRemove" :
			{
				ConfirmDialog dlg = (ConfirmDialog) dialog;
				dlg.setTitle(R.string.title_question);
				dlg.setMessage(R.string.message_photo_removal);
				dlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				dlg.setPositiveButton(R.string.button_yes);
				dlg.setNegativeButton(R.string.button_no);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setListener(this);
				break;
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.featureList :
			{
				showFeatureDialog();
				break;
			}
			case R.id.batchList :
			{
				openBatchDialog();
				break;
			}
			case R.id.date :
			{
				showDateDialog();
				break;
			}
			case R.id.descriptionList :
			{
				showDescriptionDialog();
				break;
			}
			case R.id.title :
			{
				openMerchandise();
				break;
			}
			case R.id.image :
			{
				photoHelper.viewPhoto();
				break;
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	{
		switch(actionId)
		{
			case EditorInfo.IME_ACTION_UNSPECIFIED :
			{
				final View next = textView.focusSearch(View.FOCUS_DOWN);
				if(next != null && next.onCheckIsTextEditor())
					return false;
				break;
			}
			case EditorInfo.IME_ACTION_DONE :
			{
				break;
			}
			default :
			{
				return false;
			}
		}

		if(event == null || event.getAction() == KeyEvent.ACTION_UP) saveItem(true);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		switch(adapter.getId())
		{
			case R.id.base_price_popup :
			{
				final PriceLevel price = (PriceLevel) adapter.getItemAtPosition(position);
				if(price != null)
				{
					setPrice(merchandise.priceForLevel(price.index), false, true);
					priceSource = 1;
				}
				break;
			}
			case R.id.history_panel_popup :
			{
				final OrderLine values = (OrderLine) adapter.getItemAtPosition(position);
				if(values != null)
				{
					if(Values.toDouble(quantityEdit.getText()) == 0)
						setQuantity(values.quantity, true);

					if(netPriceEdit.isEnabled())
					{
						switch(marginMode)
						{
							case 1 :
							{
								setDiscount(values.discountPercent, true);
								priceSource = 3;
								break;
							}
							case 2 :
							{
								setPrice(Math.max(0, basePrice - values.discountAmount), false, true);
								priceSource = 1;
								break;
							}
							default :
							{
								setPrice(values.price, false, true);
								priceSource = 1;
								break;
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
	{
		switch(adapter.getId())
		{
			case R.id.base_price_popup :
			{
				if((settings.getAccessTypeIfUnset(document.statusCode) & 1) == 0)
					return true;
				final PriceLevel price = (PriceLevel) adapter.getItemAtPosition(position);
				if(price == null)
					return true;
				setPriceLevel(price.index);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_MENU :
			{
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					toolbar.showOverflowMenu();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onLongClick(View view)
	{
		switch(view.getId())
		{
			case R.id.batchList :
			{
				updating = true;
				batchEdit.setTag(null);
				batchEdit.setText(null);
				descriptionEdit.setText(null);
				batchDateView.setText(null);
				updating = false;
				break;
			}
			case R.id.date :
			{
				batchDateView.setText(null);
				break;
			}
			case R.id.descriptionList :
			{
				descriptionEdit.setText(null);
				break;
			}
			case R.id.featureList :
			{
				featureEdit.setText(null);
				break;
			}
			case R.id.menu_item_save :
			{
				saving = true;
				commitItem(true, true);
				saving = false;
				break;
			}
			default :
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_item_gross_prices :
			{
				final boolean checked = !item.isChecked();
				item.setChecked(checked);
				preferences.setGrossPrices(checked);
				setGrossMode(checked);
				return true;
			}
			case R.id.menu_item_price_params :
			{
				final boolean checked = !item.isChecked();
				item.setChecked(checked);
				preferences.setPriceParams(checked);
				setPriceParamsShown(checked);
				return true;
			}
			case R.id.menu_item_note :
			{
				showCommentsDialog();
				return true;
			}
			case R.id.menu_item_save :
			{
				if(!saving) saveItem(true);
				return true;
			}
			case R.id.menu_item_photo_camera :
			{
				if(!LicenseManager.getInstance().hasFeature(262144))
				{
					Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
				}
				else
					photoHelper.startCamera();
				return true;
			}
			case R.id.menu_item_photo_gallery :
			{
				if(!LicenseManager.getInstance().hasFeature(262144))
				{
					Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
				}
				else
					photoHelper.pickFromGallery();
				return true;
			}
			case R.id.menu_item_remove :
			{
				new ConfirmDialog().show(getChildFragmentManager(), "dialog:photoRemove");
				return true;
			}
		}
		return false;
	}

	@Override
	public void clearDialogKeyListener(Dialog dialog)
	{
		super.clearDialogKeyListener(dialog);

		dialog.setOnKeyListener(null);
	}

	@Override
	public void onDialogClosed(DialogFragment dialog, int which)
	{
		String dialogTag = dialog.getTag();
		switch(dialogTag)
		{
			case "dialog:comments" :
			{
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					return;
				}
				dialog.dismiss();
				InputDialog dlg = (InputDialog) dialog;
				comments = dlg.getText();
				break;
			}
			case "dialog:dates" :
			{
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					return;
				}
				DatePickerDialog dlg = (DatePickerDialog) dialog;
				Calendar date = dlg.getCalendar();
				Calendar entryDate = Calendar.getInstance();
				dialog.dismiss();
				entryDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
						date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY),
						date.get(Calendar.MINUTE), 0);
				Date parsed = entryDate.getTime();
				batchDateView.setText(DateFormats.formatDate(parsed, "yyyy-MM-dd"));
				break;
			}
			case "dialog:photoRemove" :
			{
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					return;
				}
				dialog.dismiss();
				photoHelper.clearPhoto(photoView);
				break;
			}
		}
	}
}
