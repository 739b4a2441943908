package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.indigo.utils.logging.CustomFormatter;
import com.aldavio.pluggin.stacktrace.JVMUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.FileHandler;

/**
 * Reads numbered properties (appName1, cmd1, wait1, check1, key1, ...). For each index it kills
 * any running instance and then starts the command.
 */
public class StartGroup {
	private Properties pgmProp;
	/**
	 * These formatters are shared by every instance, and SimpleDateFormat keeps mutable state, so
	 * formatting assumes one thread at a time.
	 */
	public static SimpleDateFormat filestamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
	public static SimpleDateFormat checkstamp = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Number of idle seconds scanLogs tails a log; setup replaces it with the "timeout" property,
	 * default 300.
	 */
	private long timeOut = 60;
	private long wait = 0;
	private String fileStr;
	private String root;
	private String waitTime;
	private String cmd;
	private String user;
	private String useparms;
	private String serverIP;
	private String fileWait;

	private String appName;
	private String appKeyWords;
	private String rootDir;

	private long filewait = 10; // DEFAULT SECS TO WAIT FOR ROLOVER LOGGING
								// FILES, CHECK FOR STARTUP
	private String prefix = null;
	private String classPart = null;
	private Date runningDate;

	public StartGroup(String propertyFile) {
		pgmProp = this.createProperties(propertyFile);
	}

	public StartGroup(Properties pgmProp) {
		this.pgmProp = pgmProp;
	}

	public void setup(String[] args) {
		String text = null;
		String[] arr = null;
		Properties prop = null;
		Enumeration<?> keys = null;
		Vector<String> keyVector = new Vector<String>();
		String key = null;
		String value = null;

		this.runningDate = new Date();
		this.classPart = this.getClass().getSimpleName();
		this.root = this.pgmProp.getProperty("root", "/Aldavio");

		this.useparms = this.pgmProp.getProperty("useparms", "false");
		this.serverIP = this.pgmProp.getProperty("serverIP");
		this.user = this.pgmProp.getProperty("user");

		this.fileWait = this.pgmProp.getProperty("filewait", "10");

		fileStr = this.pgmProp.getProperty("LoggerDir", "/Aldavio");
		Log.info(this.getClass().getName(), "setup", "Loader LoggerDir=" + fileStr);
		// A LoggerDir value shorter than five characters falls back to the default client log
		// directory.
		if ((fileStr == null) || (fileStr.length() < 5)) {
			fileStr = "/Aldavio/data/logs/client/";
		}
		// For example, LoggerDir /Aldavio/logs gives
		// /Aldavio/logs/StartGroup_<yyyyMMdd_HHmmss>.log.
		fileStr += "/" + classPart + "_" + StartGroup.filestamp.format(this.runningDate) + ".log";

		Log.info(this.getClass().getName(), "setup", "Logging to=" + fileStr);

		text = this.pgmProp.getProperty("timeout", "300");
		try {
			this.timeOut = Long.parseLong(text);
		} catch (Exception ex) {
			// A non-numeric timeout falls back to 300 seconds.
			this.timeOut = 300; // DEFAULT 5 MINUTES
		}
		try {
			this.filewait = Long.parseLong(this.fileWait);
		} catch (Exception ex) {
			// A non-numeric filewait leaves the field default of 10 seconds.
			Log.logException(5, ex);
			Log.error(this.getClass().getName(), "setup", "Unable to Set writer");
		}

		// DUMP SYSTEM PROPERTIES
		prop = System.getProperties();
		keys = prop.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			Log.info(this.getClass().getName(), "setup", key + "=" + prop.getProperty(key));
		}

		keys = this.pgmProp.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = this.pgmProp.getProperty(key);
			Log.info(this.getClass().getName(), "setup", key + "=" + value);
		}

		text = System.getProperty("java.class.path");
		// Splits on runs of the path separator, so doubled separators produce no empty entries.
		arr = text.split("[" + File.pathSeparator + "]+");
		Log.info(this.getClass().getName(), "setup", "ClassPath=");
		if ((arr == null) || (arr.length == 0)) {
			Log.info(this.getClass().getName(), "setup", "\t" + text);
			Log.info(this.getClass().getName(), "setup", text);
		} else {
			for (int loop = 0; loop < arr.length; loop++) {
				Log.info(this.getClass().getName(), "setup", "\t" + arr[loop]);
				Log.info(this.getClass().getName(), "setup", arr[loop]);
			}

		}
		try {
			Log.info(this.getClass().getName(), "setup", "Try to start batch command=" + this.cmd);
			this.startRun();
			Log.info(this.getClass().getName(), "setup", "Return from startRun()");
		} catch (Exception e) {
			Log.logException(5, e);
		}

	}

	/**
	 * Kills already running instances of the configured applications and
	 * starts each configured command in turn.
	 * 
	 * @return the last started process, or null if none was started
	 */
	public Process startRun() {
		Process process = null;
		Runtime runtime = Runtime.getRuntime();
		Date curr = null;
		File dir = null;
		Properties prop = null;

		try {
			prop = StartGroup.getEnvVars();
			if (this.root == null) {
				Log.error(this.getClass().getName(), "startRun", "Root not found");
				System.exit(99);
			}
			// Commands without a rootDir are resolved against <root>/bin/, which is also their
			// working directory.
			this.prefix = this.root + "/bin/";
			dir = new File(this.prefix);
			if (dir == null) {
				Log.error(this.getClass().getName(), "startRun", "Does not exist=" + this.prefix);
				System.exit(99);
			}

			Long pid = null;
			// * Read properties from StartGroup, check if any pids exist based on KeyWord filter, App Name
			// * Kill existing, if any
			// * Spawn off new process based on Cmd passed in StartGroup properties file
			for (int loop = 1; loop < 10; loop++) {
				this.appName = pgmProp.getProperty(ConfigProperties.APP_NAME + loop);

				Log.info(this.getClass().getName(), "startRun",
						"Trying to retreive Pid for : " + this.appName);

				if (appName == null) {
					Log.error(this.getClass().getName(), "startRun", "Value for the property, " + ConfigProperties.APP_NAME + loop + ", is not available");
					break;
				}
				this.appKeyWords = pgmProp.getProperty(ConfigProperties.APP_KEYWORDS + loop);
				File startDir = null;
				// appKeyWords is comma-separated: "a, b" gives "a" and " b", because spaces are
				// kept.
				if (appKeyWords != null) {
					String[] searchKeyWords = appKeyWords.split(",");
					pid = JVMUtils.getPid(this.appName, searchKeyWords);
				} else {
					pid = JVMUtils.getPid(this.appName);
				}
				// Only a pid that is still alive is killed. A failed kill leaves this and all
				// later applications unstarted.
				if (pid != null && JVMUtils.isProcessRunning(pid.intValue())) {
					// Lets try killing an already running application
					try {
						JVMUtils.killProcess(pid.longValue());
					} catch (Exception e) {
						e.printStackTrace();
						Log.error(this.getClass().getName(), "startRun", this.appName + " already running, Failed Killing the process");
						break;
					}
					Log.info(this.getClass().getName(), "startRun", this.appName + ", " + pid + " Killed Successfuly");
				}
				// Started App Again
				this.cmd = pgmProp.getProperty("cmd" + loop);
				if (cmd == null) {
					break;
				}
				this.rootDir = pgmProp.getProperty(ConfigProperties.ROOT_DIR + loop);
				if (this.rootDir != null) {
					// rootDir is concatenated directly, so it must end with its own separator.
					this.cmd = this.rootDir + this.cmd;
					startDir = new File(this.rootDir);
				} else {
					this.cmd = this.prefix + this.cmd;
				}
				// Every forward slash becomes a backslash for cmd.exe, so "C:/pw/bin/run.bat"
				// becomes "C:\pw\bin\run.bat".
				this.cmd = this.cmd.replaceAll("[/]", "\\\\");
				// COMMAND
				if (this.useparms.equalsIgnoreCase("true")) {
					this.cmd = "cmd.exe /C start " + this.cmd + " " + this.serverIP + "  " + this.user;
				} else {
					this.cmd = "cmd.exe /C start " + this.cmd + " ";
				}

				startDir = startDir == null ? dir : startDir;
				Log.info(this.getClass().getName(), "startRun", "Issusing >>>>>>>>>>>> < " + this.cmd + " >  <<<<<<<<<<<<<< ");
				Log.info(this.getClass().getName(), "startRun", "Dir=" + startDir.getAbsolutePath());

				// EXECUTE
				curr = new Date(); // BEFORE STARTING, TIME IS USED TO READ
									// ROLLOVER FILES
				process = runtime.exec(this.cmd, null, startDir);
				Log.info(this.getClass().getName(), "startRun", "Process=" + process);

				// SLEEP WAITTIME UNTIL STARTED.
				if (!this.checkers(loop, 10, curr)) {
					this.setWaitTime(loop);
					Thread.sleep(this.wait);
				}
			}
			Log.info(this.getClass().getName(), "startRun", "Exiting");
		} // End Try
		catch (Throwable ex) {
			ex.printStackTrace();
		}

		return (process);
	}

	/**
	 * Looks up wait<loop>, then wait. A missing or non-numeric value means 1 second. The result is
	 * stored and returned in milliseconds, so wait2=15 gives 15000.
	 */
	public long setWaitTime(int loop) {
		this.waitTime = this.pgmProp.getProperty("wait" + loop);
		if (this.waitTime == null) {
			this.waitTime = this.pgmProp.getProperty("wait");
		}
		try {
			this.wait = Long.parseLong(this.waitTime);
		} catch (Exception ex) {
			this.wait = 1;
		}
		Log.info(this.getClass().getName(), "startRun", "Setting wait to " + this.wait + " seconds");
		return (this.wait *= 1000);
	}

	/**
	 * Tails the configured startup log of an application and checks it for
	 * the configured startup key.
	 * 
	 * @param loop index of the application in the properties
	 * @param secs
	 * @param curr time the application was started
	 * @return true if the startup key was found
	 */
	public boolean checkers(int loop, long secs, Date curr) {
		String check = this.pgmProp.getProperty("check" + loop);
		String key = this.pgmProp.getProperty("key" + loop);
		boolean status;

		if ((check == null) || (key == null)) {
			return (false);
		}
		// Split on single spaces, so the directory part cannot contain a space.
		String[] arr = check.split(" ");
		if (arr.length < 2) {
			return (false);
		}
		String dir = arr[0];
		File file = new File(dir);
		if (file.isDirectory() == false) {
			return (false);
		}
		String dt = StartGroup.checkstamp.format(curr);
		String findstr = arr[1].replaceAll("_time_", dt); // TIME
		Vector vec = this.getLogs(file, curr, findstr);
		if (vec.size() == 0) {
			return (false);
		}
		status = this.scanLogs(vec, key, secs);
		if (status == true) {
			return (true);
		}

		return (false);
	}

	/**
	 * Guts to get resolved logs with rolled configuration into the correct log
	 * file in order to capture it.
	 * 
	 * @param checkDir directory to search
	 * @param startTime only files modified after this time are taken
	 * @param chkStr prefix of the log file names
	 * @return the matching log files
	 */
	public Vector getLogs(File checkDir, Date startTime, String chkStr) {
		Vector chkSet = new Vector();
		int loop = 0;

		while (loop < 10) {
			if (checkDir.exists() == true) {
				if (checkDir.listFiles() != null) {
					File[] fileList = checkDir.listFiles();
					File tempFile;
					String name = null;

					for (int i = 0; i < fileList.length; i++) {
						try {
							tempFile = fileList[i];
							name = tempFile.getName();
							if (name.startsWith(chkStr) == false) {
								continue;
							}
							if (name.endsWith(".log") == false) {
								continue;
							}
							Date tm = new Date(tempFile.lastModified());
							// Files not modified after startTime belong to an earlier run and are
							// skipped.
							if (tm.after(startTime) == false) {

								Log.info(this.getClass().getName(), "startRun", "Too Early File=" + name + " LastUpdate=" + tm);
								continue;
							}
							String str = tempFile.getAbsolutePath();
							Log.info(this.getClass().getName(), "startRun", "File=" + str);
							// Pushing loop past 10 ends polling after this pass, while the
							// remaining files in the directory are still collected.
							loop = 12;
							chkSet.add(tempFile);
						} catch (Exception ex) {
							Log.info(this.getClass().getName(), "startRun", "Error=" + ex.getMessage());
						}
					}
				}
			}
			if (chkSet.size() == 0) {
				try {
					loop++;
					Log.info(this.getClass().getName(), "startRun", "Sleep No Files Loop=" + loop + " Dir=" + checkDir.getPath() + " to match " + chkStr);
					Thread.sleep(this.filewait * 1000);
				} catch (Exception ex) {
					Log.info(this.getClass().getName(), "startRun", "Error loop=" + loop + " " + ex.getMessage());
					// A failed or interrupted sleep ends polling.
					loop = 99;
				}
			}
		}
		return (chkSet);
	}

	/**
	 * Tails the first log file until a line contains the check string or the
	 * time out is reached.
	 * 
	 * @param vec log files
	 * @param chk text to look for
	 * @param secs
	 * @return true if the text was found
	 */
	public boolean scanLogs(Vector vec, String chk, long secs) {
		long loop = 0;
		String line;
		boolean flag = true;
		long max = vec.size();
		String debug = this.pgmProp.getProperty("debug", "false");
		File file = (File) vec.elementAt(0);
		// The key is lower-cased and trimmed once, and each line is lower-cased, so matching
		// ignores case.
		chk = chk.toLowerCase().trim();
		Log.info(this.getClass().getName(), "startRun", "ScanFor=" + chk);
		int idx = -1;

		String dateFormatPattern = null;
		String timeFormatPattern = null;
		String runningTime = null;
		try (BufferedReader buf = new BufferedReader(new FileReader(file))) {
			dateFormatPattern = this.pgmProp.getProperty(ConfigProperties.LOG_DATE_PATTERN);
			timeFormatPattern = this.pgmProp.getProperty(ConfigProperties.LOG_TIME_PATTERN);

			while (flag) {
				line = buf.readLine();
				if (line == null) {
					loop++;
					if (loop > this.timeOut) {
						return (false);
					}
					// Logs progress every 30 idle seconds.
					if ((loop % 30) == 0) {
						Log.info(this.getClass().getName(), "startRun", "Tailing log seconds=" + loop);
					}
					Thread.sleep(1000);
					continue;
				}

				line = line.toLowerCase();
				idx = line.indexOf(chk);
				if (debug.equalsIgnoreCase("true")) {
					Log.info(this.getClass().getName(), "startRun", "chk=" + chk);
					Log.info(this.getClass().getName(), "startRun", "Line=" + line);
				}
				if (idx >= 0) {
					Log.info(this.getClass().getName(), "startRun", "Found " + chk + "=" + line);

					return (true);
				}

			}
		} // End Try
		catch (Exception e) {
			e.printStackTrace();
		}
		return (false);
	}

	/**
	 * An unreadable properties file ends the JVM with status 99.
	 */
	private static Properties createProperties(String properties) {
		Properties props = null;
		try {
			props = new Properties();
			FileInputStream in = new FileInputStream(properties);
			props.load(in);
			in.close();
		} catch (Exception ex) {
			Log.logException(5, ex);
			System.exit(99);
		}

		return props;
	}

	/**
	 * check if log is to be returned, based on some timefromat comparison
	 * 
	 * @param line log line
	 * @param datePattern date pattern of the log
	 * @param timePattern
	 * @param runningDate date to look for
	 * @return true if the line contains the formatted date
	 */
	private boolean isLogTimeMatching(String line, String datePattern,
			String timePattern, Date runningDate) {
		if(line.indexOf(new SimpleDateFormat(datePattern).format(runningDate)) != -1){
			Log.info(this.getClass().getName(), "isLogTimeMatching",
					"Matched Line w/r date " + line);
			return true;
		}
		return false;
	}

	/**
	 * Return the collection of Environment variables on the running system
	 * 
	 * @return the environment variables
	 * @throws Throwable
	 */
	public static Properties getEnvVars() throws Throwable {
		Process process = null;
		Properties envVars = new Properties();
		Runtime runtime = Runtime.getRuntime();
		int idx;
		String line;
		String key;
		String value;
		String OS = System.getProperty("os.name").toLowerCase();

		//
		// Windows 9x: process = runtime.exec( "command.com /c set" );
		// Other Windows and NT: process = runtime.exec( "cmd.exe /c set" );
		// Others: process = runtime.exec( "env" );
		//
		if (OS.indexOf("windows 9") > -1) {
			process = runtime.exec("command.com /c set");
		} else if ((OS.indexOf("nt") > -1) ||
				(OS.indexOf("windows") > -1)) {
			process = runtime.exec("cmd.exe /c set");
		} else {
			process = runtime.exec("env");
		}
		BufferedReader br = new BufferedReader(
				new InputStreamReader(process.getInputStream()));

		while ((line = br.readLine()) != null) {
			idx = line.indexOf('='); // SPLIT
			if (idx < 0) {
				// continuation of a multi-line value
				continue;
			}
			key = line.substring(0, idx);
			value = line.substring(idx + 1);
			envVars.setProperty(key, value);
		}
		br.close();
		process.waitFor();
		return (envVars);
	}

	public static void main(String[] args) throws Exception {
		// The properties path comes from the confProps system property.
		String propertyFileStr = System.getProperty("confProps", "/aldavio/conf/startgroup.properties");
		StartGroup start = new StartGroup(propertyFileStr);
		String logFile = start.pgmProp.getProperty(ConfigProperties.LOG_FILE, "/Aldavio/data/logs/startup.log");
		FileHandler fileHandler = new FileHandler(logFile);
		fileHandler.setFormatter(new CustomFormatter());
		// The handler is added before setup, so setup's property and classpath dumps reach the log
		// file.
		Log.addHandler(fileHandler);
		start.setup(args);
	}

	public static interface ConfigProperties {
		public static final String APP_NAME = "appName";
		public static final String APP_KEYWORDS = "appKeyWords";
		public static final String ROOT_DIR = "rootDir";
		public static final String CONTINUE_ON_FAILURE = "continueOnFailure";
		public static final String LOG_DATE_PATTERN = "logDatePattern";
		public static final String LOG_TIME_PATTERN = "logHrsMinPattern";
		public static final String COMPLETE_DATE_TIME_PATTERN = "logCompleteDateTimePattern";
		public static final String LOG_FILE = "logFile";
	}

}
