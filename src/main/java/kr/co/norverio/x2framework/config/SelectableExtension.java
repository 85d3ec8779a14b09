/*
 * Plain holder pairing a class name with an enabler name; both stay null until their setters are
 * called.
 */
package kr.co.norverio.x2framework.config;

public class SelectableExtension {
	private String className;
	private String enablerName;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getEnablerName() {
		return enablerName;
	}

	public void setEnablerName(String enablerName) {
		this.enablerName = enablerName;
	}
}
