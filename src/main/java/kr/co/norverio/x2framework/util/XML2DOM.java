/*
 * Wraps a JAXP DocumentBuilder that parses a file or stream and keeps the last parsed Document in
 * doc. The instance lookups search that document, and before any load they return null. Static
 * helpers scan only a node's direct children by case-insensitive node name and return the first
 * match, the last match or all of them. getNodeAttribute likewise finds a case-insensitive
 * attribute. The constructors call init, which builds the parser; load must succeed before the
 * instance lookups find anything.
 */
package kr.co.norverio.x2framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XML2DOM {
	
	public XML2DOM() {
		init();
	}

	public XML2DOM(String xmlFileName) throws IOException, SAXException {
		init();
		
		load(xmlFileName);
	}

	/**
	 * External entities and DTDs are not loaded. If the parser rejects a feature, the trace is
	 * printed and parsing goes on with its defaults. If no builder can be made, builder stays null.
	 */
	public void init() {
		// Each call builds a new factory and builder, replacing the ones in use.
		factory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
	}
	
	public Document load(String xmlFileName) throws IOException, SAXException {
		// Each load replaces doc, so instance lookups always see the latest parsed document; the
		// string is passed as a URI to DocumentBuilder.parse.
		doc = builder.parse(xmlFileName);

		return doc;
	}

	public Document load(InputStream in) throws IOException, SAXException {
		doc = builder.parse(in);

		return doc;
	}

	public Node getRootNode(String name) {
		return getRootNode(doc, name);
	}

	public static Node getRootNode(Document document, String name) {
		if (document == null || name == null) {
			return null;
		}

		// Only the document's direct children are searched; for example "CONFIG" finds a root
		// element written as <config>.
		NodeList nodelist = document.getChildNodes();

		int i = nodelist.getLength();
		for (int j = 0; j < i; j++) {
			if (nodelist.item(j).getNodeName().equalsIgnoreCase(name) == true) {
				return nodelist.item(j);
			}
		}

		return null;
	}

	public Node getLastRootNode(String name) {
		return getLastRootNode(doc, name);
	}

	public static Node getLastRootNode(Document document, String name) {
		if (document == null || name == null) {
			return null;
		}

		NodeList nodelist = document.getChildNodes();

		Node rootNode = null;
		int i = nodelist.getLength();
		// The scan goes on after a match, so the last matching child wins.
		for (int j = 0; j < i; j++) {
			if (nodelist.item(j).getNodeName().equalsIgnoreCase(name) == true) {
				rootNode = nodelist.item(j);
			}
		}
		return rootNode;
	}

	public static Node getAChildNode(Node node, String name) {
		if (node == null || name == null) {
			return null;
		}

		// Only direct children are checked, not deeper descendants.
		NodeList nodelist = node.getChildNodes();

		int i = nodelist.getLength();
		for (int j = 0; j < i; j++) {
			if (nodelist.item(j).getNodeName().equalsIgnoreCase(name) == true) {
				return nodelist.item(j);
			}
		}

		return null;
	}

	public static List<Node> getChildNodeListWithName(Node node, String name) {
		if (node == null || name == null) {
			return null;
		}
		// Null arguments give null, but no matches gives an empty list, so callers can tell the
		// two apart.
		List<Node> lst = new ArrayList<Node>();

		NodeList nodelist = node.getChildNodes();

		int i = nodelist.getLength();
		for (int j = 0; j < i; j++) {
			if (nodelist.item(j).getNodeName().equalsIgnoreCase(name) == true) {
				lst.add(nodelist.item(j));
			}
		}

		return lst;
	}

	public static String getNodeAttribute(Node node, String name) {
		if (node == null || name == null) {
			return null;
		}

		// Only elements have attributes here; text or comment nodes return null.
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}

		NamedNodeMap nnm = node.getAttributes();

		int i = nnm.getLength();
		for (int j = 0; j < i; j++) {
			Attr attr = (Attr) nnm.item(j);
			// The first attribute whose name matches ignoring case wins; its value is returned as
			// a string.
			if (attr.getName().equalsIgnoreCase(name)) {
				return attr.getValue();
			}
		}

		return null;
	}

	/**
	 * Set by init; builder stays null if the factory could not create one.
	 */
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder builder = null;
	private Document doc = null;

}
