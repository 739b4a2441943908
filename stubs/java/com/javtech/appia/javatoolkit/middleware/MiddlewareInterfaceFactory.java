/*
 * Stand-in for the Appia middleware client's MiddlewareInterfaceFactory (not served).
 */
package com.javtech.appia.javatoolkit.middleware;

public class MiddlewareInterfaceFactory {

	/**
	 * A client for the engine's socket middleware at host:port; nothing is connected until open().
	 */
	public static MiddlewareInterface getSocketMiddlewareInterface(String host, int port, String connectionName,
			boolean secure) {
		return new MiddlewareInterface(host, port, connectionName);
	}
}
