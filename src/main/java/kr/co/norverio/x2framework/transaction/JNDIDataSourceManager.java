package kr.co.norverio.x2framework.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.DataSourceConfig;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.util.Log;

/**
 * 다중 데이터 소스를 JNDI형태로 관리해주는 클래스로서 이 클래스를 통해서 데이터 소스에 대한
 * 트랜잭션이 이루어진다. 또한 Thread Local Holder Pattern을 이용해서 Thread-safe한 형태
 * 로 동작한다. 즉, 여러개의 웹사용자가 동시에 WAS내에서 트랜잭션 처리를 하더라도 WAS의
 * 각각의 Thread마다 자신의(자신의 Thread에) 트랜잭션 요청을 개별적으로 커밋 및 롤백처리하게 된다.
 *  
 */
public class JNDIDataSourceManager {

	/**
	 * Created on the first getInstance call. It stays null while a JNDI lookup fails, so each
	 * later call retries the lookup.
	 */
	private static JNDIDataSourceManager instance = null;
	private Map<String, DataSource> dataSourceMap = new HashMap<String, DataSource>();
	
	/**
	 * Each thread gets its own map from data source name to its open transaction Connection. On
	 * reused container threads the map outlives a request, so checkEndOfTransaction must run at
	 * the end of each one.
	 */
	private static ThreadLocal<Object> localTxConnectionMap = new ThreadLocal<Object>() {
		protected synchronized Object initialValue() {
			Object mapTemp = new HashMap<String, DataSource>();			
			set(mapTemp);
			
			return mapTemp;
		}		
	};	
	
	/**
	 * instance 생성시 AppConfig객체(properties)에 설정된 JNDI 방식 데이터 소스에 대해 각각
	 * DataSource 객체를 생성한다.
	 * 
	 */
	private JNDIDataSourceManager() throws NamingException {
		DataSource ds = null;
		
		Map<Object, Object> dsConfigMap = AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap();
		Iterator<?> iter = dsConfigMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iter.next();
			DataSourceConfig dsConfig = (DataSourceConfig)entry.getValue();
			// Only entries of type "JNDI" are loaded here.
			if (!"JNDI".equals(dsConfig.getType()))
				continue;
			
			Log.debug(new StringBuilder("jndiName: ").append(dsConfig.getJndiName()).toString());
						
			// A NamingException from any entry aborts the whole constructor, so none of the
			// sources become available.
			Context ctx = new InitialContext();
			ds = (DataSource)ctx.lookup(dsConfig.getJndiName());
			// Keyed by the configured name, not the JNDI name. All other methods take this
			// configured name.
			dataSourceMap.put(dsConfig.getName(), ds);
		}
	}
	
	public static synchronized JNDIDataSourceManager getInstance(){
		try{
			if (instance == null){
				instance = new JNDIDataSourceManager();
			}	
		}catch(NamingException e){
			Log.exception(e);
			return null;
		}
		return instance;
	}
	
	/**
	 * 일반 거래를 위해 지정된 이름에 해당하는 커넥션을 생성해서 반환한다.
	 * @param dataSourceName 데이터 소스 이름
	 * @return Connection 객체
	 */
	public Connection getConnection(String dataSourceName) throws SQLException{
		// With no transaction open, this returns a fresh connection. The caller hands it back to
		// releaseConnection, which closes it.
		return getConnection(dataSourceName, false);
	}
	
	/**
	 * 지정된 이름에 해당하는 커넥션을 생성해서 반환한다. 여기서 트랜잭션 거래일 경우에는 DB와의 커넥션을
	 * 기존에 얻어 놓은 커넥션(트랜잭션 시작시의 커넥션)을 Thread Local Holder 패턴으로 얻어오고,
	 * 만약 그런 커넥션이 없으면 새로 커넥션을 얻어서 반환한다.
	 * 즉, 트랜잭션 처리를 한다 하더라도 첫번째 작업에서만 새 커넥션을 얻는 것이다.
	 * @param dataSourceName 데이터 소스 이름
	 * @param noTransaction 트랜잭션 여부 설정(true: no transaction)
	 * @return Connection 객체
	 */
	public Connection getConnection(String dataSourceName, boolean noTransaction) throws SQLException{
		DataSource ds = null;
		Connection connection = null;
		
		if (noTransaction){
			// The name must be one loaded by the constructor, since the lookup result is used
			// without a null check.
			ds = dataSourceMap.get(dataSourceName);
			connection = ds.getConnection();
			return connection;
		}else{
			// While a transaction is open on this thread, every call returns the same connection,
			// so all work runs inside that transaction.
			connection = getLocalTxConnection(dataSourceName);
			if ( connection != null ){
				Log.debug(new StringBuilder("Thread-Local connection obtained: ").append(Thread.currentThread().getName()).toString());
				return connection;
			}else{
				ds = dataSourceMap.get(dataSourceName);
				Log.debug(new StringBuilder("New connection obtained: ").append(Thread.currentThread().getName()).toString());
				return ds.getConnection();
			}
		}
	}
	
	/**
	 * 데이터 소스 이름을 기준으로 지정된 커넥션을 해제한다. 이 메소드는 트랜잭션 처리시에도 사용된다.
	 * 트랜잭션이 진행중인 경우에는 연결을 종료시키지 않고 계속 유지하게 된다.
	 * @param dataSourceName 데이터 소스 이름
	 * @param connection 연결 해제할 커넥션
	 */
	public void releaseConnection(String dataSourceName, Connection connection) throws SQLException{
		releaseConnection(dataSourceName, connection, false);	
	}
	
	/**
	 * 데이터 소스 이름을 기준으로 지정된 커넥션을 해제한다. 트랜잭션일 경우 진짜 close는 시키지
	 * 않고 트랜잭션이 시작된 이후 최초 얻은 커넥션을 유지한다.
	 * @param dataSourceName 데이터 소스 이름
	 * @param connection 연결 해제할 커넥션
	 * @param noTransaction 트랜잭션 여부 설정(true: no transaction)
	 */
	public void releaseConnection(String dataSourceName, Connection connection, boolean noTransaction) throws SQLException{
		if (noTransaction){
			connection.close();
		}else{
			// Whether to close depends only on whether this thread holds a transaction connection
			// for the name. During a transaction the shared connection stays open until commit or
			// rollback.
			Connection connectionTemp = getLocalTxConnection(dataSourceName);
			if ( connectionTemp == null ){
				connection.close();
				Log.debug(new StringBuilder("Connection closed: ").append(Thread.currentThread().getName()).toString());
			}else{
				//트랜잭션 진행중인 경우 close연결은 하지 않는다.
				Log.debug(new StringBuilder("Connection close passed: ").append(Thread.currentThread().getName()).toString());
			}
		}
	}
	
	/**
	 * 데이터 소스 이름을 기준으로 사용하고자 하는 커넥션에 대해 트랜잭션을 시작한다.
	 * @param dataSourceName 데이터 소스 이름
	 */
	public void startTransaction(String dataSourceName){
		Connection connection = getLocalTxConnection(dataSourceName);
		// When a transaction is already open, execution still falls through. Autocommit is set off
		// again on the held connection, and setLocalTxConnection logs the same warning a second
		// time before storing it again.
		if ( connection != null ){
			/**
			 * 이미 시작된 트랜잭션이 있는데 다시 트랜잭션을 시작하라고 요청이 들어 오는 경우
			 */
			Log.warn(X2Message.getInstance().getInternalMessage("M0025"));
		}else{
			try{
				//트랜잭션 시작시 커넥션 신규생성 및 처리
				connection = getConnection(dataSourceName);
			}catch(SQLException e){
				// Without a connection no transaction starts, and the caller is told, so no work
				// runs outside it.
				Log.exception(e);
				throw new IllegalStateException(e);
			}
		}
		
		// A data source that gives no connection registers nothing, and a later commit or
		// rollback only logs a warning.
		if(connection == null) return;
		
		try {
			connection.setAutoCommit(false);
			setLocalTxConnection(dataSourceName, connection);
			Log.debug(new StringBuilder("Transaction Started: ").append(Thread.currentThread().getName()).toString());
		} catch (SQLException e) {
			Log.exception(e);
			// A new connection goes back to the pool; one that a transaction holds stays with it.
			try {
				releaseConnection(dataSourceName, connection);
			} catch (SQLException ce) {
				Log.exception(ce);
			}
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 데이터 소스 이름을 기준으로 사용하고자 하는 커넥션에 대해 트랜잭션 커밋 처리를 해준다.
	 * 이 메소드를 만약 호출하지 않은 상태에서 (즉, 수정관련 데이터작업을 하고 이 메소드를
	 * 호출하지 않은 경우에는) 데이터에 대한 작업 결과가 DB에 적용되지 않는다.
	 * @param dataSourceName 데이터 소스 이름
	 */
	public void commitTransaction(String dataSourceName) {
		Connection connection = getLocalTxConnection(dataSourceName);
		if ( connection == null ){
			Log.warn("시작된 트랜잭션이 없는데 트랜잭션 커밋이 요청되었습니다.");
			return;
		}
		
		// Order matters here: autocommit is restored before close, so the connection is left in
		// its default mode. If any step throws, the transaction is rolled back and released, and
		// the caller is told that the commit failed.
		try {
			connection.commit();
			connection.setAutoCommit(true);
			connection.close();
			//커밋 처리 후 Thread Local Connection에서 제거
			removeLocalTxConnection(dataSourceName);
			Log.debug(new StringBuilder("Transaction committed: ").append(Thread.currentThread().getName()).toString());
		} catch (SQLException e) {
			Log.exception(e);
			rollbackTransaction(dataSourceName);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 데이터 소스 이름을 기준으로 사용하고자 하는 커넥션에 대해 트랜잭션 롤백 처리를 해준다.
	 * 시작된 트랜잭션이 없는데 롤백 요청이 들어오면 경고 로그만 남긴다.
	 * @param dataSourceName 데이터 소스 이름
	 */
	public void rollbackTransaction(String dataSourceName) {
		Connection connection = getLocalTxConnection(dataSourceName);
		if ( connection == null ){
			Log.warn(X2Message.getInstance().getInternalMessage("M0026"));
			return;
		}
		
		// Same order as commitTransaction. If a step throws, the connection is still closed and
		// removed.
		try {
			connection.rollback();
			connection.setAutoCommit(true);
			connection.close();
			//롤백 처리 후 Thread Local Connection에서 제거
			removeLocalTxConnection(dataSourceName);
			Log.debug(new StringBuilder("Transaction Rollbacked: ").append(Thread.currentThread().getName()).toString());
		} catch (SQLException e) {
			Log.exception(e);
			try {
				connection.close();
			} catch (SQLException ce) {
				Log.exception(ce);
			}
			removeLocalTxConnection(dataSourceName);
		}
	}
	
	/**
	 * 트랜잭션 처리가 모두 종료된 이후에 호출되는 메소드로 아직 종료되지 않은 트랜잭션 커넥션을
	 * 롤백 후 close하고 Thread Local 커넥션을 모두 제거한다. 이 메소드가 호출되지 않으면
	 * 최초 트랜잭션 시작시 요청한 커넥션을 계속 유지하게 된다.
	 */
	public void checkEndOfTransaction(){
		// Anything still registered was neither committed nor rolled back, so it is rolled back
		// rather than committed.
		Map<?, ?> txMapTemp = (Map<?, ?>)localTxConnectionMap.get();
		Set<?> dataSourceNameSet = txMapTemp.keySet();
		Iterator<?> iter = dataSourceNameSet.iterator();
		
		while(iter.hasNext()){
			String dataSourceName = (String)iter.next();
			Connection connection= getLocalTxConnection(dataSourceName);
			
			if ( connection != null){
				try {
					connection.rollback();
					connection.setAutoCommit(true);
					connection.close();
					Log.info(X2Message.getInstance().getInternalMessage("M0027"));
				} catch (SQLException e) {
					Log.exception(e);
					// closed even so, as the map is cleared below
					try {
						connection.close();
					} catch (SQLException ce) {
						Log.exception(ce);
					}
				}
			}
		}
		
		// Cleared after the loop rather than removed inside it, because changing the HashMap while
		// iterating its key set throws ConcurrentModificationException.
		txMapTemp.clear();
	}
	
	/**
	 * 현재 Thread의 Thread-Local Holder에 보관된 지정한 이름의 커넥션을 반환한다.
	 * @param dataSourceName 데이터 소스 이름 
	 * @return 지정한 이름에 해당하는 Thread Local 커넥션 객체
	 */
	@SuppressWarnings("unchecked")
	private Connection getLocalTxConnection(String dataSourceName){
		// Returns null when no transaction is open for the name on this thread.
		return (Connection)((Map)localTxConnectionMap.get()).get(dataSourceName);
	}
	
	/**
	 * 트랜잭션 처리시 개발자에 의해 이름이 명시된 커넥션들을 Map 형태로 보관하는 기능을 수행한다.
	 * @param dataSourceName 데이터 소스 이름
	 * @param connection dataSourceName 이름의 커넥션 
	 */
	@SuppressWarnings("unchecked")
	private void setLocalTxConnection(String dataSourceName, Connection connection){
		// The put below replaces any connection already stored under the name.
		if ( ((Map)localTxConnectionMap.get()).get(dataSourceName) != null){
			/**
			 * 이미 시작된 동일한 이름의 트랜잭션이 있음에도 다시 트랜잭션을 시작하라고 요청이
			 * 들어오는 경우 --> 웹 페이지 단위 트랜잭션 처리시 최대한 주의 해야 함.
			 */	
			Log.warn(X2Message.getInstance().getInternalMessage("M0025"));
		}
		
		((Map)localTxConnectionMap.get()).put(dataSourceName, connection);
	}
	
	/**
	 * 트랜잭션 처리시 개발자에 의해 이름이 명시된 커넥션을 Map 형태로 관리하다가 이를 다시 
	 * Map에서 삭제하는 기능을 수행한다.
	 * @param dataSourceName 데이터 소스 이름
	 */
	@SuppressWarnings("unchecked")
	private void removeLocalTxConnection(String dataSourceName) {
		((Map)localTxConnectionMap.get()).remove(dataSourceName);
	}
}
