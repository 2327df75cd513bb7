/*
 * Base preference screen that opens the matching dialog for each custom preference type and
 * adjusts click and list behaviour. When a dialog preference is shown, onDisplayPreferenceDialog
 * lets the callback fragment handle it first and then the activity. If neither does and no dialog
 * with the shared tag is already showing, it asks createDialogFragment for a custom dialog and
 * falls back to the library's stock ones. Each dialog gets this fragment as its target so it can
 * look its preference up by key.
 */
package preference;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.MultiSelectListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.internal.AbstractMultiSelectListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
	/**
	 * A preference without an intent counts as resolvable; otherwise the result is true only when
	 * some activity matches the intent under MATCH_DEFAULT_ONLY.
	 */
	private boolean isIntentResolvable(final Preference preference) {
		final Intent intent=preference.getIntent();
		if (intent==null)
			return true;
		final PackageManager manager=getContext().getPackageManager();
		return manager.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY)!=null;
	}

	/**
	 * Maps each custom preference class to its dialog, passing only the key. Any other type gives
	 * null, so the caller can try the stock dialogs.
	 */
	public DialogFragment createDialogFragment(final Preference preference) {
		if (preference instanceof StringPreference)
			return StringPreferenceDialogFragment.newInstance(preference.getKey());
		if (preference instanceof IntegerPreference)
			return IntegerPreferenceDialogFragment.newInstance(preference.getKey());
		if (preference instanceof StringListPreference)
			return StringListPreferenceDialogFragment.newInstance(preference.getKey());
		if (preference instanceof IntegerListPreference)
			return IntegerListPreferenceDialogFragment.newInstance(preference.getKey());
		if (preference instanceof StringSetPreference)
			return StringSetPreferenceDialogFragment.newInstance(preference.getKey());
		if (preference instanceof InformationPreference)
			return InformationPreferenceDialogFragment.newInstance(preference.getKey());
		return null;
	}

	@Override
	public void onDisplayPreferenceDialog(final Preference preference) {
		// The activity is asked only if the callback fragment did not handle the request.
		boolean handled=false;
		if (getCallbackFragment() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)
			handled=((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)getCallbackFragment()).onPreferenceDisplayDialog(this,preference);
		if (!handled && (getActivity() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback))
			handled=((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)getActivity()).onPreferenceDisplayDialog(this,preference);
		if (handled)
			return;

		// don't create dialog twice.
		final String TAG="android.support.v7.preference.PreferenceFragment.DIALOG";
		// Without this check, a second tap while a dialog is open would stack another dialog under
		// the same tag.
		if (getFragmentManager().findFragmentByTag(TAG)!=null)
			return;

		// create preference dialog
		DialogFragment f=createDialogFragment(preference);
		if (f==null) {
			if (preference instanceof EditTextPreference)
				f=EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
			else if (preference instanceof ListPreference)
				f=ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
			else if (preference instanceof AbstractMultiSelectListPreference)
				f=MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
			else
				throw new IllegalArgumentException("Tried to display dialog for unknown preference type."+" Did you forget to override onCreateCustomPreferenceDialog()?");
		}
		// The library dialog finds its preference by key through the target fragment, so the
		// target must be set before show.
		f.setTargetFragment(this,0);
		f.show(getFragmentManager(),TAG);
	}

	/**
	 * Changes which shared preferences file and mode this screen's preferences use. Preferences
	 * that already loaded their values keep what they read, so call this before preferences are
	 * added.
	 */
	public void setSharedPreferencesStorage(final String name,final int mode) {
		final PreferenceManager manager=getPreferenceManager();
		manager.setSharedPreferencesName(name);
		manager.setSharedPreferencesMode(mode);
	}

	@Override
	public boolean onPreferenceTreeClick(final Preference preference) {
		// Returning true marks the click as consumed, so a preference whose intent no activity can
		// handle does not try to start it.
		return super.onPreferenceTreeClick(preference) || !isIntentResolvable(preference);
	}

	@Override
	public RecyclerView onCreateRecyclerView(final LayoutInflater inflater,final ViewGroup parent,final Bundle savedInstanceState) {
		final RecyclerView view=super.onCreateRecyclerView(inflater,parent,savedInstanceState);
		// Lets the RecyclerView skip measuring itself again when its adapter contents change.
		view.setHasFixedSize(true);
		return view;
	}
}
