/*
 * Defines a single-choice list preference whose values are ints. The constructor reads the labels
 * and a resource array of values from attributes. setValue() stores and persists the choice, and
 * getEntry() maps it back to its label for the summary. The labels and values are parallel arrays
 * matched by index.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.mayer.esale3.R;

/**
 * A single-choice list whose values are whole numbers (IntegerListPreferenceDialogFragment). The
 * value is persisted as an int; "%s" in the summary is replaced with the chosen entry.
 */
public class IntegerListPreference extends DialogPreference {

	/**
	 * Shown labels; entries[i] belongs to entryValues[i].
	 */
	private CharSequence[] entries;
	/**
	 * The lengths of the two arrays are not checked against each other; getEntry() guards the
	 * index instead.
	 */
	private int[] entryValues;

	private int value;
	/**
	 * False until the first setValue(), so the first value is persisted even when it equals the
	 * field's initial 0.
	 */
	private boolean valueSet;

	/**
	 * A resource id of 0 means no array and gives null. Items that are not ints read as 0, and the
	 * TypedArray is recycled even if reading throws.
	 */
	private int[] loadValues(final int arrayId) {
		if (arrayId==0)
			return null;
		final TypedArray a=getContext().getResources().obtainTypedArray(arrayId);
		try {
			final int[] values=new int[a.length()];
			for (int i=0; i<values.length; i++)
				values[i]=a.getInt(i,0);
			return values;
		} finally {
			a.recycle();
		}
	}

	private void initAttributes(final Context context,
	                            final AttributeSet attrs,
	                            final int defStyleAttr,
	                            final int defStyleRes) {
		final TypedArray a=context.obtainStyledAttributes(attrs,
				R.styleable.StringSetPreference,
				defStyleAttr,
				defStyleRes);
		try {
			// Indexes 0 and 1 of the StringSetPreference styleable hold the label array and the
			// value array's resource id.
			this.entries=a.getTextArray(0);
			this.entryValues=loadValues(a.getResourceId(1,0));
		} finally {
			a.recycle();
		}
	}

	/**
	 * Linear search: with duplicate values the first index wins, and -1 means no match or no
	 * values.
	 */
	public int findIndexOfValue(final int value) {
		if (this.entryValues!=null) {
			for (int i=0; i<this.entryValues.length; i++)
				if (this.entryValues[i]==value)
					return i;
		}
		return -1;
	}

	public CharSequence getEntry() {
		final int index=findIndexOfValue(this.value);
		// Null when the value is not in the list or the labels are fewer than the values.
		return ((index>=0) && (this.entries!=null) && (index<this.entries.length))?this.entries[index]:null;
	}

	public CharSequence[] getEntries() {
		return this.entries;
	}

	public int[] getEntryValues() {
		return this.entryValues;
	}

	public int getValue() {
		return this.value;
	}

	public void setEntries(final CharSequence[] entries) {
		this.entries=entries;
	}

	public void setEntries(final int entriesResId) {
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}

	public void setEntryValues(final int[] entryValues) {
		this.entryValues=entryValues;
	}

	public void setEntryValues(final int entryValuesResId) {
		setEntryValues(loadValues(entryValuesResId));
	}

	public void setValue(final int value) {
		final boolean changed=(this.value!=value);
		// On the first call with 0, changed is false but valueSet is false, so 0 is persisted
		// without a change notice.
		if (changed || ! this.valueSet) {
			this.value=value;
			this.valueSet=true;
			persistInt(value);
			if (changed)
				notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence summary=super.getSummary();
		if (summary==null)
			return null;
		final CharSequence entry=getEntry();
		// With a summary of "Mode: %s" and the entry "Fast", the result is "Mode: Fast"; an
		// unknown value gives "Mode: ".
		return String.format(summary.toString(),(entry!=null)?entry:"");
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a,final int index) {
		// A default that is not an int reads as 0.
		return a.getInt(index,0);
	}

	@Override
	protected void onSetInitialValue(final boolean restore,final Object defaultValue) {
		// When restoring, the current value serves as the fallback if nothing is persisted;
		// otherwise the declared default applies, or 0 without one.
		setValue(restore?getPersistedInt(this.value):((defaultValue!=null)?(Integer)defaultValue:0));
	}

	public IntegerListPreference(final Context context) {
		this(context,null);
	}

	public IntegerListPreference(final Context context,final AttributeSet attrs) {
		this(context,
				attrs,
				TypedArrayUtils.getAttr(context,
						R.attr.dialogPreferenceStyle,
						android.R.attr.dialogPreferenceStyle));
	}

	public IntegerListPreference(final Context context,final AttributeSet attrs,final int defStyle) {
		this(context,attrs,defStyle,0);
	}

	public IntegerListPreference(final Context context,
	                             final AttributeSet attrs,
	                             final int defStyleAttr,
	                             final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		initAttributes(context,attrs,defStyleAttr,defStyleRes);
	}
}
