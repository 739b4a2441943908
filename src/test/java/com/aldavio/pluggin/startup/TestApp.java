package com.aldavio.pluggin.startup;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A small application for the tests: writes the given lines to a new log file
 * {@code <logDir>/<prefix><yyyyMMdd_HHmmss>.log}, then keeps running.
 */
public class TestApp {

	public static void main(String[] args) throws Exception {
		Thread.sleep(300);
		File log = new File(args[0], args[1] + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
		try (PrintWriter writer = new PrintWriter(new FileWriter(log, true), true)) {
			for (int i = 2; i < args.length; i++) {
				writer.println(new Date() + " " + args[i]);
				Thread.sleep(200);
			}
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * Writes an executable script dir/name that starts this application with the given arguments.
	 */
	public static File script(File dir, String name, String... args) throws Exception {
		StringBuilder command = new StringBuilder("#!/bin/sh\nexec java -cp '" + System.getProperty("java.class.path") + "' "
				+ TestApp.class.getName());
		for (String arg : args) {
			command.append(" '").append(arg).append("'");
		}
		File script = new File(dir, name);
		Files.write(script.toPath(), (command + "\n").getBytes());
		script.setExecutable(true);
		return script;
	}

	/**
	 * Starts this application directly, as a JVM of the test's own.
	 */
	public static Process start(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = TestApp.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).start();
	}

	/**
	 * A port nothing listens on now.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Ends every process whose command line names the given marker, such as a test's folder.
	 */
	public static void killAll(String marker) {
		ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().map(c -> c.contains(marker)).orElse(false))
				.forEach(ProcessHandle::destroyForcibly);
	}
}
