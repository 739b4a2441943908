/*
 * Stand-in for the maker's configuration library class
 * com.aldavio.configuration.ui.editor.AddNodeEditor (not served): asks for the name of a new node.
 */
package com.aldavio.configuration.ui.editor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddNodeEditor {

	public static class EditorInfo {
		private String value;

		public EditorInfo(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private JTextField nameField = new JTextField(20);

	public Component getEditorComponent() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JLabel("Name"), BorderLayout.WEST);
		panel.add(nameField, BorderLayout.CENTER);
		return panel;
	}

	public Object get() {
		return new EditorInfo(nameField.getText().trim());
	}
}
