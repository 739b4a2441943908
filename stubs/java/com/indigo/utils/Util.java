/*
 * Stand-in for the maker's com.indigo.utils.Util (not served).
 */
package com.indigo.utils;

public class Util {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
