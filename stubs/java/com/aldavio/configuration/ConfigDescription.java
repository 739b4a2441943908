/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.ConfigDescription
 * (not served): describes a node of a configuration tree, its type, default, whether it is
 * required, its children and the custom actions offered on it.
 */
package com.aldavio.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigDescription {

	private String key;
	private String version;
	private Class<?> type = String.class;
	private String category;
	private String description;
	private boolean required;
	private Object defaultValue;
	private ValueProvider valueProvider;
	private boolean multipleInstances;
	private boolean password;
	private Map<String, List<ConfigDescription>> dependencies;
	private Map<String, IConfigAction> customActions = new LinkedHashMap<String, IConfigAction>();
	private List<ConfigDescription> children = new ArrayList<ConfigDescription>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ValueProvider getValueProvider() {
		return valueProvider;
	}

	public void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
	}

	public boolean isMultipleInstances() {
		return multipleInstances;
	}

	public void setMultipleInstances(boolean multipleInstances) {
		this.multipleInstances = multipleInstances;
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public void setDependencies(Map<String, List<ConfigDescription>> dependencies) {
		this.dependencies = dependencies;
	}

	public void addCustomAction(IConfigAction action, String name) {
		customActions.put(name, action);
	}

	public Map<String, IConfigAction> getCustomActions() {
		return customActions;
	}

	public void addChild(ConfigDescription child) {
		children.add(child);
	}

	public ConfigDescription getChild(int index) {
		return children.get(index);
	}

	/**
	 * The child with that key, or null.
	 */
	public ConfigDescription getChild(String key) {
		for (ConfigDescription child : children) {
			if (child.getKey().equals(key)) {
				return child;
			}
		}
		return null;
	}

	public int getChildCount() {
		return children.size();
	}

	public List<ConfigDescription> getChildren() {
		return children;
	}
}
