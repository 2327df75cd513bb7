package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.mayer.esale3.R;

import data.AppDatabase;
import files.CompanyNames;
import preference.BasePreferenceFragment;

/**
 * Exchange-server settings of the open company: shared_prefs/server_&lt;company&gt;.xml, which
 * net.solsalio.ExchangeClient reads (and the exchange may replace with the server's copy).
 */
public final class ServerSettingsFragment extends BasePreferenceFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		AppDatabase database = AppDatabase.getInstance();
		database.openDefault(getContext());

		setSharedPreferencesStorage("server_" + CompanyNames.safeName(database.getDatabaseName()), Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_server, rootKey);
	}
}
