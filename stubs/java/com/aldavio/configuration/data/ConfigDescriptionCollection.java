/*
 * Stand-in for the maker's configuration library class
 * com.aldavio.configuration.data.ConfigDescriptionCollection (not served): the descriptions known to
 * the process, by key.
 */
package com.aldavio.configuration.data;

import com.aldavio.configuration.ConfigDescription;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigDescriptionCollection {

	private Map<String, ConfigDescription> descriptions = new LinkedHashMap<String, ConfigDescription>();

	public void add(ConfigDescription description, ConfigDescription parent) {
		descriptions.put(description.getKey(), description);
	}
}
