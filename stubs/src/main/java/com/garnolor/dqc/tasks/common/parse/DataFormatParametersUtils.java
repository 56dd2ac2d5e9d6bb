// Stand-in for the plan engine's parse strategy factory (com.garnolor.dqc.tasks.common.parse.DataFormatParametersUtils).
package com.garnolor.dqc.tasks.common.parse;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.io.parse.IParseStrategy;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Parse strategies of the column types: STRING as it is, INTEGER and LONG as decimal numbers,
 * DATETIME and DAY in the patterns of the DataFormatParameters. Null text is a null value; the
 * whole text must match.
 */
public class DataFormatParametersUtils {

	/**
	 * lenient: dates out of range roll over (e.g. day 32) instead of failing.
	 */
	public static IParseStrategy getParseStrategy(RuntimeDataType t, DataFormatParameters dfp, boolean lenient) {
		switch (t.getBaseType()) {
		case INTEGER:
			return new Strategy(t, Integer::valueOf, String::valueOf);
		case LONG:
			return new Strategy(t, Long::valueOf, String::valueOf);
		case DATETIME:
			return dateStrategy(t, dfp.dateTimePattern, lenient);
		case DAY:
			return dateStrategy(t, dfp.dayPattern, lenient);
		default:
			return new Strategy(t, s -> s, String::valueOf);
		}
	}

	private static IParseStrategy dateStrategy(RuntimeDataType t, String pattern, boolean lenient) {
		return new Strategy(t, s -> {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(lenient);
			ParsePosition pos = new ParsePosition(0);
			Object d = f.parse(s, pos);
			return pos.getIndex() == s.length() ? d : null;
		}, o -> new SimpleDateFormat(pattern).format(o));
	}

	private interface Parser {
		/** The value, or null (or NumberFormatException) when the text does not parse. */
		Object parse(String s);
	}

	private interface Formatter {
		String format(Object o);
	}

	private static class Strategy implements IParseStrategy {
		private final RuntimeDataType type;
		private final Parser parser;
		private final Formatter formatter;

		Strategy(RuntimeDataType type, Parser parser, Formatter formatter) {
			this.type = type;
			this.parser = parser;
			this.formatter = formatter;
		}

		@Override
		public Object parse(String s) {
			try {
				return s == null ? null : parser.parse(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		@Override
		public Object parseWithException(String s) throws ParseException {
			Object v = parse(s);
			if (v == null && s != null) {
				throw new ParseException("Cannot parse '" + s + "' as " + type, 0);
			}
			return v;
		}

		@Override
		public String format(Object o) {
			return o == null ? null : formatter.format(o);
		}
	}
}
