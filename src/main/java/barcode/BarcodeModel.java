package barcode;

public enum BarcodeModel
{
	CAMERA,					//camera of the device
	KEYBOARD,				//scanner typing as a keyboard
	SERIAL;					//scanner sending lines over a serial channel

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static BarcodeModel parse(String value, BarcodeModel defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return BarcodeModel.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching model
		return defaults;
	}
}
