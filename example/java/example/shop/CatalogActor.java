package example.shop;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.scenario.ActorException;
import kr.co.norverio.x2framework.scenario.ManagerFactory;

/**
 * Builds the catalog page's data, sorted by "sort" (name, the default, or price); each build gets
 * the next build number, so a page served from the cache shows the number it was built with.
 */
public class CatalogActor extends Actor {
	private static AtomicInteger lastBuildNo = new AtomicInteger();

	public void execute(X2Map<String, Object> data) throws Exception {
		final PriceManager manager = (PriceManager) ManagerFactory.getInstance().getManager(PriceManager.class.getName());
		List<String> items = manager.getItems();
		String sort = data.getString("sort");
		if (sort.equals("price")) {
			Collections.sort(items, new Comparator<String>() {
				public int compare(String a, String b) {
					return manager.getPrice(a) - manager.getPrice(b);
				}
			});
		} else if (sort.length() == 0 || sort.equals("name")) {
			Collections.sort(items);
		} else {
			throw new ActorException("Unknown sort order: " + sort);
		}
		StringBuilder catalog = new StringBuilder();
		for (String item : items) {
			catalog.append(catalog.length() == 0 ? "" : ", ").append(item).append(' ').append(manager.getPrice(item));
		}
		data.put("catalog", catalog.toString());
		data.put("buildNo", String.valueOf(lastBuildNo.incrementAndGet()));
	}
}
