/*
 * Shows the conditions of a promotion or discount passed as a Parcelable under "esale:OBJECT". For
 * a Promotion the conditions come from the object itself; for a Discount they are loaded from the
 * database by the discount's name. onCreate builds the adapter and onCreateView attaches it with a
 * header decoration and dividers, so the adapter must exist before the view is created.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import app.adapter.PromotionConditionAdapter;
import data.Discount;
import data.Promotion;
import data.AppDatabase;
import widget.HeaderItemDecoration;

/**
 * Displays list of promotion conditions.
 */
public final class PromotionConditionsFragment extends BaseListFragment2 {

    /**
     * Assigned in onCreate only when the argument is a Promotion or a Discount; read by
     * onCreateView.
     */
    private PromotionConditionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:OBJECT")) {
            final Parcelable parcelable = arguments.getParcelable("esale:OBJECT");
            if (parcelable instanceof Promotion) {
                final Promotion promotion = (Promotion) parcelable;
                adapter = new PromotionConditionAdapter(promotion.getConditions());
            } else if (parcelable instanceof Discount) {
                final Discount discount = (Discount) parcelable;
                final AppDatabase database = AppDatabase.getInstance();
                // The shared database is opened before getPromotionConditions runs, because a
                // Discount carries only its name and not its conditions.
                database.openDefault(getContext());
                adapter = new PromotionConditionAdapter(database.getPromotionConditions(discount.name));
            }
        }
        adapter.setItemListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Context context = getContext();

        emptyView.setText(R.string.empty_conditions);
        // The empty text is visible only when the adapter has no items; INVISIBLE keeps its space
        // in the layout.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

        // The header decoration is added before the divider decoration, and RecyclerView draws
        // decorations in the order they were added.
        recyclerView.addItemDecoration(new HeaderItemDecoration(context,
                R.layout.header_promotion_condition));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Long presses are left unconsumed.
        return false;
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
    }
}
