/*
 * Loads a Cursor of rows from a chosen table, filtered by a ReportFilter's mode and creation date
 * range and sorted newest first. The caller sets the table with setTable and the filter with
 * setFilter before loading. Each load rebuilds the SQL, stores it on the filter and runs it. While
 * observing, the loader listens to AppDatabase and reloads when the selected table or the whole
 * database changes.
 */
package content;

import android.content.Context;
import android.database.Cursor;

import data.AppDatabase;
import data.ReportFilter;
import data.TableSpec;

import java.util.Locale;

public final class TransactionCursorLoader extends ContentLoader<Cursor> implements AppDatabase.ChangeListener {
	private AppDatabase db;
	private TableSpec pos_table;
	private StringBuilder sql;
	private ReportFilter report_filter;
	private String pos_columns;

	public TransactionCursorLoader(Context context) {
		super(context);
		db = AppDatabase.getInstance();
		db.openDefault(context);
		// Reused buffer for buildQuery, cleared at the start of each build.
		sql = new StringBuilder(700);
	}

	private String buildQuery() {
		sql.setLength(0);
		sql.append("SELECT ").append(pos_columns).append(" FROM ").append(pos_table.tableName);
		String type_filter = null;
		// Each mode from 0 to 14 maps to a fixed typ condition; modes 10 and 11 also require a
		// nonzero kasa or karta column.
		switch (report_filter.mode) {
			case 0:
				type_filter = "typ = 'FK'";
				break;
			case 1:
				type_filter = "typ = 'PR'";
				break;
			case 2:
				type_filter = "typ = 'DD'";
				break;
			case 3:
				type_filter = "typ = 'DZ'";
				break;
			case 4:
				type_filter = "typ IN ('FK','PR','DD','DZ')";
				break;
			case 5:
				type_filter = "typ = 'ZA'";
				break;
			case 6:
				type_filter = "typ IN ('FK','PR','DD','DZ','ZA')";
				break;
			case 7:
				type_filter = "typ IN ('KP','KPS')";
				break;
			case 8:
				type_filter = "typ IN ('KW','KWS')";
				break;
			case 9:
				type_filter = "typ IN ('KP','KPS','KW','KWS')";
				break;
			case 10:
				type_filter = "typ IN ('FK','PR','KP','KPS','KW','KWS') AND kasa != 0";
				break;
			case 11:
				type_filter = "typ IN ('FK','PR','KP','KPS','KW','KWS') AND karta != 0";
				break;
			case 12:
				type_filter = "typ = 'MP'";
				break;
			case 13:
				type_filter = "typ = 'MW'";
				break;
			case 14:
				type_filter = "typ IN ('MP','MW')";
				break;
		}
		sql.append(" WHERE ").append(type_filter).append(" AND ");
		// Locale.US keeps the %tF output in ASCII yyyy-MM-dd form, and the end bound gets 23:59:59
		// so rows created during the last day still fall inside; with mode 4 the clause reads
		// WHERE typ IN ('FK','PR','DD','DZ') AND utworzony BETWEEN 'start' AND 'end 23:59:59',
		// with quoted text bounds.
		sql.append(String.format(Locale.US, "utworzony BETWEEN '%1$tF' AND '%2$tF 23:59:59'", report_filter.startDate, report_filter.endDate));
		sql.append(" ORDER BY utworzony DESC");
		return sql.toString();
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
	public void releaseResources(Cursor cursor) {
		// Cursors that are already closed are skipped.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		if (report_filter == null)
			return null;
		if (db.isOpen()) {
			final String query = buildQuery();
			// The filter keeps the exact SQL used for this load.
			report_filter.setQuery(query);
			cursor = db.query(query);
			// Rewinds to before the first row so a consumer's first moveToNext lands on row 0.
			cursor.moveToPosition(-1);
		}
		return cursor;
	}

	public void setTable(TableSpec table) {
		// The same instance means no change, so the cached projection is kept; a new table
		// recomputes the pos_columns that buildQuery uses.
		if (pos_table == table)
			return;
		pos_table = table;
		pos_columns = pos_table.getProjection();
	}

	public void setFilter(ReportFilter filter) {
		report_filter = filter;
	}

	@Override
	public void onChanged(String table, long[] rows, boolean pushed_by_remote) {
		// pos_table must be set before the loader starts observing, since its name is compared
		// here.
		if (table == null || table.equalsIgnoreCase(pos_table.tableName)) {
			onContentChanged();
		}
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
