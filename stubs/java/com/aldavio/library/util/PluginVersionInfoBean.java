/*
 * Stand-in for the maker's com.aldavio.library.util.PluginVersionInfoBean (not served): what is known
 * of one jar of the class path.
 */
package com.aldavio.library.util;

import java.util.Map;

public class PluginVersionInfoBean {

	private String pluginName;
	private long lastModified;
	private long length;
	private Map<String, String> attributesMap;

	public PluginVersionInfoBean(String pluginName, long lastModified, long length, Map<String, String> attributesMap) {
		this.pluginName = pluginName;
		this.lastModified = lastModified;
		this.length = length;
		this.attributesMap = attributesMap;
	}

	public String getPluginName() {
		return pluginName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLength() {
		return length;
	}

	public Map<String, String> getAttributesMap() {
		return attributesMap;
	}
}
