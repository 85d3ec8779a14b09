/*
 * Collects exception-to-page mappings from the exceptions element of x2config. load resets the
 * list, reads the first exceptions child of the root and adds one ExceptionConfig per exception
 * child. dump logs each pair.
 */
package kr.co.norverio.x2framework.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExceptionsConfig {
	/**
	 * Entries keep the order of their elements in the file; duplicates are all kept.
	 */
	private List<ExceptionConfig> exceptionList;

	public ExceptionsConfig() {
		init();
	}
	
	public void init() {
		exceptionList= new ArrayList<ExceptionConfig>();
	}
	
	public void load(Document doc) {
		// Reset first so a reload drops entries from the previous file.
		init();
		if(doc == null) {
			return;
		}
		Node rootNode= XmlUtils.getChildNode(doc, "x2config");
		if(rootNode == null) {
			return;
		}
		NodeList nodeList= rootNode.getChildNodes();
		Node exceptions= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			// Only the first exceptions element counts.
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("exceptions")) {
				exceptions= nodeList.item(i);
				break;
			}
		}
		if(exceptions == null) {
			return;
		}
		
		nodeList= exceptions.getChildNodes();
		Node exceptionNode= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("exception")) {
				ExceptionConfig exceptionConfig= new ExceptionConfig();
				exceptionNode= nodeList.item(i);
				NamedNodeMap attributes= exceptionNode.getAttributes();
				Node attribute= attributes.getNamedItem("jsp");
				// jsp is required; an exception element without it is skipped.
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}				
				exceptionConfig.setJsp(attribute.getNodeValue());
				
				attribute= attributes.getNamedItem("exception");
				// A missing exception attribute defaults to java.lang.Throwable, so such an entry
				// names the root of all throwables.
				if(attribute == null) {
					exceptionConfig.setException("java.lang.Throwable");
				} else if(attribute.getNodeValue() == null) {
					exceptionConfig.setException("java.lang.Throwable");
				} else {
					exceptionConfig.setException(attribute.getNodeValue());
				}
				
				exceptionList.add(exceptionConfig);
			}
		}
	}
	
	public void dump() {
		Log.info("[exceptions]");
		Iterator<ExceptionConfig> iter= exceptionList.iterator();
		while(iter.hasNext()) {
			ExceptionConfig exceptionConfig= iter.next();
			Log.info("	exception");
			Log.info("		jsp: " + exceptionConfig.getJsp());
			Log.info("		exception: " + exceptionConfig.getException());
		}
	}

	public List<ExceptionConfig> getExceptionList() {
		return exceptionList;
	}

	public void setExceptionList(List<ExceptionConfig> exceptionList) {
		this.exceptionList = exceptionList;
	}

}
