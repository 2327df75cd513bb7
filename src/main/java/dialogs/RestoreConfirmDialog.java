package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.mayer.esale3.R;

/**
 * Asks before a backup is restored over the current data: Yes or No, with No as the default.
 */
public final class RestoreConfirmDialog extends ConfirmDialog {

	public RestoreConfirmDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
		setPositiveButton(R.string.button_yes);
		setNegativeButton(R.string.button_no);
	}
}
