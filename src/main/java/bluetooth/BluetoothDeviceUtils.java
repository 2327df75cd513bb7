package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * RFCOMM sockets to printers and removal of pairings.
 */
@SuppressLint("MissingPermission")
public final class BluetoothDeviceUtils {

    /**
     * The Serial Port Profile service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDeviceUtils() {
    }

    /**
     * A channel above 0 opens that RFCOMM channel directly (through the hidden createRfcommSocket
     * methods); otherwise the channel of the given service is looked up by SDP.
     */
    public static BluetoothSocket createSocket(BluetoothDevice device, boolean secure, int channel, UUID uuid) throws IOException {
        if (device == null)
            throw new IOException("No device");

        if (channel > 0) {
            try {
                Method method = device.getClass().getMethod(secure ? "createRfcommSocket" : "createInsecureRfcommSocket", int.class);
                return (BluetoothSocket) method.invoke(device, channel);
            } catch (Exception e) {
                throw new IOException("Could not create socket on channel " + channel, e);
            }
        }

        return secure ? device.createRfcommSocketToServiceRecord(uuid)
                : device.createInsecureRfcommSocketToServiceRecord(uuid);
    }

    /**
     * Removes the pairing with the device (the hidden BluetoothDevice.removeBond). Returns false
     * when the removal could not be started.
     */
    public static boolean removeBond(BluetoothDevice device) {
        if (device == null)
            return false;

        try {
            Method method = device.getClass().getMethod("removeBond");
            Object result = method.invoke(device);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            return false;
        }
    }
}
