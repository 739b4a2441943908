package com.aldavio.pluggin.stacktrace;

import com.indigo.utils.Directory;
import com.indigo.utils.Log;
import com.indigo.utils.logging.CustomFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;

import sun.tools.jconsole.ProxyClient;

/**
 * Utility class : use for saving stacktrace to disk and kill managed processes.
 * Settings come from the properties given to the constructor; main reads them
 * from the file named by the confProps system property, by default
 * /aldavio/conf/stacktrace.properties.
 */
public class StackTraceDumpManager {
	/**
	 * Keys are matched literally in the property file, spelling included.
	 */
	public static interface Config_Properties {
		String LOG_FILE_NAME = "LogFileName";
		String APPLICATION_NAME = "ApplicationName";
		String SHOULD_DUMP_STACKTRACE = "ShouldDumpStacktrace";
		String STACKTRACE_DUMP_LOCATION = "StackTraceDumpLocaltion";
		String SHOULD_KILL_APPLICATION = "ShouldKillApplication";
		String STACKTRACE_DUMP_FILENAME = "StackTraceDumpFileName";
		String USE_SIGAR_NATIVE_API = "UseSigarNativeAPI";
	}

	private Properties properties;

	private List<ManagedVirtualMachine> managedVm = new ArrayList<ManagedVirtualMachine>();
	private ProxyClient proxyClient;
	private int pid;
	private ThreadMXBean tmbean;
	private RuntimeMXBean runTime;

	private static final String lineSeparator = System
			.getProperty("line.separator");

	private static final String INDENT = "    ";

	private static StackTraceDumpManager instance;

	/**
	 * Constructor : constructor do not take property file
	 * 
	 * @param pid
	 * @throws Exception
	 */
	public StackTraceDumpManager(int pid) throws Exception {
		this(pid, new Properties());
	}

	/**
	 * Constructor : constructor takes property file as parameter
	 * 
	 * @param pid
	 * @param propertyFile
	 * @throws Exception
	 */
	public StackTraceDumpManager(int pid, String propertyFile) throws Exception {
		this(pid, getProperties(propertyFile));
	}

	/**
	 * Constructor
	 * 
	 * @param pid
	 * @param properties
	 * @throws Exception
	 */
	public StackTraceDumpManager(int pid, Properties properties)
			throws Exception {
		this.properties = properties;
		this.pid = pid;
		// A JMX connection is made here even when jstack will produce the dump, so a VM started
		// without JMX fails construction.
		initialize();
	}

	/**
	 * Get Properties
	 * 
	 * @param propertyFile
	 * @return
	 * @throws Exception
	 */
	public static Properties getProperties(String propertyFile)	throws Exception { 
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(new File(propertyFile));
		props.load(in);
		in.close();
		return props;
	}
	
	/**
	 * get stack trace for the process
	 * 
	 * @param processName
	 * @return
	 * @throws Exception
	 */
	public String getStacktrace(String processName) throws Exception {
		Long pid = JVMUtils.getPid(processName);
		if (pid == null)
			throw new Exception(
					"Failed Retreiving the Process ID, Please check if the application is running");
		return getStacktrace(pid.longValue());
	}

	/**
	 * get stack trace for the process id 
	 * @param pid
	 * @return Stack Trace of the Process
	 * @throws Exception
	 */
	public String getStacktrace(long pid) throws Exception {
		String retStackTrace = null;
		if (JVMUtils.isJStackSupported()) {
			Log.info(this.getClass().getName(), "getStacktrace",
					"Generating Stacktrace using JDK 1.6 JStack !!");
			List<String> stackTrace = JVMUtils.getOutputStream(new String[]{
					"jstack", 
					"-l", 
					String.valueOf(pid)
			});
			StringBuilder buff = new StringBuilder();
			for (String line : stackTrace) 
				buff.append(line + System.getProperty("line.separator"));
			retStackTrace = buff.toString();
		} else {
			Log.info(this.getClass().getName(), "getStacktrace",
					"Generating Stacktrace Using JMX Implementation");
			// The JMX path dumps the VM connected at construction and ignores the pid argument.
			retStackTrace = getCompleteThreadDumpInfo();
		}
		
		if (retStackTrace == null) 
			throw new Exception("Failed retreving the stack trace for application, pid : " + pid);
		return retStackTrace;
	}
	
	/**
	 * save stack trace directory path set in the user properties file
	 * 
	 * @param processName
	 * @throws Exception
	 * @throws Throwable
	 */
	public void saveStackTrace(String processName) throws Exception,
			Throwable {
		// The pid is looked up again by name, so it may differ from the one passed to the
		// constructor.
		Long pid = JVMUtils.getPid(processName);
		if (pid == null)
			throw new Exception(
					"Failed Retreiving the Process ID, Please check if the application is running");
		String stackTrace = getStacktrace(pid.longValue());

		FileWriter fileWriter = null;
		File file = null;
		try {
			String stackTraceLocation = properties.getProperty(
					Config_Properties.STACKTRACE_DUMP_LOCATION,
					"C:\\Portware\\data\\logs\\stacktrace");			
			File directoryLocation = new File(stackTraceLocation);
			if(!directoryLocation.exists())
				Directory.mkdir(directoryLocation);
			String inputFile = properties.getProperty(Config_Properties.STACKTRACE_DUMP_FILENAME, "stacktraceDump-{0}-{1}.dmp");
			String user = System.getProperty("user.name");
			// {0} is the user name and {1} a 14-digit yyyyMMddHHmmss timestamp, giving
			// "stacktraceDump-<user>-<timestamp>.dmp"; an existing file with that name is
			// overwritten.
			String fileName = MessageFormat.format(inputFile , new String[]{ user,
					new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
			});
			file = new File(stackTraceLocation + File.separator + fileName);
			fileWriter = new FileWriter(file, false);
			fileWriter.write(stackTrace);
			Log.info(this.getClass().getName(), "saveStackTrace", file.getName()+" Dumped Successfuly");
		} catch (Exception e) {
			// Write failures are logged and thrown, so main does not go on to the kill step.
			Log.logException(5, e);
			throw e;
		} finally {
			if (fileWriter != null) {
				fileWriter.flush();
				fileWriter.close();
			}
		}
	}

	/**
	 * get JMX stack trace information
	 * 
	 * @return
	 */
	public String getCompleteThreadDumpInfo() {
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String args = "";
		StringBuilder buffer = new StringBuilder();
		int loop = 1;
		if (runTime != null) {
			buffer.append("Full Aldavio thread dump "
					+ dtFormat.format(new Date()) + " name="
					+ runTime.getName() + lineSeparator);
			List<String> inputArgs = runTime.getInputArguments();
			for (final String arg : inputArgs) {
				args += "args<" + loop + "> " + arg + lineSeparator;
				loop++;
			}
			buffer.append(args);
			args = "";
			Map<String, String> props = runTime.getSystemProperties();
			Set<String> keys = props.keySet();
			for (String key : keys) {
				args += key + "=" + props.get(key) + lineSeparator;
			}
			buffer.append(args);
		}
		long[] tids = tmbean.getAllThreadIds();
		// Integer.MAX_VALUE requests each thread's full stack depth.
		ThreadInfo[] tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
		for (ThreadInfo ti : tinfos) 
			buffer.append(getThreadInfo(ti));
		return buffer.toString();
	}

	/**
	 * connect to the managed VM with this manager's pid
	 * 
	 * @throws Exception
	 */
	private void connectToManagedProcess()throws Exception {
		// This reads the list loaded in initialize, so it must run after that list has been
		// filled.
		ManagedVirtualMachine mvM = getCurrentRunningManagedVM(pid);
		if (mvM == null)
			throw new Exception("The Process, " + pid+ " is not running with JMX Params, Run Java process with JVM args, -Dcom.sun.management.jmxremote");
		
		Log.info(this.getClass().getName(), "connectToManagedProcess", "Trying to connect to the VM ID " + mvM.getVmid());
		// Empty user name and password are passed for the connection. The address is the VM's
		// local JMX service URL; ProxyClient's connect is package-private, so it is called here
		// reflectively before the MXBeans are read.
		proxyClient = ProxyClient.getProxyClient(mvM.getAddress(), "", "");
		Method connect = ProxyClient.class.getDeclaredMethod("connect", boolean.class);
		connect.setAccessible(true);
		connect.invoke(proxyClient, false);
		runTime = proxyClient.getRuntimeMXBean();
		tmbean = proxyClient.getThreadMXBean();
		Log.info(this.getClass().getName(), "connectToManagedProcess", "Connection to VM ID Successful, " + mvM.getVmid());
	}

	/**
	 * Formats one thread with its state, lock details and stack
	 * 
	 * @param ti
	 * @return
	 */
	private String getThreadInfo(ThreadInfo ti) {
		StringBuilder sb = new StringBuilder("\"" + ti.getThreadName() + "\"" + " Id="
				+ ti.getThreadId() + " in " + ti.getThreadState());
		if (ti.getLockName() != null) {
			sb.append(" on lock=" + ti.getLockName());
		}
		if (ti.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (ti.isInNative()) {
			sb.append(" (running in native)");
		}
		
		// An owner is reported only when the thread waits on a lock that another thread holds.
		if (ti.getLockOwnerName() != null) {
			sb.append("     owned by "+ ti.getLockOwnerName()+" Id="+ ti.getLockOwnerId());
		}
		sb.append(lineSeparator);
		
		for (StackTraceElement ste : ti.getStackTrace()) 
			sb.append("    at "+ ste.toString()+ lineSeparator);
		return sb.toString();
	}

	/**
	 * Get All Managed VM's Running on the machine
	 * 
	 * @throws Exception
	 */
	private void initialize() throws Exception {
		// The VM list must be loaded before connecting, because the connection looks the pid up in
		// it.
		managedVm = JVMUtils.getManagedVirtualMachines();
		connectToManagedProcess();
	}

	/**
	 * Function get Managed Virtual Machine
	 * 
	 * @param pid
	 * @return
	 */
	private ManagedVirtualMachine getCurrentRunningManagedVM(int pid) {	
		for (ManagedVirtualMachine managedVms : managedVm)
			if (managedVms.getVmid() == pid)
				return managedVms;
		return null;
	}

	/**
	 * Main Method
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// The sequence is to load settings, add a file log handler, find the pid, connect, then
		// dump and kill. Both steps default to on.
		try {				
			String propertyFileStr = System.getProperty("confProps", 
					"/aldavio/conf/stacktrace.properties");
			Properties properties = getProperties(propertyFileStr);
			FileHandler fileHandler = 
					new FileHandler(properties.getProperty(Config_Properties.LOG_FILE_NAME, "stackTraceLog.log"));
			fileHandler.setFormatter(new CustomFormatter());
			Log.addHandler(fileHandler);
			String applicationName = properties.getProperty(Config_Properties.APPLICATION_NAME);
			if(applicationName == null)
				throw new Exception("ApplicationName not specified in the property file");
			Long pid = JVMUtils.getPid(applicationName, true);		
			if(pid == null)
				throw new Exception("Failed Retreiving PID for application : "+applicationName +
						", Check if application is running");
			StackTraceDumpManager stackTraceDumper = new StackTraceDumpManager(pid.intValue(), properties);
			// Any value other than "true", ignoring case, turns the step off.
			if(Boolean.valueOf(properties.getProperty(Config_Properties.SHOULD_DUMP_STACKTRACE, "true"))) {
				Log.info(StackTraceDumpManager.class.getName(), "main", "Trying to Dump Stacktrace for "+applicationName);
				// An exception from getStacktrace or from writing the file skips the kill step.
				stackTraceDumper.saveStackTrace(applicationName);
				Log.info(StackTraceDumpManager.class.getName(), "main", "Stack trace is Dumped to  "+
						properties.getProperty(Config_Properties.STACKTRACE_DUMP_LOCATION));
			}
			
			if(Boolean.valueOf(properties.getProperty(Config_Properties.SHOULD_KILL_APPLICATION, "true"))) {
				Log.info(StackTraceDumpManager.class.getName(), "main", "Trying to Kill "+applicationName);
				boolean shouldUseSigarAPI = false;
				// The pid is looked up by name again; a failed kill throws, so the success line
				// below is logged only after a kill.
				JVMUtils.killProcess(applicationName, true, shouldUseSigarAPI);		
				Log.info(StackTraceDumpManager.class.getName(), "main", "Killing "+applicationName+" successful");
			}
		} catch (Exception e) {
			Log.logException(5, e);
		}catch (Throwable e) {
			Log.logException(5, e);
		}
	}
}
