/*
 * Reads the data-sources element of x2config into a map of data source settings keyed by name.
 * load first resets the map with init, finds the first data-sources child of the root, and turns
 * each data-source child into a DataSourceConfig. dump logs the map's entries with the password
 * masked.
 */
package kr.co.norverio.x2framework.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSourcesConfig {
	/**
	 * Keys are the name attribute values; a later data-source with the same name replaces the
	 * earlier one.
	 */
	Map<Object, Object> dataSourceMap;
	
	public DataSourcesConfig() {
		init();
	}
	
	public void init() {
		dataSourceMap= new HashMap<Object, Object>();
	}
	
	public void load(Document doc) {
		// Reset first so a reload never keeps entries from a previous file, even when doc or the
		// element is missing.
		init();
		if(doc == null) {
			return;
		}
		Node rootNode= XmlUtils.getChildNode(doc, "x2config");
		if(rootNode == null) {
			return;
		}
		NodeList nodeList= rootNode.getChildNodes();
		Node dataSources= null;
		// Only the first data-sources element is read; any others are ignored.
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("data-sources")) {
				dataSources= nodeList.item(i);
				break;
			}
		}
		if(dataSources == null) {
			return;
		}
		
		nodeList= dataSources.getChildNodes();
		Node dataSourceNode= null;
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("data-source")) {
				DataSourceConfig dataSource= new DataSourceConfig();
				dataSourceNode= nodeList.item(i);
				NamedNodeMap attributes= dataSourceNode.getAttributes();
				Node attribute= attributes.getNamedItem("type");
				// type, name and transactionClassName are all required; a data-source lacking any
				// of them is dropped without a log entry.
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}
				dataSource.setType(attribute.getNodeValue());
				
				attribute= attributes.getNamedItem("name");
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}
				dataSource.setName(attribute.getNodeValue());
				
				attribute= attributes.getNamedItem("transactionClassName");
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}
				dataSource.setTransactionClassName(attribute.getNodeValue());
				
				// Extra attributes are chosen by exact, case-sensitive type: JNDI takes jndiName,
				// IBATIS takes sqlMapConfig, and JDBC takes url, className, user and password. Any
				// other type keeps only the three required values.
				if("JNDI".equals(dataSource.getType())) {
					attribute= attributes.getNamedItem("jndiName");
					if(attribute != null) {
						dataSource.setJndiName(attribute.getNodeValue());
					}
				} else if("IBATIS".equals(dataSource.getType())) {
					attribute= attributes.getNamedItem("sqlMapConfig");
					if(attribute != null) {
						dataSource.setSqlMapConfig(attribute.getNodeValue());
					}
				} else if("JDBC".equals(dataSource.getType())) {
					attribute= attributes.getNamedItem("url");
					if(attribute != null) {
						dataSource.setUrl(attribute.getNodeValue());
					}
					attribute= attributes.getNamedItem("className");
					if(attribute != null) {
						dataSource.setClassName(attribute.getNodeValue());
					}
					attribute= attributes.getNamedItem("user");
					if(attribute != null) {
						dataSource.setUser(attribute.getNodeValue());
					}
					attribute= attributes.getNamedItem("password");
					if(attribute != null) {
						dataSource.setPassword(attribute.getNodeValue());
					}
				}

				dataSourceMap.put(dataSource.getName(), dataSource);
			}
		}
	}
	
	public void dump() {
		DataSourceConfig dataSource;
		Log.info("[data-sources]");
		// Entries are logged in HashMap order, not file order.
		Iterator<Map.Entry<Object, Object>> iter= dataSourceMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Object, Object> entry= iter.next();
			dataSource= (DataSourceConfig)entry.getValue();
			Log.info("	dataSource: " + dataSource.getName());
			Log.info("		type: " + dataSource.getType());
			Log.info("		jndiName: " + dataSource.getJndiName());
			Log.info("		url: " + dataSource.getUrl());
			Log.info("		className: " + dataSource.getClassName());
			Log.info("		user: " + dataSource.getUser());
			// the password itself is never written to the log
			Log.info("		password: " + (dataSource.getPassword() == null ? null : "****"));
		}
	}

	public Map<Object, Object> getDataSourceMap() {
		return dataSourceMap;
	}

	public void setDataSourceMap(Map<Object, Object> dataSourceMap) {
		this.dataSourceMap = dataSourceMap;
	}

}
