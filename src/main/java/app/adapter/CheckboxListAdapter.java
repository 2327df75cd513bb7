package app.adapter;

import android.view.View;
import android.widget.TextView;

import data.DocumentEntry;

import java.util.ArrayList;

/**
 * Documents for a multiple-choice list. The item ids are the documents' row ids, so a list's
 * checked ids are the ids of the checked documents.
 */
public final class CheckboxListAdapter extends ItemAdapter<DocumentEntry> {

    public CheckboxListAdapter(int layoutID, ArrayList<DocumentEntry> items) {
        super(layoutID, items);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    protected ItemHolder<DocumentEntry> createHolder(View view) {
        final TextView textView = (TextView) view;
        return new ItemHolder<DocumentEntry>() {
            @Override
            public void bind(DocumentEntry item, boolean dropDown) {
                textView.setText(item != null ? item.toString() : null);
            }
        };
    }
}
