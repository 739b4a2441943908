/*
 * Stand-in for the maker's com.aldavio.library.util.Pollable (not served): a check a Poller repeats.
 */
package com.aldavio.library.util;

public interface Pollable {

	void init() throws Exception;

	/**
	 * Returns null while the awaited state is not reached.
	 */
	Object poll() throws Exception;

	void cleanup() throws Exception;
}
