/*
 * Helpers for a startup tool that send mail, report FIX engine session state, show Swing status
 * windows, and start or kill configured applications. Killing always passes through
 * validateKillApplication first. It requires the kill flag in config, checks for connected users
 * over JMX when the process named by JBOSS_NAME is running, and then polls the database until a
 * flat file's length matches its stored pointer. killApplications kills in reverse iteration order
 * and gathers every failure into one exception. Starting builds a platform-specific command line
 * and launches it with Runtime.exec in the application directory.
 */
package com.aldavio.util;

import com.indigo.utils.Log;
import com.indigo.utils.Util;
import com.javtech.appia.javatoolkit.middleware.Logger;
import com.javtech.appia.javatoolkit.middleware.MiddlewareInterface;
import com.javtech.appia.javatoolkit.middleware.MiddlewareInterfaceFactory;
import com.javtech.appia.javatoolkit.middleware.SessionInfo;
import com.aldavio.library.mail.Mailer;
import com.aldavio.library.mail.Message;
import com.aldavio.library.mail.SmtpInfo;
import com.aldavio.library.mail.SmtpMailer;
import com.aldavio.library.mail.SmtpSslMailer;
import com.aldavio.library.util.Pollable;
import com.aldavio.library.util.Poller;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.StringUtils;
import com.aldavio.pluggin.stacktrace.JVMUtils;
import com.aldavio.pluggin.startup.StartupApplication;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;
import com.aldavio.pluggin.startup.ui.Notepad;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.management.TopicControl;

public class SystemStartupUtils {
	/**
	 * Created lazily by getInstance; the two startApplication overloads are the only instance
	 * methods.
	 */
	private static SystemStartupUtils instance;
	private static final String CLASS_NAME = SystemStartupUtils.class.getName();
	private static final String JMX_PREFIX = "service:jmx:remoting-jmx://";
	private static final String JMX_SUFFIX = ":9999";
	/**
	 * The durable subscriptions of this topic are read as the list of connected users.
	 */
	private static final String TOPIC_NAME = "serverPublishTopic";

	private SystemStartupUtils() {
	}

	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static SystemStartupUtils getInstance() {
		if (instance == null) {
			instance = new SystemStartupUtils();
		}
		return instance;
	}

	/**
	 * Picks the SSL mailer or the plain SMTP mailer from useSSL and logs the message text before
	 * sending; any exception from the mailer reaches the caller.
	 */
	public static void mail(String subject, String body, String fromAddress, String[] recipients, File[] attachments, boolean useSSL,
	        SmtpInfo smtpInfo) throws Exception {
		// create the message
		Message message = new Message(fromAddress, recipients, subject, body, attachments);
		// use SSL version if requested
		Mailer mailer = null;
		if (useSSL) {
			mailer = new SmtpSslMailer(smtpInfo);
		} else {
			mailer = new SmtpMailer(smtpInfo);
		}
		// mail the message
		Log.notice(StartupApplication.class.getName(), "mail", message.toString());
		mailer.mail(message);
	}

	public static String getFixEngineConnectionStatus(SessionInfo sessionInfo) {
		// Maps connect states 0 to 5 to labels; any other value falls through to "Status Unknown".
		switch (sessionInfo.getConnectState()) {
		case 0:
			return "Disconnected";
		case 1:
			return "Socket Connection";
		case 2:
			return "Send Logon Connection";
		case 3:
			return "Received Logon Connection";
		case 4:
			return "UP";
		case 5:
			return "Disabled";
		}
		return "Status Unknown";
	}

	/**
	 * The Notepad is built on the event dispatch thread, so this method returns before the window
	 * appears.
	 */
	public static void popupNotePad(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Log.notice(this.getClass().getName(), "handleSuccess", "Poping Up Notepad");
				Notepad notepad = new Notepad(message);
				notepad.showinFrame(true);
			}
		});

	}

	public static void popupStatusDialog(final String statusMessage) {
		// Off the event dispatch thread, the method queues a call to itself and returns; the
		// queued call passes this check and builds the window.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					popupStatusDialog(statusMessage);
				}
			});
			return;
		}
		Log.info(SystemStartupUtils.class.getName(), "popupStatusDialog", "Popping up Status Dialog");
		JTextArea textArea = new JTextArea(statusMessage, 30, 70);
		textArea.setLineWrap(true);
		textArea.setTabSize(2);

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize(); // screen dimensions

		JFrame frame = new JFrame("Startup Status");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		// Closing this window exits the whole JVM, not just the dialog.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();

		int w = frame.getSize().width; // frame dimensions
		int h = frame.getSize().height;
		// For a 1920x1080 screen and an 800x600 packed frame, x = (1920-800)/2 = 560 and y =
		// (1080-600)/2 = 240.
		int x = (dim.width - w) / 2; // PLACING FRAME IN THE CENTER
		int y = (dim.height - h) / 2;

		frame.setLocation(x, y); // move frame to center of screen
		frame.setVisible(true);
	}

	public static String getFixEngineSequenceInfo(StartupData startupData) {
		int port = startupData.getFixConfig().getPort();
		String host = startupData.getFixConfig().getFixHost();
		// The connection name comes from a system property and falls back to the default given
		// here.
		String connectionName = System.getProperty(SystemStartupConstants.System_Properties.fixConnectionName.name(),
		        "testAldavioFixConnection");
		MiddlewareInterface appia = null;
		StringBuffer buff = new StringBuffer();
		String lineSeparator = SystemStartupConstants.LINE_SEPARATOR;
		try {
			Logger.setLogKeep(-1);
			appia = MiddlewareInterfaceFactory.getSocketMiddlewareInterface(host, port, connectionName, false);
			// The interface is closed and then opened before sessions are read; the finally block
			// closes it again whether or not reading succeeded.
			appia.close();
			appia.open();
			SessionInfo[] sessionInfos = appia.getAllSessionInfo();
			buff.append("Fix Engine Status" + lineSeparator);
			int i = 1;
			// Sessions are numbered from 1, and each one adds six lines: description, both firm
			// ids, both sequence numbers and the connection state label.
			for (SessionInfo si : sessionInfos) {
				buff.append(i + ")" + "Description : " + si.getDescription() + lineSeparator);
				buff.append("  Local Firm Id  : " + si.getLocalFirmID() + lineSeparator);
				buff.append("  Remote Firm ID : " + si.getRemoteFirmID() + lineSeparator);
				buff.append("  In Msg Seq Number : " + si.getInMsgSeqNum() + lineSeparator);
				buff.append("  Out Msg Seq Number : " + si.getOutMsgSeqNum() + lineSeparator);
				buff.append("  Connection Status : " + getFixEngineConnectionStatus(si) + lineSeparator);
				i++;
			}

		} catch (Exception e) {
			Log.logException(5, e);
			// On any failure the method returns null instead of partial text, so callers must
			// handle null.
			return null;
		} finally {
			if (appia != null) {
				appia.close();
			}
			appia = null;
		}
		return buff.toString();
	}

	public static void killApplications(Set<ApplicationData> runningApplications, StartupData startupData) throws Exception {
		// If validation throws, nothing is killed.
		validateKillApplication(startupData);
		// reverse the order so that the last started application is killed first
		ApplicationData[] raReverseAppData = runningApplications.toArray(new ApplicationData[runningApplications.size()]);
		CollectionUtils.reverseArray(raReverseAppData);
		runningApplications = new LinkedHashSet<ApplicationData>();
		for (ApplicationData appdata : raReverseAppData) {
			runningApplications.add(appdata);
		}
		Map<ApplicationData, Exception> failedApplications = new HashMap<ApplicationData, Exception>();
		// A failure is recorded and the loop goes on, so one process that cannot be killed does
		// not stop the others.
		for (ApplicationData appData : runningApplications) {
			try {
				killApplication(appData);
			} catch (Exception e) {
				Log.error(SystemStartupUtils.class.getName(), "killApplications", "Failed Killing Application " + appData.getName());
				failedApplications.put(appData, e);
			}
		}
		if (!failedApplications.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<ApplicationData, Exception> entry : failedApplications.entrySet()) {
				builder.append("Failed Killing, " + entry.getKey().getName() + ", Reason : " + entry.getValue().getMessage()
				        + SystemStartupConstants.LINE_SEPARATOR);
			}
			// One exception carries a line per failed application with its name and message; since
			// the map is a HashMap, the line order is not fixed.
			throw new Exception(builder.toString());
		}
	}

	public static void validateKillApplication(StartupData startupData) throws Exception {
		// A false kill flag throws before any other check runs.
		if (!startupData.getSystemConfigData().isKillApplication()) {
			throw new Exception("Failed Starting Application, System is not configured to kill a running application.");
		}
		// Users are checked only when the application server process is found, while the flat file
		// check always runs.
		if (isApplicationRunning(SystemStartupConstants.JBOSS_NAME)) {
			validateConnectedUsers(startupData);
		}
		validateFlatFileStatus(startupData);
	}

	/**
	 * This method will check if there are any users connected to aldavio in jboss application server.
	 * 
	 * @param startupData
	 * @throws Exception
	 */
	private static void validateConnectedUsers(StartupData startupData) throws Exception {
		// Any connected user not in the exclusion list blocks the kill by throwing with the list of client ids.
		List<String> usersList = getConnectedUsers(startupData.getAppServerConfig());
		// Configured users are excluded, so connected [a, b, c] with configured [b] leaves [a, c],
		// and the kill is refused.
		usersList.removeAll(startupData.getAppServerConfig().getUsersList());
		if (!usersList.isEmpty()) {
			StringBuilder buff = new StringBuilder();
			buff.append("User's  " + usersList + " connected to Aldavio. \n");
			buff.append("Startup App failed killing aldavio services since users are already connected with aldavio \n");
			throw new Exception(buff.toString());
		}
	}

	public static void killApplication(ApplicationData appData) throws Exception {
		try {

			// Non-empty keywords narrow the process lookup to name plus keywords; otherwise the
			// lookup uses the name alone.
			Long pid = StringUtils.nullOrEmpty(appData.getKeywords()) ? JVMUtils.getPid(appData.getName()) : JVMUtils.getPid(
			        appData.getName(), appData.getKeywords());
			if (pid != null) {
				// On Windows the process is killed by its command title, the same title
				// startApplication passes to "start", and the pid only decides whether to kill at
				// all.
				if (Util.isWindows()) {
					JVMUtils.killWindowsProcess(appData.getCommandTitle());
				} else {
					JVMUtils.killProcess(pid.longValue());
				}
			} else {
				// A process that is not running is logged and is not treated as an error.
				Log.notice(SystemStartupUtils.class.getName(), "killApplication", appData.getDescription() + " is not running, Not Killing");
			}
		} catch (Exception e) {
			// The error is logged and rethrown so that killApplications can record it against this
			// application.
			Log.error(SystemStartupUtils.class.getName(), "startRun", appData.getName() + " Failed Killing the process");
			throw e;
		}

	}

	/**
	 * Throws when there is no command, before anything is launched, and rethrows any launch error
	 * after logging it.
	 */
	public void startApplication(ApplicationData appData) throws Exception {
		String command = appData.getCommand();
		if (command == null) {
			throw new Exception("Failed Retreiving Startup command, application : " + appData.getName());
		}
		String appDir = appData.getAppdir();
		String runCmd = null;
		try {
			if (Util.isWindows()) {
				// On Windows the command runs through "cmd.exe /C start" with the quoted command
				// title and /MIN, so it opens minimized in a window that carries that title.
				runCmd = "cmd.exe /C start \"" + appData.getCommandTitle() + "\" /MIN " + appData.getCommand();
			} else {
				// ensure that the appdir ends with a separator
				if (FilenameUtils.indexOfLastSeparator(appDir) != appDir.length() - 1) {
					appDir += File.separator;
				}

				runCmd = appDir + command;
			}

			// A null environment makes the child inherit this process's environment, and appDir is
			// its working directory; the method does not wait for the child to finish.
			Runtime.getRuntime().exec(runCmd, null, new File(appDir));
			Log.info(this.getClass().getName(), "startApplication", "Started : " + appData.getDescription());
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "startApplication", e.getMessage());
			throw e;
		}
	}

	/**
	 * Launches the same way as the throwing overload but reports through the listener instead:
	 * failed for a missing command or a launch error, succeeded after exec.
	 */
	public void startApplication(ApplicationData appData, StatusListener statusListener) {

		String command = appData.getCommand();
		if (command == null) {
			String message = "Failed Retreiving Command";
			statusListener.failed(message, new Exception(message));
			return;
		}
		String appDir = appData.getAppdir();
		String runCmd = null;
		try {
			if (Util.isWindows()) {
				runCmd = "cmd.exe /C start \"" + appData.getCommandTitle() + "\" /MIN " + appData.getCommand();
			} else {
				// ensure that the appdir ends with a separator
				if (FilenameUtils.indexOfLastSeparator(appDir) != appDir.length() - 1) {
					appDir += File.separator;
				}

				runCmd = appDir + command;
			}

			Runtime.getRuntime().exec(runCmd, null, new File(appDir));
			// The description is joined directly to the text, so "Server" gives "ServerStarted
			// !!".
			statusListener.succeeded(appData.getDescription() + "Started !!");

		} catch (Exception e) {
			Log.error(this.getClass().getName(), "startApplication", e.getMessage());
			statusListener.failed(e.getMessage(), e);
		}
	}

	/**
	 * An application counts as running exactly when a pid is found, using keywords the same way
	 * killApplication does.
	 */
	public static boolean isApplicationRunning(ApplicationData appData) throws Exception {

		Long pid = StringUtils.nullOrEmpty(appData.getKeywords()) ? JVMUtils.getPid(appData.getName()) : JVMUtils.getPid(
		        appData.getName(), appData.getKeywords());
		return pid != null;

	}

	/**
	 * Looks up the process by name alone, with no keywords.
	 */
	public static boolean isApplicationRunning(String name) throws Exception {

		Long pid = JVMUtils.getPid(name);
		return pid != null;

	}

	/**
	 * 
	 * Validates the flat file status.
	 * 
	 */
	private static void validateFlatFileStatus(StartupData startupData) throws Exception {
		// Builds an Oracle thin URL as host:port:sid, for example
		// "jdbc:oracle:thin:@dbhost:1521:ORCL".
		String url = "jdbc:oracle:thin:@" + startupData.getDbConfig().getDbHost() + ":" + startupData.getDbConfig().getPort() + ":"
		        + startupData.getDbConfig().getSid();
		// The polling interval comes from a system property and defaults to 10.
		int pollingInterval = Integer.valueOf(System.getProperty(
		        SystemStartupConstants.System_Properties.flatFileMonitorInterval.name(), "10"));
		// The timeout is divided by the interval with integer division, so a timeout of 300 at
		// interval 10 gives 30 polls, and 305 also gives 30.
		int frequency = startupData.getSystemConfigData().getFlatFileMonitorTimeoutInterval() / pollingInterval;
		Poller poller = new Poller(new FlatFileStatusPollable(url, startupData.getDbConfig().getUserName(), startupData.getDbConfig()
		        .getPassword()), pollingInterval, frequency);
		poller.poll();

	}

	/**
	 * init opens the connection, each poll queries it, and cleanup closes it, so the connection
	 * field is the state these three calls share.
	 */
	private static class FlatFileStatusPollable implements Pollable {

		private Connection connection;
		private String dbUrl;
		private String userName;
		private String password;

		public FlatFileStatusPollable(String dbUrl, String userName, String password) {
			this.dbUrl = dbUrl;
			this.userName = userName;
			this.password = password;
		}

		public void init() throws Exception {
			connection = getConnection();
		}

		public Object poll() throws Exception {
			FlatFileData flatFileData = getFlatFileStatus();
			if (flatFileData == null) {
				Log.info(this.getClass().getName(), "poll", "No Flat File Pointer available in DB");
				// An empty table counts as a pass, the same as a matching length.
				return true;
			}
			File flatFileSqlFile = new File(flatFileData.getFileName());
			if (!flatFileSqlFile.exists()) {
				Log.info(this.getClass().getName(), "poll", "flatFileSqlFile : " + flatFileSqlFile + " doesn't exist");
				// A missing file also counts as a pass.
				return true;
			}
			Log.info(this.getClass().getName(), "poll", "Flat File : " + flatFileSqlFile.length() + ", DB File Pointer "
			        + flatFileData.getFilePointer());
			// Returns true when the file length equals the stored pointer and null otherwise; with
			// a length of 2048, a pointer of "2048" gives true and "1024" gives null, and a
			// non-numeric pointer makes Long.valueOf throw.
			return flatFileSqlFile.length() == Long.valueOf(flatFileData.getFilePointer()) ? true : null;

		}

		public void cleanup() throws Exception {
			if (connection != null) {
				connection.close();
				// The field is reset to null so a second cleanup does nothing.
				connection = null;
			}
		}

		private Connection getConnection() throws Exception {

			try {
				// Any driver loading or connect error is logged and rethrown as an SQLException
				// that carries the original message.
				Class.forName("oracle.jdbc.driver.OracleDriver");
				connection = DriverManager.getConnection(dbUrl, userName, password);
				Log.info(this.getClass().getName(), "getConnection", "Database Connection Done!");
			} catch (Exception e) {
				Log.error(SystemStartupUtils.class.getName(), "getConnection", "Problem connecting to the database", e);
				throw new SQLException("Database connection failed. " + e.getMessage());
			}
			return connection;

		}

		private FlatFileData getFlatFileStatus() throws Exception {
			// FLATFILETBL is read for the file name, file pointer and last modified value.
			String query = "select FILENAME, FILEPOINTER, LASTMODIFIED FROM FLATFILETBL";
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = connection.createStatement();
				rs = stmt.executeQuery(query);
				// Only the first row is read; any later rows are ignored.
				if (rs.next()) {
					String fileName = rs.getString("FILENAME");
					String filePointer = rs.getString("FILEPOINTER");
					String lastModified = rs.getString("LASTMODIFIED");
					return new FlatFileData(fileName, filePointer, lastModified);
				}
				return null;
			} catch (Exception e) {
				Log.logException(5, e);
				throw e;
			} finally {

				// The result set and statement are closed in finally even when the query fails,
				// while the connection stays open for the next poll.
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}

	}

	/**
	 * Holds one FLATFILETBL row as the strings that were read, with no parsing.
	 */
	private static class FlatFileData {
		private String fileName;
		private String filePointer;
		private String lastModified;

		public FlatFileData(String fileName, String filePointer, String lastModified) {
			this.fileName = fileName;
			this.filePointer = filePointer;
			this.lastModified = lastModified;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFilePointer() {
			return filePointer;
		}

		public String getLastModified() {
			return lastModified;
		}

	}

	public static InitialContext createContext(StartupData.AppServerConfig appServerConfig) throws Exception {
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.security.jndi.JndiLoginInitialContextFactory");
		props.put(Context.PROVIDER_URL, "jnp://" + appServerConfig.getNamingHost() + ":" + appServerConfig.getNamingPort());
		props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		props.put(Context.SECURITY_PRINCIPAL, appServerConfig.getLogin());
		props.put(Context.SECURITY_CREDENTIALS, appServerConfig.getPassword());
		return new InitialContext(props);
	}

	private static List<String> getConnectedUsers(StartupData.AppServerConfig appServerConfig) throws Exception {
		List<String> usersList = new ArrayList<String>();
		// Builds the management name of the JMS topic, which the proxy below is bound to.
		ObjectName on = ObjectNameBuilder.DEFAULT.getJMSTopicObjectName(TOPIC_NAME);
		String url = appServerConfig.getNamingHost();
		String jmxURL = JMX_PREFIX + url + JMX_SUFFIX;
		// Connects with an empty environment map, so no credentials are passed to the JMX
		// connection.
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxURL), new HashMap());
		try {
			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			TopicControl topicControl = MBeanServerInvocationHandler.newProxyInstance(mbsc, on, TopicControl.class, false);
			// A null proxy returns an empty list, which lets validateConnectedUsers pass.
			if (topicControl == null) {
				Log.notice(CLASS_NAME, "getConnectedUsers", "Could not establish connection to application server.");
				return Collections.EMPTY_LIST;
			}
			Log.notice(CLASS_NAME, "getConnectedUsers", "Successfully established connection to application server.");
			Object[] durableSubscriptions = topicControl.listDurableSubscriptions();
			for (int i = 0; i < durableSubscriptions.length; i++) {
				Object[] subscription = (Object[]) durableSubscriptions[i];
				// The client id is read from index 1 of each subscription entry.
				String clientId = subscription[1].toString();
				usersList.add(clientId);
			}
			return usersList;
		} finally {
			// The connector is closed in every case, including the early empty-list return.
			connector.close();
		}
	}

}
