/*
 * Runs whole startups in-process through StartupApplication.main, with a GreenMail SMTP server on
 * a free local port. setUp writes two scripts that launch TestApp. a.sh logs a keyword line, an
 * exception and "Order Server is UP" into logs-a; b.sh logs "Market Data is UP" into logs-b.
 * descriptionConfig copies the shipped sample and points it at these scripts, folders and mail
 * server. plainConfig builds the other XML format, used when useStartupConfigDescription is false.
 * Tests check the mailed subject and body, the attachment and the status file. tearDown clears the
 * system properties tests set.
 */
package com.aldavio.pluggin.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.pluggin.startup.TestApp;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.jdom.input.JDOMParseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Startup runs of two applications from StartupApplication.main, with mail to an SMTP server on
 * this machine.
 */
class StartupApplicationTest {

	@TempDir
	File dir;

	private GreenMail greenMail;
	private File startupDir;
	private File logsA;
	private File logsB;

	@BeforeEach
	void setUp() throws Exception {
		// freePort avoids clashing with a server already listening. The configs read the port back
		// through getSmtp().getPort().
		greenMail = new GreenMail(new ServerSetup(TestApp.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		System.setProperty(SystemStartupConstants.System_Properties.logWatchInterval.name(), "200");
		startupDir = new File(dir, "startup");
		logsA = new File(dir, "logs-a");
		logsB = new File(dir, "logs-b");
		logsA.mkdirs();
		logsB.mkdirs();
		// The exception and its "at" line sit between the search keyword line and the startup
		// keyword. The report therefore holds one exception and one keyword hit.
		TestApp.script(dir, "a.sh", logsA.getPath(), "orders", "starting", "Orders loaded 42",
				"java.lang.IllegalStateException: boom", "   at x.Y.z(Y.java:1)", "Order Server is UP");
		TestApp.script(dir, "b.sh", logsB.getPath(), "market", "starting", "Market Data is UP");
	}

	@AfterEach
	void tearDown() {
		System.clearProperty(SystemStartupConstants.System_Properties.moveNextTimeout.name());
		System.clearProperty(SystemStartupConstants.System_Properties.useStartupConfigDescription.name());
		TestApp.killAll(dir.getPath());
		greenMail.stop();
	}

	/**
	 * The shipped sample, pointed at this test's applications, folders and mail server.
	 */
	private String descriptionConfig(String marketStartupKeyword, long timeout) throws Exception {
		Config config = ConfigHelper.getConfig(new File("conf/systemstartup.xml"));
		config.getChild("Start up log file location").setValue(startupDir + "/startupApp{0}.log");
		config.getChild("Attatchment File").setValue(startupDir + "/Startup{0}.txt");
		config.getChild("Smtp port").setValue(greenMail.getSmtp().getPort());
		// The timeout is in seconds: a value of 6 yields "Wait Time : 6 Sec" in the failure mail.
		config.getChild("Time out Interval").setValue(timeout);
		set(config.getChildById("OrderServer"), "a.sh", logsA, "orders_time_");
		set(config.getChildById("MarketData"), "b.sh", logsB, "market_time_");
		// Only Market Data's startup keyword varies. A keyword that is never logged makes that
		// application time out.
		config.getChildById("MarketData").getChild("Startup Keyword").setValue(marketStartupKeyword);
		File file = new File(dir, "systemstartup.xml");
		ConfigHelper.writeXML(config, file.getPath());
		return file.getPath();
	}

	private void set(Config app, String script, File logDir, String pattern) {
		// Both applications get TestApp's class name. Their log folder, used as KeyWord, is what
		// tells them apart on the command line.
		app.getChild("Name").setValue(TestApp.class.getName());
		app.getChild("Batch Script Name").setValue(script);
		app.getChild("KeyWord").setValue(logDir.getPath());
		app.getChild("Application Directory").setValue(dir.getPath());
		app.getChild("Log Directory Path").setValue(logDir.getPath());
		app.getChild("Log File Pattern").setValue(pattern);
	}

	private void run(String xmlFile) {
		// main reads its configuration path from this static field, so it is set right before each
		// run.
		SystemStartupConstants.xmlFileName = xmlFile;
		StartupApplication.main(new String[0]);
	}

	private MimeMessage awaitMail() throws Exception {
		// Waits up to 60 seconds for one mail and takes the first received.
		assertTrue(greenMail.waitForIncomingEmail(60000, 1), "no mail");
		return greenMail.getReceivedMessages()[0];
	}

	private String status() throws Exception {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(new File(startupDir, "startupStatus.properties").toPath())) {
			props.load(in);
		}
		return props.getProperty("startupstatus");
	}

	private static String text(MimeMessage mail) throws Exception {
		// The text is the first body part; an attachment, when sent, is the second.
		return ((Multipart) mail.getContent()).getBodyPart(0).getContent().toString();
	}

	@Test
	void bothApplicationsStartInOrderAndTheResultIsMailed() throws Exception {
		run(descriptionConfig("Market Data is UP", 20));
		MimeMessage mail = awaitMail();
		assertTrue(mail.getSubject().startsWith("Application started successfully for Aldavio at "), mail.getSubject());
		String body = text(mail);
		// Order Server comes first in the sample, so its line must precede Market Data's.
		assertTrue(body.indexOf("Order Server started successfully") < body.indexOf("Market Data started successfully"), body);
		assertTrue(body.contains("1 Exceptions/Errors Encountered"), body);
		Multipart parts = (Multipart) mail.getContent();
		assertTrue(parts.getBodyPart(1).getFileName().startsWith("Startup"));
		String attached = parts.getBodyPart(1).getContent().toString();
		assertTrue(attached.contains("keyword : Orders loaded"), attached);
		assertTrue(attached.contains("java.lang.IllegalStateException: boom"), attached);
		// A run writes exactly one Startup*.txt result file.
		File[] results = startupDir.listFiles((d, name) -> name.startsWith("Startup") && name.endsWith(".txt"));
		assertEquals(1, results.length);
		assertEquals("done", status());
	}

	@Test
	void applicationWithoutItsKeywordFailsTheRunAfterTheTimeout() throws Exception {
		run(descriptionConfig("Never logged", 6));
		MimeMessage mail = awaitMail();
		assertTrue(mail.getSubject().startsWith("Application Failed for Aldavio"), mail.getSubject());
		String body = text(mail);
		assertTrue(body.contains("Possible Reason : Market Data Time out , Wait Time : 6 Sec"), body);
		assertFalse(body.contains("started successfully"), body);
		// On failure the attached file is the startupApp log rather than a Startup result.
		assertTrue(((Multipart) mail.getContent()).getBodyPart(1).getFileName().startsWith("startupApp"));
		assertEquals("done", status());
	}

	@Test
	void applicationThatCannotBeLaunchedFailsTheRunAtOnce() throws Exception {
		Config config = ConfigHelper.getConfig(new File(descriptionConfig("Market Data is UP", 30)));
		config.getChildById("OrderServer").getChild("Batch Script Name").setValue("missing.sh");
		File file = new File(dir, "missing.xml");
		ConfigHelper.writeXML(config, file.getPath());
		long begin = System.currentTimeMillis();
		run(file.getPath());
		// missing.sh cannot be launched, so the run must fail well inside the 30-second timeout.
		assertTrue(System.currentTimeMillis() - begin < 20000, "the run waited for a log file");
		MimeMessage mail = awaitMail();
		assertTrue(mail.getSubject().startsWith("Application Failed for Aldavio"), mail.getSubject());
		assertTrue(text(mail).contains("missing.sh"), text(mail));
	}

	@Test
	void moveNextTimeoutCountsTheApplicationAsStarted() throws Exception {
		// The same timeout that fails the run above now counts the application as started.
		System.setProperty(SystemStartupConstants.System_Properties.moveNextTimeout.name(), "true");
		run(descriptionConfig("Never logged", 6));
		MimeMessage mail = awaitMail();
		assertTrue(mail.getSubject().startsWith("Application started successfully"), mail.getSubject());
		assertTrue(text(mail).contains("Market Data started successfully"));
	}

	@Test
	void runMarkedRunningGoesOnWhenAnsweredYes() throws Exception {
		startupDir.mkdirs();
		// A status of "running" makes the run ask on the console. The "y" fed through System.in
		// lets it go on, and the original stream is restored even if the run throws.
		Files.write(new File(startupDir, "startupStatus.properties").toPath(), "startupstatus=running\n".getBytes());
		InputStream console = System.in;
		System.setIn(new ByteArrayInputStream("y\n".getBytes()));
		try {
			run(descriptionConfig("Market Data is UP", 20));
		} finally {
			System.setIn(console);
		}
		assertTrue(awaitMail().getSubject().startsWith("Application started successfully"));
		assertEquals("done", status());
	}

	private String plainConfig(String systemConfig) throws Exception {
		// The DOCTYPE names conf/startupconfig.dtd by absolute path, so the parser validates
		// against it wherever the test runs.
		String xml = "<?xml version=\"1.0\"?>\n<!DOCTYPE portwarestartup SYSTEM \""
				+ new File("conf/startupconfig.dtd").getAbsolutePath() + "\">\n<portwarestartup><appdir>" + dir
				+ "</appdir><startupprocess>" + plainApplication("a.sh", logsA, "orders", "Order Server is UP")
				+ plainApplication("b.sh", logsB, "market", "Market Data is UP") + "</startupprocess>"
				+ "<emailconfig sendmail=\"yes\"><smtphost>127.0.0.1</smtphost><smtpport>" + greenMail.getSmtp().getPort()
				+ "</smtpport><fromaddress>startup@localhost</fromaddress><client>Aldavio</client>"
				+ "<recipients>ops@localhost</recipients><subject>Application {0} for {1}</subject>"
				+ "<emaildatepattern>yyyyMMdd</emaildatepattern><attachment sendattachment=\"false\">" + startupDir
				+ "/Startup{0}.txt</attachment></emailconfig>" + systemConfig + "</portwarestartup>";
		File file = new File(dir, "startupapplication.xml");
		Files.write(file.toPath(), xml.getBytes());
		return file.getPath();
	}

	private String plainApplication(String script, File logDir, String prefix, String keyword) {
		return "<application name=\"" + TestApp.class.getName() + "\" keyword=\"" + logDir + "\" description=\"" + prefix
				+ "\"><command title=\"" + prefix + "\">" + script + "</command><logdir><path>" + logDir
				+ "</path><logfilepattern timepattern=\"yyyyMMdd\">" + prefix + "_time_</logfilepattern><startupkeyword>"
				+ keyword + "</startupkeyword></logdir></application>";
	}

	@Test
	void plainConfigIsValidatedAgainstItsDtd() throws Exception {
		System.setProperty(SystemStartupConstants.System_Properties.useStartupConfigDescription.name(), "false");
		String valid = plainConfig("<systemconfig><nextappwaittime>20</nextappwaittime><startupapplogfile>" + startupDir
				+ "/startupApp{0}.log</startupapplogfile><fixport>" + TestApp.freePort() + "</fixport></systemconfig>");
		run(valid);
		MimeMessage mail = awaitMail();
		assertEquals("Application started successfully for Aldavio", mail.getSubject());
		assertTrue(text(mail).contains("market started successfully"));

		// A systemconfig holding only startupapplogfile fails the DTD. Reading it must raise
		// JDOMParseException.
		String invalid = plainConfig("<systemconfig><startupapplogfile>x</startupapplogfile></systemconfig>");
		assertThrows(JDOMParseException.class, () -> new StartupConfigReader().getStartupConfiguration(invalid));
	}

	@Test
	void filesOlderThanTheirDaysToLiveArePurged() throws Exception {
		startupDir.mkdirs();
		File old = new File(startupDir, "startupApp20200101000000.log");
		File recent = new File(startupDir, "startupApp20261201000000.log");
		Files.write(old.toPath(), "old".getBytes());
		Files.write(recent.toPath(), "recent".getBytes());
		// Modified 15 and 13 days ago, on either side of the 14 days to live the shipped sample
		// gives.
		old.setLastModified(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
		recent.setLastModified(System.currentTimeMillis() - 13L * 24 * 3600 * 1000);
		StartupData data = new StartupAppConfigDescriptionReader().getStartupConfiguration(descriptionConfig("UP", 20));
		// The constructor alone is enough for the purge, which is checked right after.
		new StartupApplication(data);
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}
