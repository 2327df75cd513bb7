package barcode;

/**
 * What a successful scan does with the item found.
 */
public enum ActionType
{
	OPEN,					//open the item for editing
	STORE;					//store the item at once

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static ActionType parse(String value, ActionType defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return ActionType.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching action
		return defaults;
	}
}
