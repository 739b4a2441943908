/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.ConfigManagerFactory
 * (not served): hands out the one in-process config manager.
 */
package com.aldavio.configuration;

public class ConfigManagerFactory implements IConfigManagerFactory {

	private static final ConfigManagerFactory INSTANCE = new ConfigManagerFactory();

	private final IConfigManager configManager = new IConfigManager() {
	};

	public static IConfigManagerFactory getInstance() {
		return INSTANCE;
	}

	public IConfigManager getConfigManager() {
		return configManager;
	}
}
