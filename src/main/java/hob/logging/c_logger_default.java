package hob.logging;

import hob.cuc.i_print_writer;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Levels are 1 error, 2 warning, 3 info, 4 debug. A message is written when its level is at most
 * im_level, so the initial 3 suppresses debug and 0 or less suppresses everything.
 */
public class c_logger_default extends c_logger.ca_logger_impl {

	private final i_print_writer ds_psm;
	private int im_level;
	
	/**
	 * If you are really in hurry and do not have a i_print_writer use this factory  
	 */
	private static class c_factory implements c_logger.i_logger_factory {
		
		c_factory() {}
		
		public c_logger.ca_logger_impl get_logger_impl(String str_name) {
			// Every name gets its own impl, all writing to System.out.
			return new c_logger_default(str_name,System.out);	
		}
	}
	
	/**
	 * Constant factory access 
	 */
	public static final c_logger.i_logger_factory DSS_FACTORY = new c_factory(); 
	
	/**
	 * ctor
	 * @param str_name
	 * @param ps
	 */
	public c_logger_default(String str_name,final PrintStream ps) {
		// Adapts a PrintStream to i_print_writer; only println is used.
		this(str_name, new i_print_writer(){public void println(String str) {ps.println(str);}} );
	}
	
	/**
	 * ctor
	 * @param str_name
	 * @param ds_psm
	 */
	public c_logger_default(String str_name,i_print_writer ds_psm) {
		super(str_name);
		this.ds_psm = ds_psm;
		im_level = 3;
	}	
	
	/* set level */
	protected void logger_level(int im_level) {
		this.im_level = im_level;
	}
	
	/* returns true if enabled */
	protected boolean logger_is_error_enabled() {
		return im_level>=1;
	} 
	
	/* returns true if enabled */
	protected boolean logger_is_warning_enabled() {
		return im_level>=2; 
	}
	
	/* returns true if enabled */
	protected boolean logger_is_info_enabled() {
		return im_level>=3;
	}
	
	/* returns true if enabled */
	protected boolean logger_is_debug_enabled() {
		return im_level>=4;
	}


	/* log method for all the methods */
	private void log(int is_level, String str, Throwable ths, int is_options) {
		// check if enabled
		if (is_level>im_level) return;		
		// check stack trace
		String str_throwable = "";
		if (ths!=null) {			
			// option bit 2: only the throwable itself, no stack trace
			if ((is_options&2)!=0) str_throwable = "(" + ths.toString() + ")";
			else {
				// stack trace
				StringWriter sw = new StringWriter();
				ths.printStackTrace(new PrintWriter(sw));
				// The stack trace starts on a new line, using the platform line separator.
				str_throwable = System.getProperty("line.separator") + sw.toString();
			}
		}
		// out
		ds_psm.println(get_name() + "." + str + str_throwable);
	}	
	
	/* implementation of the different logger methods */
	protected void logger_error(String str, Throwable ths, int is_options) {
		log(1, str, ths, is_options);
	}
	
	protected void logger_warning(String str, Throwable ths, int is_options) {
		log(2, str, ths, is_options);
	}

	protected void logger_info(String str, Throwable ths, int is_options) {
		log(3, str, ths, is_options);
	}

	protected void logger_debug(String str, Throwable ths, int is_options) {
		log(4, str, ths, is_options);
	}	
}
