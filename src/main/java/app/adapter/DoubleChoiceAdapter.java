package app.adapter;

import android.view.View;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.Merchandise;
import data.OrderLine;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;
import app.util.PriceMath;
import app.util.Values;
import widget.MultiTextView;

/**
 * Order-line rows: slot 0 holds the date and optional note, slot 1 the quantity, merchandise name
 * and prices.
 */
public final class DoubleChoiceAdapter extends ItemAdapter<OrderLine> {
    protected Locale locale;
    protected NumberFormatter formatter;
    protected String numberPattern;
    protected String pricePattern;
    protected Merchandise settings;
    protected Currency currency;
    protected boolean netMode;

    public DoubleChoiceAdapter(ArrayList<OrderLine> items, Merchandise settings, boolean showNet) {
        super(R.layout.listitem_double_choice, items);
        this.settings = settings;
        this.netMode = showNet;
    }

    @Override
    protected ItemHolder<OrderLine> createHolder(View view) {
        return new DoubleChoiceHolder(view);
    }

    private final class DoubleChoiceHolder implements ItemHolder<OrderLine> {
        private final MultiTextView textView;

        public DoubleChoiceHolder(View view) {
            // Locale, formatter, currency and patterns belong to the adapter, so they are built
            // once, on the first holder, from the app preference locale.
            if (formatter == null) {
                AppPreferences prefs = new AppPreferences(view.getContext());
                locale = prefs.getLocale();
                formatter = new NumberFormatter(locale);
                currency = Currency.getInstance(locale);
                numberPattern = DateFormats.getDatePattern(locale, 1);
                pricePattern = DateFormats.getDateTimePattern(locale, 1, 3);
            }
            this.textView = (MultiTextView) view;
        }

        @Override
        public void bind(OrderLine item, boolean groupMode) {
            double price = item.price;
            double netPrice = PriceMath.applyMarkup(price, settings.vatRate).doubleValue();

            // A non-zero timeFlag shows date and time; zero shows only the date.
            String pattern = (item.timeFlag != 0L) ? pricePattern : numberPattern;
            String itemText = DateFormats.convertDateIn(locale, item.date, pattern, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            if (item.comment != null) {
                itemText = formatter.format("%s [%s]", itemText, item.comment);
            }
            textView.setText(itemText, 0);

            // Without the licensed feature both prices show, list then marked-up in brackets, with
            // the currency; with it only one price shows, picked by netMode, followed by any
            // discount.
            if (! LicenseManager.isActiveFor(2209)) {
                itemText = formatter.format("%s %s \u00d7 %.2f (%.2f) %s",
                        Values.toPlainString2(PriceMath.roundToThousandths(item.quantity)), settings.name, price, netPrice, currency);
            }
            else {
                String fmt = "%s %s \u00d7 %.2f";
                // The bracket is added only when a discount exists: a percent alone reads
                // "(5.00%)", an amount adds a signed value, as in "(5.00% = -2.50)".
                if (item.discountPercent != 0.0 || item.discountAmount != 0.0) {
                    fmt += " (";
                    if (item.discountAmount != 0.0) {
                        fmt += "%.2f%% = %+.2f";
                    } else {
                        fmt += "%.2f%%";
                    }
                    fmt += ")";
                }
                itemText = formatter.format(fmt,
                        Values.toPlainString2(PriceMath.roundToThousandths(item.quantity)),
                        settings.name,
                        netMode ? netPrice : price,
                        item.discountPercent,
                        netMode ? PriceMath.applyMarkup(-item.discountAmount, settings.vatRate) : -item.discountAmount);
            }
            textView.setText(itemText, 1);
        }
    }
}
