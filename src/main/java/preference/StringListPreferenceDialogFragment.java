/*
 * Single-choice list dialog for a string list preference, working like the integer list dialog but
 * with text values. A row tap confirms and closes the dialog, and the chosen entry value is stored
 * as a String if the change listener accepts it. Entries, values and the checked position survive
 * recreation through saved-state keys prefixed with this class name.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

public class StringListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private int index;

	public static StringListPreferenceDialogFragment newInstance(final String key) {
		final Bundle bundle=new Bundle(1);
		bundle.putString("key",key);
		final StringListPreferenceDialogFragment fragment=new StringListPreferenceDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private StringListPreference getStringListPreference() {
		return (StringListPreference)getPreference();
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		if (state==null) {
			final StringListPreference preference=getStringListPreference();
			index=preference.findIndexOfValue(preference.getValue());
			entries=preference.getEntries();
			entryValues=preference.getEntryValues();
		} else {
			// After recreation the saved index is used, defaulting to 0 if it is absent.
			index=state.getInt("StringListPreferenceDialogFragment.index",0);
			entries=state.getCharSequenceArray("StringListPreferenceDialogFragment.entries");
			entryValues=state.getCharSequenceArray("StringListPreferenceDialogFragment.entryValues");
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("StringListPreferenceDialogFragment.index",index);
		state.putCharSequenceArray("StringListPreferenceDialogFragment.entries",entries);
		state.putCharSequenceArray("StringListPreferenceDialogFragment.entryValues",entryValues);
	}

	@Override
	public void onClick(final DialogInterface dialog,final int which) {
		// A non-negative which is a row position, since buttons use negative constants. The tap is
		// turned into a positive result before dismissing, so onDialogClosed stores the row's
		// value.
		if (which>=0) {
			index=which;
			super.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
			dialog.dismiss();
		} else {
			super.onClick(dialog,which);
		}
	}

	@Override
	public void onDialogClosed(final boolean positive) {
		// Nothing is stored unless the result was positive and the index lies within entryValues.
		if (positive && (entryValues!=null) && (index>=0) && (index<entryValues.length)) {
			final StringListPreference preference=getStringListPreference();
			// A null entry value is stored as null rather than as the text "null".
			final String value=((entryValues[index]!=null)?entryValues[index].toString():null);
			if (preference.callChangeListener(value))
				preference.setValue(value);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// No positive button is shown, because choosing a row is the confirmation.
		builder.setSingleChoiceItems(this.entries,this.index,this).setPositiveButton(null,null);
	}
}
