/*
 * Checks the FIX engine status report. SystemStartupUtils.getFixEngineSequenceInfo connects to an
 * Appia engine that the test runs in-process on a free port, fed a sessions file. The report is
 * expected to describe each session in order; with nothing listening on the port it is expected to
 * be null.
 */
package com.aldavio.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.pluggin.startup.TestApp;
import com.aldavio.pluggin.startup.data.StartupData;
import com.javtech.appia.Appia;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixEngineStatusTest {

	@TempDir
	File dir;

	private static StartupData fixAt(int port) {
		// Only the FIX settings are set, pointing at the given local port; every other part of
		// StartupData is null.
		return new StartupData(null, null, null, null, new StartupData.FixConfig(true, "localhost", port), null);
	}

	@Test
	void sessionsOfTheEngineAreReported() throws Exception {
		File sessions = new File(dir, "sessions.txt");
		// The report should show the BUY line's description, remote firm and both sequence
		// numbers. With the names list below, the test pairs each line's last field in order: 4
		// with UP, 0 to 3 and 5 with the next five names, and 9 with Status Unknown.
		Files.write(sessions.toPath(), ("BUY|ALDAVIO|BROKER1|1201|1187|4\nS0|A|B|1|2|0\nS1|A|B|1|2|1\nS2|A|B|1|2|2\n"
				+ "S3|A|B|1|2|3\nS5|A|B|1|2|5\nS9|A|B|1|2|9\n").getBytes());
		final int port = TestApp.freePort();
		Thread engine = new Thread(() -> {
			try {
				Appia.main(new String[] { String.valueOf(port), sessions.getPath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so the engine never keeps the JVM alive after the tests.
		engine.setDaemon(true);
		engine.start();
		// Waits up to about five seconds for the port to accept; if it never does, the loop simply
		// ends and the query runs anyway.
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}

		String status = SystemStartupUtils.getFixEngineSequenceInfo(fixAt(port));

		assertTrue(status.startsWith("Fix Engine Status"), status);
		assertTrue(status.contains("1)Description : BUY"), status);
		assertTrue(status.contains("  Remote Firm ID : BROKER1"), status);
		assertTrue(status.contains("  In Msg Seq Number : 1201"), status);
		assertTrue(status.contains("  Out Msg Seq Number : 1187"), status);
		String[] names = { "UP", "Disconnected", "Socket Connection", "Send Logon Connection", "Received Logon Connection",
				"Disabled", "Status Unknown" };
		// The text before the first "N)Description : " is the heading, so blocks[i + 1] holds
		// session i. A single \d suffices for the seven sessions.
		String[] blocks = status.split("\\d\\)Description : ");
		for (int i = 0; i < names.length; i++) {
			assertTrue(blocks[i + 1].contains("Connection Status : " + names[i] + System.lineSeparator()), blocks[i + 1]);
		}
	}

	@Test
	void noEngineGivesNoReport() throws Exception {
		assertNull(SystemStartupUtils.getFixEngineSequenceInfo(fixAt(TestApp.freePort())));
	}
}
