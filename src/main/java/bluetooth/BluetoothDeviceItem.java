/*
 * Wraps a Bluetooth device with a display name for list rows; equality and hashing follow the
 * device alone, so two items for one device with different names count as equal.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * A Bluetooth device found by discovery, as a list row: its name, else its address.
 */
public final class BluetoothDeviceItem {
    private final BluetoothDevice device;
    private final String name;

    public BluetoothDeviceItem(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothDeviceItem && ((BluetoothDeviceItem)o).device.equals(device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        // A name such as "Printer" shows as "Printer (" plus the device address plus ")"; a null
        // or empty name shows the address only.
        return !TextUtils.isEmpty(name) ? name + " (" + device.getAddress() + ")" : device.getAddress();
    }
}
