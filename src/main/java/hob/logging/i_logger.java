package hob.logging;

/**
 * Reduced contract implemented by c_logger. Warning and info calls need c_logger itself.
 */
public interface i_logger {

	/**
	 * method returns true if the debug level is enabled
	 */
	public boolean is_debug_enabled();
	
	/**
	 * Logs a message with error level
	 */
	public void error(String str_class, String str_method, String str_message);
	
	/**
	 * Logs a message with error level
	 */
	public void error(String str_class, String str_method, String str_message, Throwable ths_throwable);	
	
	/**
	 * Logs a message with debug level
	 */
	public void debug(String str_class, String str_method, String str_message);
	
	/**
	 * Same as the three-argument form, with a throwable attached.
	 */
	public void debug(String str_class, String str_method, String str_message, Throwable ths_throwable);
}
