package kr.co.norverio.x2framework.scenario.node;

/**
 * StartNode를 찾을 수 없을 때 발생하는 예외
 *
 */
public class StartNodeNotFoundException extends Exception {
	private static final long serialVersionUID = -1342942660680722317L;

	/**
	 * 생성자
	 */
	public StartNodeNotFoundException() {
		super();
	}

	/**
	 * 생성자
	 * @param message 메시지
	 */
	public StartNodeNotFoundException(String message) {
		super(message);
	}

	/**
	 * 생성자
	 * @param cause 예외
	 */
	public StartNodeNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * 생성자
	 * @param message 메시지
	 * @param cause 예외
	 */
	public StartNodeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
