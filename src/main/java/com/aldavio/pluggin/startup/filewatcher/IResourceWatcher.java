/*
 * Watcher contract: start, stop, and register or remove resource listeners.
 */
package com.aldavio.pluggin.startup.filewatcher;

public interface IResourceWatcher {
 

	void start();

	void addListener(IResourceListener resourceListener);

	void removeListener(IResourceListener resourceListener);

	void stop();

}
