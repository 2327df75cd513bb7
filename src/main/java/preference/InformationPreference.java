/*
 * Declares a dialog preference that holds no value and only opens a dialog with its message. Its
 * constructors all chain to the four-argument one, which uses the information layout unless the
 * attributes name another.
 */
package preference;

import android.content.Context;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.mayer.esale3.R;

/**
 * A preference that only shows its dialog message (InformationPreferenceDialogFragment); it stores
 * nothing.
 */
public class InformationPreference extends DialogPreference {

	public InformationPreference(final Context context) {
		// A null attribute set leaves everything to the default style.
		this(context,null);
	}

	public InformationPreference(final Context context,final AttributeSet attrs) {
		// Uses the support library's dialog preference style, falling back to the platform one.
		this(context,
				attrs,
				TypedArrayUtils.getAttr(context,
						R.attr.dialogPreferenceStyle,
						android.R.attr.dialogPreferenceStyle));
	}

	public InformationPreference(final Context context,final AttributeSet attrs,final int defStyle) {
		this(context,attrs,defStyle,0);
	}

	public InformationPreference(final Context context,
	                             final AttributeSet attrs,
	                             final int defStyleAttr,
	                             final int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		// Zero means the XML or style gave no layout, so the bundled one is used.
		if (getDialogLayoutResource()==0)
			setDialogLayoutResource(R.layout.preference_dialog_information);
	}
}
