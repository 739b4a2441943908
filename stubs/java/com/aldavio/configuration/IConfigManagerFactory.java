/*
 * Stand-in for the maker's configuration library interface
 * com.aldavio.configuration.IConfigManagerFactory (not served).
 */
package com.aldavio.configuration;

public interface IConfigManagerFactory {

	IConfigManager getConfigManager();
}
