/*
 * Checked exception that carries only a message, with no cause.
 */
package com.aldavio.pluggin.startup;

public class AppAlreadyRunningException extends Exception {

    public AppAlreadyRunningException(String msg) {
        super(msg);
    }

}
