/*
 * Stops the message-bundle update checker, then the SQL map one, and logs a line once both calls
 * return.
 */
package example.shop;

import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.extension.TermAppExtension;
import kr.co.norverio.x2framework.transaction.SqlMapClientManager;
import kr.co.norverio.x2framework.util.Log;

/**
 * TERM_APP extension: stops what StartupExtension started.
 */
public class ShutdownExtension implements TermAppExtension {
	public void destroy() {
		X2Message.getInstance().terminateUpdateChecker();
		SqlMapClientManager.getInstance().termUpdateChecker();
		Log.info("ShutdownExtension: update checkers stopped");
	}
}
