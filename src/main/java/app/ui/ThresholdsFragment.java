/*
 * Shows the thresholds of one promotion, passed as a parcelable under "esale:OBJECT", in a divided
 * list; item clicks and long presses are ignored.
 */
package app.ui;

import app.adapter.ThresholdAdapter;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import data.Promotion;

/**
 * Fragment with promotion thresholds.
 * 
 * @see Promotion
 */
public final class ThresholdsFragment extends BaseListFragment2 {

	private ThresholdAdapter thresholdAdapter;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		final Bundle args = getArguments();
		
		if (args == null) {
			return;
		}
		
		if (!args.containsKey("esale:OBJECT")) {
			return;
		}
		
		Promotion promotion = (Promotion) args.getParcelable("esale:OBJECT");
		
		// A null promotion gives the adapter a null thresholds list.
		thresholdAdapter = new ThresholdAdapter(promotion != null ? promotion.getThresholds() : null);
		thresholdAdapter.setItemListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		final View rootView = super.onCreateView(inflater, container, state);
		
		emptyView.setText(R.string.empty_thresholds);
		// The empty text is shown only when the adapter has no rows.
		emptyView.setVisibility(thresholdAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
		
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(thresholdAdapter);
		
		return rootView;
	}
	
	/**
	 * Clicks are ignored, so the list is for viewing only.
	 */
	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {}
	
	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return false;
	}
}
