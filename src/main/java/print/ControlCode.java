package print;

import java.util.Locale;

/**
 * Printer commands. Their bytes come from the model's table in res/xml/printers.xml (keyed by the
 * constant name) or, for USER_DEFINED, from the preferences as hex (keyed by getPreferenceKey).
 */
public enum ControlCode
{
	CTRL_INIT,				//printer initialization
	CTRL_DEINIT,			//printer deinitialization
	INTERLINE_SINGLE,
	INTERLINE_DOUBLE,
	STYLE_BOLD,
	STYLE_BOLD_END,
	STYLE_CONDENSED,
	STYLE_CONDENSED_END,
	STYLE_WIDE,
	STYLE_WIDE_END;

	/**
	 * The command that undoes this one: a style's end for the style and back, single for double
	 * interline and back, deinitialization for initialization and back.
	 */
	public ControlCode getInverse()
	{
		switch (this)
		{
			case CTRL_INIT:				return CTRL_DEINIT;
			case CTRL_DEINIT:			return CTRL_INIT;
			case INTERLINE_SINGLE:		return INTERLINE_DOUBLE;
			case INTERLINE_DOUBLE:		return INTERLINE_SINGLE;
			case STYLE_BOLD:			return STYLE_BOLD_END;
			case STYLE_BOLD_END:		return STYLE_BOLD;
			case STYLE_CONDENSED:		return STYLE_CONDENSED_END;
			case STYLE_CONDENSED_END:	return STYLE_CONDENSED;
			case STYLE_WIDE:			return STYLE_WIDE_END;
			case STYLE_WIDE_END:		return STYLE_WIDE;
		}

		throw new IllegalArgumentException("Unsupported code: " + this);
	}

	/**
	 * Initialization and deinitialization frame a whole printout. They are not text styles.
	 */
	public boolean isControlCommand()
	{
		return this == CTRL_INIT || this == CTRL_DEINIT;
	}

	/**
	 * "printer:" plus the lowercased name with dashes, e.g. "printer:style-bold-end".
	 */
	public String getPreferenceKey()
	{
		return "printer:" + name().toLowerCase(Locale.US).replace('_', '-');
	}
}
