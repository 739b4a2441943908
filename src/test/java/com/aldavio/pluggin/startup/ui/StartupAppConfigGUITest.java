/*
 * Exercises the startup configuration editor over conf/systemstartup.xml. Each test reads that
 * file, derives its description and builds a StartupAppConfigGUI over both, closing the GUI
 * afterwards. addDeleteAndSave goes through the ConfigEventController singleton: it adds an
 * instance, expects saving to fail on its missing required values, deletes it, then saves and
 * compares an XML round trip. launchShowsTheConfig runs only with a display and looks for the
 * editor's window by its title.
 */
package com.aldavio.pluggin.startup.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.Util;
import com.aldavio.pluggin.startup.data.StartupAppConfigDescription;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor behind its licence check, as its main builds it.
 */
class StartupAppConfigGUITest {

	@TempDir
	File dir;

	private Config config;
	private ConfigDescription description;
	private StartupAppConfigGUI gui;

	@BeforeEach
	void setUp() throws Exception {
		// A relative path resolves against the working directory, so the tests must run from the
		// project root.
		config = ConfigHelper.getConfig(new File("conf/systemstartup.xml"));
		description = new StartupAppConfigDescription(config).getStartupConfigDescription();
		gui = new StartupAppConfigGUI(description, config, false);
	}

	@AfterEach
	void tearDown() {
		// Closed after each test so no editor from one test lingers into the next.
		gui.close();
	}

	/**
	 * Turns the save callback into a future: success completes it with the Config passed back, and
	 * failure completes it exceptionally with the given throwable.
	 */
	private CompletableFuture<Object> save() {
		final CompletableFuture<Object> outcome = new CompletableFuture<Object>();
		ConfigEventController.getInstance().saveConfig(config, description, new Util.AbstractStatusListener() {
			public void succeeded(Object result) {
				outcome.complete(result);
			}

			public void failed(Object message, Throwable e) {
				outcome.completeExceptionally(e);
			}
		});
		return outcome;
	}

	@Test
	void addDeleteAndSave() throws Exception {
		ConfigDescription appDescription = description.getChild("App Config");
		// The test expects the new instance to land in the tree under id Gateway, keyed by its
		// description and holding one child per described field.
		ConfigEventController.getInstance().addConfig("Gateway", config, appDescription, false);
		Config gateway = config.getChildById("Gateway");
		assertNotNull(gateway);
		assertEquals("App Config", gateway.getKey());
		assertEquals(appDescription.getChildCount(), gateway.getChildren().size());

		// The fresh instance has no values for its required Name and Startup Keyword fields, so
		// saving must fail with a message naming each field by instance path.
		Exception missing = assertThrows(save());
		assertTrue(missing.getMessage().contains("Gateway/Name"), missing.getMessage());
		assertTrue(missing.getMessage().contains("Gateway/Startup Keyword"), missing.getMessage());

		ConfigEventController.getInstance().deleteConfig(gateway, false, null);
		assertNull(config.getChildById("Gateway"));

		config.getChild("DB Password").setValue(ConfigHelper.encrypt("secret"));
		Config saved = (Config) save().get(1, TimeUnit.SECONDS);
		File file = new File(dir, "saved.xml");
		ConfigHelper.writeXML(saved, file.getPath());
		Config read = ConfigHelper.getConfig(file);
		// Equal XML text shows that writing and rereading the saved config loses nothing.
		assertEquals(ConfigHelper.getXmlString(config), ConfigHelper.getXmlString(read));
		assertEquals("secret", read.getChild("DB Password").getObfuscatedString());
	}

	/**
	 * Waits up to one second for the future to fail and returns the cause, which is the exception
	 * given to failed().
	 */
	private static Exception assertThrows(CompletableFuture<Object> outcome) {
		return (Exception) org.junit.jupiter.api.Assertions
				.assertThrows(java.util.concurrent.ExecutionException.class, () -> outcome.get(1, TimeUnit.SECONDS)).getCause();
	}

	@Test
	void launchShowsTheConfig() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		gui.launchConfigGUI();
		Frame shown = null;
		// The window may appear after launch returns, so the test polls every 100 ms, up to 50
		// times (about five seconds), for a visible frame with the editor's title.
		for (int i = 0; i < 50 && shown == null; i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames()) {
				if (frame.isVisible() && "System Startup Configuration".equals(frame.getTitle())) {
					shown = frame;
				}
			}
		}
		assertNotNull(shown);
		shown.dispose();
	}
}
