package barcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import java.util.Set;

import content.AppPreferences;
import content.ProfileConfig;
import device.InterfaceType;

/**
 * Makes the barcode scanner the "barcode:" settings choose.
 */
public final class BarcodeScannerFactory
{
	private BarcodeScannerFactory()
	{
	}

	/**
	 * Null when no scanner is set or the set model is not supported (serial scanners).
	 */
	public static BarcodeScanner create(Context context)
	{
		BarcodeSettings config = new AppPreferences(context).getBarcodeSettings();
		if (config.model == null || config.interfaceType == null || config.interfaceType == InterfaceType.NONE)
			return null;

		Set<String> metaPatterns = new ProfileConfig(context).getBarcodeMetaPatterns();
		switch (config.model)
		{
			case CAMERA:
				return new CameraScanner(context, config, metaPatterns);
			case KEYBOARD:
				return new KeyboardScanner(context, config, metaPatterns);
			default:
				return null;
		}
	}

	/**
	 * The device camera, opened on screen by the barcode dialog. The decoder of the camera
	 * picture hands each code read to deliverScan.
	 */
	static final class CameraScanner extends BarcodeScanner
	{
		private final boolean hasCamera;

		CameraScanner(Context context, BarcodeSettings config, Set<String> metaPatterns)
		{
			super(context, config, metaPatterns);

			PackageManager pm = context.getPackageManager();
			hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		}

		@Override
		public boolean isAvailable()
		{
			return hasCamera;
		}

		@Override
		public boolean isEnabled()
		{
			return !config.formats.isEmpty();
		}

		@Override
		public boolean isConnected()
		{
			return hasCamera;
		}
	}

	/**
	 * A scanner typing its codes as a keyboard. A code starts with the prefix key (with no
	 * prefix, at the first character) and ends with the suffix key (with no suffix, at Enter).
	 * Keys of a code are kept from the screen; a code left unfinished for longer than the
	 * timeout is dropped.
	 */
	static final class KeyboardScanner extends BarcodeScanner implements KeyEvent.Callback
	{
		private final StringBuilder code = new StringBuilder(32);
		private final SparseBooleanArray swallowed = new SparseBooleanArray();
		private boolean scanning;
		private long lastKeyTime;

		KeyboardScanner(Context context, BarcodeSettings config, Set<String> metaPatterns)
		{
			super(context, config, metaPatterns);
		}

		@Override
		public boolean isAvailable()
		{
			return false;
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public boolean isConnected()
		{
			return true;
		}

		@Override
		public boolean isKeyboardMode()
		{
			return true;
		}

		@Override
		public void setActive(boolean active)
		{
			super.setActive(active);
			reset();
		}

		private void reset()
		{
			scanning = false;
			code.setLength(0);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			if (!isActive())
				return false;

			long now = SystemClock.uptimeMillis();
			if (scanning && config.timeout > 0 && now - lastKeyTime > config.timeout)
				reset();
			lastKeyTime = now;

			int suffix = config.suffix != 0 ? config.suffix : KeyEvent.KEYCODE_ENTER;
			int c = event.getUnicodeChar();
			if (!scanning)
			{
				if (config.prefix != 0 ? keyCode != config.prefix : c == 0 || keyCode == suffix)
					return false;

				scanning = true;
				if (config.prefix != 0)
					return swallow(keyCode);
			}

			if (keyCode == suffix)
			{
				String text = code.toString();
				reset();
				deliverScan(text, guessFormat(text));
			}
			else if (c != 0)
			{
				code.append((char)c);
			}
			return swallow(keyCode);
		}

		private boolean swallow(int keyCode)
		{
			swallowed.put(keyCode, true);
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			if (!swallowed.get(keyCode))
				return false;

			swallowed.delete(keyCode);
			return true;
		}

		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event)
		{
			return scanning;
		}

		/**
		 * Scanners may send a whole code as one event of characters.
		 */
		@Override
		public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
		{
			if (!scanning || keyCode != KeyEvent.KEYCODE_UNKNOWN || event.getCharacters() == null)
				return false;

			lastKeyTime = SystemClock.uptimeMillis();
			code.append(event.getCharacters());
			return true;
		}

		/**
		 * A keyboard scanner does not tell the format: it is taken from the length of an
		 * all-digit code.
		 */
		private static BarcodeFormat guessFormat(String text)
		{
			if (text.matches("\\d+"))
			{
				switch (text.length())
				{
					case 8:
						return BarcodeFormat.EAN_8;
					case 12:
						return BarcodeFormat.UPC_A;
					case 13:
						return BarcodeFormat.EAN_13;
				}
			}
			return BarcodeFormat.CODE_128;
		}
	}
}
