package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.Discount;
import data.Promotion;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import app.util.NumberFormatter;
import widget.MultiTextView;

/**
 * Expandable list of promotions (groups) and their discount thresholds (children). Formatting
 * state is created lazily in createGroupHolder.
 */
public final class PromotionExpandableAdapter extends BaseExpandableListAdapter {
    private String unitLabel;
    private ArrayList<Promotion> groups;
    private LayoutInflater inflater;
    private NumberFormatter formatter;
    private DateFormat dateFormat;
    private Currency currency;

    public PromotionExpandableAdapter(ArrayList<Promotion> groups) {
        this.groups = groups;
    }

    @Override
    public Discount getChild(int groupPosition, int childPosition) {
        // With no group list there are no children; a group without discounts also yields null.
        if (groups == null) {
            return null;
        }
        ArrayList<Discount> children = groups.get(groupPosition).getThresholds();
        return (children != null) ? children.get(childPosition) : null;
    }

    @Override
    public Promotion getGroup(int groupPosition) {
        return (groups != null) ? groups.get(groupPosition) : null;
    }

    /**
     * Throws for a null discount or an unknown calcMode.
     */
    public void bindChild(PromotionChildHolder holder, int groupPosition, int childPosition, boolean lastChild) {
        Discount item = getChild(groupPosition, childPosition);
        Resources resources = holder.text.getResources();

        if (item == null)
            throw new IllegalArgumentException("Threshold is null");

        String text, value, extra;
        // Mode 0 is a quantity threshold: three decimals plus unit label. Modes 1 and 2 are net
        // and gross value thresholds: two decimals plus currency code.
        switch (item.calcMode) {
            case 0:
                extra = resources.getString(R.string.common_quantity);
                value = "%.3f %s";
                text = unitLabel;
                break;
            case 1:
                extra = resources.getString(R.string.common_value_net);
                value = "%.2f %s";
                text = currency.getCurrencyCode();
                break;
            case 2:
                extra = resources.getString(R.string.common_value_gross);
                value = "%.2f %s";
                text = currency.getCurrencyCode();
                break;
            default:
                throw new IllegalArgumentException("Unknown threshold type: " + item.calcMode);
        }

        // Keep any further slot writes between these setSuspendChanges(true) and
        // setSuspendChanges(false) calls.
        holder.text.setSuspendChanges(true);
        holder.text.setText(extra, 0);
        holder.text.setText(formatter.format(value, item.rate, text), 1);
        holder.text.setText(formatter.format("%d %%", item.sortOrder), 2);
        holder.text.setSuspendChanges(false);

        holder.checkBox.setChecked(item.enabled);

        Promotion parent = getGroup(groupPosition);
        // Enabled only when the parent exists and is enabled, and unless the parent is checked
        // while this discount is off. Example: enabled, checked parent with a disabled discount
        // gives false.
        boolean rowEnabled = !(parent == null || ! parent.isAvailable() || parent.isApplied() && !item.enabled);
        holder.setRowEnabled(rowEnabled);
    }

    public void bindGroup(PromotionGroupHolder holder, int groupPosition, boolean isExpanded) {
        Promotion item = getGroup(groupPosition);

        // Only the texts are cleared; a recycled row keeps its previous checkbox, icon and enabled
        // state.
        if (item == null) {
            holder.text.clearTexts();
            return;
        }

        holder.text.setSuspendChanges(true);
        holder.text.setText(item.name, 0);
        // A missing start or end date leaves that slot empty.
        holder.text.setText(((item.startDate != null) ? dateFormat.format(item.startDate) : null), 3);
        holder.text.setText(((item.endDate != null) ? dateFormat.format(item.endDate) : null), 4);
        holder.text.setText(formatter.format("%d", item.appliedCount), 5);
        holder.text.setSuspendChanges(false);

        // Type 0 is a checkable promotion; type 1 is expandable and shows an icon whose level is 1
        // when expanded. Any other type throws.
        switch (item.type) {
            case 0:
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.isApplied());
                holder.icon.setVisibility(View.GONE);
                break;

            case 1:
                holder.checkBox.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageLevel(isExpanded ? 1 : 0);
                break;

            default:
                throw new IllegalArgumentException("Unknown promotion type: " + item.type);
        }

        holder.setRowEnabled(item.isAvailable());
    }

    /**
     * Uses the inflater created in createGroupHolder, so a group holder must have been created
     * first.
     */
    public PromotionChildHolder createChildHolder(ViewGroup parent, int viewType) {
        View listItem = inflater.inflate(R.layout.listitem_promotion_child, parent, false);
        return new PromotionChildHolder(listItem);
    }

    public PromotionGroupHolder createGroupHolder(ViewGroup parent, int viewType) {
        // Locale-based state is built once, from the first parent's context.
        if (inflater == null) {
            Context ctx = parent.getContext();
            AppPreferences prefs = new AppPreferences(ctx);
            Locale locale = prefs.getLocale();
            currency = Currency.getInstance(locale);
            inflater = LayoutInflater.from(ctx);
            formatter = new NumberFormatter(locale);
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            unitLabel = ctx.getString(R.string.measurement_units);
        }

        View listItem = inflater.inflate(R.layout.listitem_promotion, parent, false);
        return new PromotionGroupHolder(listItem);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {

        View view;
        PromotionChildHolder holder;
        if (convertView == null) {
            holder = createChildHolder(parent, getChildType(groupPosition, childPosition));
            view = holder.itemView;
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (PromotionChildHolder) view.getTag();
        }
        bindChild(holder, groupPosition, childPosition, lastChild);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groups == null) {
            return 0;
        }
        ArrayList<Discount> children = groups.get(groupPosition).getThresholds();
        return (children != null) ? children.size() : 0;
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        PromotionGroupHolder holder;
        if (convertView == null) {
            holder = createGroupHolder(parent, getGroupType(groupPosition));
            view = holder.itemView;
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (PromotionGroupHolder) view.getTag();
        }
        bindGroup(holder, groupPosition, isExpanded);
        return view;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Group position goes in the low 32 bits and child position in the high 32: group 2, child
        // 3 gives 0x0000000300000002. The mask keeps a sign-extended group value out of the high
        // half.
        long lid = groupPosition;
        lid &= 0xFFFFFFFFL;
        lid |= ((long) childPosition << 32);
        return lid;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are plain positions, so they change whenever the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static final class PromotionChildHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;
        public final CheckBox checkBox;
        private boolean enabled = true;

        PromotionChildHolder(View view) {
            super(view);
            text = (MultiTextView) view.findViewById(R.id.text);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
        }

        /**
         * Views are touched only when the state flips; the initial true matches a freshly
         * inflated, enabled row.
         */
        public void setRowEnabled(boolean enabled) {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                text.setEnabled(enabled);
                checkBox.setEnabled(enabled);
            }
        }
    }

    public static final class PromotionGroupHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;
        public final CheckBox checkBox;
        public final ImageView icon;
        private boolean enabled = true;

        PromotionGroupHolder(View view) {
            super(view);
            text = (MultiTextView) view.findViewById(R.id.text);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
            icon = (ImageView) view.findViewById(R.id.icon1);

            // Group rows hide slots 1 and 2; bindGroup fills slots 0, 3, 4 and 5.
            text.setTextVisible(false, 1);
            text.setTextVisible(false, 2);
        }

        /**
         * The icon is never disabled, only the text and checkbox.
         */
        public void setRowEnabled(boolean enabled) {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                text.setEnabled(enabled);
                checkBox.setEnabled(enabled);
            }
        }
    }
}
