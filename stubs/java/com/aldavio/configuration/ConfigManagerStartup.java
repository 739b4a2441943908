/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.ConfigManagerStartup
 * (not served): holds the config manager of the process.
 */
package com.aldavio.configuration;

public class ConfigManagerStartup {

	private static final ConfigManagerStartup INSTANCE = new ConfigManagerStartup();

	private IConfigManager configManager;

	public static ConfigManagerStartup getInstance() {
		return INSTANCE;
	}

	public void setConfigManager(IConfigManager configManager) {
		this.configManager = configManager;
	}
}
