package com.aldavio.pluggin.startup.filewatcher;

/**
 * LogFileListener casts onAdd's argument to File and expects onChange to carry a
 * ResourceChangeInfo.
 */
public interface IResourceListener 
{

	/**
	 * This will happen before listening starts.
	 * 
	 * @param monitoredObject
	 *            Object being watched.
	 */
	void onStart(Object monitoredObject);

	/**
	 * This will happen before listening stops.
	 * 
	 * @param notMonitoredObject
	 *            Object that is no longer being watched.
	 */
	void onStop(Object notMonitoredObject);

	/**
	 * This will happen when a new file has been added to the monitored folder.
	 * 
	 * @param newResource
	 *            File that has been added.
	 */
	void onAdd(Object newResource);

	/**
	 * This will happen when a file has been updated.
	 * 
	 * @param changedResource
	 *            File that has been updated.
	 */
	void onChange(Object changedResource);

	/**
	 * Called for a resource that is no longer present.
	 */
	void onDelete(Object deletedResource);

}
