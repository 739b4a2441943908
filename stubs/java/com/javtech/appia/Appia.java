/*
 * Plain stand-in for the Appia FIX engine (a host program, not rebuilt): listens on the port given
 * first on its command line and answers the middleware's SESSIONS request with the sessions listed
 * in the file given second, one per line as
 * description|local firm|remote firm|in seq|out seq|connect state (0 to 5); # starts a comment.
 */
package com.javtech.appia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Appia {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String sessionsFile = args[1];
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Appia stand-in listening on port " + server.getLocalPort());
			while (true) {
				try (Socket client = server.accept()) {
					answer(client, sessionsFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void answer(Socket client, String sessionsFile) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		String request;
		while ((request = in.readLine()) != null) {
			if (request.trim().equals("SESSIONS")) {
				for (String line : Files.readAllLines(Paths.get(sessionsFile), StandardCharsets.UTF_8)) {
					if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
						out.println(line.trim());
					}
				}
			}
			out.println(".");
		}
	}
}
