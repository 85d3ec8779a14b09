/*
 * enabled answers true for every request. disabled compares quiet exactly, so "YES" or an absent
 * quiet leaves the extension on.
 */
package example.shop;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.extension.enabler.ExtensionEnabler;

/**
 * Turns its extension off for requests with quiet=yes.
 */
public class QuietEnabler implements ExtensionEnabler {
	public boolean enabled(X2Map<String, Object> paramMap) {
		return true;
	}

	public boolean disabled(X2Map<String, Object> paramMap) {
		return "yes".equals(paramMap.getString("quiet"));
	}
}
