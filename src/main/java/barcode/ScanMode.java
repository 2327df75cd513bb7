package barcode;

public enum ScanMode
{
	SINGLE,					//the scanner closes after a scan
	CONSTANT;				//the scanner stays open for the next scan

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static ScanMode parse(String value, ScanMode defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return ScanMode.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching mode
		return defaults;
	}
}
