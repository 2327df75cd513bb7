/*
 * Keeps a list of the client's promotions in step with the document and turns clicks in an
 * expandable list into controller calls. The fragment registers with the host's DocumentController
 * in onCreate and leaves it in onDestroy. Two change codes reload the list, which the adapter
 * shares. Applying goes through a factor dialog shown in the child fragment manager: the clicked
 * group and child positions travel in its arguments, and onDialogClosed reads them back to call
 * applyPromotion. Removing needs no dialog.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mayer.esale3.R;

import activities.DetailsActivity;
import app.adapter.PromotionExpandableAdapter;
import data.AppDatabase;
import data.Client;
import data.Discount;
import data.DocumentChangeListener;
import data.DocumentController;
import data.Promotion;
import data.TransactionDocument;
import dialogs.CashDistributionDialog;
import dialogs.DialogResultListener;

import java.util.ArrayList;

/**
 * Page of the document editor listing the promotions open to the document's client. Checking a
 * plain promotion, or a reached threshold of a threshold promotion, applies it the chosen number
 * of times; unchecking takes it back out of the document. A long press opens the promotion's
 * details.
 */
public final class PromotionsFragment extends Fragment implements DocumentChangeListener, DialogResultListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {
    private DocumentController controller;
    private AppDatabase database;
    private TransactionDocument document;
    /**
     * Shared with the adapter and only ever filled in place, so the adapter always sees the
     * current promotions.
     */
    private ArrayList<Promotion> promotions;
    private PromotionExpandableAdapter adapter;
    private ExpandableListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller comes from the host activity.
        if (!(getActivity() instanceof DocumentController.ControllerHolder))
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");

        // Registered here and removed in onDestroy, so changes reach the page for the fragment's
        // whole life, not only while its view exists.
        controller = ((DocumentController.ControllerHolder) getActivity()).getController();
        controller.addObserver(this);
        database = controller.getDatabase();
        document = controller.getDocument();

        super.onCreate(savedInstanceState);

        // The list is loaded before any view is made; onCreateView only attaches the adapter.
        promotions = new ArrayList<>();
        adapter = new PromotionExpandableAdapter(promotions);
        loadPromotions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotions, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.list);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_list);
        emptyView.setText(R.string.empty_promotions);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners and the list view are dropped with the view, while the adapter and
        // promotions stay for the next onCreateView.
        listView.setOnGroupClickListener(null);
        listView.setOnChildClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.removeObserver(this);
    }

    /**
     * Reads the promotions of the client and takes their applied state from the document's lines.
     */
    private void loadPromotions() {
        promotions.clear();
        // Without a client the list stays empty, and the empty view is shown.
        Client client = controller.getContractorParty();
        if (client != null) {
            promotions.addAll(database.getPromotionsForDocument(document, client));
            controller.applyPromotions(promotions);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onChanged(int property) {
        switch (property) {
            // Only these two change codes reload the list; any other change leaves it as it is.
            case 4:
            case 23:
                loadPromotions();
                break;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        Promotion promotion = adapter.getGroup(groupPosition);
        // A threshold promotion expands to its thresholds.
        if (promotion == null || promotion.type != 0)
            return false;

        // An applied plain promotion is removed as a whole, with no threshold. An unapplied one
        // asks for a factor only when it is available; otherwise the click does nothing.
        if (promotion.isApplied()) {
            controller.removePromotion(promotion, null);
        } else if (promotion.isAvailable()) {
            showFactorDialog(groupPosition, -1);
        }
        // Consumed, so a plain promotion's group never expands.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Promotion promotion = adapter.getGroup(groupPosition);
        Discount threshold = adapter.getChild(groupPosition, childPosition);
        if (promotion == null || threshold == null)
            return false;

        if (promotion.isApplied()) {
            // Only the threshold in use can be taken back.
            if (threshold.enabled)
                controller.removePromotion(promotion, threshold);
        } else if (threshold.sortOrder >= 100) {
            // For a promotion not yet applied, only thresholds with a sortOrder of 100 or more
            // open the factor dialog; the others do nothing.
            showFactorDialog(groupPosition, childPosition);
        }
        // Always consumed, even when nothing was done.
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The promotion of the row, or of the threshold's row.
        int groupPosition = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position));
        Bundle data = new Bundle(1);
        data.putParcelable("esale:OBJECT", adapter.getGroup(groupPosition));
        startActivity(new Intent(getContext(), DetailsActivity.class)
                .putExtra("com.mayer.esale3.extra.DETAILS", 12).putExtra("com.mayer.esale3.extra.DATA", data));
        return true;
    }

    private void showFactorDialog(int groupPosition, int childPosition) {
        // A second click while the dialog is open is ignored, so at most one factor dialog exists
        // at a time.
        if (getChildFragmentManager().findFragmentByTag("dialog:promotionFactor") != null)
            return;

        Bundle args = new Bundle(2);
        // The positions are kept in the arguments so they survive recreation; child -1 marks a
        // plain promotion without a threshold.
        args.putInt("group", groupPosition);
        args.putInt("child", childPosition);

        CashDistributionDialog dialog = new CashDistributionDialog();
        dialog.setArguments(args);
        // Shown in the child manager so that this fragment, as the dialog's parent, is the host
        // that configures it and receives its result.
        dialog.show(getChildFragmentManager(), "dialog:promotionFactor");
    }

    @Override
    public void configureDialog(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:promotionFactor": {
                // How many times the promotion is applied.
                CashDistributionDialog factorDialog = (CashDistributionDialog) dialog;
                // Whole numbers from 1 to 999 in steps of 1, starting at 1.
                factorDialog.setTitle(R.string.title_promotion_factor);
                factorDialog.setDecimal(false);
                factorDialog.setStep(1);
                factorDialog.setRange(1, 999);
                factorDialog.setValue(1);
                factorDialog.setCanceledOnTouchOutside(true);
                // The result comes back to onDialogClosed through this listener.
                factorDialog.setListener(this);
                break;
            }
        }
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "dialog:promotionFactor": {
                // Read before the dialog is dismissed; the cast to int drops any fraction, e.g.
                // 3.0 gives 3.
                int factor = (int) ((CashDistributionDialog) dialog).getValue();
                Bundle args = dialog.getArguments();
                // Every button closes the dialog, but only BUTTON_POSITIVE goes on to apply.
                dialog.dismiss();
                if (which != DialogInterface.BUTTON_POSITIVE)
                    break;

                int groupPosition = args.getInt("group");
                int childPosition = args.getInt("child");
                // The list may have been reloaded while the dialog was open; a group position
                // beyond the new count is dropped without applying anything.
                if (groupPosition >= adapter.getGroupCount())
                    break;
                Promotion promotion = adapter.getGroup(groupPosition);
                // Child -1 applies the plain promotion with no threshold.
                Discount threshold = childPosition >= 0 ? adapter.getChild(groupPosition, childPosition) : null;

                // A refused application is reported by a snackbar, but only while the page's view
                // exists to hold it.
                if (!controller.applyPromotion(promotion, threshold, factor) && getView() != null)
                    Snackbar.make(getView(), R.string.toast_promotion_not_applied, Snackbar.LENGTH_LONG).show();
                break;
            }
        }
    }
}
