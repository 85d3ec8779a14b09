package kr.co.norverio.x2framework.scenario;

import kr.co.norverio.x2framework.datapath.X2Map;

/**
 * The Actor Class is abstract class of executed algorithm Class. <br>
 * The actual executed algorithm Class is subclass of Actor Class in this system.
 */
public abstract class Actor {

    /**
     * The execute method is implemented by subclass.
     *
     * @param data
     *  All Data is Stored in this param. X2Map is a kind of Collection.
     *
     * @throws Exception
     *  Catch All Exception to X2Framework main process.
     */
    public abstract void execute(X2Map<String, Object> data) throws Exception;

}
