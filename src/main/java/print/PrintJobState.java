package print;

/**
 * Progress of a print job: its name, the number of copies ordered and still to print, and the last
 * reported status (the STATE values of PrintingService's broadcasts).
 */
public final class PrintJobState
{
	public String name;
	public int pagesTotal;
	public int pagesLeft;
	public int status;
}
