package device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The way a device (printer, fiscal printer, barcode scanner) or a PDF output is reached. Stored
 * in the preferences under its constant name.
 */
public enum InterfaceType
{
	NONE,					//not configured
	EMBEDDED,				//built into the device (camera scanner)
	SYSTEM,					//Android print framework
	APPLICATION,			//another application (viewer)
	MAIL,					//e-mail attachment
	NETWORK,				//TCP socket
	WIFI_DIRECT,			//Wi-Fi Direct peer
	BLUETOOTH,				//Bluetooth RFCOMM
	USB,					//USB device or accessory
	;

	/**
	 * Whether this device has the hardware the interface needs: a Bluetooth adapter, Wi-Fi Direct
	 * or USB (host or accessory). The other interfaces are always available.
	 */
	public boolean isAvailable(Context context)
	{
		PackageManager pm = context.getPackageManager();
		switch (this)
		{
		case BLUETOOTH: return BluetoothAdapter.getDefaultAdapter() != null;
		case WIFI_DIRECT: return pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
		case USB: return pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) || pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
		default: return true;
		}
	}

	/**
	 * A null, empty or unknown name returns defaults. Matching is exact and case-sensitive.
	 */
	public static InterfaceType parse(String value, InterfaceType defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return InterfaceType.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching interface
		return defaults;
	}
}
