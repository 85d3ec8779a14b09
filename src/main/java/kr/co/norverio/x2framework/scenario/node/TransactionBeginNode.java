/*
 * Starts transactions on the data sources named by a scenario node, then the flow goes on to its
 * Next target. The constructor splits the comma-separated DataSourceName text into trimmed names.
 * process looks up each name's config, creates that config's TransactionManager class by
 * reflection and starts a transaction on the name. It records the name in a list kept in the
 * X2Map. Failures do not end the loop; they flag the request and put a text in its Message entry.
 */
package kr.co.norverio.x2framework.scenario.node;

import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.DataSourceConfig;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.transaction.TransactionManager;
import kr.co.norverio.x2framework.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 트랜잭션 시작 노드를 처리한다.
 *
 * 	<Node id="11" x="508" y="124" type="trBegin">
 *		<NodeInfo x="508" y="250" />
 *		<DataSourceName>jdbc/datasource1, jdbc/datasource2</DataSourceName>
 *		<Next>12</Next>
 *	</Node>
 */
public class TransactionBeginNode extends ScenarioNode {
	/**
	 * X2Map key for the list of data source names whose transactions were started in this request.
	 */
	public static final String X2_TRANSACTION_DS_LIST = "__X2TransactionDSList";
	
	public int next = -1;
	public List<String> dataSourceNameList;

	/**
	 * 생성자
	 * @param domNode DOM 노드
	 */
	public TransactionBeginNode(Node domNode) {
		super(domNode);
		sntype = NODE_TYPE_TRBEGIN;
		dataSourceNameList = new ArrayList<String>();
		Node currNode = null;
		String dataSourceNameTemp;
		String[] dataSourceNames;
		NodeList nodeList = domNode.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++) {
			currNode = nodeList.item(i);
			if(currNode.getNodeName().equalsIgnoreCase("DataSourceName")) { 
				dataSourceNameTemp = getNodeText(currNode);
				// "jdbc/a, jdbc/b" yields "jdbc/a" and "jdbc/b" after trimming. Empty text yields
				// one empty name, and several DataSourceName elements add to the same list.
				dataSourceNames = dataSourceNameTemp.split(",");
				if(dataSourceNames != null) {
					for(int j=0; j<dataSourceNames.length; j++) {
						dataSourceNameList.add(dataSourceNames[j].trim());
					}
				}
			}
			else if(currNode.getNodeName().equalsIgnoreCase("Next")) { 
				next = Integer.parseInt(getNodeText(currNode));
			}
		}
	}

	/**
	 * 트랜잭션 매니저를 찾아 데이터 소스 이름으로 트랜잭션을 시작한다.
	 * @param x2request X2Request
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void process(X2Request x2request) {
		String dataSourceName;
		DataSourceConfig dataSourceConfig;
		String tmClassName;
		TransactionManager transactionManager;
		List<String> x2TransactionKeyList;
		for(int i=0; i<dataSourceNameList.size(); i++) {
			dataSourceName = dataSourceNameList.get(i);
			dataSourceConfig = (DataSourceConfig)AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap().get(dataSourceName);
			// An unknown name flags the request like the failures below, and the remaining names
			// are still started.
			if(dataSourceConfig == null) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message", X2Message.getInstance().getInternalMessage("M0015") + dataSourceName);
				Log.error(X2Message.getInstance().getInternalMessage("M0015") + dataSourceName);
				continue;
			}
			tmClassName = dataSourceConfig.getTransactionClassName();
			try {
				// A new manager instance is made for each name on every call.
				transactionManager = (TransactionManager)Class.forName(tmClassName).newInstance();
				transactionManager.startTransaction(dataSourceName);
				// The list is created on first use and kept in the X2Map, so begin nodes run in
				// one request add to the same list. A name is added only after startTransaction
				// returns.
				x2TransactionKeyList = (List<String>)x2request.getX2Map().get(X2_TRANSACTION_DS_LIST);
				if(x2TransactionKeyList == null) {
					x2TransactionKeyList = new ArrayList<String>();
					x2request.getX2Map().put(X2_TRANSACTION_DS_LIST, x2TransactionKeyList);
				}
				x2TransactionKeyList.add(dataSourceName);
			} catch (InstantiationException e) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message", e.getMessage());
				Log.exception(e);
			} catch (IllegalAccessException e) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message", e.getMessage());
				Log.exception(e);
			} catch (ClassNotFoundException e) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message", e.getMessage());
				Log.exception(e);
			}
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
}
