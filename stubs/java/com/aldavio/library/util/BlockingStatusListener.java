/*
 * Stand-in for the maker's com.aldavio.library.util.BlockingStatusListener (not served): lets a
 * thread wait for the outcome of an asynchronous task.
 */
package com.aldavio.library.util;

public class BlockingStatusListener extends Util.StatusListenerDelegate {

	private boolean done;
	private Object result;
	private Throwable failure;

	public BlockingStatusListener(StatusListener delegate) {
		super(delegate);
	}

	@Override
	public void succeeded(Object result) {
		synchronized (this) {
			this.result = result;
			done = true;
			notifyAll();
		}
		super.succeeded(result);
	}

	@Override
	public void failed(Object message, Throwable e) {
		synchronized (this) {
			failure = (e != null) ? e : new Exception(String.valueOf(message));
			done = true;
			notifyAll();
		}
		super.failed(message, e);
	}

	/**
	 * Waits for the outcome: returns the result, or throws the failure.
	 */
	public synchronized Object block() throws Exception {
		while (!done) {
			wait();
		}
		if (failure instanceof Exception) {
			throw (Exception) failure;
		}
		if (failure != null) {
			throw new Exception(failure);
		}
		return result;
	}
}
