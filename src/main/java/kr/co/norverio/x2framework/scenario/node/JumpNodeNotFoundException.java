package kr.co.norverio.x2framework.scenario.node;

/**
 * JumpNode를 찾을 수 없을 때 발생하는 예외
 *
 */
public class JumpNodeNotFoundException extends Exception {
	/**
	 * Checked exception thrown by JumpNode.process when the named scenario is not in the list.
	 */
	private static final long serialVersionUID = -1342942660680722317L;

	/**
	 * 생성자
	 */
	public JumpNodeNotFoundException() {
		super();
	}

	/**
	 * 생성자
	 * @param message 메시지
	 */
	public JumpNodeNotFoundException(String message) {
		super(message);
	}

	/**
	 * 생성자
	 * @param cause 예외
	 */
	public JumpNodeNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * 생성자
	 * @param message 메시지
	 * @param cause 예외
	 */
	public JumpNodeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
