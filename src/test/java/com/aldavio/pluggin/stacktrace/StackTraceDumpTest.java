/*
 * Checks stack trace dumping and JVM lookup against real second JVMs running TestApp from the test
 * classpath. One test dumps the threads of a JVM started with JMX enabled and reads the written
 * file. The other checks how JVMUtils.getPid matches a JVM by class name and keywords. Each JVM
 * gets the temp folder in its arguments, so tearDown can end it by that marker.
 */
package com.aldavio.pluggin.stacktrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.pluggin.startup.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackTraceDumpTest {

	private static final String NAME = TestApp.class.getName();

	@TempDir
	File dir;

	@AfterEach
	void tearDown() {
		// killAll matches command lines, and only this test's JVMs carry this temp folder path.
		TestApp.killAll(dir.getPath());
	}

	@Test
	void threadDumpOfAJvmWithJmxIsWritten() throws Throwable {
		Process target = new ProcessBuilder("java", "-Dcom.sun.management.jmxremote", "-cp",
				System.getProperty("java.class.path"), NAME, dir.getPath(), "dumped").start();
		// Polls up to 50 times, 200 ms apart (about ten seconds), until the new JVM is listed as
		// managed. The test goes on even if it never appears.
		for (int i = 0; i < 50 && JVMUtils.getManagedVirtualMachines().stream().noneMatch(vm -> vm.getVmid() == target.pid()); i++) {
			Thread.sleep(200);
		}
		Properties props = new Properties();
		File dumps = new File(dir, "dumps");
		props.setProperty(StackTraceDumpManager.Config_Properties.STACKTRACE_DUMP_LOCATION, dumps.getPath());

		new StackTraceDumpManager((int) target.pid(), props).saveStackTrace(NAME);

		File[] files = dumps.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("stacktraceDump-" + System.getProperty("user.name") + "-"));
		String dump = new String(Files.readAllBytes(files[0].toPath()));
		assertTrue(dump.contains("\"main\" Id=1"), dump);
		assertTrue(dump.contains("at app//" + NAME + ".main(TestApp.java:"), dump);
		assertTrue(dump.contains("\"Reference Handler\""), dump);
	}

	@Test
	void pidIsFoundByNameAndByNameWithKeywords() throws Exception {
		long pid = TestApp.start(dir.getPath(), "alpha").pid();
		Thread.sleep(500);
		// With keywords, a match needs the full name and at least one keyword present; "beta"
		// alone finds nothing. Without keywords, part of the name in any case is enough.
		assertEquals(pid, JVMUtils.getPid(NAME, new String[] { "beta", dir.getPath() }).longValue());
		assertNull(JVMUtils.getPid(NAME, new String[] { "beta" }));
		assertNull(JVMUtils.getPid("startup.TestApp", new String[] { dir.getPath() }), "a keyword search takes the whole name");
		assertEquals(pid, JVMUtils.getPid("STARTUP.TESTAPP").longValue());
	}
}
