/*
 * Stand-in for the maker's com.aldavio.library.util.Array (not served): a fixed list of values.
 */
package com.aldavio.library.util;

public class Array {

	private Object[] values;

	public Array(Object[] values) {
		this.values = values.clone();
	}

	public Object get(int index) {
		return values[index];
	}
}
