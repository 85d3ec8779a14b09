/*
 * Runs one configured actor class against the request's data map and chooses the next node from
 * the outcome. The constructor reads the node's settings from the child elements of the scenario
 * DOM node. process creates the actor, calls execute, and records ResultCode "200" or "500" in the
 * map, along with any exception. getNextNodeId reads the exception flag that process left on the
 * request, so it has to run after process for the same request. An inactive node does nothing in
 * process and goes to Next in getNextNodeId.
 */
package kr.co.norverio.x2framework.scenario.node;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.loader.ReloadableFactory;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.scenario.ActorException;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActorNode extends ScenarioNode
{
    public int next = -1;
    public String description = "";
    public String className = "";
    /**
     * The value -1 marks that no ErrorNext element was given. processActorException and
     * getNextNodeId both test for it to decide whether the error is handled through this node's
     * error branch or passed on.
     */
    public int errorNext = -1;

    public boolean nodeActive = true;

    private static final String RESULT_CODE_STRING = "ResultCode";

    private static final String SUCCESS_CODE = "200";

    private static final String ERROR_CODE = "500";

    /**
     * <pre> 
     * Constructor of ActorNode.
     * </pre>
     *
     * @param domNode DOM ScenarioNode
     */ 
    public ActorNode(Node domNode)
    {
        super(domNode);
        sntype = NODE_TYPE_ACTOR;
        NodeList nodeList = domNode.getChildNodes();
        Node currNode = null;

        // Element names are matched case-insensitively, and other child nodes, such as whitespace
        // text, are skipped. Id, Next and ErrorNext go through Integer.parseInt, so non-numeric
        // text makes the constructor throw NumberFormatException.
        for(int i = 0; i < nodeList.getLength(); i++)
        {
            currNode = nodeList.item(i);
            if(currNode.getNodeName().equalsIgnoreCase("id"))
                id = Integer.parseInt(this.getNodeText(currNode));
            else if(currNode.getNodeName().equalsIgnoreCase("Description"))
                this.description = this.getNodeText(currNode);
            else if(currNode.getNodeName().equalsIgnoreCase("ClassName"))
                this.className = this.getNodeText(currNode);
            else if(currNode.getNodeName().equalsIgnoreCase("Next"))
                this.next = Integer.parseInt(this.getNodeText(currNode));
            else if(currNode.getNodeName().equalsIgnoreCase("ClassName"))
                this.className = this.getNodeText(currNode);
            else if(currNode.getNodeName().equalsIgnoreCase("ErrorNext"))
                this.errorNext = Integer.parseInt(this.getNodeText(currNode));
            else if(currNode.getNodeName().equalsIgnoreCase("NodeActivate"))
            {
                // Only the exact text "false" turns the node off; "False" or any other text keeps
                // it active.
                if(getNodeText(currNode).equals("false"))
                    this.nodeActive = false;
                else
                    this.nodeActive = true;
            }
        }
    }

    @Override
    public void process(X2Request x2request)
    {
        if(!this.nodeActive)
            return;
        // Clearing the flags first stops a value left by an earlier node on the same request from
        // steering this node's getNextNodeId.
        x2request.setActorExceptionThrown(false);
        x2request.setActorException(null);
        // The status starts at ALREADY_PROCESSED on every run; getNextNodeId lowers it to
        // BEFORE_PROCESSING only when an exception occurred and no ErrorNext is set.
        x2request.setCallErrorStatus(X2Request.ALREADY_PROCESSED);

        try
        {
            Object object = null;
            // Both branches create the instance with newInstance, so the actor class needs an
            // accessible no-argument constructor; any failure here is caught below as a Throwable.
            if(AppConfig.getInstance().getHotDeployConfig().isEnabled())
            {
                object = ReloadableFactory.getInstance().getRelodable(className).newInstance();
            }
            else
            {
                object = Class.forName(className).newInstance();
            }
            if(object instanceof Actor)
            {
                ((Actor)object).execute(x2request.getX2Map());
                x2request.getX2Map().put(RESULT_CODE_STRING, SUCCESS_CODE);
            }
            else
            {
                // A created object that is not an Actor is only logged: no exception flag is set
                // and ResultCode is not written, so flow continues to Next.
                Log.error(X2Message.getInstance().getInternalMessage("M0014") + object.getClass().getName());
            }
        }
        catch(ActorException ae)
        {
            x2request.setActorExceptionThrown(true);
            x2request.setActorException(ae);
            x2request.getX2Map().put("X2Exception", ae);
            x2request.getX2Map().put("Message", ae.getMessage());
            // Only an ActorException also puts its message under "Message". In both catch blocks
            // processActorException runs before ResultCode is set to "500".
            this.processActorException(x2request);
            x2request.getX2Map().put(RESULT_CODE_STRING, ERROR_CODE);
            Log.exception(ae);
        }
        catch(Throwable e)
        {
            x2request.setActorExceptionThrown(true);
            x2request.setActorException(e);
            x2request.getX2Map().put("X2Exception", e);
            this.processActorException(x2request);
            x2request.getX2Map().put(RESULT_CODE_STRING, ERROR_CODE);
            Log.exception(e);
        }
    }

    @Override
    public int getNextNodeId(X2Request x2request)
    {
        if(!this.nodeActive)
            return next;

        // With ErrorNext set, the error stays local (ALREADY_PROCESSED). Without it,
        // BEFORE_PROCESSING tells an enclosing CallNode to handle it, and -1 is returned.
        if(x2request.isActorExceptionThrown())
        {
            if(this.errorNext != -1)
                x2request.setCallErrorStatus(X2Request.ALREADY_PROCESSED);
            else
                x2request.setCallErrorStatus(X2Request.BEFORE_PROCESSING);
            return this.errorNext;
        }
        return this.next;
    }

    /**
     * Scenario-level handling runs here only when this node has no ErrorNext and the request is
     * not inside a CallNode call (depth 0). Inside a call it is left to CallNode, which sees the
     * BEFORE_PROCESSING status set in getNextNodeId.
     */
    private void processActorException(X2Request x2request)
    {
        if(this.errorNext != -1)
            return;
        if(x2request.getCallStackDepth() > 0)
            return;
        new ProcessScenarioException().processException(x2request);
    }

    @Override
    public String getLogInfo()
    {
    	return this.className;
    }

    @Override
    public String toString()
    {
        return "[ActorNode]\n" +
            super.toString() +
            "next: " + next + "\n" +
            "className: " + className + "\n" +
            "errorCondNext: " + errorNext + "\n" +
            "NodeActivate: " + nodeActive + "\n";
    }
}
