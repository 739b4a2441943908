/*
 * Stand-in for the maker's com.aldavio.library.util.JIDEUtil (not served). verifyLicence is the
 * licence check of the JIDE components; no licence is installed here, so it always refuses.
 */
package com.aldavio.library.util;

public class JIDEUtil {

	public static void verifyLicence() throws Exception {
		throw new Exception("No JIDE licence is installed");
	}
}
