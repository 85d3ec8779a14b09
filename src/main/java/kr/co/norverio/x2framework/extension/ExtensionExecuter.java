/*
 * Loads configured extension classes by name and runs them at init, at termination, and before and
 * after each request. Every call creates a fresh instance, through ReloadableFactory when hot
 * deploy is enabled and through Class.forName otherwise. An init failure is logged and rethrown,
 * which ends the loop. Termination and per-request failures are only logged, and the loop goes on.
 * A per-request failure is also recorded on the X2Request and mapped to a forwarding JSP by
 * processActorException.
 */
package kr.co.norverio.x2framework.extension;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.ExceptionConfig;
import kr.co.norverio.x2framework.config.ExceptionsConfig;
import kr.co.norverio.x2framework.config.SelectableExtension;
import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.extension.enabler.ExtensionEnabler;
import kr.co.norverio.x2framework.loader.ReloadableFactory;
import kr.co.norverio.x2framework.processor.X2Exception;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.scenario.ActorException;
import kr.co.norverio.x2framework.util.Log;

public class ExtensionExecuter {
    public static void executeInitServletExtension(ServletConfig config) throws ServletException {
        List<String> initAppExtensionList = AppConfig.getInstance().getExtensionsConfig()
                .getInitAppExtensionList();
        // Classes run in list order; the first failure stops the loop, so later classes are not
        // initialized. A class that does not implement InitServletExtension is created but not
        // called.
        for (int i = 0; i < initAppExtensionList.size(); i++) {
            String className = initAppExtensionList.get(i);
            try {
                Object object = null;
                if (AppConfig.getInstance().getHotDeployConfig().isEnabled()) {
                    object = ReloadableFactory.getInstance().getRelodable(className).newInstance();
                } else {
                    object = Class.forName(className).newInstance();
                }
                if (object instanceof InitServletExtension) {
                    ((InitServletExtension) object).init(config);
                }
            } catch (Throwable e) {
                Log.exception(e);
                throw new ServletException(e);
            }
        }
    }

    public static void executeInitAppExtension() throws X2Exception {
        List<String> initAppExtensionList = AppConfig.getInstance().getExtensionsConfig()
                .getInitAppExtensionList();
        // Same pattern, but only InitProcessorExtension instances are called, and a failure is
        // wrapped in X2Exception.
        for (int i = 0; i < initAppExtensionList.size(); i++) {
            String className = initAppExtensionList.get(i);
            try {
                Object object = null;
                if (AppConfig.getInstance().getHotDeployConfig().isEnabled()) {
                    object = ReloadableFactory.getInstance().getRelodable(className).newInstance();
                } else {
                    object = Class.forName(className).newInstance();
                }
                if (object instanceof InitProcessorExtension) {
                    ((InitProcessorExtension) object).init();
                }
            } catch (Throwable e) {
                Log.exception(e);
                throw new X2Exception(e);
            }
        }
    }

    public static void executeTermServletExtension() {
        // Servlet termination runs the same termination list as application termination.
        executeTermAppExtension();
    }

    public static void executeTermAppExtension() {
        List<String> termAppExtensionList = AppConfig.getInstance().getExtensionsConfig()
                .getTermAppExtensionList();
        for (int i = 0; i < termAppExtensionList.size(); i++) {
            String className = termAppExtensionList.get(i);
            try {
                Object object = null;
                if (AppConfig.getInstance().getHotDeployConfig().isEnabled()) {
                    object = ReloadableFactory.getInstance().getRelodable(className).newInstance();
                } else {
                    object = Class.forName(className).newInstance();
                }
                ((TermAppExtension) object).destroy();
            } catch (Throwable e) {
                // A class that does not implement TermAppExtension fails the cast and is logged
                // here, and the remaining classes still get destroy.
                Log.exception(e);
            }
        }
    }

    public static void executePreProcExtension(X2Request x2request) {
        List<SelectableExtension> preProcExtensionList = AppConfig.getInstance()
                .getExtensionsConfig().getPreProcExtensionList();
        executeProcExtension(preProcExtensionList, x2request);
    }

    public static void executePostProcExtension(X2Request x2request) {
        List<SelectableExtension> postProcExtensionList = AppConfig.getInstance()
                .getExtensionsConfig().getPostProcExtensionList();
        executeProcExtension(postProcExtensionList, x2request);
    }

    /**
     * Shared by the pre- and post-processing paths; each entry may name an enabler that decides
     * whether it runs for this request.
     */
    private static void executeProcExtension(List<SelectableExtension> procExtensionList,
            X2Request x2request) {
        X2Map<String, Object> x2map = x2request.getX2Map();
        for (int i = 0; i < procExtensionList.size(); i++) {
            SelectableExtension se = procExtensionList.get(i);
            String className = se.getClassName();
            String enablerName = se.getEnablerName();

            // Defaults to running: if the enabler cannot be loaded or throws an Exception, the
            // error is logged and the extension still runs.
            boolean enabledByEnabler = true;
            if (enablerName != null && enablerName.length() != 0) {
                ExtensionEnabler enabler = null;
                try {
                    if (AppConfig.getInstance().getHotDeployConfig().isEnabled()) {
                        enabler = (ExtensionEnabler) ReloadableFactory.getInstance()
                                .getRelodable(enablerName).newInstance();
                    } else {
                        enabler = (ExtensionEnabler) Class.forName(enablerName).newInstance();
                    }
                    // Runs only when enabled is true and disabled is false.
                    enabledByEnabler = enabler.enabled(x2map) && !enabler.disabled(x2map);
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
            if (enabledByEnabler) {
                try {
                    Object object = null;
                    if (AppConfig.getInstance().getHotDeployConfig().isEnabled()) {
                        object = ReloadableFactory.getInstance().getRelodable(className)
                                .newInstance();
                    } else {
                        object = Class.forName(className).newInstance();
                    }
                    ((Actor) object).execute(x2map);
                } catch (ActorException ae) {
                    // The failure is recorded and the loop continues, so a later failing extension
                    // replaces the recorded exception and may replace the forwarding target.
                    x2request.setActorExceptionThrown(true);
                    x2request.setActorException(ae);
                    // Only ActorException also exposes its message to the map under "Message".
                    x2request.getX2Map().put("Message", ae.getMessage());
                    processActorException(x2request);
                    Log.exception(ae);
                } catch (Throwable e) {
                    // Any other Throwable, including load and cast failures, is handled the same
                    // way, but no message is stored.
                    x2request.setActorExceptionThrown(true);
                    x2request.setActorException(e);
                    processActorException(x2request);
                    Log.exception(e);
                }
            }
        }
    }

    private static void processActorException(X2Request x2request) {
        ExceptionsConfig exceptionsConfig;
        List<ExceptionConfig> exceptionList;
        // Finds the configured entry whose class name matches the nearest class in the thrown
        // exception's superclass chain, and forwards to that entry's JSP.
        Throwable t = x2request.getActorException();
        if (t == null)
            return;
        Class<?> exceptionClass = t.getClass();
        // Sentinel larger than any expected depth, so the first match always replaces it.
        int depthCurr = 9999;
        ExceptionConfig exceptionConfigCurr = null;
        Class<?> exceptionClassTemp = null;
        String jspUri = null;
        exceptionsConfig = AppConfig.getInstance().getExceptionsConfig();
        if (exceptionsConfig == null)
            return;
        exceptionList = exceptionsConfig.getExceptionList();

        // pick the configured exception closest to the thrown class in its hierarchy
        for (int i = 0; i < exceptionList.size(); i++) {
            ExceptionConfig exceptionConfig = exceptionList.get(i);
            exceptionClassTemp = exceptionClass;
            int depthTemp = 0;
            // For example, with FooException extending RuntimeException, an entry for
            // java.lang.RuntimeException (depth 1) beats java.lang.Exception (depth 2); on a tie
            // the strict comparison keeps the earlier list entry.
            while (exceptionClassTemp != null) {
                if (exceptionClassTemp.getName().equals(exceptionConfig.getException())
                        && depthTemp < depthCurr) {
                    depthCurr = depthTemp;
                    exceptionConfigCurr = exceptionConfig;
                    break;
                }
                exceptionClassTemp = exceptionClassTemp.getSuperclass();
                depthTemp++;
            }
        }
        if (exceptionConfigCurr != null) {
            jspUri = exceptionConfigCurr.getJsp();
            // "error/fail.jsp" becomes "/error/fail.jsp"; a null JSP is passed on as null. Without
            // any match, the forwarding target is left untouched.
            if (jspUri != null && !jspUri.startsWith("/")) {
                jspUri = "/" + jspUri;
            }
            x2request.setForwardingTarget(jspUri);
        }
    }

}
