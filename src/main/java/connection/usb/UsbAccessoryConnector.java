/*
 * Opens a USB accessory through UsbManager and turns the single file descriptor it returns into
 * one channel. Reads go through an input stream's channel and writes through an output stream's
 * channel, both on that descriptor.
 */
package connection.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ByteChannel;

import connection.DuplexChannel;

/**
 * Opens a USB accessory (a printer acting as USB host) as a channel.
 */
public final class UsbAccessoryConnector {

    private UsbAccessoryConnector() {
    }

    public static ByteChannel open(UsbManager manager, UsbAccessory accessory) throws IOException {
        ParcelFileDescriptor descriptor = manager.openAccessory(accessory);
        // openAccessory gives null when the accessory cannot be opened, and that is reported as an
        // IOException like the other open failures.
        if (descriptor == null)
            throw new IOException("Usb accessory could not be opened");
        // Both streams share the one descriptor, and the descriptor itself is handed over with the
        // two channels.
        return new DuplexChannel(descriptor, new FileInputStream(descriptor.getFileDescriptor()).getChannel(),
                new FileOutputStream(descriptor.getFileDescriptor()).getChannel());
    }
}
