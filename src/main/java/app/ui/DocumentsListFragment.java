/*
 * Lists rows of the "dokumenty" table that are linked to one document through
 * "dokumenty_powiazania"; the document's row id comes from the "esale:ID" argument. The base list
 * fragment supplies the query, view and adapter. This class adds the empty state, the link
 * constraint in view mode, and click handlers that do nothing, and it shows no filter panel.
 */
package app.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import fragments.BaseListFragment;

import java.util.ArrayList;

/**
 * Displays list of documents linked to a document.
 */
public final class DocumentsListFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Sets the empty-state text with a document icon above it, shown when the document has no
        // links.
        emptyView.setText(R.string.empty_documents);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_description_96dp, 0, 0);
        return view;
    }

    @Override
    protected ArrayList<String> ensureConstraintList(boolean viewMode) {
        final ArrayList<String> queryConstraints = super.ensureConstraintList(viewMode);

        // In other modes the inherited constraints pass through unchanged.
        if (!viewMode) {
            return queryConstraints;
        }

        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:ID")) {
            final long documentRowId = arguments.getLong("esale:ID");
            // The subquery collects uidpowiazania from link rows whose uiddokumentu equals the row
            // id. For example, id 7 keeps the documents whose _id is linked from document 7.
            queryConstraints.add("_id IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = " + documentRowId + ")");
        } else {
            // No document given: match nothing
            queryConstraints.add("0");
        }

        return queryConstraints;
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {

    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // Long presses are left unconsumed.
        return false;
    }

    @Override
    protected String getTableName() {
        return "dokumenty";
    }

    @Override
    protected boolean hasFilterPanel() {
        return false;
    }
}
