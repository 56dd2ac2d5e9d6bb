// Stand-in for the platform's typed value parser (com.garnolor.dqc.io.parse.IParseStrategy).
package com.garnolor.dqc.io.parse;

import java.text.ParseException;

/**
 * Parses and formats the values of one column type.
 */
public interface IParseStrategy {

	/**
	 * The parsed value, or null when the text cannot be parsed.
	 */
	Object parse(String s);

	/**
	 * The parsed value; text that cannot be parsed throws ParseException.
	 */
	Object parseWithException(String s) throws ParseException;

	String format(Object o);
}
