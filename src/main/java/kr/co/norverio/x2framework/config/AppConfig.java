/*
 * Holds the application configuration as one shared instance built from x2config.xml in the
 * context's default config path. The constructor gives each section default contents. load parses
 * the file once, reads the start-node type itself, then hands the same Document to every section's
 * own load. Most getters first call checkUpdateAndLoad, which reloads whenever the file's
 * modification time differs from the one recorded at the last load, so edits to the file are
 * picked up without a restart.
 */
package kr.co.norverio.x2framework.config;

import java.io.File;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfig {
	public static final String SNT_PARAM= "param";
	public static final String SNT_PATHINFO= "pathinfo";
	public static final String SNT_ALL= "all";
	
	private static AppConfig instance= null;
	
	private LoggingConfig loggingConfig;
	private HotDeployConfig hotDeployConfig;
	private DataSourcesConfig dataSourcesConfig;
	private ExtensionsConfig extensionsConfig;
	private MapConfig mapConfig;
	/**
	 * Defaults to param; load sets it only from a start-node element that has a type, and
	 * otherwise keeps the value it already had.
	 */
	private String startNodeType= SNT_PARAM;
	private ExceptionsConfig exceptionsConfig;
	private SecurityConfig securityConfig;
	private StreamInterceptorsConfig streamInterceptorConfig;
	private MessageBundleConfig messageBundleConfig;
	/**
	 * Stays at 20 unless setPagecacheDistLevel changes it; load never reads it from the file.
	 */
	private int pagecacheDistLevel;
	/**
	 * Modification time seen at the last load, or -1 while the file is missing; starting at 0
	 * makes the first check load an existing file.
	 */
	private long lastModified;
	private File configFile= null;
	
	public synchronized static AppConfig getInstance() {
		if( instance == null ) {
			instance= new AppConfig();
		}
		return instance;
	}
	
	private AppConfig() {
		loggingConfig= new LoggingConfig();
		hotDeployConfig= new HotDeployConfig();
		dataSourcesConfig= new DataSourcesConfig();
		extensionsConfig= new ExtensionsConfig();
		exceptionsConfig= new ExceptionsConfig();
		securityConfig= new SecurityConfig();
		streamInterceptorConfig= new StreamInterceptorsConfig();
		messageBundleConfig= new MessageBundleConfig();
		mapConfig= new MapConfig();
		pagecacheDistLevel= 20;
		lastModified= 0;
		configFile= new File(AppContext.getInstance().getDefaultConfigPath() + "/x2config.xml");
	}
	
	protected void load() {
		Document doc= XmlUtils.load(configFile);
		// Recorded before the parse result is checked, so a file that fails to parse is retried
		// only after it changes again, not on every getter call.
		lastModified= configFile.lastModified();
		if(doc == null) {
			Log.error(X2Message.getInstance().getInternalMessage("M0001") + AppContext.getInstance().getDefaultConfigPath() + "/x2config.xml");
			return;
		}
		Node rootNode= XmlUtils.getChildNode(doc, "x2config");
		// Without an x2config root no section is loaded, so every section keeps what it held
		// before.
		if(rootNode == null) {
			return;
		}
		NodeList nodeList= rootNode.getChildNodes();
		Node startNodeNode= null;
		// The first start-node with a type attribute wins; ones without it are skipped and the
		// search continues.
		for(int i= 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("start-node")) {
				startNodeNode= nodeList.item(i);
				NamedNodeMap attributes= startNodeNode.getAttributes();
				Node attribute= attributes.getNamedItem("type");
				if(attribute == null || attribute.getNodeValue() == null) {
					continue;
				}
				startNodeType= attribute.getNodeValue();
				break;
			}
		}
		
		// Sections such as DataSourcesConfig reset through init and then read only their own
		// element, so an element dropped from the file returns that section to its defaults.
		loggingConfig.load(doc);
		hotDeployConfig.load(doc);
		dataSourcesConfig.load(doc);
		extensionsConfig.load(doc);
		exceptionsConfig.load(doc);
		securityConfig.load(doc);
		streamInterceptorConfig.load(doc);
		messageBundleConfig.load(doc);
		mapConfig.load(doc);
	}
	
	
	public void checkUpdateAndLoad() {
		// Reloads run one at a time, and a getter waits for one in progress. Log.write reads this
		// config under the Log lock, and a reload logs, so that one lock serves both.
		synchronized(Log.class) {
			if(configFile == null) {
				configFile= new File(AppContext.getInstance().getDefaultConfigPath() + "/x2config.xml");
			}
			if(!configFile.exists()) {
				// Logging calls back here, so the state is recorded first: M0002 is logged once, and a
				// file that appears later differs from -1 and is loaded.
				if(lastModified != -1) {
					lastModified= -1;
					Log.error(X2Message.getInstance().getInternalMessage("M0002") + configFile.getPath());
				}
				return;
			}
		
			// Any difference reloads, even a file replaced by an older one; equal times skip the
			// parse.
			if( lastModified != configFile.lastModified() )
				load();
		}
	}
	
	public void dump() {
		Log.info("[start-node]");
		Log.info("	type: " + startNodeType);
		loggingConfig.dump();
		hotDeployConfig.dump();
		dataSourcesConfig.dump();
		extensionsConfig.dump();
		exceptionsConfig.dump();
		securityConfig.dump();
		streamInterceptorConfig.dump();
		messageBundleConfig.dump();
		mapConfig.dump();
	}

	/**
	 * Checks the file first, so the returned section reflects the file as of this call.
	 */
	public LoggingConfig getLoggingConfig() {
		checkUpdateAndLoad();
		return loggingConfig;
	}

	/**
	 * A later reload calls load on whichever object is set here, replacing its contents from the
	 * file.
	 */
	public void setLoggingConfig(LoggingConfig loggingConfig) {
		this.loggingConfig = loggingConfig;
	}

	public HotDeployConfig getHotDeployConfig() {
		checkUpdateAndLoad();
		return hotDeployConfig;
	}

	public void setHotDeployConfig(HotDeployConfig hotDeployConfig) {
		this.hotDeployConfig = hotDeployConfig;
	}

	public DataSourcesConfig getDataSourcesConfig() {
		checkUpdateAndLoad();
		return dataSourcesConfig;
	}

	public void setDataSourcesConfig(DataSourcesConfig dataSourcesConfig) {
		this.dataSourcesConfig = dataSourcesConfig;
	}

	public MapConfig getMapConfig() {
		checkUpdateAndLoad();
		return mapConfig;
	}

	public void setMapConfig(MapConfig mapConfig) {
		this.mapConfig = mapConfig;
	}

	public int getPagecacheDistLevel() {
		return pagecacheDistLevel;
	}

	public void setPagecacheDistLevel(int pagecacheDistLevel) {
		this.pagecacheDistLevel = pagecacheDistLevel;
	}

	public ExtensionsConfig getExtensionsConfig() {
		checkUpdateAndLoad();
		return extensionsConfig;
	}

	public void setExtensionsConfig(ExtensionsConfig extensionsConfig) {
		this.extensionsConfig = extensionsConfig;
	}

	/**
	 * Unlike most getters, this one does not check the file and returns what the last load stored.
	 */
	public ExceptionsConfig getExceptionsConfig() {
		return exceptionsConfig;
	}

	public void setExceptionsConfig(ExceptionsConfig exceptionsConfig) {
		this.exceptionsConfig = exceptionsConfig;
	}

	public String getStartNodeType() {
		return startNodeType;
	}

	public void setStartNodeType(String startNodeType) {
		this.startNodeType = startNodeType;
	}

	public SecurityConfig getSecurityConfig() {
		checkUpdateAndLoad();
		return securityConfig;
	}

	public void setStreamInterceptorConfig(StreamInterceptorsConfig streamInterceptorConfig) {
		this.streamInterceptorConfig = streamInterceptorConfig;
	}

	public StreamInterceptorsConfig getStreamInterceptorConfig() {
		checkUpdateAndLoad();
		return streamInterceptorConfig;
	}

	public void setMessageBundleConfig(MessageBundleConfig messageBundleConfig) {
		this.messageBundleConfig = messageBundleConfig;
	}

	public MessageBundleConfig getMessageBundleConfig() {
		checkUpdateAndLoad();
		return messageBundleConfig;
	}
}
