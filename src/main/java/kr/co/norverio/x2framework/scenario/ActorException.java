/*
 * Wraps a failure in a message of its own, which getMessage returns instead of the one Throwable
 * would build from the cause.
 */
package kr.co.norverio.x2framework.scenario;

public class ActorException extends Exception{

    private static final long serialVersionUID = 4944571099105154387L;

    private String message="";

    public ActorException(Throwable t){
        super(t);
        // Copies the cause's bare message, so no class-name prefix appears.
        message = t.getMessage();
    }

    public ActorException(Throwable t, String message) {
        super(t);
        this.message = message;
    }

    public ActorException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
