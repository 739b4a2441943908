/*
 * Stand-in for the maker's com.aldavio.library.io.ContinuousFileReader (not served): follows a file
 * on its own thread and hands on the lines appended to it.
 */
package com.aldavio.library.io;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ContinuousFileReader {

	public interface Listener {
		/** Each line already in the file when reading starts from its beginning. */
		void loadLine(String line);

		void endLoadLines();

		void startReadLines();

		/** Each line appended since the last pass. */
		void readLine(String line);

		void endReadLines();

		void error(Throwable throwable);
	}

	private String path;
	private Listener listener;
	private long scanPeriod;
	private volatile boolean reading;

	public ContinuousFileReader(String path, Listener listener, long scanPeriod) {
		this.path = path;
		this.listener = listener;
		this.scanPeriod = scanPeriod;
	}

	/**
	 * Loads the lines already there, then follows what is appended.
	 */
	public void startReading() {
		start(-1);
	}

	/**
	 * Follows what stands after the given position.
	 */
	public void startReading(long position) {
		start(position);
	}

	/**
	 * Ends the reading thread after its current pass; safe from a listener callback.
	 */
	public void stopReading() {
		reading = false;
	}

	private void start(final long position) {
		reading = true;
		Thread thread = new Thread("ContinuousFileReader " + path) {
			public void run() {
				read(position);
			}
		};
		thread.start();
	}

	private void read(long position) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			if (position < 0) {
				file.seek(0);
				for (String line : readLines(file, pending, file.length())) {
					listener.loadLine(line);
				}
				listener.endLoadLines();
			} else {
				file.seek(position);
			}
			while (reading) {
				String[] lines = readLines(file, pending, file.length());
				if (lines.length > 0) {
					listener.startReadLines();
					for (String line : lines) {
						listener.readLine(line);
					}
					listener.endReadLines();
				}
				Thread.sleep(scanPeriod);
			}
		} catch (Throwable t) {
			reading = false;
			listener.error(t);
		}
	}

	/**
	 * Reads up to the given length and returns the complete lines; an unfinished last line waits in
	 * pending for the next pass.
	 */
	private static String[] readLines(RandomAccessFile file, ByteArrayOutputStream pending, long length) throws Exception {
		List<String> lines = new ArrayList<String>();
		byte[] buffer = new byte[8192];
		while (file.getFilePointer() < length) {
			int count = file.read(buffer, 0, (int) Math.min(buffer.length, length - file.getFilePointer()));
			if (count <= 0) {
				break;
			}
			for (int i = 0; i < count; i++) {
				if (buffer[i] == '\n') {
					String line = pending.toString();
					lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
					pending.reset();
				} else {
					pending.write(buffer[i]);
				}
			}
		}
		return lines.toArray(new String[lines.size()]);
	}
}
