/*
 * Reads a properties file of numbered application entries and, for each one, stops a running
 * process found by name and optional keywords, then launches the entry's command through cmd.exe.
 * Construction loads the properties, and then setup must run: it reads root, useparms, serverIP
 * and user, logs the system properties, the program properties and the classpath, and then calls
 * startRun, which depends on those fields. main separately launches two fixed batch files.
 */
package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.aldavio.pluggin.stacktrace.JVMUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class TestStartApplication {
	
	private Properties pgmProp;
	public static SimpleDateFormat filestamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
	public static SimpleDateFormat checkstamp = new SimpleDateFormat( "yyyyMMdd" );

	/**
	 * setup replaces this with the "timeout" property, or with 300 when that property is absent or
	 * not a number, so 60 only holds before setup runs.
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
	
	/**
	 * setup sets this from the "filewait" property; a value that does not parse as a long leaves
	 * it at 10.
	 */
	private long filewait = 10;
	private String prefix = null;
	private String classPart = null;
	private Date runningDate;
	
	
	public TestStartApplication(Properties pgmProp) {
		this.pgmProp = pgmProp;	
		
	}
	
	public TestStartApplication(String propertyFile){
		
		pgmProp = createProperties(propertyFile);
	}
	/**
	 * Loads the file at the given path. Any failure, such as a missing file or a malformed escape,
	 * is logged and ends the JVM with status 99, so the method returns only with loaded
	 * properties.
	 */
	private static Properties createProperties(String properties) {
        Properties props = null;
        try {
            props = new Properties();
            FileInputStream in = new FileInputStream(properties);
            props.load(in);
            in.close();
        } catch (Exception ex)
        {
        	Log.logException( 5, ex );
            System.exit( 99 );
        }
        return props;
    }	

	/**
	 * Records the run time, reads the global settings with their defaults, builds the log file
	 * path, logs the environment and then calls startRun. An exception thrown from startRun is
	 * logged and swallowed, so setup returns normally.
	 */
	public void setup(String[] args)  {

		String str = null;
		String[] arr = null;
		Properties prop = null;
		Enumeration enumeration = null;
		String key = null;
		String value = null;
		this.runningDate = new Date();

		
		this.classPart = getClass().getSimpleName();
		// Load the settings used to run the batch files
		this.root          = pgmProp.getProperty("root", "/Aldavio");
		//Flag "useparams" to tell batch file whether to pass parameters or not
		this.useparms       = pgmProp.getProperty("useparms", "false");
		this.serverIP       = pgmProp.getProperty("serverIP");
		this.user           = pgmProp.getProperty("user");
		//Get the file wait delay, 10 by default
		this.fileWait      = pgmProp.getProperty("filewait", "10");
		this.fileStr = pgmProp.getProperty("LoggerDir", "/Aldavio");
		Log.info(this.getClass().getName(), "setup", "Loader LoggerDir=" + this.fileStr );
		
		// Only a configured value shorter than 5 characters is replaced, because the "/Aldavio"
		// default is 9 characters long.
		if ( fileStr == null || fileStr.length() < 5 )
	    {
	    	fileStr = "/Aldavio/data/logs/client/";
	    }
	    
	    // With the default LoggerDir this gives
	    // "/Aldavio/TestStartApplication_<yyyyMMdd_HHmmss>.log".
	    fileStr = fileStr +"/" + classPart + "_" + filestamp.format( this.runningDate ) + ".log";

	    Log.info(this.getClass().getName(), "setup", "Logging to=" + fileStr );
	    
		// A non-numeric value such as "5m" makes parseLong throw, and the catch then sets the same
		// 300 as the default.
		str = pgmProp.getProperty("timeout", "300");
		try {
			this.timeOut = Long.parseLong(str);
		} catch (Exception e) {
			//assign time out to 300 by default
			this.timeOut = 300;
		}		
		try
		{
			this.filewait = Long.parseLong(this.fileWait);
		}
		catch (Exception e)
		{
			Log.logException( 5, e );
			Log.error(this.getClass().getName(), "setup", "Unable to Set writer");
		}	
				
	    // Write the properties we were passed
		prop = System.getProperties();
		enumeration = prop.keys();
		while ( enumeration.hasMoreElements() )
		{
			key = (String )enumeration.nextElement();
			Log.info(this.getClass().getName(), "setup", key + "=" + prop.getProperty( key ) );

		}
		enumeration = pgmProp.keys();
		
		while ( enumeration.hasMoreElements() )
		{
			key = (String )enumeration.nextElement();
			value = pgmProp.getProperty( key );				
			Log.info(this.getClass().getName(), "setup", key + "=" + value );	
		}		
		
		str = System.getProperty( "java.class.path" );
		
		// The regex splits on runs of the platform path separator, so on Windows "a.jar;;b.jar"
		// yields two entries and no empty one.
		arr = str.split( "[" + File.pathSeparator + "]+" );
		Log.info(this.getClass().getName(), "setup", "ClassPath=" );
		if ( arr == null || arr.length == 0 )
		{
			Log.info(this.getClass().getName(), "setup", "\t" + str );
			Log.info(this.getClass().getName(), "setup", str );
		}
		else
		{
			for ( int loop = 0 ; loop < arr.length ; loop++ )
			{	Log.info(this.getClass().getName(), "setup", "\t" + arr[loop] );
				Log.info(this.getClass().getName(), "setup", arr[loop] );
			}
		}
				
		try {	
			Log.info(this.getClass().getName(), "setup", "Try to start batch command=" + this.cmd );
			startRun();
			Log.info(this.getClass().getName(), "setup", "Return from startRun()" );
		} catch (Exception e) {
			  Log.logException( 5, e );
		}
		
	}
	
	/**
	 * Walks entries 1 to 9 in order and stops at the first missing appNameN or cmdN, or at a
	 * failed kill. Returns the last launched Process, or null when none was launched. Any
	 * Throwable is printed and swallowed, so after an error the caller still gets the Process that
	 * was launched last before it.
	 */
	public Process startRun(){
		
		Process p = null;
		Runtime r = Runtime.getRuntime();
		Date curr = null;
		File dir = null;
		Properties prop = null;
		
		try {
			
			
			prop = getEnvVars();
			
			if ( root == null ) {
				Log.error(this.getClass().getName(), "startRun", "Root not found");
				System.exit( 99 );
			}
			
			// Entries without rootDirN resolve against this directory: root "/Aldavio" and cmd
			// "run.bat" give "/Aldavio/bin/run.bat".
			prefix = root + "/bin/";
			dir = new File( prefix );			
			if ( dir == null ) {
				Log.error(this.getClass().getName(), "startRun", "Does not exist=" + prefix);
				System.exit( 99 );
			}
			Long pid=null;
			for(int loop = 1;loop<10;loop++)
			{
				//Initialize the cmd string and execute it. 
				appName = pgmProp.getProperty("appName" + loop);
				Log.info(this.getClass().getName(), "startRun", "Trying to retreive Pid for : "  + appName);
				if(appName == null) {
					Log.error(this.getClass().getName(), "startRun", "Value for the property, " + "appName" + loop + ", is not available");
					break;
				}else{

					// appKeyWordsN is split on commas without trimming, so "server, 8080" gives
					// "server" and " 8080". Without it, the PID is looked up by appName alone.
					appKeyWords = pgmProp.getProperty("appKeyWords" + loop);
					String[] searchKeyWords = null;
					File startDir =null;
					if((appKeyWords != null)){
						searchKeyWords = appKeyWords.split(",");
						pid = JVMUtils.getPid(appName,searchKeyWords);
					}

					else
						pid = JVMUtils.getPid(appName);

					//Kill the pid if it is already running 
					if((pid !=null)&&(JVMUtils.isProcessRunning(pid.intValue())))
					{
						try{
							// If killing fails, the loop breaks, so this entry and every later one
							// are left unstarted.
							JVMUtils.killProcess(pid);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Log.error(this.getClass().getName(), "startRun",appName + " already running, Failed Killing the process");
							break;
						}
						Log.info(this.getClass().getName(), "startRun",appName + ", " + pid + " Killed Successfuly");
					}

					//Start the applications
					this.cmd = pgmProp.getProperty("cmd" + loop);
					// A missing cmdN ends the loop after the kill step above, so that entry's old
					// process is stopped but no new one is started.
					if ( cmd == null ) break;
					// rootDirN is joined to the command with no separator, so it must end with a
					// slash: "C:/apps/" and "run.bat" give "C:/apps/run.bat". It also becomes the
					// working directory.
					this.rootDir = pgmProp.getProperty("rootDir" + loop);
					//Use the configured root directory if there is one, otherwise the bin directory
					if(this.rootDir !=null)
					{
						cmd = rootDir + cmd;
						startDir = new File(rootDir);
					}
					else
						cmd = prefix + cmd;

					//Convert the command line :"/ to "\"
					cmd = cmd.replaceAll("[/]", "\\\\");

					// After the slash conversion, "/Aldavio/bin/run.bat" is
					// "\Aldavio\bin\run.bat". When useparms is "true" in any letter case, the
					// final line is "cmd.exe /C start \Aldavio\bin\run.bat <serverIP>  <user>".
					if(useparms.equalsIgnoreCase("true"))
						cmd = "cmd.exe /C start " + cmd +" " + serverIP +"  " + user;
					else 
						cmd = "cmd.exe /C start " + cmd + " ";

					startDir = startDir==null?dir:startDir;

					//This will submit request for application but not wait for completion
					Log.info(this.getClass().getName(), "startRun", "Issusing >>>>>>>>>>>> < " + cmd + " >  <<<<<<<<<<<<<< " );
					Log.info(this.getClass().getName(), "startRun", "Dir=" + startDir.getAbsolutePath() );
					curr = new Date();
					// exec splits the string on whitespace, and with a null environment the child
					// inherits this JVM's environment. "start" makes cmd.exe return without
					// waiting for the batch file.
					p = r.exec(cmd,null ,startDir );

					Log.info(this.getClass().getName(), "startRun", "Process=" + p);
				}

			}

			Log.info(this.getClass().getName(), "startRun", "Exiting");						
			
		}catch(Throwable ex){
			ex.printStackTrace();
		}		
		
		

		return p;
		
	}
	
	
	
	/**
	 * Chooses the shell by os.name: "windows 9" is tested before the other Windows and NT checks,
	 * and anything else uses env. A value keeps everything after the first "=", so "A=b=c" gives key A
	 * and value "b=c". A repeated key keeps its last value.
	 */
	public static Properties getEnvVars() throws Throwable
	{
	    Process p = null;
	    Properties envVars = new Properties();
	    Runtime r = Runtime.getRuntime();
	    String OS = System.getProperty("os.name").toLowerCase();
	    
	        
	    if (OS.indexOf("windows 9") > -1) 
	    {
	        p = r.exec( "command.com /c set" );
	    }
	    else if ( (OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1) )
	    {
	        p = r.exec( "cmd.exe /c set" );
	    }
	    else
	    {
	        p = r.exec( "env" );
	    }
	        
	    // All output is read to end of stream before waitFor, so the child cannot stall on a full
	    // pipe while this thread waits.
	    BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
	    String line;
	    while( (line = br.readLine()) != null )
	    {
	        int idx = line.indexOf( '=' );
	        // Continuation lines of multi-line values have no key
	        if ( idx < 0 ) continue;
	        String key = line.substring( 0, idx );
	        String value = line.substring( idx+1 );
	        envVars.setProperty( key, value );
	    }
	    br.close();
	    p.waitFor();
	        
	    return envVars;
	}	
	
	
	/**
	 * Loads the file named by the confProps system property, exiting with 99 if it cannot be read.
	 * It then starts two batch files through "cmd.exe /C start", each in its own fixed working
	 * directory; an IOException from the first launch is printed and the second is still tried.
	 */
	public static void main(String[] args){
		
		String propertyFileStr = System.getProperty( "confProps", "/aldavio/conf/startgroup.properties" );

		
		TestStartApplication  startApplication = new TestStartApplication(propertyFileStr);
		
		String command = "cmd.exe /C start ";
		command = command + "RunBuy_Socket.bat";// run buy
		
		try {
			Runtime.getRuntime().exec(command,null,new File("\\Javelin\\Appia4.4\\bin\\middleware\\rawsocket\\"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		String appServer = "cmd.exe /C start ";
		appServer = appServer + "runappserver.bat";
		
		try {
			Runtime.getRuntime().exec(appServer,null,new File("C:/Aldavio/bin"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
}
