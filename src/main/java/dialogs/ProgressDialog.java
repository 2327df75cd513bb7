/*
 * Keeps the message and progress style in the arguments so they survive recreation, and applies
 * each to the views at once when they exist. Both setters may be called before or after the dialog
 * is shown.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

/**
 * Shows that work is going on: a message beside a spinning wheel (style 0) or above a bar (style
 * 1). The host closes it when the work ends.
 */
public final class ProgressDialog extends BaseDialogFragment {
	private TextView messageView;
	private View spinnerView;
	private View barView;

	public ProgressDialog() {
	}

	public void setMessage(int messageId) {
		// The text is resolved here, so the fragment must be attached to a context when this is
		// called.
		getArgs().putCharSequence("esale:message", getText(messageId));

		if (messageView != null) {
			messageView.setText(messageId);
		}
	}

	public void setProgressStyle(int style) {
		getArgs().putInt("esale:progressStyle", style);

		if (spinnerView != null) {
			// Any style other than 0 shows the bar.
			spinnerView.setVisibility(style == 0 ? View.VISIBLE : View.GONE);
			barView.setVisibility(style == 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_progress, container, false);

		messageView = (TextView)v.findViewById(R.id.lblMessage);
		spinnerView = v.findViewById(R.id.progress1);
		barView = v.findViewById(R.id.progress2);

		messageView.setText(getArgs().getCharSequence("esale:message"));
		// Re-applies the stored style through the setter; with none stored it reads 0, the wheel.
		setProgressStyle(getArgs().getInt("esale:progressStyle"));

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		messageView = null;
		spinnerView = null;
		barView = null;
	}
}
