/*
 * Builds a document's identifier from a number template. loadTemplateContext reads the single
 * configuration row from the konfig table and fills a TemplateContext. It picks the number,
 * secondary value and pattern columns by appending the document's base type to the column names.
 * applyTemplateWith then scans the pattern for %-placeholders, asks formatPlaceholder for each
 * value and writes the finished id, the agent id and the number back onto the document. Every call
 * re-reads the configuration, so nothing is kept between documents beyond the database, profile
 * and resources given to the constructor.
 */
package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import app.util.DateFormats;
import content.ProfileConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentNumberFormatter
{
	private AppDatabase	database;
	
	private ProfileConfig	profile;
	
	private Resources resources;
	
	/**
	 * Per-call snapshot of everything a placeholder may need; the constructor sets only the base
	 * type and date, and loadTemplateContext fills the rest.
	 */
	private static final class TemplateContext
	{
		public DocumentType baseType;
		
		public Date	date;
		
		public String divisionId;
		
		public String accountId;
		
		public String warehouseId;
		
		public String defaultTemplate;
		
		public int number;
		
		public String secondaryNumber;
		
		public String formatPattern;
		
		public TemplateContext(TransactionDocument transaction)
		{
			if(transaction == null)
				throw new IllegalArgumentException("Document is null");
			
			DocumentType docType = transaction.docType;
			if(docType == null)
				throw new IllegalArgumentException("Document has no type");
			
			// The column suffixes in the query use this base type, not the document's own type.
			this.baseType = docType.getBaseType();
			this.date = transaction.createdDate;
		}
		
	}
	
	public DocumentNumberFormatter(AppDatabase database, ProfileConfig settings, Resources resources) 
	{
		if(database == null)
			throw new IllegalArgumentException("Database is null");
		
		if(settings == null)
			throw new IllegalArgumentException("Profile is null");
		
		if(resources == null)
			throw new IllegalArgumentException("Resources is null");
		
		this.database = database;
		this.profile = settings;
		this.resources = resources;
	}
	
	private TemplateContext loadTemplateContext(TransactionDocument transaction, boolean useDefaultNumber)
	{
		TemplateContext result = new TemplateContext(transaction);
		
		Cursor cursor = null;
		try
		{
			// For WER the query selects a constant 0 and nulls in place of the nr/sr/sz columns,
			// so the number comes from the profile minimum alone and the pattern falls back to
			// szablon or the built-in default.
			if(result.baseType == DocumentType.WER)
				cursor = database.query("SELECT oddid, akwid, magid, szablon, 0 as nr" + result.baseType + ", null as sr" + result.baseType + ", null as sz" + result.baseType + " FROM konfig");
			else
				cursor = database.query("SELECT oddid, akwid, magid, szablon, nr" + result.baseType + ", sr" + result.baseType + ", sz" + result.baseType + " FROM konfig");
			
			// An empty konfig table is an error; only the first row is ever read.
			if(!cursor.moveToFirst())
				throw new IllegalStateException("No data in konfig table");
			
			result.divisionId = cursor.getString(0);
			result.accountId = cursor.getString(1);
			result.warehouseId = cursor.getString(2);
			result.defaultTemplate = cursor.getString(3);
			// With useDefaultNumber the stored counter is raised to at least the profile minimum
			// and at least 1: minimum 100 with counter 15 gives 100, minimum 0 with counter 15
			// gives 15. Otherwise the document keeps its own number.
			result.number = (!useDefaultNumber ? transaction.number : (Math.max(Math.max(this.profile.getMinDocumentNumber(transaction.docType), 1), cursor.getInt(4))));
			result.secondaryNumber = cursor.getString(5);
			result.formatPattern = cursor.getString(6);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		// The pattern is taken from the per-type column, then from szablon, then from this
		// built-in template.
		if(TextUtils.isEmpty(result.defaultTemplate))
			result.defaultTemplate = "%T/%N/%r/%A";
		
		if(TextUtils.isEmpty(result.formatPattern))
			result.formatPattern = result.defaultTemplate;
		
		return result;
	}
	
	/**
	 * Returns the text for one placeholder; positions is the single digit written after the
	 * letter, or 0 when there is none. A missing text value yields an empty string.
	 */
	private String formatPlaceholder(TemplateContext context, char type, int positions)
	{
		switch(type)
		{
			// %T - Тип документа
			case 'T':
			{
				DocumentType baseType = context.baseType;
				if(baseType == null)
					return "";
				
				return truncateOrPad(baseType.getPrefix(this.resources), positions);
			}
			
			// %A - Идентификатор агента
			case 'A':
			{
				String accountId = context.accountId;
				if(accountId == null)
					return "";
				
				return truncateOrPad(accountId, positions);
			}
			
			// %N, %X - Номер документа
			case 'N':
			case 'X':
			{
				// %N5 with number 42 gives 00042; a number longer than the width is not cut.
				if(positions > 0)
					return String.format("%0" + positions + "d", context.number);
				
				return Integer.toString(context.number);
			}
			
			// %D - Дата в формате RRRR.MM.DD
			case 'D': 
				return DateFormats.formatDate(context.date, "yyyy.MM.dd");

			// %d - День месяца 
			case 'd':
			{
				Date date = context.date;
				if(date == null)
					return "";
				
				if(positions > 0)
				{
					// Дополняем номер дня нулями до указанной длины
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(context.date);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					
					return String.format("%0" + positions + "d", day);
				}
				
				return DateFormats.formatDate(date, "dd");
			}
			
			// %O - Филиал
			case 'O':
			{
				String divisionId = context.divisionId;
				if(divisionId == null)
					return "";
				
				return truncateOrPad(divisionId, positions);
			}
			
			// %M - Склад
			case 'M':
			{
				String warehouseId = context.warehouseId;
				if(warehouseId == null)
					return "";
				
				return truncateOrPad(warehouseId, positions);
			}
			
			// %S - Дополнительный идентификатор из конфигурации
			case 'S':
			{
				String number = context.secondaryNumber;
				if(number == null)
					return "";
				
				return truncateOrPad(number, positions);
			}
			
			// %m - Номер месяца
			case 'm':
			{
				Date date = context.date;
				if(date == null)
					return "";
				
				if(positions > 0)
				{
					// Дополняем номер месяца нулями до указанной длины
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(context.date);
					int month = calendar.get(Calendar.MONTH) + 1;
					
					return String.format("%0" + positions + "d", month);
				}
				
				return DateFormats.formatDate(date, "MM");
			}
			
			// %n - День с начала года
			case 'n':
			{
				if(context.date == null)
					return "";
				
				// The day of the year comes from a Calendar in the default time zone; day 5 with
				// %n3 gives 005.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(context.date);
				int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
				
				if(positions > 0)
					return String.format("%0" + positions + "d", dayOfYear);
				
				return Integer.toString(dayOfYear);
			}
			
			// %r - Год (4 или 2 цифры)
			case 'r':
			{
				// Only %r2 gives a two-digit year; any other digit, or none, gives four digits.
				String year = (positions == 2 ? "yy" : "yyyy");
				return DateFormats.formatDate(context.date, year);
			}
			
			default:
				return "";
		}
	}
	
	/**
	 * Longer values keep their leading characters, so ABCDEFG with 3 gives ABC. Shorter values are
	 * right-aligned with leading spaces, so AB with 4 gives two spaces then AB. A null value or a
	 * width of 0 returns the value unchanged.
	 */
	private static String truncateOrPad(String value, int positions)
	{
		if(value == null || positions <= 0)
			return value;
		
		if(value.length() > positions)
			return value.substring(0, positions);
		
		return String.format("%" + positions + "s", value);
	}
	
	/**
	 * Uses the configured counter, raised to the minimum, rather than the document's current
	 * number.
	 */
	public void applyTemplate(TransactionDocument document)
	{
		applyTemplateWith(document, true);
	}
	
	public void applyTemplateWith(TransactionDocument document, boolean applyMinimum)
	{
		TemplateContext context = this.loadTemplateContext(document, applyMinimum);
		// Only the listed letters count as placeholders, and D takes no width digit; text such as
		// %Q matches nothing and stays in the output literally.
		Matcher matcher = Pattern.compile("%[AMNOSTXdmnr][0-9]?|%[D]").matcher(context.formatPattern);
		
		StringBuffer result = new StringBuffer(60);
		while(matcher.find())
		{
			String formatted = matcher.group();
			
			char type = formatted.charAt(1);
			int positions = (formatted.length() > 2 ? Character.digit(formatted.charAt(2), 10) : 0);
			
			// quoteReplacement stops dollar signs or backslashes in a value from being read as
			// group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(formatPlaceholder(context, type, positions)));
		}
		matcher.appendTail(result);
		
		// The document is changed in place, so a counter taken from konfig becomes the document's
		// stored number.
		document.id = result.toString();
		document.agentId = context.accountId;
		document.number = context.number;
	}
	
	/**
	 * Passes false, so the result is the document's own number as text; the configuration is still
	 * read, and an empty konfig table still throws.
	 */
	public String getDocumentNumber(TransactionDocument document)
	{
		return Integer.toString(this.loadTemplateContext(document, false).number);
	}
	
}
