/*
 * Turns an HTTP servlet call into an X2Request by parsing the path info into a scenario name and a
 * start node. The superclass constructor runs first and creates the map. This constructor then
 * stores the request and response, because both parsers read them. Next it records a page cache
 * date through CacheControlNode and registers the scenario's .x2 file as a cache dependence. Both
 * parsers drop the leading slash and split the path at its last hyphen.
 */
package kr.co.norverio.x2framework.datapath;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.scenario.node.CacheControlNode;

public class X2ServletRequest extends X2Request {
    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * Any parsing exception propagates, so no request object is built for a bad path.
     */
    public X2ServletRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.request = request;
        this.response = response;
        x2map.setRequest(request);
        x2map.setResponse(response);
        obtainScenario();
        decideStartNode();
        x2map.put("X2PageCacheCreationDate", CacheControlNode.getPageCacheCreationDate(this));
        x2map.addPageCacheDependenceFile(AppContext.getInstance().getScenarioPath() + "/" + scenario + ".x2");
    }

    @Override
    protected void obtainScenario() throws Exception {
        String pathInfo = request.getPathInfo();
        // A missing path or a bare "/" is rejected with message M0009.
        if (pathInfo == null || pathInfo.length() == 0 || pathInfo.length() == 1) {
            throw new Exception(X2Message.getInstance().getInternalMessage("M0009"));
        }
        pathInfo = pathInfo.substring(1);
        // The last hyphen splits the path, e.g. "/shop-order-Confirm" gives scenario "shop-order";
        // with no hyphen the whole remainder is the scenario.
        int pos = pathInfo.lastIndexOf("-");
        if (pos == -1) {
            scenario = pathInfo;
        } else {
            scenario = pathInfo.substring(0, pos);
        }
        // Rejects names whose .x2 file would resolve outside the scenario directory, such as
        // "../x".
        if (!isWithinScenarioPath(scenario)) {
            throw new Exception(X2Message.getInstance().getInternalMessage("M0009"));
        }
    }

    /**
     * Both paths are canonicalized, so ".." segments are resolved before the comparison;
     * Path.startsWith compares whole name elements, so "/scn2" does not count as inside "/scn". A
     * null or empty base falls back to the current directory.
     */
    private static boolean isWithinScenarioPath(String name) throws IOException {
        String base = AppContext.getInstance().getScenarioPath();
        File baseDir = new File(base == null || base.length() == 0 ? "." : base).getCanonicalFile();
        File target = new File(baseDir, name + ".x2").getCanonicalFile();
        return target.toPath().startsWith(baseDir.toPath());
    }

    @Override
    protected void decideStartNode() throws Exception {
        String paramStartNode;
        String pathinfoStartNode;
        // "param" (the default when null) takes x2start, "pathinfo" takes the path suffix, "all"
        // prefers x2start unless it is "Start"; any other value leaves startNode unchanged.
        String startNodeType = AppConfig.getInstance().getStartNodeType();
        String pathInfo = request.getPathInfo();
        if (pathInfo == null || pathInfo.length() == 0 || pathInfo.length() == 1) {
            throw new Exception(X2Message.getInstance().getInternalMessage("M0009"));
        }
        pathInfo = pathInfo.substring(1);
        int pos = pathInfo.lastIndexOf("-");
        if (pos == -1) {
            pathinfoStartNode = "Start";
        } else {
            pathinfoStartNode = pathInfo.substring(pos + 1);
        }
        paramStartNode = null;
        // A failing getParameter is treated as an absent parameter, which then falls back to
        // "Start".
        try {
            paramStartNode = request.getParameter("x2start");
        } catch (Exception e) {
        }
        if (paramStartNode == null || paramStartNode.length() == 0) {
            paramStartNode = "Start";
        }
        if (startNodeType == null)
            startNodeType = "param";
        if (startNodeType.equals("param")) {
            startNode = paramStartNode;
        } else if (startNodeType.equals("pathinfo")) {
            startNode = pathinfoStartNode;
        } else if (startNodeType.equals("all")) {
            // For example, path "/shop-List" with x2start=Detail gives "Detail"; with no x2start
            // it gives "List".
            startNode = pathinfoStartNode;
            if (!paramStartNode.equals("Start"))
                startNode = paramStartNode;
        }
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
