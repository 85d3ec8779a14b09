package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.extension.ActorExtension;

/**
 * POST_PROC extension: runs after every scenario, also after a PRE_PROC failure.
 */
public class EndOfRequestExtension extends ActorExtension {
	public void execute(X2Map<String, Object> data) throws Exception {
		data.put("requestEnded", "yes");
	}
}
