/*
 * Stores the results only after the item is known and the quantity parses, so a failure leaves
 * none of the three keys set.
 */
package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.scenario.ActorException;
import kr.co.norverio.x2framework.scenario.ManagerFactory;

/**
 * Prices the order through the PriceManager: puts price, total and summary as Strings.
 */
public class PriceActor extends Actor {
	public void execute(X2Map<String, Object> data) throws Exception {
		PriceManager manager = (PriceManager) ManagerFactory.getInstance().getManager(PriceManager.class.getName());
		String item = data.getString("item");
		int price = manager.getPrice(item);
		// getPrice gives -1 for an item it does not sell; this check comes before the quantity is
		// parsed.
		if (price < 0) {
			throw new ActorException(ShopMessage.get(data, "unknown.item", item));
		}
		// A non-integer or absent quantity throws NumberFormatException here.
		int quantity = Integer.parseInt(data.getString("quantity"));
		data.put("price", String.valueOf(price));
		// For example, apple at 30 with quantity "3" gives total "90".
		data.put("total", String.valueOf(price * quantity));
		data.put("summary", ShopMessage.get(data, "order.summary", item, quantity, price * quantity));
	}
}
