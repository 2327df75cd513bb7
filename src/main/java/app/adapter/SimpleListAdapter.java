package app.adapter;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import data.ColumnLookup;
import data.SqlCondition;

/**
 * Rows of filters in a list dialog. A predefined filter shows its label (the string resource kept
 * in its flags); any other shows its column's name and its value.
 */
public final class SimpleListAdapter extends ItemAdapter<SqlCondition> {
    public SimpleListAdapter(int layoutID, SqlCondition[] items) {
        this(layoutID, items != null ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<SqlCondition>(0));
    }

    public SimpleListAdapter(int layoutID, ArrayList<SqlCondition> items) {
        super(layoutID, items);
    }

    @Override
    protected ItemHolder<SqlCondition> createHolder(View view) {
        final TextView textView = (TextView)view;
        final ColumnLookup lookup = new ColumnLookup(view.getContext());
        return new ItemHolder<SqlCondition>() {
            @Override
            public void bind(SqlCondition item, boolean dropDown) {
                if (item == null) {
                    textView.setText(null);
                } else if (item.flags != 0) {
                    textView.setText(item.flags);
                } else {
                    String label = lookup.getLabel(item.table, item.column);
                    textView.setText(item.value != null ? label + ": " + item.value : label);
                }
            }
        };
    }
}
