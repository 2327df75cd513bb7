package print;

import device.InterfaceType;

import java.util.HashMap;
import java.util.Locale;

public final class PrinterSettings
{
	//connection properties
	public InterfaceType cutMode;
	public LineSpacing pageMode;
	public Separator feedMode;
	public PrinterModel model;
	public Locale locale;

	//credentials 
	public String name;
	public String host;
	public String path;
	public String user;
	public String password;

	//printer properties
	public boolean enabled;
	public boolean autoCut;
	public boolean printLogo;
	public boolean printBarcodes;
	public boolean printImages;
	public boolean printFooter;
	public boolean printHeader;

	//formatting properties
	public int charsPerLine;
	public int lineSpacing;
	public int leftMargin;
	public int topMargin;
	public int rightMargin;
	public int bottomMargin;

	//printer tweaks
	public HashMap<ControlCode, byte[]> commands;
	public int pageLength;
	public int timeout;
	public int port;

	/**
	 * Defaults: the USER_DEFINED model, 40 characters per line, port 9100, and all print flags on
	 * except autoCut. commands stays null until it is assigned.
	 */
	public PrinterSettings()
	{
		//fields initialization
		this.cutMode = InterfaceType.NONE;
		this.model = PrinterModel.USER_DEFINED;
		this.pageMode = LineSpacing.SINGLE;
		this.feedMode = Separator.NONE;
		this.charsPerLine = 40;
		this.port = 9100;
		this.enabled = true;
		this.printLogo = true;
		this.printBarcodes = true;
		this.printImages = true;
		this.printFooter = true;
		this.printHeader = true;
	}

	/**
	 * A null commands map means no command is supported.
	 */
	public boolean supportsCommand(ControlCode code)
	{
		//no commands
		if (commands == null)
			return false;

		//check for command availability
		return commands.containsKey(code);
	}
}
