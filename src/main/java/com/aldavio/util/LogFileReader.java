/*
 * Watches a log file for lines that contain configured keywords and reports each match to a
 * LogEventNotifier as a LogEvent. A ContinuousFileReader tails the file and calls back into this
 * class: readLine queues lines, and endReadLines runs keyword matching over the queued batch and
 * then empties it. A keyword either reports its matching line alone, or a block made of that line
 * and up to maxLogLinesToFetch following lines; blocks are de-duplicated by their second line
 * through cachedErrorMessages. When rolling checks are on, a timer looks for a newer file with the
 * same extension in the same directory and moves reading onto it. Keyword reads and changes after
 * construction synchronize on the keyword set itself.
 */
package com.aldavio.util;

import com.indigo.utils.Log;
import com.indigo.utils.Required;
import com.indigo.utils.logging.CustomFormatter;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.library.io.ContinuousFileReader;
import com.aldavio.library.object.KeyedObject;
import com.aldavio.library.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang.builder.ToStringBuilder;

public class LogFileReader implements ContinuousFileReader.Listener {
	private static final String REPLACE_STRING = "%REPLACE_STRING%";
	/**
	 * Wraps a keyword, once Pattern.quote has escaped it, in a group with any text around it. It
	 * is used with find() on the lowercased line.
	 */
	private static final String REGEX = "(.*" + REPLACE_STRING + ".*)";
	public static final int DEFAULT_LINES_TO_FETCH = 10;
	public static final boolean DEFAULT_CHECK_LOG_ROLLING = true;
	private File logFile;
	private long logScanPeriod;
	private LogEventNotifier listener;
	private boolean checkLogRolling;
	private boolean searchExceptions;
	private int maxLogLinesToFetch;
	private Set<SearchKeyWord> searchKeyWords;
	/**
	 * Holds the lines that readLine collects between batches. Insertion order is kept, and a line
	 * that appears twice in one batch is matched only once.
	 */
	private Set<String> linesQueue = Collections
			.synchronizedSet(new LinkedHashSet<String>());
	/**
	 * Maps the second line of each reported block to the block's text. This class only adds
	 * entries, so a block whose second line was already reported is not sent again.
	 */
	private Map<String, String> cachedErrorMessages = Collections
			.synchronizedMap(new LinkedHashMap<String, String>());
	private ContinuousFileReader continuousFileReader;
	private Timer rollingTimer;

	public enum CONFIG_PROPERTIES {
		EXCEPTION_KEY_WORDS;
	}

	public enum SYSTEM_CONFIG {
		findLogMaxAttempts, findNextLogMaxSleepPeriod;
	}

	public LogFileReader(File logFile, long logScanPeriod,
			LogEventNotifier listener) throws Exception {
		this(logFile, logScanPeriod, listener, DEFAULT_CHECK_LOG_ROLLING);
	}

	public LogFileReader(File logFile, long logScanPeriod,
			LogEventNotifier listener, boolean checkLogRolling)
			throws Exception {
		this(logFile, logScanPeriod, listener, checkLogRolling, true);
	}

	public LogFileReader(File logFile, long logScanPeriod,
			LogEventNotifier listener, boolean checkLogRolling,
			boolean searchExceptions) throws Exception {
		this(logFile, logScanPeriod, listener, checkLogRolling,
				searchExceptions, DEFAULT_LINES_TO_FETCH);
	}

	public LogFileReader(File logFile, long logScanPeriod,
			LogEventNotifier listener, boolean checkLogRolling,
			boolean searchExceptions, int maxLogLinesToFetch) throws Exception {
		// Passes a new, empty raw set. This means only the default keywords from initialize are
		// present unless callers add more.
		this(logFile, logScanPeriod, listener, checkLogRolling,
				searchExceptions, maxLogLinesToFetch, new HashSet());
	}

	public LogFileReader(File logFile, long logScanPeriod,
			LogEventNotifier listener, boolean checkLogRolling,
			boolean searchExceptions, int maxLogLinesToFetch,
			Set<SearchKeyWord> searchKeyWords) throws Exception {
		// The file must already exist, so a reader cannot be set up for a log that has not been
		// created yet.
		Util.assertNotNull(logFile);
		Util.assertNotNull(listener);
		Log.debug(getClass().getName(), "LogFileReader",
				"Reading Log File : " + logFile.getAbsolutePath());
		if (!logFile.exists()) {
			throw new Exception(logFile.getName() + ", doesn't exist !!");
		}
		this.logFile = logFile;
		this.logScanPeriod = logScanPeriod;
		this.listener = listener;
		this.checkLogRolling = checkLogRolling;
		this.searchExceptions = searchExceptions;
		this.maxLogLinesToFetch = maxLogLinesToFetch;
		this.searchKeyWords = searchKeyWords;
		// The rolling timer starts before initialize() creates the reader. Its first run comes
		// after 10 s, and it reads continuousFileReader.
		if (this.checkLogRolling) {
			handleLogRolling();
		}
		initialize();
	}

	/**
	 * Returns the newest file in the directory whose name ends with "." plus the extension, or
	 * null if there is none. The suffix test is case-sensitive. Files are sorted by last-modified
	 * time, newest first, and the head of the list is taken.
	 */
	public static File getLastModifiedFile(String logFileDirectory,
			final String extension) throws Exception {
		File directory = new File(logFileDirectory);
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException("Invalid Directory Path, "
					+ logFileDirectory);
		}
		File[] fileList = new File(logFileDirectory)
				.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.endsWith("." + extension)) {
							return true;
						}
						return false;
					}
				});
		LinkedList<File> list = new LinkedList<File>(Arrays.asList(fileList));
		Collections.sort(list, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
		if (list.isEmpty()) {
			return null;
		} else {
			return list.getFirst();
		}
	}

	/**
	 * Reads a comma-separated keyword list from the property file, falling back to
	 * "Exception:,Error:". Each entry becomes a multi-line, exception-flagged keyword. For
	 * example, " Error:" is stored as "error:" because the SearchKeyWord constructor lowercases
	 * and trims it.
	 */
	public static Set<SearchKeyWord> getDefaultSearchKeyWords() {
		String exceptionSearchKeywords = PropertyFile.getInstance().getString(
				CONFIG_PROPERTIES.EXCEPTION_KEY_WORDS.name(),
				"Exception:,Error:", Required.WARNING);
		Set<SearchKeyWord> exceptionKeyWords = new HashSet<SearchKeyWord>();

		String[] keyWordStrings = exceptionSearchKeywords.split(",");
		for (String keyWord : keyWordStrings)
			exceptionKeyWords.add(new SearchKeyWord(keyWord, false, true));
		return exceptionKeyWords;
	}

	/**
	 * Loaded lines are ignored. Only lines delivered through readLine reach keyword matching.
	 */
	public void endLoadLines() {
	}

	public void startReadLines() {
		Log.debug(getClass().getName(), "startReadLines",
				"Started Reading Lines from " + logFile.getName());
	}

	/**
	 * A reader stopped with stopReading checks for rolling again once it is started again.
	 */
	public void startReading() {
		if (checkLogRolling && rollingTimer == null) {
			handleLogRolling();
		}
		continuousFileReader.startReading();
	}

	/**
	 * The position is passed straight to the underlying reader.
	 */
	public void startReading(long position) {
		if (checkLogRolling && rollingTimer == null) {
			handleLogRolling();
		}
		continuousFileReader.startReading(position);
	}

	/**
	 * Also ends the rolling check, so its timer thread ends and a roll does not start reading
	 * again.
	 */
	public void stopReading() {
		continuousFileReader.stopReading();
		if (rollingTimer != null) {
			rollingTimer.cancel();
			rollingTimer = null;
		}
	}

	/**
	 * Clearing comes after handling, so each batch is matched exactly once and the next batch
	 * starts from an empty queue.
	 */
	public void endReadLines() {
		Log.debug(getClass().getName(), "endReadLines", "End Reading Lines");
		handleLogEvent(linesQueue);
		linesQueue.clear();
	}

	/**
	 * Logs the failure and forwards it to the listener. No reading state changes here.
	 */
	public void error(Throwable throwable) {
		Log.logException(5, throwable);
		listener.notifyError(throwable);
	}

	public void loadLine(String line) {
	}

	public void readLine(String line) {
		linesQueue.add(line);
	}

	public File getLogFile() {
		return logFile;
	}

	/**
	 * Returns the live synchronized map, not a copy, so changes made by callers affect
	 * de-duplication.
	 */
	public Map<String, String> getCachedErrorMessages() {
		return cachedErrorMessages;
	}

	/**
	 * SearchKeyWord defines no equals or hashCode, so adding the same text twice stores two
	 * entries. Both entries then match the same lines.
	 */
	public void addSearchKeyWord(String searchKeyWord, boolean fetchSingleLine,
			boolean isException) {
		synchronized (searchKeyWords) {
			searchKeyWords.add(new SearchKeyWord(searchKeyWord,
					fetchSingleLine, isException));
		}
	}

	/**
	 * Iterates over a copy so that entries can be removed from the real set during the loop. It
	 * removes every entry whose stored lowercase text equals the argument ignoring case; the
	 * argument is not trimmed first.
	 */
	public void removeSearchKeyWord(String searchKeyWord) {
		synchronized (searchKeyWords) {
			Set<SearchKeyWord> keyWordsCopy = new HashSet<SearchKeyWord>(
					searchKeyWords);
			Iterator<SearchKeyWord> iter = keyWordsCopy.iterator();
			while (iter.hasNext()) {
				SearchKeyWord keyWord = iter.next();
				if (keyWord.getKeyWord().equalsIgnoreCase(searchKeyWord)) {
					searchKeyWords.remove(keyWord);
				}
			}
		}
	}

	/**
	 * Returns a new set of keyword texts in the set's iteration order. Duplicate texts collapse
	 * into one.
	 */
	public Collection<String> getAllSearchKeyWords() {
		Set<String> availableSearchKeyWords = new LinkedHashSet<String>();
		synchronized (searchKeyWords) {
			for (Iterator<SearchKeyWord> iter = searchKeyWords.iterator(); iter
					.hasNext();) {
				availableSearchKeyWords.add(iter.next().getKeyWord());
			}
		}
		return availableSearchKeyWords;
	}

	public ContinuousFileReader getFileReader() {
		return continuousFileReader;
	}

	/**
	 * Returns true only when the newest file with the same extension has a different name and
	 * FileUtils.isFileNewer reports it as modified after the current file. It throws when the
	 * newest file cannot be found. A file with the same name always gives false.
	 */
	protected boolean isLogFileChanged() throws Exception {
		String extension = FilenameUtils.getExtension(logFile.getName());
		if (extension == null) {
			String message = "Failed retreiving Extension,"
					+ " fileName : " + logFile.getName();
			Log.error(getClass().getName(), "isLogFileChanged", message);
			throw new Exception(message);
		}
		File latestFile = getLastModifiedFile(logFile.getParent(), extension);
		if (latestFile == null) {
			String message = "Failed Retreiving the latest modified File from "
					+ logFile.getParent() + ", ext : " + extension;
			Log.error(getClass().getName(), "isLogFileChanged", message);
			throw new Exception(message);
		}
		if (!logFile.getName().equals(latestFile.getName())) {
			Log.info(getClass().getName(), "isLogFileChanged",
					"Log File Changed from " + logFile.getName() + " to, "
							+ latestFile.getName());
			return FileUtils.isFileNewer(latestFile, logFile);
		} else {
			return false;
		}
	}

	/**
	 * When searchExceptions is on, the default keywords are added to the supplied set. When it is
	 * off, entries matching their texts are removed. The reader is created last, with this object
	 * as its listener.
	 */
	private void initialize() throws Exception {
		Set<SearchKeyWord> searchKeyWords = getDefaultSearchKeyWords();
		for (SearchKeyWord searchKeyWord : searchKeyWords) {
			if (searchExceptions) {
				addSearchKeyWord(searchKeyWord.getKeyWord(), false, true);
			} else {
				removeSearchKeyWord(searchKeyWord.getKeyWord());
			}
		}
		continuousFileReader = new ContinuousFileReader(
				logFile.getAbsolutePath(), this, logScanPeriod);
	}

	private void handleLogEvent(Set<String> lineSet) {
		Log.debug(getClass().getName(), "handleLogEvent", "No of Lines : "
				+ lineSet.size());
		List<String> lineList = new ArrayList<String>(lineSet);
		for (int i = 0; i < lineList.size(); i++) {
			// Lines are lowercased and trimmed for matching; events carry the raw lines from
			// lineList.
			String line = lineList.get(i).toLowerCase().trim();
			Log.debug(getClass().getName(), "handleLogEvent", "Line : " + line);
			if (line != null) {

				Set<SearchKeyWord> foundKeyWords = getFoundKeyWords(line);

				if (!foundKeyWords.isEmpty()) {
					for (SearchKeyWord keyWord : foundKeyWords) {
						Log.debug(getClass().getName(), "handleLogEvent",
								"Found Key Word :" + keyWord.getKeyWord());
						Pattern pattern = Pattern.compile(REGEX.replace(
								REPLACE_STRING, Pattern.quote(keyWord.getKeyWord())));
						Matcher matcher = pattern.matcher(line);
						if ((matcher != null) && (matcher.find())) {
							StringBuffer buff = new StringBuffer();
							if (keyWord.isFetchSingleLine()) {
								buff.append(lineList.get(i) + "\n");
								listener.notifyLogEvent(new LogEvent(keyWord
										.getKeyWord(), new Date(), null,
										buff.toString(), keyWord.isException()));

								break;
							} else {
								int limit = 0;
								/* Fetches N number of Lines */
								if ((i + maxLogLinesToFetch) > (lineList.size() - 1)) {
									limit = lineList.size() - 1;
								} else {
									limit = i + maxLogLinesToFetch;
								}
								String key = null;
								int counter = 0;
								for (int j = i; j <= limit; j++) {
									String searchResultLine = lineList.get(j);
									// The line right after the match becomes the event key. If
									// that line is already cached, the block is dropped. A second
									// multi-line keyword on the same line is therefore suppressed,
									// because the first keyword has just cached that key.
									if (counter == 1) {
										key = searchResultLine;
										if (cachedErrorMessages
												.containsKey(key)) {
											buff.setLength(0);
											break;
										}
									}
									buff.append(searchResultLine
											+ "\n");
									counter++;
								}
								// key stays null when the match is on the batch's last line, since
								// no second line exists. In that case no event is sent.
								if (buff.length() > 0 && key != null) {
									cachedErrorMessages
											.put(key, buff.toString());
									listener.notifyLogEvent(new LogEvent(key,
											new Date(), null, buff
													.toString(), keyWord
													.isException()));
								}
								continue;
							}
						}

					}

				}

			}
		}
	}

	/**
	 * Returns every keyword whose lowercased text occurs in the line as a substring. A set of
	 * identity-based entries is built while holding the keyword set's lock.
	 */
	private Set<SearchKeyWord> getFoundKeyWords(String line) {
		Set<SearchKeyWord> set = new HashSet<SearchKeyWord>();
		synchronized (searchKeyWords) {
			Iterator<SearchKeyWord> searchKeyWordIter = searchKeyWords
					.iterator();
			while (searchKeyWordIter.hasNext()) {
				SearchKeyWord sk = searchKeyWordIter.next();
				boolean isKeyWordPresent = line.toLowerCase().indexOf(
						sk.getKeyWord()) != -1;
				if (!isKeyWordPresent) {
					continue;
				}
				Log.debug(getClass().getName(), "getFoundKeyWords",
						"Found Key Word : " + sk.getKeyWord() + ": " + line);
				set.add(sk);
			}
		}
		return set;
	}

	private void handleLogRolling() {
		// Non-daemon timer thread that checks every 10 s until stopReading. On a roll it stops
		// reading, points logFile at the newest file and reads that file from its start.
		rollingTimer = new Timer("STATISTICAL_LOG_READER_ROLLING_TIMER");
		rollingTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					if (isLogFileChanged()) {
						Log.notice(getClass().getName(), "handleLogRolling",
								"The Log file rolled at : " + new Date());
						continuousFileReader.stopReading();
						logFile = getLastModifiedFile(logFile.getParent(),
								FilenameUtils.getExtension(logFile.getName()));
						continuousFileReader = new ContinuousFileReader(
								logFile.getAbsolutePath(), LogFileReader.this, logScanPeriod);
						continuousFileReader.startReading(0L);
					}
				} catch (Exception e) {
					Log.logException(5, e);
				}
			}
		}, 10000, 10000);
	}

	/**
	 * Stores its keyword lowercased and trimmed so that matching against lowercased lines ignores
	 * case.
	 */
	public static class SearchKeyWord {
		private String keyWord;
		/**
		 * fetchSingleLine chooses between reporting just the matching line and reporting a block
		 * of following lines.
		 */
		boolean fetchSingleLine;
		boolean exception;

		public SearchKeyWord(String keyWord, boolean fetchSingleLine,
				boolean exception) {
			this.keyWord = keyWord.toLowerCase().trim();
			this.fetchSingleLine = fetchSingleLine;
			this.exception = exception;
		}

		public String getKeyWord() {
			return this.keyWord;
		}

		public boolean isFetchSingleLine() {
			return fetchSingleLine;
		}

		public boolean isException() {
			return exception;
		}

		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}
	}

	/**
	 * EventObject rejects a null source, and the key is passed as the source, so key must not be
	 * null. handleLogEvent always passes null for shortDescription.
	 */
	public static class LogEvent extends EventObject implements KeyedObject {
		private String key;
		private Date time;
		private String shortDescription;
		private String details;
		private boolean isException;

		public LogEvent(String key, Date time, String shortDescription,
				String details, boolean isException) {
			super(key);
			this.key = key;
			this.time = time;
			this.shortDescription = shortDescription;
			this.details = details;
			this.isException = isException;
		}

		public String getKey() {
			return key;
		}

		public Date getTime() {
			return time;
		}

		public String getShortDescription() {
			return shortDescription;
		}

		public String getDetails() {
			return details;
		}

		public boolean isException() {
			return isException;
		}
	}

	/**
	 * A standalone demo. It logs to a file handler, prints the details of each event, and tails
	 * one file with a 500 ms scan period, no rolling check, exception keywords on, and 10-line
	 * blocks.
	 */
	public static void main(String[] args) throws Exception {
		Log.setLogLevel(1);
		Log.debug("LogReader", "main", "Starting LogReader!!");
		Handler logHandler = new FileHandler("C:\\LogFileReader.log");
		logHandler.setFormatter(new CustomFormatter());
		Log.addHandler(logHandler);
		File file = new File("C:\\Javelin\\Appia4.4\\logs\\buy\\C20090505.log");

		class LogActionProcessor implements LogEventNotifier {
			public void notifyError(Throwable t) {
				Log.info(getClass().getName(), "notifyError", t);
			}

			public void notifyLogEvent(LogEvent logEvent) {
				Log.info(getClass().getName(), "notifyLogEvent",
						"##logEvent : " + logEvent.getDetails());
			}
		}
		LogFileReader reader = new LogFileReader(file, 500L,
				new LogActionProcessor(), false, true, 10);
		reader.startReading();
	}

	/**
	 * Receives events from both the single-line and block paths in handleLogEvent. It also
	 * receives every Throwable passed to error.
	 */
	public static interface LogEventNotifier {
		public void notifyLogEvent(LogFileReader.LogEvent logEvent);

		public void notifyError(Throwable throwable);
	}
}
