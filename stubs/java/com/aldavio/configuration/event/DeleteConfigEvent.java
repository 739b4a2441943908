/*
 * Stand-in for the maker's configuration library class
 * com.aldavio.configuration.event.DeleteConfigEvent (not served): configuration nodes were deleted.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;

import java.util.Set;

public class DeleteConfigEvent {

	private Set<Config> configs;
	private boolean localEvent;

	public DeleteConfigEvent(Set<Config> configs, boolean localEvent) {
		this.configs = configs;
		this.localEvent = localEvent;
	}

	public Set<Config> getConfigs() {
		return configs;
	}

	public boolean isLocalEvent() {
		return localEvent;
	}
}
