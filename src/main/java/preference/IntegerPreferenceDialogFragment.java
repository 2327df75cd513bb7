/*
 * Text-entry dialog for an integer preference. The field is set up by the preference and filled
 * with the current value. On a positive close, the text is parsed and stored if the change
 * listener agrees. Pressing Done, or Enter when no text field follows, confirms the dialog as if
 * the positive button were pressed.
 */
package preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Values;

final public class IntegerPreferenceDialogFragment extends PreferenceDialogFragmentCompat
		implements TextView.OnEditorActionListener {
	private EditText editText;
	private int value;

	public static IntegerPreferenceDialogFragment newInstance(final String key) {
		final Bundle bundle=new Bundle(1);
		bundle.putString("key",key);
		final IntegerPreferenceDialogFragment fragment=new IntegerPreferenceDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private IntegerPreference getIntegerPreference() {
		return (IntegerPreference)getPreference();
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		// The value comes from the preference only on first creation; after recreation it comes
		// from the saved state.
		if (state==null)
			this.value=getIntegerPreference().getValue();
		else
			this.value=state.getInt("IntegerPreferenceDialogFragment.value");
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("IntegerPreferenceDialogFragment.value",this.value);
	}

	@Override
	public boolean onEditorAction(final TextView view,final int actionId,final KeyEvent event) {
		switch (actionId) {
			// Enter sends IME_NULL. When the next view below is another text field, returning
			// false lets focus move there; otherwise the case falls through and confirms like
			// Done.
			case EditorInfo.IME_NULL:
				final View nextFocusForwardView=view.focusSearch(View.FOCUS_DOWN);
				if (nextFocusForwardView!=null) {
					if (nextFocusForwardView.onCheckIsTextEditor())
						return false;
				}
			case EditorInfo.IME_ACTION_DONE:
				// A key press sends both down and up events, so acting only on up confirms once.
				// Soft-keyboard actions arrive with a null event.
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
		// The dialog layout must provide the field under the platform edit id.
		if (this.editText==null)
			throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
		final IntegerPreference preference=getIntegerPreference();
		preference.configureEditText(this.editText);
		this.editText.setOnEditorActionListener(this);
		this.editText.setSelectAllOnFocus(true);
		this.editText.setText(String.valueOf(this.value));
	}

	@Override
	public void onDialogClosed(final boolean positive) {
		if (! positive)
			return;
		final IntegerPreference preference=getIntegerPreference();
		// The text is parsed with the preference's default value passed as the fallback.
		final int value=Values.toIntOrDefault(this.editText.getText(),preference.getDefaultValue());
		if (preference.callChangeListener(value))
			preference.setValue(value);
	}

	@Override
	protected boolean needInputMethod() {
		// Asks the base dialog to bring up the soft keyboard with the dialog.
		return true;
	}
}
