/*
 * Builds DecisionNode and ActorNode directly from XML elements and checks which next node id each
 * one picks, without any processor or scenario file. configure writes a minimal x2config.xml that
 * holds only an exceptions list, and points AppContext at it under the context name rules. The
 * requests made by request use that same context name. pageFor puts an exception on a fresh
 * request, runs ProcessScenarioException, and returns the forwarding target, so the
 * exception-to-page mapping can be checked against the three configured entries.
 */
package kr.co.norverio.x2framework.scenario.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2ProcessorRequest;
import kr.co.norverio.x2framework.datapath.X2Request;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

/**
 * The decision rules of DecisionNode and the exception-to-page mapping of ProcessScenarioException.
 */
public class ScenarioRulesTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void configure() throws Exception {
		File config = home.newFolder("x2config");
		// The two java.lang.Exception entries are the same distance from any exception that is not
		// an IOException; error.jsp comes first and is written without a leading slash.
		Files.write(new File(config, "x2config.xml").toPath(), ("<x2config><exceptions>"
				+ "<exception exception=\"java.lang.Exception\" jsp=\"error.jsp\"/>"
				+ "<exception exception=\"java.io.IOException\" jsp=\"/io.jsp\"/>"
				+ "<exception exception=\"java.lang.Exception\" jsp=\"/second.jsp\"/>"
				+ "</exceptions></x2config>").getBytes(StandardCharsets.UTF_8));
		AppContext.getInstance().setContextName("rules");
		AppContext.getInstance().setDefaultConfigPath(config.getPath());
		AppContext.getInstance().setDefaultLogPath(home.getRoot().getPath() + "/x2log");
	}

	private static Node element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static X2Request request(Object... keysAndValues) throws Exception {
		// The map is filled from argument pairs, so an odd number of arguments makes the last key
		// read past the end of the array.
		X2Request request = new X2ProcessorRequest("rules", null);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.getX2Map().put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return request;
	}

	/** A decision that goes to 5 when its conditions hold, else to 6. */
	private static DecisionNode decision(String logicalOp, String conditions) throws Exception {
		// The DecisionNode's own Next, 6, is where the node goes when its conditions do not hold;
		// the body of each CondNext, 5 in these tests, is the target when they do.
		return new DecisionNode(element("<DecisionNode id=\"4\">" + conditions
				+ (logicalOp == null ? "" : "<LogicalOp>" + logicalOp + "</LogicalOp>") + "<Next>6</Next></DecisionNode>"));
	}

	@Test
	public void andNeedsEveryConditionAndIsTheDefault() throws Exception {
		// With no LogicalOp, both tests must hold: total 100 >= 100 with member gold gives 5,
		// total 99 gives 6, and a request with no member at all also gives 6.
		DecisionNode node = decision(null, "<CondNext var=\"total\" op=\"&gt;=\" value=\"100\">5</CondNext>"
				+ "<Condition var=\"member\" op=\"eq\" value=\"gold\"/>");
		assertEquals(5, node.getNextNodeId(request("total", "100", "member", "gold")));
		assertEquals(6, node.getNextNodeId(request("total", "99", "member", "gold")));
		assertEquals(6, node.getNextNodeId(request("total", "100")));
	}

	@Test
	public void orNeedsOneConditionAndIgnoresMissingVariables() throws Exception {
		DecisionNode node = decision("or", "<CondNext var=\"total\" op=\"&gt;\" value=\"100\">5</CondNext>"
				+ "<Condition var=\"member\" op=\"ne\" value=\"guest\"/>");
		// With or, a missing total does not block the node, since member gold ne guest is enough.
		// An Integer member of 1 also counts as not equal to guest. Total 100 > 100 is false and
		// guest fails ne, so that last case goes to 6.
		assertEquals(5, node.getNextNodeId(request("member", "gold")));
		assertEquals(5, node.getNextNodeId(request("total", "101", "member", "guest")));
		assertEquals(5, node.getNextNodeId(request("total", "101", "member", Integer.valueOf(1))));
		assertEquals(6, node.getNextNodeId(request("total", "100", "member", "guest")));
		assertEquals(6, node.getNextNodeId(request()));
	}

	@Test
	public void nullAndEmptyChecks() throws Exception {
		// isNull holds for an absent variable, so isNotNull does not; isEmpty holds both for an
		// empty string and for an absent variable.
		assertEquals(5, decision(null, "<CondNext var=\"coupon\" op=\"isNull\">5</CondNext>").getNextNodeId(request()));
		assertEquals(6, decision(null, "<CondNext var=\"coupon\" op=\"isNotNull\">5</CondNext>").getNextNodeId(request()));
		DecisionNode empty = decision(null, "<CondNext var=\"coupon\" op=\"isEmpty\">5</CondNext>");
		assertEquals(5, empty.getNextNodeId(request("coupon", "")));
		assertEquals(5, empty.getNextNodeId(request()));
		assertEquals(6, empty.getNextNodeId(request("coupon", "X")));
		assertEquals(5, decision(null, "<CondNext var=\"coupon\" op=\"isNotEmpty\">5</CondNext>").getNextNodeId(request("coupon", "X")));
	}

	@Test
	public void badValuesAndNoConditionsTakeNext() throws Exception {
		// Upper-case OR is accepted. A total that is not a number, and an Integer total, both fail
		// < 100, while the string "99" passes; a node with no conditions at all takes Next.
		DecisionNode node = decision("OR", "<CondNext var=\"total\" op=\"&lt;\" value=\"100\">5</CondNext>");
		assertEquals(6, node.getNextNodeId(request("total", "many")));
		assertEquals(6, node.getNextNodeId(request("total", Integer.valueOf(1))));
		assertEquals(5, node.getNextNodeId(request("total", "99")));
		assertEquals(6, decision(null, "").getNextNodeId(request("total", "1")));
	}

	@Test
	public void anIdElementGivesTheActorNodeItsId() throws Exception {
		// The nested id element, 3, overrides the id attribute, 2.
		assertEquals(3, new ActorNode(element("<ActorNode id=\"2\"><id>3</id><ClassName>a.B</ClassName><Next>4</Next></ActorNode>")).id);
	}

	private static String pageFor(Throwable t) throws Exception {
		X2Request request = request();
		request.setActorException(t);
		new ProcessScenarioException().processException(request);
		return request.getForwardingTarget();
	}

	@Test
	public void exceptionsMapToTheNearestSuperclassPage() throws Exception {
		assertEquals("/io.jsp", pageFor(new FileNotFoundException()));
		// a tie keeps the earlier entry, and the page gets a leading slash
		assertEquals("/error.jsp", pageFor(new IllegalStateException()));
		// AssertionError is not an Exception, so no entry matches it and the forwarding target
		// stays null.
		assertNull(pageFor(new AssertionError()));
	}
}
