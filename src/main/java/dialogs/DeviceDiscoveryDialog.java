/*
 * Scans for Bluetooth devices and lists them. The list and its adapter live as long as the
 * fragment, so devices found before a view recreation stay shown. Each onResume registers the
 * receiver and starts a scan unless one is running, and each onPause unregisters it and cancels
 * the scan. The receiver adds each new device and refreshes the adapter.
 */
package dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mayer.esale3.R;

import java.util.ArrayList;

import app.adapter.ChoiceListAdapter;
import bluetooth.BluetoothDeviceItem;

/**
 * Lists the Bluetooth devices found by a discovery that runs while the dialog is resumed. A click
 * on a device goes to the listener's onListItemClick; the item is a BluetoothDeviceItem.
 */
public final class DeviceDiscoveryDialog
		extends BaseDialogFragment
		implements AdapterView.OnItemClickListener {
	private final ArrayList<BluetoothDeviceItem> devices = new ArrayList<>();
	private ChoiceListAdapter<BluetoothDeviceItem> adapter;
	private BluetoothAdapter bluetoothAdapter;
	private ListView listView;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothDeviceItem item = new BluetoothDeviceItem(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
				// Duplicates are dropped through contains, so a device found again by a later scan
				// is listed once, as far as BluetoothDeviceItem's equals matches the two items.
				if (device != null && !devices.contains(item)) {
					devices.add(item);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	public DeviceDiscoveryDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null on a device without Bluetooth; then no scan starts and the list stays empty.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		adapter = new ChoiceListAdapter<>(android.R.layout.simple_list_item_1, devices);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list, container, false);

		listView = (ListView)v.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		getContext().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		if (bluetoothAdapter != null && !bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.startDiscovery();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Each pause undoes the registration of the matching resume, so the receiver is never
		// registered twice.
		getContext().unregisterReceiver(receiver);
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		listView = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			// The dialog stays open; position indexes the device list held by the adapter.
			listener.onListItemClick(this, parent, view, position, id);
		}
	}
}
