package print;

import device.InterfaceType;

import java.util.HashMap;
import java.util.Locale;

public final class PrinterSettings
{
	//connection properties
	public InterfaceType interfaceType;
	public LineSpacing lineSpacing;
	public Separator separator;
	public PrinterModel model;
	public Locale language;

	//credentials 
	public String address;
	public String footer;
	public String charset;
	public String macAddress;
	public String networkAddress;

	//printer properties
	public boolean discounts;
	public boolean secure;
	public boolean totalizers;
	public boolean linkedDocuments;
	public boolean comments;
	public boolean payments;
	public boolean prices;

	//formatting properties
	public int pageWidth;
	public int channel;
	public int delay;
	public int delayEnd;
	public int delayCopy;
	public int pageHeight;

	//printer tweaks
	public HashMap<ControlCode, byte[]> commands;
	public int usbInterface;
	public int pageFeed;
	public int port;

	/**
	 * Defaults: the USER_DEFINED model, 40 characters per line, port 9100, and all print flags on.
	 * The Bluetooth connection is not secure. commands stays null until it is assigned.
	 */
	public PrinterSettings()
	{
		//fields initialization
		this.interfaceType = InterfaceType.NONE;
		this.model = PrinterModel.USER_DEFINED;
		this.lineSpacing = LineSpacing.SINGLE;
		this.separator = Separator.NONE;
		this.pageWidth = 40;
		this.port = 9100;
		this.discounts = true;
		this.totalizers = true;
		this.linkedDocuments = true;
		this.comments = true;
		this.payments = true;
		this.prices = true;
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
