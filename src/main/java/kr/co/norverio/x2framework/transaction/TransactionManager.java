package kr.co.norverio.x2framework.transaction;

/**
 * Database 트랜잭션 매니저 인터페이스
 *
 */
public interface TransactionManager {

    /**
     * 글로벌 트랜잭션이 시작되었을때 현재 글로벌 트랜잭션 시작을 지정한다.
     */
    public void startTransaction(String dataSourceName);

    /**
     * 글로벌 트랜잭션이 일단락 되었을때 커밋한다.
     */
    public void commitTransaction(String dataSourceName);

    /**
     * 글로벌 트랜잭션이 일단락 되었을때 롤백한다.
     */
    public void rollbackTransaction(String dataSourceName);

}
