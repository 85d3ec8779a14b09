package kr.co.norverio.x2framework.scenario.node;

import kr.co.norverio.x2framework.datapath.X2Request;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 화면 출력을 수행한다.
 *
 *	<Node id="3" x="139" y="285" type="template">
 *		<NodeInfo x="139" y="250" />
 *		<Description>도서종류선택</Description>
 *		<Type>static</Type>
 *		<VarName></VarName>
 *		<TemplateName>/Ex/Ex00/SellectBook.jsp</TemplateName>
 *	</Node>
 *
 */
public class TemplateNode extends ScenarioNode {
	public String description = "";
	public String type = "";
	public String varName = "";
	public String templateName = "";
	/**
	 * Resolved template path from the last process call. It is also returned by getLogInfo.
	 */
	private String filename;

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public TemplateNode(Node domNode) {
		super(domNode);
		sntype = NODE_TYPE_TEMPLATE;
		Node currNode = null;
		NodeList nodeList = domNode.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++) {
			currNode = nodeList.item(i);
			if(currNode.getNodeName().equalsIgnoreCase("Description")) {
				description = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("Type")) {
				type = getNodeText(currNode);
			}
			else if(currNode.getNodeName().equalsIgnoreCase("VarName")) {
				varName = getNodeText(currNode);
			}			
			else if(currNode.getNodeName().equalsIgnoreCase("TemplateName")) {
				templateName = getNodeText(currNode);
				// A leading slash is added, so "Ex/a.jsp" becomes "/Ex/a.jsp".
				if(templateName != null && !templateName.startsWith("/")) {
					templateName = "/" + templateName;
				}
			}
		}
	}

	/**
	 * 참조하는 JSP를 결정하여 포워딩 대상으로 지정한다.
	 * 실제 랜더링을 수행하지는 않는다.
	 * @param x2request X2Request
	 */
	@Override
	public void process(X2Request x2request) {
		// Any type other than static reads the JSP path from the X2Map variable named by VarName.
		if(type.equalsIgnoreCase("static")) {
			filename = templateName;
		} else {
			filename = x2request.getX2Map().getString(varName);
		}
		if(filename != null && !filename.startsWith("/")) {
			filename = "/" +filename;
		}

		// 부분 캐시를 생성할 때는 .pc.jsp 파일로 포워딩한다.
		String jspUri = filename;
		// Both map values must match exactly, including case.
		if("Create".equals(x2request.getX2Map().getString("X2CacheControl"))
				&& "PartialCache".equals(x2request.getX2Map().getString("X2CachePolicy"))){
			// Replaces the part after the last dot. For example, "/Ex/Ex00/SellectBook.jsp"
			// becomes "/Ex/Ex00/SellectBook.pc.jsp".
			int pos = jspUri.lastIndexOf(".");
			if(pos != -1) {
				jspUri = jspUri.substring(0, pos) + ".pc.jsp";
			}
		}
		x2request.setForwardingTarget(jspUri);
	}

	/**
	 * 다음 노드 아이디를 리턴한다.
	 * @param x2request X2Request
	 * @return 다음 노드 아이디
	 */
	@Override
	public int getNextNodeId(X2Request x2request) {
		// A template ends the path, so there is no next node.
		return -1;
	}

	@Override
	public String getLogInfo() {
		return filename;
	}
}
