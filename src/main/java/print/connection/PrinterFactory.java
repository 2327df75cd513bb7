/*
 * Builds the fiscal printer for the given settings. It returns null when the settings, the
 * interface type or the protocol is missing, or when the interface is NONE. Otherwise it sets the
 * shared comment option and picks the printer class by protocol.
 */
package print.connection;

import android.content.Context;

import content.AppPreferences;

import device.InterfaceType;

import print.fiscal.FiscalProtocol;
import print.fiscal.FiscalSettings;

public final class PrinterFactory {

	public static Printer create(Context context, FiscalSettings settings) {
		if (settings == null) {
			return null;
		}

		InterfaceType interfaceType = settings.interfaceType;
		if (interfaceType == null || interfaceType == InterfaceType.NONE) {
			return null;
		}

		Printer instance = null;

		FiscalProtocol printerModel = settings.protocol;
		if (printerModel == null) {
			return null;
		}

		// Document comments go onto fiscal invoices as on the main printer's printouts.
		PrintOptions.printComment = new AppPreferences(context).getPrinterSettings().comments;

		// Both POSNET variants share one class. Any protocol not listed here leaves instance null,
		// so callers must handle a null result.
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
