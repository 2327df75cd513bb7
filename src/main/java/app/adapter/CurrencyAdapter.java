package app.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import content.AppPreferences;
import data.Merchandise;
import data.PriceLevel;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import app.util.PriceMath;

/**
 * Price levels; with merchandise settings each row adds a smaller second line showing list price,
 * net price and currency.
 */
public final class CurrencyAdapter extends ItemAdapter<PriceLevel> {
    protected Merchandise settings;
    protected RelativeSizeSpan sizeSpan;
    protected Currency currency;

    public CurrencyAdapter(int layoutID, ArrayList<PriceLevel> items) {
        this(layoutID, items, null);
    }

    @Override
    protected ItemHolder<PriceLevel> createHolder(View view) {
        return new CurrencyHolder(view);
    }

    @Override
    public long getItemId(int position) {
        PriceLevel item = getItem(position);
        // IDs come from hashCode, so hasStableIds holds only while that hash stays the same for an
        // item; a null item gets 0, and items with equal hashes share an ID.
        return item != null ? item.hashCode() : 0;
    }

    public CurrencyAdapter(int layoutID, ArrayList<PriceLevel> items, Merchandise settings) {
        super(layoutID, items);
        this.settings = settings;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private final class CurrencyHolder implements ItemHolder<PriceLevel> {
        private final TextView textView;

        public CurrencyHolder(View view) {
            // The span and currency are shared by all holders and created once, on the first
            // holder.
            if (sizeSpan == null) {
                Context context = view.getContext();
                AppPreferences prefs = new AppPreferences(context);
                Locale locale = prefs.getLocale();

                sizeSpan = new RelativeSizeSpan(0.75f);
                currency = Currency.getInstance(locale);
            }
            this.textView = (TextView) view;
        }

        @Override
        public void bind(PriceLevel priceLevel, boolean dropDown) {
            String label = priceLevel.getLabel(this.textView.getResources());
            if (label == null) {
                label = "";
            }

            if (settings != null) {
                double listPrice;
                double netPrice;
                // Index -4 shows the stored price in both columns; -3 stores the net price and
                // derives list by removing markup; every other index stores list and derives net.
                switch (priceLevel.index) {
                    case -4:
                        listPrice = settings.priceForLevel(priceLevel.index);
                        netPrice = listPrice;
                        break;
                    case -3:
                        netPrice = settings.priceForLevel(priceLevel.index);
                        listPrice = PriceMath.removeMarkup(netPrice, settings.vatRate).doubleValue();
                        break;

                    default:
                        listPrice = settings.priceForLevel(priceLevel.index);
                        netPrice = PriceMath.applyMarkup(listPrice, CurrencyAdapter.this.settings.vatRate).doubleValue();
                        break;
                }

                // Digits follow the device default locale, while the currency comes from the app
                // preference locale.
                String price = String.format(Locale.getDefault(), "%.2f (%.2f) %s", listPrice, netPrice, currency);
                SpannableString spannedString = new SpannableString(label + '\n' + price);
                // The span starts after the label and its newline, so only the price line shrinks
                // to 75%; an empty label makes it start at 1.
                spannedString.setSpan(sizeSpan, label.length() + 1, spannedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannedString);
            }
            else {
                textView.setText(label);
            }
        }
    }
}
