package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.PromotionEffect;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import app.util.NumberFormatter;
import widget.MultiTextView;

/**
 * Promotion effects: name, description, optional quantity, and a label and value that depend on
 * the effect type.
 */
public final class PromotionEffectAdapter extends RecyclerListAdapter<PromotionEffectAdapter.EffectHolder> {
    private ArrayList<PromotionEffect> items;
    private String unitLabel;
    private LayoutInflater inflater;
    private Currency currency;
    private NumberFormatter formatter;

    public PromotionEffectAdapter(ArrayList<PromotionEffect> items) {
        setHasStableIds(true);
        this.items = items;
    }

    @Override
    public PromotionEffect getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position) {
        PromotionEffect effect = items.get(position);

        holder.text.setSuspendChanges(true);
        holder.text.setText(effect.name, 0);
        holder.text.setText(effect.description, 2);
        // A quantity of zero or less leaves the slot empty.
        holder.text.setText(effect.quantity > 0 ? formatter.format("%.3f %s", effect.quantity, unitLabel) : null, 3);

        // Type 0 is a percentage; types 1 and 2 are amounts in the locale currency. Any other type
        // writes neither slot 4 nor 5, so a recycled row keeps its old text there.
        switch(effect.mode) {
            case 0:
                holder.text.setTextResource(R.string.promotion_effect_discount, 4);
                holder.text.setText(formatter.format("%.2f %%", effect.amount), 5);
                break;
            case 1:
                holder.text.setTextResource(R.string.promotion_effect_price_cut, 4);
                holder.text.setText(formatter.format("%.2f %s", effect.amount, currency), 5);
                break;
            case 2:
                holder.text.setTextResource(R.string.promotion_effect_price, 4);
                holder.text.setText(formatter.format("%.2f %s", effect.amount, currency), 5);
                break;
        }
        holder.text.setSuspendChanges(false);
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Locale, currency, formatter and unit label are built once, on the first holder.
        if (inflater == null) {
            Context ctx = parent.getContext();
            AppPreferences prefs = new AppPreferences(ctx);
            Locale locale = prefs.getLocale();

            inflater = LayoutInflater.from(ctx);
            currency = Currency.getInstance(locale);
            formatter = new NumberFormatter(locale);
            unitLabel = ctx.getString(R.string.measurement_units);
        }
        View view = inflater.inflate(R.layout.listitem_promotion_effect, parent, false);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(clickListener);
        return new EffectHolder(view);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        PromotionEffect item = getItem(position);
        // Identity-based ID: stable only while the same effect objects stay in the list.
        return System.identityHashCode(item);
    }

    public static final class EffectHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;

        EffectHolder(View view) {
            super(view);
            text = (MultiTextView) view;

            // Slot 1 is hidden here and never written during binding.
            text.setTextVisible(false, 1);
        }
    }
}
