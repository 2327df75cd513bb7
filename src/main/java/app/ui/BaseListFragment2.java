/*
 * Base list screen that inflates a shared layout holding a RecyclerView, an empty-state text and a
 * progress view, and lays the list out vertically with a custom item animator. Once the activity
 * exists, it finds the activity's floating action button, routes its clicks to onClick and hides
 * it unless a subclass overrides showsFab. onDestroyView detaches the adapter and drops the view
 * references, which is why scrollToTop checks for null first.
 */
package app.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import ui.ListSelectionListener;
import ui.SelectionListener;
import widget.AnimatorItem;

public abstract class BaseListFragment2 extends Fragment implements View.OnClickListener,
ListSelectionListener, SelectionListener {

	/**
	 * Looked up in the activity's layout, not this fragment's, so it stays null when the activity
	 * has no such button.
	 */
	protected FloatingActionButton fab;
	protected RecyclerView recyclerView;
	protected TextView emptyView;
	protected View progressView;

	protected View rootView;
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		
		fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		
		if (fab != null) {
			fab.setOnClickListener(this);

			if (!showsFab()) {
				fab.hide();
			}
		}
	}
	
	/**
	 * Subclasses return true to keep the activity's button visible; with the default it is hidden
	 * in onActivityCreated.
	 */
	protected boolean showsFab() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View _root = inflater.inflate(R.layout.fragment_content, container, false);

		rootView = _root;
		recyclerView = (RecyclerView) _root.findViewById(R.id.list);
		emptyView = (TextView) _root.findViewById(R.id.empty_list);
		progressView = _root.findViewById(R.id.progress1);
		
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setHasFixedSize(true);
		
		AnimatorItem itemAnimator = new AnimatorItem();
		recyclerView.setItemAnimator(itemAnimator);
		
		return _root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaching the adapter first lets it release the RecyclerView before the field is
		// cleared.
		recyclerView.setAdapter(null);

		recyclerView = null;
		emptyView = null;
		progressView = null;
		fab = null;
	}
	
	/**
	 * Receives the floating action button's clicks; empty here so subclasses decide what a tap
	 * does.
	 */
	@Override
	public void onClick(View view) {
	}
	

	@Override
	public void scrollToTop() {
		// After onDestroyView, recyclerView is null and this call does nothing.
		if (recyclerView != null) {
			recyclerView.scrollToPosition(0);
		}
	}
}
