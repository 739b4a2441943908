/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.aldavio.pluggin.startup;

public class StartupAppRunningException extends Exception {

    public StartupAppRunningException(String message) {
	super(message);
    }

}
