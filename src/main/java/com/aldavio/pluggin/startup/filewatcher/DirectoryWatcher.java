package com.aldavio.pluggin.startup.filewatcher;

import com.indigo.utils.Log;
import com.aldavio.library.util.Array;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * This object monitors changes in a directory.
 * 
 */
public class DirectoryWatcher extends AbstractResourceWatcher {

	/**
	 * Maps each absolute path to [lastModified, length] as Longs for the latest snapshot.
	 * prevFiles holds the snapshot before it.
	 */
	private java.util.Map<String, Array> currentFiles = new HashMap<String, Array>();

	private String directory;

	private java.util.Map<String, Array> prevFiles = new HashMap<String, Array>();

	private String filePattern;

	/**
	 * This constructor initializes the object to watch a directory with the
	 * given name. If a file (or a non-directory) is specified, an exception is
	 * thrown.
	 * 
	 * @param directoryPath
	 *            The full path to the watched directory.
	 * @param intervalMilliSeconds
	 *            The number of milliseconds between checks.
	 * @param pattern
	 *            The pattern of the Files to Watch
	 * @throws NullPointerException
	 *             If the specified directory path is null.
	 * @throws IllegalArgumentException
	 *             If the specified path does not represent a valid directory.
	 */
	public DirectoryWatcher(String directoryPath, long intervalMilliSeconds, String pattern)
			throws IllegalArgumentException {
		super(intervalMilliSeconds, directoryPath + " interval watcher.");
		// A null path throws NullPointerException from File's constructor, before the check below.
		File theDirectory = new File(directoryPath);
		if (theDirectory != null) {
			// A path that does not exist also fails isDirectory, so it is rejected here.
			if (!theDirectory.isDirectory()) {
				String message = "The path " + theDirectory.getAbsolutePath() + " does not represent a valid directory.";
				throw new IllegalArgumentException(message);
			}
		}
		this.directory = directoryPath;
		this.filePattern = pattern;
	}

	/**
	 * Starts the listening process. If the monitored directory does not exist,
	 * the listener will fail to start.
	 * 
	 */
	public void start() {
		// The baseline snapshot must come before the thread starts. Otherwise prevFiles is empty
		// on the first interval and every existing file is reported as added.
		takeSnapshot();
		super.start();
		File theDirectory = new File(directory);
		Log.notice(getClass().getName(), "start", "Monitoring Started : pattern : " + filePattern
				+ ", Directory : " + directory);
		monitoringStarted(theDirectory);
	}

	/**
	 * Stops the listening process.
	 * 
	 */
	public void stop() {
		super.stop(); // sets the active flag to false which exits the thread.
		File theDirectory = new File(directory);
		monitoringStopped(theDirectory);
	}

	/**
	 * Read the directory content in an internal cache.
	 * 
	 */
	private void takeSnapshot() {

		Log.debug(getClass().getName(), "takeSnapshot", "Taking Snapshot : directory : " + directory + ", Time : "
				+ new Date() + ", Current List " + currentFiles.size());

		File[] children = new File(directory).listFiles();
		// A directory that is gone or unreadable lists as empty, so the watcher thread goes on.
		if (children == null) {
			children = new File[0];
		}

		// prevFiles takes a copy of the old snapshot before currentFiles is rebuilt.
		prevFiles.clear();
		prevFiles.putAll(currentFiles);
		currentFiles.clear();
		File file;
		for (int i = 0; i < children.length; i++) {
			file = children[i];
			// This is a prefix match, not a wildcard: "app" matches "app.log" and "app_2.log".
			if (file.getName().startsWith(filePattern)) {
				currentFiles.put(file.getAbsolutePath(), new Array(new Object[] { Long.valueOf(file.lastModified()),
						Long.valueOf(file.length()) }));
			}
		}
	}

	/**
	 * This method compares the previous snapshot with the current snapshot to
	 * detect changes.
	 * 
	 * @see com.aldavio.pluggin.startup.filewatcher.IntervalThread#doInterval()
	 */
	protected void doInterval() {
		takeSnapshot();

		for (java.util.Map.Entry<String, Array> entry : currentFiles.entrySet()) {
			String fileName = entry.getKey();
			Array arr = entry.getValue();
			Long lastModified = (Long) arr.get(0);
			Long currFileSize = (Long) arr.get(1);

			// A path absent from the previous snapshot counts as added. Paths that disappeared are
			// reported after this loop.
			if (!prevFiles.containsKey(fileName)) {
				resourceAdded(new File(fileName));
			}

			else if (prevFiles.containsKey(fileName)) {

				Array prevArr = prevFiles.get(fileName);
				Long prevModified = (Long) prevArr.get(0);
				Long prevFileSize = (Long) prevArr.get(1);

				// Any timestamp difference is reported, as is growth in size. A file that shrinks
				// while keeping its timestamp is not reported.
				if (prevModified.compareTo(lastModified) != 0 || currFileSize.longValue() > prevFileSize.longValue()) {

					Log.debug(this.getClass().getName(), "doInterval", fileName + " , File Size or File Modification date Changed");

					ResourceChangeInfo resourceChangeInfo = new ResourceChangeInfo();
					resourceChangeInfo.setFile(new File(fileName));
					// Listeners receive the size from the previous snapshot, e.g. 1024 when the
					// file has since grown to 1500.
					resourceChangeInfo.setPreviousFileSize(prevFileSize.longValue());
					
					resourceChanged(resourceChangeInfo);
				}
			}

		}
		for (String fileName : prevFiles.keySet()) {
			if (!currentFiles.containsKey(fileName)) {
				resourceDeleted(new File(fileName));
			}
		}
	}
}
