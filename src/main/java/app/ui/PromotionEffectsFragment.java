/*
 * Shows the effect items of a Promotion or Discount passed under "esale:OBJECT", taking them from
 * each object's getItems without a database lookup. onCreate builds the adapter and registers this
 * fragment as its item listener. onCreateView attaches the adapter under a header decoration with
 * dividers and shows the empty text when the adapter has no items. Item clicks and long clicks are
 * ignored.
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

import app.adapter.PromotionEffectAdapter;
import data.Discount;
import data.Promotion;
import widget.HeaderItemDecoration;

/**
 * Displays list of promotion effects.
 */
public final class PromotionEffectsFragment extends BaseListFragment2 {

    /**
     * Assigned in onCreate only for a Promotion or Discount argument; onCreateView reads it.
     */
    private PromotionEffectAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:OBJECT")) {
            final Parcelable parcelable = arguments.getParcelable("esale:OBJECT");
            if (parcelable instanceof Promotion) {
                final Promotion promotion = (Promotion) parcelable;
                adapter = new PromotionEffectAdapter(promotion.getItems());
            } else if (parcelable instanceof Discount) {
                final Discount discount = (Discount) parcelable;
                adapter = new PromotionEffectAdapter(discount.getItems());
            }
            // The listener is registered inside the argument check, so it is set only when an
            // "esale:OBJECT" argument exists.
            adapter.setItemListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Context context = getContext();

        emptyView.setText(R.string.empty_effects);
        // For example, zero items leaves the empty text VISIBLE; otherwise it becomes INVISIBLE
        // and keeps its space in the layout.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

        recyclerView.addItemDecoration(new HeaderItemDecoration(context,
                R.layout.header_promotion_effect));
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
