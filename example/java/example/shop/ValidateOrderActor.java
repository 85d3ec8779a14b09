/*
 * Each check's message comes from the shop bundle in the request's language.
 */
package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.util.ValidationUtils;

/**
 * An order needs an item and a whole-number quantity.
 */
public class ValidateOrderActor extends Actor {
	public void execute(X2Map<String, Object> data) throws Exception {
		ValidationUtils.assertNotEmpty(data.getString("item"), ShopMessage.get(data, "invalid.item"));
		// An absent quantity reaches assertInteger as "", because getString never gives null.
		ValidationUtils.assertInteger(data.getString("quantity"), ShopMessage.get(data, "invalid.quantity"));
	}
}
