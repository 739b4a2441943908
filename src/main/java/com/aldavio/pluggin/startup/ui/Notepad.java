package com.aldavio.pluggin.startup.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * A plain text window, the way the startup status is shown in notepad.
 */
public class Notepad {

	private JTextArea textArea;

	public Notepad(String text) {
		textArea = new JTextArea(text, 30, 80);
	}

	/**
	 * Shows the text in its own frame; with exitOnClose, closing the frame ends the JVM.
	 */
	public void showinFrame(boolean exitOnClose) {
		JFrame frame = new JFrame("Notepad");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		frame.setDefaultCloseOperation(exitOnClose ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
