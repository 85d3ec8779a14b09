package kr.co.norverio.x2framework.transaction;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.DataSourceConfig;
import kr.co.norverio.x2framework.datapath.X2Message;
import kr.co.norverio.x2framework.loader.ReloadableClassLoader;
import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XML2DOM;

import org.w3c.dom.Node;

/**
 * SqlMapClient 를 생성하고, 관리하는 역할을 한다.
 * 
 * 또한 관련 XML 파일들의 변경을 실시간 모니터링하여서 변경내용을 적용한다.
 *
 */
public class SqlMapClientManager {

    private static SqlMapClientManager instance = null;

    private Map dsConfigMap;

    /**
     * Key = dataSourceName <br>
     * Value = SQL MAP 파일명 리스트
     */
    private Map sqlMapFileNameMap = Collections.synchronizedMap(new HashMap());

    /**
     * Key = dataSourceName <br>
     * Value = SqlMapClient 객체
     */
    private Map sqlMapClientMap = Collections.synchronizedMap(new HashMap());
    /**
     * Key = dataSourceName <br>
     * Value = SqlMapClient 생성 시간
     */
    private Map sqlMapClientLoadingTimeMap = Collections.synchronizedMap(new HashMap());

    /**
     * 로컬 데이터베이스 트랜잭션에서 사용될 Map
     * 
     * Key = dataSourceName <br>
     * Value = SqlMapClient 객체
     */
    private static ThreadLocal localTxSqlMapClientMap = new ThreadLocal() {
        // Each thread gets its own empty map. It is stored and returned here so later get() calls
        // on that thread see the same map.
        protected synchronized Object initialValue() {
            Map mapTemp = new HashMap();
            set(mapTemp);
            return mapTemp;
        }
    };

    /**
     * 설정 파일들을 모니터링 하여서 변경시 적용하도록 하는 쓰레드
     */
    private Thread updateChecker;

    /**
     * 설정 파일들을 모니터링 하는 시간간격 (초단위)
     */
    private int updateCheckTimeoutInSec;

    public static synchronized SqlMapClientManager getInstance() {

        try {
            // Built on the first call. If the constructor fails, null is returned and instance
            // stays null, so the next call tries again.
            if (instance == null) {
                instance = new SqlMapClientManager();
            }
        } catch (IOException e) {
            Log.exception(e);
            return null;
        }

        return instance;
    }

    /**
     * sqlMapConfig_*.xml 들을 데이터소스 구성 정보를 통해서 SqlMapClient 를 모두 생성하고
     * 캐시한다.
     * 
     * @throws IOException
     */
    private SqlMapClientManager() throws IOException {

        dsConfigMap = AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap();

        DataSourceConfig dsConfig = null;
        Iterator iter = dsConfigMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            dsConfig = (DataSourceConfig) entry.getValue();
            // Only IBATIS data sources get a SqlMapClient.
            if (!"IBATIS".equals(dsConfig.getType())) {
                continue;
            }
            dsConfigMap.put(entry.getKey(), dsConfig);

            Log.debug("sqlMapConfig: " + dsConfig.getSqlMapConfig());

            createSqlMapClient(dsConfig.getName());
        }
    }

    /**
     * 데이터소스명을 통해서 SqlMapClient 를 생성하고 구성 파일명과 생성시간을 Map에 저장한다.
     * 
     * @param dataSourceName
     * 
     * @throws IOException
     */
    private void createSqlMapClient(String dataSourceName) throws IOException {

        if (dsConfigMap.get(dataSourceName) == null) {
            return;
        }

        DataSourceConfig dsConfig = (DataSourceConfig) dsConfigMap.get(dataSourceName);
        Reader reader = null;

        // With hot deploy on, iBATIS is pointed at the reloadable class loader before the config
        // is read, so resources and classes are resolved through it.
        if (AppConfig.getInstance().getHotDeployConfig().isEnabled()) {
            com.ibatis.common.resources.Resources.setDefaultClassLoader(ReloadableClassLoader
                    .getInstance().getDefaultClassLoader());
        }
        reader = com.ibatis.common.resources.Resources.getResourceAsReader(dsConfig
                .getSqlMapConfig());
        SqlMapClient sqlMapClient;
        try {
            sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(reader);
        } finally {
            // closed also when a malformed file fails the build
            reader.close();
        }

        // This replaces the cached client. A thread already inside a transaction keeps using the
        // client it registered, until it ends.
        sqlMapClientMap.put(dsConfig.getName(), sqlMapClient);
        // The load time is taken after the build; any later file change makes isModified true on
        // the next check.
        sqlMapClientLoadingTimeMap.put(dsConfig.getName(), new Date());

        storeMapFileNames(dsConfig.getName());

        Log.debug(X2Message.getInstance().getInternalMessage("M0028") + dataSourceName + ": "
                + dsConfig.getName() + ": " + sqlMapClient.hashCode());
    }

    /**
     * 현재 쓰레드의 트랜잭션용 SqlMapClient 가 있으면 그것을, 없으면 캐시된 SqlMapClient 를 반환한다.
     * 
     * @param dataSourceName
     */
    public SqlMapClient getSqlMapClient(String dataSourceName) {

        // A client registered by startTransaction on this thread wins, so calls inside a
        // transaction share its connection. An unknown name gives null.
        SqlMapClient sqlMapClient = getLocalTxSqlMapClient(dataSourceName);
        if (sqlMapClient != null) {
            Log.debug("Thread-Local sqlMapClient obtained: " + Thread.currentThread().getName());
            return sqlMapClient;
        }

        return (SqlMapClient) sqlMapClientMap.get(dataSourceName);
    }

    /**
     * 트랜잭션을 시작하고 SqlMapClient 를 현재 쓰레드에 등록한다.
     * 
     * @param dataSourceName
     */
    public void startTransaction(String dataSourceName) {

        try {
            // The transaction starts on the cached client. If it throws SQLException, nothing is
            // registered for this thread, and the caller is told unless this thread already has a
            // transaction to go on with.
            SqlMapClient sqlMapClient = (SqlMapClient) sqlMapClientMap.get(dataSourceName);
            sqlMapClient.startTransaction();
            setLocalTxSqlMapClient(dataSourceName, sqlMapClient);
            Log.debug("Transaction Started: " + Thread.currentThread().getName());
        } catch (SQLException e) {
            Log.exception(e);
            if (getLocalTxSqlMapClient(dataSourceName) == null) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * (체이닝방식의)글로벌 트랜잭션이 일단락 되었을때 커밋한다.
     * 
     * @param dataSourceName
     */
    public void commitTransaction(String dataSourceName) {

        try {
            // Works on the client this thread registered. Without an earlier startTransaction it
            // is null, and the resulting NullPointerException is not caught here.
            SqlMapClient sqlMapClient = getLocalTxSqlMapClient(dataSourceName);
            sqlMapClient.commitTransaction();
            // endTransaction must follow the commit so the transaction is closed before the thread
            // entry is removed.
            sqlMapClient.endTransaction();
            removeLocalTxSqlMapClient(dataSourceName);
            Log.debug("Transaction committed: " + Thread.currentThread().getName());
        } catch (SQLException e) {
            // A failed commit is ended, which rolls it back, the thread entry is removed, and the
            // caller is told.
            Log.exception(e);
            rollbackTransaction(dataSourceName);
            removeLocalTxSqlMapClient(dataSourceName);
            throw new IllegalStateException(e);
        }
    }

    /**
     * (체이닝방식의)글로벌 트랜잭션이 일단락 되었을때 롤백한다.
     * 
     * @param dataSourceName
     */
    public void rollbackTransaction(String dataSourceName) {

        try {
            SqlMapClient sqlMapClient = getLocalTxSqlMapClient(dataSourceName);
            // In iBATIS, ending a transaction without a commit rolls it back.
            sqlMapClient.endTransaction();
            removeLocalTxSqlMapClient(dataSourceName);
            Log.debug("Transaction rollbacked: " + Thread.currentThread().getName());
        } catch (SQLException e) {
            Log.exception(e);
        }
    }

    /**
     * 트랜잭션을 종료하고 현재 쓰레드에 등록된 SqlMapClient 를 제거한다.
     * 
     * @param dataSourceName
     */
    public void checkEndOfTransaction(String dataSourceName) {
        try {
            // The thread's entry, which holds the transaction even after the cached client was
            // rebuilt, or else the cached client.
            SqlMapClient sqlMapClient = getSqlMapClient(dataSourceName);
            sqlMapClient.endTransaction();
            removeLocalTxSqlMapClient(dataSourceName);

            Log.debug("Transaction rollbacked: " + Thread.currentThread().getName());
        } catch (SQLException e) {
            Log.exception(e);
        }
    }

    /**
     * SqlMapClient 구성 파일 또는 SQL MAP 파일이 수정되었는지 체크한다.
     * 
     * @param dataSourceName
     * 
     * @return
     */
    private boolean isModified(String dataSourceName) {

        if (dsConfigMap.get(dataSourceName) == null) {
            return false;
        }
        // A source without a load time was added after startup or failed its first build, so it
        // is built now.
        if (sqlMapClientLoadingTimeMap.get(dataSourceName) == null) {
            return true;
        }
        if (!isConfigFileModified(dataSourceName) && !isMapFileModified(dataSourceName)) {
            return false;
        }
        return true;
    }

    /**
     * SqlMapClient 구성 파일이 수정되었는지 체크한다.
     * 
     * @param dataSourceName
     * 
     * @return
     */
    private boolean isConfigFileModified(String dataSourceName) {

        if (dsConfigMap.get(dataSourceName) == null) {
            return false;
        }

        long configLoadingTime = ((Date) sqlMapClientLoadingTimeMap.get(dataSourceName)).getTime();
        File configFile = null;
        try {
            configFile = com.ibatis.common.resources.Resources
                    .getResourceAsFile(((DataSourceConfig) dsConfigMap.get(dataSourceName))
                            .getSqlMapConfig());
        } catch (IOException e) {
            // Resources that cannot be opened as a File are treated as unchanged, so no rebuild
            // happens.
            Log.exception(e);
            return false;
        }
        // Compares millisecond timestamps: loaded at 1000, saved at 1500, so it reports modified.
        // A missing file reports 0 and counts as unchanged.
        boolean modified = configFile.lastModified() > configLoadingTime;
        if (modified) {
            Log.debug(X2Message.getInstance().getInternalMessage("M0029") + dataSourceName);
        }
        return modified;
    }

    /**
     * SQL MAP 파일이 수정되었는지 체크한다.
     * 
     * @param dataSourceName
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean isMapFileModified(String dataSourceName) {

        if (dsConfigMap.get(dataSourceName) == null) {
            return false;
        }

        long configLoadingTime = ((Date) sqlMapClientLoadingTimeMap.get(dataSourceName)).getTime();

        List mapFileNames = (List) sqlMapFileNameMap.get(dataSourceName);
        if (mapFileNames == null) {
            return false;
        }

        for (int i = 0; i < mapFileNames.size(); i++) {
            String mapFileName = (String) mapFileNames.get(i);
            File mapFile = null;
            try {
                mapFile = com.ibatis.common.resources.Resources.getResourceAsFile(mapFileName);
            } catch (IOException e) {
                Log.exception(e);
                // A failure on one map file stops the scan and the remaining files are not
                // checked.
                return false;
            }
            if (mapFile.lastModified() > configLoadingTime) {
                Log.debug(X2Message.getInstance().getInternalMessage("M0030") + mapFileName);
                return true;
            }
        }

        return false;
    }

    /**
     * SqlMapClient 구성 파일로부터 모든 SQL MAP 파일 이름들을 가져와서 캐시한다.
     * 
     * @param dataSourceName
     */
    @SuppressWarnings("unchecked")
    private void storeMapFileNames(String dataSourceName) {

        Node rootNode = null;
        Node aNode = null;
        List lst = null;
        String mapFileName = null;

        List sqlMapNameList = new ArrayList();

        if (dsConfigMap.get(dataSourceName) == null) {
            return;
        }
        String configFileName = ((DataSourceConfig) dsConfigMap.get(dataSourceName))
                .getSqlMapConfig();

        try {
            XML2DOM configDom = new XML2DOM();
            configDom.load(com.ibatis.common.resources.Resources
                    .getResourceAsStream(configFileName));

            // Only the last sqlMapConfig root is read. Each sqlMap child's resource attribute is
            // collected.
            rootNode = configDom.getLastRootNode("sqlMapConfig");
            if (rootNode == null) {
                return;
            }

            lst = XML2DOM.getChildNodeListWithName(rootNode, "sqlMap");
            int rows = lst.size();
            for (int i = 0; i < rows; i++) {
                aNode = (Node) lst.get(i);

                mapFileName = XML2DOM.getNodeAttribute(aNode, "resource");

                sqlMapNameList.add(mapFileName);

            }

            sqlMapFileNameMap.put(dataSourceName, sqlMapNameList);

        } catch (Exception e) {
            // On any failure the list is not stored, so any earlier list for this source stays in
            // place.
            Log.exception(e);
        }
    }

    @SuppressWarnings("unchecked")
    private SqlMapClient getLocalTxSqlMapClient(String dataSourceName) {
        return (SqlMapClient) ((Map) localTxSqlMapClientMap.get()).get(dataSourceName);
    }

    @SuppressWarnings("unchecked")
    private void setLocalTxSqlMapClient(String dataSourceName, SqlMapClient sqlMapClient) {
        // A second start on the same thread and name only logs a warning and replaces the earlier
        // entry.
        if (getLocalTxSqlMapClient(dataSourceName) != null) {
            Log.warn(X2Message.getInstance().getInternalMessage("M0025"));
        }
        ((Map) localTxSqlMapClientMap.get()).put(dataSourceName, sqlMapClient);
    }

    @SuppressWarnings("unchecked")
    private void removeLocalTxSqlMapClient(String dataSourceName) {
        ((Map) localTxSqlMapClientMap.get()).remove(dataSourceName);
    }

    /**
     * Re-reads the data source map on every pass and rebuilds the client of each IBATIS source
     * whose config or SQL map files changed since it was last built.
     */
    public void checkModifiedAndUpdate() {

        dsConfigMap = AppConfig.getInstance().getDataSourcesConfig().getDataSourceMap();

        DataSourceConfig dsConfig = null;
        Iterator iter = dsConfigMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            dsConfig = (DataSourceConfig) entry.getValue();
            if (!"IBATIS".equals(dsConfig.getType())) {
                continue;
            }

            String dataSourceName = (String) entry.getKey();
            if (isModified(dataSourceName)) {
                try {
                    createSqlMapClient(dataSourceName);
                } catch (IOException e) {
                    Log.exception(e);
                }
            }
        }
    }

    /**
     * SQL MAP 구성 파일들이 변경되었는지 모니터링하는 쓰레드 초기화
     * 
     * @param updateCheckTimeoutInSec
     */
    public void initUpdateChecker(int updateCheckTimeoutInSec) {
        this.updateCheckTimeoutInSec = updateCheckTimeoutInSec;

        // Every call starts a new thread. termUpdateChecker interrupts only the most recently
        // started one.
        updateChecker = new Thread(new UpdateChecker(updateCheckTimeoutInSec));
        updateChecker.start();

        Log.info(X2Message.getInstance().getInternalMessage("M0031") + updateCheckTimeoutInSec
                + "(seconds)");
    }

    /**
     * SQL MAP 구성 파일들이 변경되었는지 모니터링하는 쓰레드 정지
     */
    public void termUpdateChecker() {
        updateChecker.interrupt();
    }

    public static class UpdateChecker implements Runnable {

        private int timeout;

        public UpdateChecker(int timeout) {
            this.timeout = timeout;
        }

        public void run() {

            while (true) {
                try {
                    // The delay is given in seconds, so 30 sleeps 30000 ms.
                    Thread.sleep(timeout * 1000);
                    awakened();
                } catch (InterruptedException e) {
                    Log.info(X2Message.getInstance().getInternalMessage("M0032"));
                    return;
                } catch (Throwable t) {
                    Log.exception(t);
                }
            }
        }

        /**
         * SQL MAP 구성 파일들이 변경되었는지 모니터링 수행하는 이벤트
         */
        public void awakened() {
            // Goes through getInstance, so it acts on the shared singleton.
            SqlMapClientManager.getInstance().checkModifiedAndUpdate();
        }
    }

    public int getUpdateCheckTimeoutInSec() {
        return updateCheckTimeoutInSec;
    }
}
