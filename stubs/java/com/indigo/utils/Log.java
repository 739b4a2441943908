/*
 * Stand-in for the maker's logging library com.indigo.utils.Log (not served): a static facade over
 * java.util.logging, writing to the console and to every handler added.
 */
package com.indigo.utils;

import com.indigo.utils.logging.CustomFormatter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {

	/**
	 * The levels by number: 1 debug, 2 info, 3 notice, 4 error, 5 critical.
	 */
	private static final Level[] LEVELS = { new LogLevel("DEBUG", 500), new LogLevel("INFO", 800),
			new LogLevel("NOTICE", 850), new LogLevel("ERROR", 950), new LogLevel("CRITICAL", 1000) };

	private static final Logger LOGGER = Logger.getLogger("com.indigo.utils.Log");

	static {
		LOGGER.setUseParentHandlers(false);
		Handler console = new ConsoleHandler();
		console.setLevel(Level.ALL);
		console.setFormatter(new CustomFormatter());
		LOGGER.addHandler(console);
		setLogLevel(2);
	}

	private static class LogLevel extends Level {
		private static final long serialVersionUID = 1L;

		LogLevel(String name, int value) {
			super(name, value);
		}
	}

	/**
	 * Messages below the given level (1 to 5) are dropped.
	 */
	public static void setLogLevel(int level) {
		LOGGER.setLevel(level(level));
	}

	private static Level level(int level) {
		return LEVELS[Math.max(1, Math.min(level, LEVELS.length)) - 1];
	}

	public static void addHandler(Handler handler) {
		LOGGER.addHandler(handler);
	}

	public static void debug(String cls, String method, String message) {
		log(1, cls, method, message, null);
	}

	public static void info(String cls, String method, Object message) {
		log(2, cls, method, String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
	}

	public static void notice(String cls, String method, String message) {
		log(3, cls, method, message, null);
	}

	public static void error(String cls, String method, String message) {
		log(4, cls, method, message, null);
	}

	public static void error(String cls, String method, String message, Throwable t) {
		log(4, cls, method, message, t);
	}

	public static void critical(String cls, String method, String message) {
		log(5, cls, method, message, null);
	}

	public static void logException(int level, Throwable t) {
		log(level, null, null, String.valueOf(t), t);
	}

	private static void log(int level, String cls, String method, String message, Throwable t) {
		Level julLevel = level(level);
		if (!LOGGER.isLoggable(julLevel)) {
			return;
		}
		LogRecord record = new LogRecord(julLevel, message);
		record.setSourceClassName(cls);
		record.setSourceMethodName(method);
		record.setThrown(t);
		record.setLoggerName(LOGGER.getName());
		LOGGER.log(record);
	}
}
