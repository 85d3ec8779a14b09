package kr.co.norverio.x2framework.scenario.node;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.scenario.Scenario;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs another scenario in place, then restores the caller's scenario and start node.
 */
public class CallNode extends ScenarioNode
{
    public int next = -1;
    public String description = "";
    public String callScenario = "";
    public String callStart = "";
    public int errorNext = -1;

    /**
     * <pre> 
     * Constructor of CallNode.
     * </pre>
     * @param domNode DOM ScenarioNode
     */ 
    public CallNode(Node domNode)
    {
        super(domNode);
        sntype = NODE_TYPE_CALL;
        NodeList nodeList = domNode.getChildNodes();
        Node currNode = null;

        for(int i = 0; i < nodeList.getLength(); i++)
        {
            currNode = nodeList.item(i);

            if(currNode.getNodeName().equalsIgnoreCase("Description"))
                this.description = this.getNodeText(currNode);
            else if(currNode.getNodeName().equalsIgnoreCase("CallScenario"))
                this.callScenario = this.getNodeText(currNode);
            else if(currNode.getNodeName().equalsIgnoreCase("CallStart"))
                this.callStart = this.getNodeText(currNode);
            else if(currNode.getNodeName().equalsIgnoreCase("Next"))
                this.next = Integer.parseInt(this.getNodeText(currNode));
            else if(currNode.getNodeName().equalsIgnoreCase("ErrorNext"))
                this.errorNext = Integer.parseInt(this.getNodeText(currNode));
        }
    }

    @Override
    public void process(X2Request x2request)
            throws Exception
    {
        // Entering first means nodes in the called scenario see a depth of at least 1, so
        // ActorNode leaves top-level error handling to this node.
        x2request.enterCallStack();

        Scenario scenario =
                AppContext.getInstance().getScenarioList().getScenario(this.callScenario);
        if(scenario == null)
        {
            String errorMessage = "Call Scenario not exists: " + this.callScenario;
            Log.error(errorMessage);
            throw new CallNodeNotFoundException(errorMessage);
        }

        String oldScenario = x2request.getScenario();
        String oldStartNode = x2request.getStartNode();
        x2request.setScenario(this.callScenario);
        x2request.setStartNode(this.callStart);
        scenario.execute(x2request);
        // BEFORE_PROCESSING means an actor inside the call failed with no ErrorNext there. This is
        // handled before the caller's scenario is restored.
        if(x2request.getCallErrorStatus() == X2Request.BEFORE_PROCESSING)
            this.processCallException(x2request);
        x2request.setScenario(oldScenario);
        x2request.setStartNode(oldStartNode);

        x2request.exitCallStack();
    }

    @Override
    public int getNextNodeId(X2Request x2request)
    {
        // A forwarding target set inside the call ends this scenario too.
        if(x2request.getForwardingTarget() != null)
        {
            return -1;
        }

        // ALREADY_PROCESSED means the error was handled inside the call, so flow goes to next.
        // BEFORE_PROCESSING with ErrorNext set clears the error and jumps there; without ErrorNext
        // the result is -1.
        if(x2request.isActorExceptionThrown())
        {
            if(x2request.getCallErrorStatus() == X2Request.ALREADY_PROCESSED)
                return this.next;
            else if(x2request.getCallErrorStatus() == X2Request.BEFORE_PROCESSING)
            {
                if(this.errorNext != -1)
                {
                    x2request.setCallErrorStatus(X2Request.ALREADY_PROCESSED);
                    x2request.setActorExceptionThrown(false);
                }
            }
            return this.errorNext;
        }
        return this.next;
    }

    /**
     * Acts only for the outermost call (depth 1), only without ErrorNext, and only once: setting
     * ALREADY_PROCESSED stops outer levels from handling the error again.
     */
    private void processCallException(X2Request x2request)
    {
        if(this.errorNext != -1)
            return;
        if(x2request.getCallStackDepth() > 1)
            return;
        if(x2request.getCallErrorStatus() == X2Request.ALREADY_PROCESSED)
            return;

        x2request.setCallErrorStatus(X2Request.ALREADY_PROCESSED);
        x2request.setActorExceptionThrown(false);

        new ProcessScenarioException().processException(x2request);
    }
}
