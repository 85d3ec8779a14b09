package kr.co.norverio.x2framework.datapath;

import java.util.HashMap;

/**
 * Parameters of one X2Processor run. The scenario name may carry a start node after its last
 * hyphen, as in "order-Step2"; the entries become the request's parameters.
 */
public class X2Param extends HashMap<String, Object> {

	private static final long serialVersionUID = 2931752680245118842L;

	private String scenarioName;

	public X2Param(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	public String getScenarioName() {
		return scenarioName;
	}
}
