/*
 * Runs the printer settings screen. It loads preferences from an XML resource into a named store,
 * shows only the rows that belong to the chosen connection interface, and fills page and charset
 * values from the chosen printer model. Clicks on the device rows open discovery, picker or
 * confirm dialogs as child fragments. configureDialog sets those dialogs up by tag, and
 * onListItemClick and onDialogClosed act on their results, again by tag. Bluetooth pairing is
 * asynchronous: the chosen device is kept in bondingDevice and saved across recreation, and the
 * bond-state receiver, registered from onResume to onPause, reports back through
 * onBondStateChanged, which stores the address once bonding succeeds.
 */
package app.ui;

import activities.FragmentHostActivity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import bluetooth.BluetoothDeviceItem;
import bluetooth.BluetoothDeviceUtils;
import device.InterfaceType;
import content.IntentFactory;
import dialogs.ConfirmDialog;
import dialogs.DeviceDiscoveryDialog;
import dialogs.DevicePickerFragment;
import dialogs.DialogResultListener;
import preference.BasePreferenceFragment;
import preference.BluetoothDevicePreference;
import preference.IntegerListPreference;
import preference.IntegerPreference;
import preference.StringListPreference;
import preference.StringPreference;
import print.PrintingFragment;
import print.PrintType;
import print.PrinterModel;
import print.PrintingService;
import app.util.FileLogger;

/**
 * Serves as the change listener for three preferences and as the result listener for every dialog
 * it configures, so both kinds of callback dispatch on a preference key or a dialog tag.
 */
public final class PrinterSettingsFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener, DialogResultListener {
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     * Location gates device discovery, and Bluetooth gates the initial preference load on newer
     * platforms.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION = 1;
    private static final int REQUEST_PERMISSIONS_BLUETOOTH = 2;

    /**
     * Keys must match the entries in the preferences XML resource. onCreatePreferences casts each
     * lookup to a specific preference type, so an entry of another type fails there with a
     * ClassCastException.
     */
    private static final String KEY_INTERFACE = "printer:interface";
    private static final String KEY_PRINTER_MODEL = "printer:model";
    private static final String KEY_DEVICE_ADD = "printer:device-add";
    private static final String KEY_DEVICE_REMOVE = "printer:device-remove";
    private static final String KEY_DEVICE_SELECT = "printer:device-select";
    private static final String KEY_ADDRESS = "printer:address";
    private static final String KEY_CHANNEL = "printer:channel";
    private static final String KEY_SECURE = "printer:secure";

    private static final String KEY_NETWORK_ADDRESS = "printer:network-address";
    private static final String KEY_PORT = "printer:port";

    private static final String KEY_MAC_ADDRESS = "printer:mac-address";

    private static final String KEY_USB_INTERFACE = "printer:usb-interface";

    private static final String KEY_CHARSET = "printer:charset";
    private static final String KEY_PAGE_WIDTH = "printer:page-width";
    private static final String KEY_PAGE_HEIGHT = "printer:page-height";
    private static final String KEY_PAGE_FEED = "printer:page-feed";

    /**
     * Tags identify the dialogs: configureDialog, onListItemClick and onDialogClosed switch on the
     * tag of the dialog they receive, so a dialog shown under any other tag gets no setup and no
     * handling.
     */
    private static final String DIALOG_DEVICE_DISCOVERY = "dialog:deviceDiscovery";
    private static final String DIALOG_DEVICE_SELECTION = "dialog:deviceSelection";
    private static final String DIALOG_DEVICE_REMOVAL = "dialog:deviceRemoval";
    private static final String DIALOG_BLUETOOTH_ENABLE = "dialog:bluetoothEnable";

    /**
     * Tags for the child fragments. sendTestPage looks up the printing one so that repeated test
     * pages never add a second instance.
     */
    private static final String FRAGMENT_PRINTER_SERVICE = "fragment:printing-service";
    private static final String FRAGMENT_PRINTER_COMMANDS = "fragment:prefs-printer-commands";

    /**
     * Bundle key for the device whose pairing is still pending, so its bond broadcast is still
     * recognised after the fragment is recreated.
     */
    private static final String STATE_BONDING_DEVICE = "esale:bondingDevice";

    /**
     * Action and extra carried by the explicit intent that sendTestPage sends to PrintingService;
     * the extra holds PrintType.MAIN.
     */
    private static final String ACTION_PRINTER_TEST_PAGE = "esale.intent.action.printer.TEST_PAGE";
    private static final String EXTRA_PRINTER_TYPE = "esale.intent.extra.PRINTER_TYPE";

    /**
     * Bound in onCreatePreferences and dereferenced without null checks in every handler below, so
     * none of those handlers may run before preferences are created.
     */
    private StringListPreference interfacePref, modelPref;
    private Preference addDevicePref, removeDevicePref, selectDevicePref;
    private BluetoothDevicePreference addressPref;
    private IntegerPreference channelPref;
    private SwitchPreferenceCompat securePref;
    private StringPreference networkAddressPref;
    private IntegerPreference portPref;
    private StringPreference macAddressPref;
    private IntegerPreference usbInterfacePref;
    private StringListPreference charsetPref;
    private IntegerListPreference pageWidthPref;
    private IntegerPreference pageHeightPref, pageFeedPref;

    /**
     * Null on hardware without Bluetooth. Every path here checks it except the discovery click
     * handler, which relies on startDeviceDiscovery opening that dialog only when the adapter is
     * non-null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Device for which createBond returned true. It is cleared once a bond broadcast for it
     * reports any state other than bonding.
     */
    private BluetoothDevice bondingDevice;
    private BondStateReceiver bondReceiver;

    /**
     * True when the host layout has a secondary content pane. openPrinterCommands uses it to
     * choose between launching a separate activity and replacing this fragment in place.
     */
    private boolean twoPane;

    /**
     * Reads the activity's view hierarchy, which is only available once the activity has been
     * created; twoPane keeps its default false until then.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        twoPane = getActivity().findViewById(R.id.content_secondary) != null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes the options-menu callbacks for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preferences_printer_menu, menu);
    }

    /**
     * Returning false rejects the new value, so the preference keeps its old one. Only an
     * unavailable interface is rejected; every other change is accepted after its side effects
     * run.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String prefKey = preference.getKey();
        switch (prefKey) {
            case KEY_INTERFACE:
                // A value that does not parse is treated as NONE, and that result then goes
                // through the same availability check.
                final InterfaceType newInterface = InterfaceType.parse((String) newValue,
                        InterfaceType.NONE);
                if (!newInterface.isAvailable(getContext())) {
                    Snackbar.make(getListView(), R.string.toast_device_interface_unavailable,
                            Snackbar.LENGTH_LONG).show();
                    return false;
                }
                // Visibility is switched before the value is stored. For Bluetooth, the enable
                // prompt appears only when an adapter exists but is turned off.
                applyInterfaceSettings(newInterface);
                if (newInterface == InterfaceType.BLUETOOTH
                        && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    final ConfirmDialog dialog = new ConfirmDialog();
                    dialog.show(getChildFragmentManager(), DIALOG_BLUETOOTH_ENABLE);
                }
                break;
            case KEY_PRINTER_MODEL:
                // An unknown model name falls back to USER_DEFINED. Choosing any model overwrites
                // page width, height and feed with that model's defaults.
                final PrinterModel newModel = PrinterModel.parse(newValue.toString(),
                        PrinterModel.USER_DEFINED);
                applyPrinterModel(newModel);
                break;
            case KEY_ADDRESS:
                // The remove action is usable only while a Bluetooth address is stored.
                removeDevicePref.setEnabled(newValue != null);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The two handled items consume the event by returning true; any other item goes to the
        // superclass.
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_item_printer_commands:
                openPrinterCommands();
                return true;
            case R.id.menu_item_test_page:
                sendTestPage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        final Context context = getContext();
        // This unregisters the receiver registered in onResume. The two must stay paired, because
        // unregistering a receiver that is not registered throws.
        context.unregisterReceiver(bondReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The test page is disabled whenever the stored interface is missing or unparsable,
        // because both cases become NONE here.
        final MenuItem testPageItem = menu.findItem(R.id.menu_item_test_page);
        final String currentInterface = interfacePref.getValue();
        final InterfaceType printerInterface = InterfaceType.parse(currentInterface,
                InterfaceType.NONE);
        testPageItem.setEnabled(printerInterface != InterfaceType.NONE);
    }

    /**
     * Both branches look only at the first grant result. An empty result array, which the platform
     * delivers when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calls discovery again, which re-checks the permission before it opens the
                    // dialog.
                    startDeviceDiscovery();
                } else {
                    // On denial, the snackbar action opens this app's system details page, where
                    // the permission can be granted by hand.
                    final View rootView = getListView();
                    Snackbar.make(rootView, R.string.toast_no_permission_location,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Context context = getContext();
                                    final String packageName = context.getPackageName();
                                    // Builds the package-scheme URI for this app, which is the
                                    // form the application-details settings action expects.
                                    final Uri packageUri = Uri.fromParts("package", packageName, null);
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            packageUri)
                                            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    // Starts the settings screen only when IntentFactory reports
                                    // the intent as available.
                                    if (IntentFactory.isIntentAvailable(context, intent)) {
                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();
                }
                break;
            case REQUEST_PERMISSIONS_BLUETOOTH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reload the preferences now that Bluetooth access is granted
                    onCreatePreferences(null, null);
                } else {
                    final View rootView = getListView();
                    Snackbar.make(rootView, R.string.toast_no_permission_bluetooth,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Context context = getContext();
                                    final String packageName = context.getPackageName();
                                    final Uri packageUri = Uri.fromParts("package", packageName, null);
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            packageUri)
                                            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    if (IntentFactory.isIntentAvailable(context, intent)) {
                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();
                }
                break;
            default:
                // Request codes not handled here are passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        // From Android 14 a runtime-registered receiver must declare whether it is exported. This
        // one is not exported, and system bond-state broadcasts still reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(bondReceiver, bondReceiver.intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(bondReceiver, bondReceiver.intentFilter);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending bond device so onCreatePreferences can restore it, and a later
        // broadcast for it still matches in onBondStateChanged.
        outState.putParcelable(STATE_BONDING_DEVICE, bondingDevice);
    }

    /**
     * Each list dialog is dismissed before its item is read, and a null item leaves the settings
     * unchanged. createBond needs API 19, which is the reason for the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onListItemClick(final DialogFragment dialog, final AdapterView<?> parent,
            final View view, final int position, final long id) {
        final String tag = dialog.getTag();
        switch (tag) {
            case DIALOG_DEVICE_DISCOVERY:
                dialog.dismiss();
                final BluetoothDeviceItem item = (BluetoothDeviceItem) parent.getItemAtPosition(position);
                final BluetoothDevice bluetoothDevice = item != null ? item.getDevice() : null;
                if (bluetoothDevice == null) {
                    break;
                }
                // A running discovery scan is stopped before pairing starts, because an active
                // scan slows connection setup.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                // createBond returns false when bonding cannot start; then nothing is tracked and
                // no address is stored. On true, the address is saved later, by
                // onBondStateChanged, and only after bonding succeeds.
                if (bluetoothDevice.createBond()) {
                    bondingDevice = bluetoothDevice;
                }
                break;
            case DIALOG_DEVICE_SELECTION:
                dialog.dismiss();
                final WifiP2pDevice peerDevice = (WifiP2pDevice) parent.getItemAtPosition(position);
                if (peerDevice == null) {
                    break;
                }
                // For Wi-Fi Direct, the peer's address is stored at once, with no pairing step.
                macAddressPref.setValue(peerDevice.deviceAddress);
                break;
        }
    }

    /**
     * Disabled rows go straight to the superclass. This is how the remove action stays inert while
     * no address is stored.
     */
    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        if (!preference.isEnabled()) {
            return super.onPreferenceTreeClick(preference);
        }
        final String key = preference.getKey();
        switch (key) {
            case KEY_DEVICE_ADD:
                startDeviceDiscovery();
                return true;
            case KEY_DEVICE_REMOVE:
                removeDevice();
                return true;
            case KEY_DEVICE_SELECT:
                selectDevice();
                return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The show methods create the dialogs bare, so all their titles, buttons and listeners come
     * from here, chosen by tag.
     */
    @Override
    public void configureDialog(final DialogFragment dialog) {
        final String tag = dialog.getTag();
        switch (tag) {
            case DIALOG_DEVICE_DISCOVERY:
                final DeviceDiscoveryDialog discoveryDialog = (DeviceDiscoveryDialog) dialog;
                discoveryDialog.setTitle(R.string.title_discovery);
                discoveryDialog.setCanceledOnTouchOutside(true);
                discoveryDialog.setListener(this);
                break;
            case DIALOG_DEVICE_SELECTION:
                final DevicePickerFragment picketFragment = (DevicePickerFragment) dialog;
                picketFragment.setTitle(R.string.title_discovery);
                picketFragment.setCanceledOnTouchOutside(true);
                picketFragment.setListener(this);
                break;
            case DIALOG_DEVICE_REMOVAL:
                final ConfirmDialog removeConfirmDialog = (ConfirmDialog) dialog;
                removeConfirmDialog.setTitle(R.string.title_question);
                removeConfirmDialog.setMessage(R.string.message_device_removal);
                // Removal preselects the negative button, and onDialogClosed acts only on a
                // positive result.
                removeConfirmDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
                removeConfirmDialog.setPositiveButton(R.string.button_yes);
                removeConfirmDialog.setNegativeButton(R.string.button_no);
                removeConfirmDialog.setCanceledOnTouchOutside(true);
                removeConfirmDialog.setListener(this);
                break;
            case DIALOG_BLUETOOTH_ENABLE:
                final ConfirmDialog bluetoothConfirmDialog = (ConfirmDialog) dialog;
                // From Android 13 apps can no longer switch Bluetooth on themselves, so this
                // dialog only informs, with a single OK on the negative button. onDialogClosed
                // therefore never sees a positive result here and never calls enable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bluetoothConfirmDialog.setTitle(R.string.title_info);
                    bluetoothConfirmDialog.setMessage(R.string.message_enable_bluetooth);
                    bluetoothConfirmDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
                    bluetoothConfirmDialog.setNegativeButton(R.string.button_ok);
                } else {
                    bluetoothConfirmDialog.setTitle(R.string.title_question);
                    bluetoothConfirmDialog.setMessage(R.string.message_bluetooth_enable);
                    bluetoothConfirmDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
                    bluetoothConfirmDialog.setPositiveButton(R.string.button_yes);
                    bluetoothConfirmDialog.setNegativeButton(R.string.button_no);
                }
                bluetoothConfirmDialog.setCanceledOnTouchOutside(true);
                bluetoothConfirmDialog.setListener(this);
                break;
        }
    }

    /**
     * Also runs again with a null state and root key after the Bluetooth permission is granted,
     * which rebinds every preference and creates a new receiver.
     */
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState,
            final String rootKey) {
        final Context context = getContext();
        // From Android 12, connecting to Bluetooth devices needs a runtime grant. The request is
        // asynchronous, so loading continues below while the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
            }, REQUEST_PERMISSIONS_BLUETOOTH);
        }

        // The storage must be set before inflation so that the inflated preferences read from and
        // write to that store.
        setSharedPreferencesStorage("preferences", 4);
        setPreferencesFromResource(R.xml.preferences_printer, rootKey);

        // Restores the pending pairing. With no saved state the field keeps whatever value it
        // already has.
        if (savedInstanceState != null) {
            bondingDevice = savedInstanceState.getParcelable(STATE_BONDING_DEVICE);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // may be null if not available
        // A new receiver each time; onResume registers it, using the filter it carries.
        bondReceiver = new BondStateReceiver();

        interfacePref = (StringListPreference) findPreference(KEY_INTERFACE);
        modelPref = (StringListPreference) findPreference(KEY_PRINTER_MODEL);
        addDevicePref = findPreference(KEY_DEVICE_ADD);
        removeDevicePref = findPreference(KEY_DEVICE_REMOVE);
        selectDevicePref = findPreference(KEY_DEVICE_SELECT);
        addressPref = (BluetoothDevicePreference) findPreference(KEY_ADDRESS);
        channelPref = (IntegerPreference) findPreference(KEY_CHANNEL);
        securePref = (SwitchPreferenceCompat) findPreference(KEY_SECURE);
        networkAddressPref = (StringPreference) findPreference(KEY_NETWORK_ADDRESS);
        macAddressPref = (StringPreference) findPreference(KEY_MAC_ADDRESS);
        portPref = (IntegerPreference) findPreference(KEY_PORT);
        usbInterfacePref = (IntegerPreference) findPreference(KEY_USB_INTERFACE);
        charsetPref = (StringListPreference) findPreference(KEY_CHARSET);
        pageWidthPref = (IntegerListPreference) findPreference(KEY_PAGE_WIDTH);
        pageHeightPref = (IntegerPreference) findPreference(KEY_PAGE_HEIGHT);
        pageFeedPref = (IntegerPreference) findPreference(KEY_PAGE_FEED);

        // Only these three preferences have side effects when they change; all others persist
        // without passing through onPreferenceChange.
        interfacePref.setOnPreferenceChangeListener(this);
        addressPref.setOnPreferenceChangeListener(this);
        modelPref.setOnPreferenceChangeListener(this);

        // Applies the stored interface's visibility once at load; onPreferenceChange repeats this
        // on every later change.
        final InterfaceType currentInterface = InterfaceType.parse(interfacePref.getValue(),
                InterfaceType.NONE);
        applyInterfaceSettings(currentInterface);
        // The address row is disabled when there is no adapter, and the removal row is disabled
        // when no address is stored.
        addressPref.setEnabled(bluetoothAdapter != null);
        removeDevicePref.setEnabled(addressPref.getValue() != null);

        // A model with a fixed charset forces and locks it here. Unlike applyPrinterModel, this
        // leaves page sizes alone and does not re-enable the charset for a model without one.
        final PrinterModel currentModel = PrinterModel.parse(modelPref.getValue(),
                PrinterModel.USER_DEFINED);
        final String defaultCharset = currentModel.getDefaultCharset();
        if (defaultCharset != null) {
            charsetPref.setValue(defaultCharset);
            charsetPref.setEnabled(false);
        }

        // Without USB host support, the USB interface value is reset to -1 and locked.
        final PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            usbInterfacePref.setValue(-1);
            usbInterfacePref.setEnabled(false);
        }

        // Prompts only on a fresh start, so recreating the fragment does not show the enable
        // dialog again.
        if (savedInstanceState == null && currentInterface == InterfaceType.BLUETOOTH) {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                final ConfirmDialog dialog = new ConfirmDialog();
                dialog.show(getChildFragmentManager(), DIALOG_BLUETOOTH_ENABLE);
            }
        }
    }

    /**
     * Each branch dismisses the dialog, and only a positive result leads to any action.
     */
    @Override
    public void onDialogClosed(final DialogFragment dialog, final int result) {
        final String tag = dialog.getTag();
        switch (tag) {
            case DIALOG_DEVICE_REMOVAL:
                if (result != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }
                dialog.dismiss();
                final Bundle args = dialog.getArguments();
                // Reads the device that removeDevice placed in the arguments under the same key.
                final BluetoothDevice device = args.getParcelable("device");
                if (device == null) {
                    break;
                }
                final String deviceName = device.getName();
                final String deviceAddress = device.getAddress();
                // An unpaired device only needs its stored address cleared. A paired one is
                // cleared only if removeBond reports success; otherwise the settings, the row
                // state and the log stay unchanged.
                final boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
                if (!paired || BluetoothDeviceUtils.removeBond(device)) {
                    addressPref.setValue(null);
                    removeDevicePref.setEnabled(false);
                    Snackbar.make(getListView(), R.string.toast_device_removed, Snackbar.LENGTH_SHORT).show();
                    FileLogger.appendWorkLog(
                            String.format("Bluetooth device removed; name = %s, address = %s",
                                    deviceName, deviceAddress));
                }
                break;
            case DIALOG_BLUETOOTH_ENABLE:
                if (result != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }
                dialog.dismiss();
                if (bluetoothAdapter != null) {
                    // Reachable only below Android 13, because only there does the dialog have a
                    // positive button.
                    bluetoothAdapter.enable();
                }
                break;
        }
    }

    /**
     * In single-pane mode, launches a host activity and passes the fragment class, tag, title and
     * this activity's intent as the parent, all as extras.
     */
    private void openPrinterCommands() {
        if (!twoPane) {
            final Intent intent = new Intent(getContext(), FragmentHostActivity.class);
            intent.putExtra("com.mayer.esale3.extra.FRAGMENT_NAME",
                    PrinterCommandsFragment.class.getName())
                    .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG",
                            FRAGMENT_PRINTER_COMMANDS)
                    .putExtra("com.mayer.esale3.extra.TITLE",
                            R.string.title_preferences_printer_commands)
                    .putExtra("com.mayer.esale3.extra.PARENT_INTENT",
                            getActivity().getIntent());
            startActivity(intent);
            return;
        }

        // In two-pane mode, replaces this fragment in its own container and adds the change to the
        // back stack, so Back returns here. commitAllowingStateLoss lets the change go through
        // even after state has been saved.
        getFragmentManager().beginTransaction()
                .setBreadCrumbTitle(R.string.title_preferences_printer_commands)
                .replace(getId(), new PrinterCommandsFragment(), FRAGMENT_PRINTER_COMMANDS)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Adds the headless PrintingFragment only once. commitNow attaches it synchronously, so it
     * exists before the service is started.
     */
    private void sendTestPage() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_PRINTER_SERVICE) == null) {
            final PrintingFragment printingFragment = new PrintingFragment();
            fragmentManager.beginTransaction()
                    .add(printingFragment, FRAGMENT_PRINTER_SERVICE)
                    .commitNow();
        }

        // Explicit intent naming PrintingService, so only that service receives the test-page
        // action.
        final Intent intent = new Intent(ACTION_PRINTER_TEST_PAGE, null, getContext(),
                PrintingService.class);
        intent.putExtra(EXTRA_PRINTER_TYPE, PrintType.MAIN);
        getContext().startService(intent);
    }

    /**
     * Opens the Wi-Fi Direct peer picker; the chosen peer arrives in onListItemClick.
     */
    private void selectDevice() {
        final DevicePickerFragment dialog = new DevicePickerFragment();
        dialog.show(getChildFragmentManager(), DIALOG_DEVICE_SELECTION);
    }

    /**
     * Returns silently when there is no adapter, or when the stored address is null or not in the
     * uppercase, colon-separated six-byte form that checkBluetoothAddress accepts.
     */
    private void removeDevice() {
        if (bluetoothAdapter == null) {
            return;
        }
        final String address = addressPref.getValue();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }

        final Bundle args = new Bundle(1);
        // getRemoteDevice returns an object for any valid address, even one that was never paired,
        // which is why onDialogClosed checks the bond state before unbonding.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // The device goes into the dialog arguments under "device". onDialogClosed reads the same
        // key, so both places must agree.
        args.putParcelable("device", device);

        final ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), DIALOG_DEVICE_REMOVAL);
    }

    /**
     * Bluetooth scans need the location permission on these platforms. Without it, this method
     * requests the permission and stops, and discovery resumes from onRequestPermissionsResult
     * after a grant.
     */
    private void startDeviceDiscovery() {
        if (bluetoothAdapter == null) {
            return;
        }

        final Context context = getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, REQUEST_PERMISSIONS_LOCATION);
            return;
        }

        final DeviceDiscoveryDialog discoveryDialog = new DeviceDiscoveryDialog();
        discoveryDialog.show(getChildFragmentManager(), DIALOG_DEVICE_DISCOVERY);
    }

    /**
     * Each branch sets the visibility of all ten connection rows, so switching between any two
     * interfaces leaves no stale row showing. Port appears for both network and Wi-Fi Direct,
     * while NONE and any other value hide every row. Stored values of hidden rows are kept.
     */
    private void applyInterfaceSettings(final InterfaceType printerInterface) {
        switch (printerInterface) {
            case NETWORK:
                addressPref.setVisible(false);
                addDevicePref.setVisible(false);
                removeDevicePref.setVisible(false);
                channelPref.setVisible(false);
                securePref.setVisible(false);
                macAddressPref.setVisible(false);
                selectDevicePref.setVisible(false);
                networkAddressPref.setVisible(true);
                portPref.setVisible(true);
                usbInterfacePref.setVisible(false);
                break;
            case WIFI_DIRECT:
                addressPref.setVisible(false);
                addDevicePref.setVisible(false);
                removeDevicePref.setVisible(false);
                channelPref.setVisible(false);
                securePref.setVisible(false);
                macAddressPref.setVisible(true);
                selectDevicePref.setVisible(true);
                networkAddressPref.setVisible(false);
                portPref.setVisible(true);
                usbInterfacePref.setVisible(false);
                break;
            case BLUETOOTH:
                addressPref.setVisible(true);
                addDevicePref.setVisible(true);
                removeDevicePref.setVisible(true);
                channelPref.setVisible(true);
                securePref.setVisible(true);
                macAddressPref.setVisible(false);
                selectDevicePref.setVisible(false);
                networkAddressPref.setVisible(false);
                portPref.setVisible(false);
                usbInterfacePref.setVisible(false);
                break;
            case USB:
                addressPref.setVisible(false);
                addDevicePref.setVisible(false);
                removeDevicePref.setVisible(false);
                channelPref.setVisible(false);
                securePref.setVisible(false);
                macAddressPref.setVisible(false);
                selectDevicePref.setVisible(false);
                networkAddressPref.setVisible(false);
                portPref.setVisible(false);
                usbInterfacePref.setVisible(true);
                break;
            default:
                addressPref.setVisible(false);
                addDevicePref.setVisible(false);
                removeDevicePref.setVisible(false);
                channelPref.setVisible(false);
                securePref.setVisible(false);
                macAddressPref.setVisible(false);
                selectDevicePref.setVisible(false);
                networkAddressPref.setVisible(false);
                portPref.setVisible(false);
                usbInterfacePref.setVisible(false);
        }
    }

    /**
     * Runs on every model change and overwrites any manual page width, height and feed with the
     * model's defaults. The charset is locked when the model defines one and unlocked otherwise.
     */
    private void applyPrinterModel(final PrinterModel printerModel) {
        pageWidthPref.setValue(printerModel.getDefaultPageWidth());
        pageHeightPref.setValue(printerModel.getDefaultPageHeight());
        pageFeedPref.setValue(printerModel.getDefaultPageFeeds());
        final String defaultCharset = printerModel.getDefaultCharset();
        if (defaultCharset != null) {
            charsetPref.setValue(defaultCharset);
            charsetPref.setEnabled(false);
        } else {
            charsetPref.setEnabled(true);
        }
    }

    /**
     * Ignores the broadcast when no pairing is pending or when it concerns another device. Trace:
     * BONDING keeps tracking; BONDED stores the address, enables removal, logs and clears; NONE
     * after a failure clears without storing.
     */
    public void onBondStateChanged(final BluetoothDevice device, final int newBondState) {
        if (bondingDevice == null || !bondingDevice.equals(device)) {
            return;
        }
        if (newBondState == BluetoothDevice.BOND_BONDED) {
            addressPref.setValue(device.getAddress());
            removeDevicePref.setEnabled(true);
            FileLogger.appendWorkLog(String.format("Bluetooth device added; name = %s, address = %s",
                    device.getName(), device.getAddress()));
            Snackbar.make(getListView(), R.string.toast_device_added, Snackbar.LENGTH_SHORT).show();
        }
        // Any final state, bonded or not, ends tracking.
        if (newBondState != BluetoothDevice.BOND_BONDING) {
            bondingDevice = null;
        }
    }

    /**
     * Inner class so it can call onBondStateChanged directly. The filter is public so onResume
     * registers the receiver with exactly the action that onReceive checks.
     */
    private final class BondStateReceiver extends BroadcastReceiver {
        public final IntentFilter intentFilter;

        public BondStateReceiver() {
            intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            // Drops any action outside the filter before the switch, which then needs only the
            // bond-state case.
            if (!intentFilter.hasAction(action)) {
                return;
            }
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // ERROR as the default means a missing extra counts as neither bonding nor
                    // bonded, so for the tracked device it ends tracking without storing an
                    // address.
                    final int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.ERROR);
                    onBondStateChanged(device, newBondState);
                    break;
            }
        }
    }
}
