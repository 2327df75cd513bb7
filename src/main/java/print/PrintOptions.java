package print;

import device.InterfaceType;

/**
 * PDF output settings (the "pdf:" preferences).
 */
public final class PrintOptions
{
	//output
	public InterfaceType interfaceType;

	//e-mail recipients
	public boolean includeCompanyEmail;
	public boolean includeClientEmail;
	public boolean includePayerEmail;
	public boolean includeRecipientEmail;

	//images
	public boolean printScaled;			//merchandise photos
	public int scaledHeight;			//photo height in lines
	public boolean printImages;			//signature

	/**
	 * Defaults: no interface, no recipients and no images.
	 */
	public PrintOptions()
	{
		this.interfaceType = InterfaceType.NONE;
	}
}
