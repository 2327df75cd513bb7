package app.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wi-Fi Direct peers, each row showing the device name and its address. The list passed in is
 * shown as it is changed; refresh redraws it.
 */
public final class DeviceAdapter extends ItemAdapter<WifiP2pDevice> {

    public DeviceAdapter(ArrayList<WifiP2pDevice> devices) {
        super(android.R.layout.simple_list_item_2, devices);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    protected ItemHolder<WifiP2pDevice> createHolder(View view) {
        final TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        final TextView addressView = (TextView) view.findViewById(android.R.id.text2);
        return new ItemHolder<WifiP2pDevice>() {
            @Override
            public void bind(WifiP2pDevice device, boolean dropDown) {
                nameView.setText(device != null && !TextUtils.isEmpty(device.deviceName) ? device.deviceName : null);
                addressView.setText(device != null ? device.deviceAddress : null);
            }
        };
    }
}
