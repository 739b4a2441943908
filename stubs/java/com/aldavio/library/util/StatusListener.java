/*
 * Stand-in for the maker's com.aldavio.library.util.StatusListener (not served): the callback of an
 * asynchronous task.
 */
package com.aldavio.library.util;

public interface StatusListener {

	void started(Object message);

	void succeeded(Object result);

	void failed(Object message, Throwable e);
}
