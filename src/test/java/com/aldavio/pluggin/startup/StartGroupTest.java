/*
 * Tests StartGroup and TestStartApplication with properties built for each test. entry describes
 * one application whose script runs TestApp, which writes "starting" and then the key into a fresh
 * log under logs. Two tests first start a leftover copy, then run setup and check that the
 * leftover ended and a copy runs. That copy is found with JVMUtils.getPid by class name and log
 * folder keyword. Other tests call checkers and setWaitTime directly, or check that useparms
 * passes the server address and user to each command.
 */
package com.aldavio.pluggin.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.pluggin.stacktrace.JVMUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StartGroup and TestStartApplication, starting through the cmd.exe stand-in (stubs/bin on the
 * tests' path).
 */
class StartGroupTest {

	@TempDir
	File dir;

	@AfterEach
	void tearDown() {
		// Every JVM started here carries the temp folder path in its arguments, so killAll ends
		// exactly those.
		TestApp.killAll(dir.getPath());
	}

	private Properties entry() throws Exception {
		File logs = new File(dir, "logs");
		logs.mkdirs();
		// check1 names the same log folder with prefix app_time_. The checkers test shows a file
		// named app plus today's checkstamp date being taken for it.
		TestApp.script(dir, "app.sh", logs.getPath(), "app", "starting", "Service is UP");
		Properties props = new Properties();
		props.setProperty("root", dir.getPath());
		props.setProperty("LoggerDir", dir.getPath());
		props.setProperty("timeout", "30");
		props.setProperty("filewait", "1");
		props.setProperty("appName1", TestApp.class.getName());
		// The log folder appears on the command line of both the leftover and a newly started
		// copy, so getPid with it as keyword finds either one.
		props.setProperty("appKeyWords1", logs.getPath());
		props.setProperty("cmd1", "app.sh");
		props.setProperty("rootDir1", dir.getPath() + "/");
		props.setProperty("check1", logs.getPath() + " app_time_");
		props.setProperty("key1", "Service is UP");
		return props;
	}

	/**
	 * Starts an instance of the entry as if left over from an earlier run.
	 */
	private Process leftover(Properties props) throws Exception {
		// Started directly with the entry's log folder as first argument, so its command line
		// matches the entry like a started copy's would. The pause lets the JVM come up before
		// setup looks for it.
		Process process = TestApp.start(props.getProperty("appKeyWords1"), "old", "Service is UP");
		Thread.sleep(1500);
		return process;
	}

	private Long running(Properties props) throws Exception {
		return JVMUtils.getPid(TestApp.class.getName(), new String[] { props.getProperty("appKeyWords1") });
	}

	@Test
	void startGroupKillsTheLeftoverStartsTheEntryAndFindsItsKey() throws Exception {
		Properties props = entry();
		Process old = leftover(props);
		long begin = System.currentTimeMillis();
		new StartGroup(props).setup(new String[0]);
		// The timeout is 30 seconds, so returning in under 25 means the key was found rather than
		// waited out.
		assertTrue(System.currentTimeMillis() - begin < 25000, "the key was not found");
		assertTrue(old.waitFor(5, TimeUnit.SECONDS), "the leftover still runs");
		Long started = running(props);
		assertNotNull(started);
		// A pid other than the leftover's shows that a new copy was started.
		assertNotEquals(old.pid(), started.longValue());
	}

	@Test
	void testStartApplicationKillsTheLeftoverAndStartsTheEntry() throws Exception {
		Properties props = entry();
		Process old = leftover(props);
		new TestStartApplication(props).setup(new String[0]);
		assertTrue(old.waitFor(5, TimeUnit.SECONDS), "the leftover still runs");
		Long started = null;
		// Polls up to 30 times, 200 ms apart, in case the new copy shows up only after setup
		// returns.
		for (int i = 0; i < 30 && started == null; i++) {
			Thread.sleep(200);
			started = running(props);
		}
		assertNotNull(started);
	}

	private File log(String name, String line, long age) throws Exception {
		File log = new File(dir, name);
		Files.write(log.toPath(), (line + "\n").getBytes());
		log.setLastModified(System.currentTimeMillis() - age);
		return log;
	}

	@Test
	void checkersTakeOnlyALogWrittenAfterTheStartAndWaitForItsKey() throws Exception {
		String today = StartGroup.checkstamp.format(new Date());
		Properties props = new Properties();
		props.setProperty("check1", dir.getPath() + " app_time_");
		props.setProperty("key1", "Service is UP");
		props.setProperty("timeout", "2");
		props.setProperty("filewait", "0");
		StartGroup group = new StartGroup(props);
		group.setup(new String[0]);
		// The start lies five seconds back, so a log modified a minute ago predates it and one
		// written now follows it.
		Date start = new Date(System.currentTimeMillis() - 5000);

		log("app" + today + "_old.log", "Service is UP", 60000);
		assertFalse(group.checkers(1, 10, start), "a log of an earlier run was taken");

		log("app" + today + "_new.log", "Service is UP after a restart", 0);
		assertTrue(group.checkers(1, 10, start));

		// Rewrites the newer log without the key. With a timeout of 2, checkers must wait at least
		// two seconds before returning false.
		log("app" + today + "_new.log", "still starting", 0);
		long begin = System.currentTimeMillis();
		assertFalse(group.checkers(1, 10, start));
		assertTrue(System.currentTimeMillis() - begin >= 2000, "gave up before the timeout");
	}

	@Test
	void waitTimeFallsBackToTheCommonWaitThenToOneSecond() {
		Properties props = new Properties();
		props.setProperty("wait2", "15");
		props.setProperty("wait3", "soon");
		StartGroup group = new StartGroup(props);
		// wait2 = 15 gives 15000 ms. wait3 = "soon" is no number and, like wait4 with no common
		// wait set, gives 1000. Once wait = 7 is set, wait4 gives 7000.
		assertEquals(15000, group.setWaitTime(2));
		assertEquals(1000, group.setWaitTime(3));
		assertEquals(1000, group.setWaitTime(4));
		props.setProperty("wait", "7");
		assertEquals(7000, group.setWaitTime(4));
	}

	@Test
	void useparmsHandsServerIpAndUserToTheCommands() throws Exception {
		Files.write(new File(dir, "args.sh").toPath(), "#!/bin/sh\necho \"$@\" >> args.txt\n".getBytes());
		new File(dir, "args.sh").setExecutable(true);
		Properties props = new Properties();
		props.setProperty("root", dir.getPath());
		props.setProperty("LoggerDir", dir.getPath());
		// No running JVM has this name, so only what the command writes matters here.
		props.setProperty("appName1", "NoSuchApplication");
		props.setProperty("cmd1", "args.sh");
		props.setProperty("rootDir1", dir.getPath() + "/");
		props.setProperty("wait1", "0");
		props.setProperty("useparms", "true");
		props.setProperty("serverIP", "localhost");
		props.setProperty("user", "ops");
		new StartGroup(props).setup(new String[0]);
		new TestStartApplication(props).setup(new String[0]);
		File args = new File(dir, "args.txt");
		// args.sh appends one line per call, so each of the two setups adds "localhost ops". This
		// polls up to five seconds for both lines.
		for (int i = 0; i < 50 && (!args.exists() || Files.readAllLines(args.toPath()).size() < 2); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("localhost ops", "localhost ops"), Files.readAllLines(args.toPath()));
	}
}
