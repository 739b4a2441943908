/*
 * Stand-in for the Appia middleware client's MiddlewareInterface (not served): a socket connection
 * to the engine. The engine answers the line SESSIONS with one line per session,
 * description|local firm|remote firm|in seq|out seq|connect state, and a last line ".".
 */
package com.javtech.appia.javatoolkit.middleware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MiddlewareInterface {

	private String host;
	private int port;
	private String connectionName;
	private Socket socket;

	MiddlewareInterface(String host, int port, String connectionName) {
		this.host = host;
		this.port = port;
		this.connectionName = connectionName;
	}

	public void open() throws IOException {
		socket = new Socket(host, port);
		socket.setSoTimeout(30000);
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to release
			}
			socket = null;
		}
	}

	public SessionInfo[] getAllSessionInfo() throws IOException {
		if (socket == null) {
			throw new IOException(connectionName + " is not open");
		}
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out.println("SESSIONS");
		List<SessionInfo> sessions = new ArrayList<SessionInfo>();
		String line;
		while ((line = in.readLine()) != null && !line.equals(".")) {
			String[] fields = line.split("\\|", -1);
			if (fields.length < 6) {
				throw new IOException("Unexpected answer from the engine : " + line);
			}
			sessions.add(new SessionInfo(fields[0], fields[1], fields[2], Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim())));
		}
		return sessions.toArray(new SessionInfo[sessions.size()]);
	}
}
