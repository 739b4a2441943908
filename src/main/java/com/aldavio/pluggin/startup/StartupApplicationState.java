/*
 * Starts one configured application and confirms it came up by reading its log. run stops any
 * running instance, starts a thread that watches the log directory for a file matching the
 * time-stamped pattern, launches the application, then blocks until that search reports a log
 * file. The file then goes to a LogFileReader that scans for the startup keyword and the
 * configured keywords. Outcomes reach the caller's StatusListener, and the callbacks stop the
 * reader or directory watcher once a result is known. The logFileReader field is shared between
 * run and those callbacks, which clear it. Result formats an outcome as short or detailed text.
 */
package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.aldavio.library.object.KeyedObject;
import com.aldavio.library.util.BlockingStatusListener;
import com.aldavio.library.util.StateMachine;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.Util;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;
import com.aldavio.pluggin.startup.filewatcher.DirectoryWatcher;
import com.aldavio.pluggin.startup.filewatcher.LogFileListener;
import com.aldavio.util.LogFileReader;
import com.aldavio.util.SystemStartupUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.math.NumberUtils;

public class StartupApplicationState implements StateMachine.State, KeyedObject {
	
	private StartupData  startupData;
	private ApplicationData appData;
	/**
	 * Fills the _time_ placeholder of the log file pattern in findLogFile, so only a log named for
	 * this start time matches.
	 */
	private Date startingTime;
	
	/**
	 * Set by run and set to null by the event processor callbacks once they report, so later
	 * cleanup checks for null before stopping it.
	 */
	private LogFileReader logFileReader;
	
	/**
	 * Assigned by findLogFile on the watcher thread, not on the thread that calls run.
	 */
	private LogFileListener listener;
	
	/**
	 * Used by the Result formatters to end each line.
	 */
	private static String LINE_SEPARATOR = SystemStartupConstants.LINE_SEPARATOR;
	
	public StartupApplicationState(final StartupData startupData, final ApplicationData appData, final Date startingTime) {
		// These checks run only when assertions are enabled; otherwise null arguments are stored
		// as given.
		assert startupData != null;
		assert appData != null;
		assert startingTime != null;
		this.startupData = startupData;
		this.appData = appData;
		this.startingTime = startingTime;
	}

	
	@Override
    public void run(Object input, final StatusListener statusListener) {
		Log.info(getClass().getName(), "run", "Starting ::  " + appData.getDescription());
		String startMessage = "Starting " + appData.getDescription();
		// started is reported first, so a failure to stop an existing instance still follows a
		// started event.
		statusListener.started(startMessage);
		
		try {
			// If stopping a running instance throws, the failure is reported and nothing is
			// launched.
			SystemStartupUtils.killApplication(appData);
		} catch (Exception ex) {
			Log.logException(5, ex);
			statusListener.failed(ex.getMessage(), ex);
			return;
		}
		
		// The overrides only log and do not call super, so the search outcome is not forwarded to
		// statusListener; run gets it from bs.block() instead.
		BlockingStatusListener bs = new BlockingStatusListener(
				new Util.StatusListenerDelegate(statusListener) {

			@Override
			public void succeeded(Object result) {
				Log.debug(getClass().getName(), "run", "Retreived Log File Successfully, File : " + ToStringBuilder.reflectionToString(result));
			}

			@Override
			public void failed(Object message, Throwable e) {
				Log.error(getClass().getName(), "run", "Failed retreving Log File : " + e.getMessage());
			}
		});
		
		// Finds the log file created after this application is started
		new Thread() {
			
			// The watcher thread is started before the launch, so it is already watching when the
			// application creates its log file.
			public void run() {
				findLogFile(bs);
			} 
		
		}.start();
		
		// Start the application
		final boolean[] launchFailed = new boolean[1];
		SystemStartupUtils.getInstance().startApplication(appData, new Util.StatusListenerDelegate(statusListener) {

			@Override
			public void succeeded(Object result) {
				Log.info(getClass().getName(), "succeeded", appData.getName() + ", started successfully");
			}

			@Override
			public void failed(Object message, Throwable e) {
				// A one-element array lets the anonymous class set the flag; the check after
				// startApplication sees only a failure reported before that call returns.
				launchFailed[0] = true;
				super.failed(message, e);
			}
		});
		// A failed launch is already reported, so its log file is not waited for.
		if (launchFailed[0]) {
			return;
		}
		
		LogFileListener.LogFileDetails logFileDetails = null;
		try {
			// Waits for the outcome of the search on the watcher thread; if it throws, run reports
			// the failure and stops.
			logFileDetails = (LogFileListener.LogFileDetails) bs.block();
		} catch (Exception e) {
			Log.logException(5, e);
			statusListener.failed("Failed Retreiving LogFile : " + e.getMessage(), e);
			return;
		}
		
		// set up the search keywords list
		Set<LogFileReader.SearchKeyWord> searchKeyWordSet = new HashSet<LogFileReader.SearchKeyWord>();
		// The startup keyword is always searched, even when no other keywords are configured.
		searchKeyWordSet.add(new LogFileReader.SearchKeyWord(this.appData.getStartupkeyword(), true, false));
		
		// A null keyword list becomes an empty list, so the loop below adds nothing.
		List<String> logSearchKeyWords = (appData.getLogSearchKeywords() == null) ? Collections.EMPTY_LIST :  appData.getLogSearchKeywords();
		
		// add the configured log search keywords
		for (String searchKeyword : logSearchKeyWords) {
			searchKeyWordSet.add(new LogFileReader.SearchKeyWord(searchKeyword, true, false));
		}
		
		try {
			Log.debug(getClass().getName(), "run", "Found logFileDetails : " + ToStringBuilder.reflectionToString(logFileDetails));
			// A search that yields no details is reported as a failure rather than passed to the
			// reader.
			if (logFileDetails == null) {
				Log.error(getClass().getName(), "run", "Failed Retreiving Log File");
				statusListener.failed("System Error, Failed Retreiving Log File ", new Exception("System Error, Failed Retreiving Log File "));
				return;
		    }
			
			// Each callback stops and clears the reader before forwarding, so scanning ends once a
			// result is reported; the null check covers a field that is already cleared.
			logFileReader = new LogFileReader(logFileDetails.getLogFile(), 
					this.startupData.getSystemConfigData().getLogscanperiod(),
				  	new LogEventProcessor(this.appData, 
							this.startupData.getSystemConfigData(), new Util.StatusListenerDelegate(statusListener) {

				@Override
				public void succeeded(Object result) {
					if (logFileReader != null) {
						logFileReader.stopReading();
						logFileReader = null;
						
					}
					super.succeeded(result);
				}

				@Override
				public void failed(Object message, Throwable e) {
					if (logFileReader != null) {
						logFileReader.stopReading();
						logFileReader = null;
					}
					super.failed(message, e);
				}
			}
			), false, appData.isSearchExceptions(), this.startupData.getSystemConfigData().getMaxLogLineToFetch(), searchKeyWordSet);
			
			// start up the live log file reader
			logFileReader.startReading((logFileDetails.isNewFile()) ? 0L : logFileDetails.getFileSize());
		}catch(Exception e) {
			Log.logException(5, e);
			// The reader may have been built before startReading threw, so it is stopped and
			// cleared before the failure is reported.
			if (logFileReader != null) {
				logFileReader.stopReading();
				logFileReader = null;
			}
			statusListener.failed(e.getMessage(), e);
		}
	}


	/**
	 * @return the appData
	 */
	public ApplicationData getAppData() {
		return appData;
	}


	/**
	 * @return the startingTime
	 */
	public Date getStartingTime() {
		return startingTime;
	}


	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}


	@Override
    public Object getKey() {
		// The key is a reflection hash of the current field values, so it changes when
		// logFileReader or listener is assigned.
		return HashCodeBuilder.reflectionHashCode(this);
	}


	 /**
	  * Keeps names that start with filePattern and end with "." plus extension; with "app" and
	  * "log", "app_1.log" matches but "app.log.bak" does not.
	  */
	 private LinkedList<File> getFiles(File directory, final String filePattern, final String extension) {

	        File [] fileList = directory.listFiles(new FilenameFilter() {

	            public boolean accept(File file, String name) {
	                if(name.startsWith(filePattern) && name.endsWith("."+extension)) {
	                    return true;
	                }
	                return false;
	            }
	        });
	        
	        LinkedList<File> list = new LinkedList<File>(Arrays.asList(fileList));
	        // Newest files come first, so the first element is the most recently modified match.
	        Collections.sort(list, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
	        return list;
	    }

	
	
	/**
	 * Searches the log file
	 * @param logFileDetails
	 */
	@SuppressWarnings("serial")
	private void searchLogFiles(final StatusListener statusListener, LogFileListener.LogFileDetails logFileDetails) {
		
		// set up the search keywords list
		Set<LogFileReader.SearchKeyWord> searchKeyWordSet = new HashSet<LogFileReader.SearchKeyWord>();
		// Only the startup keyword is searched here; the configured keywords that run adds are
		// not.
		searchKeyWordSet.add(new LogFileReader.SearchKeyWord(this.appData.getStartupkeyword(), true, false));
		try {
			logFileReader = new LogFileReader(logFileDetails.getLogFile(), 
					this.startupData.getSystemConfigData().getLogscanperiod(),
				  	new LogEventProcessor(this.appData, 
							this.startupData.getSystemConfigData(), new Util.StatusListenerDelegate(statusListener) {

				@Override
				public void succeeded(Object result) {
					Log.debug(getClass().getName(), "run", "Trying to stop reading log file : " + result);
					
					logFileReader.stopReading();
					logFileReader = null;
					super.succeeded(result);
				}

				@Override
				public void failed(Object message, Throwable e) {
					logFileReader.stopReading();
					logFileReader = null;
					// Failure goes straight to the given listener rather than through super, after
					// the reader is stopped.
					statusListener.failed(message, e);
				}
			}
			), false, appData.isSearchExceptions(), this.startupData.getSystemConfigData().getMaxLogLineToFetch(), searchKeyWordSet);
			// An existing file is read from its current size, so only lines written after the
			// launch are scanned; a file of 2048 bytes starts at offset 2048, a new file at 0.
			logFileReader.startReading((logFileDetails.isNewFile()) ? 0L : logFileDetails.getFileSize());
		}catch(Exception e) {
			Log.logException(5, e);
			if (logFileReader != null) {
				logFileReader.stopReading();
				logFileReader = null;
			}
			statusListener.failed(e.getMessage(), e);
		}
	}
	
	/**
	 *  Finds the log file and runs listener on the log file
	 * @param statusListener
	 */
	private void findLogFile(StatusListener statusListener) {
		
		// The poll interval comes from a system property; a missing or non-numeric value gives
		// 5000 ms.
		long watchInterval = NumberUtils.toLong(System.getProperty(SystemStartupConstants.System_Properties.logWatchInterval.name(), "5000"), 5000L);
				
		// The wait time is configured in seconds and converted to milliseconds; 60 becomes 60000.
		long logSearchTimeOutPeriod = startupData.getSystemConfigData().getNextAppWaitTime() * 1000;
		
		final DirectoryWatcher directoryWatcher = new DirectoryWatcher(appData.getLogDirPath(), watchInterval, getLogFilePattern(appData, startingTime));
		
		// Both outcomes stop the directory watcher before forwarding, so polling ends once the
		// file is found or the search fails.
		listener = new LogFileListener(appData, logSearchTimeOutPeriod, new Util.StatusListenerDelegate(statusListener) {

			@Override
			public void succeeded(Object result) {
				directoryWatcher.stop();
				super.succeeded(result);
			}

			@Override
			public void failed(Object message, Throwable e) {
				directoryWatcher.stop();
				super.failed(message, e);
			}
		});
		// The listener is added before start so the first poll already reaches it.
		directoryWatcher.addListener(listener);
		directoryWatcher.start();

	}
	
	/**
	 * Builds the log file name pattern by replacing "_time_" with the formatted start time
	 * @param appData
	 * @param appStartTime
	 * @return
	 */
	public static String getLogFilePattern(ApplicationData appData, Date appStartTime) {
		// Every _time_ is replaced by the start time; "app_time_*.log" with "HHmmss" at 09:05:30
		// gives "app090530*.log". Because replaceAll is used, a $ or \ in the formatted time is
		// read as a group reference or escape.
		return appData.getLogfilepattern().replaceAll("_time_", new SimpleDateFormat(appData.getLogTimePattern()).format(appStartTime));
	}
	
	/**
	 * Class container for the test result
	 * 
	 *
	 */
	public static class Result {
		private ApplicationData appData;
		/**
		 * Holds the exception lines found in the log; the formatters call isEmpty on it without a
		 * null check.
		 */
		private Set<String> exceptions;
		private Date completedTime;
		@SuppressWarnings("unchecked")
		private MultiValueMap searchKeyWordsResult;
		
		public Result(ApplicationData appData, Set<String> exceptions, Date completedTime, MultiValueMap searchKeyWordsResult) {
			this.appData = appData;
			this.exceptions = exceptions;
			this.completedTime = completedTime;
			this.searchKeyWordsResult = searchKeyWordsResult;
			
		}

		/**
		 * @return the appData
		 */
		public ApplicationData getAppData() {
			return appData;
		}

		/**
		 * @return the exceptions
		 */
		public Set<String> getExceptions() {
			return exceptions;
		}

		/**
		 * @return the completedTime
		 */
		public Date getCompletedTime() {
			return completedTime;
		}
		
		/**
		 * @return the searchKeyWordsResult
		 */
		@SuppressWarnings("unchecked")
		public MultiValueMap getSearchKeyWordsResult() {
			return searchKeyWordsResult;
		}

		/**
		 * The first line always states a successful start with the completion time; the exception
		 * and keyword lines are added only when those collections are non-empty.
		 */
		public String getShortDescription() {
			StringBuilder shortDescription = new StringBuilder();

			// make short description
			Set<String> exceptions = getExceptions();
			@SuppressWarnings("unchecked")
			MultiValueMap searchKeyWordResult = getSearchKeyWordsResult();
			String startupDescription = appData.getDescription() + " started successfully at : " + getCompletedTime() + 
			                LINE_SEPARATOR;
			shortDescription.append(startupDescription);
			
			if (!exceptions.isEmpty()) {
				
			    String exceptionsShortMessage = (exceptions.size() + " Exceptions/Errors Encountered" + LINE_SEPARATOR);
				shortDescription.append(exceptionsShortMessage);
			}
			
			if (!searchKeyWordResult.isEmpty()) {
					// MultiValueMap size counts keys, so this is the number of distinct keywords
					// found: three lines matching A and one matching B give "Found 2".
					String keyWordsMessage = ("Found " + searchKeyWordResult.size() + " search keywords " + LINE_SEPARATOR);
					shortDescription.append(keyWordsMessage);
			}
			
			return shortDescription.toString();
		}
		
		/**
		 * Exception details appear only when exception searching is enabled for the application.
		 * A null keyword list, as run treats it, is taken as empty.
		 */
		public String getDetailedDescription() {
			 StringBuilder resultMessage = new StringBuilder();
					 resultMessage.append(getShortDescription() + LINE_SEPARATOR);
					 
					 @SuppressWarnings("unchecked")
			    MultiValueMap searchKeyWordResult = getSearchKeyWordsResult();
					 
			    // Exceptions found while exception searching is off are counted in the short
			    // description but not listed.
			    if (appData.isSearchExceptions() && !exceptions.isEmpty()) {
				    resultMessage.append(" - Exception details - " + LINE_SEPARATOR);
				    resultMessage.append(getExceptionString(exceptions)).append(LINE_SEPARATOR);
			    }
			    
			    // list all the search keywords
			    if (appData.getLogSearchKeywords() != null && !appData.getLogSearchKeywords().isEmpty()) {
					if (!searchKeyWordResult.isEmpty()) {
						resultMessage.append(" Log file search keyword details " + LINE_SEPARATOR);
						resultMessage.append(getSearchKeyWordsDescription(searchKeyWordResult));
					} else {
						// When keywords are configured but none matched, the configured list is
						// printed so the reader sees what was searched for.
						resultMessage.append("- Log Keywods - " + ToStringBuilder.reflectionToString(appData.getLogSearchKeywords(), ToStringStyle.SIMPLE_STYLE)).append(LINE_SEPARATOR);
						resultMessage.append("No Keywords Found").append(LINE_SEPARATOR);
					}
			    }
					
					 return resultMessage.toString();
		}
		
		private String getExceptionString(Set<String> exceptions) {
			// An empty set gives null; getDetailedDescription only calls this when the set is
			// non-empty.
			if (exceptions.isEmpty())
				return null;
			
			StringBuilder build = new StringBuilder();
			
			for (String exception : exceptions) {
				build.append(exception + LINE_SEPARATOR);
			}
			
			return build.toString();
		}
		
		@SuppressWarnings("unchecked")
		private String getSearchKeyWordsDescription(MultiValueMap searchKeyWordResult) {
			Set<String> keyWords = searchKeyWordResult.keySet();
			StringBuilder resultString = new StringBuilder();
			int i = 0;
			// Keywords are numbered from 1 in the map's key order, each followed by its matching
			// lines, one per line.
			for (String keyWord : keyWords) {
				i++;
				resultString.append(i + " ) " + " keyword : " + keyWord + LINE_SEPARATOR);
				Iterator<String> iter = searchKeyWordResult.getCollection(keyWord).iterator();
				while (iter.hasNext()) {
					resultString.append(iter.next() + LINE_SEPARATOR);
				}
			}
			return resultString.toString();
		}
	}
}
