/*
 * Exercises the example shop through requests to /x2 paths, checking status codes, rendered text
 * and the log files read through ExampleHome.inPlace(). The tests cover several areas. A start
 * node is picked either by a "-Node" suffix or by an x2start parameter. Errors show an exception
 * page or follow their next node, and pre and post extensions act on the request. Stream requests
 * are keyed by _X2_IDENTIFIER_KEY_, sent either as a header or as a query parameter. Scenario and
 * configuration files are edited in place and reloaded, and are restored in finally so that other
 * tests see the original text.
 */
package kr.co.norverio.x2framework.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import kr.co.norverio.x2framework.processor.ExampleHome;

import org.junit.Test;

/**
 * The example application over HTTP, served by X2Servlet in Jetty as the README starts it.
 */
public class X2ServletIT {
	/**
	 * A single handle on the example home, shared by every test here to read logs and edit files.
	 */
	private static ExampleHome home = ExampleHome.inPlace();

	private static void assertContains(String expected, Http response) {
		assertTrue("expected " + expected + " in " + response.body, response.body.contains(expected));
	}

	@Test
	public void startRunsInitWithTheConfigurationDump() throws Exception {
		String log = home.log("x2shop");
		assertTrue(log.contains("[Info] [stream-interceptors]"));
		assertTrue(log.contains("StartupExtension: update checkers started"));
		assertTrue(log.contains("x2shop started"));
	}

	@Test
	public void scenariosRunWithTheirFormValues() throws Exception {
		// Three apples give 90 USD, so an apple is priced at 30.
		Http response = Http.postForm("/x2/order", "name=Kim&item=apple&quantity=3");
		assertEquals(200, response.status);
		assertContains("Thank you, Kim", response);
		assertContains("apple x 3 = 90 USD", response);
		assertContains("Shipping is charged", response);

		assertContains("Free shipping!", Http.get("/x2/order?item=book&quantity=1"));
		// The same Step2 node is reached by the path suffix here and by the x2start parameter on
		// the next line, and both must confirm.
		assertContains("is confirmed", Http.get("/x2/order-Step2?agree=yes"));
		assertContains("is confirmed", Http.get("/x2/order?x2start=Step2&agree=yes"));
	}

	@Test
	public void unknownScenarioOrStartNodeAnswersWithTheInternalMessage() throws Exception {
		Http response = Http.get("/x2/nothing");
		assertEquals(500, response.status);
		assertContains("Scenario not found: nothing", response);
		// The message names the whole path token, order-Nowhere, not only the node.
		response = Http.get("/x2/order-Nowhere");
		assertEquals(500, response.status);
		assertContains("Start node not found: order-Nowhere", response);
	}

	@Test
	public void pageViewShowsThePage() throws Exception {
		assertContains("<form method=\"post\" action=\"/x2/order\">", Http.get("/x2/X2PageView?page=/order/form.jsp"));
	}

	@Test
	public void callAndJumpRenderAsTheCallerDecides() throws Exception {
		// The reorder scenario renders 2 apples at 30 each, giving 60.
		assertContains("apple x 2 = 60 USD", Http.get("/x2/reorder"));
		// With member=gold the same order page shows free shipping for a 10 USD pen order.
		Http response = Http.get("/x2/order?item=pen&quantity=2&member=gold");
		assertContains("pen x 2 = 10 USD", response);
		assertContains("Free shipping!", response);
	}

	@Test
	public void actorErrorsShowTheExceptionPageOrFollowErrorNext() throws Exception {
		// A non-numeric quantity shows the exception page with the actor's message. The next two
		// requests show an unknown item and a refused agreement each returning to a page with its
		// own message.
		Http response = Http.get("/x2/order?item=apple&quantity=many");
		assertContains("Please check your order", response);
		assertContains("The quantity must be a whole number.", response);
		assertContains("We do not sell this item: kiwi", Http.get("/x2/order?item=kiwi&quantity=1"));
		response = Http.get("/x2/order-Step2?agree=no");
		assertContains("Confirm your order", response);
		assertContains("Please agree to the terms.", response);
	}

	@Test
	public void preAndPostProcExtensionsActOnTheRequest() throws Exception {
		assertContains("<p class=\"greeting\">Welcome to the shop</p>", Http.get("/x2/order?item=pen"));
		// quiet=yes leaves the greeting paragraph empty. user=blocked is denied, yet the page
		// still reports that the request ended.
		assertContains("<p class=\"greeting\"></p>", Http.get("/x2/order?item=pen&quiet=yes"));
		Http response = Http.get("/x2/order?item=pen&user=blocked");
		assertContains("Access denied: blocked", response);
		assertContains("request ended: yes", response);
	}

	@Test
	public void streamRequestsAreReadAndAnsweredByTheInterceptors() throws Exception {
		// The pair after the body is sent as the identifier header. Pricing "apple=3;pen=2" gives
		// 3×30=90, 2×5=10 and a total of 100.
		Http response = Http.post("/x2/bulk", "apple=3;pen=2", "_X2_IDENTIFIER_KEY_", "prices", "Content-Type", "text/plain");
		assertEquals("apple=90;pen=10;total=100", response.body);
		// Here the identifier travels as a query parameter instead of a header.
		response = Http.post("/x2/bulk?_X2_IDENTIFIER_KEY_=prices", "kiwi=1", "Content-Type", "text/plain");
		assertEquals("error=We do not sell this item: kiwi=1", response.body);
	}

	@Test
	public void eachRequestIsLoggedWithItsNodes() throws Exception {
		// The timing log is captured before the request so that only the text appended after it is
		// checked for node lines.
		String timing = home.log("x2shop-timing");
		String mark = "mark=" + System.nanoTime();
		Http.get("/x2/order?item=pen&quantity=1&" + mark);
		// the forward sends the page before X2Servlet writes the end line
		String end = "(?s).*\\tE\\t[^\\n]*\\torder-Start\\?item=pen&quantity=1&" + mark + "\\n.*";
		// Waits up to 20 × 100 ms = 2 seconds for the end line, matched by the unique mark in the
		// query string.
		for (int i = 0; i < 20 && !home.log("x2shop-request").matches(end); i++) {
			Thread.sleep(100);
		}
		String requestLog = home.log("x2shop-request");
		assertTrue(requestLog.matches("(?s).*\\tS\\t[^\\n]*\\torder-Start\\?item=pen&quantity=1&" + mark + "\\n.*"));
		assertTrue(requestLog.matches(end));
		String nodes = home.log("x2shop-timing").substring(timing.length());
		assertTrue(nodes.contains("\tActor\t"));
		assertTrue(nodes.contains("\tTemplate\t"));
	}

	@Test
	public void changedScenarioAndConfigurationChangeTheNextResponse() throws Exception {
		// The test copies reorder.x2 to a new scenario so that its edits never touch reorder
		// itself, and deletes the copy in finally.
		File scenario = home.file("x2scenario/itreload.x2");
		Files.copy(home.file("x2scenario/reorder.x2").toPath(), scenario.toPath());
		try {
			assertContains("apple x 2 = 60", Http.get("/x2/itreload"));
			// Changing the quantity from 2 to 5 must change the next response to 5 × 30 = 150.
			home.edit("x2scenario/itreload.x2", "var=\"quantity\" value=\"2\"", "var=\"quantity\" value=\"5\"");
			assertContains("apple x 5 = 150", Http.get("/x2/itreload"));

			// The configuration edit must show in the next response's heading. The finally block
			// edits the heading back.
			home.edit("x2config/x2config.xml", "X2 Example Shop", "Changed Shop");
			assertContains("<h1>Changed Shop</h1>", Http.get("/x2/itreload"));
		} finally {
			scenario.delete();
			home.edit("x2config/x2config.xml", "Changed Shop", "X2 Example Shop");
		}
	}

	@Test
	public void valuesAreEscapedWhenCrossSiteScriptingIsReplaced() throws Exception {
		// The name is the URL-encoded form of "<b>x</b>", and it must come back with its angle
		// brackets escaped.
		Http response = Http.postForm("/x2/order", "name=%3Cb%3Ex%3C%2Fb%3E&item=pen&quantity=1");
		assertContains("Thank you, &lt;b&gt;x&lt;/b&gt;", response);
		assertFalse(response.body.contains("<b>x</b>"));
	}

	@Test
	public void mapVariablesShowInTemplates() throws Exception {
		assertContains("<title>X2 Example Shop</title>", Http.get("/x2/order?item=pen"));
	}
}
