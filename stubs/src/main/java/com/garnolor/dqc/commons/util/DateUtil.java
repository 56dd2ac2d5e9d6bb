// Stand-in for the platform's date helpers (com.garnolor.dqc.commons.util.DateUtil).
package com.garnolor.dqc.commons.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates in the "US" (universal sortable) text forms, in the JVM's time zone. The forms sort as
 * text in time order, which the issue store relies on for date attributes:
 * <ul>
 * <li>date: {@value #US_DATE}, e.g. 2024-03-05 14:07:09</li>
 * <li>day: {@value #US_DAY}, e.g. 2024-03-05</li>
 * <li>date with separator: {@value #US_DATE_WITH_SEPARATOR}, e.g. 2024-03-05T14:07:09</li>
 * <li>SOAP date (xsd:dateTime): {@value #SOAP_DATE}, e.g. 2024-03-05T14:07:09.000+01:00</li>
 * </ul>
 * Formatting null gives null; parsing null or text in no accepted form gives null.
 */
public class DateUtil {
	private static final String US_DATE = "yyyy-MM-dd HH:mm:ss";
	private static final String US_DAY = "yyyy-MM-dd";
	private static final String US_DATE_WITH_SEPARATOR = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String SOAP_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	/** Forms parseUsDate accepts, tried in this order. */
	private static final String[] US_INPUTS = { US_DATE, US_DATE_WITH_SEPARATOR, "yyyy-MM-dd HH:mm", US_DAY };

	public static String formatUsDate(Date d) {
		return format(d, US_DATE);
	}

	public static String formatUsDay(Date d) {
		return format(d, US_DAY);
	}

	public static String formatUsDateWithSeparator(Date d) {
		return format(d, US_DATE_WITH_SEPARATOR);
	}

	public static String formatSoapDate(Date d) {
		return format(d, SOAP_DATE);
	}

	/**
	 * Accepts a date ("yyyy-MM-dd HH:mm:ss", or without seconds), a date with separator or a day.
	 */
	public static Date parseUsDate(String s) {
		try {
			return parseUsDateWithException(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Like {@link #parseUsDate(String)}, but text in no accepted form throws. */
	public static Date parseUsDateWithException(String s) throws ParseException {
		if (s == null) {
			return null;
		}
		for (String pattern : US_INPUTS) {
			Date d = parse(s, pattern);
			if (d != null) {
				return d;
			}
		}
		throw new ParseException("Unparseable date: '" + s + "'", 0);
	}

	/** Accepts only the date with separator. */
	public static Date parseUsDateWithSeparator(String s) {
		return s == null ? null : parse(s, US_DATE_WITH_SEPARATOR);
	}

	private static String format(Date d, String pattern) {
		return d == null ? null : new SimpleDateFormat(pattern).format(d);
	}

	/** The whole (trimmed) text must match the pattern exactly. */
	private static Date parse(String s, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		String text = s.trim();
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(text, pos);
		return pos.getIndex() == text.length() ? d : null;
	}
}
