/*
 * Polls a set of applications to see which are still running. While any of them runs, each poll
 * logs their names and returns null; once none runs, it returns true. Cleanup empties the set
 * given to the constructor, which is the caller's own set object.
 */
package com.aldavio.pluggin.startup;

import com.indigo.utils.Log;
import com.aldavio.library.util.Pollable;
import com.aldavio.pluggin.startup.data.ApplicationData;
import com.aldavio.util.SystemStartupUtils;

import java.util.Set;

/**
 * RunningApplicationPollable class will poll the list of running Applications
 */
public class RunningApplicationPollable implements Pollable {

    private Set<ApplicationData> runningApps;

    public RunningApplicationPollable(Set<ApplicationData> runningApps) {
        this.runningApps = runningApps;
    }

    @Override
    public void cleanup() throws Exception {
        if (runningApps != null) {
            runningApps.clear();
        }
    }

    @Override
    public void init() throws Exception {

    }

    @Override
    public Object poll() throws Exception {
        StringBuffer buffer = new StringBuffer();
        for (ApplicationData appData : runningApps) {
            if (SystemStartupUtils.isApplicationRunning(appData)) {
                buffer.append(appData.getName()).append(", ");
            }
        }
        // For example, apps A and B with only B running give "Running Applications:B, ", keeping
        // the trailing separator.
        if (buffer.length() > 0) {
            buffer.insert(0, "Running Applications:");
            Log.notice(RunningApplicationPollable.class.getSimpleName(), "poll", buffer.toString());
        } else {
            // True means no listed application is running; an empty set also gives true.
            return true;
        }
        // Null means at least one application is still running.
        return null;
    }

}
