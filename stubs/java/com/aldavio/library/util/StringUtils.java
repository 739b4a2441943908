/*
 * Stand-in for the maker's com.aldavio.library.util.StringUtils (not served).
 */
package com.aldavio.library.util;

public class StringUtils {

	public static boolean nullOrEmpty(String[] values) {
		return values == null || values.length == 0;
	}

	public static boolean notNullOrEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
