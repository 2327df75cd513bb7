/*
 * Renders a printable job to a text file and a PDF file in the app cache, then hands one of them
 * to an output chosen from the printer or PDF settings: a file viewer, an email app, a raw byte
 * channel to a network, Wi-Fi, Bluetooth or USB printer, or the system print dialog. The
 * constructor loads both settings objects once and fixes the file paths. execute() runs on a
 * worker thread and reports progress through notifyStatus. cancel() interrupts that thread, and
 * cleanup() wakes it when it waits for the user to confirm the next copy.
 */
package print;

import activities.MainActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import bluetooth.BluetoothConnector;
import bluetooth.BluetoothDeviceUtils;
import bluetooth.BluetoothStateReceiver;

import com.mayer.esale3.R;

import device.InterfaceType;
import connection.usb.UsbAccessoryConnector;
import connection.usb.UsbDeviceConnector;
import connection.usb.UsbDeviceFinder;
import connection.usb.UsbPermissionRequester;

import content.AppPreferences;
import content.IntentFactory;

import data.AppDatabase;
import data.Client;
import data.CompanyInfo;
import data.DocumentType;
import data.TransactionDocument;

import net.SocketConnector;
import net.wifi.WifiConnector;
import net.wifi.WifiEnabler;

import print.accounts.PrintableAccountList;
import print.report.BasePrinter;
import print.report.PrinterFactory;

import app.util.DateFormats;
import app.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class PrintTask extends PrintJob {
    private PrinterSettings settings;
    private PrintOptions options;
    private DocumentType commands;
    /**
     * Subfolder "print" of the service cache dir; each task uses the same two file names in it, so
     * the files are overwritten per job.
     */
    private File cacheDir;
    private File textFile;
    private File pdfFile;
    private boolean pdfMode;
    private boolean keepFile;
    /**
     * Volatile so that cancel(), called from another thread, sees the thread that execute() stores
     * here and later clears.
     */
    private volatile Thread workerThread;

    public PrintTask(PrintingService service, Printable job, String header, int jobId, boolean pdf, DocumentType commands, boolean keepFile) {
        super(service, job, header, jobId);
        if (service == null) {
            throw new IllegalArgumentException("Service is null");
        }
        // mkdirs() result is not checked; a failure shows up later when the printer writes the
        // files.
        this.cacheDir = new File(service.getCacheDir(), "print");
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        this.textFile = new File(this.cacheDir, "print.txt");
        this.pdfFile = new File(this.cacheDir, "print.pdf");
        this.pdfMode = pdf;
        this.keepFile = keepFile;
        this.settings = new AppPreferences(service).getPrinterSettings();
        // Command set is looked up from the model stored in the settings, replacing whatever the
        // preferences object held.
        this.settings.commands = PrinterModel.getCommands(service, this.settings.model);
        // A model-specific default charset overrides the user's charset; a null default leaves the
        // stored one in place.
        String defCharset = this.settings.model.getDefaultCharset();
        if (defCharset != null) {
            this.settings.charset = defCharset;
        }
        this.options = new AppPreferences(service).getPdfSettings();
        this.commands = commands;
    }

    @Override
    public void cancel() {
        if (this.workerThread != null) {
            this.workerThread.interrupt();
        }
    }

    @Override
    public void cleanup() {
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void execute() {
        FileInputStream textStream = null;
        FileChannel textChannel = null;
        ByteChannel printChannel = null;
        try {
            // Stored before any work so cancel() can reach this thread from here on.
            this.workerThread = Thread.currentThread();
            notifyStatus(2, null);
            // Both files are produced before any branch runs. With keepFile set, execute() stops
            // after this rendering and sends nothing.
            BasePrinter printer = PrinterFactory.create(this.service, this.job, this.commands);
            printer.setPageHeader(this.state.name);
            printer.setPreferences(this.settings);
            printer.print(this.job, this.textFile, this.pdfFile);
            if (!this.keepFile) {
                // PDF output checks options.interfaceType; text output checks settings.interfaceType.
                // Either set to APPLICATION opens the file in a viewer instead of sending it.
                if ((this.pdfMode && this.options.interfaceType == InterfaceType.APPLICATION) || (!this.pdfMode && this.settings.interfaceType == InterfaceType.APPLICATION)) {
                    File f;
                    notifyStatus(3, null);
                    if (this.pdfMode) {
                        f = this.pdfFile;
                    } else {
                        f = this.textFile;
                    }
                    // The intent is only started when some app can handle it; otherwise nothing
                    // opens, yet status 5 is still reported.
                    Intent intent = IntentFactory.createViewFileIntent(f, this.pdfMode ? "application/pdf" : "text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (IntentFactory.isIntentAvailable(this.service, intent)) {
                        this.service.startActivity(intent);
                    }
                    notifyStatus(5, null);
                } else if (this.pdfMode && this.options.interfaceType == InterfaceType.MAIL) {
                    // Recipients are added in the order company, client, payer, recipient; blank
                    // or whitespace-only addresses are skipped and duplicates are kept.
                    List<String> emails = new ArrayList<>();
                    String subject = "";
                    String text = "";
                    notifyStatus(3, null);
                    // Opens the default database before the address lookups below.
                    AppDatabase db = AppDatabase.getInstance();
                    db.openDefault(this.service);
                    if (this.options.includeCompanyEmail) {
                        CompanyInfo info = db.getCompanyInfo();
                        if (!(info.email == null || info.email.trim().length() == 0)) {
                            emails.add(info.email.trim());
                        }
                    }
                    // For any job that is neither a TransactionDocument nor a
                    // PrintableAccountList, subject and text stay empty and the list holds at most
                    // the company address.
                    if (this.job instanceof TransactionDocument) {
                        if (this.options.includeClientEmail && ((TransactionDocument) this.job).clientId != null) {
                            Client client = db.getClientById(((TransactionDocument) this.job).clientId);
                            if (!(client.email == null || client.email.trim().length() == 0)) {
                                emails.add(client.email.trim());
                            }
                        }
                        if (this.options.includePayerEmail && ((TransactionDocument) this.job).payerId != null) {
                            Client payer = db.getClientById(((TransactionDocument) this.job).payerId);
                            if (!(payer.email == null || payer.email.trim().length() == 0)) {
                                emails.add(payer.email.trim());
                            }
                        }
                        if (this.options.includeRecipientEmail && ((TransactionDocument) this.job).recipientId != null) {
                            Client recip = db.getClientById(((TransactionDocument) this.job).recipientId);
                            if (!(recip.email == null || recip.email.trim().length() == 0)) {
                                emails.add(recip.email.trim());
                            }
                        }
                        String name = ((TransactionDocument) this.job).docType.getName(this.service.getResources());
                        // Subject is the localized document type name, a space and the document
                        // id.
                        subject = name + " " + ((TransactionDocument) this.job).id;
                        text = "W załączniku (plik print.pdf) dokument:<br/><br/>" + subject + "<br/><br/>wydrukowany z aplikacji mobilnej Northwind Mobile";
                    } else if (this.job instanceof PrintableAccountList) {
                        if (this.options.includeClientEmail) {
                            Client client2 = db.getClientByRowId(((PrintableAccountList) this.job).clientRowId);
                            if (!(client2.email == null || client2.email.trim().length() == 0)) {
                                emails.add(client2.email.trim());
                            }
                        }
                        subject = "Lista należności";
                        // The body names the current date and time, formatted as yyyy/MM/dd HH:mm.
                        text = "W załączniku (plik print.pdf) lista należności aktualna na dzień:<br/><br/>" + DateFormats.formatDate(new Date(), "yyyy/MM/dd HH:mm") + "<br/><br/>wydrukowana z aplikacji mobilnej Northwind Mobile";
                    }
                    // The PDF file is passed as the attachment; the text is HTML-style, using br
                    // tags for line breaks.
                    Intent intent2 = IntentFactory.createEmailWithAttachmentIntent((String[]) emails.toArray(new String[0]), null, null, subject, text, this.pdfFile);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    if (IntentFactory.isIntentAvailable(this.service, intent2)) {
                        this.service.startActivity(intent2);
                    }
                    notifyStatus(5, null);
                } else if (!this.pdfMode) {
                    // Last interrupt check before a connection is opened, so a cancel that arrives
                    // during rendering skips the connect.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // A null channel means interfaceType is null or unhandled. It is turned into an
                    // IOException so it reports as a failure.
                    printChannel = openChannel();
                    if (printChannel == null) {
                        throw new IOException("Could not open channel");
                    }
                    textStream = new FileInputStream(this.textFile);
                    textChannel = textStream.getChannel();
                    // Byte count is read once and reused, so each copy sends the same bytes
                    // starting at offset 0.
                    long byteCount = textChannel.size();
                    // delay is the pause in milliseconds before the first copy.
                    if (this.settings.delay > 0) {
                        Thread.sleep(this.settings.delay);
                    }
                    // pagesTotal is the number of copies sent; each pass sends the whole file. For
                    // example, with pagesTotal 2, pageHeight 0 and delayCopy 0, the code sends
                    // copy 1, waits for confirmation with status 4 true, sends copy 2, and then
                    // waits again with status 4 false.
                    for (int i = 0; i < this.state.pagesTotal; i++) {
                        // With delayCopy at zero or below, every copy after the first blocks
                        // until cleanup() calls notify(). An interrupt during wait() cancels the
                        // job.
                        if (this.settings.pageHeight == 0) {
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            } else if (this.settings.delayCopy <= 0 && i != 0) {
                                // wait for the user to confirm the next copy
                                notifyStatus(4, true);
                                synchronized (this) {
                                    wait();
                                }
                            }
                        }
                        notifyStatus(3, null);
                        // textChannel is a FileChannel and therefore interruptible, so cancel()
                        // during this transfer closes it and throws ClosedByInterruptException.
                        textChannel.transferTo(0, byteCount, printChannel);
                        this.state.pagesLeft--;
                        // Pauses only while copies remain. For example, if pagesLeft starts at 3
                        // and delayCopy is 2000, there are two pauses of 2 s each and none after
                        // the last copy.
                        if (this.state.pagesLeft > 0 && this.settings.delayCopy > 0) {
                            Thread.sleep(this.settings.delayCopy);
                        }
                    }
                    // One more wait after the last copy when there is no per-copy delay, so the
                    // job stays open until cleanup() is called.
                    if (this.settings.delayCopy <= 0) {
                        notifyStatus(4, false);
                        synchronized (this) {
                            wait();
                        }
                    }
                    // delayEnd is the pause in milliseconds after the last copy.
                    if (this.settings.delayEnd > 0) {
                        Thread.sleep(this.settings.delayEnd);
                    }
                    notifyStatus(5, null);
                } else {
                    // In PDF mode, any interface type other than APPLICATION or MAIL lands here.
                    printWithSystemDialog();
                    // PrintManager.print() returns before the user finishes the dialog, so this
                    // status follows as soon as the dialog has been shown.
                    notifyStatus(5, null);
                }
            }
        } catch (ClosedByInterruptException | InterruptedException e) {
            notifyStatus(7, null);
        } catch (Exception ex) {
            // All other failures, including the IOExceptions thrown by openChannel(), are printed,
            // written to the file log and reported as status 6 with the exception.
            ex.printStackTrace();
            FileLogger.logError(ex);
            notifyStatus(6, ex);
        } finally {
            // close errors are ignored
            if (printChannel != null) {
                try {
                    printChannel.close();
                } catch (IOException e) {
                }
            }
            // Closing the stream also closes its channel, and closing an already closed channel
            // has no effect, so the order of these two closes does not matter.
            if (textStream != null) {
                try {
                    textStream.close();
                } catch (IOException e) {
                }
            }
            if (textChannel != null) {
                try {
                    textChannel.close();
                } catch (IOException e) {
                }
            }
            // The text file survives only when the printer interface is APPLICATION or keepFile is
            // set; it is checked against settings even in PDF mode.
            if (this.textFile.exists() && this.settings.interfaceType != InterfaceType.APPLICATION && !this.keepFile) {
                this.textFile.delete();
            }
            // The PDF survives only for APPLICATION or SYSTEM, so the system print dialog can
            // still read it in onWrite after execute() returns.
            if (this.pdfFile.exists() && this.options.interfaceType != InterfaceType.APPLICATION && this.options.interfaceType != InterfaceType.SYSTEM) {
                this.pdfFile.delete();
            }
            // Cleared so a later cancel() does not interrupt whatever this thread runs next.
            this.workerThread = null;
        }
    }

    /**
     * Returns null when interfaceType is null or not handled. Connection failures surface as
     * IOException, and interrupts during retry sleeps surface as InterruptedException.
     */
    private ByteChannel openChannel() throws IOException, InterruptedException {
        if (this.settings.interfaceType == null) {
            return null;
        }
        // Each case returns a channel or throws; the retry loops leave only through return or
        // throw, so no case falls through to the next one.
        switch (this.settings.interfaceType) {
            case NETWORK:
                // Host and port come straight from the settings, with no retry.
                return SocketConnector.connect(new InetSocketAddress(this.settings.networkAddress, this.settings.port));
            case WIFI_DIRECT:
                // Fails fast when Wi-Fi cannot be turned on in time.
                if (!new WifiEnabler(this.service).enable(true)) {
                    throw new IOException("WiFi enable timeout");
                }
                // up to three connection attempts
                int tries = 1;
                while (true) {
                    try {
                        return WifiConnector.open(this.service, this.settings.macAddress, this.settings.port);
                    } catch (IOException e) {
                        // Trace: tries starts at 1, and failures raise it to 2 and 3 with a 5 s
                        // sleep after each, so the third failure pushes it to 4 and rethrows that
                        // last exception. That makes three attempts and up to 10 s of sleeping.
                        if (++tries > 3) {
                            throw e;
                        }
                        Thread.sleep(5000);
                    }
                }
            case BLUETOOTH:
                if (Build.VERSION.SDK_INT >= 31) {
                    // On API 31 and above the BLUETOOTH_CONNECT runtime permission is needed; a
                    // result other than 0 (PERMISSION_GRANTED) aborts with a message that includes
                    // a localized hint.
                    if (android.support.v4.content.PermissionChecker.checkSelfPermission(this.service, "android.permission.BLUETOOTH_CONNECT") != 0) {
                        throw new IOException("No bluetooth permissions\n\n" + this.service.getString(R.string.toast_no_permission_printer_bluetooth));
                    }
                }
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                if (ba == null) {
                    throw new IOException("Bluetooth not supported");
                }
                BluetoothStateReceiver btReceiver = new BluetoothStateReceiver(this.service, ba);
                if (!btReceiver.setBluetoothEnabled(true)) {
                    throw new IOException("Bluetooth enable timeout");
                }
                // An ongoing device discovery slows Bluetooth connections, so it is stopped before
                // connecting.
                ba.cancelDiscovery();
                // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
                // execute() reports as a failure.
                BluetoothDevice device = ba.getRemoteDevice(this.settings.address);
                // up to three connection attempts
                int tries3 = 1;
                while (true) {
                    try {
                        // Socket options (secure or not, channel) come from the settings and use
                        // the serial port profile UUID; the retry rule matches the Wi-Fi case:
                        // three attempts, 5 s apart.
                        return BluetoothConnector.connect(BluetoothDeviceUtils.createSocket(device, this.settings.secure, this.settings.channel, BluetoothDeviceUtils.SPP_UUID));
                    } catch (IOException e2) {
                        if (++tries3 > 3) {
                            throw e2;
                        }
                        Thread.sleep(5000);
                    }
                }
            case USB:
                UsbManager usbManager = (UsbManager) this.service.getSystemService(Context.USB_SERVICE);
                if (usbManager == null) {
                    throw new IOException("Usb service not available");
                } else if (this.settings.usbInterface > -1) {
                    UsbDevice device2 = UsbDeviceFinder.find(usbManager, -1);
                    if (device2 == null) {
                        throw new IOException("Usb device not found");
                    } else if (new UsbPermissionRequester(this.service, usbManager).request(device2)) {
                        return UsbDeviceConnector.open(usbManager, device2, this.settings.usbInterface);
                    } else {
                        throw new IOException("Usb permission denied");
                    }
                } else {
                    UsbAccessory[] accessories = usbManager.getAccessoryList();
                    if (accessories == null || accessories.length == 0) {
                        throw new IOException("Usb accessory not found");
                    }
                    // Only the first attached accessory is used.
                    UsbAccessory accessory = accessories[0];
                    // The requester's boolean result decides whether the connection is opened; a
                    // denial becomes an IOException.
                    if (new UsbPermissionRequester(this.service, usbManager).request(accessory)) {
                        return UsbAccessoryConnector.open(usbManager, accessory);
                    } else {
                        throw new IOException("Usb permission denied");
                    }
                }
            default:
                return null;
        }
    }

    private void printWithSystemDialog() {
        ((PrintManager) MainActivity.getInstance().getBaseContext().getSystemService(Context.PRINT_SERVICE)).print(this.service.getString(R.string.app_name) + " Document", new PrintDocumentAdapter() {
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                } else {
                    // Reports one document with content type 0 (CONTENT_TYPE_DOCUMENT) and no page
                    // count; the true flag tells the framework the layout changed.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder("Name of file").setContentType(0).build(), true);
                }
            }

            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(PrintTask.this.pdfFile);
                    out = new FileOutputStream(destination.getFileDescriptor());
                    byte[] buf = new byte[1024];
                    while (true) {
                        int bytesRead = in.read(buf);
                        // read() returns -1 at end of file, which ends the loop.
                        if (bytesRead <= 0) {
                            break;
                        }
                        out.write(buf, 0, bytesRead);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (FileNotFoundException ee) {
                    ee.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed here whether the copy succeeded or not; a close
                    // error is only printed.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }, null);
    }

}
