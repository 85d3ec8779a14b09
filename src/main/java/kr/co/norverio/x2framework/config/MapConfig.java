package kr.co.norverio.x2framework.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Name-to-value variables from the first map element under x2config, in document order. Each
 * request copies them into its X2Map config map.
 */
public class MapConfig {
	private Map<String, String> variableMap;

	public MapConfig() {
		init();
	}

	public void init() {
		variableMap= new LinkedHashMap<String, String>();
	}

	public void load(Document doc) {
		init();
		if(doc == null) {
			return;
		}
		Node rootNode= XmlUtils.getChildNode(doc, "x2config");
		if(rootNode == null) {
			return;
		}
		Node mapNode= XmlUtils.getChildNode(rootNode, "map");
		if(mapNode == null) {
			return;
		}

		NodeList nodeList= mapNode.getChildNodes();
		// A variable needs both name and value; a repeated name replaces the earlier value.
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("variable")) {
				NamedNodeMap attributes= nodeList.item(i).getAttributes();
				Node name= attributes.getNamedItem("name");
				Node value= attributes.getNamedItem("value");
				if(name == null || value == null) {
					continue;
				}
				variableMap.put(name.getNodeValue(), value.getNodeValue());
			}
		}
	}

	public void dump() {
		Log.info("[map]");
		Iterator<Map.Entry<String, String>> iter= variableMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry= iter.next();
			Log.info("	variable: " + entry.getKey() + "=" + entry.getValue());
		}
	}

	public Map<String, String> getVariableMap() {
		return variableMap;
	}
}
