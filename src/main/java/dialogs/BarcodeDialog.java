package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mayer.esale3.R;

import barcode.BarcodeScanner;

/**
 * Shown while a code is being scanned: the scanner reads only while this dialog is resumed and
 * visible to the user (a dialog opened over it hides it with setUserVisibleHint(false)); a camera
 * scanner shows its preview in it. The scan itself goes to the scanner's listener, which closes
 * this dialog.
 */
public final class BarcodeDialog
		extends BaseDialogFragment
		implements View.OnClickListener {
	private BarcodeScanner scanner;
	private Button negativeButton;
	private SurfaceView preview;

	public BarcodeDialog() {
	}

	public void setScanner(BarcodeScanner scanner) {
		this.scanner = scanner;
		updateScanning();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		updateScanning();
	}

	private void updateScanning() {
		if (scanner != null) {
			scanner.setActive(isResumed() && getUserVisibleHint());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_barcode, container, false);

		negativeButton = (Button)v.findViewById(R.id.button2);
		negativeButton.setOnClickListener(this);
		preview = (SurfaceView)v.findViewById(R.id.preview);
		if (scanner != null) {
			scanner.setPreviewDisplay(preview.getHolder());
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateScanning();
	}

	@Override
	public void onPause() {
		super.onPause();
		updateScanning();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		negativeButton.setOnClickListener(null);
		negativeButton = null;
		if (scanner != null) {
			scanner.setPreviewDisplay(null);
		}
		preview = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		scanner = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button2) {
			dismiss();
		}
	}
}
