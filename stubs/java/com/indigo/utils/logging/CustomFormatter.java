/*
 * Stand-in for the maker's com.indigo.utils.logging.CustomFormatter (not served): one line per
 * record with time, level, source and message, followed by the stack trace when there is one.
 */
package com.indigo.utils.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CustomFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		line.append(' ').append(record.getLevel().getName());
		if (record.getSourceClassName() != null) {
			line.append(" [").append(record.getSourceClassName()).append('.').append(record.getSourceMethodName()).append(']');
		}
		line.append(' ').append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
