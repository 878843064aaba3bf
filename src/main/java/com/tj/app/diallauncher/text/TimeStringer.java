/*
 * Formats a millisecond count as padded seconds and milliseconds: 1234 gives 1 and 234, printed as
 * 000001.234.
 */
package com.tj.app.diallauncher.text;

public class TimeStringer {
	public static String toString(long value){
		long sec = value / 1000;
		long mill = value % 1000;
		return String.format("%06d.%03d", sec, mill);
	}
}
