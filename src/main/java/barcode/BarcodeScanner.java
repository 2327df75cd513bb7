package barcode;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A barcode scanner. It passes the codes it reads to its listener, but only while it is active
 * (the screen that takes the scans is in front). BarcodeScannerFactory makes the one the settings
 * choose.
 */
public abstract class BarcodeScanner
{
	/**
	 * Patterns of atypical barcodes used when the profile sets none: there are none, so every
	 * code is taken as it is.
	 */
	public static final Set<String> DEFAULT_META_PATTERNS = Collections.emptySet();

	/**
	 * Receives the scanned code, its format and extras (such as "plu", "packed" and "batch").
	 */
	public interface ScanListener
	{
		void onScan(String code, BarcodeFormat format, Bundle extras);
	}

	protected final Context context;
	protected final BarcodeSettings config;
	private final Set<String> metaPatterns;
	private ScanListener listener;
	private boolean active;
	private ToneGenerator toneGenerator;

	protected BarcodeScanner(Context context, BarcodeSettings config, Set<String> metaPatterns)
	{
		this.context = context.getApplicationContext();
		this.config = config;
		this.metaPatterns = metaPatterns;
	}

	public BarcodeSettings getConfig()
	{
		return config;
	}

	public void setListener(ScanListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Scans are passed on only while the scanner is active.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Whether a scan is started from the screen (the barcode dialog) on this device.
	 */
	public abstract boolean isAvailable();

	/**
	 * Whether the scanner can read codes now.
	 */
	public abstract boolean isEnabled();

	/**
	 * Whether the scanner device is there to send codes.
	 */
	public abstract boolean isConnected();

	/**
	 * Whether the scanner types its codes as key events, which the activity hands to it first
	 * (the scanner is then also a KeyEvent.Callback).
	 */
	public boolean isKeyboardMode()
	{
		return false;
	}

	/**
	 * The picture the barcode dialog shows the camera's preview in, or null when the dialog's view
	 * goes. Scanners that read no picture ignore it.
	 */
	public void setPreviewDisplay(SurfaceHolder holder)
	{
	}

	/**
	 * The scanner is no longer used.
	 */
	public void release()
	{
		active = false;
		listener = null;
		if (toneGenerator != null)
		{
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/**
	 * Passes a read code to the listener. A code matching one of the profile's meta patterns
	 * carries its parts as extras: the pattern's groups in order give "plu", "packed" and
	 * "batch".
	 */
	public void deliverScan(String code, BarcodeFormat format)
	{
		if (!active || listener == null || code == null || code.length() == 0)
			return;

		Bundle extras = null;
		for (String meta : metaPatterns)
		{
			Matcher matcher = Pattern.compile(meta).matcher(code);
			if (!matcher.matches())
				continue;

			extras = new Bundle(3);
			if (matcher.groupCount() >= 1 && matcher.group(1) != null)
				extras.putString("plu", matcher.group(1));
			if (matcher.groupCount() >= 2 && matcher.group(2) != null)
				extras.putDouble("packed", Double.parseDouble(matcher.group(2).replace(',', '.')));
			if (matcher.groupCount() >= 3 && matcher.group(3) != null)
				extras.putString("batch", matcher.group(3));
			break;
		}

		listener.onScan(code, format, extras);
	}

	/**
	 * Tells the user whether the scanned code was found, by sound and vibration as set.
	 */
	public void notifyScanResult(boolean found)
	{
		if (config.sound)
		{
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 200);
			toneGenerator.startTone(found ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_NACK, 200);
		}

		if (config.vibrate)
		{
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(found ? 100 : 400);
		}
	}
}
