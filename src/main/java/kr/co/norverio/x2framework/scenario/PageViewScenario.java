package kr.co.norverio.x2framework.scenario;

import java.net.URI;
import java.net.URLDecoder;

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
	 * @throws Exception a page that cannot be decoded
	 */
	public void process (X2Request x2request) throws Exception {
		TimingLog tlog = new TimingLog(x2request);
		tlog.start();

		String jspUri = x2request.getX2Map().getString(PAGE_VIEW_PARAM_NAME); 
		if (jspUri != null && !jspUri.startsWith("/")) jspUri = "/" + jspUri;				
		// The container decodes and normalizes a forward's path, so the page is checked the same
		// way: one outside the application, in WEB-INF or in META-INF gets no target.
		if (jspUri != null) {
			String path = URLDecoder.decode(jspUri.replace("+", "%2B"), "UTF-8").replaceAll(";[^/]*", "").replaceAll("/+", "/");
			path = new URI(null, null, path, null).normalize().getPath().toUpperCase();
			if (path.matches("/(\\.\\.|WEB-INF|META-INF)(/.*)?")) jspUri = null;
		}
		x2request.setForwardingTarget(jspUri);
		
		tlog.end();
	}
	
	
}
