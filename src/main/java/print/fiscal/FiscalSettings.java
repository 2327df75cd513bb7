package print.fiscal;

import device.InterfaceType;

/**
 * Fiscal printer connection settings (the "fiscal:" preferences).
 */
public final class FiscalSettings
{
	public InterfaceType interfaceType;

	//bluetooth
	public String address;
	public int channel;
	public boolean secure;

	//network
	public String networkAddress;
	public int port;

	//device
	public FiscalProtocol protocol;
	public String charset;

	public FiscalSettings()
	{
		this.interfaceType = InterfaceType.NONE;
		this.secure = true;
		this.protocol = FiscalProtocol.NOVITUS;
	}
}
