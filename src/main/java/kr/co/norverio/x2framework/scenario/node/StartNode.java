/*
 * Entry node of a scenario. The constructor reads its name, description, Next target and
 * DefaultValue pairs. process copies the pairs into the request's X2Map, and getNextNodeId returns
 * the Next target.
 */
package kr.co.norverio.x2framework.scenario.node;

import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Request;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 시작 노드를 처리한다.
 *
 *	<Node id="1" x="28" y="285" type="start">
 *		<NodeInfo x="28" y="250" />
 *		<Name>Start00_SellectBook</Name>
 *		<Description>1.도서종류선택</Description>
 *		<Next>2</Next>
 *	</Node>
 *
 */
public class StartNode extends ScenarioNode {
	public String name = "";
	public String description = "";
	public int next = -1;
	/**
	 * Paired by index with defaultValueList; the constructor always adds to both together, so
	 * their sizes match.
	 */
	public List<String> defaultVarList;
	public List<String> defaultValueList;

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public StartNode(Node domNode) {
		super(domNode);
		sntype = NODE_TYPE_START;
		defaultVarList = new ArrayList<String>();
		defaultValueList = new ArrayList<String>();
		Node currNode = null;
		NodeList nodeList = domNode.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++) {
			currNode = nodeList.item(i);
			if(currNode.getNodeName().equalsIgnoreCase("Name")) {
				name = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("Description")) {
				description = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("DefaultValue")) {
				// A missing var or value attribute is stored as an empty string.
				defaultVarList.add(getNodeAttribute(currNode, "var"));
				defaultValueList.add(getNodeAttribute(currNode, "value"));
			}
			else if(currNode.getNodeName().equalsIgnoreCase("Next")) {
				// Text must be an integer or parseInt throws; with no Next element the node leads
				// to -1.
				next = Integer.parseInt(getNodeText(currNode));
			}
		}
	}

	/**
	 * 기본값들을 X2Map에 설정한다.
	 * @param x2request X2Request
	 */
	@Override
	public void process(X2Request x2request){
		X2Map<String, Object> x2map = x2request.getX2Map();
		for(int i=0; i<defaultVarList.size(); i++) {
			// Each pair overwrites any existing entry with the same key, and a later duplicate var
			// wins over an earlier one; values go in as strings.
			x2map.put(defaultVarList.get(i), defaultValueList.get(i));
		}
	}

	/**
	 * 다음 노드 아이디를 리턴한다.
	 * @param x2request X2Request
	 * @return 다음 노드 아이디
	 */
	@Override
	public int getNextNodeId(X2Request x2request) {
		return next;
	}

	/**
	 * 문자열을 리턴한다.
	 * @return 문자열
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[StartNode]");
		sb.append("\n");		
		sb.append(super.toString());
		sb.append("next: ");
		sb.append(next);
		sb.append("\n");
		sb.append("name: ");
		sb.append(name);
		sb.append("\n");
		sb.append("description: ");
		sb.append(description);
		sb.append("\n");
		return sb.toString();
	}
}
