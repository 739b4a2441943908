/*
 * Stand-in for the maker's configuration library interface com.aldavio.configuration.IConfigAction
 * (not served): a custom action of a description, run on a node of the configuration.
 */
package com.aldavio.configuration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public interface IConfigAction extends ActionListener {

	/**
	 * @param parentConfig the node whose description holds the action
	 * @param currentConfig the node selected when the action ran
	 */
	void actionPerformed(ActionEvent actionEvent, Config parentConfig, Config currentConfig);
}
