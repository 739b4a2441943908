/*
 * Stand-in for the maker's com.aldavio.library.ui.UIUtils (not served): message dialogs.
 */
package com.aldavio.library.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

public class UIUtils {

	public static void showMessage(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showError(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
