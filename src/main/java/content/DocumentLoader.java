package content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.OperationCanceledException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import data.AppDatabase;
import data.QuerySource;
import data.SqlCondition;
import data.TableSpec;

/**
 * Loads the rows of a list screen from the table's list view (<table>_list): the layout's columns,
 * optionally a row colour (column _color), joined with an extra constraint, limited by the
 * constraints, the search text matched against the layout's search columns and the active filter,
 * sorted by the layout's sort column. A cursor source replaces the list view with its own query. The list is
 * loaded again when the database reports a change of its table.
 */
public class DocumentLoader extends AsyncTaskLoader<Cursor> implements AppDatabase.ChangeListener {
    public static final String COLOR_COLUMN = "_color";

    private TableSpec tableSpec;
    private String colorColumn;
    private ArrayList<String> constraints;
    private String constraint;
    private SqlCondition filter;
    private String extraConstraint;
    private QuerySource source;

    private Cursor cursor;
    private CancellationSignal cancellationSignal;
    private boolean listening;

    public DocumentLoader(Context context) {
        super(context);
    }

    public void setTableSpec(TableSpec tableSpec) {
        this.tableSpec = tableSpec;
    }

    /**
     * A SQL expression giving a colour such as '#CC0000' for a row, or null.
     */
    public void setColorColumn(String colorColumn) {
        this.colorColumn = colorColumn;
    }

    public void setConstraints(ArrayList<String> constraints) {
        this.constraints = constraints;
    }

    /**
     * The search text.
     */
    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    public void setFilter(SqlCondition filter) {
        this.filter = filter;
    }

    public void setExtraConstraint(String extraConstraint) {
        this.extraConstraint = extraConstraint;
    }

    public void setSource(QuerySource source) {
        this.source = source;
    }

    public String getQuery() {
        StringBuilder sql = new StringBuilder(400);
        sql.append("SELECT ").append(tableSpec.getProjection());
        if (!TextUtils.isEmpty(colorColumn)) {
            sql.append(", (").append(colorColumn).append(") AS ").append(COLOR_COLUMN);
        }
        sql.append(" FROM ");
        if (source != null) {
            // Named like the list view, so a join can refer to its columns.
            sql.append('(').append(source.getQueryBase()).append(") AS ").append(tableSpec.tableName).append("_list");
        } else {
            sql.append(tableSpec.tableName).append("_list");
        }
        // The extra constraint is a join (e.g. the turnover flag of the goods lists), as in
        // AppDatabase.queryDistinctValues.
        if (!TextUtils.isEmpty(extraConstraint)) {
            sql.append(extraConstraint);
        }

        ArrayList<String> where = new ArrayList<>(8);
        if (constraints != null) {
            where.addAll(constraints);
        }
        String[] searchColumns = tableSpec.searchColumns;
        if (!TextUtils.isEmpty(constraint) && searchColumns != null && searchColumns.length > 0) {
            String pattern = SqlCondition.escapeLike(constraint.trim());
            StringBuilder search = new StringBuilder(120);
            for (String column : searchColumns) {
                if (search.length() > 0) {
                    search.append(" OR ");
                }
                search.append(String.format(Locale.US, tableSpec.getGlobFormat(), column, pattern));
            }
            where.add(search.toString());
        }
        if (filter != null) {
            String filterSql = filter.toSql();
            if (!TextUtils.isEmpty(filterSql)) {
                where.add(filterSql);
            }
        }
        if (source != null && !TextUtils.isEmpty(source.getQueryFilter())) {
            where.add(source.getQueryFilter());
        }
        for (int i = 0; i < where.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(where.get(i)).append(')');
        }

        if (!TextUtils.isEmpty(tableSpec.dateColumn)) {
            sql.append(" ORDER BY ").append(tableSpec.dateColumn);
            // Sort direction 1 lists the newest rows first.
            if (tableSpec.sortDirection == 1) {
                sql.append(" DESC");
            }
        }
        return sql.toString();
    }

    @Override
    public Cursor loadInBackground() {
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            cancellationSignal = new CancellationSignal();
        }
        try {
            Cursor result = AppDatabase.getInstance().rawQuery(getQuery(), cancellationSignal);
            if (result != null) {
                try {
                    // Fills the cursor window here, off the main thread.
                    result.getCount();
                } catch (RuntimeException ex) {
                    result.close();
                    throw ex;
                }
            }
            return result;
        } finally {
            synchronized (this) {
                cancellationSignal = null;
            }
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (!listening) {
            AppDatabase.getInstance().addListener(this);
            listening = true;
        }
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (listening) {
            AppDatabase.getInstance().removeListener(this);
            listening = false;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    @Override
    public boolean isActive() {
        return isStarted();
    }

    /**
     * A change of this list's table (or of the whole database) loads the list again; a view such
     * as historia_pozycje_klient follows its table historia.
     */
    @Override
    public void onChanged(String table, long[] rows, boolean local) {
        String name = tableSpec != null ? tableSpec.tableName : null;
        if (table == null || name == null || name.equals(table) || name.startsWith(table + "_")) {
            onContentChanged();
        }
    }
}
