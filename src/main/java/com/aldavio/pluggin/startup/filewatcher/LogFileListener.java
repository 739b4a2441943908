package com.aldavio.pluggin.startup.filewatcher;

import com.indigo.utils.Log;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.TimeOutException;
import com.aldavio.pluggin.startup.data.ApplicationData;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This listener is responsible for monitoring the log directory for a single
 * application and receive the log file for that application. This utility
 * provides a time out facility using which immediately after the timeout
 * interval, if it fails to get the log file name, then it calls the failed
 * call back of the StatusListener instance passed in as the construction
 * parameter.
 */
public class LogFileListener extends ResourceListenerAdapter {

    private ApplicationData appData;
        
    /**
     * -1 disables the timeout.
     */
    private long timeOutInterval = -1;
    
    private StatusListener sl;
    
    /**
     * Cleared on the first success or on timeout, by whichever comes first, so that only one of
     * the success and failure callbacks is made.
     */
    private AtomicBoolean isActive = new AtomicBoolean(true);
    
    public LogFileListener(ApplicationData appData, long timeOutInterval, StatusListener sl) {
        this.appData = appData;
        this.timeOutInterval = timeOutInterval;
        this.sl = sl;
        initializeTimer();
    }
    
    
    private void initializeTimer(){
    	
    	// Only exactly -1 skips the timer. Zero fires at once, and any other negative value makes
    	// Timer.schedule throw IllegalArgumentException from the constructor.
    	if(timeOutInterval == -1) 
    		return;
    	
        // Creates a non-daemon timer thread for a single run. Both branches cancel it, so the
        // thread ends after the task runs.
        Timer timer = new Timer("LogFileSearchTimer");
        timer.schedule(new TimerTask(){
        
            public void run(){
                if (isActive.compareAndSet(true, false)){
                    StringBuffer buff = new StringBuffer();
                    buff.append("Failed finding log file, Log File Search Timed out \n ");
                    buff.append("Application Description : " + appData.getDescription() + "\n");
                    buff.append("Log Directory Path : " + appData.getLogDirPath() + "\n");                    
                    // Inside the anonymous TimerTask, getClass() names that anonymous class.
                    Log.error(this.getClass().getName(), "initializeTimer", buff.toString());
                    // The timer is cancelled before sl.failed, so its thread ends even if the
                    // callback throws.
                    timer.cancel();                                       
                    sl.failed(buff.toString(), new TimeOutException(buff.toString()));
                    
                }else{
                	timer.cancel();
                }                

            }            
        }, timeOutInterval);
        
    }

    
    /**
     * Only the first matching add or change before the timeout calls succeeded.
     */
    public void onAdd(Object newResource){
        super.onAdd(newResource);
        // Any argument other than a File throws ClassCastException.
        File newFileAdded = (File)newResource;
        if (isLogFileValid(newFileAdded)){
            // A new file starts with offset 0.
            handleSuccess(new LogFileDetails(newFileAdded, true, 0));
        }
    }


    public void onChange(Object changedResource){
        super.onChange(changedResource);
        
        ResourceChangeInfo resourceChangeInfo = null;
        File logFileChanged = null;
        
        // Any other type is only logged and never counts as success.
        if(changedResource instanceof ResourceChangeInfo){			
			resourceChangeInfo = (ResourceChangeInfo)changedResource;
			logFileChanged = resourceChangeInfo.getFile();
			
			if (isLogFileValid(logFileChanged)){
	            handleSuccess(new LogFileDetails(logFileChanged, false, resourceChangeInfo.getPreviousFileSize()));
	        }
	        else 
	            Log.notice(this.getClass().getName(), "onChange", "Not a valid file : " + logFileChanged.getName());
		}
        else{  
        	Log.notice(getClass().getName(), "onChange", "Not a valid file change object: " + changedResource);
        }
        
       
    }
    
    private boolean isLogFileValid(File logFile){
        
        // The suffix check is case-sensitive: "app.LOG" is rejected.
        if (logFile.getName().endsWith(".log"))
            return true;
        else 
            return false;
    }
    
    private void handleSuccess(LogFileDetails logFileDetails){
        if (isActive.compareAndSet(true, false)) {
            sl.succeeded(logFileDetails);
        }
    }
    
    /**
     * isNewFile is true with size 0 when built from onAdd, and false with the previous snapshot
     * size when built from onChange.
     */
    public static class LogFileDetails{
        
        private File logFile;
        private boolean isNewFile;
        private long fileSize;
        
        public LogFileDetails(File logFile, boolean isNewFile, long fileSize) {
            this.logFile = logFile;
            this.isNewFile = isNewFile;
            this.fileSize = fileSize;
        }
        
        
        public File getLogFile(){
            return logFile;
        }
        
        public boolean isNewFile(){
            return isNewFile;
        }
        
        public long getFileSize(){
            return fileSize;
        }
        
    }
}
