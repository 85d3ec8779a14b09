/*
 * Writes a tab-separated line to the context's "-request" log when a request starts and another
 * when it ends. Static counters, guarded by one lock, give each request a sequence id and track
 * how many requests are in progress. startService must run before endService, which reuses the id
 * and start time it sets. The columns are id, active count, S or E, session id, elapsed
 * milliseconds (end lines only), bracketed remote address, and scenario with optional "-startnode"
 * and "?query".
 */
package kr.co.norverio.x2framework.servlet;

import java.util.Date;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.datapath.X2ServletRequest;
import kr.co.norverio.x2framework.util.Log;

class RequestLog {
	/**
	 * Guards both static counters, which are shared by all requests.
	 */
	private static Object lock = new Object();
	private static int    threadCount = 0;
	private static int    sequence = 0;
	private X2Request     x2request;
	private int           id;
	private Date          startTime;

	public RequestLog(X2Request x2request) {
		this.x2request = x2request;
	}

	public void startService() {
		int threadCountTemp;
		synchronized (lock) {
			// The count includes this request; with one other request in flight it logs 2.
			threadCountTemp = ++threadCount;
			// Unique per class load; an int wraps to negative after Integer.MAX_VALUE requests.
			id = ++sequence;
		}
		
		startTime = new Date();

		StringBuffer message = new StringBuffer();
		message.append(id + "\t");
		message.append(threadCountTemp + "\t");
		message.append("S\t");
		
		// getSession() creates a session when the request has none.
		message.append(((X2ServletRequest) x2request).getRequest().getSession().getId() + "\t");
		// Empty column; start lines have no elapsed time, which end lines put in this column.
		message.append("\t");
		message.append(
			"[" + ((X2ServletRequest) x2request).getRequest().getRemoteAddr() + "]\t");
		message.append(x2request.getScenario());

		if (x2request.getStartNode() != null && x2request.getStartNode().length() > 0) {
			message.append("-" + x2request.getStartNode());
		}

		if (((X2ServletRequest) x2request).getRequest().getQueryString() != null
			&& ((X2ServletRequest) x2request).getRequest().getQueryString().length() > 0) {
			message.append(
				"?" + ((X2ServletRequest) x2request).getRequest().getQueryString());
		}

		Log.info(getRequestLogName(), message.toString());
	}

	public void endService() {
		int threadCountTemp;
		synchronized (lock) {
			// The end line shows the count after this request leaves.
			threadCountTemp = --threadCount;
		}
		
		// Elapsed milliseconds, e.g. a start at 1000 and an end at 1250 give 250.
		long timeDiff = new Date().getTime() - startTime.getTime();

		StringBuffer message = new StringBuffer();
		message.append(id + "\t");
		message.append(threadCountTemp + "\t");
		message.append("E\t");
		
		message.append(((X2ServletRequest) x2request).getRequest().getSession().getId() + "\t");
		message.append(timeDiff + "\t");
		message.append(
			"[" + ((X2ServletRequest) x2request).getRequest().getRemoteAddr() + "]\t");
		message.append(x2request.getScenario());

		if (x2request.getStartNode() != null && x2request.getStartNode().length() > 0) {
			message.append("-" + x2request.getStartNode());
		}

		if (((X2ServletRequest) x2request).getRequest().getQueryString() != null
			&& ((X2ServletRequest) x2request).getRequest().getQueryString().length() > 0) {
			message.append(
				"?" + ((X2ServletRequest) x2request).getRequest().getQueryString());
		}

		Log.info(getRequestLogName(), message.toString());
	}
	
	private String getRequestLogName() {
		return AppContext.getInstance().getContextName()+"-request";
	}
}
