/*
 * Checks how the log file of a started application is found. Each test starts a DirectoryWatcher
 * on a temporary directory with a LogFileListener attached. The listener's status callbacks settle
 * one shared future, and the test then creates, grows or withholds log files and waits up to five
 * seconds on that future. Success yields a LogFileDetails giving the file, whether it is new and
 * the offset to read from. Failure carries the listener's throwable, which get() wraps in an
 * ExecutionException.
 */
package com.aldavio.pluggin.startup.filewatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.library.util.TimeOutException;
import com.aldavio.library.util.Util;
import com.aldavio.pluggin.startup.data.ApplicationData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The new log file of a started application is found as StartupApplicationState finds it: a
 * DirectoryWatcher on the log directory with a LogFileListener.
 */
class LogFileSearchTest {

	@TempDir
	File logDir;

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test gets a fresh,
	 * unsettled future.
	 */
	private CompletableFuture<Object> outcome = new CompletableFuture<Object>();

	/**
	 * Every file the tests write starts with the text "app2026" given to the watcher. The timeout
	 * goes to the listener: 10000 where a file should be found, 500 where the search must give up.
	 */
	private DirectoryWatcher watch(long timeout) {
		ApplicationData appData = new ApplicationData("app", logDir.getPath(), null, "App", "app.sh", "App",
				logDir.getPath(), "app_time_", "yyyyMMdd", "UP", false, Collections.<String>emptyList());
		DirectoryWatcher watcher = new DirectoryWatcher(logDir.getPath(), 100, "app2026");
		watcher.addListener(new LogFileListener(appData, timeout, new Util.AbstractStatusListener() {
			public void succeeded(Object result) {
				outcome.complete(result);
			}

			public void failed(Object message, Throwable e) {
				outcome.completeExceptionally(e);
			}
		}));
		// Must run before the tests write their files, because the new-file case expects a file
		// that appears only after watching began.
		watcher.start();
		return watcher;
	}

	@Test
	void newLogFileIsReadFromItsStart() throws Exception {
		DirectoryWatcher watcher = watch(10000);
		File log = new File(logDir, "app20261216_101010.log");
		Files.write(log.toPath(), "starting\n".getBytes());
		LogFileListener.LogFileDetails details = (LogFileListener.LogFileDetails) outcome.get(5, TimeUnit.SECONDS);
		watcher.stop();
		assertEquals(log.getAbsolutePath(), details.getLogFile().getAbsolutePath());
		assertTrue(details.isNewFile());
		// A file created after the watch began is reported as new with size 0, so it is read from
		// its first byte.
		assertEquals(0, details.getFileSize());
	}

	@Test
	void grownLogFileIsReadFromItsPreviousSize() throws Exception {
		File log = new File(logDir, "app20261216_101010.log");
		Files.write(log.toPath(), "old run\n".getBytes());
		DirectoryWatcher watcher = watch(10000);
		// Gives the watcher time to take in the file at its old size before the append.
		Thread.sleep(300);
		Files.write(log.toPath(), "new run\n".getBytes(), StandardOpenOption.APPEND);
		LogFileListener.LogFileDetails details = (LogFileListener.LogFileDetails) outcome.get(5, TimeUnit.SECONDS);
		watcher.stop();
		assertFalse(details.isNewFile());
		// 8 is the length of "old run\n", so reading starts where the previous run ended rather
		// than at 0.
		assertEquals(8, details.getFileSize());
	}

	@Test
	void searchTimesOutWhenNoLogFileComes() throws Exception {
		DirectoryWatcher watcher = watch(500);
		// matches the pattern but is no .log file
		Files.write(new File(logDir, "app20261216.txt").toPath(), "x\n".getBytes());
		// The failure thrown by get() wraps the throwable handed to failed().
		ExecutionException failure = assertThrows(ExecutionException.class, () -> outcome.get(5, TimeUnit.SECONDS));
		watcher.stop();
		assertInstanceOf(TimeOutException.class, failure.getCause());
	}

	@Test
	void watchingGoesOnWhileTheDirectoryIsGone() throws Exception {
		DirectoryWatcher watcher = watch(10000);
		// File.delete only removes an empty directory, and it is still empty here. The test
		// expects the watcher to pick up a file once the directory is recreated.
		assertTrue(logDir.delete());
		Thread.sleep(300);
		assertTrue(logDir.mkdir());
		Files.write(new File(logDir, "app20261216_101010.log").toPath(), "starting\n".getBytes());
		assertInstanceOf(LogFileListener.LogFileDetails.class, outcome.get(5, TimeUnit.SECONDS));
		watcher.stop();
	}
}
