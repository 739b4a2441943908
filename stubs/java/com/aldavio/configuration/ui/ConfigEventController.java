/*
 * Stand-in for the maker's configuration library class
 * com.aldavio.configuration.ui.ConfigEventController (not served): adds, deletes and validates
 * configuration nodes and tells the registered listeners.
 */
package com.aldavio.configuration.ui;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.StatusListener;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigEventController {

	public interface ConfigUIListener {
		void configAdded(AddConfigEvent addConfigEvent);

		void configDeleted(DeleteConfigEvent deleteConfigEvent);
	}

	public static class ConfigUIListenerAdapter implements ConfigUIListener {
		public void configAdded(AddConfigEvent addConfigEvent) {
		}

		public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
		}
	}

	private static final ConfigEventController INSTANCE = new ConfigEventController();

	private List<ConfigUIListener> listeners = new CopyOnWriteArrayList<ConfigUIListener>();
	private Set<Config> validationErrors = Collections.synchronizedSet(new HashSet<Config>());
	private String optionPaneMessage;

	public static ConfigEventController getInstance() {
		return INSTANCE;
	}

	public void addConfigListener(ConfigUIListener listener) {
		listeners.add(listener);
	}

	public void removeConfigListener(ConfigUIListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Puts a new instance named name, holding the description's defaults, under parent.
	 */
	public Config addConfig(String name, Config parent, ConfigDescription description, boolean remoteEvent) {
		Config newConfig = ConfigHelper.getDefaultConfig(parent, description);
		newConfig.setId(name);
		for (ConfigUIListener listener : listeners) {
			listener.configAdded(new AddConfigEvent(newConfig, !remoteEvent));
		}
		return newConfig;
	}

	/**
	 * Tells the listeners that config is deleted; the owner of the tree takes it out.
	 */
	public void deleteConfig(Config config, boolean remoteEvent, Component source) {
		Set<Config> deleted = Collections.singleton(config);
		for (ConfigUIListener listener : listeners) {
			listener.configDeleted(new DeleteConfigEvent(deleted, !remoteEvent));
		}
	}

	/**
	 * Checks that every required value of config is set, then answers succeeded(config) or
	 * failed(message naming what is missing).
	 */
	public void saveConfig(Config config, ConfigDescription description, StatusListener listener) {
		List<String> missing = new ArrayList<String>();
		validate(config, description, "", missing);
		if (missing.isEmpty()) {
			listener.succeeded(config);
		} else {
			String message = "Required values missing : " + missing;
			listener.failed(message, new Exception(message));
		}
	}

	private void validate(Config config, ConfigDescription description, String path, List<String> missing) {
		boolean valid = true;
		for (ConfigDescription childDescription : description.getChildren()) {
			if (childDescription.isMultipleInstances()) {
				for (Config instance : config.getChildren()) {
					if (childDescription.getKey().equals(instance.getKey())) {
						validate(instance, childDescription, path + instance + "/", missing);
					}
				}
			} else if (childDescription.isRequired()) {
				Config child = config.getChild(childDescription.getKey());
				Object value = (child == null) ? null : child.getValue();
				if (value == null || value.toString().trim().isEmpty() || (value instanceof List && ((List<?>) value).isEmpty())) {
					missing.add(path + childDescription.getKey());
					valid = false;
				}
			}
		}
		if (valid) {
			validationErrors.remove(config);
		} else {
			validationErrors.add(config);
		}
	}

	public boolean hasValidationError(Config config) {
		return validationErrors.contains(config);
	}

	public void clearValidationError(Config config, boolean includeChildren) {
		validationErrors.remove(config);
		if (includeChildren) {
			for (Config child : config.getChildren()) {
				clearValidationError(child, true);
			}
		}
	}

	public String getOptionPaneMessage() {
		return optionPaneMessage;
	}

	public void setOptionPaneMessage(String optionPaneMessage) {
		this.optionPaneMessage = optionPaneMessage;
	}
}
