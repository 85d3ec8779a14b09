/*
 * Runs the framework outside a servlet container. init derives the context's log, config,
 * page-cache and scenario directories from a home directory, loads configuration, installs an
 * empty scenario list and runs init extensions; it must finish before execute. execute wraps a
 * parameter set in a request, logs its start and end, and routes it to the page-view scenario or a
 * named scenario framed by pre- and post-processing extensions. destroy runs termination
 * extensions and closes the log.
 */
package kr.co.norverio.x2framework.processor;

import java.io.IOException;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.datapath.X2Param;
import kr.co.norverio.x2framework.datapath.X2ProcessorRequest;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.extension.ExtensionExecuter;
import kr.co.norverio.x2framework.scenario.PageViewScenario;
import kr.co.norverio.x2framework.scenario.Scenario;
import kr.co.norverio.x2framework.scenario.ScenarioList;
import kr.co.norverio.x2framework.util.Log;

public class X2Processor {

	private static final long serialVersionUID = -4043519177515371997L;

	public void init() throws X2Exception {
		String x2procHome = System.getProperty("x2proc-home");	//JVM옵션 -Dx2proc-home
		init(x2procHome);
	}

	/**
	 * 
	 * @param x2procHome X2Proc홈 디렉토리
	 * @throws X2Exception 
	 */
	public void init(String x2procHome) throws X2Exception {
		
		// A null or empty home falls back to the current directory.
		if(x2procHome == null || x2procHome.length() == 0 ){
			x2procHome = ".";
		}
		
		// Only one trailing separator is removed, so "/opt/x2/" becomes "/opt/x2" and the paths
		// below read "/opt/x2/x2log" without a doubled slash.
		if(x2procHome.endsWith("/") || x2procHome.endsWith("\\") ) {
			x2procHome = x2procHome.substring(0, x2procHome.length() - 1);
		}

		AppContext.getInstance().setContextRootPath(x2procHome);
		AppContext.getInstance().setContextName("x2app");
		AppContext.getInstance().setDefaultLogPath(x2procHome + "/x2log");
		AppContext.getInstance().setDefaultConfigPath(x2procHome + "/x2config");
		AppContext.getInstance().setPageCachePath(x2procHome + "/x2page/pagecache");
		AppContext.getInstance().setScenarioPath(x2procHome + "/x2scenario");
		
		AppContext.getInstance().dump();
		
		try {
			AppConfig.getInstance().checkUpdateAndLoad();
		} catch (Exception e) {
			
			log("Fail to init X2Servlet: " + e.getMessage());
			throw new X2Exception(X2Message.getInstance().getInternalMessage("M0010"), e);
		}
		
		AppConfig.getInstance().dump();

		// Any scenario list from an earlier init is replaced by an empty one.
		AppContext.getInstance().setScenarioList(new ScenarioList<>());
		
		ExtensionExecuter.executeInitAppExtension();
		
		Log.info(AppContext.getInstance().getContextName() + X2Message.getInstance().getInternalMessage("M0011"));
	}

	public void destroy() {
		
		ExtensionExecuter.executeTermAppExtension();
		
		Log.info(AppContext.getInstance().getContextName() + X2Message.getInstance().getInternalMessage("M0012"));
		
		Log.close();
	}
	
	public X2Map<String, Object> execute(X2Param xParam) throws X2Exception, IOException {
		RequestLog requestLog = null;
		try {
			
			X2Request x2request = new X2ProcessorRequest(xParam.getScenarioName(), xParam);
			requestLog = new RequestLog(x2request);
			requestLog.startService();
			
			PageViewScenario pageViewScenario = new PageViewScenario();
			// Page-view requests skip the scenario lookup and both extension passes.
			if(pageViewScenario.isPageViewScenario(x2request)) {			
				pageViewScenario.process(x2request);
				
			}else{
			    Scenario scenario = AppContext.getInstance().getScenarioList().getScenario(x2request.getScenario());
			    if (scenario == null) {
			        throw new X2Exception(X2Message.getInstance().getInternalMessage("M0013") + x2request.getScenario());
			    }
				
				//x2라이브러리 핵심로직 호출전에 수행하는 익스텐션 수행
				ExtensionExecuter.executePreProcExtension(x2request);				
				// A pre-processing extension can flag an actor exception, which skips the
				// scenario; post-processing extensions still run.
				if (!x2request.isActorExceptionThrown()) {
					scenario.execute(x2request);
				}
				//x2라이브러리 핵심로직 호출후에 수행하는 익스텐션 수행
				ExtensionExecuter.executePostProcExtension(x2request);
			}

			return x2request.getX2Map();
		}catch(Exception e) {
			// Every Exception, including the X2Exception for an unknown scenario and any
			// IOException, is wrapped again here.
			throw new X2Exception(e);
			
		}finally{			
			// requestLog stays null if building the request fails, so no end line is written for a
			// start that never happened and the in-progress count stays balanced.
			if(requestLog != null) requestLog.endService();
		}
	}
	
    private void log(String message) {

        
        System.out.println(message);
    }	
	
}
