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
		fragment.P1(bundle);
		return fragment;
	}

	@Override
	public void j1() {
		super.j1();
		((TextView)j2().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.h(null,null);
	}

	@Override
	public void w2(final boolean positive) {
	}
}
