/*
 * Stand-in for the maker's com.aldavio.library.format.TimestampFormatter (not served): formats a
 * time by a pattern in a time zone.
 */
package com.aldavio.library.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampFormatter {

	private SimpleDateFormat format;

	public TimestampFormatter(String pattern, TimeZone timeZone) {
		format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
	}

	public synchronized String format(Date date) {
		return format.format(date);
	}
}
