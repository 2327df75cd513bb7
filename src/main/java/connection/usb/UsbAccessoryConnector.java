package connection.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;

/**
 * Opens a USB accessory (a printer acting as USB host) as a channel.
 */
public final class UsbAccessoryConnector {

    private UsbAccessoryConnector() {
    }

    public static ByteChannel open(UsbManager manager, UsbAccessory accessory) throws IOException {
        ParcelFileDescriptor descriptor = manager.openAccessory(accessory);
        if (descriptor == null)
            throw new IOException("Usb accessory could not be opened");
        return new AccessoryChannel(descriptor);
    }

    private static final class AccessoryChannel implements ByteChannel {

        private final ParcelFileDescriptor descriptor;
        private final FileChannel input;
        private final FileChannel output;

        AccessoryChannel(ParcelFileDescriptor descriptor) {
            this.descriptor = descriptor;
            this.input = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            this.output = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            return input.read(dst);
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            return output.write(src);
        }

        @Override
        public boolean isOpen() {
            return output.isOpen();
        }

        @Override
        public void close() throws IOException {
            try {
                output.close();
                input.close();
            } finally {
                descriptor.close();
            }
        }
    }
}
