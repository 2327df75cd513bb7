/*
 * Loads a Report for a date range with ReportLoader (loader id 0) and shows its lines. The chosen
 * period's menu item id and range live in selectedPeriod and period, which are saved and restored
 * across recreation. Picking a preset, or finishing the two-step custom date dialogs, goes through
 * setPeriod: it updates the menu, shows progress and restarts the loader, so onCreateLoader reads
 * the new range. The loaded report feeds the line taps and is also the printable. The static print
 * helpers are shared with ReportDocumentsFragment: showPrintDialog checks printers and the
 * licence, configurePrintDialog sets the listener, and print sends the job to PrintingService.
 */
package app.ui;

import activities.FragmentHostActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.ReportLineAdapter;
import app.util.LicenseManager;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.ReportLoader;

import data.DateRange;
import data.Report;
import data.ReportFilter;

import dialogs.DatePickerDialog;
import dialogs.DialogResultListener;
import dialogs.PrintParamsDialog;

import java.util.Date;

import print.PrintType;
import print.Printable;
import print.PrintingService;

/**
 * The reports module: the sales summary of a period (today at first), one line per document type,
 * payment kind or balance with its count and totals, reloaded when the repository changes. A tap
 * on a line lists its documents (ReportDocumentsFragment); Print sends the summary to the printer
 * the user picks, where the fiscal printer prints its daily report for today, else the periodic one.
 */
public final class ReportsFragment extends BaseListFragment2 implements LoaderManager.LoaderCallbacks<Report>, DialogResultListener {

	/**
	 * A menu item id. It is used both to check that item and to recompute the range via
	 * periodRange.
	 */
	private int selectedPeriod;
	private DateRange period;
	/**
	 * Null until the options menu is created; setPeriod checks for that.
	 */
	private MenuItem periodMenuItem;
	private ReportLineAdapter adapter;
	/**
	 * Null before the first load finishes and after a loader reset. Printing and the progress view
	 * depend on it.
	 */
	private Report report;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			period = savedInstanceState.getParcelable("esale:period");
			selectedPeriod = savedInstanceState.getInt("esale:selectedPeriod");
		} else {
			// The first creation starts with today. The menu item id goes through
			// ConfirmationListFragment.periodRange to get the range.
			selectedPeriod = R.id.menu_item_period_today;
			period = ConfirmationListFragment.periodRange(selectedPeriod);
		}
		adapter = new ReportLineAdapter();
		adapter.setItemListener(this);
		// initLoader reconnects to a loader that already exists after a configuration change
		// instead of loading again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(adapter);
		// Progress shows only while no report has arrived, so a view rebuilt after loading shows
		// the list at once.
		progressView.setVisibility(report == null ? View.VISIBLE : View.INVISIBLE);
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("esale:period", period);
		outState.putInt("esale:selectedPeriod", selectedPeriod);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.reports_menu, menu);
		// The menu item is kept so setPeriod can update its title and its submenu check later.
		periodMenuItem = menu.findItem(R.id.menu_item_period_format);
		periodMenuItem.setTitle(period.toString());
		menu.findItem(selectedPeriod).setChecked(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_print:
				// showPrintDialog returns without effect while report is still null.
				showPrintDialog(this, report);
				return true;
			case R.id.menu_item_period_custom:
				// The tag check keeps a double tap from opening two start pickers.
				if (getChildFragmentManager().findFragmentByTag("dialog:startDate") == null)
					new DatePickerDialog().show(getChildFragmentManager(), "dialog:startDate");
				return true;
			case R.id.menu_item_period_today:
			case R.id.menu_item_period_yesterday:
			case R.id.menu_item_period_week:
			case R.id.menu_item_period_month:
			case R.id.menu_item_period_previous_week:
			case R.id.menu_item_period_previous_month:
				// All six presets share one path: the item id selects the range through
				// periodRange.
				setPeriod(item.getItemId(), ConfirmationListFragment.periodRange(item.getItemId()));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setPeriod(int menuItemId, DateRange range) {
		selectedPeriod = menuItemId;
		period = range;
		if (periodMenuItem != null) {
			periodMenuItem.setTitle(period.toString());
			// The preset items sit in the period item's submenu, so the check is looked up there.
			periodMenuItem.getSubMenu().findItem(menuItemId).setChecked(true);
		}
		if (progressView != null)
			progressView.setVisibility(View.VISIBLE);
		// restartLoader drops the old loader, so onCreateLoader builds a new one with the new
		// period.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Report> onCreateLoader(int id, Bundle args) {
		ReportLoader loader = new ReportLoader(getContext());
		loader.setRange(period);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Report> loader, Report data) {
		report = data;
		// A null report clears the lines instead of keeping stale ones.
		adapter.setLines(data != null ? data.getLines() : null);
		if (progressView != null)
			progressView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Report> loader) {
		report = null;
		adapter.setLines(null);
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		Bundle args = new Bundle(1);
		// The dates come from the loaded report, not from period, so the document list matches the
		// lines shown even if a new period is still loading.
		args.putParcelable("esale:OBJECT", new ReportFilter(adapter.getItem(holder.getAdapterPosition()), report.getStartDate(), report.getEndDate()));
		startActivity(new Intent(getContext(), FragmentHostActivity.class)
				.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", ReportDocumentsFragment.class.getName())
				.putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:report-documents")
				.putExtra("com.mayer.esale3.extra.FRAGMENT_ARGS", args));
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return false;
	}

	@Override
	public void configureDialog(DialogFragment dialog) {
		// Any dialog that is not a date picker is treated as the print dialog.
		if (dialog instanceof DatePickerDialog) {
			DatePickerDialog picker = (DatePickerDialog) dialog;
			boolean end = "dialog:endDate".equals(dialog.getTag());
			picker.setTitle(end ? R.string.title_select_period_end : R.string.title_select_period_start);
			// The end cannot go before the start picked first.
			if (end)
				picker.setMinDate((Date) dialog.getArguments().getSerializable("startDate"));
			// Each picker starts on the current period's start or end.
			picker.setDate(end ? period.getEnd() : period.getStart());
			picker.setListener(this);
		} else {
			configurePrintDialog(this, dialog);
		}
	}

	@Override
	public void onDialogClosed(DialogFragment dialog, int which) {
		// Any non-positive button only dismisses the dialog, whichever it is.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
		} else if ("dialog:startDate".equals(dialog.getTag())) {
			// The chosen start date travels in the end picker's arguments. There, configureDialog
			// uses it as the minimum date and the end branch below uses it to build the range.
			Bundle args = new Bundle(1);
			args.putSerializable("startDate", ((DatePickerDialog) dialog).getDate());
			dialog.dismiss();
			DatePickerDialog endPicker = new DatePickerDialog();
			endPicker.setArguments(args);
			endPicker.show(getChildFragmentManager(), "dialog:endDate");
		} else if ("dialog:endDate".equals(dialog.getTag())) {
			Date end = ((DatePickerDialog) dialog).getDate();
			dialog.dismiss();
			// The arguments are still readable after dismiss, and the custom item id is stored so
			// the menu shows it checked.
			setPeriod(R.id.menu_item_period_custom, new DateRange((Date) dialog.getArguments().getSerializable("startDate"), end));
		} else {
			// The only remaining positive answer is the print dialog; the job title is the module
			// name.
			print(this, (PrintParamsDialog) dialog, report, getString(R.string.modules_reports));
		}
	}

	/**
	 * The print dialog, as the other print actions open it: only with a printer set up that takes
	 * the printout and a licence that allows printing. The fiscal printer is offered only where it
	 * takes the printout (the summary).
	 */
	static void showPrintDialog(Fragment host, Printable printout) {
		// Nothing is printed before a report or filter exists.
		if (printout == null)
			return;
		AppPreferences preferences = new AppPreferences(host.getContext());
		boolean printer = false;
		// printer becomes true if at least one printer type has its interface set and supports
		// this printout.
		for (PrintType type : PrintType.values())
			printer |= preferences.isInterfaceSet(type) && type.isPrintableSupported(printout);
		if (!printer) {
			Snackbar.make(host.getView(), R.string.toast_no_printer, Snackbar.LENGTH_LONG).show();
		} else if (!LicenseManager.getInstance().hasFeature(65536)) {
			Snackbar.make(host.getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
		} else {
			PrintParamsDialog dialog = new PrintParamsDialog();
			// The fiscal reprint option is blocked for printouts that the fiscal printer does not
			// support.
			dialog.blockFiscalReprint = !PrintType.FISCAL.isPrintableSupported(printout);
			dialog.show(host.getChildFragmentManager(), "dialog:printReport");
		}
	}

	/**
	 * Shared by both report screens; host receives onDialogClosed for the print dialog.
	 */
	static void configurePrintDialog(DialogResultListener host, DialogFragment dialog) {
		PrintParamsDialog printDialog = (PrintParamsDialog) dialog;
		printDialog.setTitle(R.string.title_print);
		printDialog.setCanceledOnTouchOutside(true);
		printDialog.setListener(host);
	}

	/**
	 * Sends the printout to the printing service with the printer and copies chosen in the dialog.
	 */
	static void print(Fragment host, PrintParamsDialog dialog, Printable printout, String title) {
		// The printout is cast to Parcelable to travel as an extra, along with the chosen printer
		// type, the job title and the number of copies.
		Intent intent = new Intent("esale.intent.action.printer.PRINT", null, host.getContext(), PrintingService.class)
				.putExtra("esale.intent.extra.PRINTER_TYPE", dialog.getPrinterType())
				.putExtra("esale.intent.extra.JOB_TITLE", title)
				.putExtra("esale.intent.extra.COPIES", dialog.getCopies())
				.putExtra("esale.intent.extra.PRINTABLE", (Parcelable) printout);
		// The dialog's values are read into the intent before it is dismissed, and only then is
		// the service started.
		dialog.dismiss();
		host.getContext().startService(intent);
	}
}
