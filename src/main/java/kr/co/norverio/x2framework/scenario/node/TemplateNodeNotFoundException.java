package kr.co.norverio.x2framework.scenario.node;

/**
 * TemplateNode를 찾을 수 없을 때 발생하는 예외
 *
 */
public class TemplateNodeNotFoundException extends Exception {
	/**
	 * Checked exception. Callers must catch it or declare it.
	 */
	private static final long serialVersionUID = 4712290894781938776L;

	/**
	 * 생성자
	 */
	public TemplateNodeNotFoundException() {
		super();
	}

	/**
	 * 생성자
	 * @param message 메시지
	 */
	public TemplateNodeNotFoundException(String message) {
		super(message);
	}

	/**
	 * 생성자
	 * @param cause 예외
	 */
	public TemplateNodeNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * 생성자
	 * @param message 메시지
	 * @param cause 예외
	 */
	public TemplateNodeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
