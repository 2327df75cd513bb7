package print;

public enum LineSpacing
{
	SINGLE,					//default interline
	DOUBLE;					//double interline

	/**
	 * A null, empty or unknown name returns defaults.
	 */
	public static LineSpacing parse(String value, LineSpacing defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return LineSpacing.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching spacing
		return defaults;
	}
}
