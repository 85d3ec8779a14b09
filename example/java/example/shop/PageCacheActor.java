package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;

/**
 * Runs before a CacheControlNode: a page cache is valid for the scenario's "cacheSeconds".
 */
public class PageCacheActor extends Actor {
	public void execute(X2Map<String, Object> data) throws Exception {
		data.setPageCacheValidInterval(Long.parseLong(data.getString("cacheSeconds")));
	}
}
