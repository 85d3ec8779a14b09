package kr.co.norverio.x2framework.config;

/**
 * Maps one exception class name to the JSP shown when an actor throws it.
 */
public class ExceptionConfig {
	private String exception;
	private String jsp;

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public String getJsp() {
		return jsp;
	}

	public void setJsp(String jsp) {
		this.jsp = jsp;
	}
}
