package kr.co.norverio.x2framework.scenario;

import java.util.Date;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.scenario.node.ScenarioNode;
import kr.co.norverio.x2framework.util.Log;

/**
 * A class to record the log executed from the scenario.
 */
class TimingLog {
    X2Request x2request;
    Date startTime;

    public final static String TAB = "\t";

    /**
     * Constructor
     * @param x2request X2Request
     */
    TimingLog(X2Request x2request) {
        this.x2request = x2request;
    }

    /**
     * Method to record the start of the scenario
     *
     * @return void
     */
    void start() {
        startTime = new Date();

        String message = x2request.getScenario();
        if (x2request.getStartNode() != null && x2request.getStartNode().length() > 0) {
            message += "-" + x2request.getStartNode();
        }
        
        Log.debug(getRequestLogName(), getIndent(x2request) + Thread.currentThread().getName() + ": " + message);
    }

    /**
     * Method to record the log of executing all the nodes
     *
     * @param node ScenarioNode
     * @return void
     */
    void write(ScenarioNode node) {
        long timeDiff = (new Date()).getTime() - startTime.getTime();

        String message = TAB + ScenarioNode.getNodeTypeName(node.sntype) + TAB;
        message += timeDiff + TAB;
        message += node.getLogInfo();

        Log.debug(getRequestLogName(), getIndent(x2request) + Thread.currentThread().getName() + ": " + message);
    }

    /**
     * Method for recording the scenario execution time log
     * 
     * @return void
     */
    void end() {
        long timeDiff = (new Date()).getTime() - startTime.getTime();

        String scenario = x2request.getScenario();
        if (x2request.getStartNode() != null && x2request.getStartNode().length() > 0) {
            scenario += "-" + x2request.getStartNode();
        }

        String message = TAB + "Total" + TAB;
        message += timeDiff + TAB;
        message += scenario;

        Log.debug(getRequestLogName(), getIndent(x2request) + Thread.currentThread().getName() + ":" + TAB + message);
    }

    /**
     * Method for retrieving the request log name
     * 
     * @return String
     */
    String getRequestLogName () {
    	return AppContext.getInstance().getContextName() + "-timing";
    }

    /**
     * Method that returns a tab character depending on the call stack depth
     * 
     * @param x2request X2Request
     * @return String
     */
    private String getIndent (X2Request x2request) {
    	StringBuffer indent = new StringBuffer();
    	for (int i = 0; i < x2request.getCallStackDepth(); i++) {
    		indent.append(TAB);
    	}
    	return indent.toString();
    }
    
}
