/*
 * Defines an int preference edited as text in a dialog. The constructor reads hint, input type,
 * length limit and IME options from the StringPreference styleable, and configureEditText()
 * applies them to the dialog's editor. setValue() persists the value, and the summary formats it.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mayer.esale3.R;

/**
 * A whole-number preference edited in a text dialog (IntegerPreferenceDialogFragment). The value
 * is persisted as an int; "%s" in the summary is replaced with the value.
 */
public class IntegerPreference extends DialogPreference {

	/**
	 * Shown as the editor's hint; null clears it.
	 */
	private CharSequence hint;
	private int inputType;
	private int maxLength;
	private int imeOptions;

	/**
	 * Current value; it starts at 0 until onSetInitialValue() calls setValue().
	 */
	private int value;
	/**
	 * Remembered in onGetDefaultValue() when the default is read from attributes; 0 otherwise.
	 */
	private int defaultValue;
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
			this.hint =a.getText(0);
			// Without an input type the editor takes signed whole numbers.
			this.inputType =a.getInt(2,InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
			// -1 means no length limit.
			this.maxLength =a.getInt(1,-1);
			this.imeOptions =a.getInt(3,0);
		} finally {
			a.recycle();
		}
	}

	public int getValue() {
		return this.value;
	}

	public int getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * Zero IME options or input type leave the editor's own settings alone. The length filter
	 * replaces any filters the editor had.
	 */
	void configureEditText(final EditText editText) {
		if (this.imeOptions!=0)
			editText.setImeOptions(this.imeOptions);
		if (this.inputType!=0)
			editText.setInputType(this.inputType);
		editText.setHint(this.hint);
		if (this.maxLength>=0)
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
	}

	public void setValue(final int value) {
		final boolean changed=(this.value!=value);
		// The first call persists even an unchanged value; later calls with the same value do
		// nothing.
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
		// The int is formatted through "%s", so 42 appears as "42".
		return String.format(summary.toString(),this.value);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a,final int index) {
		// Stored as well as returned, so getDefaultValue() can report it.
		this.defaultValue=a.getInt(index,0);
		return this.defaultValue;
	}

	@Override
	protected void onSetInitialValue(final boolean restore,final Object defaultValue) {
		// When restoring, the current value serves as the fallback if nothing is persisted;
		// otherwise the declared default applies, or 0 without one.
		setValue(restore?getPersistedInt(this.value):((defaultValue!=null)?(Integer)defaultValue:0));
	}

	public IntegerPreference(final Context context) {
		this(context,null);
	}

	public IntegerPreference(final Context context,final AttributeSet attrs) {
		this(context,
				attrs,
				TypedArrayUtils.getAttr(context,
						R.attr.editTextPreferenceStyle,
						android.R.attr.editTextPreferenceStyle));
	}

	public IntegerPreference(final Context context,final AttributeSet attrs,final int defStyle) {
		this(context,attrs,defStyle,0);
	}

	public IntegerPreference(final Context context,
	                         final AttributeSet attrs,
	                         final int defStyleAttr,
	                         final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		initAttributes(context,attrs,defStyleAttr,defStyleRes);
		// Zero means the attributes named no layout, so the bundled edit layout is used.
		if (getDialogLayoutResource()==0)
			setDialogLayoutResource(R.layout.preference_dialog_edit);
	}
}
