/*
 * Stand-in for the maker's com.aldavio.library.object.KeyedObject (not served).
 */
package com.aldavio.library.object;

public interface KeyedObject {

	Object getKey();
}
