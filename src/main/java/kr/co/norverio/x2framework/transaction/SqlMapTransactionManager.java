/*
 * Implements TransactionManager by forwarding each call with its data source name to the shared
 * SqlMapClientManager, which keeps one transaction client per thread.
 */
package kr.co.norverio.x2framework.transaction;

public class SqlMapTransactionManager implements TransactionManager {

    public void commitTransaction(String dataSourceName) {
        // A failed commit is rolled back, its thread entry cleared, and an IllegalStateException
        // thrown.
        SqlMapClientManager.getInstance().commitTransaction(dataSourceName);
    }

    public void rollbackTransaction(String dataSourceName) {
        SqlMapClientManager.getInstance().rollbackTransaction(dataSourceName);
    }

    public void startTransaction(String dataSourceName) {
        SqlMapClientManager.getInstance().startTransaction(dataSourceName);
    }
}
