package kr.co.norverio.x2framework.transaction;

/**
 * JNDI형태의 데이터 소스를 위한 TransactionManager로서 JNDIDataSourceManager에
 * 트랜잭션 처리를 위임한다.
 *  
 */
public class JNDITransactionManager implements TransactionManager{

	/**
	 * DataSource의 이름(name-id)을 파라메터로 받아서 트랜잭션을 시작하도록 한다.
	 * @param dataSourceName DataSource의 이름(name-id)
	 */
	public void startTransaction(String dataSourceName){
		// getInstance returns null when the JNDI lookup failed, and these calls then throw
		// NullPointerException. Each method acts only on the calling thread's transaction.
		JNDIDataSourceManager.getInstance().startTransaction(dataSourceName);
	}
	
	/**
	 * DataSource의 이름(name-id)을 파라메터로 받아서 트랜잭션의 
	 * 커밋처리를 요청한다.
	 * @param dataSourceName DataSource의 이름(name-id)
	 */
	public void commitTransaction(String dataSourceName){
		JNDIDataSourceManager.getInstance().commitTransaction(dataSourceName);
	}
	
	/**
	 * DataSource의 이름(name-id)을 파라메터로 받아서 트랜잭션의 
	 * 롤백처리를 요청한다.
	 * @param dataSourceName DataSource의 이름(name-id)
	 */
	public void rollbackTransaction(String dataSourceName){
		JNDIDataSourceManager.getInstance().rollbackTransaction(dataSourceName);
	}
}
