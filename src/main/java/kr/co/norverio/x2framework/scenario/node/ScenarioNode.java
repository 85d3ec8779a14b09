package kr.co.norverio.x2framework.scenario.node;

import kr.co.norverio.x2framework.datapath.X2Request;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 시나리오의 노드 관련 작업을 처리한다.
 *
 */
public abstract class ScenarioNode {
	/**
	 * Type codes 1 to 11, stored in sntype and mapped to names by getNodeTypeName.
	 */
	public static final int NODE_TYPE_START = 1;
	public static final int NODE_TYPE_ACTOR = 2;
	public static final int NODE_TYPE_DECISION = 3;
	public static final int NODE_TYPE_TEMPLATE = 4;
	public static final int NODE_TYPE_CALL = 5;
	public static final int NODE_TYPE_JUMP = 6;
	public static final int NODE_TYPE_CACHECONTROL = 7;
	public static final int NODE_TYPE_TRBEGIN = 8;
	public static final int NODE_TYPE_TRCOMMIT = 9;
	public static final int NODE_TYPE_TRROLLBACK = 10;
	public static final int NODE_TYPE_END = 11;
			
	public int sntype;
	public int id;
	public int x;
	public int y;

	/**
	 * 노드의 작업을 수행한다.
	 * @param x2request X2Request
	 * @throws Exception 예외
	 */
	public abstract void process(X2Request x2request) throws Exception;

	/**
	 * 다음 노드 아이디를 리턴한다.
	 * @param x2request X2Request
	 * @return 다음 노드 아이디
	 */
	public abstract int getNextNodeId(X2Request x2request);

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public ScenarioNode(Node domNode) {
		// A missing id attribute reads as "" and throws NumberFormatException.
		id = Integer.parseInt(getNodeAttribute(domNode, "id"));
		NodeList nodeList = domNode.getChildNodes();
		// If NodeInfo appears more than once, the last one sets x and y.
		for(int i=0; i<nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("NodeInfo")) {
				x = Integer.parseInt(getNodeAttribute(nodeList.item(i), "x"));
				y = Integer.parseInt(getNodeAttribute(nodeList.item(i), "y"));
			}
		}
	}

	/**
	 * Node에서 텍스트를 추출한다.
	 * @param node Node
	 * @return 텍스트
	 */
	public String getNodeText(Node node) {
		NodeList nodeList = node.getChildNodes();
		// Only the first text or CDATA child is read. Whitespace before a CDATA section therefore
		// yields an empty string after trimming.
		for(int i=0; i<nodeList.getLength(); i++) {
			// CDATA가 아닌, TEXT_NODE 형식일때는 ntype값이 3 이다.
			if(nodeList.item(i).getNodeType() == Node.CDATA_SECTION_NODE
					|| nodeList.item(i).getNodeType() == Node.TEXT_NODE) {
				return nodeList.item(i).getNodeValue().trim();
			}
		}
		return "";
	}

	/**
	 * Node에서 속성 값을 가져온다.
	 * @param node Node
	 * @param name 속성 이름
	 * @return 속성 값
	 */
	public String getNodeAttribute(Node node, String name) {
		NamedNodeMap attrMap = node.getAttributes();
		// Attribute names match ignoring case. A missing attribute gives "", never null.
		for(int i=0; i<attrMap.getLength(); i++) {
			if(attrMap.item(i).getNodeName().equalsIgnoreCase(name)) {
				return attrMap.item(i).getNodeValue().trim();
			}
		}
		return "";
	}
	
	/**
	 * 로깅을 위한 추가 정보
	 * @return 로깅을 위한 추가 정보
	 */
	public String getLogInfo() {
		return "";
	}
	
	/**
	 * 노드 타입 이름을 리턴한다.
	 * @param sntype 노드 타입
	 * @return 노드 타입 이름
	 */
	public static String getNodeTypeName(int sntype) {
		// Codes outside 1 to 11 give an empty name.
		if(sntype == NODE_TYPE_START) return "Start";
		else if(sntype == NODE_TYPE_ACTOR) return "Actor";
		else if(sntype == NODE_TYPE_DECISION) return "Decision";
		else if(sntype == NODE_TYPE_TEMPLATE) return "Template";
		else if(sntype == NODE_TYPE_CALL) return "Call";
		else if(sntype == NODE_TYPE_JUMP) return "Jump";
		else if(sntype == NODE_TYPE_CACHECONTROL) return "CacheControl";
		else if(sntype == NODE_TYPE_TRBEGIN) return "TransBegin";
		else if(sntype == NODE_TYPE_TRCOMMIT) return "TransCommit";
		else if(sntype == NODE_TYPE_TRROLLBACK) return "TransRollback";
		else if(sntype == NODE_TYPE_END) return "End";
		else return "";
	}

	/**
	 * 문자열을 리턴한다.
	 * @return 문자열
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id: ");
		sb.append(id);
		sb.append("\n");
		sb.append("x: ");
		sb.append(x);
		sb.append("\n");
		sb.append("y: ");
		sb.append(y);
		sb.append("\n");		
		return sb.toString();
	}
}
