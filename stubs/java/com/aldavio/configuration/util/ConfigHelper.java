/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.util.ConfigHelper
 * (not served). A Config tree is kept in XML as nested elements:
 *   <config key="..." [id="..."] [type="String|Integer|Long|Boolean|List"] [value="..."]>
 *     <item>list value</item>... <config .../>...
 *   </config>
 * Password fields hold their value Base64-encoded.
 */
package com.aldavio.configuration.util;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigHelper {

	private static final String CONFIG = "config";
	private static final String ITEM = "item";

	public static Config getConfig(File file) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		return read(document.getDocumentElement());
	}

	public static void writeXML(Config config, String path) throws Exception {
		transformer().transform(new DOMSource(toDocument(config)), new StreamResult(new File(path)));
	}

	public static String getXmlString(Config config) throws Exception {
		StringWriter writer = new StringWriter();
		transformer().transform(new DOMSource(toDocument(config)), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * A tree of the description's defaults, without instances of its multi-instance children; put
	 * under parent when one is given.
	 */
	public static Config getDefaultConfig(Config parent, ConfigDescription description) {
		Object value = description.getDefaultValue();
		if (description.isPassword() && value != null) {
			value = encrypt(value.toString());
		} else if (description.getType() == List.class && value == null) {
			value = new ArrayList<String>();
		}
		Config config = new Config(description.getKey(), null, value);
		for (ConfigDescription child : description.getChildren()) {
			if (!child.isMultipleInstances()) {
				getDefaultConfig(config, child);
			}
		}
		if (parent != null) {
			parent.addChild(config);
		}
		return config;
	}

	/**
	 * The children of the description that describe multi-instance nodes, by key.
	 */
	public static Map<String, ConfigDescription> getMultiInstanceConfigDescriptions(ConfigDescription description) {
		Map<String, ConfigDescription> descriptions = new LinkedHashMap<String, ConfigDescription>();
		for (ConfigDescription child : description.getChildren()) {
			if (child.isMultipleInstances()) {
				descriptions.put(child.getKey(), child);
			}
		}
		return descriptions;
	}

	/**
	 * The children of config whose key is one of keys, in order.
	 */
	public static Set<Config> getMultiInstanceConfigs(Config config, Set<String> keys) {
		Set<Config> instances = new LinkedHashSet<Config>();
		for (Config child : config.getChildren()) {
			if (keys.contains(child.getKey())) {
				instances.add(child);
			}
		}
		return instances;
	}

	public static String encrypt(String plain) {
		return (plain == null) ? null : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	public static String decrypt(String encoded) {
		return (encoded == null) ? null : new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}

	private static Config read(Element element) {
		String id = element.hasAttribute("id") ? element.getAttribute("id") : null;
		String type = element.getAttribute("type");
		Object value = null;
		if ("List".equals(type)) {
			List<String> items = new ArrayList<String>();
			for (Element item : childElements(element, ITEM)) {
				items.add(item.getTextContent());
			}
			value = items;
		} else if (element.hasAttribute("value")) {
			String text = element.getAttribute("value");
			if ("Integer".equals(type)) {
				value = Integer.valueOf(text.trim());
			} else if ("Long".equals(type)) {
				value = Long.valueOf(text.trim());
			} else if ("Boolean".equals(type)) {
				value = Boolean.valueOf(text.trim());
			} else {
				value = text;
			}
		}
		Config config = new Config(element.getAttribute("key"), id, value);
		for (Element child : childElements(element, CONFIG)) {
			config.addChild(read(child));
		}
		return config;
	}

	private static List<Element> childElements(Element element, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static Document toDocument(Config config) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(write(document, config));
		return document;
	}

	private static Element write(Document document, Config config) {
		Element element = document.createElement(CONFIG);
		element.setAttribute("key", config.getKey());
		if (config.getId() != null) {
			element.setAttribute("id", config.getId());
		}
		Object value = config.getValue();
		if (value instanceof List) {
			element.setAttribute("type", "List");
			for (Object item : (List<?>) value) {
				Element itemElement = document.createElement(ITEM);
				itemElement.setTextContent(String.valueOf(item));
				element.appendChild(itemElement);
			}
		} else if (value != null) {
			element.setAttribute("type", value.getClass().getSimpleName());
			element.setAttribute("value", value.toString());
		}
		for (Config child : config.getChildren()) {
			element.appendChild(write(document, child));
		}
		return element;
	}

	private static Transformer transformer() throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		return transformer;
	}
}
