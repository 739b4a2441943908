/*
 * Gathers startup settings: the configuration file path, resolved from system properties once when
 * the class is loaded, and enums whose constants carry display labels. Each label enum keeps its
 * text in a field and returns it from toString, so printing a constant gives the label while
 * name() and valueOf still use the identifier. The enums group labels by area: email, database,
 * FIX, application server, applications and startup.
 */
package com.aldavio.pluggin.startup.data;

public class SystemStartupConstants {


	/**
	 * Default path is ALDAVIO_HOME, trimmed, or "\Portware" when unset, plus
	 * "\conf\systemstartup.xml" with Windows separators. For example, ALDAVIO_HOME " D:\pw "
	 * gives "D:\pw\conf\systemstartup.xml".
	 */
	private static String xmlFileDefName = System.getProperty("ALDAVIO_HOME",
			"\\Aldavio").trim()
			+ "\\conf\\systemstartup.xml";

	/**
	 * When the xmlFile system property is set, its value is taken as the whole path, used as given
	 * with no conf suffix added; otherwise the default above applies. Both values are read once at
	 * class initialization, so properties set later are not seen here.
	 */
	public static String xmlFileName = System.getProperty(
			System_Properties.xmlFile.name(), xmlFileDefName);

	/**
	 * Falls back to a single newline only when the line.separator property is absent.
	 */
	public static final String LINE_SEPARATOR = System.getProperty(
			"line.separator", "\n");

	public static final String JBOSS_NAME = "jboss-modules.jar";

	/**
	 * Constant names double as system property keys; xmlFile.name() gives the key "xmlFile" read
	 * for xmlFileName.
	 */
	public static enum System_Properties {
		mailOnStartupCrash, xmlFile, moveNextTimeout, fixConnectionName, logWatchInterval, validatexml, useStartupConfigDescription, flatFileMonitorInterval
	}

	/**
	 * Labels differ from identifiers: Application_Server prints as "Application Server Config",
	 * and System_config as "System Config".
	 */
	public static enum Category {
		Email_Config("Email Config"), Database_Config("Database Config"), Fix_Config(
				"Fix Config"), System_config("System Config"), Log_details(
						"Log Details"), General("General"), Application_Server(
								"Application Server Config");

		private String category;

		Category(String value) {
			category = value;
		}

		@Override
		public String toString() {
			return category;
		}
	}

	/**
	 * Labels are mixed case with spaces, e.g. KEYWORD prints as "KeyWord", so finding a constant
	 * by its label needs a scan of values(), not valueOf.
	 */
	public static enum ApplicationConfigDescriptionKeys {

		NAME("Name"),
		KEYWORD("KeyWord"), 
		DESCRIPTION("Description"), 
		APPLICATION_DIRECTORY("Application Directory"), 
		APPLICATION_TITLE("Application Title"), 
		BATCH_SCRIPT_NAME("Batch Script Name"), 
		LOG_DIRECTORY_PATH("Log Directory Path"), 
		LOG_FILE_PATTERN("Log File Pattern"),
		TIME_PATTERN("Time Pattern"), 
		STARTUP_KEYWORD("Startup Keyword"), 
		SEARCH_EXCEPTIONS("Search Exceptions"), 
		SEARCH_KEYWORDS("Search Keywords"),
		;

		private String key;

		ApplicationConfigDescriptionKeys(String value) {
			key = value;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	public static enum DBConfigDescriptionKeys {

		DB_HOST("DB Host"), SID("SID"), PORT_NO("Port No"), USER_NAME("DB User Name"), PASSWORD("DB Password"), ;

		private String key;

		DBConfigDescriptionKeys(String value) {
			key = value;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	public static enum EmailConfigDescriptionKeys {

		SEND_MAIL("Send Mail"), CLIENT_NAME("Client Name"), SMTP_HOST(
				"Smtp Host"), SMTP_PORT("Smtp port"), SMTP_USER("Smtp User"), SMTP_PASSWORD(
						"Smtp Password"), FROM_ADDRESS("From Address"), Recipients(
								"Recipients"), SUBJECT("Subject"), SEND_RESULT_AS_ATTATCHMENT(
										"Send Result as Attatchment"), ATTATCHMENT_FILE(
												"Attatchment File"), EMAIL_DATE_PATTERN(
														"Email date pattern"),

		;

		private String key;

		EmailConfigDescriptionKeys(String value) {
			key = value;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	public static enum FIXConfigDescriptionKeys {

		SHOW_FIX_ENGINE_STATUS("Show Fix Engine Status"), FIX_HOST("Fix Host"), FIX_PORT(
				"Fix Port"),

		;

		private String key;

		FIXConfigDescriptionKeys(String value) {
			key = value;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	public static enum AppServerConfigDescriptionKeys {

		/**
		 * The principal and credentials labels match the standard JNDI environment property names,
		 * while USERS_NOT_TO_VALIDATE carries a plain display label instead.
		 */
		NAMING_PROVIDER_HOST("java.naming.provider.host"), NAMING_PROVIDER_PORT(
				"java.naming.provider.port"), NAMING_PROVIDER_SECURITY_PRINCIPLE(
						"java.naming.security.principal"), JAVA_NAMING_SECURITY_CREDENTIALS(
								"java.naming.security.credentials"), USERS_NOT_TO_VALIDATE(
										"Users Exclusion List"),;

		private String key;

		AppServerConfigDescriptionKeys(String value) {
			key = value;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	public static enum StartupConfigDescriptionKeys {

 

		/**
		 * Constants after KILL_APPLICATION follow the same pattern; the list may end with a
		 * trailing comma before the semicolon, as LOG_DAYS_TO_LIVE does.
		 */
		STARTUP_APP_LIST("Startup Applications"), STARTUPAPP("Startup App"), ROOT(
				"Aldavio Root"), APPCONFIG("App Config"), ENABLE_DEBUG_LEVEL(
						"Enable Debug Level"), TIME_OUT_INTERVAL(
								"Time out Interval"), LOG_SCAN_PERIOD(
										"Log Scan Period"), NO_OF_LOGLINES(
												"No of Log Lines"), START_UP_LOG_FILE_LOCATION(
														"Start up log file location"), POP_UP_STARTUP_STATUS(
																"Pop up Startup Status"), KILL_APPLICATION(
																		"Kill Applications"),  
																		
																		FLAT_FILE_MONITOR_TIME_OUT("Flat File Monitoring Timeout Interval"),
																		LOG_DAYS_TO_LIVE("Log Days To Live"),
																		
																		;

		private String key;

		StartupConfigDescriptionKeys(String value) {
			key = value;
		}

		@Override
		public String toString() {
			return key;
		}
	}

}
