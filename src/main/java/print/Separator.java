package print;

/**
 * What follows each table row of a printout.
 */
public enum Separator
{
	NONE,					//rows follow each other
	LINE,					//a separator line
	EMPTY;					//an empty line

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static Separator parse(String value, Separator defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return Separator.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching separator
		return defaults;
	}
}
