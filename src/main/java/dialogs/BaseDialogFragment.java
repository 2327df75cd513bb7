package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

import com.mayer.esale3.R;

/**
 * Base of the app's dialogs. Each new instance, also one recreated by the system, is handed to its
 * host (the parent fragment, else the activity, when it implements DialogResultListener) in
 * configureDialog before its views are made. Results go to the listener set with setListener.
 * Settings made through this class are kept in the arguments, so they survive recreation.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {
	/** Receives the results; a DismissListener is also told of the dismissal. */
	protected DialogResultListener listener;

	private boolean prepared;
	private boolean viewDestroyed;
	private Button positiveButton;
	private Button negativeButton;

	public BaseDialogFragment() {
	}

	public void setListener(DialogResultListener listener) {
		this.listener = listener;
	}

	public void setTitle(int titleId) {
		getArgs().putInt("esale:titleId", titleId);

		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setTitle(titleId);
		}
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		getArgs().putBoolean("esale:touchOutside", cancel);

		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(cancel);
		}
	}

	/**
	 * The arguments, created when the caller set none.
	 */
	protected Bundle getArgs() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}

	/**
	 * Finds OK (button1) and Cancel (button2) in the dialog's view and sends their clicks to
	 * clickListener until the view goes.
	 */
	protected void bindButtons(View v, View.OnClickListener clickListener) {
		positiveButton = (Button)v.findViewById(R.id.button1);
		negativeButton = (Button)v.findViewById(R.id.button2);

		positiveButton.setOnClickListener(clickListener);
		negativeButton.setOnClickListener(clickListener);
	}

	/**
	 * OK, while the view bound with bindButtons is there.
	 */
	protected Button getPositiveButton() {
		return positiveButton;
	}

	/**
	 * Reports a click on OK (button1) as BUTTON_POSITIVE and on Cancel (button2) as
	 * BUTTON_NEGATIVE; without a listener nothing is reported and the dialog stays open.
	 */
	protected void reportButton(View v) {
		if (listener == null) {
			return;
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

	/**
	 * Called with the dialog while it is torn down, before the view goes.
	 */
	public void clearDialogKeyListener(Dialog dialog) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		viewDestroyed = false;

		if (!prepared) {
			prepared = true;

			DialogResultListener host = null;
			Fragment parent = getParentFragment();
			Activity activity = getActivity();
			if (parent instanceof DialogResultListener) {
				host = (DialogResultListener)parent;
			} else if (activity instanceof DialogResultListener) {
				host = (DialogResultListener)activity;
			}

			if (host != null) {
				host.configureDialog(this);
			}
		}

		Bundle args = getArgs();
		int titleId = args.getInt("esale:titleId");
		// Without a title the dialog has no title bar at all.
		if (titleId == 0) {
			setStyle(STYLE_NO_TITLE, getTheme());
		}

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (titleId != 0) {
			dialog.setTitle(titleId);
		}
		if (args.containsKey("esale:touchOutside")) {
			dialog.setCanceledOnTouchOutside(args.getBoolean("esale:touchOutside"));
		}
		return dialog;
	}

	@Override
	public void onDestroyView() {
		viewDestroyed = true;

		Dialog dialog = getDialog();
		if (dialog != null) {
			clearDialogKeyListener(dialog);
		}

		super.onDestroyView();

		if (positiveButton != null) {
			positiveButton.setOnClickListener(null);
			negativeButton.setOnClickListener(null);

			positiveButton = null;
			negativeButton = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The dialog is also closed when only the view goes (recreation); that is not reported.
		if (!viewDestroyed && listener instanceof DialogResultListener.DismissListener) {
			((DialogResultListener.DismissListener)listener).onDialogDismissed(this);
		}
	}

	/**
	 * A dialog that was never shown has nothing to dismiss.
	 */
	@Override
	public void dismiss() {
		if (getFragmentManager() != null) {
			super.dismiss();
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		if (getFragmentManager() != null) {
			super.dismissAllowingStateLoss();
		}
	}
}
