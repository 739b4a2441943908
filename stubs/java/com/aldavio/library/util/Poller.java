/*
 * Stand-in for the maker's com.aldavio.library.util.Poller (not served): repeats a Pollable until it
 * answers or the count runs out.
 */
package com.aldavio.library.util;

public class Poller {

	private Pollable pollable;
	private long intervalSeconds;
	private int count;

	public Poller(Pollable pollable, long intervalSeconds, int count) {
		this.pollable = pollable;
		this.intervalSeconds = intervalSeconds;
		this.count = count;
	}

	public Object poll() throws Exception {
		try {
			pollable.init();
			for (int i = 0; i < count; i++) {
				Object result = pollable.poll();
				if (result != null) {
					return result;
				}
				Thread.sleep(intervalSeconds * 1000L);
			}
			throw new TimeOutException("No result after " + count + " polls of " + intervalSeconds + " s");
		} finally {
			pollable.cleanup();
		}
	}
}
