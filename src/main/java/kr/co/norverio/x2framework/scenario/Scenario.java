package kr.co.norverio.x2framework.scenario;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.scenario.node.ActorNode;
import kr.co.norverio.x2framework.scenario.node.CacheControlNode;
import kr.co.norverio.x2framework.scenario.node.CallNode;
import kr.co.norverio.x2framework.scenario.node.DecisionNode;
import kr.co.norverio.x2framework.scenario.node.EndNode;
import kr.co.norverio.x2framework.scenario.node.JumpNode;
import kr.co.norverio.x2framework.scenario.node.ScenarioNode;
import kr.co.norverio.x2framework.scenario.node.StartNode;
import kr.co.norverio.x2framework.scenario.node.StartNodeNotFoundException;
import kr.co.norverio.x2framework.scenario.node.TemplateNode;
import kr.co.norverio.x2framework.scenario.node.TransactionBeginNode;
import kr.co.norverio.x2framework.scenario.node.TransactionCommitNode;
import kr.co.norverio.x2framework.scenario.node.TransactionRollbackNode;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Scenario Class. 
 * The Scenario Class this system is performing algorithm. 
 */
public class Scenario {
	private String filename;
	
	private String path;
	
	private long lastModified = 0;

	private String name;
	
	private String description;
	
	/**
	 * Empty until a file with a Nodes element is loaded, so no start node is found before that.
	 */
	private List<ScenarioNode> nodes = new ArrayList<ScenarioNode>();

	/**
	 * Constructor
	 * 
	 * @param filename String : 파일명(확장자 미포함)
	 * @throws IOException IOException
	 */
	public Scenario(String filename) throws IOException {
		this.filename = filename;

		this.path = AppContext.getInstance().getScenarioPath() + "/" + filename + ".x2";

		this.name = null;
		this.description = null;

		checkUpdateAndLoad();
	}

	/**
	 * Scenario Class execute method.
	 *
	 * @param x2request x2request
	 * @throws Exception Common Exception
	 */
	public void execute(X2Request x2request) throws Exception {
		// StartNode 찾기
		String startNodeName = x2request.getStartNode();
		ScenarioNode node = findStartNode(startNodeName);
		if (node == null) {
			String errorMessage = X2Message.getInstance().getInternalMessage("M0020") + x2request.getScenario() + "-" + x2request.getStartNode();
			Log.error(errorMessage);
            throw new StartNodeNotFoundException(errorMessage);
		}

		// 처리할 노드가 없거나, 다음 노드를 찾지 못할 때까지 노드 처리 반복
		TimingLog tlog = new TimingLog(x2request);
		tlog.start();
		while (true) {
			node.process(x2request);
			int nextId = node.getNextNodeId(x2request);
			tlog.write(node);
			if (nextId == -1)
				break;
			node = findNode(nextId);
			if (node == null) {
				Log.error(X2Message.getInstance().getInternalMessage("M0021") + x2request.getStartNode() + " " + nextId);
				break;
			}
		}
		tlog.end();
	}

	/**
	 * 시나리오에서 StartNode들 중에 x2request.getStartNode 에 해당하는 StartNode를 리턴한다.
	 *
	 * @param name StartNode Id
	 * @return ScenarioNode : StartNode
	 */
	private synchronized ScenarioNode findStartNode(String name) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).sntype == ScenarioNode.NODE_TYPE_START && ((StartNode)nodes.get(i)).name.equals(name)) {
				return nodes.get(i);
			}
		}
		return null;
	}
	
	/**
	 * 인자로 부터 노드의 아이디를 구하여 해당하는 노드가 맞으면 리턴한다. 
	 * @param nextId int
	 * @return ScenarioNode
	 */
	private synchronized ScenarioNode findNode(int nextId) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).id == nextId) {
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * 시나리오 파일 존재여부, 변경 여부 검사하고,
	 * 변경된 경우 다시 읽어들인다.
	 *
	 * @throws IOException IOException
	 */
	public synchronized void checkUpdateAndLoad() throws IOException {
		if (!(new File(path).exists())) {
			throw new IOException(X2Message.getInstance().getInternalMessage("M0022") + path);
		}
		
		if (!isChanged()) return;
		
		// 시나리오 파일 읽기
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document doc = null;
		try {
			// 외부 엔티티 해석 차단
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
            Log.exception(pce);
			throw new IOException();
		}

		try {
			doc = builder.parse(new File(path));
		} catch (SAXException saxe) {
            Log.exception(saxe);
			throw new IOException();
		} catch (IOException ioe) {
            Log.exception(ioe);
			throw ioe;
		}
		
		lastModified = (new Date()).getTime();

		Log.debug(X2Message.getInstance().getInternalMessage("M0023") + filename);

		// 시나리오 파일로부터 Scenario 노드 구하기
		Node rootNode = null;
		NodeList nodeList = doc.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName().equalsIgnoreCase("Scenario")) {
				rootNode = nodeList.item(i);
				break;
			}
		}
		if (rootNode == null) return;

		// 시나리오의 name과 description 값 구하기
		Node node = rootNode;
		Node nodeTemp = null;
		nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName().equalsIgnoreCase("Name")) {
				name = getNodeText(nodeList.item(i));
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("Description")) {
				description = getNodeText(nodeList.item(i));
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("Nodes")) {
				nodeTemp = nodeList.item(i);
			}
		}
		if (nodeTemp == null) return;

		// 시나리오 노드들 처리
		nodes = new ArrayList<ScenarioNode>();
		node = nodeTemp;
		nodeTemp = null;
		nodeList = node.getChildNodes();
		Node currentNode = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			currentNode = nodeList.item(i);
			if (currentNode.getNodeName().equalsIgnoreCase("StartNode")){
				nodes.add(new StartNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("ActorNode")) {
				nodes.add(new ActorNode(currentNode));				
			} else if (currentNode.getNodeName().equalsIgnoreCase("DecisionNode")){
				nodes.add(new DecisionNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("JumpNode")){
				nodes.add(new JumpNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("CallNode")){
				nodes.add(new CallNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("TemplateNode")){
				nodes.add(new TemplateNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("CacheControlNode")){
				nodes.add(new CacheControlNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("TransactionBeginNode")){
				nodes.add(new TransactionBeginNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("TransactionCommitNode")){
				nodes.add(new TransactionCommitNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("TransactionRollbackNode")){
				nodes.add(new TransactionRollbackNode(currentNode));
			} else if (currentNode.getNodeName().equalsIgnoreCase("EndNode")){
				nodes.add(new EndNode(currentNode));
			}
		}
	}

	/**
     * 주어진 Node의 첫 번째 text 또는 CDATA 자식 값을 trim 하여 구함
     * 
     * @param node Node
     * @return String
     */
    private String getNodeText(Node node) {
    	NodeList nodeList = node.getChildNodes();
    	for (int i = 0; i < nodeList.getLength(); i++) {
    		if (nodeList.item(i).getNodeType() == Node.CDATA_SECTION_NODE || nodeList.item(i).getNodeType() == Node.TEXT_NODE) {
    			return nodeList.item(i).getNodeValue().trim();    			
    		}
    	}
    	return "";
    }
    
	/**
     * 시나리오 파일 변경여부 리턴
     * 
     * @return boolean
     */
    public synchronized boolean isChanged () {
    	File file = new File(path);
    	if (lastModified < file.lastModified()) return true;
    	return false;
    }
    
    /**
     * 시나리오 이름을 리턴한다. 
     * 
     * @return String
     */
    public String getName() {
    	return name;
    }
    
    /**
     * 시나리오 설명을 리턴한다. 
     * 
     * @return String
     */
    public String getDescription () {
    	return description;
    }
    
    /**
     * 시나리오 파일명을 리턴한다. 
     * 
     * @return String
     */
    public String getFileName () {
    	return filename;
    }

    /**
     * toString method override
     * @return String
     */
    @Override
    public String toString () {
    	StringBuffer tempBuffer = new StringBuffer();
    	for (int i = 0; i < nodes.size(); i++) {
    		tempBuffer.append(nodes.get(i).toString());
    	}
    	return tempBuffer.toString();
    }
}
