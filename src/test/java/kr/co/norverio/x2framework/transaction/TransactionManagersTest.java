/*
 * Runs the example's X2Processor on a temporary copy of the example home. A JNDI context factory
 * answers every lookup with one in-memory H2 data source, and the tests then break transactions
 * through the JNDI and iBATIS managers. A connection is lost by aborting its database session from
 * a second connection. The tests expect the commit to throw IllegalStateException, and a following
 * transaction under the same name to commit only its own row. The processor and the database are
 * static and shared by all tests. The password test restores the password in finally.
 */
package kr.co.norverio.x2framework.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.processor.ExampleHome;
import kr.co.norverio.x2framework.processor.X2Processor;

import example.shop.AddWishActor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Failures of the example's JNDI (shopdb) and iBATIS (shopmap) transactions, on its H2 database,
 * which every JNDI lookup in this test gives.
 */
public class TransactionManagersTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static X2Processor processor = new X2Processor();
	private static JdbcDataSource database = new JdbcDataSource();

	/**
	 * The proxied context returns the shared database for any lookup call and null for every other
	 * Context method.
	 */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							return "lookup".equals(method.getName()) ? database : null;
						}
					});
		}
	}

	@BeforeClass
	public static void init() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
		// managers and this test see the same rows. INIT creates the table on each connection.
		database.setURL("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS WISHLIST(ITEM VARCHAR(100) NOT NULL)");
		database.setUser("sa");
		// This first query creates the table before the processor starts and checks that it begins
		// with no matching rows.
		assertEquals(0, count("none"));
		// The property must be set before init so that the processor's JNDI lookups reach the Jndi
		// factory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		// The processor works on a copy in the temporary folder, which the rule removes after the
		// class.
		processor.init(ExampleHome.copyTo(folder.getRoot()).root.getPath());
	}

	@AfterClass
	public static void destroy() {
		processor.destroy();
	}

	/**
	 * Adds the item with the example's AddWishActor, inside the thread's transaction.
	 */
	private static void add(String dataSource, String item) throws Exception {
		X2Map<String, Object> data = new X2Map<String, Object>();
		data.put("dataSource", dataSource);
		data.put("item", item);
		new AddWishActor().execute(data);
	}

	/**
	 * The database ends the connection's session, as when the connection is lost.
	 */
	private static void lose(Connection connection) throws SQLException {
		// SESSION_ID() identifies the H2 session behind this connection. ABORT_SESSION, called on
		// a separate connection that is closed in finally, ends that session.
		ResultSet session = connection.createStatement().executeQuery("SELECT SESSION_ID()");
		session.next();
		Connection admin = database.getConnection();
		try {
			PreparedStatement abort = admin.prepareStatement("CALL ABORT_SESSION(?)");
			abort.setInt(1, session.getInt(1));
			abort.execute();
		} finally {
			admin.close();
		}
	}

	/**
	 * Counting on a connection of its own sees only committed rows.
	 */
	private static int count(String item) throws SQLException {
		Connection connection = database.getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM WISHLIST WHERE ITEM = ?");
			statement.setString(1, item);
			ResultSet rows = statement.executeQuery();
			rows.next();
			return rows.getInt(1);
		} finally {
			connection.close();
		}
	}

	@Test
	public void aJndiCommitOnALostConnectionFailsAndReleasesIt() throws Exception {
		JNDIDataSourceManager manager = JNDIDataSourceManager.getInstance();
		manager.startTransaction("shopdb");
		add("shopdb", "lost");
		// The manager's connection for shopdb is the one holding the open transaction, so aborting
		// its session loses the uncommitted insert.
		lose(manager.getConnection("shopdb"));
		try {
			manager.commitTransaction("shopdb");
			fail("the commit on a closed connection was taken as done");
		} catch (IllegalStateException expected) {
		}

		// A new transaction that commits shows the manager let go of the failed connection. The
		// counts of 0 and 1 show that only the second insert was stored.
		manager.startTransaction("shopdb");
		add("shopdb", "after lost");
		manager.commitTransaction("shopdb");
		assertEquals(0, count("lost"));
		assertEquals(1, count("after lost"));
	}

	@Test
	public void aJndiTransactionWithoutAConnectionIsNotStarted() throws Exception {
		JNDIDataSourceManager manager = JNDIDataSourceManager.getInstance();
		// A wrong password makes getting a connection fail, so startTransaction must throw. The
		// finally block restores the password for the other tests.
		database.setPassword("wrong");
		try {
			manager.startTransaction("shopdb");
			fail("the transaction was taken as started");
		} catch (IllegalStateException expected) {
		} finally {
			database.setPassword("");
		}
	}

	@Test
	public void anIbatisCommitOnALostConnectionFailsAndEndsTheTransaction() throws Exception {
		SqlMapClientManager manager = SqlMapClientManager.getInstance();
		manager.startTransaction("shopmap");
		add("shopmap", "lost map");
		// The client's current connection is the one carrying the shopmap transaction in progress.
		lose(manager.getSqlMapClient("shopmap").getCurrentConnection());
		try {
			manager.commitTransaction("shopmap");
			fail("the commit on a closed connection was taken as done");
		} catch (IllegalStateException expected) {
		}

		// Starting again after the failed commit shows that the iBATIS transaction was ended. The
		// counts then confirm that the lost row is absent and the new one is stored once.
		manager.startTransaction("shopmap");
		add("shopmap", "after lost map");
		manager.commitTransaction("shopmap");
		assertEquals(0, count("lost map"));
		assertEquals(1, count("after lost map"));
	}
}
