/*
 * Text-entry dialog for a StringPreference. The field takes its input type, hint, length limit and
 * IME options from the preference and starts with the current value. On a positive close, the text
 * is stored if the change listener accepts it. Done, or Enter with no text field below, confirms
 * like the positive button, and an optional TextInputLayout gets a show/hide toggle for password
 * input types.
 */
package preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Values;

final public class StringPreferenceDialogFragment extends PreferenceDialogFragmentCompat
		implements TextView.OnEditorActionListener {
	private EditText editText;
	private CharSequence text;

	public static StringPreferenceDialogFragment newInstance(final String key) {
		final Bundle bundle=new Bundle(1);
		bundle.putString("key",key);
		final StringPreferenceDialogFragment fragment=new StringPreferenceDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private StringPreference getStringPreference() {
		return (StringPreference)getPreference();
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		// Only the first creation reads the preference; recreation restores the text saved in
		// onSaveInstanceState.
		if (state==null)
			this.text=getStringPreference().getValue();
		else
			this.text=state.getCharSequence("StringPreferenceDialogFragment.text");
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putCharSequence("StringPreferenceDialogFragment.text",this.text);
	}

	@Override
	public boolean onEditorAction(final TextView view,final int actionId,final KeyEvent event) {
		switch (actionId) {
			// Enter sends IME_NULL. If another text field follows, returning false lets focus move
			// on; otherwise the case falls through to confirm.
			case EditorInfo.IME_NULL:
				final View nextFocusForwardView=view.focusSearch(View.FOCUS_DOWN);
				if (nextFocusForwardView!=null) {
					if (nextFocusForwardView.onCheckIsTextEditor())
						return false;
				}
			case EditorInfo.IME_ACTION_DONE:
				// Acting only on key-up confirms once per key press. Soft-keyboard actions arrive
				// with a null event.
				if ((event==null) || (event.getAction()==KeyEvent.ACTION_UP)) {
					final Dialog dialog=getDialog();
					if (dialog!=null) {
						onClick(dialog,DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				}
				return true;
		}
		return false;
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		this.editText=(EditText)view.findViewById(android.R.id.edit);
		if (this.editText==null)
			throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
		final StringPreference preference=getStringPreference();
		preference.configureEditText(this.editText);
		this.editText.setOnEditorActionListener(this);
		this.editText.setSelectAllOnFocus(true);
		this.editText.setText(text);
		// The inputArea view is optional in the layout; without it, no password toggle is shown.
		final TextInputLayout input_area=(TextInputLayout)view.findViewById(android.R.id.inputArea);
		if (input_area!=null) {
			input_area.setPasswordVisibilityToggleEnabled(preference.isPasswordInputType());
		}
	}

	@Override
	public void onDialogClosed(final boolean positive) {
		if (! positive)
			return;
		String value=Values.toStringOrNull(this.editText.getText());
		// Empty text is stored as null, which makes the preference disable its dependents.
		if ((value!=null) && value.length()==0)
			value=null;
		final StringPreference preference=getStringPreference();
		// callChangeListener returns false for an unchanged value, so nothing is written in that
		// case.
		if (preference.callChangeListener(value))
			preference.setValue(value);
	}

	@Override
	protected boolean needInputMethod() {
		return true;
	}
}
