/*
 * Builds and runs the settings screen for the fiscal printer connection: picking the interface
 * (network, Bluetooth or none), showing only the preferences that fit it, pairing and unpairing a
 * Bluetooth printer and sending a test page. onCreatePreferences inflates the preferences, binds
 * the fields and sets visibility; later interface changes come back through onPreferenceChange.
 * Pairing runs from the add-device preference through the location permission, the discovery
 * dialog and onListItemClick, which starts createBond and records bondingDevice. The
 * BondStateReceiver, registered in onResume and unregistered in onPause, then reports bond events
 * to onBondStateChanged, which stores the address. Every dialog is identified by its tag, set up
 * in configureDialog and answered in onDialogClosed or onListItemClick.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

import device.InterfaceType;
import content.IntentFactory;
import dialogs.ConfirmDialog;
import dialogs.DeviceDiscoveryDialog;
import dialogs.DialogResultListener;
import preference.BasePreferenceFragment;
import preference.BluetoothDevicePreference;
import preference.IntegerPreference;
import preference.StringListPreference;
import preference.StringPreference;

import print.PrintType;
import print.PrintingFragment;
import print.PrintingService;

import app.util.FileLogger;
import bluetooth.BluetoothDeviceItem;
import bluetooth.BluetoothDeviceUtils;

public final class FiscalPrinterSettings extends BasePreferenceFragment implements
		Preference.OnPreferenceChangeListener,
		DialogResultListener {

	/**
	 * Request code for the location permission that discovery needs; onRequestPermissionsResult
	 * matches it and restarts discovery once the permission is granted.
	 */
	private static final int DEVICE_DISCOVERY = 1;
	/**
	 * Request code for the Bluetooth connect and scan permissions asked for in onCreatePreferences
	 * on Android 12 and later.
	 */
	private static final int PERMISSION_BLUETOOTH = 2;

	private StringListPreference interfacePreference;
	private Preference addDevicePreference;
	private Preference removeDevicePreference;
	private BluetoothDevicePreference addressPreference;
	private IntegerPreference channelPreference;
	private SwitchPreferenceCompat securePreference;
	private StringPreference networkAddressPreference;
	private IntegerPreference portPreference;

	/**
	 * Device whose pairing was started by createBond and is still awaited; bond broadcasts for any
	 * other device are ignored, and it is cleared once its state leaves BOND_BONDING.
	 */
	private BluetoothDevice bondingDevice;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created in onCreatePreferences, registered in onResume and unregistered in onPause, so bond
	 * events arrive only while the screen is in the foreground.
	 */
	private BondStateReceiver bondReceiver;

	public FiscalPrinterSettings() {}

	/**
	 * Maps the interface to visibility only: NETWORK shows network address and port, BLUETOOTH
	 * shows address, add, remove, channel and secure, and any other value, NONE included, hides
	 * all seven. Enabled states are set elsewhere.
	 */
	private void updatePreferenceStates(final InterfaceType interfaceType) {
		switch (interfaceType) {
			case NETWORK:
				addressPreference.setVisible(false);
				addDevicePreference.setVisible(false);
				removeDevicePreference.setVisible(false);
				channelPreference.setVisible(false);
				securePreference.setVisible(false);

				networkAddressPreference.setVisible(true);
				portPreference.setVisible(true);
				break;
			case BLUETOOTH:
				addressPreference.setVisible(true);
				addDevicePreference.setVisible(true);
				removeDevicePreference.setVisible(true);
				channelPreference.setVisible(true);
				securePreference.setVisible(true);

				networkAddressPreference.setVisible(false);
				portPreference.setVisible(false);
				break;
			default:
				addressPreference.setVisible(false);
				addDevicePreference.setVisible(false);
				removeDevicePreference.setVisible(false);
				channelPreference.setVisible(false);
				securePreference.setVisible(false);

				networkAddressPreference.setVisible(false);
				portPreference.setVisible(false);
				break;
		}
	}

	/**
	 * Does nothing on a device without a Bluetooth adapter. Without location permission it only
	 * asks for it; the DEVICE_DISCOVERY result calls this method again, so the dialog opens on the
	 * second pass.
	 */
	private void startDeviceDiscovery() {
		if (bluetoothAdapter == null) {
			return;
		}

		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, DEVICE_DISCOVERY);
		} else {
			final DeviceDiscoveryDialog deviceDiscoveryDialog = new DeviceDiscoveryDialog();
			deviceDiscoveryDialog.show(getChildFragmentManager(), "dialog:deviceDiscovery");
		}
	}

	/**
	 * The tag lookup keeps repeated taps from adding a second PrintingFragment. The fiscal print
	 * type extra tells PrintingService which printer settings the test page is for.
	 */
	private void sendTestPage() {
		final FragmentManager fragmentManager = getChildFragmentManager();
		final Fragment fragment = fragmentManager.findFragmentByTag("fragment:fiscal-printing-service");
		if (fragment == null) {
			final PrintingFragment printingFragment = new PrintingFragment();
			fragmentManager.beginTransaction()
					.add(printingFragment, "fragment:fiscal-printing-service")
					.commit();
		}

		final Intent serviceIntent = new Intent("esale.intent.action.printer.TEST_PAGE", null,
				requireContext(), PrintingService.class);
		serviceIntent.putExtra("esale.intent.extra.PRINTER_TYPE", PrintType.FISCAL);
		requireContext().startService(serviceIntent);
	}

	/**
	 * Returns silently when there is no adapter or the stored address is missing or malformed,
	 * since checkBluetoothAddress rejects both.
	 */
	private void confirmDeviceRemoval() {
		if (bluetoothAdapter == null) {
			return;
		}

		final String address = addressPreference.getValue();
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return;
		}

		final Bundle arguments = new Bundle(1);
		// The device is passed in the dialog arguments so it survives dialog recreation and is
		// read back in onDialogClosed.
		arguments.putParcelable("device", bluetoothAdapter.getRemoteDevice(address));
		final ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog.setArguments(arguments);
		confirmDialog.show(getChildFragmentManager(), "dialog:deviceRemoval");
	}

	/**
	 * Called by BondStateReceiver on the main thread. A typical pairing sends BOND_BONDING and
	 * then BOND_BONDED: the first keeps bondingDevice, the second saves the address, enables
	 * removal, logs and shows a message, then clears bondingDevice. A failed pairing ends in
	 * BOND_NONE, which clears bondingDevice without saving anything.
	 */
	public void onBondStateChanged(final BluetoothDevice device, final int bondState) {
		if (bondingDevice != null && bondingDevice.equals(device)) {
			if (bondState == BluetoothDevice.BOND_BONDED) {
				addressPreference.setValue(device.getAddress());
				removeDevicePreference.setEnabled(true);

				FileLogger.appendWorkLog("Bluetooth device added; name = " +
						device.getName() + ", address = " + device.getAddress());

				final View parentView = getView();
				Snackbar.make(parentView, R.string.toast_device_added, Snackbar.LENGTH_SHORT).show();
			}

			if (bondState != BluetoothDevice.BOND_BONDING) {
				bondingDevice = null;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which adds the test-page menu item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.preferences_fiscal_menu, menu);
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		switch (preference.getKey()) {
			case "fiscal:interface":
				final InterfaceType interfaceType =
						InterfaceType.parse((String) newValue, InterfaceType.NONE);
				if (interfaceType.isAvailable(requireContext())) {
					updatePreferenceStates(interfaceType);

					if (interfaceType == InterfaceType.BLUETOOTH &&
							bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
						final ConfirmDialog confirmDialog = new ConfirmDialog();
						confirmDialog.show(getChildFragmentManager(), "dialog:bluetoothEnable");
					}
				} else {
					final View parentView = getView();
					Snackbar.make(parentView, R.string.toast_device_interface_unavailable, Snackbar.LENGTH_LONG).show();

					return false;
				}
				break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_test_page:
				sendTestPage();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		final Context context = requireContext();
		context.unregisterReceiver(bondReceiver);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem item = menu.findItem(R.id.menu_item_test_page);
		final InterfaceType interfaceType =
				InterfaceType.parse(interfacePreference.getValue(),
						InterfaceType.NONE);
		item.setEnabled(interfaceType != InterfaceType.NONE);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		switch (requestCode) {
			case DEVICE_DISCOVERY:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startDeviceDiscovery();
				} else {
					final View parentView = getView();
					Snackbar.make(parentView, R.string.toast_no_permission_location, Snackbar.LENGTH_LONG)
							.setAction(R.string.button_settings, new View.OnClickListener() {

								@Override
								public void onClick(final View v) {
									final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.fromParts("package", requireContext().getPackageName(), null));
									intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
									final Context context = requireContext();
									if (IntentFactory.isIntentAvailable(context, intent)) {
										startActivity(intent);
									}
								}
							}).show();
				}
				break;
			case PERMISSION_BLUETOOTH:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Rebuild the preferences now that Bluetooth access is granted
					onCreatePreferences(null, null);
				} else {
					final View parentView = getView();
					Snackbar.make(parentView, R.string.toast_no_permission_bluetooth, Snackbar.LENGTH_LONG)
							.setAction(R.string.button_settings, new View.OnClickListener() {

								@Override
								public void onClick(final View v) {
									final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.fromParts("package", requireContext().getPackageName(), null));
									intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
									final Context context = requireContext();
									if (IntentFactory.isIntentAvailable(context, intent)) {
										startActivity(intent);
									}
								}
							}).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = requireContext();
		// Android 14 and later require an export flag on receivers registered at runtime;
		// NOT_EXPORTED still lets the system bond broadcast through.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			context.registerReceiver(bondReceiver, bondReceiver.intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(bondReceiver, bondReceiver.intentFilter);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps a pending pairing tracked across recreation; onCreatePreferences reads it back
		// under the same key.
		outState.putParcelable("esale:bondingDevice", bondingDevice);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onListItemClick(final DialogFragment dialogFragment, final AdapterView<?> parent, final View view, final int position, final long id) {
		switch (dialogFragment.getTag()) {
			case "dialog:deviceDiscovery":
				dialogFragment.dismiss();

				final BluetoothDeviceItem deviceItem = (BluetoothDeviceItem) parent.getItemAtPosition(position);
				final BluetoothDevice device = (deviceItem != null) ? deviceItem.getDevice() : null;
				if (device == null) {
					return;
				}

				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}
				if (device.createBond()) {
					bondingDevice = device;
				}
				break;
		}
	}

	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		// On Android 12 and later the Bluetooth permissions are requested here, but the
		// preferences are still built right away. A grant calls this method again with null
		// arguments to rebuild them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH);
			}
		}

		// The storage must be set before setPreferencesFromResource, so that the inflated
		// preferences read and write the "preferences" file.
		setSharedPreferencesStorage("preferences", Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_printer_fiscal, rootKey);
		if (savedInstanceState != null) {
			bondingDevice = savedInstanceState.getParcelable("esale:bondingDevice");
		}

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bondReceiver = new BondStateReceiver();

		interfacePreference = (StringListPreference) findPreference("fiscal:interface");
		addDevicePreference = findPreference("fiscal:device-add");
		removeDevicePreference = findPreference("fiscal:device-remove");
		addressPreference = (BluetoothDevicePreference) findPreference("fiscal:address");
		channelPreference = (IntegerPreference) findPreference("fiscal:channel");
		securePreference = (SwitchPreferenceCompat) findPreference("fiscal:secure");
		networkAddressPreference = (StringPreference) findPreference("fiscal:network-address");
		portPreference = (IntegerPreference) findPreference("fiscal:port");

		interfacePreference.setOnPreferenceChangeListener(this);

		final InterfaceType interfaceType =
				InterfaceType.parse(interfacePreference.getValue(), InterfaceType.NONE);
		updatePreferenceStates(interfaceType);
		// The device address can only be changed when an adapter exists. Removal is enabled only
		// while an address is stored, and onBondStateChanged and onDialogClosed later flip it as
		// devices are added or removed.
		addressPreference.setEnabled(bluetoothAdapter != null);
		removeDevicePreference.setEnabled(addressPreference.getValue() != null);

		// The prompt appears only on first creation. After recreation the fragment manager
		// restores a dialog that is already open, so showing it again here would stack a second
		// one.
		if (savedInstanceState == null &&
				interfaceType == InterfaceType.BLUETOOTH &&
				bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			final ConfirmDialog confirmDialog = new ConfirmDialog();
			confirmDialog.show(getChildFragmentManager(), "dialog:bluetoothEnable");
		}
	}

	@Override
	public boolean onPreferenceTreeClick(final Preference preference) {
		// Clicks on disabled preferences skip the add and remove handling and go straight to the
		// base class.
		if (!preference.isEnabled()) {
			return super.onPreferenceTreeClick(preference);
		}

		switch (preference.getKey()) {
			case "fiscal:device-add":
				startDeviceDiscovery();
				return true;
			case "fiscal:device-remove":
				confirmDeviceRemoval();
				return true;
		}
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void configureDialog(final DialogFragment dialogFragment) {
		switch (dialogFragment.getTag()) {
			case "dialog:bluetoothEnable":
				final ConfirmDialog confirmDialog = (ConfirmDialog) dialogFragment;
				// From Android 13 an app can no longer switch Bluetooth on itself. The dialog only
				// informs, and its single button gives the negative result, which onDialogClosed
				// just dismisses.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					confirmDialog.setTitle(R.string.title_info);
					confirmDialog.setMessage(R.string.message_enable_bluetooth);
					confirmDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
					confirmDialog.setNegativeButton(R.string.button_ok);
				} else {
					confirmDialog.setTitle(R.string.title_question);
					confirmDialog.setMessage(R.string.message_bluetooth_enable);
					confirmDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
					confirmDialog.setPositiveButton(R.string.button_yes);
					confirmDialog.setNegativeButton(R.string.button_no);
				}
				confirmDialog.setCancelable(true);
				confirmDialog.setListener(this);
				break;
			case "dialog:deviceRemoval":
				final ConfirmDialog removalDialog = (ConfirmDialog) dialogFragment;
				removalDialog.setTitle(R.string.title_question);
				removalDialog.setMessage(R.string.message_device_removal);
				removalDialog.setDefaultButton(Dialog.BUTTON_NEGATIVE);
				removalDialog.setPositiveButton(R.string.button_yes);
				removalDialog.setNegativeButton(R.string.button_no);
				removalDialog.setCancelable(true);
				removalDialog.setListener(this);
				break;
			case "dialog:deviceDiscovery":
				final DeviceDiscoveryDialog deviceDiscoveryDialog = (DeviceDiscoveryDialog) dialogFragment;
				deviceDiscoveryDialog.setTitle(R.string.title_discovery);
				deviceDiscoveryDialog.setCancelable(true);
				deviceDiscoveryDialog.setListener(this);
				break;
		}
	}

	@Override
	public void onDialogClosed(final DialogFragment dialogFragment, final int resultCode) {
		switch (dialogFragment.getTag()) {
			case "dialog:bluetoothEnable":
				// Both branches dismiss the dialog. Only a positive answer, which exists only
				// before Android 13, asks the adapter to switch on, and only when the device has
				// an adapter.
				if (resultCode != Dialog.BUTTON_POSITIVE) {
					dialogFragment.dismiss();
				} else {
					dialogFragment.dismiss();
					if (bluetoothAdapter != null) {
						bluetoothAdapter.enable();
					}
				}
				break;
			case "dialog:deviceRemoval":
				if (resultCode != Dialog.BUTTON_POSITIVE) {
					dialogFragment.dismiss();
				} else {
					dialogFragment.dismiss();

					// The device comes from the arguments set in confirmDeviceRemoval. A null
					// result ends the removal without any change or message.
					final BluetoothDevice device =
							dialogFragment.getArguments().getParcelable("device");
					if (device != null) {
						final String name = device.getName();
						final String address = device.getAddress();

						// A device that is no longer bonded only has its stored address cleared.
						// For a bonded device, nothing changes and no message is shown unless
						// removeBond returns true.
						final boolean wasBonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
						if (!wasBonded || BluetoothDeviceUtils.removeBond(device)) {
							addressPreference.setValue(null);
							removeDevicePreference.setEnabled(false);

							FileLogger.appendWorkLog("Bluetooth device removed; name = " +
									name + ", address = " + address);

							final View parentView = getView();
							Snackbar.make(parentView, R.string.toast_device_removed, Snackbar.LENGTH_SHORT).show();
						}
					}
				}
				break;
		}
	}

	/**
	 * Listens only for bond state changes. Being an inner class, it reaches the fragment's
	 * bondingDevice and preferences through onBondStateChanged.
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
			// A second filter check, so that any other action reaching this receiver is dropped
			// before the switch.
			if (!intentFilter.hasAction(action)) {
				return;
			}

			switch (action) {
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A missing state extra becomes ERROR. That is not BOND_BONDING, so for the
					// tracked device it clears bondingDevice without saving an address.
					final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
					onBondStateChanged(device, bondState);
					break;
			}
		}
	}
}
