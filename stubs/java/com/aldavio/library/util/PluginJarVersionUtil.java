/*
 * Stand-in for the maker's com.aldavio.library.util.PluginJarVersionUtil (not served): reads the
 * jars of the class path.
 */
package com.aldavio.library.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class PluginJarVersionUtil {

	/**
	 * One bean for each jar of the class path, named as it stands there, with the main attributes
	 * of its manifest.
	 */
	public static List<PluginVersionInfoBean> getPluginVersionBeans() throws Exception {
		List<PluginVersionInfoBean> beans = new ArrayList<PluginVersionInfoBean>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			if (!file.isFile() || !entry.endsWith(".jar")) {
				continue;
			}
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			try (JarFile jar = new JarFile(file)) {
				Manifest manifest = jar.getManifest();
				if (manifest != null) {
					for (Map.Entry<Object, Object> attribute : manifest.getMainAttributes().entrySet()) {
						attributes.put(((Attributes.Name) attribute.getKey()).toString(), String.valueOf(attribute.getValue()));
					}
				}
			}
			beans.add(new PluginVersionInfoBean(entry, file.lastModified(), file.length(), attributes));
		}
		return beans;
	}
}
