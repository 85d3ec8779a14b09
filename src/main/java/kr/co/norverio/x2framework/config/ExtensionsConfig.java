/*
 * Sorts the extension elements under x2config's extensions element into four lists by their type
 * attribute. INIT_APP and TERM_APP entries keep just the class name. PRE_PROC and POST_PROC
 * entries become SelectableExtension objects that also carry an optional enablerName. load resets
 * all four lists before reading, and dump logs the lists in that order.
 */
package kr.co.norverio.x2framework.config;

import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionsConfig {
	/**
	 * Each list keeps its entries in file order, duplicates included.
	 */
	List<String> initAppExtensionList;
	List<String> termAppExtensionList;
	List<SelectableExtension> preProcExtensionList;
	List<SelectableExtension> postProcExtensionList;
	
	public ExtensionsConfig() {
		init();
	}
	
	public void init() {
		initAppExtensionList= new ArrayList<String>();
		termAppExtensionList= new ArrayList<String>();
		preProcExtensionList= new ArrayList<SelectableExtension>();
		postProcExtensionList= new ArrayList<SelectableExtension>();
	}
	
	public void load(Document doc) {
		// Reset first, so a reload, or a file without an extensions element, leaves all four lists
		// empty.
		init();
		if(doc == null) {
			return;
		}
		Node rootNode= XmlUtils.getChildNode(doc, "x2config");
		if(rootNode == null) {
			return;
		}
		NodeList nodeList= rootNode.getChildNodes();
		Node extensions= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			// Only the first extensions element is read.
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("extensions")) {
				extensions= nodeList.item(i);
				break;
			}
		}
		if(extensions == null) {
			return;
		}
		
		nodeList= extensions.getChildNodes();
		Node extensionNode= null;
		// Declared outside the loop, but each kept element assigns all three before use, so no
		// value carries over from one element into the next.
		String type= null;
		String className= null;
		String enablerName= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("extension")) {
				extensionNode= nodeList.item(i);
				NamedNodeMap attributes= extensionNode.getAttributes();
				Node attribute= attributes.getNamedItem("type");
				// type and className are required; an element missing either is skipped silently.
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}
				type= attribute.getNodeValue();
				attribute= attributes.getNamedItem("className");
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}
				className= attribute.getNodeValue();
				
				attribute= attributes.getNamedItem("enablerName");
				// enablerName is optional and left null when absent; only the PRE_PROC and
				// POST_PROC objects store it.
				if(attribute == null || attribute.getNodeValue() == null) {
					enablerName= null;					
				} else {
					enablerName= attribute.getNodeValue();
				}
				
				// Matching is exact and case-sensitive, so a type such as pre_proc, or any unknown
				// type, is read and then dropped.
				if("INIT_APP".equals(type)) {
					initAppExtensionList.add(className);
				} else if("TERM_APP".equals(type)) {
					termAppExtensionList.add(className);
				} else if("PRE_PROC".equals(type)) {
					SelectableExtension se= new SelectableExtension();
					se.setClassName(className);
					se.setEnablerName(enablerName);
					preProcExtensionList.add(se);
				} else if("POST_PROC".equals(type)) {
					SelectableExtension se= new SelectableExtension();
					se.setClassName(className);
					se.setEnablerName(enablerName);
					postProcExtensionList.add(se);
				}
			}
		}
	}
	
	public void dump() {
		Log.info("[extensions]");
		for(int i= 0; i < initAppExtensionList.size(); i++) {
			Log.info("	type: INIT_APP");
			Log.info("	className: " + initAppExtensionList.get(i));
		}
		for(int i= 0; i < termAppExtensionList.size(); i++) {
			Log.info("	type: TERM_APP");
			Log.info("	className: " + termAppExtensionList.get(i));
		}
		// Only class names are logged; enabler names are not shown.
		for(int i= 0; i < preProcExtensionList.size(); i++) {
			Log.info("	type: PRE_PROC");
			Log.info("	className: " + preProcExtensionList.get(i).getClassName());
		}
		for(int i= 0; i < postProcExtensionList.size(); i++) {
			Log.info("	type: POST_PROC");
			Log.info("	className: " + postProcExtensionList.get(i).getClassName());
		}
	}

	public List<SelectableExtension> getPostProcExtensionList() {
		return postProcExtensionList;
	}

	public void setPostProcExtensionList(List<SelectableExtension> postProcExtensionList) {
		this.postProcExtensionList = postProcExtensionList;
	}

	public List<SelectableExtension> getPreProcExtensionList() {
		return preProcExtensionList;
	}

	public void setPreProcExtensionList(List<SelectableExtension> preProcExtensionList) {
		this.preProcExtensionList = preProcExtensionList;
	}

	public List<String> getInitAppExtensionList() {
		return initAppExtensionList;
	}

	public void setInitAppExtensionList(List<String> initAppExtensionList) {
		this.initAppExtensionList = initAppExtensionList;
	}

	public List<String> getTermAppExtensionList() {
		return termAppExtensionList;
	}

	public void setTermAppExtensionList(List<String> termAppExtensionList) {
		this.termAppExtensionList = termAppExtensionList;
	}

}
