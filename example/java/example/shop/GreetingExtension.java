package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.extension.ActorExtension;

/**
 * PRE_PROC extension, switched by QuietEnabler: puts the shop's greeting.
 */
public class GreetingExtension extends ActorExtension {
	public void execute(X2Map<String, Object> data) throws Exception {
		data.put("greeting", ShopMessage.get(data, "greeting"));
	}
}
