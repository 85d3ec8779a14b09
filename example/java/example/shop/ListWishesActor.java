/*
 * The data-source type, looked up by AddWishActor.isIbatis, picks the read path. An IBATIS source
 * runs the mapped "listWishes" statement, and any other source reads ITEM through a pooled
 * connection in item order.
 */
package example.shop;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.scenario.Actor;
import kr.co.norverio.x2framework.transaction.JNDIDataSourceManager;
import kr.co.norverio.x2framework.transaction.SqlMapClientManager;

/**
 * Puts the wish list, read through the scenario's "dataSource", as "wishes".
 */
public class ListWishesActor extends Actor {
	@SuppressWarnings("unchecked")
	public void execute(X2Map<String, Object> data) throws Exception {
		String dataSource = data.getString("dataSource");
		List<String> wishes = new ArrayList<String>();
		if (AddWishActor.isIbatis(dataSource)) {
			// The mapped result replaces the empty list and is an unchecked List<String>, which is
			// why the method carries the suppression.
			wishes = SqlMapClientManager.getInstance().getSqlMapClient(dataSource).queryForList("listWishes");
		} else {
			Connection connection = JNDIDataSourceManager.getInstance().getConnection(dataSource);
			try {
				Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT ITEM FROM WISHLIST ORDER BY ITEM");
				while (rows.next()) {
					wishes.add(rows.getString(1));
				}
				statement.close();
			} finally {
				// Releasing in finally hands the connection back even when the query throws.
				JNDIDataSourceManager.getInstance().releaseConnection(dataSource, connection);
			}
		}
		// The list is stored as its text, for example "[apple, pen]", or "[]" when there are no
		// rows.
		data.put("wishes", wishes.toString());
	}
}
