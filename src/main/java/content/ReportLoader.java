/*
 * Loads a sales summary Report from AppDatabase for a date range. It listens for database changes
 * only while observing, and reloads when the repozytorium table or the whole database reports a
 * change.
 */
package content;

import android.content.Context;

import data.AppDatabase;
import data.DateRange;
import data.Report;

import java.util.Date;

public final class ReportLoader extends ContentLoader<Report> implements AppDatabase.ChangeListener {
	private AppDatabase db;
	private Date startDate;
	private Date endDate;

	public ReportLoader(Context context) {
		super(context);
		db = AppDatabase.getInstance();
		db.openDefault(context);
	}

	@Override
	protected boolean startObserving() {
		super.startObserving();
		db.addListener(this);
		return true;
	}

	@Override
	protected boolean stopObserving() {
		super.stopObserving();
		db.removeListener(this);
		return true;
	}

	@Override
	public Report loadInBackground() {
		// Both dates must be set through setRange or setDateRange before a load yields a Report;
		// otherwise, or when the database is closed, the result is null.
		if (db.isOpen() && startDate != null && endDate != null) {
			return db.getSalesSummary(startDate, endDate);
		}
		return null;
	}

	public void setRange(DateRange range) {
		setDateRange(range.getStart(), range.getEnd());
	}

	/**
	 * Only stores the dates; it does not start a new load itself.
	 */
	public void setDateRange(Date start, Date end) {
		startDate = start;
		endDate = end;
	}

	@Override
	public void onChanged(String table, long[] rows, boolean pushed_by_remote) {
		// A null table name counts as a change to every table.
		if (table == null || table.equalsIgnoreCase("repozytorium")) {
			onContentChanged();
		}
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
