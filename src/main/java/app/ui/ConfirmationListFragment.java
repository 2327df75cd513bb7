/*
 * List of rows from the confirmations table, narrowed by an "unsent only" toggle and a date period
 * picked from the options menu. The filter state (selectedPeriod, period, unsavedFilterOnly) is
 * saved in onSaveInstanceState and restored in onCreate. ensureConstraintList turns it into SQL
 * conditions, and each change calls restartLoader to reload. A custom period runs two chained date
 * pickers, start then end, through configureDialog and onDialogClosed. A date-change receiver
 * recomputes relative periods. Tapping a row opens DetailsActivity for its id.
 */
package app.ui;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import data.DateRange;
import data.DocumentType;
import data.SqlCondition;

import dialogs.DatePickerDialog;

import fragments.BaseListFragment;

import app.util.Analytics;
import app.util.DateChangeReceiver;
import app.util.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class ConfirmationListFragment extends BaseListFragment implements DateChangeReceiver.DateChangeListener
{
	/**
	 * Menu id of the checked period item; kept apart from period so relative periods can be
	 * recomputed from it and the right item rechecked.
	 */
	private int selectedPeriod;
	/**
	 * Range used in the SQL filter; DateRange.UNSPECIFIED means no date condition at all.
	 */
	private DateRange period;
	/**
	 * Assigned in onCreateOptionsMenu; selectPeriod and onDialogClosed set its title, so they need
	 * the menu to exist.
	 */
	private MenuItem periodMenuItem;
	private boolean unsavedFilterOnly;
	private ArrayList<DocumentType> confirmations;
	private DateChangeReceiver receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		// Fields are set before super.onCreate is called. The keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			unsavedFilterOnly = savedInstanceState.getBoolean("esale:unsav-confir-filter");
			period = savedInstanceState.getParcelable("esale:period");
			// Falls back to the unspecified period if the key is missing from the bundle.
			selectedPeriod = savedInstanceState.getInt("esale:selectedPeriod", R.id.menu_item_period_unspecified);
		} else {
			unsavedFilterOnly = false;
			period = DateRange.UNSPECIFIED;
			selectedPeriod = R.id.menu_item_period_unspecified;
		}

		super.onCreate(savedInstanceState);
		ConfirmationListFragment.this.confirmations = settings.getDocumentTypes();
		
		// keep only document types that have a history
		Iterator<DocumentType> confirmationsIterator = ConfirmationListFragment.this.confirmations.iterator();
		while (confirmationsIterator.hasNext()) {
			DocumentType next = confirmationsIterator.next();
			if (!next.hasHistory()) {
				// Removing through the iterator avoids the ConcurrentModificationException a
				// direct list removal would cause mid-loop.
				confirmationsIterator.remove();
			} 
		}

		// Relative periods follow the calendar; unregistered in onDestroy.
		receiver = new DateChangeReceiver(this);
		// From API 34 a context-registered receiver needs a flags argument, so the three-argument
		// overload is used there.
		if (Build.VERSION.SDK_INT >= 34) {
			getContext().registerReceiver(receiver, receiver.filter, 4);
		} else {
			getContext().registerReceiver(receiver, receiver.filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContext().unregisterReceiver(receiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		// emptyView is created by the base onCreateView, so this must run after the super call.
		emptyView.setText(R.string.empty_confirmations);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_confirmations_96dp, 0, 0);
		
		return root;
	}
	
	@Override
	protected String getTableName() {
		return "potwierdzenia";
	}
	
	@Override
	protected boolean hasFab() {
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.confirmations_menu, menu); 

		// The menu does not remember checks across recreation, so both checked states are rebuilt
		// from the fields.
		menu.findItem(R.id.menu_item_show_unsaved_confirmations).setChecked(unsavedFilterOnly);
		
		periodMenuItem = menu.findItem(R.id.menu_item_period_format);
		if (period.equals(DateRange.UNSPECIFIED)) {
			 periodMenuItem.setTitle(null);
		} else {
			 periodMenuItem.setTitle(period.toString());
		}
		// selectedPeriod must be an item id in confirmations_menu; findItem would otherwise return
		// null.
		menu.findItem(selectedPeriod).setChecked(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_show_unsaved_confirmations:
			Analytics.getInstance().logEvent("filter_unsaved_confirmations", null);
			// isChecked still holds the state from before the tap; checkable options items are not
			// toggled automatically, so the new state is set explicitly.
			unsavedFilterOnly = !item.isChecked();
			scrollToTopPending = true;
			item.setChecked(unsavedFilterOnly);
			restartLoader(true);
			return true;

		case R.id.menu_item_period_unspecified:
		case R.id.menu_item_period_today:
		case R.id.menu_item_period_yesterday:
		case R.id.menu_item_period_week:
		case R.id.menu_item_period_month:
		case R.id.menu_item_period_previous_week:
		case R.id.menu_item_period_previous_month:
		case R.id.menu_item_period_custom:
			// Picking the already checked period does nothing, so no reload happens. The custom
			// period always reopens the date picker.
			if (item.isChecked() && item.getItemId() != R.id.menu_item_period_custom) return true;
			item.setChecked(true);
			selectPeriod(item.getItemId());
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("esale:unsav-confir-filter", unsavedFilterOnly);
		outState.putParcelable("esale:period", period);
		outState.putInt("esale:selectedPeriod", selectedPeriod);
	}
	
	@Override
	public void configureDialog(DialogFragment dialog) {
		final String tag = dialog.getTag();
		switch (tag) {
		case "dialog:startDate": {
			Date startDate = period.getStart();
			// An open start (the unspecified period) falls back to today.
			if (DateRange.UNBOUNDED_START.equals(startDate)) startDate = new Date();
			Bundle args = dialog.getArguments();
			
			// Present when a cancelled end picker reopened this one with its arguments, so the
			// earlier start pick is shown again.
			if (args != null && args.containsKey("startDate")) {
				startDate = (Date)args.getSerializable("startDate");
			}
			DatePickerDialog dialog2 = (DatePickerDialog)dialog;
			dialog2.setTitle(R.string.title_select_period_start);
			dialog2.setDate(startDate);
			dialog2.setCancelable(true);
			dialog2.setListener(this);
			
		} break;
		
		case "dialog:endDate": {
			Date endDate = period.getEnd();
			if (DateRange.UNBOUNDED_END.equals(endDate)) endDate = new Date();
			Bundle args = dialog.getArguments();
			Date maxDate = new Date();
			
			// maxDate holds the chosen start and is passed as the minimum, so the end picker
			// cannot go before it; without arguments it is today.
			if (args != null && args.containsKey("startDate")) {
				maxDate = (Date)args.getSerializable("startDate");
			}
			DatePickerDialog dialog2 = (DatePickerDialog)dialog;
			dialog2.setTitle(R.string.title_select_period_end);
			dialog2.setMinDate(maxDate);
			dialog2.setDate(endDate);
			dialog2.setCancelable(true);
			dialog2.setListener(this);
		} break;

		default:
			super.configureDialog(dialog);
		}
	}

	@Override
	public void onDialogClosed(DialogFragment dialog, int result) {
		final String tag = dialog.getTag();
		switch (tag) {
		case "dialog:startDate": {
			// Cancelling the start picker just closes it and leaves the period unchanged.
			if (result != Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}
			
			Date startDate = ((DatePickerDialog)dialog).getDate();
			dialog.dismiss();
			
			// The start date travels in the end dialog's arguments, which survive recreation of
			// the dialog fragment.
			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putSerializable("startDate", startDate);
			
			DatePickerDialog dialog2 = new DatePickerDialog();
			dialog2.setArguments(dialogArgs);
			dialog2.show(getChildFragmentManager(), "dialog:endDate");
		} break;
		
		case "dialog:endDate": {
			// Cancelling the end picker returns to the start picker, passing the same arguments so
			// the chosen start is preselected.
			if (result != Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				
				DatePickerDialog dialog2 = new DatePickerDialog();
				dialog2.setArguments(dialog.getArguments());
				dialog2.show(getChildFragmentManager(), "dialog:startDate");
				return;
			}
			
			Date startDate = (Date)dialog.getArguments().getSerializable("startDate");
			Date endDate = ((DatePickerDialog)dialog).getDate();
			// If the end lands before the start, the two are exchanged: a start on the 10th and an
			// end on the 3rd give the range 3rd to 10th.
			if (endDate.before(startDate)) {
				// swap dates
				Date swap = endDate;
				endDate = startDate;
				startDate = swap;
			}
			dialog.dismiss();
			
			// A custom period takes effect only here. Until then, period keeps the previous range.
			period = new DateRange(startDate, endDate);
			periodMenuItem.setTitle(period.toString());
			
			restartLoader(true);
		} break;

		default:
			super.onDialogClosed(dialog, result);
		}
	}
	
	@Override
	protected ArrayList<String> ensureConstraintList(boolean forceCreation) {
		ArrayList<String> constraintList = super.ensureConstraintList(forceCreation);
		// Filters are appended only when forceCreation is true; otherwise the base result is
		// returned unchanged.
		if (!forceCreation) return constraintList;
		
		// Rows whose status is null or 0 pass this condition.
		if (unsavedFilterOnly) {
			// wyswietlic tylko niewyslane
			constraintList.add("(status is null) or (status = 0)");
		}
		
		if (!period.equals(DateRange.UNSPECIFIED)) {
			// Only the day part of each bound goes into the query, and BETWEEN includes both ends,
			// so "today" gives the same string on both sides.
			String constraint = "data  BETWEEN " + "'"
					    + DateFormats.formatDate(period.getStart(), "yyyy-MM-dd") + "'"
					    + " AND '" + DateFormats.formatDate(period.getEnd(), "yyyy-MM-dd") + "'";
			constraintList.add(constraint);
		}
		
		return constraintList;
	}
	
	@Override
	protected SqlCondition[] getPredefinedFilters() {
		// One predefined filter per status: null, "0", "1" and "2" on the same table and column.
		return new SqlCondition[] {
				new SqlCondition("potwierdzenia", "status", null,
						0, 1, R.string.filter_POTWIERDZENIA_0),
				
				new SqlCondition("potwierdzenia", "status", "0",
						0, 1, R.string.filter_POTWIERDZENIA_1),
				
				new SqlCondition("potwierdzenia", "status", "1",
						0, 1, R.string.filter_POTWIERDZENIA_2),
								
				new SqlCondition("potwierdzenia", "status", "2",
						0, 1, R.string.filter_POTWIERDZENIA_3),
		};
	}
	
	@Override
	public void onItemClick(RecyclerView data, RecyclerView.ViewHolder vh) {
		// During selection mode a tap checks or unchecks the row instead.
		if (selectionHelper.handleClick(vh)) return;
		
		// The row is marked before details open, so it stays highlighted when the user returns.
		adapter.setMark(vh.getItemId());
		openDetails(vh.getItemId());
	}
	
	@Override
	public boolean onItemLongClick(RecyclerView data, RecyclerView.ViewHolder vh) {
		// A handled long click starts or extends selection mode; returning false lets the event
		// continue to other handlers.
		if (selectionHelper.handleLongClick(vh)) {
			adapter.setMark(vh.getItemId());
			return true;
		} 
		
		return false;
	}
	
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.confirmations_context_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);

		int selectionCount = adapter.getSelectedCount();
		MenuItem details = menu.findItem(R.id.menu_item_details);
		// Details are offered only for exactly one selected row, since openDetails takes a single
		// id.
		details.setVisible(selectionCount == 1);

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_details: {
				openDetails(adapter.getSelectedId());
				mode.finish();
			} break;

			default:
				return super.onActionItemClicked(mode, item);
		}

		return true;
	}
	
	private void selectPeriod(int menuItemId) {
		selectedPeriod = menuItemId;
		// Clearing the period removes the menu title and reloads without a date condition.
		if (menuItemId == R.id.menu_item_period_unspecified) {
			period = DateRange.UNSPECIFIED;
			periodMenuItem.setTitle(null);
			restartLoader(true);
			
		} else {
			// The custom branch returns before the range is computed and keeps the previous range
			// until the dialogs finish.
			if (menuItemId == R.id.menu_item_period_custom) {
				// open dialog
				if (getChildFragmentManager().findFragmentByTag("dialog:startDate") != null)
					return;

				new DatePickerDialog().show(getChildFragmentManager(), "dialog:startDate");
				return;
			}
			// Reached only for the relative periods; periodRange throws for unspecified and
			// custom, which return above.
			period = periodRange(menuItemId);
			periodMenuItem.setTitle(period.toString());
			restartLoader(true);
		}
	}

	/**
	 * The days of a period menu item other than the unspecified and custom ones. Today starts and
	 * ends at the same moment.
	 */
	static DateRange periodRange(int menuItemId) {
		// Both calendars start at the current moment and only day fields change, so each bound
		// keeps the current time of day.
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = (Calendar)startDate.clone();

		switch (menuItemId) {
		case R.id.menu_item_period_today:
			startDate.add(Calendar.DAY_OF_MONTH, 0);
			endDate.add(Calendar.DAY_OF_MONTH, 0);
			break;

		case R.id.menu_item_period_yesterday:
			startDate.add(Calendar.DAY_OF_MONTH, -1);
			endDate.add(Calendar.DAY_OF_MONTH, -1);
			break;

		case R.id.menu_item_period_week:
			// start date is set to the first day of current week and end date is
			// start date advanced by (maximum amount of days in week - 1)
			startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
			endDate.set(Calendar.DAY_OF_WEEK, endDate.getFirstDayOfWeek());
			endDate.add(Calendar.DAY_OF_MONTH, endDate.getMaximum(Calendar.DAY_OF_WEEK) - 1);
			break;

		case R.id.menu_item_period_month:
			// start date is set to the first day of current month and end date
			// to the last day of current month
			startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
			endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;

		case R.id.menu_item_period_previous_week:
			// same as current week, moved back by one week
			startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
			// The start moves back 7 days from this week's first day, and the end becomes first
			// day + 6 - 7, the day before this week began.
			startDate.add(Calendar.DAY_OF_MONTH, -startDate.getMaximum(Calendar.DAY_OF_WEEK));
			
			endDate.set(Calendar.DAY_OF_WEEK, endDate.getFirstDayOfWeek());
			endDate.add(Calendar.DAY_OF_MONTH, endDate.getMaximum(Calendar.DAY_OF_WEEK) - 1);
			endDate.add(Calendar.DAY_OF_MONTH, -endDate.getMaximum(Calendar.DAY_OF_WEEK));
			break;

		case R.id.menu_item_period_previous_month:
			// start date is set to the first day of previous month and end date
			// to the last day of previous month
			startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
			// The day is set to 1 before going back a month, so no clamping occurs; the end moves
			// back first, so getActualMaximum reads the previous month's own length, 28 or 29 for
			// February.
			startDate.add(Calendar.MONTH, -1);
			
			endDate.add(Calendar.MONTH, -1);
			endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;
			
		default:
			throw new IllegalArgumentException("Unknown period type: "+menuItemId);
		}

		return new DateRange(startDate, endDate);
	}

	@Override
	public void onDateChanged() {
		// Relative periods are recomputed when the date changes; the unspecified and custom
		// periods stay as they are.
		switch (selectedPeriod) {
			default: break;

			case R.id.menu_item_period_week:
			case R.id.menu_item_period_month:
			case R.id.menu_item_period_today:
			case R.id.menu_item_period_yesterday:
			case R.id.menu_item_period_previous_week:
			case R.id.menu_item_period_previous_month: {
				selectPeriod(selectedPeriod);
			}
		}
	}
	
	private void openDetails(long selectedId) {
		// Does nothing for AdapterView.INVALID_ROW_ID, or when the fragment is not resumed, so no
		// activity is started from the background.
		if (selectedId != AdapterView.INVALID_ROW_ID) {
			if (!isResumed())
				return;

			Bundle data = new Bundle(1);
			data.putLong("esale:ID", selectedId);
			
			Intent i = new Intent(getContext(), DetailsActivity.class);
			// The nested bundle uses the same "esale:ID" key that ConfirmationDetailsFragment
			// reads from its arguments.
			i.putExtra("com.mayer.esale3.extra.DETAILS", 14)
				.putExtra("com.mayer.esale3.extra.DATA", data);
			
			startActivity(i);
		}
	}
}
