package app.ui;

import android.content.Context;
import android.os.Bundle;

import preference.BasePreferenceFragment;

/**
 * A settings screen of the "preferences" store with nothing but its XML (argument "esale:XML"):
 * the PDF documents and the barcode scanner (AppPreferences.getPdfSettings, getBarcodeSettings).
 */
public final class DevicePreferencesFragment extends BasePreferenceFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setSharedPreferencesStorage("preferences", Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(getArguments().getInt("esale:XML"), rootKey);
	}
}
