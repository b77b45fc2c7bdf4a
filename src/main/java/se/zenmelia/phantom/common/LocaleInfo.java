package se.zenmelia.phantom.common;

import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date, time and number conventions of the default locale.
 */
public class LocaleInfo
{
	/** Compares strings for sorting. */
	public static Collator collator = Collator.getInstance();
	/** Order of the date parts: 0 month-day-year, 1 day-month-year, 2 year-month-day. */
	public static int dateFormat;
	public static char dateSeparator = '/';
	public static char decimalSeparator;
	public static char thousandSeparator;

	static
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		decimalSeparator = symbols.getDecimalSeparator();
		thousandSeparator = symbols.getGroupingSeparator();
		DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
		if(shortDate instanceof SimpleDateFormat)
			readDatePattern(((SimpleDateFormat)shortDate).toPattern());
	}

	/** Takes the part order and the first separator from a date pattern such as "dd.MM.yy". */
	static void readDatePattern(String pattern)
	{
		int day = pattern.indexOf('d');
		int month = pattern.indexOf('M');
		int year = pattern.indexOf('y');
		if(year >= 0 && year < month && year < day)
			dateFormat = 2;
		else if(day >= 0 && day < month)
			dateFormat = 1;
		else
			dateFormat = 0;
		for(int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if(!Character.isLetter(c) && c != '\'')
			{
				dateSeparator = c;
				break;
			}
		}
	}

	/** Time with seconds. */
	public static String getTime()
	{
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date());
	}

	/** Time in hours and minutes. */
	public static String getTimeHourMinute()
	{
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
	}

	public static String getShortDate()
	{
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
	}

	/** Long date. */
	public static String getDate()
	{
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
	}
}
