/*
 * Lists a transaction document's cash payments and lets the user open a settlement that belongs to
 * a receivable in a specification dialog. onCreate takes the controller from the host activity,
 * registers this fragment as its observer and builds the adapter over the document's payment list.
 * onCreateView attaches that adapter to the list. Later, controller notifications redraw the rows.
 * The observer stays registered from onCreate until onDestroy, while the list view exists only
 * between onCreateView and onDestroyView, so the adapter outlives each recreated view.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mayer.esale3.R;

import app.adapter.ItemAdapter;
import app.adapter.ItemHolder;
import app.util.NumberFormatter;
import data.DocumentChangeListener;
import data.DocumentController;
import data.Settlement;
import data.TransactionDocument;
import dialogs.SpecValueDialog;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Page of the document editor listing the settlements of a cash document. Tapping a settlement
 * of a receivable opens it in SpecValueDialog; a zero payment there removes it.
 */
public final class SettlementsFragment extends Fragment implements DocumentChangeListener, AdapterView.OnItemClickListener {
    private DocumentController controller;
    private TransactionDocument document;
    private SettlementAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller comes from the host activity.
        if (!(getActivity() instanceof DocumentController.ControllerHolder))
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");

        controller = ((DocumentController.ControllerHolder) getActivity()).getController();
        // Removed again in onDestroy; notifications can arrive while no view exists, which is
        // harmless because they only touch the adapter.
        controller.addObserver(this);
        document = controller.getDocument();

        super.onCreate(savedInstanceState);

        // Amounts and dates are formatted in the data store's locale, not the device's, so they
        // match the rest of the document.
        adapter = new SettlementAdapter(document.getCashPayments(), new NumberFormatter(controller.getDataStore().getLocale()),
                DateFormat.getDateInstance(DateFormat.SHORT, controller.getDataStore().getLocale()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settlements, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        TextView emptyView = (TextView) view.findViewById(R.id.empty_list);
        emptyView.setText(R.string.toast_no_settlements);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);
        // The list shows this text and icon whenever the adapter has no settlements.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the listener and the reference lets the old view hierarchy be released, while
        // the adapter is kept for the next onCreateView.
        listView.setOnItemClickListener(null);
        listView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.removeObserver(this);
    }

    @Override
    public void onChanged(int property) {
        // Only the property codes 22 and 23 redraw the list; every other change is ignored.
        switch (property) {
            case 22:
            case 23:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A second tap while the dialog is still showing would open a duplicate, so the tap is
        // ignored while a fragment with this tag exists.
        if (getChildFragmentManager().findFragmentByTag("dialog:specification") != null)
            return;

        // A free-form payment (no receivable) is edited in the header.
        Settlement settlement = adapter.getItem(position);
        // A receivableRowId of 0 marks a payment with no receivable.
        if (settlement == null || settlement.receivableRowId == 0L)
            return;

        SpecValueDialog dialog = new SpecValueDialog();
        dialog.setCancelable(true);
        dialog.setSettlement(settlement);
        dialog.show(getChildFragmentManager(), "dialog:specification");
    }

    private static final class SettlementAdapter extends ItemAdapter<Settlement> {
        private final NumberFormatter formatter;
        private final DateFormat dateFormat;

        SettlementAdapter(ArrayList<Settlement> items, NumberFormatter formatter, DateFormat dateFormat) {
            // The built-in two-line row puts the label in text1 and the amount line in text2.
            super(android.R.layout.simple_list_item_2, items);
            this.formatter = formatter;
            this.dateFormat = dateFormat;
        }

        @Override
        protected ItemHolder<Settlement> createHolder(View view) {
            final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            final TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            return new ItemHolder<Settlement>() {
                @Override
                public void bind(Settlement item, boolean dropDown) {
                    // Clearing both lines keeps a recycled row from showing the previous item's
                    // text.
                    if (item == null) {
                        text1.setText(null);
                        text2.setText(null);
                        return;
                    }
                    // The receivable's document, or the payment title of a free-form payment.
                    text1.setText(item.documentId != null ? item.documentId : item.label);
                    // With a date, the amount and the short date are joined by two spaces. Without
                    // one, the row shows the amount alone.
                    text2.setText(item.date != null ? formatter.formatAmount(item.amount) + "  " + dateFormat.format(item.date)
                            : formatter.formatAmount(item.amount));
                }
            };
        }
    }
}
