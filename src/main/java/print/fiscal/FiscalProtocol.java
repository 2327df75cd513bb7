package print.fiscal;

/**
 * The command protocol of the fiscal printer.
 */
public enum FiscalProtocol
{
	NOVITUS,
	POSNET,
	POSNET_ONLINE;

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static FiscalProtocol parse(String value, FiscalProtocol defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return FiscalProtocol.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching protocol
		return defaults;
	}
}
