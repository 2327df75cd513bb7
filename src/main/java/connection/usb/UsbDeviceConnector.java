/*
 * Opens one interface of a USB device as a ByteChannel over its bulk endpoints. open checks the
 * index, picks the first bulk OUT and first bulk IN endpoint, opens the device and claims the
 * interface, then passes connection, interface and endpoints to BulkChannel. BulkChannel moves
 * data by bulk transfers and, on close, releases the interface before closing the connection. An
 * OUT endpoint is required, while the IN endpoint may be absent.
 */
package connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * Opens an interface of a USB device as a channel over its bulk endpoints.
 */
public final class UsbDeviceConnector {

    /**
     * Timeout in milliseconds for every bulk transfer, reads and writes alike.
     */
    private static final int TIMEOUT = 5000;

    private UsbDeviceConnector() {
    }

    public static ByteChannel open(UsbManager manager, UsbDevice device, int interfaceIndex) throws IOException {
        if (interfaceIndex < 0 || interfaceIndex >= device.getInterfaceCount())
            throw new IOException("Usb interface not found: " + interfaceIndex);

        UsbInterface usbInterface = device.getInterface(interfaceIndex);
        UsbEndpoint output = null;
        UsbEndpoint input = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            // Only the first bulk endpoint of each direction is kept, e.g. endpoints [bulk IN,
            // interrupt IN, bulk OUT, bulk OUT] give input at index 0 and output at index 2.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && output == null)
                output = endpoint;
            else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && input == null)
                input = endpoint;
        }
        // A missing IN endpoint is allowed and makes read report end of stream, but without OUT
        // nothing can be sent.
        if (output == null)
            throw new IOException("Usb output endpoint not found");

        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null)
            throw new IOException("Usb device could not be opened");
        // Passing true forces the claim by detaching any kernel driver. When the claim fails, the
        // connection opened just above is closed before throwing.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            throw new IOException("Usb interface could not be claimed");
        }
        return new BulkChannel(connection, usbInterface, output, input);
    }

    private static final class BulkChannel implements ByteChannel {

        private final UsbDeviceConnection connection;
        private final UsbInterface usbInterface;
        private final UsbEndpoint output;
        private final UsbEndpoint input;
        private boolean open = true;

        BulkChannel(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint output, UsbEndpoint input) {
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.output = output;
            this.input = input;
        }

        /**
         * Without an input endpoint the channel reads as ended.
         */
        @Override
        public int read(ByteBuffer dst) throws IOException {
            if (input == null)
                return -1;
            // One transfer reads at most one packet and never more than dst has room for, e.g. 100
            // bytes free with 64-byte packets reads at most 64.
            byte[] buffer = new byte[Math.min(dst.remaining(), input.getMaxPacketSize())];
            int count = connection.bulkTransfer(input, buffer, buffer.length, TIMEOUT);
            if (count < 0)
                throw new IOException("Usb read failed");
            dst.put(buffer, 0, count);
            return count;
        }

        /**
         * Writes in packets of at most 16 KB, the limit of one bulk transfer on older systems.
         */
        @Override
        public int write(ByteBuffer src) throws IOException {
            int total = 0;
            // The buffer is sized to the smaller of the data and 16384 and reused for each chunk,
            // e.g. 40000 bytes go as 16384, 16384 and 7232. Empty input skips the loop and returns
            // 0.
            byte[] buffer = new byte[Math.min(src.remaining(), 16384)];
            while (src.hasRemaining()) {
                int length = Math.min(src.remaining(), buffer.length);
                src.get(buffer, 0, length);
                int count = connection.bulkTransfer(output, buffer, length, TIMEOUT);
                if (count < 0)
                    throw new IOException("Usb write failed");
                // total is the sum of the counts bulkTransfer reports for each chunk.
                total += count;
            }
            return total;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void close() {
            // A second close returns here, so the interface is released and the connection closed
            // only once.
            if (!open)
                return;
            open = false;
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
