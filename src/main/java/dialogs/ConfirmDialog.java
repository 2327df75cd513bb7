/*
 * Shows a message with up to three buttons; the message, button texts and default button are kept
 * in the arguments. Setters also update the views when they exist, and onCreateView applies the
 * stored values, hiding each button with no text and focusing the default one. A click or a cancel
 * becomes a DialogInterface.BUTTON_* value for the listener, and with a listener the dialog is
 * left open for it to close.
 */
package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mayer.esale3.R;

/**
 * A message with up to three buttons; only the buttons given a text are shown. A button reports
 * its DialogInterface.BUTTON_* value to the listener, and cancelling reports the default button
 * when one is set. Without a listener a button just closes the dialog.
 */
public class ConfirmDialog
		extends BaseDialogFragment
		implements View.OnClickListener {
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;

	public ConfirmDialog() {
	}

	public void setMessage(int messageId, Object... formatArgs) {
		// With format arguments the text is formatted by getString, which gives a plain string;
		// without them getText keeps any styling of the resource text.
		setMessage(formatArgs.length > 0 ? getString(messageId, formatArgs) : getText(messageId));
	}

	public void setMessage(CharSequence message) {
		getArgs().putCharSequence("esale:message", message);

		if (messageView != null) {
			messageView.setText(message);
		}
	}

	/**
	 * The button whose result cancelling reports, and which gets the focus.
	 */
	public void setDefaultButton(int which) {
		getArgs().putInt("esale:defaultButton", which);
	}

	public void setPositiveButton(int textId) {
		setPositiveButton(getText(textId));
	}

	public void setPositiveButton(CharSequence text) {
		setButton("esale:positive", positiveButton, text);
	}

	public void setNegativeButton(int textId) {
		setButton("esale:negative", negativeButton, getText(textId));
	}

	public void setNeutralButton(int textId) {
		setNeutralButton(getText(textId));
	}

	public void setNeutralButton(CharSequence text) {
		setButton("esale:neutral", neutralButton, text);
	}

	/**
	 * The text is stored even when the view is missing, so the button shows it once onCreateView
	 * runs.
	 */
	private void setButton(String key, Button button, CharSequence text) {
		getArgs().putCharSequence(key, text);

		if (button != null) {
			bindButton(button, text);
		}
	}

	private void bindButton(Button button, CharSequence text) {
		button.setText(text);
		// A null or empty text hides the button entirely (GONE), so it takes no room in the
		// layout.
		button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_message, container, false);

		messageView = (TextView)v.findViewById(R.id.txtField1);
		positiveButton = (Button)v.findViewById(R.id.button1);
		negativeButton = (Button)v.findViewById(R.id.button2);
		neutralButton = (Button)v.findViewById(R.id.button3);

		Bundle args = getArgs();
		messageView.setText(args.getCharSequence("esale:message"));
		bindButton(positiveButton, args.getCharSequence("esale:positive"));
		bindButton(negativeButton, args.getCharSequence("esale:negative"));
		bindButton(neutralButton, args.getCharSequence("esale:neutral"));

		// An unset default reads as 0, which matches none of the BUTTON_* values, so no button
		// asks for focus.
		switch (args.getInt("esale:defaultButton")) {
		case DialogInterface.BUTTON_POSITIVE:
			positiveButton.requestFocus();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			negativeButton.requestFocus();
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			neutralButton.requestFocus();
			break;
		}

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// These are this class's own button fields, not the ones bindButtons fills in the base
		// class, so they are released here.
		positiveButton.setOnClickListener(null);
		negativeButton.setOnClickListener(null);
		neutralButton.setOnClickListener(null);

		messageView = null;
		positiveButton = null;
		negativeButton = null;
		neutralButton = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// Back or a touch outside reports the default button only when one was set; unset, it
		// reads 0 and nothing is reported.
		int which = getArgs().getInt("esale:defaultButton");
		if (which != 0 && listener != null) {
			listener.onDialogClosed(this, which);
		}
	}

	@Override
	public void onClick(View v) {
		int which;
		switch (v.getId()) {
		case R.id.button1:
			which = DialogInterface.BUTTON_POSITIVE;
			break;
		case R.id.button2:
			which = DialogInterface.BUTTON_NEGATIVE;
			break;
		case R.id.button3:
			which = DialogInterface.BUTTON_NEUTRAL;
			break;
		default:
			return;
		}

		// A listener has to dismiss the dialog itself; only without one does a click close it.
		if (listener != null) {
			listener.onDialogClosed(this, which);
		} else {
			dismiss();
		}
	}
}
