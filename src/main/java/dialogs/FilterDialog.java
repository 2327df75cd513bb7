/*
 * Builds a SqlCondition from three widgets, and when opened with an initial filter, maps that
 * condition back to spinner positions. The table name and the initial filter are kept in the
 * arguments, so both survive recreation. The column names and views are rebuilt in onCreateView
 * and dropped in onDestroyView. getFilter turns the operator position into an operator index and a
 * value kind, and onCreateView does the reverse, so the two mappings must be changed together.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.adapter.ChoiceListAdapter;
import data.ColumnLookup;
import data.SqlCondition;
import data.TableSpec;
import ui.ViewUtils;

/**
 * Builds a filter on one column of a table: the column, a condition and a value. The conditions
 * (dialog_filter_operators) are, in order: four text ones (starts with, contains, ends with,
 * equals), six number ones (=, !=, >, >=, <, <=), then is empty and is not empty, which take no
 * value. OK reports BUTTON_POSITIVE; the host reads getFilter.
 */
public final class FilterDialog
		extends BaseDialogFragment
		implements View.OnClickListener,
				AdapterView.OnItemSelectedListener {
	/**
	 * Column names of the table, index for index with the labels in the column spinner, so a
	 * spinner position picks a column directly; an empty array, not null, once the view has been
	 * made.
	 */
	private String[] columns;
	private Spinner columnSpinner;
	private Spinner operatorSpinner;
	private EditText valueInput;

	public FilterDialog() {
	}

	public void setTableName(String tableName) {
		getArgs().putString("esale:tableName", tableName);
	}

	/**
	 * The filter shown first; null starts empty.
	 */
	public void setInitialFilter(SqlCondition filter) {
		getArgs().putParcelable("esale:filter", filter);
	}

	/**
	 * The filter as set in the dialog, never null.
	 */
	public SqlCondition getFilter() {
		String table = getArgs().getString("esale:tableName");
		// With no view, or a table without columns, the result has a null column and value, and 0
		// for both the operator and the last argument.
		if (columnSpinner == null || columns.length == 0) {
			return new SqlCondition(table, null, null, 0, 0);
		}

		String column = columns[columnSpinner.getSelectedItemPosition()];
		int position = operatorSpinner.getSelectedItemPosition();
		// Positions 10 and 11 become operators 0 and 1 with a null value, whatever the value field
		// holds.
		if (position >= 10) {
			return new SqlCondition(table, column, null, position - 10, 0);
		}

		String value = ViewUtils.getTrimmedText(valueInput);
		// Number conditions give position minus 4 with a last argument of 1, e.g. position 7 gives
		// operator 3.
		if (position >= 4) {
			return new SqlCondition(table, column, value, position - 4, 1);
		}
		// Text conditions keep their position as the operator with a last argument of 0. An empty
		// value becomes "" because onCreateView reads a null value back as is empty or is not
		// empty.
		return new SqlCondition(table, column, value != null ? value : "", position, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_filter, container, false);

		columnSpinner = (Spinner)v.findViewById(R.id.cmbColumn);
		operatorSpinner = (Spinner)v.findViewById(R.id.cmbOperator);
		valueInput = (EditText)v.findViewById(R.id.txtInput);
		bindButtons(v, this);

		String table = getArgs().getString("esale:tableName");
		// An unknown table gives no columns, which leaves the column spinner empty and OK
		// disabled.
		columns = table != null ? TableSpec.getFullColumns(table) : null;
		if (columns == null) {
			columns = new String[0];
		}

		ColumnLookup lookup = new ColumnLookup(getContext());
		ArrayList<String> labels = new ArrayList<>(columns.length);
		for (String column : columns) {
			String label = lookup.getLabel(table, column);
			// A column without a label is shown by its own name.
			labels.add(label != null ? label : column);
		}
		ChoiceListAdapter<String> adapter = new ChoiceListAdapter<>(R.layout.spinner_item, labels);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		columnSpinner.setAdapter(adapter);
		getPositiveButton().setEnabled(columns.length > 0);

		SqlCondition filter = getArgs().getParcelable("esale:filter");
		// Only on the first start; after recreation the spinners and the field restore their own
		// state.
		if (savedInstanceState == null && filter != null) {
			// A stored column that is not among the table's columns leaves the spinner's default
			// selection.
			int column = Arrays.asList(columns).indexOf(filter.column);
			if (column >= 0) {
				columnSpinner.setSelection(column);
			}
			if (filter.value == null) {
				// This reverses getFilter. Math.min keeps each index inside its group, e.g. a
				// number condition with operator 3 selects position 7, and operator 9 would be
				// held to position 9.
				operatorSpinner.setSelection(10 + Math.min(filter.operator, 1));
			} else if (filter.valueKind == 1) {
				operatorSpinner.setSelection(4 + Math.min(filter.operator, 5));
			} else {
				operatorSpinner.setSelection(Math.min(filter.operator, 3));
			}
			valueInput.setText(filter.value);
		}

		// Attached only after the initial selection has been made; it enables the value field
		// according to the chosen condition.
		operatorSpinner.setOnItemSelectedListener(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		operatorSpinner.setOnItemSelectedListener(null);

		// Once these are null, getFilter falls back to the empty condition.
		columnSpinner = null;
		operatorSpinner = null;
		valueInput = null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Is empty and is not empty take no value.
		valueInput.setEnabled(position < 10);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		reportButton(v);
	}
}
