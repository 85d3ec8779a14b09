/*
 * Writes one tab-separated line to the context's request log when a request starts and another
 * when it ends. Static counters shared under one lock give each request a sequence id and track
 * how many requests are in progress. startService must run before endService, which reads the id
 * and start time it sets.
 */
package kr.co.norverio.x2framework.processor;

import java.util.Date;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2ProcessorRequest;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.util.Log;

class RequestLog {

	private static Object lock = new Object();
	private static int threadCount = 0;
	private static int sequence = 0;
	
	private X2Request x2request;
	private int id;
	
	private Date startTime;
	
	public RequestLog(X2Request x2request) {
		this.x2request = x2request;
	}
	
	public void startService() {
		int threadCountTemp;
		
		synchronized (lock) {
			// The count includes this request; the id stays with this instance for the matching
			// end line.
			threadCountTemp = ++threadCount;
			id = ++sequence;
		}
		
		startTime = new Date();
		
		String message = id + "\t";
		message += threadCountTemp + "\t";
		message += "S\t";
		message += Thread.currentThread().getName() + "\t";
		// The elapsed-time column is left empty on start lines so both line kinds keep the same
		// columns.
		message += "\t";
		message += x2request.getScenario();
		
		if(x2request.getStartNode() != null && x2request.getStartNode().length() > 0 ) {
			message += "-"  + x2request.getStartNode();
		}
		message += "\t" + ((X2ProcessorRequest)x2request).getParamMap().toString();
		
		Log.info(getRequestLogName(), message);
	}
	
	public void endService() {
		int threadCountTemp;
		
		synchronized (lock) {
			threadCountTemp = --threadCount;
		}
		
		// Elapsed milliseconds since startService.
		long timeDiff = new Date().getTime() - startTime.getTime(); 
				
		String message = id + "\t";
		message += threadCountTemp + "\t";
		message += "E\t";
		message += Thread.currentThread().getName() + "\t";
		message +=timeDiff + "\t";
		message += x2request.getScenario();
		if(x2request.getStartNode() != null && x2request.getStartNode().length() > 0 ) {
			message += "-"  + x2request.getStartNode();
		}
		message += "\t" + ((X2ProcessorRequest)x2request).getParamMap().toString();
		
		Log.info(getRequestLogName(), message);		
	}	
	
	private String getRequestLogName() {
		
		return AppContext.getInstance().getContextName() + "-request";
	}
}
