package app.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import data.Address2;

import java.util.ArrayList;

/**
 * Delivery addresses of a client for a spinner. The row shows the address on one line; a
 * drop-down row with a second text view also shows the name of the address. A null item (no
 * client) is an empty row.
 */
public final class DeliveryAddressAdapter extends ItemAdapter<Address2> {

    public DeliveryAddressAdapter(int layoutID, ArrayList<Address2> items) {
        super(layoutID, items);
    }

    /**
     * Replaces the addresses, e.g. when the client changes.
     */
    public void setItems(ArrayList<Address2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    protected ItemHolder<Address2> createHolder(View view) {
        final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        final TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        return new ItemHolder<Address2>() {
            @Override
            public void bind(Address2 item, boolean dropDown) {
                text1.setText(item != null ? item.toString() : null);
                if (text2 != null) {
                    text2.setText(item != null ? item.name : null);
                    text2.setVisibility(item != null && !TextUtils.isEmpty(item.name) ? View.VISIBLE : View.GONE);
                }
            }
        };
    }
}
