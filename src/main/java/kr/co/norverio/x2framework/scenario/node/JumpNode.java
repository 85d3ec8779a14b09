package kr.co.norverio.x2framework.scenario.node;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.scenario.Scenario;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 서브 시나리오 호출을 수행한다.
 *
 *	<Node id="10" x="170" y="306" type="jump">
 *		<NodeInfo x="170" y="250" />
 *		<Description>8. 장바구니 수량 표시</Description>
 *		<JumpScenario>Ex_00_CountBasket</JumpScenario>
 *		<JumpStart>1</JumpStart>
 *	</Node>
 *
 */
public class JumpNode extends ScenarioNode {
	public String description = "";
	public String jumpScenario = "";
	/**
	 * Start node id of the target scenario, kept as text because it is passed to setStartNode
	 * unchanged.
	 */
	public String jumpStart = "";

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public JumpNode(Node domNode) {
		super(domNode);
		sntype = NODE_TYPE_JUMP;
		Node currNode = null;
		NodeList nodeList = domNode.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++) {
			currNode = nodeList.item(i);
			if(currNode.getNodeName().equalsIgnoreCase("Description")) { 
				description = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("JumpScenario")) { 
				jumpScenario = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("JumpStart")) {
				jumpStart = getNodeText(currNode);
			}
		}
	}

	/**
	 * 점프할 시나리오를 실행한 뒤 원래 시나리오 정보로 되돌린다.
	 * @param x2request X2Request
	 * @throws Exception 예외
	 */
	@Override
	public void process(X2Request x2request) throws Exception {
		// The name must match a scenario in the application list. If it does not, processing stops
		// with an exception.
		Scenario scenario = AppContext.getInstance().getScenarioList().getScenario(jumpScenario);
		if(scenario == null) {
			String errorMessage = "Jump Scenario not exists: " + jumpScenario;
			Log.error(errorMessage);
			throw new JumpNodeNotFoundException(errorMessage);
		}
		String oldScenario = x2request.getScenario();
		String oldStartNode = x2request.getStartNode();
		// The target scenario reads its name and start node from the request, so both are swapped
		// before execute and put back after it.
		x2request.setScenario(jumpScenario);
		x2request.setStartNode(jumpStart);
		scenario.execute(x2request);
		x2request.setScenario(oldScenario);
		x2request.setStartNode(oldStartNode);
	}

	/**
	 * 다음 노드 아이디를 리턴한다.
	 * @param x2request X2Request
	 * @return 다음 노드 아이디
	 */
	@Override
	public int getNextNodeId(X2Request x2request) {
		// After a jump this node has no successor of its own.
		return -1;
	}
}
