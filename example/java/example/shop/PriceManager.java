package example.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The business manager that PriceActor gets from ManagerFactory, through getInstance.
 */
public class PriceManager {
	private static PriceManager instance = new PriceManager();

	private Map<String, Integer> prices = new HashMap<String, Integer>();

	public static PriceManager getInstance() {
		return instance;
	}

	private PriceManager() {
		prices.put("apple", 30);
		prices.put("book", 120);
		prices.put("pen", 5);
	}

	public List<String> getItems() {
		return new ArrayList<String>(prices.keySet());
	}

	/**
	 * The unit price, or -1 for an item that is not sold.
	 */
	public int getPrice(String item) {
		Integer price = prices.get(item);
		return price == null ? -1 : price;
	}
}
