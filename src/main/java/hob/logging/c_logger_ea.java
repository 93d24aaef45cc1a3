/*
 * Passes each message to Log.ds_log, mapping error, warning, info and debug to the levels 1000,
 * 900, 800 and 500. Each log method first asks the matching is-enabled method, which queries
 * Log.ds_log, so c_logger.set_level has no effect here because logger_level does nothing.
 */
package hob.logging;

import hob.tools.logging.Log;

public class c_logger_ea extends c_logger.ca_logger_impl {	
			
	public c_logger_ea(String str_name) {
		super(str_name);
	}

	/* implementation of the different logger methods */
	protected void logger_error(String str, Throwable ths, int is_options) {
		if (logger_is_error_enabled()) {
			// The logger name goes as the first argument; is_options is not passed on, so the
			// stack-trace option bit is not used here.
			Log.ds_log.m_log(get_name(),1000, str, null, ths);			
		}
	}
	
	protected void logger_warning(String str, Throwable ths, int is_options) {
		if (logger_is_warning_enabled()) {
			Log.ds_log.m_log(get_name(),900, str, null, ths);			
		}
	}

	protected void logger_info(String str, Throwable ths, int is_options) {
		if (logger_is_info_enabled()) {
			Log.ds_log.m_log(get_name(),800, str, null, ths);			
		}
	}

	protected void logger_debug(String str, Throwable ths, int is_options) {
		if (logger_is_debug_enabled()) {
			Log.ds_log.m_log(get_name(),500, str, null, ths);			
		}
	}
	
	/* returns true if enabled */
	protected boolean logger_is_error_enabled() {
		// The check passes null, not get_name(), as the name.
		return Log.ds_log.m_is_loggable(null, 1000); 
	} 
	
	/* returns true if enabled */
	protected boolean logger_is_warning_enabled() {
		return Log.ds_log.m_is_loggable(null, 900); 
	}
	
	/* returns true if enabled */
	protected boolean logger_is_info_enabled() {
		return Log.ds_log.m_is_loggable(null, 800); 
	}
	
	/* returns true if enabled */
	protected boolean logger_is_debug_enabled() {
		return Log.ds_log.m_is_loggable(null, 500); 
	}
	
	/* set level */
	protected void logger_level(int im_level) {
		// do nothing
	}	
}
