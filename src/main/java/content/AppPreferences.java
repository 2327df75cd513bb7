/*
 * Reads and writes the app's settings in one shared preferences store, turning flat typed keys
 * into settings objects for barcode scanning, printing, fiscal devices, PDF output, table layouts
 * and saved filters, and back. Getters supply a default whenever a key is missing, and some
 * defaults, or whole sections, depend on license features checked through LicenseManager. Layouts
 * and filters are stored per entity type by adding the lowercased type name to each key, so the
 * setter and getter for each must build the same keys. Single-value setters save with apply, while
 * the static copy helpers save with commit and return whether it succeeded.
 */
package content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import barcode.ActionType;
import barcode.BarcodeFormat;
import barcode.BarcodeModel;
import barcode.BarcodeSettings;
import barcode.ScanMode;
import data.SqlCondition;
import data.TableSpec;
import device.InterfaceType;
import app.util.LicenseManager;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.Values;
import print.ControlCode;
import print.LineSpacing;
import print.PrintOptions;
import print.PrintType;
import print.PrinterModel;
import print.PrinterSettings;
import print.Separator;
import print.fiscal.FiscalProtocol;
import print.fiscal.FiscalSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AppPreferences
{
	/**
	 * Opens the store in multi-process mode so reads can pick up writes made by other processes;
	 * ProfileConfig is consulted by getLayout to hide sensitive price columns.
	 */
	public AppPreferences(Context context)
	{
		this.preferences = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		this.features = new ProfileConfig(context);
	}

	// --

	private static SharedPreferences.Editor putPreference(SharedPreferences.Editor editor, String key, Object value)
	{
		if (value instanceof String || value == null)
		{
			return editor.putString(key, (String) value); // allows to preserve null
		}
		else if (value instanceof Integer)
		{
			return editor.putInt(key, (Integer) value);
		}
		else if (value instanceof Boolean)
		{
			return editor.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Long)
		{
			return editor.putLong(key, (Long) value);
		}
		else if (value instanceof Set)
		{
			return editor.putStringSet(key, (Set<String>) value);
		}
		else
		{
			return editor;
		}
	}

	/**
	 * Replaces everything in output with a full copy of input, keeping the same keys.
	 */
	public static boolean copyPreferences(SharedPreferences input, SharedPreferences output)
	{
		return copyPreferencesWithKeys(input, output, null, true);
	}

	/**
	 * Copies entries from input to output; when keys is given, it maps each input key to its
	 * output key and entries whose key has no mapping are skipped, so {"a" -> "b"} copies only a,
	 * stored as b.
	 */
	public static boolean copyPreferencesWithKeys(SharedPreferences input, SharedPreferences output, Map<String, String> keys, boolean clear)
	{
		SharedPreferences.Editor editor = output.edit();

		// Editor.clear is applied before the puts at commit time, so the copied entries survive
		// the wipe.
		if (clear) editor.clear();

		if (keys != null)
		{
			for (Map.Entry<String, ?> settings : input.getAll().entrySet())
			{
				String key = keys.get(settings.getKey());

				if (key != null)
				{
					putPreference(editor, key, settings.getValue());
				}
			}
		}
		else
		{
			for (Map.Entry<String, ?> settings : input.getAll().entrySet())
			{
				putPreference(editor, settings.getKey(), settings.getValue());
			}
		}

		// commit writes synchronously and reports success, unlike the apply used by the setters.
		return editor.commit();
	}

	// --

	public String getTheme()
	{
		return preferences.getString("general:theme", "DEFAULT");
	}

	public String getDevice()
	{
		return preferences.getString("general:device", "");
	}

	public String getUser()
	{
		return preferences.getString("general:user", "");
	}

	public boolean isWrapTextMethod()
	{
		return preferences.getBoolean("general:wrap-text-method", false);
	}

	/**
	 * Returns true only when the interface stored for the print type parses to something other
	 * than NONE; an unknown type returns false.
	 */
	public boolean isInterfaceSet(PrintType type)
	{
		String preferenceName;

		switch (type)
		{
			case MAIN:
				preferenceName = "printer:interface";
				break;
			case FISCAL:
				preferenceName = "fiscal:interface";
				break;
			case PDF:
				preferenceName = LicenseManager.getInstance().hasFeature(4194304) ? "pdf:interface" : InterfaceType.NONE.toString();
				break;
			default:
				return false;
		}

		return InterfaceType.parse(preferences.getString(preferenceName, null), InterfaceType.NONE) != InterfaceType.NONE;
	}

	/**
	 * The single backing store; every getter and setter reads or writes keys in it.
	 */
	private SharedPreferences preferences;
	/**
	 * Supplies the sensitive-information bit mask that getLayout checks.
	 */
	private ProfileConfig features;

	// --

	public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		if (listener != null)
		{
			preferences.registerOnSharedPreferenceChangeListener(listener);
		}
	}

	/**
	 * Deletes every key that getLayout reads for the entity type; once layout:column-1 is gone,
	 * getLayout falls back to the table's default columns.
	 */
	public void clearLayout(String entityType)
	{
		String suffix = "-" + entityType.toLowerCase(Locale.US);

		SharedPreferences.Editor editor = preferences.edit();

		// Covers column-1 through column-9.
		for (int i = 0; i < 9; i++)
		{
			editor.remove("layout:column-" + (i + 1) + suffix);
		}

		editor.remove("layout:filter-mode" + suffix)
			.remove("layout:display-mode" + suffix)
			.remove("layout:filter-columns" + suffix)
			.remove("layout:filter-group-column" + suffix)
			.remove("layout:sort-column" + suffix)
			.remove("layout:sort-direction" + suffix)
			.apply();
	}

	public void setBarcodeTest(boolean enabled)
	{
		preferences.edit().putBoolean("barcode:test", enabled).apply();
	}

	public void setFontScale(int fontScale)
	{
		preferences.edit().putInt("general:font-scale", fontScale).apply();
	}

	public void setGrossPrices(boolean useGrossPrices)
	{
		preferences.edit().putBoolean("general:gross-prices", useGrossPrices).apply();
	}

	public void setDatabase(String databaseFile)
	{
		preferences.edit().putString("general:database", databaseFile).apply();
	}

	public void setUpdateCheckDate(long timestamp)
	{
		preferences.edit().putLong("general:update-check-date", timestamp).apply();
	}

	public void setVersion(int version)
	{
		preferences.edit().putInt("general:version", version).apply();
	}

	/**
	 * The mark name is lowercased before building the key, so "Sync" and "sync" share one
	 * timestamp; getMark returns -1 for a mark never set.
	 */
	public void setMark(String preferenceName, long timestamp)
	{
		preferences.edit().putLong(String.format("general:mark-%s", preferenceName.toLowerCase(Locale.US)), timestamp).apply();
	}

	public void setPreviousVersion(int version)
	{
		preferences.edit().putInt("general:version-previous", version).apply();
	}

	public void setPriceParams(boolean showPriceParams)
	{
		preferences.edit().putBoolean("general:price-params", showPriceParams).apply();
	}

	/**
	 * Stores each control code as a hex string under its own key; a null or empty map does nothing
	 * at all, while a non-empty map removes the key of every code it leaves out or maps to no
	 * bytes.
	 */
	public void setEncodedValues(HashMap<ControlCode, byte[]> values)
	{
		if (values != null && values.isEmpty() == false)
		{
			SharedPreferences.Editor editor = preferences.edit();

			for (ControlCode control : ControlCode.values())
			{
				String preferenceName = control.getPreferenceKey();
				byte[] bytes = values.get(control);

				if (bytes != null && bytes.length > 0)
				{
					editor.putString(preferenceName, Values.bytesToHex(bytes));
				}
				else
				{
					editor.remove(preferenceName);
				}
			}

			editor.apply();
		}
	}

	public void setCopies(int copies)
	{
		preferences.edit().putInt("printer:copies", copies).apply();
	}

	/**
	 * Saves up to ten filter slots for the entity type taken from the first filter's table, and
	 * removes the slots after the last one written so that a shorter list doesn't leave stale
	 * filters for getFilters to read back.
	 */
	public void setFilters(ArrayList<SqlCondition> filters)
	{
		if (filters != null && filters.isEmpty() == false)
		{
			NumberFormatter format = new NumberFormatter();
			SharedPreferences.Editor editor = preferences.edit();
			String entityType = filters.get(0).table.toLowerCase(Locale.US);
			int index = 0;

			for (SqlCondition filter : filters)
			{
				// A null entry is skipped without using an index, so the stored slots stay
				// contiguous.
				if (filter == null) continue;

				editor.putString(format.format("general:filter-%d-%s-%s", index, "expression", entityType), filter.value)
					.putString(format.format("general:filter-%d-%s-%s", index, "column", entityType), filter.column)
					.putInt(format.format("general:filter-%d-%s-%s", index, "type", entityType), filter.valueKind)
					.putInt(format.format("general:filter-%d-%s-%s", index, "mode", entityType), filter.operator);

				index++;
			}

			// getFilters reads only slots 0 through 9, so the clean-up stops at 10.
			for (; index < 10; index++)
			{
				editor.remove(format.format("general:filter-%d-%s-%s", index, "expression", entityType))
					.remove(format.format("general:filter-%d-%s-%s", index, "column", entityType))
					.remove(format.format("general:filter-%d-%s-%s", index, "type", entityType))
					.remove(format.format("general:filter-%d-%s-%s", index, "mode", entityType));
			}

			editor.apply();
		}
	}

	public void setRediscountMode(int mode)
	{
		preferences.edit().putInt("general:rediscount-mode", mode).apply();
	}

	public void setShowAvailMerch(boolean show)
	{
		preferences.edit().putBoolean("general:show-avail-merch", show).apply();
	}

	public void setShowEntityCodes(boolean show)
	{
		preferences.edit().putBoolean("general:show-entity-codes", show).apply();
	}

	public void setShowTurnoverMerch(boolean show)
	{
		preferences.edit().putBoolean("general:show-turnover-merch", show).apply();
	}

	public void setRegion(String language)
	{
		preferences.edit().putString("general:region", language).apply();
	}

	public void setTheme(String theme)
	{
		preferences.edit().putString("general:theme", theme).apply();
	}

	public boolean isAutoBackup()
	{
		return preferences.getBoolean("backup:auto-backup", false);
	}

	public void setDevice(String device)
	{
		preferences.edit().putString("general:device", device).apply();
	}

	/**
	 * Builds the scanner settings from stored values. With the license feature, a missing
	 * interface or model defaults to EMBEDDED and CAMERA; without it, each stays null when not
	 * stored.
	 */
	public BarcodeSettings getBarcodeSettings()
	{
		BarcodeSettings settings = new BarcodeSettings();

		if (LicenseManager.getInstance().hasFeature(2097152))
		{
			settings.interfaceType = InterfaceType.parse(preferences.getString("barcode:interface", null), InterfaceType.EMBEDDED);
			settings.model = BarcodeModel.parse(preferences.getString("barcode:model", null), BarcodeModel.CAMERA);
		}
		else
		{
			settings.interfaceType = InterfaceType.parse(preferences.getString("barcode:interface", null), (InterfaceType) null);
			settings.model = BarcodeModel.parse(preferences.getString("barcode:model", null), (BarcodeModel) null);
		}

		settings.prefix = preferences.getInt("barcode:prefix", 0);
		settings.suffix = preferences.getInt("barcode:suffix", 0);
		settings.timeout = preferences.getInt("barcode:timeout", 500);
		settings.action = ActionType.parse(preferences.getString("barcode:action", null), ActionType.OPEN);
		settings.scanMode = ScanMode.parse(preferences.getString("barcode:scan-mode", null), ScanMode.SINGLE);
		settings.inverseScan = preferences.getBoolean("barcode:inverse-scan", false);
		settings.sound = preferences.getBoolean("barcode:sound", true);
		settings.vibrate = preferences.getBoolean("barcode:vibrate", false);
		settings.test = preferences.getBoolean("barcode:test", false);

		// The format list is a comma-separated string, with spaces around commas allowed, that
		// defaults to the product formats; empty tokens and names that don't parse are skipped, so
		// "EAN_13, ,bogus" yields only the formats that parse.
		for (String string : preferences.getString("barcode:formats", TextUtils.join(",", BarcodeFormat.PRODUCT_FORMATS)).split("\\s*[,]\\s*"))
		{
			if (string.isEmpty()) continue;
			BarcodeFormat format = BarcodeFormat.parse(string, (BarcodeFormat) null);
			if (format != null) settings.formats.add(format);
		}

		return settings;
	}

	public void setUser(String user)
	{
		preferences.edit().putString("general:user", user).apply();
	}

	/**
	 * A missing interface gives NONE, a missing protocol gives NOVITUS, and secure defaults to
	 * true.
	 */
	public FiscalSettings getFiscalSettings()
	{
		FiscalSettings settings = new FiscalSettings();
		settings.interfaceType = InterfaceType.parse(preferences.getString("fiscal:interface", null), InterfaceType.NONE);
		settings.address = preferences.getString("fiscal:address", null);
		settings.channel = preferences.getInt("fiscal:channel", 0);
		settings.secure = preferences.getBoolean("fiscal:secure", true);
		settings.networkAddress = preferences.getString("fiscal:network-address", null);
		settings.port = preferences.getInt("fiscal:port", 0);
		settings.protocol = FiscalProtocol.parse(preferences.getString("fiscal:protocol", null), FiscalProtocol.NOVITUS);
		settings.charset = preferences.getString("fiscal:charset", null);
		return settings;
	}

	public int getFontScale()
	{
		// -1 means no font scale has been saved.
		return preferences.getInt("general:font-scale", -1);
	}

	public boolean isGrossPrices()
	{
		return preferences.getBoolean("general:gross-prices", false);
	}

	public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		if (listener != null)
		{
			preferences.unregisterOnSharedPreferenceChangeListener(listener);
		}
	}

	public boolean isKeepFilterMethod()
	{
		return preferences.getBoolean("general:keep-filter-method", true);
	}

	public boolean isKeepInputMethod()
	{
		return preferences.getBoolean("general:keep-input-method", false);
	}

	public String getDatabase()
	{
		return preferences.getString("general:database", "default.dat");
	}

	public long getUpdateCheckDate()
	{
		return preferences.getLong("general:update-check-date", 0);
	}

	public int getVersion()
	{
		return preferences.getInt("general:version", 0);
	}

	/**
	 * Builds the table layout for an entity type, using stored overrides where they exist and the
	 * TableSpec defaults otherwise.
	 */
	public TableSpec getLayout(String entityType)
	{
		TableSpec layout = new TableSpec(entityType);
		String suffix = "-" + entityType.toLowerCase(Locale.US);

		// Stored columns are used only when column-1 exists; otherwise all display columns come
		// from the defaults, whatever other column keys hold.
		if (preferences.contains("layout:column-1" + suffix)) // test if separate setting for entity type exists
		{
			for (int i = 0, ic = layout.displayColumns.length; i < ic; i++)
			{
				String column = preferences.getString("layout:column-" + (i + 1) + suffix, null);

				// An empty string is how a column slot is saved as disabled.
				if (column != null && column.length() == 0) column = null; // disable blank display columns
				// When bit 1 of the sensitive-information mask is clear, the cenaz column is
				// replaced by the expression "null as cenaz"; cenam is handled the same way with
				// bit 8.
				if (column != null && column.equalsIgnoreCase("cenaz") && (features.getShowSensitiveInformation() & 1) == 0) column = "null as cenaz";
				if (column != null && column.equalsIgnoreCase("cenam") && (features.getShowSensitiveInformation() & 8) == 0) column = "null as cenam";

				layout.displayColumns[i] = column;
			}
		}
		else
		{
			layout.displayColumns = layout.getDisplayColumns(); // use default display columns
		}

		layout.patternMode = preferences.getInt("layout:filter-mode" + suffix, 0);

		// Without the license feature the display mode is forced to 0, whatever is stored.
		if (LicenseManager.getInstance().hasFeature(262144)) layout.goodsFlag = preferences.getInt("layout:display-mode" + suffix, layout.isGoodsTable());
		else layout.goodsFlag = 0;

		String filterColumns = preferences.getString("layout:filter-columns" + suffix, null);

		// A missing key keeps the default search columns, an empty string leaves the columns the
		// TableSpec was built with, and any other value is split on commas, so "name , code" gives
		// ["name", "code"].
		if (filterColumns == null)
		{
			layout.searchColumns = layout.getSearchColumns();
		}
		else if (filterColumns.length() > 0)
		{
			layout.searchColumns = filterColumns.split("\\s*[,]\\s*");
		}

		layout.groupColumn = preferences.getString("layout:filter-group-column" + suffix, layout.getGroupColumn());
		layout.dateColumn = preferences.getString("layout:sort-column" + suffix, layout.getDateColumn());
		layout.sortDirection = preferences.getInt("layout:sort-direction" + suffix, layout.getSortDirection());

		// A blank stored group or sort column turns the feature off instead of falling back to the
		// default.
		if (layout.groupColumn != null && layout.groupColumn.length() == 0) layout.groupColumn = null; // disable blank group-column
		if (layout.dateColumn != null && layout.dateColumn.length() == 0) layout.dateColumn = null; // disable blank sort-column

		return layout;
	}

	public long getMark(String preferenceName)
	{
		return preferences.getLong(String.format("general:mark-%s", preferenceName.toLowerCase(Locale.US)), -1);
	}

	/**
	 * Without the PDF license feature, the new PrintOptions is returned with none of the stored
	 * values applied.
	 */
	public PrintOptions getPdfSettings()
	{
		PrintOptions settings = new PrintOptions();

		if (LicenseManager.getInstance().hasFeature(4194304) == false)
		{
			return settings;
		}

		settings.interfaceType = InterfaceType.parse(preferences.getString("pdf:interface", null), InterfaceType.NONE);

		// When LicenseManager.isActiveFor(2207) is false, a stored SYSTEM interface is lowered to
		// APPLICATION.
		if (LicenseManager.isActiveFor(2207) == false && settings.interfaceType == InterfaceType.SYSTEM)
		{
			settings.interfaceType = InterfaceType.APPLICATION;
		}

		settings.includeCompanyEmail = preferences.getBoolean("pdf:dealer", false);
		settings.includeClientEmail = preferences.getBoolean("pdf:client", false);
		settings.includePayerEmail = preferences.getBoolean("pdf:payer", false);
		settings.includeRecipientEmail = preferences.getBoolean("pdf:buyer", false);
		settings.printScaled = preferences.getBoolean("pdf:photos", false);
		settings.scaledHeight = preferences.getInt("pdf:lines", 0);
		settings.printImages = preferences.getBoolean("pdf:signature", false);

		return settings;
	}

	public int getPreviousVersion()
	{
		return preferences.getInt("general:version-previous", 0);
	}

	public boolean isPriceParams()
	{
		return preferences.getBoolean("general:price-params", true);
	}

	/**
	 * Rebuilds the map that setEncodedValues saves, decoding each code's hex string and leaving
	 * out codes with no stored bytes.
	 */
	public HashMap<ControlCode, byte[]> getEncodedValues()
	{
		HashMap<ControlCode, byte[]> result = new HashMap<>(9);

		for (ControlCode control : ControlCode.values())
		{
			byte[] bytes = Values.hexToBytes(preferences.getString(control.getPreferenceKey(), null));
			if (bytes != null && bytes.length > 0) result.put(control, bytes);
		}

		return result;
	}

	public int getCopies()
	{
		return preferences.getInt("printer:copies", 1);
	}

	/**
	 * Builds the printer settings. A missing interface gives NONE, the port defaults to 9100, the
	 * page width to 40, the model to USER_DEFINED, and the print-section flags from discounts
	 * through prices default to true.
	 */
	public PrinterSettings getPrinterSettings()
	{
		PrinterSettings settings = new PrinterSettings();

		settings.interfaceType = InterfaceType.parse(preferences.getString("printer:interface", null), InterfaceType.NONE);
		settings.address = preferences.getString("printer:address", null);
		settings.channel = preferences.getInt("printer:channel", 0);
		settings.secure = preferences.getBoolean("printer:secure", false);
		settings.networkAddress = preferences.getString("printer:network-address", null);
		settings.port = preferences.getInt("printer:port", 9100);
		settings.usbInterface = preferences.getInt("printer:usb-interface", 0);
		settings.macAddress = preferences.getString("printer:mac-address", null);
		settings.model = PrinterModel.parse(preferences.getString("printer:model", null), PrinterModel.USER_DEFINED);
		settings.charset = preferences.getString("printer:charset", null);
		settings.language = LocaleUtils.parseLocale(preferences.getString("printer:language", "_"));

		settings.delay = preferences.getInt("printer:delay", 0);
		settings.delayEnd = preferences.getInt("printer:delay-end", 0);
		settings.delayCopy = preferences.getInt("printer:delay-copy", 0);

		settings.pageWidth = preferences.getInt("printer:page-width", 40);
		settings.pageHeight = preferences.getInt("printer:page-height", 0);
		settings.pageFeed = preferences.getInt("printer:page-feed", 0);
		settings.separator = Separator.parse(preferences.getString("printer:separator", null), Separator.NONE);
		settings.lineSpacing = LineSpacing.parse(preferences.getString("printer:line-spacing", null), LineSpacing.SINGLE);
		settings.footer = preferences.getString("printer:footer", null);

		settings.discounts = preferences.getBoolean("printer:discounts", true);
		settings.totalizers = preferences.getBoolean("printer:totalizers", true);
		settings.linkedDocuments = preferences.getBoolean("printer:linked-documents", true);
		settings.comments = preferences.getBoolean("printer:comments", true);
		settings.payments = preferences.getBoolean("printer:payments", true);
		settings.prices = preferences.getBoolean("printer:prices", true);

		return settings;
	}

	public Locale getRegionLocale()
	{
		return LocaleUtils.parseLocale(preferences.getString("general:region", ""));
	}

	/**
	 * Reads back the slots written by setFilters. A slot is included only when its column key
	 * exists, and each filter's table is set to entityType exactly as passed, not lowercased.
	 */
	public ArrayList<SqlCondition> getFilters(String entityType)
	{
		ArrayList<SqlCondition> result = new ArrayList<>(11);
		NumberFormatter format = new NumberFormatter();
		String type = entityType.toLowerCase(Locale.US);

		for (int i = 0; i < 10; i++)
		{
			String column = preferences.getString(format.format("general:filter-%d-%s-%s", i, "column", type), null);

			if (column != null)
			{
				SqlCondition filter = new SqlCondition();
				filter.table = entityType;
				filter.column = column;
				filter.value = preferences.getString(format.format("general:filter-%d-%s-%s", i, "expression", type), null);
				filter.operator = preferences.getInt(format.format("general:filter-%d-%s-%s", i, "mode", type), 0);
				filter.valueKind = preferences.getInt(format.format("general:filter-%d-%s-%s", i, "type", type), 0);
				result.add(filter);
			}
		}

		return result;
	}

	public int getRediscountMode()
	{
		return preferences.getInt("general:rediscount-mode", 0);
	}

	/**
	 * Resolves the locale in order: the stored region, then the system default when the region is
	 * missing or ROOT, then Locale.US. A locale without a country gets the default country for its
	 * language from LocaleUtils.
	 */
	public Locale getLocale()
	{
		Locale locale = getRegionLocale();

		if (locale == null || Locale.ROOT.equals(locale)) locale = Locale.getDefault();
		if (locale == null) locale = Locale.US;
		if (locale.getCountry() == null || locale.getCountry().isEmpty()) return new Locale(locale.getLanguage(), LocaleUtils.getDefaultCountry(locale.getLanguage()));

		return locale;
	}

	public boolean isShowAvailMerch()
	{
		return preferences.getBoolean("general:show-avail-merch", false);
	}

	public boolean isShowEntityCodes()
	{
		return preferences.getBoolean("general:show-entity-codes", false);
	}

	public boolean isShowTurnoverMerch()
	{
		return preferences.getBoolean("general:show-turnover-merch", false);
	}

	/**
	 * Returns the raw stored region string, "" when none is set; getRegionLocale parses the same
	 * key.
	 */
	public String getRegionName()
	{
		return preferences.getString("general:region", "");
	}
}
