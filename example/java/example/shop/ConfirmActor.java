package example.shop;

import java.util.concurrent.atomic.AtomicInteger;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.util.ValidationUtils;

/**
 * Confirms an order whose terms are agreed to ("agree" is "yes") and gives it an order number.
 */
public class ConfirmActor extends Actor {
	private static AtomicInteger lastOrderNo = new AtomicInteger(1000);

	public void execute(X2Map<String, Object> data) throws Exception {
		ValidationUtils.assertValues(data.getString("agree"), new String[] {"yes"}, ShopMessage.get(data, "invalid.agree"));
		data.put("orderNo", String.valueOf(lastOrderNo.incrementAndGet()));
	}
}
