/*
 * Stand-in for the maker's com.indigo.utils.Directory (not served).
 */
package com.indigo.utils;

import java.io.File;
import java.io.IOException;

public class Directory {

	public static void mkdir(File directory) throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Failed creating directory " + directory);
		}
	}
}
