/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.event.AddConfigEvent
 * (not served): a configuration node was added.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;

public class AddConfigEvent {

	private Config newConfig;
	private boolean localEvent;

	public AddConfigEvent(Config newConfig, boolean localEvent) {
		this.newConfig = newConfig;
		this.localEvent = localEvent;
	}

	public Config getNewConfig() {
		return newConfig;
	}

	public boolean isLocalEvent() {
		return localEvent;
	}
}
