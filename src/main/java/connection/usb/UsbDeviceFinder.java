package connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds an attached USB printer.
 */
public final class UsbDeviceFinder {

    private UsbDeviceFinder() {
    }

    /**
     * Among the devices of the vendor (-1 for any), one with a printer-class interface comes first;
     * otherwise the first device is taken. Null when none is attached.
     */
    public static UsbDevice find(UsbManager manager, int vendorId) {
        UsbDevice first = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (vendorId != -1 && device.getVendorId() != vendorId)
                continue;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
                    return device;
            }
            if (first == null)
                first = device;
        }
        return first;
    }
}
