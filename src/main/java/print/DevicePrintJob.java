package print;

import content.AppPreferences;
import content.ProfileConfig;
import data.DocumentItem;
import data.Report;
import data.TransactionDocument;
import print.connection.Printer;
import print.connection.PrinterFactory;
import print.fiscal.FiscalProtocol;
import print.fiscal.FiscalSettings;
import app.util.DateFormats;
import app.util.FileLogger;

import encoding.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runs one job on the device. execute() picks the cached text file first, then a transaction
 * document, then a report, and otherwise prints a test page.
 */
final class DevicePrintJob extends PrintJob
{
	/**
	 * Volatile because cancel() runs on another thread and interrupts whichever thread is
	 * printing. It is null when no job is running.
	 */
	private volatile Thread     worker;
	private Printer             printer;
	private boolean             useCache;
	private File                textFile;
	private File                cacheDir;
	private String              charset;

	//custom print job constructor
	public DevicePrintJob(PrintingService service, Printable job, int count, boolean cached)
	{
		super(service, job, null, count);

		AppPreferences prefs = new AppPreferences(service);
		FiscalSettings settings = prefs.getFiscalSettings();
		printer = PrinterFactory.create(service, settings);

		ProfileConfig profile = new ProfileConfig(service);
		// The cached path needs three things: the caller asked for it, the device model is
		// POSNET_ONLINE, and the profile enables super forms.
		boolean enabled = cached &&
			settings.protocol == FiscalProtocol.POSNET_ONLINE &&
            profile.isUsePosnetSuperForm();

		useCache = enabled;

		// The cached text was written in the main printer's charset.
		PrinterSettings textSettings = prefs.getPrinterSettings();
		charset = textSettings.model.getDefaultCharset() != null ? textSettings.model.getDefaultCharset() : textSettings.charset;

		// If the cache directory is missing, the job falls back to printing the job object
		// directly.
		if (enabled)
		{
			textFile = null;
			cacheDir = new File(service.getCacheDir(), "print");

			//check if cache directory is present
			if (!cacheDir.exists())
				useCache = false;
		}
	}

	private void printDocument(TransactionDocument document, int autoCut)
	{
		if (printer == null)
			return;
		if (document == null)
			return;

		try
		{
			Date devciceDate;

			//setup references
			worker = Thread.currentThread();

			//report job start
			notifyStatus(2, null);

			//connect to device
			if (!printer.connect()) 
				throw new IOException("Connection failure");

			printer.printFooter();

			//check device time for set/read functions
			devciceDate = printer.currentDate();
			
			if (devciceDate == null)
				throw new IOException("Could not read device date");

			// Both times are compared as local calendar days. A device clock on another day stops
			// the print before anything is printed.
			if (!DateFormats.formatDate(devciceDate, "yyyy-MM-dd").equals(DateFormats.formatDate(document.createdDate, "yyyy-MM-dd")))
				throw new IllegalStateException("Date mismatch");

			//start printing
			notifyStatus(3, null);

			//print document contents
			switch (document.docType)
			{
				// Document types not listed here print nothing but still report status 5.
				case FK:
				case PR:

					//process items
					ArrayList<DocumentItem> lines = document.getLines();
					// Null or empty lines never start a transaction, and the job still reports as
					// finished.
					if (lines != null && !lines.isEmpty())
					{
						//start transaction
						if (!printer.printItem(document, autoCut))
							throw new IOException("Error while starting transaction");

						for (DocumentItem e : lines)
						{
							//check for stop flag
							if (Thread.interrupted())
								throw new InterruptedException();

							if (!printer.printReceipt(e))
								throw new IOException("Error while adding item: " + e.name);
						}

						//close receipt
						if (!printer.newLine())
							throw new IOException("Error while ending transaction");
					}

					//finished printing transaction
					break;

				case WO:
				case PO:

					//process packages
					ArrayList<DocumentItem> items = document.getLines();
					if (items != null && !items.isEmpty())
					{
						//start transaction
						if (!printer.printItem(document, autoCut))
							throw new IOException("Error while starting transaction");

						for (DocumentItem e : items)
						{
							//check for stop flag
							if (Thread.interrupted())
								throw new InterruptedException();

							if (!printer.printDocumentHeader(e))
								throw new IOException("Error while adding container: " + e.name);
						}

						//close receipt
						if (!printer.newLine())
							throw new IOException("Error while ending transaction");
					}

					//finished printing transaction
					break;

				case KP:
				case KPS:

					//set cash receipt value
					if (!printer.printAmount(document.cashAmount))
						throw new IOException("Error while setting cash value");

					break;

				case KW:
				case KWS:

					//set cash payment value
					if (!printer.printAmount(-document.cashAmount))
						throw new IOException("Error while setting cash value");

					break;
			}

			//report job finished
			notifyStatus(5, null);
		}
		catch (InterruptedException ex)
		{
			//cut paper on stop
			try { if (printer.cutPaper()) printer.printFooter(); }
			catch (IOException ex1) {}

			//print cancelled
			notifyStatus(7, null);
		}
		catch (Exception e)
		{
			// Best effort only: the paper is cut and the footer printed, and any error from these
			// calls is ignored so the failure status is still reported.
			e.printStackTrace();
			FileLogger.logError(e);

			//cut paper on stop
			try { if (printer.cutPaper()) printer.printFooter(); }
			catch (IOException ex) {}

			//report failure
			notifyStatus(6, e);
		}
		finally
		{
			// Runs even when connect failed. Clearing worker stops a later cancel from
			// interrupting this thread after the job has ended.
			printer.disconnect();
			worker = null;
		}
	}

	/**
	 * Prints the cached text file autoCut times, each copy as one form. A missing file returns
	 * without reporting any status.
	 */
	private void printTextFile(int autoCut)
	{
		if (printer == null)
			return;

		textFile =  new File(cacheDir, "print.txt");
		if (!textFile.exists())
			return;

		try
		{
			String line;

			//prepare reader file
			FileInputStream input = new FileInputStream(textFile);
			InputStreamReader inputStream = new InputStreamReader(input, Charsets.forName(charset));
			BufferedReader bufferedReader = new BufferedReader(inputStream);

			//setup references
			worker = Thread.currentThread();

			//report job start
			notifyStatus(2, null);

			//connect to device
			if (!printer.connect())
				throw new IOException("Connection failure");

			//start printing
			notifyStatus(3, null);

			printer.printFooter();

			// With autoCut at zero or below, nothing is printed, yet the job reports as finished.
			for (int i = 1; i <= autoCut; ++i)
			{
				//begin page
				if (!printer.printHeader())
					throw new IOException("Error while starting form");

				//print page contents
				while ((line = bufferedReader.readLine()) != null)
					printer.printLine(line);

				//jump to start of file
				input.getChannel().position(0);

				//create new reader
				inputStream = new InputStreamReader(input, Charsets.forName(charset));
				// The old reader still holds buffered data from the previous pass. A new reader
				// over the rewound stream starts the next copy from the first line.
				bufferedReader = new BufferedReader(inputStream);

				//end page
				if (!printer.feedPaper())
					throw new IOException("Error while ending form");
			}

			//report job finished
			notifyStatus(5, null);
		}
		catch (InterruptedException ex)
		{
			//print cancelled
			notifyStatus(7, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FileLogger.logError(e);

			//report failure
			notifyStatus(6, e);
		}
		finally
		{
			printer.disconnect();
			worker = null;
		}
	}

	/**
	 * Prints the device report for the period between the report's dates. A null report returns
	 * without any status.
	 */
	private void printReceipt(Report report)
	{
		if (printer == null)
			return;
		if (report == null)
			return;

		try
		{
			//setup references
			worker = Thread.currentThread();

			//report job start
			notifyStatus(2, null);

			//connect to device
			if (!printer.connect())
				throw new IOException("Connection failure");

			//start printing
			notifyStatus(3, null);

			//print report for the given period
			printer.printFooter();
			printer.printPeriod(report.getStartDate(), report.getEndDate());

			//report job finished
			notifyStatus(5, null);
		}
		catch (InterruptedException ex)
		{
			//print cancelled
			notifyStatus(7, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FileLogger.logError(e);

			//report failure
			notifyStatus(6, e);
		}
		finally
		{
			printer.disconnect();
			worker = null;
		}
	}

	/**
	 * The ruler line is 40 characters with a bar every tenth column, so it shows the line width.
	 * The two alphabet lines include Polish letters to check the character encoding.
	 */
	private void printTestPage()
	{
		if (printer == null)
			return;

		try
		{
			//setup references
			worker = Thread.currentThread();

			//report job start
			notifyStatus(2, null);

			//connect to device
			if (!printer.connect())
				throw new IOException("Connection failure");

			//start printing
			notifyStatus(3, null);

			printer.printFooter();

			if (!printer.printHeader())
				throw new IOException("Error while starting form");

			printer.printText("STRONA TESTOWA", 40);
			printer.printLine(null);
			printer.printLine("123456789|123456789|123456789|123456789|");
			printer.printLine("abcdefghijklmnopqrstuvwxyz ąćęłńóśżź");
			printer.printLine("ABCDEFGHIJKLMNOPQRSTUVWXYZ ĄĆĘŁŃÓŚŻŹ");
			printer.printLine("~@#$%^&*?!+-=_|.,:;<>(){}[]/\\`'\"");
			printer.printLine(null);

			if (!printer.feedPaper())
				throw new IOException("Error while ending form");

			//report job finished
			notifyStatus(5, null);
		}
		catch (InterruptedException ex)
		{
			//print cancelled
			notifyStatus(7, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FileLogger.logError(e);

			//report failure
			notifyStatus(6, e);
		}
		finally
		{
			printer.disconnect();
			worker = null;
		}
	}

	/**
	 * Does nothing when no job is running. Otherwise it only sets the interrupt flag, which the
	 * job checks at its own points.
	 */
	@Override
	public void cancel()
	{
		if (worker != null)
			worker.interrupt();
	}

	/**
	 * pagesTotal is the copy count from the constructor. It is passed as the autoCut argument.
	 */
	@Override
	public void execute()
	{
		//decide which action to print
		if (useCache)
			printTextFile(state.pagesTotal);
		else if (job instanceof TransactionDocument)
			printDocument((TransactionDocument) job, state.pagesTotal);
		else if (job instanceof Report)
			printReceipt((Report) job);
		else printTestPage();
	}

	@Override
	public void cleanup() {}
}
