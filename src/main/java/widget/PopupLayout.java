/*
 * Acts as a click target that builds one modal ListPopupWindow anchored to itself on the first
 * click with a non-empty adapter, then reuses it on later clicks. Item clicks, and long clicks the
 * listener consumes, dismiss the popup and are forwarded to the registered listeners. The popup is
 * also dismissed when the layout is detached from its window. The adapter is wrapped in
 * RowAdapter, which passes data and observer registration through to it.
 */
package widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A layout that opens a pop-up list of its adapter's items when clicked. The list passed to the
 * item listeners carries the id of this layout, so one listener can serve several of them.
 */
public class PopupLayout extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListAdapter adapter;
	private ListPopupWindow popup;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;

	public PopupLayout(Context context) {
		this(context, null);
	}

	public PopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so that taps reach performClick, which opens the popup.
		setClickable(true);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// A popup that already exists gets the new adapter at once; otherwise the adapter is
		// wrapped when the popup is first built.
		if (popup != null) {
			popup.setAdapter(new RowAdapter(adapter));
		}
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	@Override
	public boolean performClick() {
		// Normal click handling, including any OnClickListener, runs first. A disabled layout or a
		// missing or empty adapter stops here without opening the popup.
		boolean handled = super.performClick();
		if (!isEnabled() || adapter == null || adapter.isEmpty()) {
			return handled;
		}

		if (popup == null) {
			popup = new ListPopupWindow(getContext());
			popup.setAnchorView(this);
			popup.setModal(true);
			popup.setAdapter(new RowAdapter(adapter));
			popup.setOnItemClickListener(this);
		}
		popup.show();

		// The list is fetched and configured after show on every opening. It takes this layout's
		// id so that a shared listener can tell which layout the click came from.
		ListView list = popup.getListView();
		if (list != null) {
			list.setId(getId());
			list.setOnItemLongClickListener(this);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The popup is dismissed before the listener is called, so the listener sees it already
		// closed.
		popup.dismiss();
		if (itemClickListener != null) {
			itemClickListener.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// When no listener is set or the listener does not consume the long click, the popup stays
		// open and false goes back to the list.
		if (itemLongClickListener == null || !itemLongClickListener.onItemLongClick(parent, view, position, id)) {
			return false;
		}
		popup.dismiss();
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dismissing on detach keeps the popup from staying on screen once its anchor is gone.
		if (popup != null) {
			popup.dismiss();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The adapter's rows as pop-up rows: clicks on a row go to the list, so handlers the adapter
	 * set on its rows are taken off.
	 */
	private static final class RowAdapter extends BaseAdapter {
		private final ListAdapter rows;

		RowAdapter(ListAdapter rows) {
			this.rows = rows;
		}

		@Override
		public int getCount() {
			return rows.getCount();
		}

		@Override
		public Object getItem(int position) {
			return rows.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return rows.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return rows.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return rows.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return rows.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = rows.getView(position, convertView, parent);
			// Row handlers are cleared and the rows made non-clickable so that taps fall through
			// to the ListView's item click; a reused convertView is cleared again each time.
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setClickable(false);
			view.setLongClickable(false);
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the wrapped adapter, so its change notifications reach the popup's
			// list directly.
			rows.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			rows.unregisterDataSetObserver(observer);
		}
	}
}
