package com.aldavio.pluggin.startup.filewatcher;

import com.indigo.utils.Log;

import java.util.Date;

/**
 * This class can be used if you need to implement IResourceListener but only
 * need to use one event.
 * 
 */
public class ResourceListenerAdapter implements IResourceListener {

	/**
	 * @see com.aldavio.pluggin.startup.filewatcher.IResourceListener#onAdd(java.lang.Object)
	 */
	public void onAdd(Object newResource) {
		// getClass() gives the runtime subclass, so log lines show for example LogFileListener
		// rather than this class.
		Log.notice(getClass().getName(), "onAdd", newResource + ", Added at " + new Date());
	}

	/**
	 * @see com.aldavio.pluggin.startup.filewatcher.IResourceListener#onChange(java.lang.Object)
	 */
	public void onChange(Object changedResource) {
		// For a ResourceChangeInfo, its toString prints the file path.
		Log.notice(getClass().getName(), "onChange", changedResource + " Updated");
	}

	/**
	 * @see com.aldavio.pluggin.startup.filewatcher.IResourceListener#onDelete(java.lang.Object)
	 */
	public void onDelete(Object deletedResource) {
		Log.notice(getClass().getName(), "onDelete", deletedResource + " deleted");
	}

	/**
	 * @see com.aldavio.pluggin.startup.filewatcher.IResourceListener#onStart(java.lang.Object)
	 */
	public void onStart(Object monitoredResource) {
		// Each callback only logs. LogFileListener calls super first, so this line is written
		// before its own handling.
		Log.notice(getClass().getName(), "onStart", "Started Monitoing, " + monitoredResource);
	}

	/**
	 * @see com.aldavio.pluggin.startup.filewatcher.IResourceListener#onStop(java.lang.Object)
	 */
	public void onStop(Object deletedResource) {
		Log.notice(getClass().getName(), "onStop", "Stoped Monitoring " + deletedResource);
	}		
}
