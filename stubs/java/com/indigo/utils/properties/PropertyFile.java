/*
 * Stand-in for the maker's com.indigo.utils.properties.PropertyFile (not served): the process-wide
 * settings store.
 */
package com.indigo.utils.properties;

import com.indigo.utils.Log;
import com.indigo.utils.Required;

import java.util.Properties;

public class PropertyFile {

	private static final PropertyFile INSTANCE = new PropertyFile();

	private Properties properties = new Properties();

	public static PropertyFile getInstance() {
		return INSTANCE;
	}

	public synchronized void init(Properties properties) {
		this.properties = properties;
	}

	public synchronized void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * A missing key gives the default; with Required.WARNING that is logged as a warning.
	 */
	public synchronized String getString(String key, String defaultValue, Required required) {
		String value = properties.getProperty(key);
		if (value == null) {
			if (required == Required.WARNING) {
				Log.notice(getClass().getName(), "getString", key + " not set, using " + defaultValue);
			}
			return defaultValue;
		}
		return value;
	}
}
