/*
 * Checked exception raised for failed initialisation, unknown scenarios, and wrapping any failure
 * during execute.
 */
package kr.co.norverio.x2framework.processor;

public class X2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public X2Exception() {
		super();
	}

	public X2Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public X2Exception(String message) {
		super(message);
	}

	public X2Exception(Throwable cause) {
		super(cause);
	}

	
}
