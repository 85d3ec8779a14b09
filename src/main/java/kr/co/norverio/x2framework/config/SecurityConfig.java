/*
 * Reads a single switch, whether cross-site-scripting content is replaced, from the security
 * element of the x2config document. It defaults to false, load resets it before reading, and the
 * setter can override it afterwards.
 */
package kr.co.norverio.x2framework.config;

import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityConfig {

	boolean crossSiteScriptingReplaced;

	public SecurityConfig() {
		init();
	}

	public void init() {
		crossSiteScriptingReplaced = false;
	}

	public void load(Document doc) {
		init();

		if (doc == null)
			return;

		Node rootNode = XmlUtils.getChildNode(doc, X2ConfigConstants.STR_X2_CONFIG);
		if (rootNode == null)
			return;

		NodeList nodeList = rootNode.getChildNodes();
		Node crossSiteScriptingNode = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName().equalsIgnoreCase("security")) {
				crossSiteScriptingNode = nodeList.item(i);
				break;
			}
		}

		if (crossSiteScriptingNode == null)
			return;

		nodeList = crossSiteScriptingNode.getChildNodes();
		Node entryNode = null;
		// Every cross-site-scripting child is visited, so when there are several entries the last
		// one with a recognised value decides.
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName().equalsIgnoreCase("cross-site-scripting")) {
				entryNode = nodeList.item(i);
				NamedNodeMap attributes = entryNode.getAttributes();
				// A missing replaced attribute counts as "false". Values other than exactly "true"
				// or "false", such as "TRUE", leave the current value unchanged.
				String replaced = "false";
				Node attribute = attributes.getNamedItem("replaced");
				if (attribute != null)
					replaced = attribute.getNodeValue();

				if (replaced.equals("true")) {
					crossSiteScriptingReplaced = true;
				} else if (replaced.equals("false")) {
					crossSiteScriptingReplaced = false;
				}
			}
		}
	}

	public void dump() {
		Log.info("[security]");
		Log.info("	cross-site-scripting replaced: " + crossSiteScriptingReplaced);
	}

	public boolean isCrossSiteScriptingReplaced() {
		return crossSiteScriptingReplaced;
	}

	public void setCrossSiteScriptingReplaced(boolean crossSiteScriptReplaced) {
		this.crossSiteScriptingReplaced = crossSiteScriptReplaced;
	}
}
