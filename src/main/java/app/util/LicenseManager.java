/*
 * Decides which licence applies on this device and which features it unlocks. A device key is
 * built from the Android ID, and parseKey checks the hex text stored in license.lic against XOR
 * tables seeded from a type-specific string. When a key matches, parseKey stores the type, mode,
 * flag bits and a packed expiry month on the single shared instance. The online checks and the
 * refresh call the configured server; a changed key from the server is parsed, then written by
 * saveLicense, which also notifies listeners and writes license.ser. Feature queries then read the
 * stored flag bits.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.Settings;

import app.AppApplication;

import com.mayer.esale3.R;

import content.AppPreferences;

import net.HttpClient;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

@SuppressWarnings("WeakerAccess")
public final class LicenseManager {
	/**
	 * Single-bit masks accepted by getFeatureCode, in ascending order; 0x8000 is skipped, so the
	 * list goes from 0x4000 straight to 0x10000.
	 */
	public static final int[] FLAG_VALUES = new int[] { 0x0001, 0x0002, 0x0004, 0x0008, 0x0010,
		0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x10000,
		0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000 };

	/**
	 * Any code not listed, including 0 (no licence) and the 'D' type used by LicenseInfo, falls
	 * through to "Demo".
	 */
	public static String getTypeName(int type) {
		switch(type) {
			case 'S':
				return "Standard";

			case 'F':
				return "Full";

			case 'L':
				return "Start";

			case 'B':
				return "B2B";

			case 'M':
				return "Modular";

			case 'T':
				return "Trial";

			default:
				return "Demo";
		}
	}

	/**
	 * The switch matches whole values, so a value with several bits set, or an unlisted bit,
	 * returns an empty string.
	 */
	public static String getFeatureCode(int flag) {
		switch(flag) {
			case 0x0001:
				return "Zam";
			case 0x0002:
				return "Sprz";
			case 0x0004:
				return "Mag";
			case 0x0008:
				return "Kasa";
			case 0x0010:
				return "Opak";
			case 0x0020:
				return "Crm";
			case 0x0040:
				return "Inw";
			case 0x0080:
				return "Weryf";
			case 0x0100:
				return "Plan";
			case 0x0200:
				return "Hist";
			case 0x0400:
				return "Rozr";
			case 0x0800:
				return "Firm";
			case 0x1000:
				return "Szab";
			case 0x2000:
				return "Rap";
			case 0x4000:
				return "Potw";
			case 0x10000:
				return "Druk";
			case 0x20000:
				return "Fisk";
			case 0x40000:
				return "Zdj";
			case 0x80000:
				return "Prom";
			case 0x100000:
				return "Bezp";
			case 0x200000:
				return "Skan";
			case 0x400000:
				return "Pdf";
			default:
				return "";
		}
	}

	/**
	 * Parcelable snapshot of the device key in display form; type is 'D' for a live key and 'S'
	 * otherwise.
	 */
	public static final class LicenseInfo implements Parcelable {
		public final String formatted;
		public final int type;

		LicenseInfo(LicenseKey key) {
			formatted = formatKey(key);
			type = key.live ? 'D' : 'S';
		}

		/**
		 * The ten key bytes give 20 hex digits, which follow the prefix as five dash-separated
		 * groups of four, e.g. "D-0123-4567-89AB-CDEF-FFFF".
		 */
		private String formatKey(LicenseKey key) {
			StringBuilder sb = new StringBuilder(24);

			sb.append(key.live ? 'D' : 'S');

			sb.append('-');

			String uuid = Values.bytesToHex(key.getKeyBytes());

			for(int i = 0, count = uuid.length() / 4; i < count; i++) {
				if(i != 0) sb.append('-');

				sb.append(uuid.substring(i * 4, (i + 1) * 4));
			}

			return sb.toString();
		}

		@Override
		public String toString() {
			return formatted;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The write order (string, then int) must match the read order in the Parcel
			// constructor below.
			out.writeString(formatted);
			out.writeInt(type);
		}

		public static final Creator<LicenseInfo> CREATOR = new Creator<LicenseInfo>() {
			@Override
			public LicenseInfo createFromParcel(Parcel in) {
				return new LicenseInfo(in);
			}

			@Override
			public LicenseInfo[] newArray(int size) {
				return new LicenseInfo[size];
			}
		};

		protected LicenseInfo(Parcel in) {
			formatted = in.readString();
			type = in.readInt();
		}
	}

	/**
	 * Wraps a hex device identifier and turns it into a fixed 10-byte key.
	 */
	private static final class LicenseKey {
		final String uid;
		final boolean live;

		public LicenseKey(String hex, boolean live) {
			if(hex == null) throw new IllegalArgumentException("UId is null");
			this.uid = hex;
			this.live = live;
		}

		/**
		 * Starts from ten 0xFF bytes when live and zeros otherwise, then copies the decoded
		 * identifier over the front. For example, a 16-digit hex id gives 8 bytes, so bytes 8 and
		 * 9 stay 0xFF. For ids between 11 and 20 bytes long, byte i+10 is XORed into byte i before
		 * the first ten are copied.
		 */
		public byte[] getKeyBytes() {
			byte[] key = new byte[10];

			if(live) Arrays.fill(key, (byte)-1);

			byte[] uid = Values.hexToBytes(this.uid);

			if(uid.length > 10) {
				for(int i = 0, e = uid.length - 10; i < e; i++) {
					uid[i] ^= uid[i + 10];
				}

				System.arraycopy(uid, 0, key, 0, 10);
			} else {
				System.arraycopy(uid, 0, key, 0, uid.length);
			}

			return key;
		}

		/**
		 * Same key, except the last two bytes hold the CRC16 of the upper-cased device id from
		 * preferences. toByteArray is minimal big-endian, so a CRC below 0x80 yields one byte and
		 * key[8] becomes 0. A CRC of 0x8000 or more gets a leading zero byte, and taking the last
		 * two bytes keeps the low 16 bits; e.g. 0x1234 gives key[8]=0x12 and key[9]=0x34.
		 */
		public byte[] getCheckBytes() {
			byte[] key = getKeyBytes();
			String id = new AppPreferences(AppApplication.getInstance()).getDevice().toUpperCase();
			byte[] id_crc = BigInteger.valueOf(crc16(id.getBytes())).toByteArray();

			if(id_crc.length > 1) {
				key[8] = id_crc[id_crc.length - 2];
			} else {
				key[8] = 0;
			}

			key[9] = id_crc[id_crc.length - 1];

			return key;
		}

		@Override
		public String toString() {
			return uid;
		}
	}

	/**
	 * Weak keys, so registering here does not keep a listener alive; the map values are unused.
	 */
	private final WeakHashMap<LicenseListener, Object> listeners;
	/**
	 * Starts at -1 (every bit set), so hasFeature is true for any positive flag until parseKey
	 * assigns a set.
	 */
	private long flags = -1;
	/**
	 * Packed month: (year - 2020) * 16 + month (1 to 12).
	 */
	private int expiry = 0;
	private int today = 0;
	private String key;
	private int licenseType;
	private int mode;
	private boolean valid = false;
	private OkHttpClient httpClient;

	private LicenseManager() {
		// permitAll lets the blocking HTTP and file calls in this class run on the thread that
		// calls them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(60, TimeUnit.SECONDS);
		builder.readTimeout(30, TimeUnit.SECONDS);
		// With no response cache, every check reaches the server.
		builder.cache(null);
		httpClient = builder.build();

		listeners = new WeakHashMap<>(2);

		Date cal = new Date();

		// getYear counts from 1900 and getMonth from 0, so March 2024 gives (124 - 120) * 16 + 3 =
		// 67. Expiry stays 0 until a key is parsed, so isActive is false before that.
		expiry = 0;
		// Month counter since 2020, 16 slots per year
		today = (((cal.getYear() - 120) * 16) + (cal.getMonth() + 1));
	}

	/**
	 * Compares packed months, so a licence stays active through its whole expiry month.
	 */
	public static boolean isActive() {
		LicenseManager manager = getInstance();

		return manager.expiry >= manager.today;
	}

	/**
	 * Takes a YYMM decimal value; e.g. 2405 packs to (24 - 20) * 16 + 5 = 69.
	 */
	public static boolean isActiveFor(int expiry) {
		return getInstance().expiry >= (((expiry / 100 - 20) * 16) + expiry % 100);
	}

	/**
	 * Once a key has been parsed, it compares the stored key with the file's first 20 key
	 * characters followed by the device key text. Otherwise it parses the file, using its first
	 * two characters as the mode and the forced type.
	 */
	private boolean checkKey(int live) {
		String licenseFile = readLicenseFile();

		if(licenseFile == null) return false;

		return key != null && licenseType != 0 ? key.equalsIgnoreCase(licenseFile.substring(2).substring(0, 20) + buildKey(live)) : parseKey(licenseFile.substring(2),
				licenseFile.charAt(0), licenseFile.charAt(1)) != 0;
	}

	/**
	 * Records the type and mode characters as analytics user properties, then calls each listener
	 * still reachable in the weak map.
	 */
	private void notifyRegistered(int mode, int type, long flags, int v) {
		Analytics analytics = Analytics.getInstance();

		analytics.setUserProperty("license_type", String.valueOf((char)type));
		analytics.setUserProperty("license_device", String.valueOf((char)mode));

		for(LicenseListener listener : this.listeners.keySet()) {
			if(listener != null) {
				listener.onLicenseChanged(mode, type, flags, 0);
			}
		}
	}

	public interface LicenseListener {
		void onLicenseChanged(int mode, int type, long flags, int v);
	}

	/**
	 * The order in which parseKey tries types when none is forced; the first match wins.
	 */
	private static final int[] TYPE_CODES = new int[] { 'S', 'F', 'L', 'T', 'B', 'M' };

	/**
	 * The output has the same length as the input. Each byte mixes the CRC32 of the whole input,
	 * the data byte and the CRC32 of the decimal text of the previous value, which starts at 255,
	 * so every byte depends on the ones before it.
	 */
	private byte[] crcScramble(byte[] data) {
		byte[] result = new byte[data.length];

		CRC32 realCrc = new CRC32();
		realCrc.update(data);
		long crc = realCrc.getValue();
		long key = 0xff;

		for(int i = 0; i < data.length; i++) {
			realCrc.reset();
			realCrc.update(Long.toString(key).getBytes());
			key = crc ^ data[i] ^ realCrc.getValue();
			result[i] = (byte)(key & 0xff);
		}

		return result;
	}

	/**
	 * Hashes the hex key bytes followed by the current flags as 8 upper-case hex digits, so it
	 * must run after this.flags is decoded. For -1, toHexString gives 16 digits and only the last
	 * 8 are kept.
	 */
	private boolean checkCrc(LicenseKey key, String checkCrc) {
		String flags_bin = Long.toHexString(flags).toUpperCase();

		flags_bin = ("00000000" + flags_bin);
		flags_bin = flags_bin.substring(flags_bin.length() - 8);

		String input = Values.bytesToHex(key.getKeyBytes()) + flags_bin;

		CRC32 realCrc = new CRC32();
		realCrc.update(input.getBytes());

		String realCrcHex = Long.toHexString(realCrc.getValue()).toUpperCase();
		// Left-pads to exactly 8 digits: "1A2B" becomes "000000001A2B", and substring(4) leaves
		// "00001A2B".
		realCrcHex = ("00000000" + realCrcHex).substring(realCrcHex.length()).toUpperCase();

		return realCrcHex.equalsIgnoreCase(checkCrc);
	}

	/**
	 * CRC-16 with the reflected polynomial 0xA001, seeded with 0xFFFF. Bytes are signed, so values
	 * of 0x80 and up sign-extend into the hash before shifting. The final complement and mask keep
	 * the result between 0 and 65535.
	 */
	private static int crc16(byte[] data) {
		int hash = 65535;
		int j;

		for (byte aData : data) {
			hash = hash ^ aData;

			for (j = 0; j < 8; j++) {
				if ((hash & 0x0001) != 0) {
					hash = (hash >> 1) ^ 0xA001;
				} else {
					hash = (hash >> 1);
				}
			}
		}

		if (hash != 65535) {
			hash = ~hash;
			hash = hash & 0xFFFF;
		}

		return hash;
	}

	public static boolean isVerified() {
		// Tests bit 0x80, whose code in getFeatureCode is "Weryf".
		return LicenseManager.getInstance().hasFeature(0x80);
	}

	/**
	 * Runs the CRC32 bit-step eight times per entry, carrying the value on, to fill a 256-entry
	 * table seeded from the scrambled key's CRC32 plus the key length. Each data byte is then
	 * XORed with table bytes, so the same key applied twice restores the input.
	 */
	private byte[] xorWithKey(byte[] datain, String key) {
		// Initialize the crc32 table
		if(datain == null) throw new IllegalArgumentException("Data is null");

		int dataLen = datain.length;

		// Only lengths 1 to 256 are allowed; that is why i >>> 16 is always 0 below, and the
		// second term always comes from table[0].
		if(dataLen < 1 || dataLen > 256) throw new IllegalArgumentException("Invalid data length");

		long[] table = new long[256];
		byte[] dataout = new byte[dataLen];

		CRC32 crc = new CRC32();
		crc.update(crcScramble(key.getBytes()));

		long crcVal = crc.getValue() + key.length();

		// The table is seeded by the key and carried over from entry to entry
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 8; j++) {
				if((crcVal & 1) == 1) crcVal = (crcVal >>> 1) ^ 0xedb88320L;
				else crcVal = crcVal >>> 1;
			}

			table[i] = crcVal;
		}

		for(int i = 0; i < dataLen; i++) {
			// The low byte of table[i], bits 8 to 15 of table[0] and the data byte are XORed, and
			// the cast keeps the low 8 bits.
			dataout[i] = (byte)((short)(table[i & 0xff] & 0x0000ffffL) ^ (byte)((table[(i >>> 16) & 0xff] >>> 8) & 0xffL) ^ datain[i]);
		}

		return dataout;
	}

	/**
	 * Same table and terms as xorWithKey in a different XOR order, so the output is identical.
	 */
	private byte[] xorWithKeyAlt(byte[] datain, String key) {
		// Initialize the crc32 table
		if(datain == null) throw new IllegalArgumentException("Data is null");

		int dataLen = datain.length;

		if(dataLen < 1 || dataLen > 256) throw new IllegalArgumentException("Invalid data length");

		long[] table = new long[256];
		byte[] dataout = new byte[dataLen];

		CRC32 crc = new CRC32();
		crc.update(crcScramble(key.getBytes()));

		long crcVal = crc.getValue() + key.length();

		// The table is seeded by the key and carried over from entry to entry
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 8; j++) {
				if((crcVal & 1) == 1) crcVal = (crcVal >>> 1) ^ 0xedb88320L;
				else crcVal = crcVal >>> 1;
			}

			table[i] = crcVal;
		}

		for(int i = 0; i < dataLen; i++) {
			dataout[i] = (byte)((short)(table[i & 0xff] & 0x0000ffffL) ^ datain[i] ^ (byte)((table[(i >>> 16) & 0xff] >>> 8) & 0xffL));
		}

		return dataout;
	}

	@SuppressLint("HardwareIds")
	private String getAndroidId() {
		String androidId = null;

		try {
			// If the lookup throws, this returns null, and buildKey then yields no key.
			androidId = Settings.Secure.getString(AppApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch(Exception ignored) {
		}

		return androidId;
	}

	public static LicenseManager getInstance() {
		// Creates the shared instance on the first call; every static helper goes through it.
		if(instance == null) instance = new LicenseManager();

		return instance;
	}

	/**
	 * Reads the whole file with one read into a buffer sized by the file length. Returns null when
	 * the file is missing, empty or fails to read.
	 */
	private String readLicenseFile() {
		File f = new File(AppApplication.getInstance().getFilesDir(), "license.lic");

		if(!f.exists()) return null;

		String res = null;

		FileReader fileReader = null;

		try {
			fileReader = new FileReader(f);

			char[] data = new char[(int)f.length()];

			int bytesRead = fileReader.read(data);

			if(bytesRead > 0) res = new String(data, 0, bytesRead);
		} catch(IOException e) {
			e.printStackTrace();
			FileLogger.logError(e);
		} finally {
			if(fileReader != null) {
				try {
					fileReader.close();
				} catch(IOException ignored) {
				}
			}
		}

		return res;
	}

	public static String getLicenseKey() {
		String lic = getInstance().readLicenseFile();

		// Drops the two header characters (mode and type) that saveLicense writes before the key.
		return lic == null ? "" : lic.substring(2);
	}

	/**
	 * Reads license.ser, which saveLicense fills with the formatted device key, the same way
	 * readLicenseFile reads license.lic.
	 */
	public static String readSerialFile() {
		File f = new File(AppApplication.getInstance().getFilesDir(), "license.ser");

		if(!f.exists()) return null;

		String res = null;

		FileReader fileReader = null;

		try {
			fileReader = new FileReader(f);

			char[] data = new char[(int)f.length()];

			int bytesRead = fileReader.read(data);

			if(bytesRead > 0) res = new String(data, 0, bytesRead);
		} catch(IOException e) {
			e.printStackTrace();
			FileLogger.logError(e);
		} finally {
			if(fileReader != null) {
				try {
					fileReader.close();
				} catch(IOException ignored) {
				}
			}
		}

		return res;
	}

	public static String getStorageLabel(Resources res, int mode) {
		// Mode 'D' is the internal label and 'S' the external one; anything else is unknown.
		switch(mode) {
			case 'D':
				return res.getString(R.string.storage_internal);

			case 'S':
				return res.getString(R.string.storage_external);

			default:
				return res.getString(R.string.storage_unknown);
		}
	}

	private LicenseKey buildKey(int live) {
		// Mode 'S' yields no key. Every other mode, including 0, builds a live key from the
		// Android ID, or null if that is unavailable.
		if(live == 'S') return null;

		String aid = getAndroidId();

		return aid != null ? new LicenseKey(aid, true) : null;
	}

	/**
	 * Base address of the licence server: the "general:license-server" setting (file
	 * "preferences"), so runs and tests can point it at a server on this machine.
	 */
	public static String getServerAddress() {
		return AppApplication.getInstance().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
				.getString("general:license-server", "http://licensing.example");
	}

	public boolean checkOnline() {
		// Mode 0 gives the live device key.
		return checkOnlineLicense(0);
	}

	/**
	 * Returns true without a request when there is no key, and on any I/O error. For type 'T', it
	 * returns true only when the _live file answers 200. For other types, a 200 on the _dead file
	 * downloads that file, sets valid when its body starts with "CLEARDATA", and returns false.
	 * Otherwise a failed ping returns true; after a good ping, the result is whether the _std file
	 * named by device key and stored key exists.
	 */
	public boolean checkOnlineLicense(int mode) {
		LicenseKey lk = buildKey(mode);

		if(lk == null) return true;

		HttpURLConnection urlConnection = null;

		final String lkStr = Values.bytesToHex(lk.getKeyBytes()).toLowerCase(Locale.US);

		final String urlAddress = String.format("%s/_license/%s/%s.ser", getServerAddress(), licenseType != 'T' ? "_dead" : "_live", lkStr);

		String curKey = readLicenseFile();

		curKey = curKey == null ? "" : curKey.substring(2);

		// The stored key without its header, lower-cased for the third URL.
		final String urlFinal2 = curKey.toLowerCase(Locale.US);

		try {
			//Open a connection to that URL.
			URL url = new URL(urlAddress);

			urlConnection = new OkHttpURLConnection(url, httpClient);
			urlConnection.setRequestMethod("HEAD");
			urlConnection.setFixedLengthStreamingMode(0);
			urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
			urlConnection.setRequestProperty("Pragma", "no-cache");

			int responseCode = urlConnection.getResponseCode();

			if(licenseType == 'T') {
				return responseCode == HttpURLConnection.HTTP_OK;
			} else {
				if(responseCode != HttpURLConnection.HTTP_OK) {
					try {
						url = new URL(String.format("%s/_license/_std/.ping?key=LICENSE_SERVICE_KEY", getServerAddress()));

						urlConnection = new OkHttpURLConnection(url, httpClient);
						urlConnection.setRequestMethod("HEAD");
						urlConnection.setFixedLengthStreamingMode(0);
						urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
						urlConnection.setRequestProperty("Pragma", "no-cache");

						responseCode = urlConnection.getResponseCode();

						if(responseCode != HttpURLConnection.HTTP_OK) {
							return true;
						}
					} catch(IOException e) {
						e.printStackTrace();
						FileLogger.logError(e);

						return true;
					}

					try {
						url = new URL(String.format("%s/_license/_std/%s.%s.ser?key=LICENSE_SERVICE_KEY", getServerAddress(), lkStr, urlFinal2));

						urlConnection = new OkHttpURLConnection(url, httpClient);
						urlConnection.setRequestMethod("HEAD");
						urlConnection.setFixedLengthStreamingMode(0);
						urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
						urlConnection.setRequestProperty("Pragma", "no-cache");

						responseCode = urlConnection.getResponseCode();

						return responseCode == HttpURLConnection.HTTP_OK;
					} catch(IOException e) {
						e.printStackTrace();
						FileLogger.logError(e);

						return true;
					}
				}

				HttpClient.prepare();
				// isLicensed reads valid, but only after this method has returned false.
				valid = HttpClient.download(urlAddress, "?key=LICENSE_SERVICE_KEY", 1000L).toUpperCase().trim().startsWith("CLEARDATA");

				return false;
			}
		} catch(IOException e) {
			e.printStackTrace();
			FileLogger.logError(e);

			return true;
		} finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	public boolean hasFeature(int flag) {
		// True when any bit of flag is also set in flags.
		return (this.flags & flag) > 0;
	}

	public boolean isType(int type) {
		return this.licenseType == type;
	}

	public boolean validateLicense() {
		if(checkKey(0)) return true;

		// 0xFF packs as 15 * 16 + 15 = 255, so isActive holds while today stays below 255.
		expiry = 0xFF;

		return false;
	}

	public void addListener(LicenseListener listener) {
		synchronized(this) {
			// The null value only marks membership.
			listeners.put(listener, null);
		}
	}

	public void removeListener(LicenseListener listener) {
		synchronized(this) {
			listeners.remove(listener);
		}
	}

	public int readLicenseType() {
		return readLicenseTypeFor(0);
	}

	public int readLicenseTypeFor(int mode) {
		// Uses the caller's mode with the type character stored in the file as the forced type.
		String licenseFile = readLicenseFile();

		if(licenseFile == null) return 0;

		return parseKey(licenseFile.substring(2), mode, licenseFile.charAt(1));
	}

	/**
	 * After non-hex characters are removed, characters 0 to 19 hold the check value. Keys of at
	 * least 36 characters continue with an 8-digit flags CRC, 8 encrypted flag digits, a 4-digit
	 * date key and 4 encrypted expiry digits. Shorter keys hold a date key at 20 to 23 and the
	 * expiry at 24 to 27. Segments that are too short are left empty.
	 */
	public int parseKey(String data, int mode, int forcedType) {
		if(data == null) data = "";

		LicenseKey lk = buildKey(mode);

		// Without a device key, it clears key, type and mode, sets flags to 0x7F7FFF and reports
		// no type.
		if(lk == null) {
			this.key = null;
			this.licenseType = 0;
			this.mode = 0;
			this.flags = 0x7F7FFF;

			return 0;
		}

		// buildKey only returns live keys, so mode 0 becomes 'D'.
		if(mode == 0) mode = lk.live ? 'D' : 'S';

		data = data.replaceAll("[^0-9A-Fa-f]", "");

		String date_hex = "", licenseKey = data, flags_str = "", flags_crc = "";

		StringBuilder key2 = new StringBuilder(40);

		try {
			flags_crc = data.substring(20, 28);
		} catch(Exception ignored) {
		}

		try {
			flags_str = data.substring(28, 36);
		} catch(Exception ignored) {
		}

		if(flags_str.length() > 0) {
			try {
				date_hex = data.substring(36, 40);
			} catch(Exception ignored) {
			}

			try {
				data = data.substring(40, 44);
			} catch(Exception ignored) {
				data = "";
			}
		} else
		{

			try {
				date_hex = data.substring(20, 24);
			} catch(Exception ignored) {
			}

			try {
				data = data.substring(24, 28);
			} catch(Exception ignored) {
				data = "";
			}
		}

		// Decrypts the expiry segment with the date key and keeps its first byte as the packed
		// month. For example, a first byte of 0x43 gives 67, March 2024. Expiry is overwritten
		// here even when no type matches below.
		if(data.length() > 0) expiry = Integer.parseInt(Values.bytesToHex(xorWithKey(Values.hexToBytes(data), date_hex)).substring(0, 2), 16);
		else expiry = 0;

		try {
			licenseKey = licenseKey.substring(0, 20);
		} catch(Exception ignored) {
		}

		byte[] lkBytes = lk.getKeyBytes();
		byte[] checkBytes = lk.getCheckBytes();

		if(forcedType == 0) {
			for(int type : TYPE_CODES) {
				// The candidate is the mode, the fixed text, the type at index 14 and the hex key
				// bytes; later passes only swap character 14.
				if(key2.length() != 0) key2.setCharAt(14, (char)type);
				else {
					key2.append((char)mode);
					key2.append("9999ESALE0300");
					key2.append((char)type);
					key2.append(Values.bytesToHex(lkBytes));
				}

				String xored = Values.bytesToHex(xorWithKeyAlt(lkBytes, key2.toString()));
				String xored2 = Values.bytesToHex(xorWithKeyAlt(checkBytes, key2.toString()));

				// Accepts either the plain key bytes or the variant whose last two bytes carry the
				// device-id CRC.
				if(xored != null && (xored.equalsIgnoreCase(licenseKey) || xored2.equalsIgnoreCase(licenseKey))) {
					this.key = licenseKey + lk;
					this.licenseType = type;
					this.mode = mode;

					switch(type) {
						case 'B':
							this.flags = 0x2C7E01;
							break;

						case 'S':
							this.flags = 0x2C2E29;
							break;

						case 'L':
							this.flags = 0x200801;
							break;

						// Modular keys decrypt their flags from the key itself; checkCrc reads
						// this.flags, so the assignment must come first.
						case 'M':
							this.flags = 0;

							if(flags_str.length() > 0) {
								this.flags = Long.parseLong(Values.bytesToHex(xorWithKey(Values.hexToBytes(flags_str), flags_crc)), 16);

								if(!checkCrc(lk, flags_crc)) {
									this.flags = -1;

									return 0;
								}
							}

							break;

						// 'F' and 'T' take 0x7F7F7F.
						default:
							this.flags = 0x7F7F7F;
							break;
					}

					return type;
				}
			}
		} else {
			// With a forced type, only that one candidate is tried.
			key2.append((char)mode);
			key2.append("9999ESALE0300");
			key2.append((char)forcedType);
			key2.append(Values.bytesToHex(lkBytes));

			String xored = Values.bytesToHex(xorWithKeyAlt(lkBytes, key2.toString()));
			String xored2 = Values.bytesToHex(xorWithKeyAlt(checkBytes, key2.toString()));

			if(xored != null && (xored.equalsIgnoreCase(licenseKey) || xored2.equalsIgnoreCase(licenseKey))) {
				this.key = licenseKey + lk;
				this.licenseType = forcedType;
				this.mode = mode;

				switch(forcedType) {
					case 'B':
						this.flags = 0x2C7E01;
						break;

					case 'S':
						this.flags = 0x2C2E29;
						break;

					case 'L':
						this.flags = 0x200801;
						break;

					case 'M':
						this.flags = 0;

						if(flags_str.length() > 0) {
							this.flags = Long.parseLong(Values.bytesToHex(xorWithKey(Values.hexToBytes(flags_str), flags_crc)), 16);

							if(!checkCrc(lk, flags_crc)) {
								this.flags = -1;

								return 0;
							}
						}

						break;

					default:
						this.flags = 0x7F7F7F;
						break;
				}

				return forcedType;
			}
		}

		return 0;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public boolean saveLicense(String data, int mode, int type, long flags, int v) {
		if(data == null || data.length() == 0 || type == 0 || mode == 0) return false;

		File f = new File(AppApplication.getInstance().getFilesDir(), "license.lic");

		data = data.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);

		FileWriter fileWriter = null;

		try {
			fileWriter = new FileWriter(f);
			// write(int) writes one character, which produces the two-character header that
			// readers skip with substring(2).
			fileWriter.write(mode);
			fileWriter.write(type);
			fileWriter.write(data);

			FileLogger.appendWorkLog("License registered; key = " + data + ", type = " + (char)type);

			notifyRegistered(mode, type, flags, 0);

			fileWriter.close();
			fileWriter = null;

			f = new File(AppApplication.getInstance().getFilesDir(), "license.ser");
			fileWriter = new FileWriter(f);

			LicenseInfo info = getLicenseInfo();

			fileWriter.write(info.formatted);

			return true;
		} catch(IOException e) {
			e.printStackTrace();
			FileLogger.logError(e);
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch(IOException ignored) {
				}
			}
		}

		return false;
	}

	private static LicenseManager instance;

	/**
	 * True only when checkOnline returned false and the downloaded body set valid.
	 */
	public boolean isLicensed() {
		if(checkOnline()) return false;

		return valid;
	}

	public boolean refreshDefault() {
		return refreshLicenseFor(0);
	}

	/**
	 * Downloads the key from _live for type 'T' and from _std otherwise. An empty reply returns
	 * false, and a reply equal to the stored key returns true without saving. A different key is
	 * parsed with the device's mode and no forced type, then saved with the resulting flags.
	 */
	public boolean refreshLicenseFor(int mode) {
		LicenseKey lk = buildKey(mode);

		if(lk == null) return false;

		final String lkStr = Values.bytesToHex(lk.getKeyBytes()).toLowerCase(Locale.US);

		String key = readLicenseFile();

		key = key == null ? "" : key.substring(2);
		key = key.toUpperCase(Locale.US);

		final String urlAddress = String.format("%s/_license/%s/%s.ser", getServerAddress(), licenseType == 'T' ? "_live" : "_std", lkStr);

		//Open a connection to that URL.
		HttpClient.prepare();
		String newKey = HttpClient.download(urlAddress, "?key=LICENSE_SERVICE_KEY", 1000L).toUpperCase().trim();

		if(newKey.equals("")) return false;

		if(!newKey.equals(key)) {
			int modeInt = lk.live ? 'D' : 'S';
			int type = parseKey(newKey, modeInt, 0);

			if(type == 0) return false;

			return saveLicense(newKey, modeInt, type, getFlags(), 0);
		}

		return true;
	}

	public Date getExpiryDate() {
		// Reverses the packing. Day 0 rolls back to the last day of the month before, so 67 gives
		// Date(124, 3, 0), which is 31 March 2024, the last day of the expiry month.
		return new Date(expiry / 16 + 120, expiry % 16, 0);
	}

	public String getExpiryString() {
		return DateFormats.formatDate(getExpiryDate(), "yyyy-MM-dd");
	}

	public boolean hasFeatureBit(int i) {
		// Same test as hasFeature.
		return (flags & i) > 0;
	}

	public long getFlags() {
		return flags;
	}

	public int getLicenseType() {
		return licenseType;
	}

	public int getMode() {
		return mode;
	}

	public LicenseInfo getLicenseInfo() {
		return getLicenseInfoFor(0);
	}

	public LicenseInfo getLicenseInfoFor(int mode) {
		// Null when mode is 'S' or the Android ID is unavailable.
		LicenseKey lk = buildKey(mode);

		return lk != null ? new LicenseInfo(lk) : null;
	}

	public static boolean hasFlag(long flags, int flag) {
		// The same bit test for any flag set, such as the flags passed to a listener.
		return (flags & flag) > 0;
	}
}
