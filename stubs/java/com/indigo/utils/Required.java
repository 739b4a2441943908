/*
 * Stand-in for the maker's com.indigo.utils.Required (not served): what a missing setting means.
 */
package com.indigo.utils;

public enum Required {
	WARNING
}
