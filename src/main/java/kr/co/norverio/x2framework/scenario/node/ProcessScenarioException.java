/*
 * Chooses an error page for the exception stored on the request. Among the configured exception
 * entries it takes the one that names the thrown class or its nearest superclass, and sets that
 * entry's jsp as the forwarding target.
 */
package kr.co.norverio.x2framework.scenario.node;

import java.util.List;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.ExceptionConfig;
import kr.co.norverio.x2framework.config.ExceptionsConfig;
import kr.co.norverio.x2framework.datapath.X2Request;

/**
 *
 * 시나리오에서 예외처리
 */
public class ProcessScenarioException { 

	/**
	 * 생성자
	 */
	public ProcessScenarioException() {

	}

	/**
	 * 예외 요청객체가 존재 할 경우, 화면을 포워딩하기 위함 
	 * @param x2request X2Request
	 */
	public void processException(X2Request x2request) {
		Throwable t = x2request.getActorException();
		if (t == null) 
			return ;
		
		Class<?> exceptionClass = t.getClass();
		// Depth of the best match so far; 9999 is above any real superclass distance.
		int depthCurr = 9999;
		int depthTemp;
		ExceptionConfig exceptionConfigCurr = null;
		Class<?> exceptionClassTemp = null;
		String jspUri = null;

		ExceptionsConfig exceptionsConfig = AppConfig.getInstance().getExceptionsConfig();
		if (exceptionsConfig == null) 
			return ;
		
		List<ExceptionConfig> exceptionList = exceptionsConfig.getExceptionList();
		int exceptionListSize = exceptionList.size();
		if(exceptionListSize == 0) return;
		for(int i=0; i<exceptionListSize; i++) {
			ExceptionConfig exceptionConfig = exceptionList.get(i);
			exceptionClassTemp = exceptionClass;
			depthTemp = 0;
			// Climbs superclasses only and compares full class names. For
			// IllegalArgumentException, RuntimeException is at depth 1 and Exception at 2.
			while(exceptionClassTemp != null) {
				if(exceptionClassTemp.getName().equals(exceptionConfig.getException())) {
					// The strict comparison keeps the earlier entry when two match at the same
					// depth.
					if(depthTemp < depthCurr) {
						depthCurr = depthTemp;
						exceptionConfigCurr = exceptionConfig;
					}
					break;
				}
				exceptionClassTemp = exceptionClassTemp.getSuperclass();
				depthTemp++;
			}
		}
		// With no match the forwarding target is left unchanged.
		if(exceptionConfigCurr != null) {
			// 가장 가까운 예외 설정의 jsp 경로를 포워딩 대상으로 지정한다.
			jspUri = exceptionConfigCurr.getJsp();
			if(jspUri != null && !jspUri.startsWith("/")) 
				jspUri = "/" + jspUri;
			x2request.setForwardingTarget(jspUri);
		}
	}
}
