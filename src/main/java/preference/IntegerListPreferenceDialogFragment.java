/*
 * Single-choice list dialog for an integer list preference: tapping a row selects that entry,
 * closes the dialog and stores the matching integer. Entries, values and the checked row are taken
 * from the preference once and carried across recreation in the saved state.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

public class IntegerListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
	private CharSequence[] entries;
	private int[] entryValues;
	private int index;

	public static IntegerListPreferenceDialogFragment newInstance(final String key) {
		final Bundle bundle=new Bundle(1);
		bundle.putString("key",key);
		final IntegerListPreferenceDialogFragment fragment=new IntegerListPreferenceDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private IntegerListPreference getIntegerListPreference() {
		return (IntegerListPreference)getPreference();
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		if (state==null) {
			final IntegerListPreference preference=getIntegerListPreference();
			index=preference.findIndexOfValue(preference.getValue());
			entries=preference.getEntries();
			entryValues=preference.getEntryValues();
		} else {
			index=state.getInt("IntegerListPreferenceDialogFragment.index",0);
			entries=state.getCharSequenceArray("IntegerListPreferenceDialogFragment.entries");
			entryValues=state.getIntArray("IntegerListPreferenceDialogFragment.entryValues");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("IntegerListPreferenceDialogFragment.index",index);
		state.putCharSequenceArray("IntegerListPreferenceDialogFragment.entries",entries);
		state.putIntArray("IntegerListPreferenceDialogFragment.entryValues",entryValues);
	}

	@Override
	public void onClick(final DialogInterface dialog,final int which) {
		// Row positions are 0 or more and button constants are negative, so a non-negative which
		// means a row tap. With entry values {10,20,30}, tapping row 1 sets index 1 and reports a
		// positive result. It then dismisses, and onDialogClosed stores 20.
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
		// The bounds check skips storing when no row is selected or the values are missing. The
		// change listener can still veto the value.
		if (positive && (entryValues!=null) && (index>=0) && (index<entryValues.length)) {
			final IntegerListPreference preference=getIntegerListPreference();
			final int value=entryValues[index];
			if (preference.callChangeListener(value))
				preference.setValue(value);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// The positive button is removed because tapping a row already confirms the choice.
		builder.setSingleChoiceItems(this.entries,this.index,this).setPositiveButton(null,null);
	}
}
