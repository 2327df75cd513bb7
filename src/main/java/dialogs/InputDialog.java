/*
 * Shows a single-field text prompt with an optional message and positive and negative buttons, and
 * reports which button closed it to the listener held by the base fragment. Each setter stores its
 * value in a field and, once the views exist, applies it at once, and onCreateView replays every
 * field through the same setters, so options may be set before or after the view is built.
 * onSaveInstanceState writes the fields and onCreate reads them back before the base onCreate
 * runs. Enter, the keyboard's done action and the positive button all reach the listener through
 * onClick.
 */
package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale3.R;

import text.DigitsFilter;
import text.NumberMask;
import text.TextFilter;
import ui.ViewUtils;
import content.AppPreferences;

public final class InputDialog
		extends BaseDialogFragment
		implements View.OnClickListener,
				View.OnKeyListener,
				TextView.OnEditorActionListener,
				TextWatcher {
	private EditText editText;
	private TextInputLayout inputLayout;
	private Button positiveButton;
	private Button negativeButton;
	private TextView messageView;

	private int inputType = InputType.TYPE_CLASS_TEXT;
	private boolean allowEmpty = true;
	/**
	 * -1 means no length limit and no counter; any value from 0 up turns both on in setMaxLength.
	 */
	private int maxLength = -1;
	private int maxLines = 1;
	/**
	 * -1 means no DigitsFilter; any value from 0 up installs one in setDigits.
	 */
	private int digits = -1;
	private CharSequence text;
	private CharSequence hint;
	private CharSequence ignoredChars;
	private CharSequence message;

	private boolean enabled = true;
	/**
	 * Built in onCreate from the locale in the app preferences; setInputType attaches it to the
	 * field only for decimal number input.
	 */
	private NumberMask transformationMethod;

	public InputDialog() {
	}

	/**
	 * When empty input is refused, the positive button is enabled only while the field holds text,
	 * and afterTextChanged keeps it in step after each edit.
	 */
	public void setAllowEmpty(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;

		if (positiveButton != null) {
			if (allowEmpty) {
				positiveButton.setEnabled(true);
			} else {
				positiveButton.setEnabled(!TextUtils.isEmpty(editText.getText()));
			}
		}
	}

	public void setDigits(int digits) {
		this.digits = digits;

		if (editText != null) {
			if (digits > -1) {
				ViewUtils.addFilter(editText, new DigitsFilter(digits));
			} else {
				ViewUtils.removeFilter(editText, DigitsFilter.class);
			}
		}
	}

	public void setHintResource(int hint) {
		setHint(getText(hint));
	}
	public void setHint(CharSequence hint) {
		this.hint = hint;

		if (editText != null) {
			editText.setHint(hint);
		}
	}

	/**
	 * Strips the given characters from text already in the field, while later edits are stripped
	 * in afterTextChanged; null leaves the current text unchanged.
	 */
	public void setIgnoredChars(CharSequence chars) {
		this.ignoredChars = chars;

		if (editText != null && chars != null) {
			TextFilter.apply(editText.getText(), ignoredChars);
		}
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;

		if (editText != null) {
			// The NumberMask transformation changes only how decimal numbers are displayed; for
			// any other type the raw text is shown.
			if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
				editText.setTransformationMethod(transformationMethod);
			} else {
				editText.setTransformationMethod(null);
			}

			// Single-line fields listen for Enter so that it submits, while multi-line fields
			// leave Enter free to insert a line break.
			if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
				editText.setOnKeyListener(null);
			} else {
				editText.setOnKeyListener(this);
			}

			editText.setInputType(inputType);
		}
	}

	public void setInputEnabled(boolean enabled) {
		this.enabled = enabled;

		if (editText != null) {
			editText.setEnabled(enabled);
		}
	}

	/**
	 * Both the field and its layout must exist; for example 10 shows a counter of n/10 and the
	 * LengthFilter blocks an eleventh character, while -1 or less removes the counter and the
	 * filter.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;

		if (editText != null && inputLayout != null) {
			if (maxLength > -1) {
				inputLayout.setCounterEnabled(true);
				inputLayout.setCounterMaxLength(maxLength);

				ViewUtils.addFilter(editText, new InputFilter.LengthFilter(maxLength));
			} else {
				inputLayout.setCounterEnabled(false);

				ViewUtils.removeFilter(editText, InputFilter.LengthFilter.class);
			}
		}
	}

	public void setMaxLines(int maxLines) {
		// Values below 1 are clamped, so 0 or a negative number behaves like 1.
		if (maxLines < 1) {
			maxLines = 1;
		}

		this.maxLines = maxLines;

		if (editText != null) {
			// Several lines wrap text vertically, while a single line scrolls horizontally
			// instead.
			if (maxLines > 1) {
				editText.setMaxLines(maxLines);
				editText.setHorizontallyScrolling(false);
			} else {
				editText.setMaxLines(1);
				editText.setHorizontallyScrolling(true);
			}
		}
	}

	public void setMessage(CharSequence message) {
		this.message = message;

		if (messageView != null) {
			messageView.setText(message);
			// An empty or null message hides the view so that no blank space is left above the
			// field.
			messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		}
	}

	public void setText(CharSequence text) {
		this.text = text;

		if (editText != null) {
			editText.setText(text);
			// Selecting the whole text lets the first keystroke replace the preset value.
			editText.selectAll();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init formatter
		AppPreferences prefs = new AppPreferences(getActivity());
		// Created before the view is built, because setInputType, called from onCreateView, needs
		// the mask to attach.
		transformationMethod = new NumberMask(prefs.getLocale());

		// read state
		if (savedInstanceState != null) {
			// These defaults match the field initialisers.
			text = savedInstanceState.getCharSequence("esale:text");
			message = savedInstanceState.getCharSequence("esale:message");
			hint = savedInstanceState.getCharSequence("esale:hint");
			ignoredChars = savedInstanceState.getCharSequence("esale:ignoredChars");
			inputType = savedInstanceState.getInt("esale:inputType", InputType.TYPE_CLASS_TEXT);
			maxLength = savedInstanceState.getInt("esale:maxLength", -1);
			maxLines = savedInstanceState.getInt("esale:maxLines", 1);
			digits = savedInstanceState.getInt("esale:digits", -1);
			allowEmpty = savedInstanceState.getBoolean("esale:allowEmpty", true);
			enabled = savedInstanceState.getBoolean("esale:enabled", true);
		}

		// super call
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate layout
		View v = inflater.inflate(R.layout.dialog_input, container, false);

		// find references
		messageView = (TextView)v.findViewById(R.id.lblMessage);
		editText = (EditText)v.findViewById(R.id.txtInput);
		inputLayout = (TextInputLayout)v.findViewById(R.id.txtInputLayout);
		positiveButton = (Button)v.findViewById(R.id.button1);
		negativeButton = (Button)v.findViewById(R.id.button2);

		// put data
		setText(text);
		// The text is put in first, so the later setIgnoredChars and setAllowEmpty calls act on
		// the preset text.
		setMessage(message);
		setHint(hint);
		setInputType(inputType);
		setMaxLength(maxLength);
		setMaxLines(maxLines);
		setDigits(digits);
		setIgnoredChars(ignoredChars);
		setAllowEmpty(allowEmpty);
		// The text watcher is attached only after these setters, so the preset text does not pass
		// through afterTextChanged; setIgnoredChars and setAllowEmpty above do its work once.
		setInputEnabled(enabled);

		// set listeners
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener dropped, onClick returns early until a new listener is set.
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Listeners are detached and the view references cleared, so later setter calls only
		// update fields until the next onCreateView.
		editText.removeTextChangedListener(this);
		editText.setOnEditorActionListener(null);
		editText = null;

		positiveButton.setOnClickListener(null);
		positiveButton = null;

		negativeButton.setOnClickListener(null);
		negativeButton = null;

		messageView = null;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Removes the ignored characters from the edited text, then decides whether the positive
		// button may be used.
		TextFilter.apply(s, ignoredChars);

		if (!allowEmpty) {
			positiveButton.setEnabled(!TextUtils.isEmpty(s));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save state
		outState.putCharSequence("esale:text", text);
		// The saved text is the value last passed to setText, not what is currently in the field.
		outState.putCharSequence("esale:message", message);
		outState.putCharSequence("esale:hint", hint);
		outState.putCharSequence("esale:ignoredChars", ignoredChars);
		outState.putInt("esale:inputType", inputType);
		outState.putInt("esale:maxLength", maxLength);
		outState.putInt("esale:maxLines", maxLines);
		outState.putInt("esale:digits", digits);
		outState.putBoolean("esale:allowEmpty", allowEmpty);
		outState.putBoolean("esale:enabled", enabled);
	}

	@Override
	public void onClick(View v) {
		// Without a listener neither button has any effect, and the dialog never dismisses itself
		// here.
		if (listener == null) {
			return ;
		}

		switch (v.getId()) {
		case R.id.button1:
			listener.onDialogClosed(this, DialogInterface.BUTTON_POSITIVE);
			break;
		case R.id.button2:
			listener.onDialogClosed(this, DialogInterface.BUTTON_NEGATIVE);
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			// A null event comes from the soft keyboard, while a hardware key sends separate down
			// and up events, so only the up event submits; the action is consumed in every case.
			if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
				if (positiveButton.isEnabled()) {
					onClick(positiveButton);
				}
			}

			return true;
		}

		return false;
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)  {
		// Canceled key events are passed on unhandled.
		if (event.isCanceled()) {
			return false;
		}

		switch (v.getId()) {
		case R.id.txtInput:
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				// Both the down and the up of Enter are consumed so that no newline is typed, but
				// only the up submits, and only while the positive button is enabled.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (positiveButton.isEnabled()) {
						onClick(positiveButton);
					}
				}

				return true;
			}

			break;
		}

		return false;
	}

	/**
	 * Reads the live field while the view exists; otherwise returns the last value given to
	 * setText, or null if none was set.
	 */
	public String getText() {
		if (editText != null) {
			return ViewUtils.getText(editText);
		}

		return text != null ? text.toString() : null;
	}
}
