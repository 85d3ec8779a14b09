/*
 * Reads the message-bundles element of the x2config document into a map of MessageBundle
 * descriptions keyed by bundle id, along with the internal language. Once the map is filled, load
 * asks the shared X2Message instance to load its internal bundle and, unless lazy-Initialize is
 * true, to load the configured bundles as well. Unlike the logging and security configs, load
 * never clears the map. A second load therefore adds new bundles and replaces those with the same
 * id.
 */
package kr.co.norverio.x2framework.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageBundleConfig {

	private HashMap<String, MessageBundle> bundleMap;
	/**
	 * Defaults to "ko" and is kept across loads unless the internal-Language attribute is present.
	 * An empty attribute value still replaces it.
	 */
	private String internalLanguage = "ko";

	public MessageBundleConfig() {
		init();
	}

	private void init() {
		setBundleMap(new HashMap<String, MessageBundle>());
	}

	public void load(Document doc) {
		if (getBundleMap() == null)
			init();

		if (doc == null)
			return;

		Node rootNode = XmlUtils.getChildNode(doc, X2ConfigConstants.STR_X2_CONFIG);
		if (rootNode == null)
			return;

		NodeList nodeList = rootNode.getChildNodes();

		Node messageBundles = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName()
			    .equalsIgnoreCase(X2ConfigConstants.STR_MESSAGE_BUNDLES)) {
				messageBundles = nodeList.item(i);
				break;
			}
		}

		if (messageBundles == null)
			return;

		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
		// different value means bundles are loaded right away.
		boolean isLazyInitialize = false;
		NamedNodeMap attr = messageBundles.getAttributes();
		Node lazyInitializeNode = attr.getNamedItem(X2ConfigConstants.STR_LAZY_INITIALIZE);
		if (lazyInitializeNode != null)
			isLazyInitialize = Boolean.parseBoolean(lazyInitializeNode.getNodeValue());
		else
			isLazyInitialize = false;

		Node internalLanguageNode = attr.getNamedItem(X2ConfigConstants.STR_INTERNAL_LANGUAGE);
		if (internalLanguageNode != null)
			internalLanguage = internalLanguageNode.getNodeValue();

		NodeList bundleList = messageBundles.getChildNodes();
		Node bundle = null;
		NamedNodeMap attributes = null;
		for (int i = 0; i < bundleList.getLength(); i++) {
			bundle = bundleList.item(i);
			// Bundle elements are matched case-sensitively, while the enclosing message-bundles
			// element was matched ignoring case.
			if (bundle.getNodeName().equals(X2ConfigConstants.STR_BUNDLE)) {
				attributes = bundle.getAttributes();

				MessageBundle messageBundle = new MessageBundle();

				Node idNode = attributes.getNamedItem(X2ConfigConstants.STR_BUNDLE_ID);
				// A bundle without a non-empty id or fileName is skipped entirely. A missing
				// defaultLanguage falls back to the empty string, and a missing charset falls back
				// to the JVM's file.encoding property.
				if (idNode == null || idNode.getNodeValue().length() == 0)
					continue;

				Node fileNameNode = attributes.getNamedItem(X2ConfigConstants.STR_BUNDLE_FILE_NAME);
				if (fileNameNode == null || fileNameNode.getNodeValue().length() == 0)
					continue;

				String defaultLanguage = null;
				Node defaultLanguageNode = attributes
				    .getNamedItem(X2ConfigConstants.STR_BUNDLE_DEFAULT_LANGUAGE);
				if (defaultLanguageNode == null || defaultLanguageNode.getNodeValue().length() == 0)
					defaultLanguage = "";
				else
					defaultLanguage = defaultLanguageNode.getNodeValue();

				String charset = null;
				Node charsetNode = attributes.getNamedItem(X2ConfigConstants.STR_BUNDLE_CHARSET);
				if (charsetNode == null || charsetNode.getNodeValue().length() == 0)
					charset = System.getProperty("file.encoding");
				else
					charset = charsetNode.getNodeValue();

				messageBundle.setId(idNode.getNodeValue());
				messageBundle.setFileName(fileNameNode.getNodeValue());
				messageBundle.setDefaultLanguage(defaultLanguage);
				messageBundle.setCharset(charset);

				// A repeated id replaces the earlier entry, so the last bundle with that id wins.
				getBundleMap().put(messageBundle.getId(), messageBundle);
			}
		}

		// the internal bundle is always loaded; the configured ones only when not lazy
		try {
			X2Message.getInstance().loadInternalBundle();
		}
		catch (Exception e) {
			Log.exception(e);
		}

		if (!isLazyInitialize) {
			try {
				X2Message.getInstance().load();
			}
			catch (Exception e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * Lists id, fileName and defaultLanguage for each bundle in HashMap order, which is
	 * unspecified. Charset and the internal language are not printed.
	 */
	public void dump() {
		Log.info("[message-bundles]");
		Iterator<Map.Entry<String, MessageBundle>> iter = getBundleMap().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, MessageBundle> entry = iter.next();
			MessageBundle bundle = entry.getValue();
			Log.info("	bundle: ");
			Log.info("		id: " + bundle.getId());
			Log.info("		fileName: " + bundle.getFileName());
			Log.info("		defaultLanguage: " + bundle.getDefaultLanguage());
		}
	}

	public void setBundleMap(HashMap<String, MessageBundle> bundleMap) {
		this.bundleMap = bundleMap;
	}

	public HashMap<String, MessageBundle> getBundleMap() {
		return bundleMap;
	}

	public void setInternalLanguage(String internalLanguage) {
		this.internalLanguage = internalLanguage;
	}

	public String getInternalLanguage() {
		return internalLanguage;
	}
}
