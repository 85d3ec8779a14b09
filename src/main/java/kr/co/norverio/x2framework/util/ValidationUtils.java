/*
 * Static argument checks that return normally on success and throw ValidationException with the
 * caller's message on failure. Null input fails every check except assertValues, which accepts
 * null when the list holds a null entry.
 */
package kr.co.norverio.x2framework.util;

public class ValidationUtils {
	
	public static void assertNotNull(Object object, String message)
		throws ValidationException {
		if (object == null) {
			throw new ValidationException(message);
		}
	}
	
	public static void assertNotEmpty(String string, String message)
		throws ValidationException {
		if (string == null || string.length() == 0) {
			throw new ValidationException(message);
		}
	}
	
	/**
	 * Goes through Double parsing, so "1.5" and "1e3" pass as numbers.
	 */
	public static void assertNumber(String string, String message)
		throws ValidationException {
		assertDouble(string, message);
	}

	public static void assertInteger(String string, String message)
		throws ValidationException {
		// Any exception from parsing counts as failure, including null input; "12.0" and values
		// beyond int range fail here.
		try {
			Integer.parseInt(string);
		} catch (Exception e) {
			throw new ValidationException(message);
		}
	}

	public static void assertDouble(String string, String message)
		throws ValidationException {
		try {
			// Double.parseDouble trims surrounding whitespace, so " 3.5 " passes, while null or
			// "abc" fail.
			Double.parseDouble(string);
		} catch (Exception e) {
			throw new ValidationException(message);
		}
	}
	
	public static void assertLength(String string, int length, String message) 
		throws ValidationException {
		if (string == null || string.length() != length) {
			throw new ValidationException(message);
		}
	}
	
	public static void assertLength(String string, int min, int max, String message) 
		throws ValidationException {
		// Both bounds are inclusive: with min 3 and max 5, "abc" and "abcde" pass, while "ab"
		// fails.
		if (string == null || string.length() < min || string.length() > max) {
			throw new ValidationException(message);
		}
	}
	
	public static void assertValues(String string, String[] values, String message) 
		throws ValidationException {
		// A null or empty list of allowed values always fails, whatever the string is.
		if (values == null || values.length == 0) {
			throw new ValidationException(message);
		}
		
		boolean found = false;
		for (int i = 0; i < values.length; i++) {
			// A null string is accepted only when a null entry is in the list; a non-null string
			// needs an equals match.
			if (string == null && values[i] == null) {
				found = true;
				break;
			}
			if (string != null && string.equals(values[i])) {
				found = true;
				break;
			}
		}
		if (found == false) {
			throw new ValidationException(message);
		}
	}
}
