package kr.co.norverio.x2framework.scenario.exception;

/**
 * Validation failure that can carry a numeric type code. The TYPE_ constants below are the codes
 * defined here, in two groups: 11-15 and 21-25.
 */
public class ValidationException extends Exception
{
	/**
	 * Stays -1 unless the (String, int) constructor is used.
	 */
	protected int type = -1;

	public static final int TYPE_S_NULL = 11;
	public static final int TYPE_S_EMPTY = 12;
	public static final int TYPE_S_MAX_LENGTH = 13;
	public static final int TYPE_S_MAX_BYTES = 14;
	public static final int TYPE_S_VALUE_LIST = 15;

	public static final int TYPE_N_NAN = 21;
	public static final int TYPE_N_MIN_VALUE = 22;
	public static final int TYPE_N_MAX_VALUE = 23;
	public static final int TYPE_N_INVALID_NUMBER = 24;
	public static final int TYPE_N_INVALID_TYPE = 25;

    private static final long serialVersionUID = -302809795746567926L;

    /**
	 * Creates a new instance of <code>ValidationException</code> without detail message.
	 */
	public ValidationException()
	{
	}

	/**
	 * Constructs an instance of <code>ValidationException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public ValidationException(String msg)
	{
		super(msg);
	}

	public ValidationException(Throwable t)
	{
		super(t);
	}

	public ValidationException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public ValidationException(String msg, int type)
	{
		super(msg);
		this.type = type;
	}
}
