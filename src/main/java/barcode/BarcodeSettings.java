package barcode;

import device.InterfaceType;

import java.util.EnumSet;

/**
 * Barcode scanner settings (the "barcode:" preferences).
 */
public final class BarcodeSettings
{
	//device
	public InterfaceType interfaceType;
	public BarcodeModel model;

	//keyboard scanners
	public int prefix;					//key code starting a scan
	public int suffix;					//key code ending a scan
	public int timeout;					//ms

	//behaviour
	public ActionType action;
	public ScanMode scanMode;
	public boolean inverseScan;
	public boolean sound;
	public boolean vibrate;
	public boolean test;

	//decoded formats
	public final EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
}
