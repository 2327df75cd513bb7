package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.util.DateFormats;

import static sql.CursorValues.getBoolean;
import static sql.CursorValues.getInt;
import static sql.CursorValues.getString;

/**
 * A promotion (promocje). Type 0 gives its effects (discounted products) and gifts directly;
 * type 1 has conditions and thresholds, each threshold with its own effects and gifts.
 */
public final class Promotion implements Parcelable {

    public String id;
    public String name;
    /** 0 plain, 1 with thresholds. */
    public int type;
    public Date startDate;
    public Date endDate;
    /** Highest multiple the promotion may be applied with; 0 no limit. */
    public int limit;
    /** 1: the multiple is capped at limit. */
    public int limitMode;
    /** Effect quantities are counted in packages. */
    public boolean perUnit;
    /** Multiple the promotion is applied with on the current document; 0 not applied. */
    public int appliedCount;

    private ArrayList<PromotionCondition> conditions;
    private ArrayList<PromotionEffect> items;
    private ArrayList<PromotionEffect> groups;
    private ArrayList<Discount> thresholds;

    /**
     * Reads id, nazwa, typ, datarozpoczecia, datazakonczenia, ogranicz, typogranicz and iloscopak
     * by name.
     */
    public Promotion(Cursor c) {
        id = getString(c, "id");
        name = getString(c, "nazwa");
        type = getInt(c, "typ", 0);
        startDate = DateFormats.parseDateWith(getString(c, "datarozpoczecia"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        endDate = DateFormats.parseDateWith(getString(c, "datazakonczenia"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        limit = getInt(c, "ogranicz", 0);
        limitMode = getInt(c, "typogranicz", 0);
        perUnit = getBoolean(c, "iloscopak", false);
    }

    public boolean isApplied() {
        return appliedCount > 0;
    }

    /**
     * A plain promotion is always available; a threshold promotion once one of its thresholds is
     * reached (100 %).
     */
    public boolean isAvailable() {
        if (type != 1) return true;
        if (thresholds != null)
            for (Discount threshold : thresholds)
                if (threshold.sortOrder >= 100) return true;
        return false;
    }

    /**
     * Works out how far each threshold is reached by the document's lines. The threshold in use
     * keeps its state.
     */
    public void applyTo(TransactionDocument doc) {
        if (type != 1 || thresholds == null) return;
        for (Discount threshold : thresholds) {
            if (isApplied() && threshold.enabled) continue;
            threshold.sortOrder = threshold.calculatePercent(doc, conditions, perUnit);
        }
    }

    /**
     * The effect (or with promotional set, the gift) for a line: matched by code when its match
     * type is 1, otherwise by the alternative (group) code.
     */
    public PromotionEffect findEffect(String code, String alternativeCode, boolean promotional) {
        ArrayList<PromotionEffect> list = promotional ? groups : items;
        if (list == null || code == null) return null;
        for (PromotionEffect effect : list) {
            String aim = effect.matchType == 1 ? code : alternativeCode;
            if (TextUtils.equals(aim, effect.code)) return effect;
        }
        return null;
    }

    /**
     * The threshold with the given id, or null.
     */
    public Discount findDiscount(String thresholdId) {
        if (thresholds == null) return null;
        for (Discount threshold : thresholds)
            if (TextUtils.equals(threshold.total, thresholdId)) return threshold;
        return null;
    }

    /**
     * All thresholds, so the caller can reset the ones besides the threshold it applied.
     */
    public Iterable<Discount> getOtherThresholds() {
        return thresholds != null ? thresholds : Collections.<Discount>emptyList();
    }

    public ArrayList<PromotionCondition> getConditions() {
        return conditions;
    }

    public void setConditions(ArrayList<PromotionCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * The effects: discounted products.
     */
    public ArrayList<PromotionEffect> getItems() {
        return items;
    }

    void setItems(ArrayList<PromotionEffect> items) {
        this.items = items;
    }

    /**
     * The gifts: products added as promotional lines.
     */
    public ArrayList<PromotionEffect> getGroups() {
        return groups;
    }

    void setGroups(ArrayList<PromotionEffect> groups) {
        this.groups = groups;
    }

    public ArrayList<Discount> getThresholds() {
        return thresholds;
    }

    public void setThresholds(ArrayList<Discount> thresholds) {
        this.thresholds = thresholds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeLong(startDate != null ? startDate.getTime() : Long.MIN_VALUE);
        dest.writeLong(endDate != null ? endDate.getTime() : Long.MIN_VALUE);
        dest.writeInt(limit);
        dest.writeInt(limitMode);
        dest.writeInt(perUnit ? 1 : 0);
        dest.writeInt(appliedCount);
        dest.writeTypedList(conditions);
        dest.writeTypedList(items);
        dest.writeTypedList(groups);
        dest.writeTypedList(thresholds);
    }

    private Promotion(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        long t = in.readLong();
        startDate = t != Long.MIN_VALUE ? new Date(t) : null;
        t = in.readLong();
        endDate = t != Long.MIN_VALUE ? new Date(t) : null;
        limit = in.readInt();
        limitMode = in.readInt();
        perUnit = in.readInt() != 0;
        appliedCount = in.readInt();
        conditions = in.createTypedArrayList(PromotionCondition.CREATOR);
        items = in.createTypedArrayList(PromotionEffect.CREATOR);
        groups = in.createTypedArrayList(PromotionEffect.CREATOR);
        thresholds = in.createTypedArrayList(Discount.CREATOR);
    }

    public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel source) {
            return new Promotion(source);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };
}
