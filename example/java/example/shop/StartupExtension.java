package example.shop;

import javax.servlet.ServletConfig;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.extension.InitProcessorExtension;
import kr.co.norverio.x2framework.extension.InitServletExtension;
import kr.co.norverio.x2framework.transaction.SqlMapClientManager;
import kr.co.norverio.x2framework.util.Log;

/**
 * INIT_APP extension for both X2Servlet and X2Processor: starts the message bundle and the SQL map
 * update checkers, every updateCheckSeconds (a map variable) seconds.
 */
public class StartupExtension implements InitServletExtension, InitProcessorExtension {
	public void init(ServletConfig config) {
		start();
	}

	public void init() {
		start();
	}

	private void start() {
		int seconds = Integer.parseInt(AppConfig.getInstance().getMapConfig().getVariableMap().get("updateCheckSeconds"));
		X2Message.getInstance().initUpdateChecker(seconds);
		SqlMapClientManager.getInstance().initUpdateChecker(seconds);
		Log.info("StartupExtension: update checkers started, every " + seconds + " seconds");
	}
}
