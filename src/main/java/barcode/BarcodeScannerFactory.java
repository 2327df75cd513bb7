package barcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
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
	 * The device camera, opened on screen by the barcode dialog: while the scanner is active and
	 * the dialog's preview is there, the camera's preview frames are decoded, in the formats the
	 * settings enable, and each code read goes to deliverScan. Otherwise the camera is released.
	 */
	static final class CameraScanner extends BarcodeScanner implements Camera.PreviewCallback, SurfaceHolder.Callback
	{
		private final boolean hasCamera;
		private final MultiFormatReader reader = new MultiFormatReader();
		private SurfaceHolder preview;
		private boolean surface;
		private Camera camera;
		private Camera.Size size;
		private int rotation;

		CameraScanner(Context context, BarcodeSettings config, Set<String> metaPatterns)
		{
			super(context, config, metaPatterns);

			PackageManager pm = context.getPackageManager();
			hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

			// The decoder's formats bear the same names
			EnumSet<com.google.zxing.BarcodeFormat> formats = EnumSet.noneOf(com.google.zxing.BarcodeFormat.class);
			for (BarcodeFormat format : config.formats)
				formats.add(com.google.zxing.BarcodeFormat.valueOf(format.name()));
			reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
		}

		@Override
		public void setActive(boolean active)
		{
			super.setActive(active);
			updateCamera();
		}

		@Override
		public void setPreviewDisplay(SurfaceHolder holder)
		{
			if (preview != null)
				preview.removeCallback(this);
			preview = holder;
			surface = false;
			if (holder != null)
				holder.addCallback(this);
			updateCamera();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			surface = true;
			updateCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			surface = false;
			updateCamera();
		}

		/**
		 * Opens the camera on the preview while the scanner is active and releases it otherwise.
		 */
		private void updateCamera()
		{
			boolean reading = isActive() && surface;
			if (reading == (camera != null))
				return;

			if (!reading)
			{
				camera.release();
				camera = null;
				return;
			}

			try
			{
				camera = Camera.open(0);

				// The preview is turned as the screen stands (the front camera's is mirrored)
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);
				int degrees = 90 * ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
				rotation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - (info.orientation + degrees) % 360 : info.orientation - degrees + 360) % 360;
				camera.setDisplayOrientation(rotation);

				Camera.Parameters parameters = camera.getParameters();
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					camera.setParameters(parameters);
				}
				size = parameters.getPreviewSize();

				camera.setPreviewDisplay(preview);
				camera.setOneShotPreviewCallback(this);
				camera.startPreview();
			}
			catch (IOException | RuntimeException ex)
			{
				// The camera is missing or another app holds it: nothing is read
				if (camera != null)
					camera.release();
				camera = null;
			}
		}

		/**
		 * Decodes the brightness plane of an NV21 frame, turned as the preview shows it, so that a
		 * code lying across the screen is read along the rows. The next frame is asked for after.
		 */
		@Override
		public void onPreviewFrame(byte[] data, Camera device)
		{
			int width = size.width, height = size.height;
			if (rotation % 180 != 0)
			{
				byte[] turned = new byte[width * height];
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
						turned[x * height + height - 1 - y] = data[y * width + x];
				data = turned;
				width = size.height;
				height = size.width;
			}

			LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = null;
			try
			{
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(config.inverseScan ? source.invert() : source)));
			}
			catch (ReaderException ex)
			{
				// no code in this frame
			}
			finally
			{
				reader.reset();
			}

			if (result != null)
				deliverScan(result.getText(), BarcodeFormat.valueOf(result.getBarcodeFormat().name()));
			if (camera != null)
				camera.setOneShotPreviewCallback(this);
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
