package com.aldavio.pluggin.startup.filewatcher;

import com.indigo.utils.Log;

/**
 * This class implements a thread that calls the doInterval abstract method at
 * regular intervals. Only once instance of a thread for this object is started
 * and the interval cannot be changed once the object has been created.
 * 
 */
public abstract class IntervalThread implements Runnable {

	private volatile boolean active = false;

	private long interval = -1; // time out interval

	private String name;

	private Thread runner; // thread instance

	/**
	 * This constructor initializes the interval at which doInterval will be
	 * called.
	 * 
	 * @param intervalMilliSeconds
	 *            The number of milliseconds between calls to the doInterval
	 *            event.
	 */
	public IntervalThread(long intervalMilliSeconds, String name) {
		this.interval = intervalMilliSeconds;
		this.name = name;
	}

	/**
	 * This method starts a thread that calls doInterval and then waits until
	 * the specified interval has elapsed, repeatedly while active. A thread is
	 * only created once, and only for a positive interval.
	 */
	public void start() {
		active = true;
		// runner is never reset, so a start after the thread has exited creates no new thread.
		if (runner == null) {
			// With an interval of zero or less, no thread is created and doInterval never runs.
			if (interval > 0) {
				runner = new Thread(this);
				runner.start();
			}
		}
	}

	public void stop() {
		active = false;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		while (active) {
			try {
				// Any exception other than InterruptedException thrown by doInterval ends the
				// thread.
				doInterval();
				Thread.sleep(interval);
			} catch (InterruptedException ex) {
				Log.logException(5, ex);
			}
		}
	}

	/**
	 * @return The name of this object.
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}

	/**
	 * This abstract method is called each time the interval elapses.
	 */
	protected abstract void doInterval();

}
