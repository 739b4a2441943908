package com.aldavio.pluggin.stacktrace;

import com.indigo.utils.Log;
import com.indigo.utils.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sun.jvmstat.monitor.HostIdentifier;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.MonitoredVmUtil;
import sun.jvmstat.monitor.VmIdentifier;
import jdk.internal.agent.ConnectorAddressLink;

/**
 * General Utilities 
 */
public class JVMUtils {
	public static final String SIGNAL = "SIGTERM";
	public static final String RESOURCE_BUNDLE = "stacktrace";
	public static final String CLASS_NAME = JVMUtils.class.getName();
	
	/**
	 * kill windows process using title name
	 * @param windowTitle
	 * @throws Exception
	 */
	public static void killWindowsProcess(String windowTitle) throws Exception {
		if(!Util.isWindows())
			throw new Exception("Operating Not supported for Non Window OS Process");
		try {
			// /T also ends child processes, and the trailing * makes the filter match every window
			// whose title starts with windowTitle.
			Process process = Runtime.getRuntime().exec("taskkill /F /T /FI \"WINDOWTITLE eq "+ windowTitle + "*\"");
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuffer buff = new StringBuffer();

			String line = null;
			// Output is drained before waitFor so the child cannot stall on a full output pipe.
			while ((line = out.readLine()) != null) {
				buff.append(line + System.getProperty("line.separator"));
			}
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				throw new Exception("command failed, exit value: " + exitValue);
			}
			
			buff.append("-"+ windowTitle);
			Log.info(CLASS_NAME, "killWindowsProcess", buff.toString());
		} catch (Exception e) {
			Log.logException(5, e);
			// Any failure, including a non-zero exit code, is logged and rethrown with the window
			// title added.
			throw new Exception("Failed Executing Kill Command with title "+windowTitle +" , "+e.getMessage());
		}
	}

	/**
	 * kill process by id, using taskkill on Windows and kill -9 elsewhere
	 * @param pid for UNIX Process or Unique PID for Window Processes
	 * @throws Exception
	 */
	public static void killProcess(long pid) throws Exception {
		List<String> result = null;
		StringBuilder builder = null;
		// Windows is detected by its ";" path separator; every other platform gets kill -9.
		boolean isWindows = System.getProperty("path.separator").equals(";");
		try {
			if (isWindows) 
				result = getOutputStream(new String[]{"taskkill", "/F", "/PID", String.valueOf(pid)});
			else 
				result = getOutputStream(new String[]{"kill", "-9", String.valueOf(pid)});
			builder = new StringBuilder();
			// Output lines are joined with no separator between them.
			for (String line : result) {
				builder.append(line);
			}
			Log.info(CLASS_NAME, "killProcess", builder.toString());			
						
		} catch (Exception e) {
			Log.logException(5, e);
			throw new Exception("Failed Executing Kill Command, "
					+ e.getMessage());
		}
	}
	
	/**
	 * Function kills the process with the given name, looked up through the JPS Tool;
	 * failures while killing are logged and thrown
	 * @param processName
	 * @param isJavaProcess
	 * @param shouldUseSigarAPI not used
	 * @throws Exception if the process id cannot be found or the kill fails
	 */
	public static void killProcess(String processName, boolean isJavaProcess,boolean shouldUseSigarAPI) throws Exception {
		Long pid = getPid(processName, isJavaProcess);
		if(pid == null)
			throw new Exception("Failed Retreiving the Process Id of the process, "+processName);
		try {
			killProcess(pid.longValue());
		} catch (Exception e) {
			Log.error(CLASS_NAME, "killProcess", "Failed Killing Process : "+processName+", PID : "+pid);
			Log.logException(5, e);
			throw e;
		}
	}

	/**
	 * Function get PID For Java Process Name passed as a parameter to the function
	 * @param processName
	 * @return
	 * @throws Exception
	 */
	public static Long getPid( String processName) throws Exception {
		return getPid( processName, true);
	}
	
	
	/**
	 * get Process ID for the process passed as a parameter to the function
	 * @param processName
	 * @param isJavaProcess
	 * @return
	 * @throws Exception
	 */
	public static Long getPid( String processName, boolean isJavaProcess) throws Exception {
		// The first jps entry whose main class or jar contains processName, ignoring case, wins;
		// "App" also matches "MyAppServer", and an empty name matches the first entry listed.
		List<ManagedVirtualMachine> mVms  = getAllJavaRunningProcess();
		for (ManagedVirtualMachine mv : mVms) 
			if(mv.getVmName().toLowerCase().indexOf(processName.toLowerCase()) != -1)
				return new Long(mv.getVmid());
		return null;
	}

	/**
	 * Function gets the Process ID (PID) of the java process passed as a parameter
	 * @param processName
	 * @param processKeyWords
	 * @return
	 * @throws Exception
	 */
	public static Long getPid( String processName, String[] processKeyWords) throws Exception {
		List<ManagedVirtualMachine> vms = getAllJavaRunningProcess();
		for ( ManagedVirtualMachine vm : vms) {
		 // The name must match exactly, ignoring case, and at least one keyword must occur in the
		 // arguments; an empty keyword array never matches, so null is returned.
		 if (processName.equalsIgnoreCase(vm.getVmName())) {
				for (String keyWord : processKeyWords)	{
				if(vm.getCmdLine().toLowerCase().indexOf(keyWord.toLowerCase()) != -1)
					return new Long(vm.getVmid());
				}
		  } 
	  } 
		return null;		
	}
	
	/**
	 * Function executes the command and returns the out as a list 
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	public static List<String> getOutputStream(String[] cmd) throws Exception {
		Process process = null;
		BufferedReader err = null;
		BufferedReader out = null;
		try {
			// Standard output is read to the end before the error stream is read.
			process = Runtime.getRuntime().exec(cmd);
			String line = null;
			out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			List<String> list = new ArrayList<String>();
			while ((line = out.readLine()) != null) 
				list.add(line);
			
			err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			StringBuffer errorString = new StringBuffer();
			while((line = err.readLine()) != null) 
				errorString.append(line + System.getProperty("line.separator"));
			
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				// The caught exception is wrapped below, so the message becomes "command failed,
				// exit value: 1, Failed Running Command".
				throw new Exception("command failed, exit value: " + exitValue);
			}
			
			return list;
		} catch (Throwable t) {
			String message = "Failed Running Command";
			// Because of operator precedence the suffix is added only when a message exists; a
			// message-less throwable gives just "Failed Running Command".
			throw new Exception(t.getMessage() == null ? message : t.getMessage()
					+ ", " + message);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Throwable t) {}
			try {
				if (err != null) {
					err.close();
				}
			} catch (Throwable t) {}
			try {
				if (process != null) {
					process.destroy();
				}
			} catch (Throwable t) {
				Log.logException(5, t);
			}
		}
	}
	
	/**
	 * returns true if JDK 1.6 is enabled
	 * @return
	 */
	public static boolean isJStackSupported() {
		String javaVersion = System.getProperty("java.version");
		// Only a java.version starting with "1.6" selects jstack; every other value falls back
		// to the JMX dump.
		return  javaVersion.startsWith("1.6");
	}

	/**
	 * returns all Managed Virtual Machines with Active ports running on the machine 
	 * @return
	 */
	public static List<ManagedVirtualMachine> getManagedVirtualMachines() throws Exception {
		Log.info(CLASS_NAME, "getManagedVirtualMachines", "Trying to retrevice All Managed Virtual Machines");
		MonitoredHost host;
		Set<Integer> activeVms;
		try {
		    // A null host identifier selects the local host.
		    host = MonitoredHost.getMonitoredHost(new HostIdentifier((String)null));
		    activeVms = host.activeVms();
		} catch (URISyntaxException sx) {
			Log.logException(5, sx);
		    // Setup errors become InternalError, an Error that escapes catch (Exception) blocks;
		    // StackTraceDumpManager.main also catches Throwable for this reason.
		    throw new InternalError(sx.getMessage());
		} catch (MonitorException mx) {
			Log.logException(5, mx);
		    throw new InternalError(mx.getMessage());
		}
		List<ManagedVirtualMachine> managedVMsList = new ArrayList<ManagedVirtualMachine>();		
		for (Integer vm : activeVms) {
		    try {
				int vmid = vm.intValue();
				// A null address means the VM exposes no local JMX connector, so the list holds
				// only VMs that can be reached over JMX.
				String address = ConnectorAddressLink.importFrom(vmid);
				if (address == null) 
				    continue;
				VmIdentifier vmId = new VmIdentifier(Integer.toString(vmid));
				MonitoredVm monitoredVm = host.getMonitoredVm(vmId);
				String cmdLine =  MonitoredVmUtil.commandLine(monitoredVm);
				host.detach(monitoredVm);
				managedVMsList.add(new ManagedVirtualMachine(vmid, address, cmdLine));
		    } catch (Exception x) {
				Log.logException(5, x);
		    }
		}
		Log.info(CLASS_NAME, "getManagedVirtualMachines", "Managed VM's "+managedVMsList);
		return managedVMsList;
	}
	
	/**
	 * Get All Running Java Processes
	 * @return list of {@link ManagedVirtualMachine}
	 * @throws Exception
	 */
	public static List<ManagedVirtualMachine> getAllJavaRunningProcess() throws Exception {
		// With -ml each line is "pid mainClassOrJar args...".
		String[] command = {"jps", "-ml"};
		List<String> jpsOutput = getOutputStream(command);
		List<ManagedVirtualMachine> mvList = new ArrayList<ManagedVirtualMachine>();
		for(String line :  jpsOutput){
			// Splitting on single spaces: "1234 com.x.Main -a b" gives vmid 1234, name
			// "com.x.Main" and cmdLine "-a b " with a trailing space. Lines with only a pid are
			// skipped, and a non-numeric first token throws NumberFormatException, which aborts
			// the whole listing.
			String[] raJps = line.split(" ");
			if(raJps.length >= 2) {
				String pid = raJps[0]; 
				String name = raJps[1];
				StringBuffer remainingArgs = new StringBuffer();
				for(int i = 2; i < raJps.length; i++)
					remainingArgs.append(raJps[i]).append(" ");
				// Entries built from jps have a null address, so they cannot be used for a JMX
				// connection.
				mvList.add(new ManagedVirtualMachine(Integer.parseInt(pid), null, remainingArgs.toString(), name));
			}
		}
		return mvList;	
	}
	
	/**
	 * Finds the running java process with the given id
	 * @param pid
	 * @return the process info, or null if it is not running
	 */
	public static ManagedVirtualMachine getCurrentlyRunningVMInfo(int pid) throws Exception {
		List<ManagedVirtualMachine> managedVMList = getAllJavaRunningProcess(); 
		for (ManagedVirtualMachine mVm : managedVMList) 
			if(mVm.getVmid() == pid)
				return mVm;
		return null;
	}
	
	/**
	 * @param pid
	 * @return true if a java process with the given id is running
	 * @throws Exception
	 */
	public static boolean isProcessRunning(int pid) throws Exception {
		return getCurrentlyRunningVMInfo(pid) != null;
	}	
	
	/**
	 * main method
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getManagedVirtualMachines());
	}
}
