/*
 * Drives LogEventProcessor through a real LogFileReader over a file in the temp folder. read
 * writes the lines and builds the keyword set from the application data. It returns a future that
 * the status listener completes with the Result or the failure. Tests check the report, the
 * timeout message and that only one outcome arrives. A separate test checks that a reader follows
 * a newer rolled file.
 */
package com.aldavio.pluggin.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.library.util.Util;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.util.LogFileReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.map.MultiValueMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A log file read as a startup state reads it: LogFileReader handing its lines to a
 * LogEventProcessor.
 */
class LogEventProcessorTest {

	@TempDir
	File dir;

	/**
	 * Counts every succeeded or failed call, so a test can prove a run ends only once.
	 */
	private final AtomicInteger outcomes = new AtomicInteger();

	private ApplicationData appData(List<String> searchKeywords) {
		// Only the search keywords vary between callers. A null list is used to build a report for
		// an application without any.
		return new ApplicationData("app", dir.getPath(), null, "Order Server", "app.sh", "App", dir.getPath(), "app_time_",
				"yyyyMMdd", "Server is UP", true, searchKeywords);
	}

	private CompletableFuture<Object> read(String... lines) throws Exception {
		ApplicationData appData = appData(Arrays.asList("Orders loaded", "Cache warm"));
		// missingStartupKeywordTimesOut expects a wait of 1 second from this configuration.
		StartupData.SystemConfig systemConfig = new StartupData.SystemConfig(false, 1, 100, 10, "x{0}.log", false, false, 0);
		File log = new File(dir, "app.log");
		Files.write(log.toPath(), Arrays.asList(lines));
		final CompletableFuture<Object> outcome = new CompletableFuture<Object>();
		Set<LogFileReader.SearchKeyWord> keyWords = new HashSet<LogFileReader.SearchKeyWord>();
		// The startup keyword joins the search keywords in one set, so the reader reports its
		// lines as events too. Being a set, it drops a keyword given twice.
		keyWords.add(new LogFileReader.SearchKeyWord(appData.getStartupkeyword(), true, false));
		for (String keyWord : appData.getLogSearchKeywords()) {
			keyWords.add(new LogFileReader.SearchKeyWord(keyWord, true, false));
		}
		// A one-element array lets the listener, built before the reader exists, reach the reader
		// later to stop it.
		final LogFileReader[] reader = new LogFileReader[1];
		reader[0] = new LogFileReader(log, 100, new LogEventProcessor(appData, systemConfig, new Util.AbstractStatusListener() {
			public void succeeded(Object result) {
				outcomes.incrementAndGet();
				// Reading stops on the first outcome.
				// startupKeywordOnSeveralLinesIsReportedOnceAndNoTimeoutFollows checks that no
				// second call comes after it.
				reader[0].stopReading();
				outcome.complete(result);
			}

			public void failed(Object message, Throwable e) {
				outcomes.incrementAndGet();
				reader[0].stopReading();
				outcome.completeExceptionally(e);
			}
		}), false, true, 10, keyWords);
		reader[0].startReading(0L);
		return outcome;
	}

	@Test
	void startupKeywordReportsKeywordsAndExceptionsFoundBeforeIt() throws Exception {
		StartupApplicationState.Result result = (StartupApplicationState.Result) read("10:00 starting",
				"10:01 Orders loaded: 42", "10:02 java.lang.IllegalStateException: boom", "    at x.Y.z(Y.java:1)",
				"10:03 Server is UP").get(5, TimeUnit.SECONDS);
		// The exception line and its indented "at" line form one entry, each line ending in a
		// newline. Only the keyword that occurred, "Orders loaded", has results.
		assertEquals(1, result.getExceptions().size());
		String exception = result.getExceptions().iterator().next();
		assertTrue(exception.startsWith("10:02 java.lang.IllegalStateException: boom\n    at x.Y.z(Y.java:1)\n"), exception);
		assertEquals(1, result.getSearchKeyWordsResult().size());
		assertEquals(Arrays.asList("10:01 Orders loaded: 42\n"),
				new ArrayList<Object>(result.getSearchKeyWordsResult().getCollection("Orders loaded")));
		String report = result.getDetailedDescription();
		assertTrue(report.startsWith("Order Server started successfully"), report);
		assertTrue(report.contains("1 Exceptions/Errors Encountered"), report);
		assertTrue(report.contains("keyword : Orders loaded"), report);
	}

	@Test
	void missingStartupKeywordTimesOut() throws Exception {
		// The startup keyword is never written, so the processor fails after its 1-second wait.
		// The 5-second bound on get keeps the test from hanging.
		ExecutionException failure = assertThrows(ExecutionException.class,
				() -> read("10:00 starting", "10:01 Orders loaded").get(5, TimeUnit.SECONDS));
		assertTrue(failure.getCause().getMessage().startsWith("Order Server Time out , Wait Time : 1 Sec"));
	}

	@Test
	void startupKeywordOnSeveralLinesIsReportedOnceAndNoTimeoutFollows() throws Exception {
		read("10:00 Server is UP", "10:01 Server is UP again").get(5, TimeUnit.SECONDS);
		// Waits past the 1-second timeout, so a late timeout failure would show as a second
		// outcome.
		Thread.sleep(1500);
		assertEquals(1, outcomes.get());
	}

	@Test
	void reportOfAnApplicationWithoutSearchKeywords() {
		// With a null search keyword list the report must still build and open with the success
		// line.
		String report = new StartupApplicationState.Result(appData(null), new HashSet<String>(), new Date(),
				new MultiValueMap()).getDetailedDescription();
		assertTrue(report.startsWith("Order Server started successfully"), report);
	}

	@Test
	void rolledLogIsReadFromTheNewestFile() throws Exception {
		File first = new File(dir, "app1.log");
		Files.write(first.toPath(), Arrays.asList("10:00 starting"));
		// Ages the first file by a minute, so the file written later is clearly the newest.
		first.setLastModified(System.currentTimeMillis() - 60000);
		final CompletableFuture<String> line = new CompletableFuture<String>();
		Set<LogFileReader.SearchKeyWord> keyWords = new HashSet<LogFileReader.SearchKeyWord>();
		keyWords.add(new LogFileReader.SearchKeyWord("Server is UP", true, false));
		LogFileReader reader = new LogFileReader(first, 100, new LogFileReader.LogEventNotifier() {
			public void notifyLogEvent(LogFileReader.LogEvent logEvent) {
				line.complete(logEvent.getDetails());
			}

			public void notifyError(Throwable t) {
				line.completeExceptionally(t);
			}
		}, true, false, 10, keyWords);
		reader.startReading(0L);
		// The key line is only in app2.log, so the event can come only after the reader moves to
		// the newer file. Up to 25 seconds are allowed for that.
		Files.write(new File(dir, "app2.log").toPath(), Arrays.asList("10:05 Server is UP"));
		try {
			assertEquals("10:05 Server is UP\n", line.get(25, TimeUnit.SECONDS));
		} finally {
			// Stops the reader even when the assertion fails, so its reading does not outlive the
			// test.
			reader.stopReading();
		}
	}
}
