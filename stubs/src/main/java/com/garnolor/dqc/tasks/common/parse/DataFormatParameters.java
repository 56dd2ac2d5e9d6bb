// Stand-in for the plan engine's data format settings (com.garnolor.dqc.tasks.common.parse.DataFormatParameters).
package com.garnolor.dqc.tasks.common.parse;

/**
 * How date-time and day values are written as text (SimpleDateFormat patterns).
 */
public class DataFormatParameters {
	final String dateTimePattern;
	final String dayPattern;

	private DataFormatParameters(String dateTimePattern, String dayPattern) {
		this.dateTimePattern = dateTimePattern;
		this.dayPattern = dayPattern;
	}

	/**
	 * The forms a reader accepts unless configured otherwise: "yyyy-MM-dd HH:mm:ss" and
	 * "yyyy-MM-dd".
	 */
	public static DataFormatParameters createDefaultReadingDFP() {
		return new DataFormatParameters("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
	}
}
