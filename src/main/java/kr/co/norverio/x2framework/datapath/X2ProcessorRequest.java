package kr.co.norverio.x2framework.datapath;

import java.util.HashMap;
import java.util.Map;

/**
 * 외부의 X2Framework 이외의 서비스에서 직접 ScenarioProcessor를 호출하기 위한 Request Wrapper 클래스
 */
public class X2ProcessorRequest extends X2Request {
	private String scenarioName;
	private Map<String, Object> paramMap;
	
	/**
	 * A null paramMap is replaced by an empty map. The scenario must be derived before the start
	 * node, and both must be set before they are stored in the config map.
	 */
	public X2ProcessorRequest(String scenarioName, Map<String, Object> paramMap) throws Exception {
		if(paramMap == null)
			paramMap = new HashMap<String, Object>();
		
		this.scenarioName = scenarioName;
		this.paramMap = paramMap;
		
		x2map.setParamMap(paramMap);
		obtainScenario();
		decideStartNode();
		
		// X2Action keeps the full name, including any start-node suffix.
		x2map.getConfigMap().put("X2Action", scenarioName);
		x2map.getConfigMap().put("X2ScenarioName", scenario);
		x2map.getConfigMap().put("X2ScenarioStart", startNode);
	}
	
	@Override
	protected void obtainScenario() throws Exception {
		// Splits at the last hyphen: "order-list-Step2" gives scenario "order-list" and start node
		// "Step2". Without a hyphen the whole name is the scenario and the start node is "Start".
		// A null name is left to decideStartNode, which rejects it.
		int pos = (scenarioName == null) ? -1 : scenarioName.lastIndexOf("-");
		if(pos == -1) {
			scenario = scenarioName;
		}else {
			scenario = scenarioName.substring(0, pos);
		}
	}
	
	@Override
	protected void decideStartNode() throws Exception {
		// Names of length 0 or 1 are rejected with internal message M0008 followed by the name.
		if(scenarioName == null || scenarioName.length() == 0 || scenarioName.length() == 1)
			throw new Exception(X2Message.getInstance().getInternalMessage("M0008") + scenarioName);
		
		int pos = scenarioName.lastIndexOf("-");
		if(pos == -1) {
			startNode = "Start";
		}else {
			startNode = scenarioName.substring(pos + 1);
		}
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}
}
