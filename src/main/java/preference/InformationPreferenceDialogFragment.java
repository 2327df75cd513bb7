/*
 * Read-only message dialog for an information preference. It makes links in the message clickable,
 * removes the negative button and stores nothing when closed.
 */
package preference;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

final public class InformationPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
	public static InformationPreferenceDialogFragment newInstance(final String key) {
		final Bundle bundle=new Bundle(1);
		bundle.putString("key",key);
		final InformationPreferenceDialogFragment fragment=new InformationPreferenceDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onStart() {
		// The dialog's message view exists only after super.onStart, so link handling is attached
		// here rather than when the dialog is built.
		super.onStart();
		((TextView)getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Leaves only the positive button.
		builder.setNegativeButton(null,null);
	}

	@Override
	public void onDialogClosed(final boolean positive) {
	}
}
