package kr.co.norverio.x2framework.scenario.node;

import kr.co.norverio.x2framework.datapath.X2Request;

import org.w3c.dom.Node;

/**
 * 종료 노드를 처리한다.
 *
 *	<Node id="18" x="622" y="306" type="end">
 *		<NodeInfo x="622" y="250" />
 *	</Node>
 *
 */
public class EndNode extends ScenarioNode {

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public EndNode(Node domNode) {
		// End node has no children beyond NodeInfo, so only the base fields are read.
		super(domNode);
		sntype = NODE_TYPE_END;
	}

	/**
	 * 종료 노드에서는 수행할 작업이 없다.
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
		// Always -1, the same value other nodes use when no Next is set.
		return -1;
	}
}
