/*
 * Reads a startup XML file through ConfigHelper and turns its settings into one StartupData
 * object. getStartupConfiguration reads email, FIX, database, system and application-server values
 * one child key at a time and builds a nested config object for each group. It then hands the
 * loaded Config and the startup ConfigDescription to getApplicationData. That helper finds the
 * multi-instance application entries the description declares, keeps those whose id appears in the
 * configured application list, and turns each one into an ApplicationData in list order. The main
 * method runs the whole read against the default file name and prints the applications.
 */
package com.aldavio.pluggin.startup;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.mail.SmtpInfo;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupAppConfigDescription;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields, so every call reloads and reparses the file; nothing is cached between calls.
 */
public class StartupAppConfigDescriptionReader implements IStartupConfigReader {

	/**
	 * Values are read in a fixed order: email, FIX, database, system, app server, then
	 * applications. The user list is the only child in this method that is checked for null before
	 * use.
	 */
	@Override
	public StartupData getStartupConfiguration(String xmlFile) throws Exception {
		
		
		// The path is wrapped in a File as given, so a relative name resolves against the process
		// working directory.
		Config startupConfig = ConfigHelper.getConfig(new File(xmlFile));
		// The description is not used for the single values below; it is needed only later, to
		// tell getApplicationData which entries are multi-instance.
		ConfigDescription configDescription = new StartupAppConfigDescription().getStartupConfigDescription();
		// Email configuration
		String smtpHost = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SMTP_HOST.toString()).getStringValue();
		int port = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SMTP_PORT.toString()).getIntValue();
		String user = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SMTP_USER.toString()).getStringValue();
		String password = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SMTP_PASSWORD.toString()).getObfuscatedString();
		String fromAddress = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.FROM_ADDRESS.toString()).getStringValue();
		String[] recipients = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.Recipients.toString()).getStringValue().split(",");
		String subject =  startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SUBJECT.toString()).getStringValue();
		boolean sendMail = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SEND_MAIL.toString()).getBooleanValue();
		boolean sendAttachment = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.SEND_RESULT_AS_ATTATCHMENT.toString()).getBooleanValue();
		String clientName = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.CLIENT_NAME.toString()).getStringValue();
		String emailDatePattern = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.EMAIL_DATE_PATTERN.toString()).getStringValue();
		String attachmentFileName = startupConfig.getChild(SystemStartupConstants.EmailConfigDescriptionKeys.ATTATCHMENT_FILE.toString()).getStringValue();
		
		// Fix Configuration
		boolean showFixEngineStatus = startupConfig.getChild(SystemStartupConstants.FIXConfigDescriptionKeys.SHOW_FIX_ENGINE_STATUS.toString()).getBooleanValue();
		String fixHost =  startupConfig.getChild(SystemStartupConstants.FIXConfigDescriptionKeys.FIX_HOST.toString()).getStringValue();
		int fixPort =    startupConfig.getChild(SystemStartupConstants.FIXConfigDescriptionKeys.FIX_PORT.toString()).getIntValue();
		
		//DB Configuration
		String dbHost    = 	startupConfig.getChild(SystemStartupConstants.DBConfigDescriptionKeys.DB_HOST.toString()).getStringValue();
		String sid       = 	startupConfig.getChild(SystemStartupConstants.DBConfigDescriptionKeys.SID.toString()).getStringValue();
		int    dbPort    = 	startupConfig.getChild(SystemStartupConstants.DBConfigDescriptionKeys.PORT_NO.toString()).getIntValue();
		String dbUsername= 	startupConfig.getChild(SystemStartupConstants.DBConfigDescriptionKeys.USER_NAME.toString()).getStringValue();
		String dbPassword = startupConfig.getChild(SystemStartupConstants.DBConfigDescriptionKeys.PASSWORD.toString()).getObfuscatedString();
		
		// Host, port, user and password are grouped into SmtpInfo first. The seventh EmailConfig
		// argument is a constant false rather than a value read from the file.
		StartupData.EmailConfig emailConfig = new StartupData.EmailConfig(new SmtpInfo(smtpHost, port, user, password), fromAddress, recipients, subject, sendMail,sendAttachment,false,clientName,emailDatePattern,attachmentFileName);
		StartupData.FixConfig fixConfig = new StartupData.FixConfig(showFixEngineStatus,fixHost, fixPort);
		StartupData.DBConfig dbConfig = new StartupData.DBConfig(dbHost,sid,dbPort,dbUsername,dbPassword);
		
		//System Configuration
		boolean enableDebugLevel = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.ENABLE_DEBUG_LEVEL.toString()).getBooleanValue();
		long nextAppWaitTime = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.TIME_OUT_INTERVAL.toString()).getLongValue();
		long logscanperiod =  startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.LOG_SCAN_PERIOD.toString()).getLongValue();
		int maxLogLineToFetch = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.NO_OF_LOGLINES.toString()).getIntValue();
		String logFile = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.START_UP_LOG_FILE_LOCATION.toString()).getStringValue();
		boolean popupStatus = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.POP_UP_STARTUP_STATUS.toString()).getBooleanValue();
		boolean canKillApplications = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.KILL_APPLICATION.toString()).getBooleanValue();
		int flatFilePollingInterval =  startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.FLAT_FILE_MONITOR_TIME_OUT.toString()).getIntValue();
		int logDaysToLive = startupConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.LOG_DAYS_TO_LIVE.toString()).getIntValue();
		
		// Argument order must match the SystemConfig constructor; both wait times are read as
		// long, while the log line count, polling interval and days to live are read as int.
		StartupData.SystemConfig systemConfigData = new StartupData.SystemConfig(enableDebugLevel,nextAppWaitTime,logscanperiod,maxLogLineToFetch ,logFile ,popupStatus ,canKillApplications ,flatFilePollingInterval,logDaysToLive);
		
		
		// Appserver configuration
		String namingHost = startupConfig.getChild(SystemStartupConstants.AppServerConfigDescriptionKeys.NAMING_PROVIDER_HOST.toString()).getStringValue();
		int namingPort = startupConfig.getChild(SystemStartupConstants.AppServerConfigDescriptionKeys.NAMING_PROVIDER_PORT.toString()).getIntValue();
		String login = startupConfig.getChild(SystemStartupConstants.AppServerConfigDescriptionKeys.NAMING_PROVIDER_SECURITY_PRINCIPLE.toString()).getStringValue();
		String passWord = startupConfig.getChild(SystemStartupConstants.AppServerConfigDescriptionKeys.JAVA_NAMING_SECURITY_CREDENTIALS.toString()).getObfuscatedString();
		
		// When this child is absent, the empty ArrayList created next is kept. Otherwise the
		// child's raw value replaces it through an unchecked cast, so a stored value that is not a
		// list of strings only fails later, where it is used.
		Config usersListConfig   = startupConfig.getChild(SystemStartupConstants.AppServerConfigDescriptionKeys.USERS_NOT_TO_VALIDATE.toString());
		List<String> users = new ArrayList<String>();
		if(usersListConfig!=null)
			users = (List) usersListConfig.getValue();
		
		StartupData.AppServerConfig appServerConfig=  new StartupData.AppServerConfig(namingHost, namingPort, login, passWord, users);
		
		// The applications are read last but passed first to StartupData, with the same loaded
		// Config and description used above.
		return new StartupData(getApplicationData(startupConfig,configDescription), emailConfig,systemConfigData,dbConfig,fixConfig,appServerConfig);
	}
	
	
	/**
	 * Returns an empty set rather than null when no application list is configured. Otherwise it
	 * returns one entry per matched instance, in the order the names are listed.
	 */
	private Set<ApplicationData> getApplicationData(Config startupAppConfig, ConfigDescription configDescription) {

		/*
		 * LinkedHashSet keeps the order of applications
		 * specified in the config.xml file. */

		Set<ApplicationData> appDataList = new LinkedHashSet<ApplicationData>();
		// A missing list child ends the read with the empty set.
		Config appListConfig = startupAppConfig.getChild(SystemStartupConstants.StartupConfigDescriptionKeys.STARTUP_APP_LIST.toString());
		if(appListConfig==null)
			return appDataList;
		Object object = appListConfig.getValue();
		// InstanceofPredicate also rejects a null value, so a list child with no value, or with a
		// single non-list value, gives the empty set too.
		if(!InstanceofPredicate.getInstance(List.class).evaluate(object))
			return appDataList;
		List<String> applicationListNames = (List<String>) object;
		List<Config> configList = new ArrayList<Config>();
		// Gathers every configured instance of the multi-instance kinds named in the description;
		// they are matched to the listed names by id below.
		Set multipleInstanceConfigs = ConfigHelper.getMultiInstanceConfigs(startupAppConfig, ConfigHelper.getMultiInstanceConfigDescriptions(configDescription)
						.keySet());
		// The outer loop runs over names, so configList follows the list order, not the instance
		// order. For example, names "web", " batch" and instances batch, web give web then batch.
		// Names are trimmed but ids are not; a name with no matching instance adds nothing, and a
		// name listed twice adds its instance twice.
		for (String appName : applicationListNames) {
			for (Config mInstance : (Set<Config>) multipleInstanceConfigs) {
				if (mInstance.getId().equals(appName.trim())) {
					configList.add(mInstance);
				}
			}
		}
		
		for (Config multipleInstance : configList) {
			
			String name = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.NAME.toString()).getStringValue();
			String appdir = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.APPLICATION_DIRECTORY.toString()).getStringValue();
			String configuredKeyWord = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.KEYWORD.toString()).getStringValue();
			// An empty keyword value gives null here rather than an empty array, so users of the
			// keywords must allow null; "java,Main" gives two entries, untrimmed.
			String[] keywords = StringUtils.isNotEmpty(configuredKeyWord)?configuredKeyWord.split(","):null; 
			// Description, script and title read as null when left empty, as the name and
			// directory above do. getValue().toString() below throws NullPointerException when the
			// child has no value.
			String description = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.DESCRIPTION.toString()).getStringValue();
			String command = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.BATCH_SCRIPT_NAME.toString()).getStringValue();
			String commandTitle = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.APPLICATION_TITLE.toString()).getStringValue();
			String logDirPath = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.LOG_DIRECTORY_PATH.toString()).getValue().toString();
			String logfilepattern = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.LOG_FILE_PATTERN.toString()).getValue().toString();
			String logTimePattern = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.TIME_PATTERN.toString()).getValue().toString();
			String startupkeyword = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.STARTUP_KEYWORD.toString()).getValue().toString();
			boolean searchExceptions = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.SEARCH_EXCEPTIONS.toString()).getBooleanValue();
			String searchKeywords = multipleInstance.getChild(SystemStartupConstants.ApplicationConfigDescriptionKeys.SEARCH_KEYWORDS.toString()).getStringValue();
			// Unlike keywords above, an empty value gives an empty list rather than null. Both
			// Collections.EMPTY_LIST and the Arrays.asList result are fixed-size, so callers
			// cannot add to them.
			List<String> logSearchKeywords = StringUtils.isEmpty(searchKeywords)?Collections.EMPTY_LIST : Arrays.asList(searchKeywords.split(","));
			
			ApplicationData appData = new ApplicationData(name, appdir, keywords, description, command,commandTitle, logDirPath, logfilepattern, logTimePattern, startupkeyword, searchExceptions, logSearchKeywords);
            // If an equal ApplicationData is already present, add leaves the set and its existing
            // order unchanged.
            appDataList.add(appData);
		}

		return appDataList;

	}
	
	
	/**
	 * Reads the file named by SystemStartupConstants.xmlFileName and prints the application set
	 * through its toString; any read error propagates out of main.
	 */
	public static void main(String[] args) throws Exception {
		StartupData data = new StartupAppConfigDescriptionReader().getStartupConfiguration(SystemStartupConstants.xmlFileName);
		System.out.println(data.getApplications());

	}
	
}
