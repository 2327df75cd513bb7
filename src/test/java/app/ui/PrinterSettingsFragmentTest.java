/*
 * Tests the printer settings screen in three ways. In the first, a local NetworkPrinter receives
 * the test page sent from the menu. In the second, a Bluetooth discovery finds a device, pairs
 * with it and stores it. In the third, a USB pick is refused. The network test keeps its printer
 * in a field so that tearDown can close it. The Bluetooth test fakes the radio with Robolectric
 * shadows and sends the system broadcasts the app listens for.
 */
package app.ui;

import static app.ui.SettingsScreens.pick;
import static app.ui.SettingsScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screen.waitFor;
import static testing.TestSupport.context;
import static testing.TestSupport.idle;
import static testing.TestSupport.preferences;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import content.AppPreferences;
import dialogs.DeviceDiscoveryDialog;
import print.PrintingService;
import printer.NetworkPrinter;
import testing.Screen;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsFragmentTest {

    /**
     * Set only by the network test; tearDown closes it whenever it was set, so a failed assertion
     * still releases it.
     */
    private NetworkPrinter printer;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null)
            printer.close();
    }

    /** Settings → Printer: network address and port typed in, then the menu's test page is printed. */
    @Test
    public void testPageReachesTheNetworkPrinterSetOnTheScreen() throws Exception {
        // This printer's own host and port are typed into the screen, so the printing connects to
        // this object.
        printer = new NetworkPrinter();
        PrinterSettingsFragment screen = SettingsScreens.open(R.id.menu_item_printers);
        pick(screen, "printer:interface", 2); // Network (TCP/IP)
        type(screen, "printer:network-address", printer.getHost());
        type(screen, "printer:port", Integer.toString(printer.getPort()));
        type(screen, "printer:delay-copy", "1");
        // With the network interface chosen, the port field is visible and the Bluetooth
        // add-device entry is hidden.
        assertTrue(screen.findPreference("printer:port").isVisible());
        assertFalse(screen.findPreference("printer:device-add").isVisible());

        shadowOf(screen.getActivity()).clickMenuItem(R.id.menu_item_test_page);
        idle();

        // The menu action only starts PrintingService, and Robolectric records the start instead
        // of running it. The test therefore takes the intent and builds the service from it.
        Intent print = shadowOf(context()).getNextStartedService();
        assertEquals(PrintingService.class.getName(), print.getComponent().getClassName());
        ServiceController<PrintingService> service = Robolectric.buildService(PrintingService.class, print).create();
        // startCommand is called with flags 0 and start id 1. The page is then awaited by polling
        // waitFor until the printer has recorded a job, instead of being read at once.
        service.startCommand(0, 1);
        waitFor(() -> printer.getLastJob() != null);
        // The job is decoded as US-ASCII, and the two sequences are checked as substrings of the
        // page.
        String page = printer.getLastText(StandardCharsets.US_ASCII);
        assertTrue(page, page.contains("123456789|123456789|"));
        assertTrue(page, page.contains("abcdefghijklmnopqrstuvwxyz"));
        service.destroy();
    }

    /** Bluetooth: "Add a device" runs a discovery; the device tapped is paired and becomes the printer. */
    @Test
    public void deviceFoundByDiscoveryIsPairedAndStored() {
        // Granted in advance, so any permission check along the discovery and pairing path finds
        // them held.
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = shadowOf(adapter);
        radio.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("MPT-II");
        // setCreatedBond(true) makes a createBond call on this device report success. The bond
        // itself completes only with the broadcast sent later.
        shadowOf(device).setCreatedBond(true);

        PrinterSettingsFragment screen = SettingsScreens.open(R.id.menu_item_printers);
        pick(screen, "printer:interface", 1); // Bluetooth
        screen.findPreference("printer:device-add").performClick();
        // The click adds the dialog through the child fragment manager; executing pending
        // transactions lets findFragmentByTag find it straight away.
        screen.getChildFragmentManager().executePendingTransactions();
        idle();
        DeviceDiscoveryDialog discovery = (DeviceDiscoveryDialog) screen.getChildFragmentManager()
                .findFragmentByTag("dialog:deviceDiscovery");
        // Discovery running shows that opening the dialog started a scan.
        assertTrue(adapter.isDiscovering());

        // The radio reports the device it found.
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "MPT-II"));
        idle();
        ListView list = discovery.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("MPT-II (00:11:22:33:44:55)", Screen.text(list).trim());
        // Tapping the row stops discovery, as the next assertion checks.
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(adapter.isDiscovering());

        // The pairing ends.
        radio.setBondedDevices(Collections.singleton(device));
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();

        // The address is stored once the bond state changes to BOND_BONDED.
        assertEquals("00:11:22:33:44:55", new AppPreferences(context()).getPrinterSettings().address);
        assertTrue(screen.findPreference("printer:device-remove").isEnabled());
    }

    /** An interface this device lacks (no USB host) is refused with a message; the stored one stays. */
    @Test
    public void interfaceTheDeviceLacksIsRefused() {
        PrinterSettingsFragment screen = SettingsScreens.open(R.id.menu_item_printers);
        // Position 4 is USB, which this test device does not offer.
        pick(screen, "printer:interface", 4); // USB

        // The stored interface stays NONE, so the refused choice is never written.
        assertEquals("NONE", preferences().getString("printer:interface", null));
        assertFalse(screen.findPreference("printer:usb-interface").isVisible());
        // The trailing newline means the message must end a line of the screen's visible text.
        assertTrue(Screen.text(screen.getView().getRootView()).contains(
                context().getString(R.string.toast_device_interface_unavailable) + "\n"));
    }
}
