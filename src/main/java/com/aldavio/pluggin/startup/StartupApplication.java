/*
 * Runs one system startup pass. The constructor opens a timestamped log, prunes old logs, logs
 * build info, registers a shutdown hook and marks a startupStatus.properties file beside the log
 * as running. If that file already says running, it asks on the console whether to go on.
 * startApplication kills configured applications that are still running, waits on a Poller, then
 * starts each application as a chained StateMachine state. Success or failure handlers mark the
 * status done, send mail on a background thread and may show a popup. main reads the configuration
 * and reports any exception by mail and popup.
 */
package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.indigo.utils.logging.CustomFormatter;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.library.format.TimestampFormatter;
import com.aldavio.library.util.PluginJarVersionUtil;
import com.aldavio.library.util.PluginVersionInfoBean;
import com.aldavio.library.util.Poller;
import com.aldavio.library.util.StateMachine;
import com.aldavio.library.util.StateMachine.LogStatusListener;
import com.aldavio.library.util.StateMachine.StateChangeDecision;
import com.aldavio.library.util.StateMachine.StateInfo;
import com.aldavio.library.util.StringUtils;
import com.aldavio.library.util.Util.AbstractStatusListener;
import com.aldavio.pluggin.startup.StartupApplicationState.Result;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;
import com.aldavio.pluggin.startup.data.SystemStartupConstants.System_Properties;
import com.aldavio.util.SystemStartupUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Handler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class StartupApplication {

	private StartupData startupData;
	/**
	 * Filled by each state's success decision in the order states finish, then read by
	 * handleSuccess to build the descriptions. LinkedHashSet keeps that order and drops a Result
	 * equal to one already added.
	 */
	private Set<Result> resultSet = new LinkedHashSet<Result>();
	/**
	 * Set by initializeLogger. Its directory also decides where startupStatusFile lives, so
	 * initializeLogger must run before init derives that file.
	 */
	private String startupLogFileName;
	/**
	 * Stays null unless logBuildInfo finds a plugin whose name equals the last classpath entry.
	 * handleSuccess appends it only when non-null.
	 */
	private String buildInfo;
	private File startupStatusFile;
	/**
	 * Kept so handleOnAppAlreadyRunning can unregister the hook before exiting. Without that, the
	 * hook would overwrite the earlier run's running status with done.
	 */
	private Thread shutdownThread;

	private static String LINE_SEPARATOR = SystemStartupConstants.LINE_SEPARATOR;

	/**
	 * Name of the status of the Startup App written in the startup status file !
	 * 
	 * @see STARTUP_STATUS#done
	 * @see STARTUP_STATUS#running
	 */
	public enum STARTUP_STATUS {
		/**
		 * Written through name() as the startupstatus value. isStartupAppRunning compares against
		 * the literal "running", which must stay equal to running.name().
		 */
		done, running
	}

	/**
	 * All setup happens in init, so construction can block reading stdin or end the JVM with
	 * System.exit(-1) when the user declines to continue.
	 */
	public StartupApplication(StartupData data) throws Exception {
		assert data != null;
		startupData = data;
		init();
	}

	public void startApplication() throws Exception {
		Set<ApplicationData> applications = startupData.getApplications();
		// With no applications there is nothing to chain, and getStateMachine would set no initial
		// state, so this throws first.
		if (applications == null || applications.isEmpty()) {
			throw new Exception("Applications are not configured in the system ! ");
		}

		Set<ApplicationData> runningApplications = getRunningApplications(applications);
		if (!runningApplications.isEmpty()) {
			SystemStartupUtils.killApplications(runningApplications, startupData);

			// Checks the killed set again through RunningApplicationPollable before any state is
			// built, so new starts are not issued while old processes may still be up.
			Poller validateKillAppPoller = new Poller(new RunningApplicationPollable(runningApplications), 1L, 100);
			validateKillAppPoller.poll();
		}

		// Every state gets the same start time, backdated five seconds: a run begun at 10:00:05
		// passes 10:00:00.
		Set<StartupApplicationState> startupApplicationStates = getAppStates(applications,
				DateUtils.addSeconds(Calendar.getInstance().getTime(), -5)); // StartupApp running time minus 5 seconds!
		StartupApplicationState[] appStates = startupApplicationStates
				.toArray(new StartupApplicationState[startupApplicationStates.size()]);
		StateMachine stateMachine = getStateMachine(appStates);
		// The machine starts with null input. Its listener routes the final outcome to
		// handleSuccess or handleFailure.
		stateMachine.run(null, new LogStatusListener(stateMachine, new AbstractStatusListener() {
			public void succeeded(Object result) {
				handleSuccess();
			}

			public void failed(Object message, Throwable e) {
				handleFailure(e);
			}
		}));
	}

	/**
	 * Keeps the iteration order of the given set, so kill order follows the configured order.
	 */
	private Set<ApplicationData> getRunningApplications(Set<ApplicationData> applications) throws Exception {
		Set<ApplicationData> runningApp = new LinkedHashSet<ApplicationData>();
		for (ApplicationData appData : applications) {
			if (SystemStartupUtils.isApplicationRunning(appData)) {
				runningApp.add(appData);
			}
		}
		return runningApp;
	}

	/**
	 * Each state is named after its application plus the first keyword, or the name alone when
	 * there are no keywords. For example, app "Engine" with keywords ["A","B"] becomes "EngineA".
	 * Transitions look states up by these names, so two applications giving the same name point at
	 * the same state name.
	 */
	private StateMachine getStateMachine(StartupApplicationState[] appStates) {
		StateMachine stateMachine = new StateMachine();
		for (int i = 0; i < appStates.length; i++) {
			StartupApplicationState appState = appStates[i];
			String keyWord = StringUtils.nullOrEmpty(appState.getAppData().getKeywords()) ? "" : appState
					.getAppData().getKeywords()[0];
			String stateName = appState.getAppData().getName() + keyWord;
			// In the last state a success records the Result and returns null to end the run. The
			// cast here has no instanceof check, unlike the earlier states.
			if (i == appStates.length - 1) {
				stateMachine.addState(stateName, appState, new StateChangeDecision() {
					public StateInfo nextStateOnSuccess(Object result) {
						resultSet.add((Result) result);
						Log.info(getClass().getName(), "startApplication", "Stopping StateMachine");
						return null;
					}

					public StateInfo nextStateOnFailure(Object message, Throwable exception) {
						Log.logException(5, exception);
						return null;
					}

				});
			} else {
				// The next name is computed ahead and made final so the anonymous decision can
				// capture it.
				StartupApplicationState nextAppState = appStates[i + 1];
				String nextStateKeyWord = StringUtils.nullOrEmpty(nextAppState.getAppData().getKeywords()) ? "" : nextAppState
						.getAppData().getKeywords()[0];
				final String nextStateName = nextAppState.getAppData().getName() + nextStateKeyWord;
				stateMachine.addState(stateName, appState, new StateChangeDecision() {
					public StateInfo nextStateOnSuccess(Object result) {
						// A Result both goes into resultSet and becomes the next state's input.
						// Any other object is logged, and returning null ends the chain.
						if (result instanceof Result) {
							resultSet.add((Result) result);
							return new StateInfo(nextStateName, result);
						}
						Log.error(getClass().getName(), "nextStateOnSuccess", "Invalid Object "
								+ result.getClass().getName() + ", expecting " + Result.class.getName());
						return null;
					}

					// A failure in any state ends the chain after logging, so later applications
					// are not started.
					public StateInfo nextStateOnFailure(Object message, Throwable exception) {
						Log.logException(5, exception);
						return null;
					}

				});
			}
			// The first array element, which is first in the configured set's order, starts the
			// chain.
			if (i == 0) {
				stateMachine.setInitialState(stateName);
			}
		}
		return stateMachine;
	}

	private void init() throws Exception {
		initializeLogger();
		logBuildInfo();
		addShutdownHook();
		// The status file sits in the same directory as the current log file. For a log pattern
		// with no directory part, the empty path resolves against the working directory.
		File parent = new File(FilenameUtils.getFullPathNoEndSeparator(startupLogFileName));
		String startupStatusProps = parent.getAbsolutePath() + File.separator + "startupStatus.properties";
		startupStatusFile = new File(startupStatusProps);
		Log.info(getClass().getName(), "init", "startupdata : " + startupData);
		try {
			checkPreviousAppStatus();
		} catch (StartupAppRunningException e) {
			handleOnAppAlreadyRunning();
		}
	}

	/**
	 * The hook marks the status done at any JVM exit, including normal completion, unless
	 * handleOnAppAlreadyRunning has removed it.
	 */
	private void addShutdownHook() {
		shutdownThread = new Thread(new Runnable() {
			public void run() {
				Log.notice(getClass().getName(), "addShutdownHook", "Startup App Shutting Down");
				updateStartupStatus(STARTUP_STATUS.done.name());
			}
		});
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	private void logBuildInfo() throws Exception {
		String classpath = System.getProperty("java.class.path");
		Log.info(getClass().getName(), "logBuildInfo", "java Classpath : " + classpath);
		// Only the last classpath entry is compared, by exact string, with each plugin name. When
		// none matches, nothing is logged and buildInfo stays null.
		String[] jars = classpath.split(System.getProperty("path.separator"));
		String jarFileName = jars[jars.length - 1];
		if (jarFileName == null) {
			Log.error(getClass().getName(), "logBuildInfo", "Failed Retreiving Log Info");
			return;
		}
		try {
			List<PluginVersionInfoBean> pluginBeans = PluginJarVersionUtil.getPluginVersionBeans();
			StringBuffer buffer = new StringBuffer("System Startup Version Information");
			for (PluginVersionInfoBean bean : pluginBeans) {
				if (bean.getPluginName().equals(jarFileName)) {
					buffer.append(System.getProperty("line.separator"))
							.append(bean.getPluginName())
							.append(" Last-Modified: ")
							.append(FastDateFormat.getInstance("yyyyMMdd_HH:mm:ss").format(new Date(bean.getLastModified())))
							.append(" File-Length: ").append(bean.getLength())
							.append(System.getProperty("line.separator"));

					// Appends every attribute as a "key = value" line after the name, modified
					// time and length line.
					for (Map.Entry<String, String> entry : bean.getAttributesMap().entrySet()) {
						buffer.append(entry.getKey()).append(" = ").append(entry.getValue())
								.append(System.getProperty("line.separator"));
					}
					buildInfo = buffer.toString();
					Log.info(getClass().getName(), "logBuildInfo", buildInfo);
					return;
				}
			}
		} catch (Exception e) {
			Log.error(getClass().getName(), "logBuildInfo", "Failed Logging the build information");
		}
	}

	private void handleFailure(Throwable e) {
		File logFile = new File(startupLogFileName);
		StringBuffer bodyBuffer = new StringBuffer();
		bodyBuffer.append("System Startup Failed " + LINE_SEPARATOR);
		if (e.getMessage() != null) {
			bodyBuffer.append("Possible Reason : " + e.getMessage() + LINE_SEPARATOR);
		}
		// When attachments are on, the log file is attached, so the body points the reader to it.
		if (startupData.getEmailConfig().isSendAttachment()) {
			bodyBuffer.append("Please check logs for possible errors");
		}
		// The status is marked done before mailing, so an exception or hang in the later steps
		// still leaves done recorded.
		updateStartupStatus(STARTUP_STATUS.done.name());

		// The same text is used for both the short and the full body, so the mail reads the same
		// whichever body sendEmail picks.
		sendEmail(bodyBuffer.toString(), true, bodyBuffer.toString(), logFile);

		/*
		 * set popup Dialog message
		 */
		if (startupData.getSystemConfigData().isPopupStartupStatus()) {
			SystemStartupUtils.popupStatusDialog(bodyBuffer.toString());
		}
	}

	private void handleSuccess() {
		updateStartupStatus(STARTUP_STATUS.done.name());

		StringBuilder detailedDescription = new StringBuilder();
		StringBuilder shortDescription = new StringBuilder();
		// Descriptions are joined in resultSet order with no separator between them.
		Iterator<Result> iter = resultSet.iterator();
		while (iter.hasNext()) {
			Result result = iter.next();
			shortDescription.append(result.getShortDescription());
			detailedDescription.append(result.getDetailedDescription());
		}

		if (startupData.getFixConfig().isShowFixEngineStatus()) {
			String fixEngineSequenceInfo = SystemStartupUtils.getFixEngineSequenceInfo(startupData);
			if (fixEngineSequenceInfo != null) {
				detailedDescription.append(fixEngineSequenceInfo);
				shortDescription.append(fixEngineSequenceInfo);
			}
		}

		if (buildInfo != null) {
			detailedDescription.append(LINE_SEPARATOR).append("Build version - " + buildInfo);
			shortDescription.append(LINE_SEPARATOR).append("Build version - " + buildInfo);
		}

		Log.notice(getClass().getName(), "handleSuccess", "App Process Started, RESULT : SHORT_DESCRIPTION "
				+ shortDescription.toString());
		Log.notice(getClass().getName(), "handleSuccess", "App Process Started, RESULT : DETAILED_DESCRIPTION "
				+ detailedDescription.toString());

		// The configured attachment name is a MessageFormat pattern whose {0} gets a
		// yyyyMMddHHmmss timestamp, giving one file per run.
		String attachmentFile = MessageFormat.format(startupData.getEmailConfig().getAttachmentFileName(),
				new String[] { new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) });
		File file = new File(attachmentFile);
		try {
			FileUtils.writeStringToFile(file, detailedDescription.toString());
		} catch (IOException e) {
			Log.logException(5, e);
			// If writing fails, a null file means sendEmail attaches nothing.
			file = null;
		}

		sendEmail(shortDescription.toString(), false, detailedDescription.toString(), file);

		/*
		 * set popup Dialog message
		 */
		if (startupData.getSystemConfigData().isPopupStartupStatus()) {
			SystemStartupUtils.popupStatusDialog(detailedDescription.toString());
		}

	}

	private void sendEmail(final String shortBodyDescription, boolean startupFailed,
			final String completeDescriptionBodyMessage, final File attachmentFile) {
		final StartupData.EmailConfig emailConfig = startupData.getEmailConfig();

		// The subject pattern gets {0} as "Failed" or "started successfully", {1} as the client
		// name and {2} as the formatted current time.
		String date = new TimestampFormatter(startupData.getEmailConfig().getEmailDatePattern(), TimeZone.getDefault())
				.format(new Date());
		final String subject = MessageFormat.format(emailConfig.getSubject(),
				new String[] { (startupFailed) ? "Failed" : "started successfully", emailConfig.getClientName(), date });

		Log.debug(getClass().getName(), "sendEmail", "Subject " + subject);
		Log.debug(getClass().getName(), "sendEmail", "Body : " + shortBodyDescription);
		Log.debug(getClass().getName(), "sendEmail", "Attachment : " + ToStringBuilder.reflectionToString(attachmentFile));
		// Subject, body and attachment are logged before this check, so they show up in debug logs
		// even when mail is off.
		if (!emailConfig.isSendMail()) {
			Log.info(getClass().getName(), "sendEmail", "System Configured for not Sending Mail");
			return;
		}
		// Mail goes out on its own thread so a slow SMTP exchange does not block the caller. Its
		// errors are only logged.
		new Thread() {
			public void run() {
				try {
					boolean shouldSendAttachments = emailConfig.isSendAttachment();
					// With attachments on, the short body is sent and the full text travels in the
					// file. Otherwise the full text goes in the body with no file.
					String emailBody = (shouldSendAttachments) ? shortBodyDescription : completeDescriptionBodyMessage;
					final File[] fileToAttach = (shouldSendAttachments) ? ((attachmentFile != null) ? new File[] { attachmentFile }
							: null)
							: null;
					SystemStartupUtils.mail(subject, emailBody, emailConfig.getFromaddress(),
							emailConfig.getRecipients(), fileToAttach, emailConfig.isUseSSL(), emailConfig.getSmtpInfo());
					Log.info(getClass().getName(), "sendEmail", "Mail sent successfuly");
				} catch (Exception e) {
					Log.critical(getClass().getName(), "sendEmail", "Failed Sending Mail");
					Log.logException(5, e);
				}
			}
		}.start();
	}

	/**
	 * Builds one state per application in set order, all sharing the same start time.
	 */
	private Set<StartupApplicationState> getAppStates(Set<ApplicationData> applications, Date startupTime) {
		Set<StartupApplicationState> states = new LinkedHashSet<StartupApplicationState>();
		for (ApplicationData appData : applications) {
			StartupApplicationState state = new StartupApplicationState(startupData, appData, startupTime);
			states.add(state);
		}
		return states;
	}

	private void initializeLogger() throws Exception {
		/*
		 * set Debug Level
		 */
		boolean debug = startupData.getSystemConfigData().isDebug();

		// The configured log file name is a MessageFormat pattern whose {0} gets a yyyyMMddHHmmss
		// timestamp.
		startupLogFileName = MessageFormat.format(startupData.getSystemConfigData().getLogfile(), new String[] { new SimpleDateFormat(
				"yyyyMMddHHmmss").format(new Date()) });
		File parent = new File(FilenameUtils.getFullPathNoEndSeparator(startupLogFileName));
		if (parent.exists() == false) {
			try {
				// A mkdir failure is only logged. The FileHandler below then fails to open the
				// file and its IOException stops construction.
				FileUtils.forceMkdir(parent);
			} catch (Exception e) {
				Log.logException(5, e);
			}
		}
		// false means any existing file of this name is truncated, not appended to.
		Handler handler = new FileHandler(startupLogFileName, false);
		handler.setFormatter(new CustomFormatter());

		if (debug) {
			Log.setLogLevel(1);
		}
		Log.addHandler(handler);
		Log.info(getClass().getName(), "initializeLogger", "Logger Initialized and added successfully");

		// Old-file pruning runs before init writes the status file, so a status file older than
		// the cutoff is deleted and the previous-run check then finds no file.
		deleteLogFiles(startupData.getSystemConfigData().getLogDaysToLive(), parent);
	}

	/**
	 * Rewrites the whole file with the single startupstatus key. Errors are logged, never thrown,
	 * so callers continue either way. The log text says Done even when writing running.
	 */
	private void updateStartupStatus(String status) {
		FileOutputStream outStream = null;
		Properties props = new Properties();
		props.put("startupstatus", status);
		try {
			outStream = new FileOutputStream(startupStatusFile);
			props.store(outStream, "Startup Application Status");
			Log.info(getClass().getName(), "updateStartupStatus", "Updating Startup Status to Done !");
		} catch (Exception ex) {
			Log.logException(5, ex);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Log.logException(5, e);
				}
			}
		}
	}

	/**
	 * On any read error this returns the properties loaded so far, possibly empty, so a missing or
	 * unreadable file counts as not running.
	 */
	private Properties loadProperties() {
		Properties props = new Properties();
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(startupStatusFile);
			props.load(inputStream);
		} catch (Exception e) {
			Log.logException(5, e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				Log.logException(5, e);
			}
		}
		return props;
	}

	private boolean isStartupAppRunning() {
		Properties props = loadProperties();
		return "running".equals(props.get("startupstatus"));
	}

	private void checkPreviousAppStatus() throws Exception {
		// Throws only when the file exists and says running. Otherwise it claims the run by
		// writing running.
		if (startupStatusFile.exists() && isStartupAppRunning()) {
			StringBuffer buff = new StringBuffer();
			buff.append("Cannot Start Startup Process, Previous process is already running !").append(LINE_SEPARATOR);
			buff.append("Delete " + startupStatusFile.getAbsolutePath() + ", if the App is not running ");
			throw new StartupAppRunningException(buff.toString());
		}
		updateStartupStatus(STARTUP_STATUS.running.name());
	}

	private void handleOnAppAlreadyRunning() {
		InputStreamReader reader = new InputStreamReader(System.in);
		BufferedReader keyboard = new BufferedReader(reader);
		try {
			System.out
					.println("System encountered ungraceful shutdown of Startup Application or Previous startup is already running ");
			System.out.println("Do you want to start the Startup Application again ? (y/n) , \n");
			String answer = keyboard.readLine();
			// Only "y" in either case continues. Any other answer, or end of input (a null line),
			// exits with -1.
			if (StringUtils.notNullOrEmpty(answer) && "y".equalsIgnoreCase(answer)) {
				updateStartupStatus(STARTUP_STATUS.running.name());
			} else {
				System.out.println("Closing Startup Application!!");
				Runtime.getRuntime().removeShutdownHook(shutdownThread);
				System.exit(-1);
			}
		} catch (Exception ex) {
			Log.logException(5, ex);
		}
	}

	private void deleteLogFiles(int logDaysToLive, File logDir) {
		try {
			if (logDir != null && logDir.exists()) {
				Calendar calendar = Calendar.getInstance();
				// The cutoff is now minus the given days. With 7, anything last modified more than
				// 7 days ago is deleted. With 0, everything modified before this moment is
				// deleted.
				calendar.add(Calendar.DATE, logDaysToLive * -1);
				final long purgeTime = calendar.getTimeInMillis();
				// The filter checks only modification time, so every entry in the directory
				// qualifies, not just log files. Directories that still hold files fail to delete
				// and are logged.
				File[] filesList = logDir.listFiles(new FileFilter() {
					public boolean accept(File file) {
						if (file.lastModified() < purgeTime) {
							return true;
						}
						return false;
					}
				});
				for (File file : filesList) {
					if (!file.delete()) {
						Log.info(getClass().getName(), "deleteLogFiles", "Unable to delete the log file " + file);
					}
				}
			} else {
				Log.info(getClass().getName(), "deleteLogFiles", "Log files were not deleted, log directory " + logDir
						+ " doesn't exist!");
			}
		} catch (Exception e) {
			Log.info(getClass().getName(), "deleteLogFiles", "Exception thrown while deleting log files : "
					+ e.getMessage());
		}
	}

	public static void main(String[] args) {
		PropertyFile.getInstance().init(new Properties());
		String xmlFilePath = SystemStartupConstants.xmlFileName;
		// The system property selects the config reader and defaults to true when unset.
		boolean useConfigDescription = BooleanUtils.toBoolean(System.getProperty(
				System_Properties.useStartupConfigDescription.name(), "true"));

		StartupData startupData = null;
		StartupApplication startupApplication = null;
		try {
			startupData = IStartupConfigReader.StartupConfigReaderFactory.getInstance()
					.getConfigReader(useConfigDescription).getStartupConfiguration(xmlFilePath);
			startupApplication = new StartupApplication(startupData);
			startupApplication.startApplication();
		} catch (Exception e) {
			// Crash mail is sent unless the mailOnStartupCrash property is set to something other
			// than true. It goes out synchronously with no attachment, and its errors are logged.
			if (BooleanUtils.toBoolean(System.getProperty(System_Properties.mailOnStartupCrash.name(), "true"))) {
				try {
					SystemStartupUtils.mail("Failed Starting Startup Application", e.getMessage(), startupData
							.getEmailConfig().getFromaddress(), startupData.getEmailConfig().getRecipients(), null,
							startupData.getEmailConfig().isUseSSL(), startupData.getEmailConfig().getSmtpInfo());
				} catch (Exception e1) {
					Log.logException(5, e1);
				}
			}

			/*
			 * set popup Dialog message
			 */
			SystemStartupUtils.popupStatusDialog(e.getMessage());
			Log.logException(5, e);
		}
	}
}
