/*
 * Rolls back database transactions as one step of a scenario. The constructor parses the
 * DataSourceName and Next child elements, and getNextNodeId returns the Next id. process rolls
 * back each data source through a fresh instance of the TransactionManager class configured for
 * it. If no names are configured, it empties the request's "__X2TransactionDSList" and rolls back
 * every entry. Otherwise it rolls back only the configured names, removing each from that list.
 * Reflection errors flag the request and store a "Message" but do not stop the loop.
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

public class TransactionRollbackNode extends ScenarioNode {
	/**
	 * -1 unless a Next element is present.
	 */
	public int    next = -1;
	/**
	 * Filled in document order from every DataSourceName element; duplicates are not removed.
	 */
	public List<String> dataSourceNameList;
	
	public TransactionRollbackNode(Node domNode) {
		super(domNode);

		sntype = NODE_TYPE_TRROLLBACK;
		dataSourceNameList = new ArrayList<String>();

        NodeList nodeList = domNode.getChildNodes();
        Node     currNode = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
            currNode = nodeList.item(i);
            if (currNode.getNodeName().equalsIgnoreCase("DataSourceName")) {
                String dataSourceNameTemp = getNodeText(currNode);
                // "a, b" becomes the entries "a" and "b" once each piece is trimmed.
                String[] dataSourceNames = dataSourceNameTemp.split(",");
                if (dataSourceNames != null) {
                	for (int j=0; j < dataSourceNames.length; j++) {
                		dataSourceNameList.add(dataSourceNames[j].trim());
                	}
                }
            } else if (currNode.getNodeName().equalsIgnoreCase("Next")) {
                // Throws NumberFormatException if the text is not an integer.
                next = Integer.parseInt(getNodeText(currNode));
            }
		}
	}
	
	public void process(X2Request x2request) {
		String dataSourceName = null;
		DataSourceConfig dataSourceConfig = null;
		String tmClassName = null;
		List<String> x2TransactionKeyList = null;

		// No configured names means every data source the request registered is rolled back.
		if (dataSourceNameList.size() == 0) {
			x2TransactionKeyList = (List<String>)x2request.getX2Map().get("__X2TransactionDSList");
			// A missing list fails the request with message M0018.
			if (x2TransactionKeyList == null) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message",X2Message.getInstance().getInternalMessage("M0018"));						
				Log.error(X2Message.getInstance().getInternalMessage("M0018"));
				return;
			}
			
			// Entries are taken from the front until the shared list is empty, so nothing is left
			// for later transaction nodes.
			while (x2TransactionKeyList.size() > 0) {
				dataSourceName = x2TransactionKeyList.remove(0);

				dataSourceConfig = (DataSourceConfig)AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap().get(dataSourceName);
				// A name with no configuration is logged (M0019), and the method returns, leaving
				// the rest of the list untouched.
				if (dataSourceConfig == null) {
					Log.error(X2Message.getInstance().getInternalMessage("M0019") + dataSourceName);
					return;
				}

				tmClassName = dataSourceConfig.getTransactionClassName();
				try {
					// One manager instance per data source, built through its public no-argument
					// constructor; it must implement TransactionManager for the cast.
					Object transactionManager = Class.forName(tmClassName).newInstance();
					((TransactionManager)transactionManager).rollbackTransaction(dataSourceName);
				} catch (InstantiationException e) {
					x2request.setActorExceptionThrown(true);
					x2request.getX2Map().put("Message",e.getMessage());						
					Log.exception(e);
				} catch (IllegalAccessException e) {
					x2request.setActorExceptionThrown(true);
					x2request.getX2Map().put("Message",e.getMessage());						
					Log.exception(e);
				} catch (ClassNotFoundException e) {
					x2request.setActorExceptionThrown(true);
					x2request.getX2Map().put("Message",e.getMessage());						
					Log.exception(e);
				}
			}
			return;
		}

		for (int i=0; i < dataSourceNameList.size(); i++) {
			dataSourceName = dataSourceNameList.get(i);

			dataSourceConfig = (DataSourceConfig)AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap().get(dataSourceName);
			if (dataSourceConfig == null) {
				Log.error(X2Message.getInstance().getInternalMessage("M0019") + dataSourceName);
				return;
			}

			tmClassName = dataSourceConfig.getTransactionClassName();
			try {
				// Removal happens before the rollback, so the name is no longer pending even when
				// the manager cannot be instantiated.
				x2TransactionKeyList = (List<String>)x2request.getX2Map().get("__X2TransactionDSList");
				x2TransactionKeyList.remove(dataSourceName);

				Object transactionManager = Class.forName(tmClassName).newInstance();
				((TransactionManager)transactionManager).rollbackTransaction(dataSourceName);
			} catch (InstantiationException e) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message",e.getMessage());						
				Log.exception(e);
			} catch (IllegalAccessException e) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message",e.getMessage());						
				Log.exception(e);
			} catch (ClassNotFoundException e) {
				x2request.setActorExceptionThrown(true);
				x2request.getX2Map().put("Message",e.getMessage());						
				Log.exception(e);
			}
		}
	}
	
	public int getNextNodeId(X2Request x2request) {
		return next;
    }
}
