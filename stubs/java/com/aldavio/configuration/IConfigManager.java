/*
 * Stand-in for the maker's configuration library interface com.aldavio.configuration.IConfigManager
 * (not served): the store the configuration editor works against; the editor keeps its config in
 * memory and in files, so it asks nothing of it.
 */
package com.aldavio.configuration;

public interface IConfigManager {
}
