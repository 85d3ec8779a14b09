/*
 * Holds four on/off switches for error, warn, info and debug logging, read from the logging
 * element under the x2config root of a parsed XML document. load first resets every switch to
 * enabled through init. It then overwrites only the switches whose attribute says exactly
 * "enabled" or "disabled". The setters can change the switches afterwards, and dump writes their
 * current state to the log. Because load always resets, calling it again discards values set
 * earlier by setters or by a previous load.
 */
package kr.co.norverio.x2framework.config;

import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoggingConfig {

	boolean errorLogEnabled;
	boolean warnLogEnabled;
	boolean infoLogEnabled;
	boolean debugLogEnabled;

	public LoggingConfig() {
		init();
	}

	/**
	 * Restores the defaults with every level enabled. Both the constructor and load call it, so a
	 * document without an x2config root or a logging element leaves all four levels on.
	 */
	public void init() {
		errorLogEnabled = true;
		warnLogEnabled = true;
		infoLogEnabled = true;
		debugLogEnabled = true;
	}

	public void load(Document doc) {
		init();

		if (doc == null)
			return;

		Node rootNode = XmlUtils.getChildNode(doc, X2ConfigConstants.STR_X2_CONFIG);
		if (rootNode == null)
			return;

		NodeList nodeList = rootNode.getChildNodes();
		Node nodeTemp = null;
		// Only the first direct child named logging, compared ignoring case, is used; any later
		// ones are ignored.
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName().equalsIgnoreCase("logging")) {
				nodeTemp = nodeList.item(i);
				break;
			}
		}

		if (nodeTemp == null)
			return;

		// Attribute values are compared case-sensitively: error="Enabled" matches neither branch,
		// so it only produces a warning and the level stays at its default of true. A missing
		// attribute leaves the level at true without any warning.
		NamedNodeMap attributes = nodeTemp.getAttributes();
		Node attribute = attributes.getNamedItem("error");
		if (attribute != null) {
			if ("enabled".equals(attribute.getNodeValue())) {
				errorLogEnabled = true;
			} else if ("disabled".equals(attribute.getNodeValue())) {
				errorLogEnabled = false;
			} else {
				// The warning text is the internal message for code M0004 followed by the rejected
				// value; the warn, info and debug attributes use M0005 to M0007 the same way.
				Log.warn(X2Message.getInstance().getInternalMessage("M0004") + attribute.getNodeValue());
			}
		}

		attribute = attributes.getNamedItem("warn");
		if (attribute != null) {
			if ("enabled".equals(attribute.getNodeValue())) {
				warnLogEnabled = true;
			} else if ("disabled".equals(attribute.getNodeValue())) {
				warnLogEnabled = false;
			} else {
				Log.warn(X2Message.getInstance().getInternalMessage("M0005") + attribute.getNodeValue());
			}
		}

		attribute = attributes.getNamedItem("info");
		if (attribute != null) {
			if ("enabled".equals(attribute.getNodeValue())) {
				infoLogEnabled = true;
			} else if ("disabled".equals(attribute.getNodeValue())) {
				infoLogEnabled = false;
			} else {
				Log.warn(X2Message.getInstance().getInternalMessage("M0006") + attribute.getNodeValue());
			}
		}

		attribute = attributes.getNamedItem("debug");
		if (attribute != null) {
			if ("enabled".equals(attribute.getNodeValue())) {
				debugLogEnabled = true;
			} else if ("disabled".equals(attribute.getNodeValue())) {
				debugLogEnabled = false;
			} else {
				Log.warn(X2Message.getInstance().getInternalMessage("M0007") + attribute.getNodeValue());
			}
		}
	}

	public void dump() {
		Log.info("[logging]");
		Log.info("	isErrorLogEnabled(): " + isErrorLogEnabled());
		Log.info("	isWarnLogEnabled(): " + isWarnLogEnabled());
		Log.info("	isInfoLogEnabled(): " + isInfoLogEnabled());
		Log.info("	isDebugLogEnabled(): " + isDebugLogEnabled());
	}

	public boolean isDebugLogEnabled() {
		return debugLogEnabled;
	}

	public void setDebugLogEnabled(boolean debugLogEnabled) {
		this.debugLogEnabled = debugLogEnabled;
	}

	public boolean isErrorLogEnabled() {
		return errorLogEnabled;
	}

	public void setErrorLogEnabled(boolean errorLogEnabled) {
		this.errorLogEnabled = errorLogEnabled;
	}

	public boolean isInfoLogEnabled() {
		return infoLogEnabled;
	}

	public void setInfoLogEnabled(boolean infoLogEnabled) {
		this.infoLogEnabled = infoLogEnabled;
	}

	public boolean isWarnLogEnabled() {
		return warnLogEnabled;
	}

	public void setWarnLogEnabled(boolean warnLogEnabled) {
		this.warnLogEnabled = warnLogEnabled;
	}
}
