package kr.co.norverio.x2framework.config;

/**
 * One stream-reader or stream-writer entry: the identifier that selects it and the class that
 * implements it.
 */
public class StreamInterceptor {
	private String identifier;
	private String className;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
