/*
 * Shows the license serial for this device and takes a license key, or, when LicenseManager has no
 * license info, shows only a message with one button. The serial info comes from LicenseManager in
 * onCreate or from the saved state, and it chooses both the layout and the window flags. The
 * positive button parses and stores the key through LicenseManager, the neutral button posts the
 * serial and device to the license server, and Enter or the keyboard's done action reaches the
 * positive button through onClick.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.AppApplication;
import app.util.DialogHelper;
import app.util.LicenseManager;
import content.AppPreferences;
import net.HttpClient;
import widget.Toaster;

import com.mayer.esale3.R;
import text.SerialWatcher;
import ui.ViewUtils;

public final class LicenseDialog
		extends BaseDialogFragment
		implements View.OnClickListener,
				View.OnKeyListener,
				TextView.OnEditorActionListener,
				TextWatcher {
	private LicenseManager licenseManager;
	/**
	 * Null selects the message-only layout and the keyboard-free window in onCreateDialog.
	 */
	private LicenseManager.LicenseInfo serial;

	private TextView messageView;
	private TextView serialNumberView;
	private EditText inputView;
	private TextInputLayout inputLayout;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;

	public LicenseDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init managers
		licenseManager = LicenseManager.getInstance();

		// read state
		if (savedInstanceState != null) {
			// The saved info is used instead of a new query, so a recreated dialog keeps the
			// serial it showed before.
			serial = savedInstanceState.getParcelable("esale:serial");
		} else {
			serial = licenseManager.getLicenseInfo();
		}

		// super call
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate layout
		View v = inflater.inflate(serial != null ? R.layout.dialog_license : R.layout.dialog_message, container, false);

		// find views
		messageView = (TextView)v.findViewById(R.id.txtField1);
		serialNumberView = (TextView)v.findViewById(R.id.lblSerialNumber);
		inputView = (EditText)v.findViewById(R.id.txtInput);
		inputLayout = (TextInputLayout)v.findViewById(R.id.txtInputLayout);
		positiveButton = (Button)v.findViewById(R.id.button1);
		negativeButton = (Button)v.findViewById(R.id.button2);
		neutralButton = (Button)v.findViewById(R.id.button3);

		// Unless the current license type is 66, the manager refreshes its default every time the
		// view is built.
		if (licenseManager.getLicenseType() != 66) {
			licenseManager.refreshDefault();
		}

		// set data

		if (serial != null) {
			// The text is the formatted serial with a -X suffix, then the device from the
			// preferences; only when the serial file holds a different serial are a notice line
			// and that older serial added below.
			String oldSerial = LicenseManager.readSerialFile();
			AppPreferences prefs = new AppPreferences(AppApplication.getInstance());
			serialNumberView.setText(
					serial.formatted + "-X\r\n" + prefs.getDevice() + "\r\n\r\n" +
							(oldSerial != null && !serial.formatted.equals(oldSerial) ?
									getActivity().getResources().getString(R.string.message_registration3) + "\r\n" +
											oldSerial + "\r\n" : "")
			);

			// attach listeners
			inputView.addTextChangedListener(new SerialWatcher());
			// SerialWatcher is added before this dialog's watcher, so it sees each edit first; the
			// stored key is put in after both are attached, so it passes through them too.
			inputView.addTextChangedListener(this);
			inputView.setOnEditorActionListener(this);
			inputView.setOnKeyListener(this);

			// put data
			inputView.setText(LicenseManager.getLicenseKey());
		} else {
			String oldSerial = LicenseManager.readSerialFile();
			messageView.setText(
					getActivity().getResources().getString(R.string.message_registration2) + "\r\n\r\n" +
							(oldSerial != null && (serial == null || !serial.formatted.equals(oldSerial)) ?
									getActivity().getResources().getString(R.string.message_registration3) + "\r\n" +
											oldSerial + "\r\n" : "")
			);

			// The message layout's negative button is relabelled OK, shown and given focus.
			negativeButton.setText(R.string.button_ok);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.requestFocus();
		}

		// set listeners
		positiveButton.setOnClickListener(this);
		// Listeners are set on the three buttons in both layouts, so each layout must contain all
		// three.
		negativeButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit clears the invalid-key error that onClick sets.
		inputLayout.setError(null);
		inputLayout.setErrorEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("esale:serial", serial);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);

		// The message-only form has no text entry, so the window is flagged not to interact with
		// the input method.
		if (serial == null) {
			Window w = d.getWindow();
			if (w != null)
				w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}

		return d;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			String serialNumber = ViewUtils.getText(inputView);
			// A result of 0 marks the key invalid; the error stays on the field until the next
			// edit clears it.
			int licenseType = licenseManager.parseKey(
					serialNumber, serial.type, 0);
			if (licenseType == 0) {
				inputLayout.setError(getString(R.string.toast_license_invalid));
				return ;
			}

			// A failed save keeps the dialog open and shows a toast so the user can try again.
			if (!licenseManager.saveLicense(
					serialNumber,
					serial.type,
					licenseType,
					licenseManager.getFlags(),
					0)) {
				Toaster.makeText(getActivity(), R.string.toast_license_error, Toast.LENGTH_LONG).show();
				return;
			}

			// For type 66 the stored device is cleared and a toast asks for a tax id; after any
			// successful save the dialog is dismissed.
			if (licenseType == 66) {
				AppPreferences prefs = new AppPreferences(AppApplication.getInstance());
				prefs.setDevice("");
				Toaster.makeText(getActivity(), R.string.toast_enter_tin, Toast.LENGTH_LONG).show();
			}

			dismiss();
			break;
		case R.id.button2:
			dismiss();
			break;
		case R.id.button3:
			if (serial != null) {
				AppPreferences prefs = new AppPreferences(AppApplication.getInstance());
				// The body is the formatted serial and the device on two lines; the confirmation
				// appears only if post returns true, and the dialog is dismissed either way.
				if (HttpClient.post(
						LicenseManager.getServerAddress() + "/_license/_new/serial.new",
						serial.formatted + "\r\n" + prefs.getDevice(),
						"?key=YOUR_API_KEY"
				)) {
					DialogHelper.showMessage(getActivity(), "", getString(R.string.toast_license_sent));
				}
			}

			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			// As in onKey, the action is consumed, but only a null event or an up event submits,
			// and only while the positive button is enabled.
			if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
				if (positiveButton.isEnabled()) {
					onClick(positiveButton);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)  {
		// Canceled key events are passed on unhandled.
		if (event.isCanceled()) {
			return false;
		}

		switch (v.getId()) {
			case R.id.txtInput:
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						// The down and up of Enter are both consumed, but only the up submits.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (positiveButton.isEnabled()) {
								onClick(positiveButton);
							}
						}

						return true;
				}

				break;
		}

		return false;
	}
}
