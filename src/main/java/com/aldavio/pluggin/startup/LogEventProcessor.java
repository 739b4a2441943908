package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.Util;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.pluggin.startup.data.StartupData;
import com.aldavio.pluggin.startup.data.SystemStartupConstants;
import com.aldavio.util.LogFileReader;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * LogEventProcessor. LogEventProcessor captures LogEvents. LogEventProcessor
 * evaluates log events to determine exception or startupkeywords. Then class
 * succeeds or fails the Startup of an Application.
 */

public class LogEventProcessor implements LogFileReader.LogEventNotifier {

    private ApplicationData appData;
    private StartupData.SystemConfig systemConfigData;
    private StatusListener statusListener;
    /**
     * A synchronized, insertion-ordered set, so repeated exception text is kept once, in the order
     * first seen.
     */
    private Set<String> exceptions = Collections.synchronizedSet(new LinkedHashSet<String>());
    // search keywords results will be recored here
    private MultiValueMap searchKeyWordResults = new MultiValueMap();
    private volatile boolean triedStopping;
    private Timer nextAppTimer;

    public LogEventProcessor(ApplicationData data, StartupData.SystemConfig systemConfigData, StatusListener statusListener) {
        Util.assertNotNull(data);
        Util.assertNotNull(statusListener);
        this.appData = data;
        this.systemConfigData = systemConfigData;
        this.statusListener = statusListener;
        init();
    }

    /**
     * The timer fires first after the configured wait and then every wait period until cancelled.
     * For example, a 30 second wait fires at 30 s, 60 s, and so on.
     */
    private void init() {
        nextAppTimer = new Timer();
        nextAppTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The tick holds the processor's lock, so it cannot interleave with a log event;
                // once an outcome is reported, triedStopping makes it do nothing.
                synchronized (LogEventProcessor.this) {
                    if (!triedStopping) {
                        // The property is read on every tick, so it can change while waiting. Only
                        // text that BooleanUtils treats as true, such as "true", "yes" or "on",
                        // enables it.
                        final boolean shouldMoveToNextAppOnTimeOut = BooleanUtils.toBoolean(System
                                .getProperty(SystemStartupConstants.System_Properties.moveNextTimeout.name(), "false"));
                        if (shouldMoveToNextAppOnTimeOut) {
                            Log.notice(getClass().getName(), "init", "It Seems " + appData.getDescription()
                                    + " has already started!!" + ToStringBuilder.reflectionToString(LogEventProcessor.this));
                            // With moveNextTimeout set, a timeout counts as a successful start.
                            handleSuccess();
                        } else {
                            StringBuffer timeOutMessage = new StringBuffer();
                            timeOutMessage.append(appData.getDescription() + " Time out , Wait Time : "
                                    + systemConfigData.getNextAppWaitTime() + " Sec"
                                    + System.getProperty("line.separator", "\n"));
                            timeOutMessage.append("Application Failed to Start, Stopping the Startup Process.");
                            // The timer is cancelled before reporting, so no later tick reports the
                            // failure again, and triedStopping keeps a later startup line from
                            // reporting success after it.
                            triedStopping = true;
                            nextAppTimer.cancel();
                            nextAppTimer.purge();
                            statusListener.failed(timeOutMessage.toString(), new Exception(timeOutMessage.toString()));
                        }

                    }
                }
            }
        }, systemConfigData.getNextAppWaitTime() * 1000L, systemConfigData.getNextAppWaitTime() * 1000L);

    }

    /**
     * Stops the timeout timer so a later tick cannot also report failure or success.
     */
    public synchronized void notifyError(Throwable t) {
        Log.notice(this.getClass().getName(), "notifyError",
                "Error in Starting " + appData.getName() + ", reason : " + t.getMessage());
        triedStopping = true;
        nextAppTimer.cancel();
        statusListener.failed(t.getMessage(), t);
    }

    /**
     * Exception lines are only collected and are never checked for keywords or the startup key.
     * Keyword matching ignores case. Lines after the outcome is reported are ignored, so the
     * exceptions and keyword results handed on no longer change.
     */
    public synchronized void notifyLogEvent(LogFileReader.LogEvent logEvent) {
        if (triedStopping) {
            return;
        }
        if (logEvent.isException()) {
            Log.debug(this.getClass().getName(), "notifyLogEvent", "Found Exception " + logEvent);
            exceptions.add(logEvent.getDetails());
            return;
        }
        final String line = logEvent.getDetails().toLowerCase();

        // The map is guarded on its own as well as by this object's lock.
        synchronized (searchKeyWordResults) {
            List<String> logSearchKeyWords = appData.getLogSearchKeywords();
            if (CollectionUtils.isNotEmpty(logSearchKeyWords)) {
                for (String keyWord : appData.getLogSearchKeywords()) {
                    if (line.indexOf(keyWord.toLowerCase()) != -1) {
                        Log.info(this.getClass().getName(), "notifyLogEvent",
                                "Found keyWord, " + keyWord + "in " + logEvent.getDetails());
                        // we found the keyword
                        searchKeyWordResults.put(keyWord, logEvent.getDetails());
                    }
                }
            }
        }

        // This runs after the keyword scan, so the line that reports success is also recorded
        // under any keywords it contains.
        if (line.indexOf(appData.getStartupkeyword().toLowerCase()) != -1) {
            Log.info(this.getClass().getName(), "notifyLogEvent", "Line : " + logEvent.getDetails());
            handleSuccess();
        }
    }

    /**
     * triedStopping is set before cancelling. This method is reached from both the log thread and
     * the timer thread, each holding this object's lock, and reports success only once, never
     * after a failure.
     */
    private synchronized void handleSuccess() {
        if (triedStopping) {
            return;
        }
        triedStopping = true;
        nextAppTimer.cancel();
        nextAppTimer.purge();
        statusListener.succeeded(
                new StartupApplicationState.Result(appData, exceptions, new Date(), searchKeyWordResults));
    }
}
