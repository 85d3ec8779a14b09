/*
 * Thrown by CallNode.process when the called scenario is not in the scenario list. The
 * constructors pass the message and cause straight to Exception.
 */
package kr.co.norverio.x2framework.scenario.node;

public class CallNodeNotFoundException extends Exception{

    private static final long serialVersionUID = -1342942660680722317L;
 
    public CallNodeNotFoundException()
    {
        super();
    }
    
    public CallNodeNotFoundException(String message)
    {
        super(message);
    }

    public CallNodeNotFoundException(Throwable t)
    {
        super(t);
    }

    public CallNodeNotFoundException(String message, Throwable t)
    {
        super(message, t);
    }
}
