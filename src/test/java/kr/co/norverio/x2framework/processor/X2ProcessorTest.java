/*
 * Runs the example's scenarios through one X2Processor, initialized on a copied example home
 * before the tests and destroyed after them. Each test builds an X2Param through run and checks
 * the returned X2Map, its config map, or that day's request and timing logs. Tests that edit
 * x2config.xml or a scenario undo the edit in finally, because the processor and the home are
 * shared and the tests run in no fixed order.
 */
package kr.co.norverio.x2framework.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Param;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example application's scenarios through X2Processor.
 */
public class X2ProcessorTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ExampleHome home;
	private static X2Processor processor = new X2Processor();

	@BeforeClass
	public static void init() throws Exception {
		home = ExampleHome.copyTo(folder.getRoot());
		processor.init(home.root.getPath());
	}

	@AfterClass
	public static void destroy() {
		processor.destroy();
	}

	/**
	 * Each param is split at its first '=', so "a=b=c" gives key a and value "b=c"; a param
	 * without '=' makes indexOf return -1 and substring throw.
	 */
	private static X2Map<String, Object> run(String scenario, String... params) throws Exception {
		X2Param param = new X2Param(scenario);
		for (String p : params) {
			param.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		return processor.execute(param);
	}

	@Test
	public void runsAScenarioWithParameters() throws Exception {
		X2Map<String, Object> result = run("order", "item=apple", "quantity=3", "currency=EUR");
		assertEquals("200", result.get("ResultCode"));
		// The EUR sent in is not what comes back: the scenario yields USD, and 3 apples give a
		// total of 90.
		assertEquals("USD", result.get("currency"));
		assertEquals("90", result.get("total"));
		assertEquals("apple x 3 = 90", result.get("summary"));
		assertEquals("/order/result.jsp", result.get("X2ForwardingTarget"));

		assertEquals("/order/freeShipping.jsp", run("order", "item=book", "quantity=1").get("X2ForwardingTarget"));

		// order-Step2 starts the order scenario at its Step2 node; because it is a separate
		// request, the total from the earlier run is not present.
		result = run("order-Step2", "agree=yes");
		assertEquals("/order/confirmed.jsp", result.get("X2ForwardingTarget"));
		assertTrue(result.containsKey("orderNo"));
		assertNull(result.get("total"));
	}

	@Test
	public void unknownScenarioOrStartNodeFailsWithTheInternalMessage() throws Exception {
		try {
			run("nothing");
			fail();
		} catch (X2Exception e) {
			assertEquals("Scenario not found: nothing", e.getCause().getMessage());
		}
		try {
			run("order-Nowhere");
			fail();
		} catch (X2Exception e) {
			assertEquals("Start node not found: order-Nowhere", e.getCause().getMessage());
		}
	}

	@Test
	public void callAndJumpComeBackToTheCaller() throws Exception {
		X2Map<String, Object> result = run("reorder", "mark=jump");
		assertEquals("60", result.get("total"));
		assertEquals("/order/result.jsp", result.get("X2ForwardingTarget"));
		// After a jump or a call, the request's end line still names the node where the request
		// started, reorder-Start or order-Start.
		assertTrue(endLine("mark=jump").contains("\treorder-Start\t{"));

		run("order", "item=pen", "quantity=2", "mark=call");
		assertTrue(endLine("mark=call").contains("\torder-Start\t{"));
	}

	private static String endLine(String mark) throws Exception {
		// MULTILINE makes ^ and $ match at each line, so find returns the first whole line that
		// has a tab-delimited E field and the mark; each test uses its own mark so that line
		// belongs to its request.
		Matcher line = Pattern.compile("^.*\\tE\\t.*" + mark + ".*$", Pattern.MULTILINE).matcher(home.log("x2app-request"));
		assertTrue(line.find());
		return line.group();
	}

	@Test
	public void actorErrorsFollowErrorNextOrTheExceptionPage() throws Exception {
		X2Map<String, Object> result = run("order", "item=apple", "quantity=abc");
		assertEquals("/invalid.jsp", result.get("X2ForwardingTarget"));
		assertEquals("The quantity must be a whole number.", result.get("Message"));
		assertEquals("500", result.get("ResultCode"));

		// PriceActor fails inside the called price scenario
		result = run("order", "item=kiwi", "quantity=1", "lang=ko");
		assertEquals("/invalid.jsp", result.get("X2ForwardingTarget"));
		assertEquals("판매하지 않는 상품입니다: kiwi", result.get("Message"));
		assertNull(result.get("total"));

		result = run("order-Step2", "agree=no");
		assertEquals("/order/confirm.jsp", result.get("X2ForwardingTarget"));
		assertEquals("Please agree to the terms.", result.get("Message"));
	}

	@Test
	public void preAndPostProcExtensionsRunAroundTheScenario() throws Exception {
		X2Map<String, Object> result = run("order", "item=pen", "quantity=1");
		assertEquals("Welcome to the shop", result.get("greeting"));
		assertEquals("yes", result.get("requestEnded"));

		result = run("order", "item=pen", "quantity=1", "quiet=yes");
		assertFalse(result.containsKey("greeting"));
		assertEquals("200", result.get("ResultCode"));

		// A blocked user gets no ResultCode, but requestEnded is still set, so the post-processing
		// extension ran anyway.
		result = run("order", "item=pen", "quantity=1", "user=blocked");
		assertNull(result.get("ResultCode"));
		assertEquals("Access denied: blocked", result.get("Message"));
		assertEquals("/invalid.jsp", result.get("X2ForwardingTarget"));
		assertEquals("yes", result.get("requestEnded"));
	}

	@Test
	public void requestAndTimingLogsFollowTheLoggingLevels() throws Exception {
		run("order", "item=pen", "quantity=1", "mark=logs");
		String requestLog = home.log("x2app-request");
		// (?s) lets .* cross newlines, so matches scans the whole log for an S line of order-Start
		// whose parameters on that same line include mark=logs.
		assertTrue(requestLog.matches("(?s).*\\tS\\t[^\\n]*\\torder-Start\\t\\{[^\\n]*mark=logs.*"));
		assertTrue(endLine("mark=logs").contains("\torder-Start\t{"));
		String timingLog = home.log("x2app-timing");
		assertTrue(timingLog.contains("\tActor\t"));
		assertTrue(timingLog.contains("\tDecision\t"));

		// With debug disabled, the timing log must stay byte for byte the same while the request
		// log still gets an end line; endLine asserts that itself.
		home.edit("x2config/x2config.xml", "debug=\"enabled\"", "debug=\"disabled\"");
		try {
			run("order", "item=pen", "quantity=1", "mark=nodebug");
			assertEquals(timingLog, home.log("x2app-timing"));
			endLine("mark=nodebug");
		} finally {
			home.edit("x2config/x2config.xml", "debug=\"disabled\"", "debug=\"enabled\"");
		}
	}

	@Test
	public void changedScenarioAndConfigurationAreReadAgain() throws Exception {
		// A first run makes sure the scenario and the config are loaded before the edits; edit
		// then sets their file times 2 seconds ahead so the next run treats both as changed.
		run("order", "item=pen", "quantity=1");
		home.edit("x2scenario/order.x2", "/order/result.jsp", "/order/changed.jsp");
		home.edit("x2config/x2config.xml", "X2 Example Shop", "Changed Shop");
		try {
			X2Map<String, Object> result = run("order", "item=pen", "quantity=1");
			assertEquals("/order/changed.jsp", result.get("X2ForwardingTarget"));
			assertEquals("Changed Shop", result.getConfigMap().get("shopName"));
		} finally {
			home.edit("x2scenario/order.x2", "/order/changed.jsp", "/order/result.jsp");
			home.edit("x2config/x2config.xml", "Changed Shop", "X2 Example Shop");
		}
	}

	@Test
	public void transactionNodesReportAnUnknownDataSourceAndACommitWithoutBegin() throws Exception {
		// Writes a scenario used only by this test: it begins a transaction on a data source named
		// nowhere, then reaches a commit node that has no Next.
		Files.write(home.file("x2scenario/txerrors.x2").toPath(), ("<Scenario><Nodes>"
				+ "<StartNode id=\"1\"><Name>Start</Name><Next>2</Next></StartNode>"
				+ "<TransactionBeginNode id=\"2\"><DataSourceName>nowhere</DataSourceName><Next>3</Next></TransactionBeginNode>"
				+ "<TransactionCommitNode id=\"3\"/>"
				+ "</Nodes></Scenario>").getBytes(StandardCharsets.UTF_8));
		X2Map<String, Object> result = run("txerrors");
		// The failed begin shows up only in the x2app log, while the failed commit reaches the
		// result's Message.
		assertTrue(home.log("x2app").contains("Cannot begin a transaction on an unknown data source: nowhere"));
		assertEquals("No transaction has begun, so there is nothing to commit", result.get("Message"));
	}

	@Test
	public void mapVariablesAreInTheConfigMap() throws Exception {
		X2Map<String, Object> result = run("order-Step2", "agree=yes");
		assertEquals("X2 Example Shop", result.getConfigMap().get("shopName"));
		assertEquals("order-Step2", result.getConfigMap().get("X2Action"));
		assertEquals("Step2", result.getConfigMap().get("X2ScenarioStart"));
	}
}
