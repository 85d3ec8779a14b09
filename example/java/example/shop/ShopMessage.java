package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Message;

/**
 * Messages of the "shop" bundle in the request's "lang" parameter, or in the bundle's default
 * language when there is none.
 */
public class ShopMessage {
	public static final String BUNDLE_ID = "shop";

	public static String get(X2Map<String, Object> data, String key, Object... args) {
		String language = data.getString("lang");
		if (language.length() == 0) {
			return X2Message.getInstance().formatMessage(BUNDLE_ID, key, args);
		}
		return X2Message.getInstance().formatMessage(BUNDLE_ID, key, language, args);
	}
}
