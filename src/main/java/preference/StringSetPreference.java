/*
 * Dialog preference holding a set of strings, with its choices read from XML as parallel entry and
 * value arrays. The set is stored as one comma-joined string and parsed back by splitting on
 * commas, so resolveValues and persistValues must keep the same format. setValues copies the given
 * items into the internal set, persists them and notifies only on a real change. Non-persistent
 * instances keep their set across recreation through SavedState.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.mayer.esale3.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StringSetPreference extends DialogPreference {

	private CharSequence[] entries;
	private CharSequence[] entryValues;

	private Set<String> values=new HashSet<>();
	private boolean valueSet;

	private Set<String> resolveValues(final Set<String> defaultReturnValue) {
		// Returns the fallback when storage is off or nothing is stored; an empty stored string
		// gives an empty set.
		if (! shouldPersist())
			return defaultReturnValue;
		String text=getPersistedString(null);
		if (text!=null) {
			final Set<String> values=new HashSet<>();
			if (!text.isEmpty())
				Collections.addAll(values,text.split("\\s*[,]\\s*"));
			return values;
		}
		else
			return defaultReturnValue;
	}

	private boolean persistValues(final Set<String> values) {
		if (shouldPersist()) {
			// Skips writing and reports success when storage already holds an equal set.
			if (values.equals(resolveValues(null)))
				return true;
			final StringBuilder builder=new StringBuilder();
			// HashSet order is unspecified, so the stored item order may differ between writes.
			// Parsing back into a set makes the order irrelevant.
			for (final String value : values) {
				if (builder.length()>0)
					builder.append(',');
				builder.append(value);
			}
			return persistString(builder.toString());
		}
		// False means nothing was written because storage is off.
		return false;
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
			this.entries=a.getTextArray(0);
			this.entryValues=a.getTextArray(1);
		} finally {
			a.recycle();
		}
	}

	public CharSequence[] getEntries() {
		return entries;
	}

	public CharSequence[] getEntryValues() {
		return entryValues;
	}

	public Set<String> getValues() {
		// Returns the internal set itself, not a copy.
		return this.values;
	}

	public void setValues(final Set<String> values) {
		// Set equality ignores order, so the same items in another order count as unchanged.
		final boolean changed= !this.values.equals(values);
		if (changed || !valueSet) {
			this.values.clear();
			this.values.addAll(values);
			this.valueSet=true;
			persistValues(values);
			if (changed)
				notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a,final int index) {
		// Turns the XML default text array into a set; a missing array gives an empty set.
		final CharSequence[] array=a.getTextArray(index);
		final int length=(array!=null)?array.length:0;
		final Set<String> values=new HashSet<>(length);
		for (int i=0; i<length; i++)
			values.add(array[i].toString());
		return values;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSetInitialValue(final boolean restore,final Object defaultValue) {
		// When restoring, the stored set is parsed with the current set as the fallback; otherwise
		// the XML default is used.
		setValues(restore?resolveValues(this.values):(Set<String>)defaultValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState=super.onSaveInstanceState();
		// Persistent sets come back from storage, so only the base state is saved.
		if (isPersistent())
			return superState;
		final SavedState state=new SavedState(superState);
		state.values=getValues();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		if ((state==null) || ! state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		final SavedState s=(SavedState)state;
		super.onRestoreInstanceState(s.getSuperState());
		setValues(s.values);
	}

	public StringSetPreference(final Context context) {
		this(context,null);
	}

	public StringSetPreference(final Context context,final AttributeSet attrs) {
		this(context,
				attrs,
				TypedArrayUtils.getAttr(context,
						R.attr.dialogPreferenceStyle,
						android.R.attr.dialogPreferenceStyle));
	}

	public StringSetPreference(final Context context,final AttributeSet attrs,final int defStyle) {
		this(context,attrs,defStyle,0);
	}

	public StringSetPreference(final Context context,
	                           final AttributeSet attrs,
	                           final int defStyleAttr,
	                           final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		initAttributes(context,attrs,defStyleAttr,defStyleRes);
	}

	private static class SavedState extends Preference.BaseSavedState {
		Set<String> values;

		public SavedState(Parcel source) {
			super(source);
			this.values=new HashSet<>();
			// The set is read back as the string array that writeToParcel wrote after the base
			// state.
			Collections.addAll(this.values,source.createStringArray());
		}

		@Override
		public void writeToParcel(Parcel dest,int flags) {
			super.writeToParcel(dest,flags);
			dest.writeStringArray(this.values.toArray(new String[this.values.size()]));
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR=new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
