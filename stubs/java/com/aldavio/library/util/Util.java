/*
 * Stand-in for the maker's com.aldavio.library.util.Util (not served).
 */
package com.aldavio.library.util;

public class Util {

	public static void assertNotNull(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("null argument");
		}
	}

	/**
	 * A listener that ignores the start.
	 */
	public static abstract class AbstractStatusListener implements StatusListener {
		public void started(Object message) {
		}
	}

	/**
	 * Hands every call on to its delegate; subclasses override what they need.
	 */
	public static class StatusListenerDelegate implements StatusListener {
		private StatusListener delegate;

		public StatusListenerDelegate(StatusListener delegate) {
			this.delegate = delegate;
		}

		public void started(Object message) {
			delegate.started(message);
		}

		public void succeeded(Object result) {
			delegate.succeeded(result);
		}

		public void failed(Object message, Throwable e) {
			delegate.failed(message, e);
		}
	}
}
