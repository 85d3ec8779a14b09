/*
 * Front servlet for scenarios. init fills the AppContext singleton with paths inside the web
 * application, loads AppConfig, creates an empty scenario list and runs init extensions. destroy
 * runs term extensions and closes the log. Every GET or POST goes through doPost, which splits the
 * path info into scenario and start node and lets a stream reader consume the body. It then runs a
 * page view scenario, or a named scenario between pre- and post-processing extensions. Finally a
 * stream writer produces the response or the request is forwarded to a template. Any exception
 * leaves as a ServletException.
 */
package kr.co.norverio.x2framework.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.datapath.X2ServletRequest;
import kr.co.norverio.x2framework.extension.ExtensionExecuter;
import kr.co.norverio.x2framework.scenario.PageViewScenario;
import kr.co.norverio.x2framework.scenario.Scenario;
import kr.co.norverio.x2framework.scenario.ScenarioList;
import kr.co.norverio.x2framework.scenario.node.TemplateNodeNotFoundException;
import kr.co.norverio.x2framework.servlet.stream.DoNothingStreamInterceptor;
import kr.co.norverio.x2framework.servlet.stream.StreamFactory;
import kr.co.norverio.x2framework.servlet.stream.StreamReader;
import kr.co.norverio.x2framework.servlet.stream.StreamWriter;
import kr.co.norverio.x2framework.util.Log;

public class X2Servlet extends HttpServlet {
	private static final long serialVersionUID = -4043519177515371997L;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		AppContext.getInstance().setContextRootPath(config.getServletContext().getRealPath(""));
		AppContext.getInstance().setContextName(config.getServletContext().getServletContextName());
		AppContext.getInstance().setDefaultConfigPath(config.getServletContext().getRealPath("/WEB-INF/x2config"));
		AppContext.getInstance().setDefaultLogPath(config.getServletContext().getRealPath("/WEB-INF/x2log"));
		AppContext.getInstance().setPageCachePath(config.getServletContext().getRealPath("/x2pages/pagecache"));
		AppContext.getInstance().setScenarioPath(config.getServletContext().getRealPath("/WEB-INF/x2scenario"));
		AppContext.getInstance().dump();
		try {
			// A load failure throws ServletException, so the container does not put the servlet
			// into service.
			AppConfig.getInstance().checkUpdateAndLoad();
		} catch (Exception e) {
			 log("Fail to init X2Servlet",e);
			 throw new ServletException(X2Message.getInstance().getInternalMessage("M0010"),e);
		}
		AppConfig.getInstance().dump();
		// Requests look scenarios up by name in this list.
		AppContext.getInstance().setScenarioList(new ScenarioList<Scenario>());
		ExtensionExecuter.executeInitServletExtension(config);
		
		Log.info(AppContext.getInstance().getContextName()+X2Message.getInstance().getInternalMessage("M0011"));
	}
	
	public void destroy() {
		super.destroy();
		ExtensionExecuter.executeTermServletExtension();
		Log.info(AppContext.getInstance().getContextName()+X2Message.getInstance().getInternalMessage("M0012"));
        // Closed last so the shutdown message above is still written.
        Log.close();
	}
		
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		X2Request request_helper = null;
		RequestLog requestLog = null;

		try {
			request_helper = new X2ServletRequest(request, response);
	
			// Null when the URL has no extra path, which fails below and is wrapped in a
			// ServletException.
			String path = request.getPathInfo(); // /scenario[-startnode]
			String scenarioString = null;
			String startNode = null;
			
			// The first '-' splits: "/order-init" gives scenario "order" and start node "init",
			// and "/a-b-c" gives "a" and "b-c". "/order" takes the start node from the request
			// helper.
			int idx = path.indexOf("-");
			if (idx != -1) {
				scenarioString = path.substring(1, idx); 
				startNode = path.substring(idx + 1);
			} else {
				scenarioString = path.substring(1);
				startNode = request_helper.getStartNode();
			}

			// The stream identifier comes from the X2Map or, failing that, the "_X2_IDENTIFIER_KEY_" header.
			// The matching StreamReader reads the request body unless it is a DoNothingStreamInterceptor.
			String identifier = request_helper.getX2Map().getString("_X2_IDENTIFIER_KEY_"); 
			if (identifier.length() == 0) {
				identifier = request.getHeader("_X2_IDENTIFIER_KEY_");
				// The header may be absent, in which case null is stored in the X2Map.
				request_helper.getX2Map().put("_X2_IDENTIFIER_KEY_",identifier);
			}
			
			if (identifier == null || identifier.length() == 0) {
				// This marker later selects template forwarding instead of a stream writer.
				identifier = "_NO_IDENTIFIER_";
			}

			StreamReader streamReader = StreamFactory.getStreamReader(identifier);
			if (!(streamReader instanceof DoNothingStreamInterceptor)) {
				streamReader.read(request.getInputStream(), identifier, request_helper);
			}
			
			request_helper.setScenario(scenarioString);
			request_helper.setStartNode(startNode);
			request_helper.setRequestPathInfo();
			
			// Created only after parsing, so failures before this point write no log lines.
			requestLog = new RequestLog(request_helper);
			requestLog.startService();
			
			/**
			 * check page view scenario, action scenario, seperate page view and action scenario
			 */
			PageViewScenario pageViewScenario = new PageViewScenario();
			if (pageViewScenario.isPageViewScenario(request_helper)) {
				pageViewScenario.process(request_helper);
			} else {
				Scenario scenario = AppContext.getInstance().getScenarioList().getScenario(request_helper.getScenario());
				if (scenario == null) {
					throw new ServletException(X2Message.getInstance().getInternalMessage("M0013") + request_helper.getScenario());		
				}
	
				ExtensionExecuter.executePreProcExtension(request_helper);
				// A pre-processing extension that flags an error skips the scenario, but
				// post-processing extensions still run.
				if (!request_helper.isActorExceptionThrown()) {
					scenario.execute(request_helper);
				}
				ExtensionExecuter.executePostProcExtension(request_helper);

				// While a page cache is being created, an actor error fails the whole request.
				if ("Create".equals(request_helper.getX2Map().getString("X2CacheControl"))) {
					if (request_helper.isActorExceptionThrown()) {
						throw new ServletException(X2Message.getInstance().getInternalMessage("M0024"));
					}
				}
			}
			
			// Exposes the X2Map as a request attribute
			request.setAttribute("x2map",request_helper.getX2Map());

			// With a stream identifier the matching StreamWriter writes the response,
			// otherwise the request is forwarded to the template.
			if (!identifier.equals("_NO_IDENTIFIER_")) {
				StreamWriter writer = StreamFactory.getStreamWriter(identifier);
				// A DoNothingStreamInterceptor writer leaves the response untouched.
				if (!(writer instanceof DoNothingStreamInterceptor)) {
					writer.write(response.getOutputStream(), identifier, request_helper);
				}
			} else {
				if (request_helper.getForwardingTarget() == null) {
					// Without a forwarding target no response can be produced; the catch below
					// wraps this exception.
					throw new TemplateNodeNotFoundException("No Such Template Found Error");
				}

				getServletContext().getRequestDispatcher(request_helper.getForwardingTarget()).forward(request, response);
			}

		} catch (Exception e) {
            // Every failure, including a ServletException thrown above, is wrapped once more.
            throw new ServletException(e);
        } finally {
            // Runs even on failure, so each logged start has an end line and the active count
            // drops again.
            if (requestLog != null) {
            	requestLog.endService();
            }
        }
	}
}
