package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.aldavio.library.mail.SmtpInfo;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 
 * The class is responsible for reading the XML containing the details of applications
 * that need to be started, it parses the XML and retreives the details of the applications
 * that need to be started
 * 
 */
public class StartupConfigReader implements IStartupConfigReader {
	

	/**
	 * Constant names are used through name() as the exact, case-sensitive XML element and
	 * attribute names, so renaming a constant changes which tag is read.
	 */
	public enum XML_TAGS {
		portwarestartup,
		root,
		appdir,
		startupprocess,
		application,
		name,
		keyword,
		description,
		command,
		title,
		logdir,
		path,
		logfilepattern,
		timepattern,
		startupkeyword,
		searchExceptions,
		searchkeywords,
		emailconfig,
		client,
		usessl,
		sendmail,
		smtphost,
		smtpport,
		smtpuser,
		smtppassword,
		fromaddress,
		subject,
		recipients,
		emaildatepattern,
		attachment,
		sendattachment,
		systemconfig,
		debug,
		nextappwaittime,
		logscanperiod,
		maxloglinestofetch,
		startupapplogfile,
		fixhost,
		fixport
	}
	/**
	 * Reads a XML file which describes the applications that need to be started.
	 * It parses the Xml and generates Set<ApplicationData>
	 * 
	 * @param xmlFileName 
	 * 
	 * Sample XML
	 * <B>
	 * <?xml version="1.0" encoding="UTF-8"?>
	 * <portwarestartup>
	 *      <root>
	 *         <appdir>e:/indigo/dev/startup</appdir>
	 *           <startupprocess>
	  				 <application name="FIXClient" keyword="FIXClient.exe"
						description="Marketet With IB">
						<appdir>e:/pts/perpetual/momCTP/Application/bin</appdir>
						<command title="Start FICCClient">c:\Starters\FIXClient.BAT
						</command>
						<logdir>
							<path>e:/pts/perpetual/futuresOrderEntry/logs</path>
							<logfilepattern timepattern="yyyyMMdd_HHmmss">momCTP*.log
							</logfilepattern>
							<startupkeyword>FIXClient is running</startupkeyword>
							<searchExceptions>false</searchExceptions>
							<searchkeywords>FuturesOrdeEntry is UP AND
								RUNNING
							</searchkeywords>
						</logdir>
					</application>
					<application name="IBApp" keyword=""
						description="Marketet Data App">
						<command title="Start IBApplication">c:\Starters\HKG01C.BAT
						</command>
						<logdir>
							<path>e:/pts/perpetual/IbAppOrderEntry/logs</path>
							<logfilepattern timepattern="yyyyMMdd_HHmmss">IB00*.log
							</logfilepattern>
							<startupkeyword>International Exchange is UP AND RUNNING</startupkeyword>
							<searchExceptions>false</searchExceptions>
							<searchkeywords>Contracts loaded</searchkeywords>
						</logdir>
					</application>
				</startupprocess>
				
				<emailconfig sendmail="yes">
					
					<smtphost>mail.example</smtphost>
					<smtpport>25</smtpport>
					<smtpuser>mailer@mail.example</smtpuser>
					<smtppassword>SMTP_PASSWORD</smtppassword>
					<fromaddress>mailer@mail.example</fromaddress>
					<client>Application Connector</client>
					<recipients>recipient@mail.example</recipients>
					<subject>Application Start Monitor </subject>
					<emaildatepattern>MM/dd/yyyy hh:mm aaa</emaildatepattern>
					<attachment sendattachment="false">results</attachment>
					<usessl>false</usessl>
				</emailconfig>
				<systemconfig>
					<debug>false</debug>
					<!-- time to wait in seconds before stating next application -->
					<nextappwaittime>60</nextappwaittime>
					<logscanperiod>5000</logscanperiod>
					<!-- max number of log lines to be copied into a file -->
					<maxloglinestofetch>500</maxloglinestofetch>
					<startupapplogfile>positions</startupapplogfile>
					<fixhost>fixhost.example</fixhost>
					<fixport>35585</fixport>
				</systemconfig>
			</root>
	 *</portwarestartup>
	 *</b>
	 *
	 * @return the parsed startup data
	 * 
	 *
	 */
	public StartupData  getStartupConfiguration(String xmlFileName) throws Exception {
		SAXBuilder builder = new SAXBuilder();

		// Validation is on unless the property is set to something other than true, on or yes.
		boolean shouldValidateXml = BooleanUtils.toBoolean(System.getProperty(SystemStartupConstants.System_Properties.validatexml.name(), "true"));
		builder.setValidation(shouldValidateXml);
				
		Document doc = builder.build(new File(xmlFileName));
		
		if (doc == null)
		    throw new Exception ("Failed Parsing XML file : " + xmlFileName);
		
		Element rootElement = doc.getRootElement();
		
		// Default appDir
		String defaultAppDir = rootElement.getChildTextTrim(XML_TAGS.appdir.name());
		
		// emailconfig, startupprocess and systemconfig must be present. The readers dereference
		// the element they are given, so a missing one throws NullPointerException.
		StartupData.EmailConfig emailConfig = getEmailConfig(rootElement.getChild(XML_TAGS.emailconfig.name()));  
		
		Set<ApplicationData> applicationData = getApplicationData(rootElement.getChild(XML_TAGS.startupprocess.name()), defaultAppDir);
		
		Element systemConfigElement = rootElement.getChild(XML_TAGS.systemconfig.name());
		StartupData.SystemConfig systemConfigData = getSystemConfigData(systemConfigElement);
		
		
		if (applicationData == null || emailConfig == null)
			throw new Exception("Failed parsing the XML, Please verify the XML file");
		
		 // Unlike the other numeric settings, fixport has no default: a missing or non-numeric
		 // value throws NumberFormatException.
		 String fixhost = systemConfigElement.getChildTextTrim(XML_TAGS.fixhost.name());
                 int fixport = Integer.valueOf(systemConfigElement.getChildTextTrim(XML_TAGS.fixport.name()));
                 StartupData.FixConfig fixConfig = new StartupData.FixConfig(true, fixhost, fixport);

                 StartupData.DBConfig dbConfig = new StartupData.DBConfig("localhost", "PTS", 1521, "indigo", "DB_PASSWORD");
              
                 StartupData aldavioStartup = new StartupData(applicationData, emailConfig, systemConfigData, dbConfig, fixConfig, null);
                 
                 Log.info(getClass().getName(), "getStartupConfiguration", aldavioStartup.toString());
                 
                 return aldavioStartup;
	}
	
	
	
	
	/**
	 * 
	 * @param emailConfigElem
	 * @return
	 */
	private StartupData.EmailConfig getEmailConfig(Element emailConfigElem)  {
		
		String smtpHost = emailConfigElem.getChildTextTrim(XML_TAGS.smtphost.name());
		String clientName = emailConfigElem.getChildTextTrim(XML_TAGS.client.name());
		// A missing or non-numeric port becomes 0.
		int smtpPort = NumberUtils.toInt(emailConfigElem.getChildTextTrim(XML_TAGS.smtpport.name()));
		String smtpUser = emailConfigElem.getChildTextTrim(XML_TAGS.smtpuser.name());
		String smtpPassword = emailConfigElem.getChildTextTrim(XML_TAGS.smtppassword.name());
		String fromaddress  = emailConfigElem.getChildTextTrim(XML_TAGS.fromaddress.name());
		
		// Recipients are split on commas without trimming, so "a@x, b@y" yields " b@y" with a
		// leading space. A missing element throws.
		String[] recipients = emailConfigElem.getChildTextTrim(XML_TAGS.recipients.name()).split(",");
		
		String emailDatePattern = emailConfigElem.getChildTextTrim(XML_TAGS.emaildatepattern.name());
		String subject  = emailConfigElem.getChildTextTrim(XML_TAGS.subject.name());
		// The sendmail attribute is required. It accepts yes, on or true, which is why the
		// sample's sendmail="yes" enables mail.
		boolean shouldSendMail  = BooleanUtils.toBoolean(
				emailConfigElem.getAttribute(XML_TAGS.sendmail.name()).getValue());
		
		boolean usessl  = BooleanUtils.toBoolean(emailConfigElem.getChildTextTrim(XML_TAGS.usessl.name()));
		
		// whether to send attachment or not 
		boolean shouldSendAttachments = BooleanUtils.toBoolean(
				emailConfigElem.getChild(XML_TAGS.attachment.name()).getAttributeValue(XML_TAGS.sendattachment.name()));
		
		String attachmentFileName = emailConfigElem.getChildTextTrim(XML_TAGS.attachment.name());

		SmtpInfo smtpInfo = new SmtpInfo(smtpHost, smtpPort, smtpUser, smtpPassword);
		
		return new StartupData.EmailConfig(smtpInfo, fromaddress, recipients, subject, shouldSendMail, shouldSendAttachments, usessl, clientName, emailDatePattern, attachmentFileName);
	}
	
	/**
	 * 
	 * @param systemConfigElement
	 * @return
	 */
	private StartupData.SystemConfig getSystemConfigData(Element systemConfigElement) {

		// Missing or non-numeric values fall back to nextappwaittime 60 seconds, logscanperiod 500
		// and maxloglinestofetch 10. debug is false unless set to true, on or yes.
		boolean debug = BooleanUtils.toBoolean(
				systemConfigElement.getChildTextTrim(XML_TAGS.debug.name()));

		// get next app wait time
		long nextAppWaitTime = NumberUtils.toLong(systemConfigElement.getChildTextTrim(XML_TAGS.nextappwaittime.name()), 60);

		// get log scan period
		long logScanPeriod = NumberUtils.toLong(systemConfigElement.getChildTextTrim(XML_TAGS.logscanperiod.name()), 500);

		// get max number of log lines to fetch
		int maxLogLinesToFetch = NumberUtils.toInt(systemConfigElement.getChildTextTrim(XML_TAGS.maxloglinestofetch.name()),10);
		
		// get the name of the log file
		String logDir =  systemConfigElement.getChildTextTrim(XML_TAGS.startupapplogfile.name());
		
		return new StartupData.SystemConfig(debug, nextAppWaitTime, logScanPeriod, maxLogLinesToFetch, logDir, true, true, 0);
	}
	
	/**
	 * 
	 * @param aldavioStartupElem
	 * @param defaultAppDir
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Set<ApplicationData> getApplicationData(Element aldavioStartupElem, String defaultAppDir) {
		// Every child of startupprocess is read as an application whatever its tag name. The
		// LinkedHashSet keeps document order.
		List <Element>applicationList =  aldavioStartupElem.getChildren();
		Iterator<Element> iter = applicationList.iterator();
		Set<ApplicationData> appDataSet = new LinkedHashSet<ApplicationData>();
		
		while (iter.hasNext()) {
				Element applicationElem = iter.next();
				String appName = applicationElem.getAttributeValue(XML_TAGS.name.name());
				String keyWord = applicationElem.getAttributeValue(XML_TAGS.keyword.name());
				String description = applicationElem.getAttributeValue(XML_TAGS.description.name());
				// An application without its own appdir uses the root appdir.
				String appDir = applicationElem.getChildTextTrim(XML_TAGS.appdir.name());
				// command, logdir and logfilepattern are required; a missing one makes getChild
				// return null and the following calls throw.
				Element commandElem = applicationElem.getChild(XML_TAGS.command.name());
				String command = applicationElem.getChildTextTrim(XML_TAGS.command.name());
				String commandTitle = commandElem.getAttributeValue(XML_TAGS.title.name());
				Element logDirElem = applicationElem.getChild(XML_TAGS.logdir.name());
				String logDirPath = logDirElem.getChildTextTrim(XML_TAGS.path.name());
				String logfilepattern = logDirElem.getChildTextTrim(XML_TAGS.logfilepattern.name()); 
				String logTimePattern = logDirElem.getChild(XML_TAGS.logfilepattern.name()).getAttributeValue(XML_TAGS.timepattern.name());
				// startupkeyword and searchkeywords use getChildText, so surrounding whitespace is
				// kept. A keyword written across lines, as in the sample, includes the line break
				// and indentation.
				String logStartupKeyWord = logDirElem.getChildText(XML_TAGS.startupkeyword.name());
				// Boolean.valueOf accepts only "true" in any case, so "yes" here gives false,
				// unlike the settings read with BooleanUtils.
				boolean searchExceptions = Boolean.valueOf(logDirElem.getChildText(XML_TAGS.searchExceptions.name()));
				String[] searchKeyWords = null; 
				String logSearchKeyWords = logDirElem.getChildText(XML_TAGS.searchkeywords.name());
				
				// Search keywords are comma separated; a missing element gives an empty list,
				// never null.
				if (logSearchKeyWords != null) 
					searchKeyWords = logSearchKeyWords.split(",");
				
				appDataSet.add(new ApplicationData(appName, 
													(appDir == null) ? defaultAppDir : appDir, 
													 (keyWord != null) ? keyWord.split(","): new String[0], description, 
													       command, commandTitle, logDirPath, logfilepattern, 
													       logTimePattern, logStartupKeyWord, searchExceptions, 
													       (searchKeyWords == null) ? Collections.EMPTY_LIST : Arrays.asList(searchKeyWords)));
		}
		
		return appDataSet;
	}
		
	/**
	 * Reads conf/startupapplication.xml relative to the working directory and prints the parsed
	 * configuration.
	 */
	public static void main(String[] args) throws Exception {
			StartupConfigReader configReader = new StartupConfigReader();
			System.out.println(configReader.getStartupConfiguration("conf/startupapplication.xml"));
	}
}
