/*
 * Loads the shipped conf/systemstartup.xml, edits a few children, writes it to the temp folder and
 * reads it back with StartupAppConfigDescriptionReader. It then checks each section of the
 * resulting StartupData. Values not edited here come from the shipped file, so the expected hosts,
 * ports and names follow it.
 */
package com.aldavio.pluggin.startup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupAppConfigDescriptionReaderTest {

	@TempDir
	File dir;

	@Test
	void configFileBecomesStartupData() throws Exception {
		Config config = ConfigHelper.getConfig(new File("conf/systemstartup.xml"));
		// the list, not the file, gives the order
		config.getChild("Startup Applications").setValue(new ArrayList<String>(Arrays.asList("MarketData", " OrderServer")));
		config.getChild("Users Exclusion List").setValue(new ArrayList<String>(Arrays.asList("batch")));
		// An emptied Description must come back as null, not as an empty string.
		config.getChildById("MarketData").getChild("Description").setValue(null);
		File file = new File(dir, "startup.xml");
		ConfigHelper.writeXML(config, file.getPath());

		StartupData data = new StartupAppConfigDescriptionReader().getStartupConfiguration(file.getPath());

		StartupData.EmailConfig email = data.getEmailConfig();
		assertEquals("localhost", email.getSmtpInfo().getHost());
		assertEquals(3025, email.getSmtpInfo().getPort());
		assertNull(email.getSmtpInfo().getUser());
		assertArrayEquals(new String[] { "ops@localhost" }, email.getRecipients());
		assertTrue(email.isSendMail());
		assertTrue(email.isSendAttachment());
		assertEquals("Application {0} for {1} at {2}", email.getSubject());
		StartupData.SystemConfig system = data.getSystemConfigData();
		assertEquals(60, system.getNextAppWaitTime());
		assertEquals(1000, system.getLogscanperiod());
		assertTrue(system.isKillApplication());
		assertFalse(system.isPopupStartupStatus());
		assertEquals(120, system.getFlatFileMonitorTimeoutInterval());
		assertEquals(14, system.getLogDaysToLive());
		assertEquals(35585, data.getFixConfig().getPort());
		assertFalse(data.getFixConfig().isShowFixEngineStatus());
		assertEquals("PTS", data.getDbConfig().getSid());
		assertEquals(1521, data.getDbConfig().getPort());
		assertEquals("indigo", data.getDbConfig().getPassword());
		// getPassword returns the password, but the DB config's text form must not print it.
		assertFalse(data.getDbConfig().toString().contains("password"), data.getDbConfig().toString());
		assertEquals("admin", data.getAppServerConfig().getPassword());
		assertEquals(Arrays.asList("batch"), data.getAppServerConfig().getUsersList());

		Iterator<ApplicationData> apps = data.getApplications().iterator();
		ApplicationData market = apps.next();
		ApplicationData orders = apps.next();
		// Exactly two applications, in the order of the list.
		assertFalse(apps.hasNext());
		assertEquals("com.example.MarketData", market.getName());
		assertArrayEquals(new String[] { "feed" }, market.getKeywords());
		assertTrue(market.getLogSearchKeywords().isEmpty());
		assertEquals("marketdata.sh", market.getCommand());
		assertNull(market.getDescription());
		assertEquals("Order Server is UP", orders.getStartupkeyword());
		// A missing KeyWord gives null, while missing search keywords give an empty list, as
		// market shows.
		assertNull(orders.getKeywords());
		assertEquals(Arrays.asList("Orders loaded"), orders.getLogSearchKeywords());
		assertTrue(orders.isSearchExceptions());
	}
}
