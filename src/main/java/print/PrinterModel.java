/*
 * Supplies per-model printer data: control codes, default charset, page feeds, page height and
 * width. getCommands reads control codes from the bundled printers XML resource, or from stored
 * preferences for USER_DEFINED or null. The other getters are fixed switches over the constant,
 * and parse turns a stored name back into a constant, with a fallback.
 */
package print;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.mayer.esale3.R;
import content.AppPreferences;
import app.util.Values;
import app.util.XmlTags;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public enum PrinterModel
{
	USER_DEFINED,			//user defined commands
	PCL_BASED,
	PJL_BASED,
	EPSON,
	EPSON_TM_U200,
	IBM,
	HP,
	HP_PCL,
	FP600,
	KAFKA_SQ,
	MEFA_2010K,
	NOVITUS,
	NOVITUS_II,
	PORTI_W40,
	ULT_1131,
	CPCL_BASED,
	CPCL_BASED_NARROW,
	VLINE_112,
	DATECS_DPP,
	POSNET,
	;

	/**
	 * Scans the XML in order. A printer tag whose model attribute matches the constant name,
	 * ignoring case, starts a fresh map. Later code tags fill that map, and the matching closing
	 * printer tag returns it. If no printer matches, the result is null. On a parse error the
	 * trace is printed and whatever was collected so far is returned.
	 */
	public static HashMap<ControlCode, byte[]> getCommands(Context context, PrinterModel model)
	{
		XmlResourceParser parser = null;
		HashMap<ControlCode, byte[]> result = null;

		try
		{
			//check if using static settings
			if (model == null || model == USER_DEFINED)
				return new AppPreferences(context).getEncodedValues();

			//initialize the values
			parser = context.getResources().getXml(R.xml.printers);
			XmlTags.expectStartTag(parser, "printers");

			while (true)
			{
				switch (parser.next())
				{
					case XmlPullParser.START_TAG:

						//get current tag name
						String tag = parser.getName();

						//read XML content
						if ("printer".equals(tag))
						{
							//pick given model
							if (parser.getAttributeCount() != 0)
							if (model.toString().equalsIgnoreCase(parser.getAttributeValue(null, "model")))
								result = new HashMap<>(9);
						}
						else if ("code".equals(tag))
						{
							if (result != null)
							{
								String key = parser.getAttributeValue(null, "key");
								if (key != null)
								{
									//parse code value
									String value = parser.getAttributeValue(null, "value");
									// A key naming no ControlCode makes valueOf throw
									// IllegalArgumentException. That exception is not caught here,
									// so it leaves the method after the finally block closes the
									// parser.
									result.put(ControlCode.valueOf(key), Values.hexToBytes(value));
								}
							}
						}

						break;

					case XmlPullParser.END_TAG:

						//get current tag name
						String name = parser.getName();

						//check for end tags
						if ("printers".equals(name))
							return result;
						else if ("printer".equals(name))
						if (result != null)
							return result;

						break;

					case XmlPullParser.END_DOCUMENT:

						//finished processing
						return result;
				}
			}
		}
		catch (IOException | XmlPullParserException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (parser != null)
				parser.close();
		}

		//finished
		return result;
	}

	/**
	 * Null means the model has no charset of its own; DevicePrintJob then falls back to the
	 * charset stored in PrinterSettings.
	 */
	public String getDefaultCharset()
	{
		switch (this)
		{
			case DATECS_DPP:
				return "CP852";

			case PCL_BASED:
			case PJL_BASED:
			case HP_PCL:
				return "ISO-8859-2";

			case PORTI_W40:
				return "CP790";

			default:
				return null;
		}
	}

	/**
	 * Any model not listed, such as USER_DEFINED or the CPCL ones, gets 0 feeds.
	 */
	public int getDefaultPageFeeds()
	{
		switch (this)
		{

			case EPSON:
			case EPSON_TM_U200:
			case IBM:
			case HP:
			case HP_PCL:
				return 10;

			case FP600:
			case KAFKA_SQ:
			case MEFA_2010K:
				return 3;

			case NOVITUS:
			case VLINE_112:
				return 5;

			case POSNET:
				return 1;

			case NOVITUS_II:
				return 8;

			case ULT_1131:
			case DATECS_DPP:
				return 3;

			case PORTI_W40:
				return 3;

			default:
				return 0;
		}
	}

	/**
	 * 0 for models without a fixed page length.
	 */
	public int getDefaultPageHeight()
	{
		switch (this)
		{
			case EPSON:
			case EPSON_TM_U200:
			case PJL_BASED:
			case PCL_BASED:
				return 80;

			case IBM:
			case HP:
			case HP_PCL:
				return 70;

			default:
				return 0;
		}
	}

	/**
	 * Unlisted models default to 80 columns, while a new PrinterSettings starts at 40.
	 */
	public int getDefaultPageWidth()
	{
		switch (this)
		{
			case DATECS_DPP:
				return 48;

			case CPCL_BASED:
			case MEFA_2010K:
			case ULT_1131:
				return 50;

			case NOVITUS:
			case NOVITUS_II:
				return 40;

			case POSNET:
				return 40;

			default:
				return 80;
		}
	}

	/**
	 * Matches the constant name exactly, case included; parse("epson", HP) returns HP, as do null
	 * and empty text.
	 */
	public static PrinterModel parse(String value, PrinterModel defaults)
	{
		if (value != null)
		if (value.length() != 0)
		{
			try { return PrinterModel.valueOf(value); }
			catch (IllegalArgumentException ex) {}
		}

		//no matching model code
		return defaults;
	}
}
