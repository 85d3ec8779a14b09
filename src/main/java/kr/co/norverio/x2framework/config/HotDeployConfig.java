/*
 * Reads the hot-deploy element of x2config: an enabled flag from its attribute, and a list of
 * class path names from the classpath children of its first classpaths child. load first resets
 * both to disabled and empty, so a missing element or attribute leaves those defaults.
 */
package kr.co.norverio.x2framework.config;

import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotDeployConfig {
	boolean enabled;
	List<String> classpaths;
	
	public HotDeployConfig() {
		init();
	}
	
	public void init() {
		enabled= false;
		classpaths= new ArrayList<String>();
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
		NodeList nodeList= rootNode.getChildNodes();
		Node hotDeployNode= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			// Only the first hot-deploy element is read.
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("hot-deploy")) {
				hotDeployNode= nodeList.item(i);
				break;
			}
		}
		if(hotDeployNode == null) {
			return;
		}
		
		NamedNodeMap attributes= hotDeployNode.getAttributes();
		Node attribute= attributes.getNamedItem("enabled");
		
		// Only the exact strings true and false are accepted; any other value, such as TRUE, logs
		// a warning and leaves enabled at false from init.
		if(attribute != null) {
			if("true".equals(attribute.getNodeValue())) {
				enabled= true;
			} else if("false".equals(attribute.getNodeValue())) {
				enabled= false;
			} else {
				Log.warn(X2Message.getInstance().getInternalMessage("M0003") + attribute.getNodeValue());
			}
		}
		
		nodeList= hotDeployNode.getChildNodes();
		Node classpathsNode= null;
		// Only the first classpaths element counts; without one the flag is still kept and the
		// list stays empty.
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("classpaths")) {
				classpathsNode= nodeList.item(i);
				break;
			}
		}
		if(classpathsNode == null) {
			return;
		}
		
		nodeList= classpathsNode.getChildNodes();
		Node classpathNode= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("classpath")) {
				classpathNode= nodeList.item(i);
				attributes= classpathNode.getAttributes();
				attribute= attributes.getNamedItem("name");
				// A classpath without a name is skipped; names are kept in file order, duplicates
				// included.
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}				
				classpaths.add(attribute.getNodeValue());
			}
		}
	}
	
	public void dump() {
		Log.info("[hot-deploy]");
		Log.info("	isEnabled(): " + isEnabled());
		Log.info("	classpaths.size(): " + classpaths.size());
		for(int i= 0; i < classpaths.size(); i++) {
			Log.info("		" + classpaths.get(i));
		}
	}

	public List<String> getClasspaths() {
		return classpaths;
	}

	public void setClasspaths(List<String> classpaths) {
		this.classpaths = classpaths;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
