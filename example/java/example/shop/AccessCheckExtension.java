package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.extension.ActorExtension;
import kr.co.norverio.x2framework.scenario.ActorException;

/**
 * PRE_PROC extension: the user "blocked" may not run any scenario.
 */
public class AccessCheckExtension extends ActorExtension {
	public void execute(X2Map<String, Object> data) throws Exception {
		if ("blocked".equals(data.getString("user"))) {
			throw new ActorException("Access denied: blocked");
		}
	}
}
