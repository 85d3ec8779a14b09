/*
 * Builds a branching step from a scenario XML element and, on each request, tests its conditions
 * against the request's X2Map to choose the following node. The constructor gathers Condition and
 * CondNext children into conditionList and reads the fallback Next and LogicalOp. getNextNodeId
 * joins the tests with AND (all must pass) or OR (any may pass) and returns condNext on success or
 * next otherwise. It stores the outcome in decisionResult, which getLogInfo reports.
 */
package kr.co.norverio.x2framework.scenario.node;

import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 조건 노드를 처리한다.
 *
 * 	<Node id="6" x="130" y="255" type="decision">
 *		<NodeInfo x="130" y="250" />
 *		<Description>로그인 성공 여부</Description>
 *		<CondNext var="X2User" op="isNull" value="">8</CondNext>
 *		<Next>12</Next>
 *	</Node>
 *
 */
public class DecisionNode extends ScenarioNode {
	/**
	 * One test: var is an X2Map key, op the operator name and value the operand; a missing
	 * attribute is read as an empty string.
	 */
	private static class Condition {
		public String var;
		public String op;
		public String value;
	}

	public int next = -1;
	public String description = "";
	public int condNext = -1;
	/**
	 * XML can set only AND or OR here, kept in its original case; the checks below ignore case and
	 * treat any value but AND as OR.
	 */
	public String logicalOp = "AND";
	public List<Condition> conditionList = new ArrayList<Condition>();
	
	private boolean decisionResult;

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public DecisionNode(Node domNode) {
		super(domNode);
		sntype = NODE_TYPE_DECISION;
		Node currNode = null;
		NodeList nodeList = domNode.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++) {
			currNode = nodeList.item(i);
			if(currNode.getNodeName().equalsIgnoreCase("Description")) { 
				description = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("Next")) { 
				// Text must be a whole number; empty or other text makes parseInt throw and the
				// node cannot be built.
				next = Integer.parseInt(getNodeText(currNode));
			}
			else if(currNode.getNodeName().equalsIgnoreCase("LogicalOp")) { 
				if("AND".equalsIgnoreCase(getNodeText(currNode)) || "OR".equalsIgnoreCase(getNodeText(currNode))) {
					logicalOp = getNodeText(currNode);
				}
			}
			else if(currNode.getNodeName().equalsIgnoreCase("CondNext")) { 
				Condition condition = new Condition();
				condition.var = getNodeAttribute(currNode, "var");
				condition.op = getNodeAttribute(currNode, "op");
				condition.value = getNodeAttribute(currNode, "value");
				conditionList.add(condition);
				// Each CondNext overwrites condNext, so with several the last one's number is the
				// success target while all their tests still count.
				condNext = Integer.parseInt(getNodeText(currNode));
			}
			else if(currNode.getNodeName().equalsIgnoreCase("Condition")) { 
				Condition condition = new Condition();
				condition.var = getNodeAttribute(currNode, "var");
				condition.op = getNodeAttribute(currNode, "op");
				condition.value = getNodeAttribute(currNode, "value");
				conditionList.add(condition);
			}
		}
	}

	/**
	 * 조건 노드에서는 수행할 작업이 없다.
	 * @param x2request X2Request
	 */
	@Override
	public void process(X2Request x2request) {
	}

	/**
	 * 다음 노드 아이디를 리턴한다.
	 * @param x2request X2Request
	 * @return 다음 노드 아이디
	 */
	@Override
	public int getNextNodeId(X2Request x2request) {
		// With no tests the node always takes next and logs false.
		if(conditionList.size() == 0) {
			decisionResult = false;
			return next;
		} else {
			// Seed value: under AND a failing test can only clear it, and under OR a passing test
			// can only set it.
			if(logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
			else decisionResult = false;
		}
		
		try {
			for(int i=0; i<conditionList.size(); i++) {
				Condition condition = conditionList.get(i);
				Object varTemp = x2request.getX2Map().get(condition.var);
				String varValue = null; 
				if(varTemp == null || varTemp instanceof String) {
					varValue = (String)varTemp;
				} else {
					// A variable that is not text fails its condition, as a null one does.
					if(logicalOp.equalsIgnoreCase("AND")) decisionResult = false;
					continue;
				}
				// A missing value fails every operator except the four null and empty checks, so
				// the numeric branches below never parse null.
				if(varValue == null && !condition.op.equalsIgnoreCase("isNull") 
						&& !condition.op.equalsIgnoreCase("isNotNull")
						&& !condition.op.equalsIgnoreCase("isEmpty")
						&& !condition.op.equalsIgnoreCase("isNotEmpty")) {
					if(logicalOp.equalsIgnoreCase("AND")) decisionResult = false;
					continue;
				}
				// A branch matches only when both its operator and its test hold, so a failed test
				// drops to the final else, as an unknown operator does. eq and ne compare text;
				// the other six parse both sides as int. Example: AND with tests count > 3 and
				// flag eq Y, where the X2Map holds count "5" and flag "N". The first test keeps
				// true and the second clears it, so next is returned. Under OR the first test sets
				// true and condNext is returned.
				if(condition.op.equalsIgnoreCase("eq") && varValue != null && varValue.equals(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("ne") && varValue != null && !varValue.equals(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("==") && Integer.parseInt(varValue)==Integer.parseInt(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("!=") && Integer.parseInt(varValue)!=Integer.parseInt(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase(">") && Integer.parseInt(varValue)>Integer.parseInt(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase(">=") && Integer.parseInt(varValue)>=Integer.parseInt(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("<") && Integer.parseInt(varValue)<Integer.parseInt(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("<=") && Integer.parseInt(varValue)<=Integer.parseInt(condition.value)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("isNull") && varValue==null) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("isNotNull") && varValue!=null) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("isEmpty") && (varValue==null || varValue.length()==0)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else if(condition.op.equalsIgnoreCase("isNotEmpty") && (varValue!=null && varValue.length()>0)) {
					if(!logicalOp.equalsIgnoreCase("AND")) decisionResult = true;
				} else {
					if(logicalOp.equalsIgnoreCase("AND")) decisionResult = false;
				}
			}
		} catch(NumberFormatException e) {
			// A number that cannot be read fails its condition and ends the check; a passing OR
			// condition before it still holds.
			if(logicalOp.equalsIgnoreCase("AND")) decisionResult = false;
			Log.exception(e);
		}
		if(decisionResult) {
			return condNext;
		} else {
			return next;
		}
	}
	
	@Override
	public String getLogInfo() {
		// Result of the latest getNextNodeId call on this instance, or false before any call.
		return String.valueOf(decisionResult);
	}
}
