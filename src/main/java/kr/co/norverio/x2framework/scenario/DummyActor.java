package kr.co.norverio.x2framework.scenario;

import kr.co.norverio.x2framework.datapath.X2Map;

/**
 * Actor whose execute method does nothing.
 */
public class DummyActor extends Actor {

    @Override
    public void execute(X2Map<String, Object> data) throws Exception {
        
    }

}
