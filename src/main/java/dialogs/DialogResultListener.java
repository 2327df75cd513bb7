package dialogs;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

/**
 * Callbacks of the app's dialogs to their host. The host is the parent fragment of the dialog, or
 * else its activity; it tells the dialogs apart by their tags.
 */
public interface DialogResultListener {
	/**
	 * Called once for every new dialog instance, also after recreation, before its views are made.
	 * The host sets titles, adapters and listeners here from the dialog's arguments.
	 */
	void configureDialog(DialogFragment dialog);

	/**
	 * A button was pressed. which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or
	 * BUTTON_NEUTRAL.
	 */
	default void onDialogClosed(DialogFragment dialog, int which) {
	}

	/**
	 * An item of the dialog's list was clicked.
	 */
	default void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Told when a dialog whose listener implements it has been dismissed.
	 */
	interface DismissListener {
		void onDialogDismissed(DialogFragment dialog);
	}
}
