/*
 * Passes file events from an interval-driven watcher to its registered listeners. A subclass
 * running on the IntervalThread detects a change and calls one of the protected methods, which
 * hands the file or change info to every listener in the order they were added.
 */
package com.aldavio.pluggin.startup.filewatcher;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the interval watchers: keeps the registered listeners and tells each of them about the
 * events a subclass detects.
 */
public abstract class AbstractResourceWatcher extends IntervalThread implements IResourceWatcher {

	/**
	 * Copy-on-write lets listeners be added or removed while a notification loop runs, because
	 * each loop walks a snapshot. A listener removed mid-loop still gets the current event. One
	 * added twice is told twice.
	 */
	private List<IResourceListener> listeners = new CopyOnWriteArrayList<IResourceListener>();

	public AbstractResourceWatcher(long intervalMilliSeconds, String name) {
		super(intervalMilliSeconds, name);
	}

	public void addListener(IResourceListener resourceListener) {
		listeners.add(resourceListener);
	}

	public void removeListener(IResourceListener resourceListener) {
		listeners.remove(resourceListener);
	}

	protected void resourceAdded(File file) {
		for (IResourceListener listener : listeners) {
			listener.onAdd(file);
		}
	}

	protected void resourceDeleted(File file) {
		for (IResourceListener listener : listeners) {
			listener.onDelete(file);
		}
	}

	protected void resourceChanged(ResourceChangeInfo changeInfo) {
		for (IResourceListener listener : listeners) {
			listener.onChange(changeInfo);
		}
	}

	protected void monitoringStarted(File file) {
		for (IResourceListener listener : listeners) {
			listener.onStart(file);
		}
	}

	protected void monitoringStopped(File file) {
		for (IResourceListener listener : listeners) {
			listener.onStop(file);
		}
	}
}
