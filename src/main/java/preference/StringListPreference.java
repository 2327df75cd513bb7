/*
 * A dialog preference that holds one string chosen from two parallel arrays, display entries and
 * stored entry values, which are read from XML attributes at construction or set in code. The
 * value is matched to its entry by its index in the values array, and that entry fills the
 * summary. setValue persists the string and notifies listeners only on a real change.
 * onSetInitialValue sends both the restored value and the default value through setValue.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mayer.esale3.R;

/**
 * A single-choice list of text values (StringListPreferenceDialogFragment). The value is persisted
 * as a string; "%s" in the summary is replaced with the chosen entry.
 */
public class StringListPreference extends DialogPreference {

	private CharSequence[] entries;
	private CharSequence[] entryValues;

	private String value;
	private boolean valueSet;

	private void initAttributes(final Context context,
	                            final AttributeSet attrs,
	                            final int defStyleAttr,
	                            final int defStyleRes) {
		final TypedArray a=context.obtainStyledAttributes(attrs,
				R.styleable.StringSetPreference,
				defStyleAttr,
				defStyleRes);
		try {
			// Entries and entry values come from the first and second attributes of the styleable.
			// The two arrays are matched by position, so entries[i] is shown for entryValues[i].
			this.entries=a.getTextArray(0);
			this.entryValues=a.getTextArray(1);
		} finally {
			a.recycle();
		}
	}

	public int findIndexOfValue(final String value) {
		if ((value!=null) && (this.entryValues!=null)) {
			// Searches from the end, so with a duplicated value the last index wins: values
			// {"a","b","a"} and "a" give 2. A null value or a missing values array gives -1.
			for (int i=this.entryValues.length-1; i>=0; i--)
				if (value.contentEquals(this.entryValues[i]))
					return i;
		}
		return -1;
	}

	public CharSequence getEntry() {
		final int index=findIndexOfValue(this.value);
		return ((index>=0) && (this.entries!=null) && (index<this.entries.length))?this.entries[index]:null;
	}

	public CharSequence[] getEntries() {
		return this.entries;
	}

	public CharSequence[] getEntryValues() {
		return this.entryValues;
	}

	public String getValue() {
		return this.value;
	}

	public void setEntries(final CharSequence[] entries) {
		this.entries=entries;
	}

	public void setEntryValues(final CharSequence[] entryValues) {
		this.entryValues=entryValues;
	}

	public void setValue(final String value) {
		final boolean changed= !TextUtils.equals(this.value,value);
		// The first call persists even an unchanged value, so a null initial value is still stored
		// once. Listeners hear only of real changes.
		if (changed || ! this.valueSet) {
			this.value=value;
			this.valueSet=true;
			persistString(value);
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
		// Example: summary "Mode: %s" with entry "Fast" gives "Mode: Fast". With no matching entry
		// the placeholder becomes empty.
		return String.format(summary.toString(),(entry!=null)?entry:"");
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a,final int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(final boolean restore,final Object defaultValue) {
		setValue(restore?getPersistedString(this.value):(String)defaultValue);
	}

	public StringListPreference(final Context context) {
		this(context,null);
	}

	public StringListPreference(final Context context,final AttributeSet attrs) {
		this(context,
				attrs,
				TypedArrayUtils.getAttr(context,
						R.attr.dialogPreferenceStyle,
						android.R.attr.dialogPreferenceStyle));
	}

	public StringListPreference(final Context context,final AttributeSet attrs,final int defStyle) {
		this(context,attrs,defStyle,0);
	}

	public StringListPreference(final Context context,
	                            final AttributeSet attrs,
	                            final int defStyleAttr,
	                            final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		initAttributes(context,attrs,defStyleAttr,defStyleRes);
	}
}
