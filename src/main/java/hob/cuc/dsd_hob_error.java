package hob.cuc;

/**
 * never use this error! only for easy and quickly programming! but never for real error handling!
 */
@SuppressWarnings("serial")
public class dsd_hob_error extends Error{

	/**
	 * Extends Error, so it needs no throws clause and is not caught by catch (Exception) blocks.
	 */
	public dsd_hob_error() {
		super();
	}

	/**
	 * Constructs an {@code Error} with the specified detail message and
	 * cause.
	 *
	 * <p>  Note that the detail message associated with
	 * {@code cause} is <i>not</i> automatically incorporated into
	 * this error's detail message.
	 *
	 * @param  message
	 *         the detail message (which is saved for later retrieval
	 *         by the {@link #getMessage()} method).
	 *
	 * @param  cause
	 *         the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is
	 *         permitted, and indicates that the cause is nonexistent or
	 *         unknown.)
	 */
public dsd_hob_error(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an {@code Error} with the specified detail message.
	 *
	 * @param   message   the detail message. The detail message is saved for
	 *          later retrieval by the {@link #getMessage()} method.
	 */
public dsd_hob_error(String message) {
		super(message);
	}

}
