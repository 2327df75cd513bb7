/*
 * A preference dialog that lets the user tick several entries and stores the ticked entry values
 * as a string set. onCreate fills the working set and the entry arrays, either from the preference
 * or from the saved bundle. onPrepareDialogBuilder turns that set into the checked flags of a
 * multi-choice list. onClick adds or removes values and notes any real change. onDialogClosed
 * writes the set back only after a positive close with changes that the change listener accepts.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StringSetPreferenceDialogFragment extends PreferenceDialogFragmentCompat
    implements DialogInterface.OnMultiChoiceClickListener {

  /**
   * Working copy of the ticked entry values; the preference only receives it in onDialogClosed
   * after a positive close.
   */
  private Set<String> selectedValues = new HashSet<>();
  /**
   * Becomes true at the first click that really adds or removes a value, and stays true even if a
   * later click undoes it.
   */
  private boolean changed;
  private CharSequence[] entries;
  private CharSequence[] entryValues;

  public static StringSetPreferenceDialogFragment newInstance(String key) {
    Bundle args = new Bundle(1);
    args.putString("key", key);

    StringSetPreferenceDialogFragment frag = new StringSetPreferenceDialogFragment();
    frag.setArguments(args);
    return frag;
  }

  private StringSetPreference getStringSetPreference() {
    return (StringSetPreference) getPreference();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On first creation the state comes from the preference; after recreation it comes from the
    // bundle written by onSaveInstanceState, so ticks that are not yet saved survive.
    if (savedInstanceState == null) {
      StringSetPreference pref = getStringSetPreference();
      selectedValues.clear();
      selectedValues.addAll(pref.getValues());
      changed = false;
      entries = pref.getEntries();
      entryValues = pref.getEntryValues();
    } else {
      ArrayList<String> selected =
          savedInstanceState.getStringArrayList("StringSetPreferenceDialogFragment.values");
      if (selected != null) {
        selectedValues.clear();
        selectedValues.addAll(selected);
      }
      changed = savedInstanceState.getBoolean("StringSetPreferenceDialogFragment.changed", false);
      entries =
          savedInstanceState.getCharSequenceArray("StringSetPreferenceDialogFragment.entries");
      entryValues =
          savedInstanceState.getCharSequenceArray("StringSetPreferenceDialogFragment.entryValues");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putStringArrayList("StringSetPreferenceDialogFragment.values",
        new ArrayList<>(selectedValues));
    outState.putBoolean("StringSetPreferenceDialogFragment.changed", changed);
    outState.putCharSequenceArray("StringSetPreferenceDialogFragment.entries", entries);
    outState.putCharSequenceArray("StringSetPreferenceDialogFragment.entryValues", entryValues);
  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    String value = entryValues[which].toString();
    // Set.add and Set.remove return false when nothing changed, so a repeated tick leaves changed
    // alone; |= keeps it true once set.
    changed |= isChecked ? selectedValues.add(value) : selectedValues.remove(value);
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    StringSetPreference pref = getStringSetPreference();
    if (positiveResult && changed) {
      // The change listener and setValues receive this same set instance.
      final Set<String> newValues = selectedValues;
      if (pref.callChangeListener(newValues)) {
        pref.setValues(newValues);
      }
    }
    // Reset so that a later close without clicks does not write again.
    changed = false;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    // A null entryValues gives no checked items; otherwise, e.g. set {"b"} with entry values
    // ["a","b"] gives [false, true].
    boolean[] checked = new boolean[entryValues != null ? entryValues.length : 0];
    for (int i = 0; i < checked.length; i++) {
      checked[i] = selectedValues.contains(entryValues[i].toString());
    }
    builder.setMultiChoiceItems(this.entries, checked, this);
  }
}
