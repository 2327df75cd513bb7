package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.ProfileConfig;
import data.Discount;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import app.util.NumberFormatter;

/**
 * Discount thresholds, one line each, such as "label: 100.00 EUR".
 */
public final class ThresholdAdapter extends RecyclerListAdapter<ThresholdAdapter.ThresholdHolder> {
    private ArrayList<Discount> items;
    private boolean showUnits;
    private LayoutInflater inflater;
    private NumberFormatter formatter;
    private Currency currency;

    public ThresholdAdapter(ArrayList<Discount> items) {
        setHasStableIds(true);
        this.items = items;
    }

    @Override
    public Discount getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(ThresholdHolder holder, int position) {
        Discount discount = items.get(position);
        String text, value, extra;
        Resources resources = holder.text.getResources();

        switch (discount.calcMode) {
            case 0:
                extra = resources.getString(R.string.common_quantity);
                // The integer-amounts profile setting switches quantity between a whole-number
                // format and three decimals.
                if (showUnits) {
                    value = "%s: %.0f %s";
                }
                else {
                    value = "%s: %.3f %s";
                }
                // The unit label is read from resources on each bind; the currency is fixed when
                // the first holder is created.
                text = resources.getString(R.string.measurement_units);
                break;
            case 1:
                extra = resources.getString(R.string.common_value_net);
                value = "%s: %.2f %s";
                text = currency.getCurrencyCode();
                break;
            case 2:
                extra = resources.getString(R.string.common_value_gross);
                value = "%s: %.2f %s";
                text = currency.getCurrencyCode();
                break;
            default:
                // Modes other than 0, 1 and 2 throw rather than show an empty row.
                throw new IllegalArgumentException("Unknown threshold type: " + discount.calcMode);
        }

        // Arguments fill label, rate and suffix: rate 100 in mode 1 gives "<net value label>:
        // 100.00 <currency code>".
        holder.text.setText(formatter.format(value, extra, discount.rate, text));
    }

    @Override
    public ThresholdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context ctx = parent.getContext();
            AppPreferences prefs = new AppPreferences(ctx);
            Locale locale = prefs.getLocale();

            inflater = LayoutInflater.from(ctx);
            currency = Currency.getInstance(locale);
            formatter = new NumberFormatter(locale);

            // The profile setting is read only once, on the first holder; a later change applies
            // only to a new adapter.
            ProfileConfig config = new ProfileConfig(ctx);
            showUnits = config.isIntegerAmounts();
        }
        View view = inflater.inflate(R.layout.listitem_promotion_threshold, parent, false);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(clickListener);
        return new ThresholdHolder(view);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        Discount item = getItem(position);
        // Identity-based ID: stable while the same Discount objects stay in the list; a null item
        // gives 0.
        return System.identityHashCode(item);
    }

    public static final class ThresholdHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        ThresholdHolder(View view) {
            super(view);
            text = (TextView) view;
        }
    }
}
