/*
 * Shows the repozytorium rows that match one ReportFilter, loaded by a TransactionCursorLoader
 * that gets the inherited table configuration and the filter. The filter comes from the arguments
 * on first creation and from saved state afterwards. It also gives the activity its title and is
 * the printable that the print item passes to ReportsFragment's shared print helpers. Taps and
 * long taps do nothing, and both the add button and the filter panel are turned off.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.TransactionCursorLoader;

import data.ReportFilter;

import dialogs.PrintParamsDialog;

import fragments.BaseListFragment;

/**
 * The documents behind one line of the sales summary (the ReportFilter in "esale:OBJECT"), newest
 * first, reloaded when the repository changes. Print sends them as the detailed report.
 */
public final class ReportDocumentsFragment extends BaseListFragment {

	/**
	 * One object serves as the loader's query, the screen title and the printout.
	 */
	private ReportFilter filter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved filter keeps the query the loader ran, which the detailed report prints.
		filter = (savedInstanceState != null ? savedInstanceState : getArguments()).getParcelable("esale:OBJECT");
		// filter is assigned before super.onCreate, so any callback reached from the base onCreate
		// already sees it.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		emptyView.setText(R.string.empty_documents);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is the filter's label, resolved with the current resources.
		getActivity().setTitle(filter.getLabel(getResources()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("esale:OBJECT", filter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		TransactionCursorLoader loader = new TransactionCursorLoader(getContext());
		loader.setTable(tableConfig);
		// The loader runs the same filter object that is printed, so the printout covers the
		// listed rows.
		loader.setFilter(filter);
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The client accounts menu is reused for its print item; onOptionsItemSelected handles
		// only menu_item_print and passes everything else to the base.
		inflater.inflate(R.menu.client_accounts_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_item_print)
			return super.onOptionsItemSelected(item);
		// The dialog is tagged "dialog:printReport" by showPrintDialog, which is the tag the two
		// dialog callbacks below match.
		ReportsFragment.showPrintDialog(this, filter);
		return true;
	}

	@Override
	public void configureDialog(DialogFragment dialog) {
		if ("dialog:printReport".equals(dialog.getTag()))
			ReportsFragment.configurePrintDialog(this, dialog);
		else
			super.configureDialog(dialog);
	}

	@Override
	public void onDialogClosed(DialogFragment dialog, int which) {
		// Yes prints the filter with its label as the job title, and print dismisses the dialog
		// itself. Any other button only dismisses. Dialogs with other tags go to the base class.
		if (!"dialog:printReport".equals(dialog.getTag()))
			super.onDialogClosed(dialog, which);
		else if (which == DialogInterface.BUTTON_POSITIVE)
			ReportsFragment.print(this, (PrintParamsDialog) dialog, filter, filter.getLabel(getResources()));
		else
			dialog.dismiss();
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return false;
	}

	@Override
	protected boolean hasFab() {
		return false;
	}

	@Override
	protected boolean hasFilterPanel() {
		return false;
	}

	@Override
	protected String getTableName() {
		return "repozytorium";
	}
}
