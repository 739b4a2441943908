/*
 * Stand-in for the Appia middleware client's Logger (com.javtech.appia.javatoolkit.middleware, not
 * served): how many days of client logs to keep; this client writes none.
 */
package com.javtech.appia.javatoolkit.middleware;

public class Logger {

	private static int logKeep;

	public static void setLogKeep(int days) {
		logKeep = days;
	}
}
