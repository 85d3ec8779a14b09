/*
 * Splits the body stored under the key that the stream identifier names at ';' into item=quantity
 * pairs and prices each one through the shared PriceManager. It then writes the priced pairs and
 * their total back under that same key. A bad pair replaces the body with "error=" and the message
 * before the throw.
 */
package example.shop;

import kr.co.norverio.x2framework.config.X2ConfigConstants;
import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.scenario.ActorException;
import kr.co.norverio.x2framework.scenario.ManagerFactory;

/**
 * Prices a stream request's body, "apple=3;pen=2", into "apple=90;pen=10;total=100", which it
 * puts back under the request's stream identifier for the stream writer.
 */
public class BulkPriceActor extends Actor {
	public void execute(X2Map<String, Object> data) throws Exception {
		String identifier = data.getString(X2ConfigConstants.STR_IDENTIFIER_KEY);
		PriceManager manager = (PriceManager) ManagerFactory.getInstance().getManager(PriceManager.class.getName());
		StringBuilder result = new StringBuilder();
		int total = 0;
		// An empty body still gives one empty pair, which then fails as an unknown item.
		for (String line : data.getString(identifier).split(";")) {
			String[] itemAndQuantity = line.trim().split("=");
			int price = manager.getPrice(itemAndQuantity[0]);
			// This rejects an unknown item, a missing or extra '=', and quantities such as "-2" or
			// "2.5".
			if (price < 0 || itemAndQuantity.length != 2 || !itemAndQuantity[1].matches("\\d+")) {
				String message = ShopMessage.get(data, "unknown.item", line.trim());
				data.put(identifier, "error=" + message);
				throw new ActorException(message);
			}
			int amount = price * Integer.parseInt(itemAndQuantity[1]);
			result.append(itemAndQuantity[0]).append('=').append(amount).append(';');
			total += amount;
		}
		// Each pair ends with ';', so the total follows the last pair: 30*3 + 5*2 gives
		// "apple=90;pen=10;total=100".
		data.put(identifier, result.append("total=").append(total).toString());
	}
}
