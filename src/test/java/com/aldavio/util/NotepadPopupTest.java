/*
 * Checks that popupNotePad shows the given text in a visible frame titled Notepad. It polls every
 * 100 ms, up to fifty times, and disposes each matching frame it finds; the test is skipped
 * without a display.
 */
package com.aldavio.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class NotepadPopupTest {

	@Test
	void statusTextIsShownInANotepadWindow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		SystemStartupUtils.popupNotePad("Order Server started successfully");
		JTextArea shown = null;
		for (int i = 0; i < 50 && shown == null; i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames()) {
				if (frame.isVisible() && "Notepad".equals(frame.getTitle())) {
					// The test expects a JFrame whose first content component is a scroll pane
					// viewing the JTextArea.
					JScrollPane pane = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
					JTextArea text = (JTextArea) pane.getViewport().getView();
					if (text.getText().equals("Order Server started successfully")) {
						shown = text;
					}
					frame.dispose();
				}
			}
		}
		assertNotNull(shown);
	}
}
