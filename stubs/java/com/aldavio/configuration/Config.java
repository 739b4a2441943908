/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.Config (not
 * served): one node of a configuration tree, with a key, an id when it is an instance of a
 * multi-instance description, a value and ordered children.
 */
package com.aldavio.configuration;

import com.aldavio.configuration.util.ConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class Config {

	private String key;
	private String id;
	private Object value;
	private List<Config> children = new ArrayList<Config>();

	public Config(String key, String id, Object value) {
		this.key = key;
		this.id = id;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The value of the child with that key, or null.
	 */
	public Object getValue(String key) {
		Config child = getChild(key);
		return (child == null) ? null : child.getValue();
	}

	public List<Config> getChildren() {
		return children;
	}

	public void addChild(Config child) {
		children.add(child);
	}

	public void removeChild(Config child) {
		children.remove(child);
	}

	/**
	 * The first child with that key, or null.
	 */
	public Config getChild(String key) {
		for (Config child : children) {
			if (child.getKey().equals(key)) {
				return child;
			}
		}
		return null;
	}

	public Config getChildById(String id) {
		for (Config child : children) {
			if (id != null && id.equals(child.getId())) {
				return child;
			}
		}
		return null;
	}

	public String getStringValue() {
		return (value == null) ? null : value.toString();
	}

	public int getIntValue() {
		return (int) getLongValue();
	}

	public long getLongValue() {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return (value == null || value.toString().trim().isEmpty()) ? 0L : Long.parseLong(value.toString().trim());
	}

	public boolean getBooleanValue() {
		return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(getStringValue());
	}

	/**
	 * The plain text of a value stored encoded, such as a password.
	 */
	public String getObfuscatedString() {
		return ConfigHelper.decrypt(getStringValue());
	}

	public String toString() {
		return (id != null) ? id : key;
	}
}
