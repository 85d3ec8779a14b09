/*
 * Holds the per-request state of a scenario run: a shared X2Map of data and config variables, the
 * scenario name and start node, the forwarding target, actor exception details, and a call depth
 * counter with an error status. The constructor creates the map, fills its config entries with
 * context paths, then initializes it. Subclasses override obtainScenario and decideStartNode to
 * fill scenario and startNode. setRequestPathInfo must run only after both are set. The setters
 * for forwarding target and actor exception also copy the value into the map when one is present.
 */
package kr.co.norverio.x2framework.datapath;

import kr.co.norverio.x2framework.util.Log;

public class X2Request {

    /**
     * Map shared with actors; after setX2Map replaces it, the mirroring setters write into the new
     * map.
     */
    protected X2Map<String, Object> x2map;

    protected boolean actorExceptionThrown;
    protected Throwable actorException;

    protected String scenario;
    protected String startNode;

    String forwardingTarget;

    /**
     * Raised by enterCallStack and lowered by exitCallStack with no bounds check, so callers must
     * pair the two calls.
     */
    private int callStackDepth = 0;

    /**
     * Meant to hold NO_ERROR, BEFORE_PROCESSING or ALREADY_PROCESSED, but the setter stores any
     * int unchecked.
     */
    private int callErrorStatus = NO_ERROR;

    public static final int NO_ERROR = 0;
    public static final int BEFORE_PROCESSING = 1;
    public static final int ALREADY_PROCESSED = 2;

    public X2Request() throws Exception {
	// The map must exist before setTemplateVar writes config entries into it.
	x2map = new X2Map<String, Object>();
	setTemplateVar();
	actorExceptionThrown = false;
	forwardingTarget = null;
    }

    /**
     * No-op hook; X2ServletRequest overrides it to derive the scenario from the request path.
     */
    protected void obtainScenario() throws Exception {
	// do nothing
    }

    protected void setTemplateVar() {
	x2map.getConfigMap().put("X2ContextRootPath", AppContext.getInstance().getContextRootPath());
	x2map.getConfigMap().put("X2ContextName", AppContext.getInstance().getContextName());
	x2map.getConfigMap().put("X2PageCachePath", AppContext.getInstance().getPageCachePath());
	try {
	    // If initialize fails, the error is only logged and construction carries on with the map
	    // as it stands.
	    x2map.initialize();
	} catch (Exception e) {
	    Log.error("Cannot Initialize X2Map. Check AppConfig Variables.");
	}
    }

    public void setRequestPathInfo() {
	// Joins the two names with a hyphen, e.g. "order" and "Start" give "order-Start"; an unset
	// name shows up as the text "null".
	x2map.getConfigMap().put("X2Action", scenario + "-" + startNode);
	x2map.getConfigMap().put("X2ScenarioName", scenario);
	x2map.getConfigMap().put("X2ScenarioStart", startNode);
    }

    protected void decideStartNode() throws Exception {
	// do nothing
    }

    public X2Map<String, Object> getX2Map() {
	return x2map;
    }

    public void setX2Map(X2Map<String, Object> x2map) {
	this.x2map = x2map;
    }

    public void setScenario(String scenario) {
	this.scenario = scenario;
    }

    public String getScenario() {
	return scenario;
    }

    public void setStartNode(String startNode) {
	this.startNode = startNode;
    }

    public String getStartNode() {
	return startNode;
    }

    public void setForwardingTarget(String forwardingTarget) {
	this.forwardingTarget = forwardingTarget;
	// The field is always updated, but the map entry only when a map is present.
	if (x2map != null) {
	    x2map.put("X2ForwardingTarget", forwardingTarget);
	}
    }

    public String getForwardingTarget() {
	return forwardingTarget;
    }

    public boolean isActorExceptionThrown() {
	return actorExceptionThrown;
    }

    public void setActorExceptionThrown(boolean actorExceptionThrown) {
	this.actorExceptionThrown = actorExceptionThrown;
	if (x2map != null) {
	    x2map.setActorExceptionThrown(actorExceptionThrown);
	}
    }

    public Throwable getActorException() {
	return actorException;
    }

    public void setActorException(Throwable actorException) {
	this.actorException = actorException;
	if (x2map != null) {
	    x2map.setActorException(actorException);
	}
    }

    public int getCallStackDepth() {
	return callStackDepth;
    }

    public void enterCallStack() {
	callStackDepth++;
    }

    public void exitCallStack() {
	callStackDepth--;
    }

    public void setCallErrorStatus(int callErrorStatus) {
	this.callErrorStatus = callErrorStatus;
    }

    public int getCallErrorStatus() {
	return callErrorStatus;
    }
}
