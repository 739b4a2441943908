/*
 * Stand-in for the maker's com.aldavio.base.AldavioProcess (not served): which of the maker's
 * programs this process is.
 */
package com.aldavio.base;

public class AldavioProcess {

	public enum ProcessCode {
		SYSTEM_STARTUP
	}

	private static final AldavioProcess INSTANCE = new AldavioProcess();

	private ProcessCode processCode;

	public static AldavioProcess getInstance() {
		return INSTANCE;
	}

	public void setProcessCode(ProcessCode processCode) {
		this.processCode = processCode;
	}
}
