package example.shop;

import java.util.List;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.extension.ActorExtension;
import kr.co.norverio.x2framework.scenario.node.TransactionBeginNode;
import kr.co.norverio.x2framework.transaction.JNDIDataSourceManager;
import kr.co.norverio.x2framework.transaction.SqlMapClientManager;

/**
 * POST_PROC extension: runs after every scenario, also after a PRE_PROC failure, and rolls back
 * the transactions that the scenario began and neither committed nor rolled back.
 */
public class EndOfRequestExtension extends ActorExtension {
	@SuppressWarnings("unchecked")
	public void execute(X2Map<String, Object> data) throws Exception {
		List<String> open = (List<String>) data.get(TransactionBeginNode.X2_TRANSACTION_DS_LIST);
		for (int i = 0; open != null && i < open.size(); i++) {
			if (AddWishActor.isIbatis(open.get(i))) {
				SqlMapClientManager.getInstance().checkEndOfTransaction(open.get(i));
			} else {
				JNDIDataSourceManager.getInstance().checkEndOfTransaction();
			}
		}
		if (open != null) {
			open.clear();
		}
		data.put("requestEnded", "yes");
	}
}
