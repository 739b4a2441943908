/*
 * Stand-in for the maker's configuration library class
 * com.aldavio.configuration.ConfigDescriptionFactory (not served).
 */
package com.aldavio.configuration;

import java.util.List;

public class ConfigDescriptionFactory {

	public static ConfigDescription createConfigDescription(String key, Class<?> type, String category, Object defaultValue,
			String description, boolean required, ValueProvider valueProvider) {
		ConfigDescription configDescription = new ConfigDescription();
		configDescription.setKey(key);
		configDescription.setType(type);
		configDescription.setCategory(category);
		configDescription.setDefaultValue(defaultValue);
		configDescription.setDescription(description);
		configDescription.setRequired(required);
		configDescription.setValueProvider(valueProvider);
		return configDescription;
	}

	public static ConfigDescription createBooleanConfigDescription(String key, String category, boolean defaultValue,
			String description, boolean required) {
		return createConfigDescription(key, Boolean.class, category, defaultValue, description, required, null);
	}

	/**
	 * A field whose value is stored encoded and shown masked.
	 */
	public static ConfigDescription createPassWordFieldConfigDescription(String key, Class<?> type, String category,
			Object defaultValue, String description, boolean required) {
		ConfigDescription configDescription = createConfigDescription(key, type, category, defaultValue, description,
				required, null);
		configDescription.setPassword(true);
		return configDescription;
	}

	/**
	 * A list of strings in the order given, offered from the value provider when there is one.
	 */
	public static ConfigDescription createOrderableListConfigDescription(String key, ValueProvider valueProvider,
			String category, String description, boolean required, boolean orderable, Object defaultValue) {
		return createConfigDescription(key, List.class, category, defaultValue, description, required, valueProvider);
	}
}
