package print.connection;

import android.content.Context;

import device.InterfaceType;

public final class PrinterFactory {

	/**
	 * Returns null for null settings, a null or NONE interface type, a null printer model, or a
	 * model without a case below. Both POSNET models share FiscalPrinter.
	 */
	public static Printer create(Context context, ConnectionSettings settings) {
		if (settings == null) {
			return null;
		}

		InterfaceType interfaceType = settings.interfaceType;
		if (interfaceType == null || interfaceType == InterfaceType.NONE) {
			return null;
		}

		Printer instance = null;

		PrinterModel printerModel = settings.printerModel;
		if (printerModel == null) {
			return null;
		}

		switch (printerModel) {
			case POSNET:
			case POSNET_ONLINE:
				instance = new FiscalPrinter(context, settings);
				break;
			case NOVITUS:
				instance = new NovitusPrinter(context, settings);
				break;
		}
		return instance;
	}
}
