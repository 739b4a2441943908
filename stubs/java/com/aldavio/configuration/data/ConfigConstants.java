/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.data.ConfigConstants
 * (not served).
 */
package com.aldavio.configuration.data;

public class ConfigConstants {

	/**
	 * Icon resources, relative to com.aldavio.configuration.util.ConfigUIUtil.
	 */
	public enum ICON_NAME {
		EXIT("/images/exit.png"), CONFIRM("/images/confirm.png");

		private String path;

		ICON_NAME(String path) {
			this.path = path;
		}

		@Override
		public String toString() {
			return path;
		}
	}

	public enum SYSTEM_PROPERTY {
		CONFIG_USE_PROPERTY_PANE_EDITOR
	}
}
