/*
 * Shows each DocumentType by the name getName builds from the row's resources, with the prefixed
 * flag passed through, so one adapter type serves both plain and prefixed lists; a null item is an
 * empty row.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import data.DocumentType;

import java.util.ArrayList;

/**
 * Document types shown by name, optionally with their prefix ("FV - Invoice").
 */
public final class DocumentTypeAdapter extends ItemAdapter<DocumentType> {
    /**
     * Fixed at construction; the two-argument constructor sets it false.
     */
    private final boolean prefixed;

    public DocumentTypeAdapter(int layoutID, ArrayList<DocumentType> items) {
        this(layoutID, items, false);
    }

    public DocumentTypeAdapter(int layoutID, ArrayList<DocumentType> items, boolean prefixed) {
        super(layoutID, items);
        this.prefixed = prefixed;
    }

    @Override
    protected ItemHolder<DocumentType> createHolder(View view) {
        final TextView textView = (TextView) view;
        return new ItemHolder<DocumentType>() {
            @Override
            public void bind(DocumentType item, boolean dropDown) {
                textView.setText(item != null ? item.getName(textView.getResources(), prefixed) : null);
            }
        };
    }
}
