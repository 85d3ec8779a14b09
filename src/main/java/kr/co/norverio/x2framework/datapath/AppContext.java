/*
 * Holds the running context's path settings and scenario list in one lazily created, shared
 * instance that callers fill through setters and read later. X2Message, for example, builds its
 * messages directory from the config path held here.
 */
package kr.co.norverio.x2framework.datapath;

import kr.co.norverio.x2framework.scenario.Scenario;
import kr.co.norverio.x2framework.scenario.ScenarioList;
import kr.co.norverio.x2framework.util.Log;

/**
 * 사용자 프로젝트에 대한 설정 정보를 관리한다.
 */
public class AppContext {
	private static AppContext instance = null;
	
	/**
	 * The lock guards only the first creation, so concurrent first callers still share one object;
	 * the setters and getters take no lock.
	 */
	public static synchronized AppContext getInstance() {
		if(instance == null)
			instance = new AppContext();
		
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private AppContext() {
		
	}
	
	/**
	 * Logs the six path fields but not scenarioList; an unset field prints as "null" through
	 * string concatenation.
	 */
	public void dump() {
		Log.info("contextRootPath: " + contextRootPath);
		Log.info("contextName: " + contextName);
		Log.info("defaultLogPath: " + defaultLogPath);
		Log.info("defaultConfigPath: " + defaultConfigPath);
		Log.info("pageCachePath: " + pageCachePath);
		Log.info("scenarioPath: " + scenarioPath);
	}
	
	private String contextRootPath;
	
	/**
	 * X2Framework이 수행되는 컨텍스트의 이름.
	 */
	private String contextName;
	private String defaultLogPath;
	/**
	 * X2Message resolves its "messages" directory beneath this path for both loading and update
	 * checks.
	 */
	private String defaultConfigPath;
	private String pageCachePath;
	private String scenarioPath;
	private ScenarioList<Scenario> scenarioList;
	
	public String getDefaultLogPath() {
		return defaultLogPath;
	}

	public void setDefaultLogPath(String defaultLogPath) {
		this.defaultLogPath = defaultLogPath;
	}

	public String getDefaultConfigPath() {
		return defaultConfigPath;
	}

	public void setDefaultConfigPath(String defaultConfigPath) {
		this.defaultConfigPath = defaultConfigPath;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public String getContextRootPath() {
		return contextRootPath;
	}

	public void setContextRootPath(String contextRootPath) {
		this.contextRootPath = contextRootPath;
	}

	public String getPageCachePath() {
		return pageCachePath;
	}

	public void setPageCachePath(String pageCachePath) {
		this.pageCachePath = pageCachePath;
	}

	public String getScenarioPath() {
		return scenarioPath;
	}

	public void setScenarioPath(String scenarioPath) {
		this.scenarioPath = scenarioPath;
	}

	public ScenarioList<Scenario> getScenarioList() {
		return scenarioList;
	}

	public void setScenarioList(ScenarioList<Scenario> scenarioList) {
		this.scenarioList = scenarioList;
	}
	
}
