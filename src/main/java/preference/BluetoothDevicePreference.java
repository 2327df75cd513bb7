package preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Set;

/**
 * The address of a Bluetooth device, chosen from the devices paired with this one
 * (StringListPreferenceDialogFragment). The list is read again before the dialog opens; "%s" in
 * the summary is replaced with the device's name, or its address when the name is not known.
 */
public class BluetoothDevicePreference extends StringListPreference {

	/**
	 * Fills the entries with the paired devices (name) and the values with their addresses.
	 * Without an adapter, or without the Bluetooth permission, the list stays empty.
	 */
	private void loadBondedDevices() {
		final ArrayList<CharSequence> names=new ArrayList<>();
		final ArrayList<CharSequence> addresses=new ArrayList<>();
		final BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		if (adapter!=null) {
			try {
				final Set<BluetoothDevice> devices=adapter.getBondedDevices();
				if (devices!=null) {
					for (BluetoothDevice device : devices) {
						final String name=device.getName();
						names.add((name!=null)?name:device.getAddress());
						addresses.add(device.getAddress());
					}
				}
			} catch (SecurityException e) {
				// BLUETOOTH_CONNECT not granted: no paired devices can be listed.
			}
		}
		setEntries(names.toArray(new CharSequence[0]));
		setEntryValues(addresses.toArray(new CharSequence[0]));
	}

	@Override
	public CharSequence getEntry() {
		final CharSequence entry=super.getEntry();
		final String address=getValue();
		if ((entry!=null) || (address==null))
			return entry;
		// A device that is not (or no longer) paired is shown by its address.
		return address;
	}

	@Override
	protected void onAttachedToHierarchy(final PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		loadBondedDevices();
	}

	@Override
	protected void onClick() {
		loadBondedDevices();
		super.onClick();
	}

	public BluetoothDevicePreference(final Context context) {
		super(context);
	}

	public BluetoothDevicePreference(final Context context,final AttributeSet attrs) {
		super(context,attrs);
	}

	public BluetoothDevicePreference(final Context context,final AttributeSet attrs,final int defStyle) {
		super(context,attrs,defStyle);
	}

	public BluetoothDevicePreference(final Context context,
	                                 final AttributeSet attrs,
	                                 final int defStyleAttr,
	                                 final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
	}
}
