package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

/**
 * Countries for a spinner, one Locale a row, shown by the country's name. The list comes from a
 * string array of locale names ("pl_PL") or from the system, as the filter mode says; reload
 * builds it.
 */
public final class LocaleAdapter extends ItemAdapter<Locale> {
    /** Every country the system knows, sorted by name. */
    public static final int FILTER_NONE = 0;
    /** Only the locales of the string array, in its order. */
    public static final int FILTER_LISTED = 2;

    private final String[] listed;
    private int filterMode = FILTER_NONE;

    private LocaleAdapter(int layoutID, String[] listed) {
        super(layoutID, new ArrayList<Locale>());
        this.listed = listed;
    }

    public static LocaleAdapter create(Context context, int layoutID, int arrayID) {
        return new LocaleAdapter(layoutID, context.getResources().getStringArray(arrayID));
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public void reload() {
        items.clear();
        if (filterMode == FILTER_LISTED) {
            for (String name : listed) {
                String[] parts = name.split("_", 2);
                items.add(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale("", parts[0]));
            }
        } else {
            HashSet<String> countries = new HashSet<>();
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getCountry().length() == 2 && countries.add(locale.getCountry())) {
                    items.add(locale);
                }
            }
            final Collator collator = Collator.getInstance();
            Collections.sort(items, new Comparator<Locale>() {
                @Override
                public int compare(Locale a, Locale b) {
                    return collator.compare(a.getDisplayCountry(), b.getDisplayCountry());
                }
            });
        }
        notifyDataSetChanged();
    }

    /**
     * The row of a country code ("PL"); the first row when the country is not listed, so the
     * spinner always has a country selected.
     */
    public int positionOf(String country) {
        for (int i = 0, n = items.size(); i < n; i++) {
            if (items.get(i).getCountry().equalsIgnoreCase(country)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected ItemHolder<Locale> createHolder(View view) {
        final TextView textView = (TextView) view;
        return new ItemHolder<Locale>() {
            @Override
            public void bind(Locale item, boolean dropDown) {
                textView.setText(item.getDisplayCountry());
            }
        };
    }
}
