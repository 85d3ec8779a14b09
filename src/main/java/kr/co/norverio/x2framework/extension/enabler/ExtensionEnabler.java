package kr.co.norverio.x2framework.extension.enabler;

import kr.co.norverio.x2framework.datapath.X2Map;

/**
 * Decides from the request parameter map whether an extension is enabled or disabled.
 */
public interface ExtensionEnabler {

	/**
	 * Enabled and disabled are separate checks on the same map; nothing here forces them to be
	 * opposites.
	 */
	public boolean enabled(X2Map<String, Object> paramMap);
	
	public boolean disabled(X2Map<String, Object> paramMap);
}
