package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import data.PromotionCondition;

import java.util.ArrayList;

import widget.MultiTextView;

/**
 * Promotion conditions; taps and long taps reach the listener set with setItemListener.
 */
public final class PromotionConditionAdapter extends RecyclerListAdapter<PromotionConditionAdapter.ConditionHolder> {
    private ArrayList<PromotionCondition> items;
    private LayoutInflater inflater;

    public PromotionConditionAdapter(ArrayList<PromotionCondition> items) {
        setHasStableIds(true);
        this.items = items;
    }

    @Override
    public PromotionCondition getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(ConditionHolder holder, int position) {
        PromotionCondition item = items.get(position);
        holder.text.setTexts(item.title, item.subtitle);
    }

    @Override
    public ConditionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View view = inflater.inflate(R.layout.listitem_promotion_condition, parent, false);
        // One forwarder serves both click kinds on every row, so changing the listener affects
        // existing rows too.
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(clickListener);
        return new ConditionHolder(view);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        PromotionCondition item = getItem(position);
        // IDs are object identities: they stay stable while the same objects stay in the list,
        // change when an item is replaced by an equal copy, and may rarely collide.
        return System.identityHashCode(item);
    }

    public static final class ConditionHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;

        ConditionHolder(View view) {
            super(view);
            text = (MultiTextView) view;
        }
    }
}
