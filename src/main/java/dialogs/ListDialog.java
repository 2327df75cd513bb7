/*
 * Shows a ListView fed by an adapter the caller supplies, with no choice, single choice or
 * multiple choice. Setters store the choice mode, fast scroll, checkability, checked ids or a
 * selected position in fields and apply them once the list exists, and onCreateView replays them.
 * In multiple-choice mode a button bar reports the close to the listener and getCheckedIds reads
 * the checked items; in the other modes item clicks go straight to the listener. A divider above
 * the list is hidden while the list is scrolled to its top.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mayer.esale3.R;

public final class ListDialog
		extends BaseDialogFragment
		implements AdapterView.OnItemClickListener,
				AbsListView.OnScrollListener,
				View.OnClickListener {
	/**
	 * Only one of selectedPosition and checkedIds is in effect at a time, because each setter
	 * resets the other.
	 */
	private int selectedPosition = ListView.INVALID_POSITION;
	private int choiceMode;
	private boolean fastScroll;
	private boolean checkable = true;
	private ListView listView;

	private ListAdapter adapter;
	private long[] checkedIds;

	private View divider;
	private Button positiveButton;
	private Button negativeButton;
	private View buttonBar;

	public ListDialog() {
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;

		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Multiple choice shows the button bar and other modes hide it; a list that is not checkable
	 * gets CHOICE_MODE_NONE on the view while the stored mode is kept.
	 */
	public void setChoiceMode(int multiChoice) {
		this.choiceMode = multiChoice;

		if (listView != null) {
			listView.setChoiceMode(checkable ? choiceMode : ListView.CHOICE_MODE_NONE);
		}

		if (buttonBar != null) {
			buttonBar.setVisibility(choiceMode == ListView.CHOICE_MODE_MULTIPLE ?
					View.VISIBLE : View.GONE);
		}
	}

	public void setFastScroll(boolean fastScroll) {
		this.fastScroll = fastScroll;

		if (listView != null) {
			listView.setFastScrollEnabled(fastScroll);
		}
	}

	/**
	 * A list that is not checkable shows no checked items, whatever its choice mode.
	 */
	public void setCheckable(boolean checkable) {
		this.checkable = checkable;

		if (listView != null) {
			listView.setChoiceMode(checkable ? choiceMode : ListView.CHOICE_MODE_NONE);
		}
	}

	/**
	 * Must be called with a non-null array while the list exists, and after the adapter is set,
	 * because each id is matched by scanning every position; ids with no item are skipped, so ids
	 * {7, 9} over items with ids 5, 7, 8 check only position 1.
	 */
	public void setCheckedIds(long[] checkedIds) {
		this.checkedIds = checkedIds;
		this.selectedPosition = ListView.INVALID_POSITION;

		if (listView != null) {
			listView.clearChoices();

			for (long id : checkedIds) {
				int count = listView.getCount();
				for (int i = 0; i < count; i++) {
					if (listView.getItemIdAtPosition(i) == id) {
						listView.setItemChecked(i, true);
						break;
					}
				}
			}
		}
	}

	/**
	 * A negative position clears every choice, while single-choice mode also scrolls the list to
	 * the chosen item.
	 */
	public void setSelectedPosition(int position) {
		this.checkedIds = null;
		this.selectedPosition = position;

		if (listView != null) {
			if (position >= 0) {
				listView.setItemChecked(position, true);

				if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
					listView.setSelection(position);
				}
			} else {
				listView.clearChoices();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// read state
		if (savedInstanceState != null) {
			// Only the scalar settings are restored here; onCreateView applies checked ids or a
			// position only on a fresh start.
			choiceMode = savedInstanceState.getInt("esale:choiceMode");
			selectedPosition = savedInstanceState.getInt("esale:selectedPos", ListView.INVALID_POSITION);
			fastScroll = savedInstanceState.getBoolean("esale:fastScroll");
			checkable = savedInstanceState.getBoolean("esale:checkable", true);
		}

		// super call
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate layout
		View v = inflater.inflate(R.layout.dialog_list, container, false);

		// find views
		divider = v.findViewById(R.id.divider);
		listView = (ListView)v.findViewById(R.id.list);
		buttonBar = v.findViewById(R.id.button_bar);
		positiveButton = (Button)buttonBar.findViewById(R.id.button1);
		negativeButton = (Button)buttonBar.findViewById(R.id.button2);

		// set listeners
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

		// rebind properties
		setChoiceMode(choiceMode);
		setFastScroll(fastScroll);
		setAdapter(adapter);

		if (savedInstanceState == null) {
			if (checkedIds != null) {
				setCheckedIds(checkedIds);
			} else {
				setSelectedPosition(selectedPosition);
			}
		}

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The adapter and listener are dropped with the host, so a recreated dialog needs
		// setAdapter to be called again.
		adapter = null;
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		listView.setOnItemClickListener(null);
		listView.setOnScrollListener(null);
		listView = null;
		divider = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save state
		outState.putInt("esale:choiceMode", choiceMode);
		outState.putInt("esale:selectedPos", selectedPosition);
		outState.putLongArray("esale:selectedIds", checkedIds);
		outState.putBoolean("esale:fastScroll", fastScroll);
		outState.putBoolean("esale:checkable", checkable);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so after recreation the restored position is checked on the new
		// list.
		if (selectedPosition >= 0) {
			listView.setItemChecked(selectedPosition, true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);

		Window w = d.getWindow();
		if (w != null) {
			// The window is flagged not to interact with the input method.
			w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}

		return d;
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			return ;
		}

		switch (v.getId()) {
		case R.id.button1:
			listener.onDialogClosed(this, DialogInterface.BUTTON_POSITIVE);
			break;
		case R.id.button2:
			listener.onDialogClosed(this, DialogInterface.BUTTON_NEGATIVE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple-choice mode a click only toggles the check and the listener is not told; the
		// button bar reports the close instead.
		if (choiceMode != ListView.CHOICE_MODE_MULTIPLE) {
			if (listener != null) {
				listener
						.onListItemClick(this, parent, view, position, id);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// At least one child must be visible, since the top of the first child is read.
		if (visibleItemCount > 0) {
			// hide the divider while the list is scrolled to the very top
			int visibility = (firstVisibleItem == 0 && view.getChildAt(firstVisibleItem).getTop() == 0) ?
					View.INVISIBLE : View.VISIBLE;
			// The visibility is set only when it changes, so repeated scroll callbacks make no
			// needless calls.
			if (visibility != divider.getVisibility()) {
				divider.setVisibility(visibility);
			}
		}
	}

	/**
	 * Without the list, returns the last ids given to setCheckedIds, possibly null; otherwise
	 * builds an array sized by the checked count, in list order, so positions 1 and 3 checked over
	 * ids 10 to 13 give {11, 13}.
	 */
	public long[] getCheckedIds() {
		if (listView == null) {
			return checkedIds;
		} else {
			long[] ids = new long[listView.getCheckedItemCount()];
			int j = 0;
			int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				if (listView.isItemChecked(i)) {
					ids[j++] = listView.getItemIdAtPosition(i);
				}
			}
			return ids;
		}
	}
}
