/*
 * Plain bean with no checks or defaults: every field stays null until its setter runs. Callers
 * such as AddWishActor get these from AppConfig's data-source map, keyed by name.
 */
package kr.co.norverio.x2framework.config;

/**
 * One data-source entry. Which of the optional fields are set depends on the type: jndiName for
 * JNDI, sqlMapConfig for IBATIS, and url, className, user and password for JDBC.
 */
public class DataSourceConfig {
	/**
	 * The key under which the entry is found in the data-source map, for example "db" or "map" in
	 * AppConfigTest.
	 */
	private String name;
	/**
	 * Compared exactly, for example with "IBATIS" in AddWishActor.isIbatis, so letter case
	 * matters.
	 */
	private String type;
	/**
	 * Read from the transactionClassName attribute for every type.
	 */
	private String transactionClassName;
	private String jndiName;
	private String sqlMapConfig;
	private String url;
	private String className;
	private String user;
	/**
	 * Held as a plain String, like the other connection fields.
	 */
	private String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTransactionClassName() {
		return transactionClassName;
	}

	public void setTransactionClassName(String transactionClassName) {
		this.transactionClassName = transactionClassName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getSqlMapConfig() {
		return sqlMapConfig;
	}

	public void setSqlMapConfig(String sqlMapConfig) {
		this.sqlMapConfig = sqlMapConfig;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
