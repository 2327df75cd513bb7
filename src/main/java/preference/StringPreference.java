/*
 * Dialog preference holding one text value, with edit-field settings read from XML and applied by
 * configureEditText when its dialog binds. setValue persists the text and notifies dependents and
 * listeners. getSummary treats the summary as a format string and fills it with the value, or with
 * asterisks for password input types. A non-persistent instance keeps its value across recreation
 * through SavedState.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mayer.esale3.R;

public class StringPreference extends DialogPreference {

	private CharSequence hint;
	private int inputType;
	private int maxLength;
	private int imeOptions;

	private String value;
	private boolean valueSet;

	private void initAttributes(final Context context,
	                            final AttributeSet attrs,
	                            final int defStyleAttr,
	                            final int defStyleRes) {
		final TypedArray a=context.obtainStyledAttributes(attrs,
				R.styleable.StringPreference,
				defStyleAttr,
				defStyleRes);
		try {
			// Styleable indices are 0 hint, 1 max length, 2 input type and 3 IME options. A max
			// length of -1, or 0 for the other numbers, leaves the EditText's own setting in
			// place.
			this.hint =a.getText(0);
			this.inputType =a.getInt(2,0);
			this.maxLength =a.getInt(1,-1);
			this.imeOptions =a.getInt(3,0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Gives one asterisk per character, so "abc" becomes "***". Null or empty text gives null,
	 * which the summary shows as an empty string.
	 */
	private String getMaskedText() {
		final CharSequence text=getValue();
		final int length=(text!=null)?text.length():0;
		if (length<=0) {
			return null;
		}
		final char[] mask=new char[length];
		for (int i=0; i<length; ++i)
			mask[i]='*';
		return new String(mask);
	}

	public String getValue() {
		return this.value;
	}

	boolean isPasswordInputType() {
		// Flags such as multi-line are masked off, so only class and variation decide. For
		// example, TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD plus a flag still counts as a
		// password.
		final int type=(this.inputType&(InputType.TYPE_MASK_CLASS|InputType.TYPE_MASK_VARIATION));
		return (type==(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) ||
				(type==(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
				(type==(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD));
	}

	boolean isWebPasswordInputType() {
		final int type=(this.inputType&(InputType.TYPE_MASK_CLASS|InputType.TYPE_MASK_VARIATION));
		return (type==(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
	}

	void configureEditText(final EditText editText) {
		if (this.imeOptions!=0)
			editText.setImeOptions(this.imeOptions);
		if (this.inputType!=0)
			editText.setInputType(this.inputType);
		editText.setHint(this.hint);
		// Only the visible-password text variation is given the default typeface here.
		if (isWebPasswordInputType())
			editText.setTypeface(Typeface.DEFAULT);
		if (this.maxLength>=0)
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
	}

	public void setHint(final String hint) {
		this.hint=hint;
	}

	public void setInputType(final int type) {
		this.inputType=type;
	}

	public void setMaxLength(final int maxLength) {
		this.maxLength=maxLength;
	}

	public void setValue(final String text) {
		final boolean changed= !TextUtils.equals(this.value,text);
		// The first call persists even an unchanged value, so the initial value gets written.
		// Notifications follow only a real change. Dependents are told only when the blocking
		// state flips between empty and non-empty text.
		if (changed || ! this.valueSet) {
			final boolean wasBlocking=shouldDisableDependents();
			this.value=text;
			this.valueSet=true;
			persistString(text);
			if (changed) {
				final boolean isBlocking=shouldDisableDependents();
				if (isBlocking!=wasBlocking)
					notifyDependencyChange(isBlocking);
				notifyChanged();
			}
		}
	}

	@Override
	public CharSequence getSummary() {
		final CharSequence summary=super.getSummary();
		if (summary==null)
			return null;
		final String text=(isPasswordInputType()?getMaskedText():getValue());
		// With summary "Server: %s" and value "host", the result is "Server: host". A summary
		// without a format specifier comes back unchanged.
		return String.format(summary.toString(),text!=null?text:"");
	}

	@Override
	public boolean callChangeListener(final Object newValue) {
		// An unchanged value returns false without calling the listener, so the dialogs then skip
		// setValue.
		return ! TextUtils.equals(this.value,((String)newValue)) && super.callChangeListener(newValue);
	}

	@Override
	public boolean shouldDisableDependents() {
		// Null or empty text disables dependents.
		return TextUtils.isEmpty(this.value) || super.shouldDisableDependents();
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a,final int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(final boolean restore,final Object defaultValue) {
		// When restoring, the stored string is read with the current value as the fallback.
		setValue(restore?getPersistedString(this.value):(String)defaultValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState=super.onSaveInstanceState();
		// A persistent value comes back from storage, so only the base state is saved.
		if (isPersistent())
			return superState;
		final SavedState state=new SavedState(superState);
		state.value=getValue();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		// Any other state class is handed to the base class unchanged.
		if ((state==null) || ! state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		final SavedState s=(SavedState)state;
		super.onRestoreInstanceState(s.getSuperState());
		setValue(s.value);
	}

	public StringPreference(final Context context) {
		this(context,null);
	}

	public StringPreference(final Context context,final AttributeSet attrs) {
		// Uses the platform edit-text preference style when the app theme defines none.
		this(context,
				attrs,
				TypedArrayUtils.getAttr(context,
						R.attr.editTextPreferenceStyle,
						android.R.attr.editTextPreferenceStyle));
	}

	public StringPreference(final Context context,final AttributeSet attrs,final int defStyle) {
		this(context,attrs,defStyle,0);
	}

	public StringPreference(final Context context,
	                        final AttributeSet attrs,
	                        final int defStyleAttr,
	                        final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		initAttributes(context,attrs,defStyleAttr,defStyleRes);
	}

	private static class SavedState extends Preference.BaseSavedState {
		String value;

		/**
		 * Fields are read in the order writeToParcel wrote them: base state first, then the value.
		 */
		public SavedState(Parcel source) {
			super(source);
			this.value=source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest,int flags) {
			super.writeToParcel(dest,flags);
			dest.writeString(this.value);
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
