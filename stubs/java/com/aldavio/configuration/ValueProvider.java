/*
 * Stand-in for the maker's configuration library interface com.aldavio.configuration.ValueProvider
 * (not served): the values offered for a list field.
 */
package com.aldavio.configuration;

import java.util.List;

public interface ValueProvider {

	List<?> getValue();

	boolean isSortable();
}
