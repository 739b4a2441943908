/*
 * Tests the checks SystemStartupUtils makes before killing leftover instances, and the report it
 * gives when kills fail. Before each test an H2 TCP server starts in the temporary directory. It
 * gets a FLATFILETBL row whose pointer equals the length of a ten-byte flat file, and
 * flatFileMonitorInterval is set to 1. The first test varies the kill flag, the file length and
 * the users an app server reports. The second runs killApplications in a child JVM whose kill
 * command always fails.
 */
package com.aldavio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.library.util.TimeOutException;
import com.aldavio.pluggin.startup.TestApp;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks made before leftover instances are killed, with the database behind the Oracle driver
 * stand-in and the app server stand-in run through jboss-modules.jar.
 */
class KillValidationTest {

	@TempDir
	File dir;

	private Server database;
	private File flatFile;

	@BeforeEach
	void setUp() throws Exception {
		// System properties do not cross processes, so the child JVM in the second test gets the
		// same value through -D.
		System.setProperty("flatFileMonitorInterval", "1");
		// Port 0 lets H2 pick a free port. -ifNotExists lets the PTS database be created on the
		// first remote connection.
		database = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.getPath(), "-ifNotExists").start();
		flatFile = new File(dir, "flat.sql");
		Files.write(flatFile.toPath(), "0123456789".getBytes());
		try (Connection connection = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + database.getPort() + "/PTS",
				"indigo", "indigo")) {
			connection.createStatement().execute("CREATE TABLE FLATFILETBL (FILENAME VARCHAR(512), FILEPOINTER VARCHAR(32), "
					+ "LASTMODIFIED VARCHAR(32))");
			// Pointer '10' equals the file's ten-byte length; the test expects validation to pass
			// only while the two match.
			connection.createStatement().execute("INSERT INTO FLATFILETBL VALUES ('" + flatFile + "', '10', '')");
		}
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("flatFileMonitorInterval");
		TestApp.killAll(dir.getPath());
		database.stop();
	}

	/**
	 * The kill flag goes into SystemConfig, the database settings point at the H2 server, and the
	 * given users become the app server's excluded list.
	 */
	static StartupData startupData(boolean kill, int dbPort, int namingPort, Set<ApplicationData> applications,
			String... excludedUsers) {
		return new StartupData(applications, null, new StartupData.SystemConfig(false, 5, 100, 10, "x{0}.log", false, kill, 2),
				new StartupData.DBConfig("localhost", "PTS", dbPort, "indigo", "indigo"), null,
				new StartupData.AppServerConfig("localhost", namingPort, "admin", "admin", Arrays.asList(excludedUsers)));
	}

	@Test
	void killIsRefusedUnlessAllowedUnusedAndCaughtUp() throws Exception {
		int namingPort = TestApp.freePort();
		Exception off = assertThrows(Exception.class,
				() -> SystemStartupUtils.validateKillApplication(startupData(false, database.getPort(), namingPort, null)));
		// With killing not allowed, validation is refused before anything else is checked.
		assertEquals("Failed Starting Application, System is not configured to kill a running application.", off.getMessage());

		// Nothing listens on namingPort yet, and with killing allowed and the file caught up, the
		// call is expected to pass.
		SystemStartupUtils.validateKillApplication(startupData(true, database.getPort(), namingPort, null));

		// Shrinking the file to five bytes against pointer 10 makes the check time out; the file
		// is restored afterwards so later checks pass.
		Files.write(flatFile.toPath(), "01234".getBytes());
		assertInstanceOf(TimeOutException.class, assertThrows(Exception.class,
				() -> SystemStartupUtils.validateKillApplication(startupData(true, database.getPort(), namingPort, null))));
		Files.write(flatFile.toPath(), "0123456789".getBytes());

		// Runs an app server process through jboss-modules on namingPort, reporting trader1 and
		// trader2 as connected users.
		Process appServer = new ProcessBuilder("java", "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dmarker=" + dir, "-jar",
				"target/lib/jboss-modules.jar", "-mp", "stubs/modules", "org.jboss.standin", "localhost",
				String.valueOf(namingPort), "trader1", "trader2").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(appServer.getInputStream()));
			String line;
			// Reads output until the ready line, so the checks only run once the server listens;
			// the loop also ends if the stream closes.
			while ((line = out.readLine()) != null && !line.startsWith("App server stand-in up")) {
				// startup output
			}
			// Only trader1 is excluded, so the refusal must name trader2.
			Exception users = assertThrows(Exception.class, () -> SystemStartupUtils
					.validateKillApplication(startupData(true, database.getPort(), namingPort, null, "trader1")));
			assertTrue(users.getMessage().startsWith("User's  [trader2] connected to Aldavio."), users.getMessage());
			SystemStartupUtils.validateKillApplication(startupData(true, database.getPort(), namingPort, null, "trader1", "trader2"));

			NamingEnumeration<NameClassPair> names = SystemStartupUtils
					.createContext(startupData(true, database.getPort(), namingPort, null).getAppServerConfig()).list("");
			// The naming context is expected to list jmxrmi first.
			assertEquals("jmxrmi", names.next().getName());
		} finally {
			// In finally, so the server process is killed and reaped even when an assertion fails.
			appServer.destroyForcibly().waitFor();
		}
	}

	@Test
	void applicationsThatCouldNotBeKilledAreReported() throws Exception {
		File bin = new File(dir, "bin");
		bin.mkdirs();
		File kill = new File(bin, "kill");
		// This script comes first on the child's PATH, prints a permission error and exits 1, so
		// every kill attempt fails.
		Files.write(kill.toPath(), "#!/bin/sh\necho \"kill: ($2) - Operation not permitted\" >&2\nexit 1\n".getBytes());
		kill.setExecutable(true);
		TestApp.start(dir.getPath(), "first");
		TestApp.start(dir.getPath(), "second");
		Thread.sleep(1000);

		// A separate JVM is needed because the running JVM's own PATH cannot be changed, while a
		// ProcessBuilder can set the child's.
		ProcessBuilder child = new ProcessBuilder("java", "-DflatFileMonitorInterval=1", "-cp", System.getProperty("java.class.path"),
				KillingRun.class.getName(), String.valueOf(database.getPort()), dir.getPath()).redirectErrorStream(true);
		child.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process run = child.start();
		String output = new String(run.getInputStream().readAllBytes());
		run.waitFor();

		String failure = "Failed Killing, " + TestApp.class.getName() + ", Reason : Failed Executing Kill Command";
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of matches: one failure per application, two in all.
		assertEquals(2, output.split(java.util.regex.Pattern.quote(failure), -1).length - 1, output);
	}

	/**
	 * Kills the two test applications as a startup run does, with a kill command that fails.
	 */
	public static class KillingRun {
		/**
		 * args[0] is the database port and args[1] the test directory. The keywords first and
		 * second match those the parent started TestApp with, and any exception message is printed
		 * so the parent sees it in the output.
		 */
		public static void main(String[] args) {
			Set<ApplicationData> apps = new LinkedHashSet<ApplicationData>();
			for (String keyword : new String[] { "first", "second" }) {
				apps.add(new ApplicationData(TestApp.class.getName(), args[1], new String[] { keyword }, keyword, "x.sh",
						keyword, args[1], "x", "yyyy", "UP", false, Collections.<String>emptyList()));
			}
			try {
				SystemStartupUtils.killApplications(apps, startupData(true, Integer.parseInt(args[0]), 1, apps));
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
