package kr.co.norverio.x2framework.scenario;

import kr.co.norverio.x2framework.datapath.X2Request;

/**
 * 페이지 뷰를 처리하는 Scenario.
 */
public class PageViewScenario {
	public static final String PAGE_VIEW_SCENARIO_NAME = "X2PageView";

	public static final String PAGE_VIEW_PARAM_NAME = "page"; 
	
	/**
	 * 요청 scenario 이름이 PageView 처리용 Scenario인지 여부.
	 * @param x2request 요청
	 * @return PageView 처리용 Scenario 이면 true
	 */
	public boolean isPageViewScenario (X2Request x2request) {
		return PAGE_VIEW_SCENARIO_NAME.equals(x2request.getScenario()); 
	}
	
	/**
	 * 인자로 요청된 jsp page로 forwarding 설정을 수행한다. 
	 * @param x2request 요청
	 */
	public void process (X2Request x2request) {
		TimingLog tlog = new TimingLog(x2request);
		tlog.start();

		String jspUri = x2request.getX2Map().getString(PAGE_VIEW_PARAM_NAME); 
		if (jspUri != null && !jspUri.startsWith("/")) jspUri = "/" + jspUri;				
		x2request.setForwardingTarget(jspUri);
		
		tlog.end();
	}
	
	
}
