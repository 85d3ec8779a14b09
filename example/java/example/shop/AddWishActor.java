package example.shop;

import java.sql.Connection;
import java.sql.PreparedStatement;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.DataSourceConfig;
import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.transaction.JNDIDataSourceManager;
import kr.co.norverio.x2framework.transaction.SqlMapClientManager;
import kr.co.norverio.x2framework.util.ValidationUtils;

/**
 * Adds the request's item to the wish list through the scenario's "dataSource": a JNDI one
 * through JNDIDataSourceManager, an IBATIS one through SqlMapClientManager. Inside a transaction
 * both give the connection or client that the transaction holds.
 */
public class AddWishActor extends Actor {
	public void execute(X2Map<String, Object> data) throws Exception {
		String item = data.getString("item");
		ValidationUtils.assertNotEmpty(item, ShopMessage.get(data, "invalid.item"));
		String dataSource = data.getString("dataSource");
		if (isIbatis(dataSource)) {
			SqlMapClientManager.getInstance().getSqlMapClient(dataSource).insert("addWish", item);
			return;
		}
		Connection connection = JNDIDataSourceManager.getInstance().getConnection(dataSource);
		try {
			PreparedStatement statement = connection.prepareStatement("INSERT INTO WISHLIST (ITEM) VALUES (?)");
			statement.setString(1, item);
			statement.executeUpdate();
			statement.close();
		} finally {
			JNDIDataSourceManager.getInstance().releaseConnection(dataSource, connection);
		}
	}

	static boolean isIbatis(String dataSource) {
		DataSourceConfig config = (DataSourceConfig) AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap().get(dataSource);
		return "IBATIS".equals(config.getType());
	}
}
