package print.connection;

/**
 * Options of fiscal printouts, set by PrinterFactory when it creates a printer.
 */
final class PrintOptions {

	/**
	 * Document comments are printed on fiscal invoices.
	 */
	static boolean printComment;

	private PrintOptions() {
	}
}
