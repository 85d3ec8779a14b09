/*
 * Raised by ValidationUtils when a check fails, carrying the caller's message.
 */
package kr.co.norverio.x2framework.util;

import kr.co.norverio.x2framework.scenario.ActorException;

public class ValidationException extends ActorException {
	private static final long serialVersionUID = 193764231060646184L;

	public ValidationException(String message) {
		super(message);
	}
}
