/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.util.ConfigUIUtil
 * (not served): the class the configuration icons are loaded beside.
 */
package com.aldavio.configuration.util;

public class ConfigUIUtil {
}
