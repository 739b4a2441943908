/*
 * Stand-in for the maker's configuration library class
 * com.aldavio.configuration.data.ConfigCollectionManager (not served).
 */
package com.aldavio.configuration.data;

public class ConfigCollectionManager {

	private static final ConfigCollectionManager INSTANCE = new ConfigCollectionManager();

	private final ConfigDescriptionCollection configDescriptionCollection = new ConfigDescriptionCollection();

	public static ConfigCollectionManager getInstance() {
		return INSTANCE;
	}

	public ConfigDescriptionCollection getConfigDescriptionCollection() {
		return configDescriptionCollection;
	}
}
