package hob.logging;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each name maps to one cached c_logger in a static table. The logger hands all calls to a
 * replaceable ca_logger_impl, so a factory installed later can swap the output of loggers already
 * handed out.
 */
public final class c_logger implements i_logger {

	/**
	 * This class is implemented by the logger impl
	 * 
	 */
	public abstract static class ca_logger_impl {
		private String strc_fqcn; // name

		/**
		 * ctor
		 */
		protected ca_logger_impl(String strc_fqcn) {
			// A null or empty name is rejected with IllegalArgumentException.
			if (strc_fqcn == null || strc_fqcn.length() == 0)
				throw new IllegalArgumentException("must specify a valid name");
			this.strc_fqcn = strc_fqcn;
		}

		protected String get_name() {
			return (strc_fqcn);
		}

		/** set level */
		protected abstract void logger_level(int im_level);

		// implementation of the different logger methods
		protected abstract void logger_error(String str, Throwable ths_throwable, int is_options);

		protected abstract void logger_warning(String str, Throwable ths_throwable, int is_options);

		protected abstract void logger_info(String str, Throwable ths_throwable, int is_options);

		protected abstract void logger_debug(String str, Throwable ths_throwable, int is_options);

		protected abstract boolean logger_is_error_enabled();

		protected abstract boolean logger_is_warning_enabled();

		protected abstract boolean logger_is_info_enabled();

		protected abstract boolean logger_is_debug_enabled();

		/**
		 * Builds the text the single-string methods receive. A null message becomes "". For
		 * example ("A","b","x") gives "A.b: x" and ("A",null,"x") gives "A: x". With a null class
		 * the method is used even when null, so (null,null,"x") gives "null: x".
		 */
		protected String combine_message(String strp_class, String strp_method, String strp_message) {
			if(strp_message==null) strp_message="";
			if (strp_class != null) {
				if (strp_method != null)
					return (strp_class + "." + strp_method + ": " + strp_message);
				return (strp_class + ": " + strp_message);
			}
			return (strp_method + ": " + strp_message);
		}

		/**
		 * These forms only build the text and forward it, so a subclass implements just the
		 * abstract single-string methods.
		 */
		protected void logger_error(String strp_class, String strp_method, String strp_message, Throwable ths_throwable, int is_options) {
			logger_error(combine_message(strp_class, strp_method, strp_message), ths_throwable, is_options);
		}

		protected void logger_warning(String strp_class, String strp_method, String strp_message, Throwable ths_throwable, int is_options) {
			logger_warning(combine_message(strp_class, strp_method, strp_message), ths_throwable, is_options);
		}

		protected void logger_info(String strp_class, String strp_method, String strp_message, Throwable ths_throwable, int is_options) {
			logger_info(combine_message(strp_class, strp_method, strp_message), ths_throwable, is_options);
		}

		protected void logger_debug(String strp_class, String strp_method, String strp_message, Throwable ths_throwable, int is_options) {
			logger_debug(combine_message(strp_class, strp_method, strp_message), ths_throwable, is_options);
		}
	}

	/* logger factory will be called by get_logger to create a new logger instance */
	public interface i_logger_factory {
		/**
		 * Method returns a new logger implementation object that must be associated to the new logger
		 */
		ca_logger_impl get_logger_impl(String str);
	}

	/* map of the loggers */
	private final static Hashtable<String, c_logger> dss_htloggers = new Hashtable<String, c_logger>();

	/* default factory */
	private static i_logger_factory dss_factory;
	/* def default level */
	private static int ims_default_level = 3;

	/**
	 * Returns the default logger
	 * 
	 * @param str_name
	 * @return
	 */
	private static ca_logger_impl get_default_logger_impl(String str_name) {
		return new c_logger_default(str_name, System.out);
	}

	/**
	 * Returns a new c_logger instance. c_logger instances are cached : if a logger was already created with that name, return it
	 * 
	 * @param str_name
	 * @return
	 */
	public synchronized static c_logger get_logger(String str_name) {
		// Synchronized, so two threads asking for the same name get the same instance. Hashtable
		// rejects a null key with NullPointerException.
		c_logger ds_ret = dss_htloggers.get(str_name);
		if (ds_ret != null) return (ds_ret);
		// there are 2 solution : the factory was supplied
		ca_logger_impl ds_li = null;
		// A factory that returns null falls back to the System.out default, just like having no
		// factory.
		if (dss_factory != null) ds_li = dss_factory.get_logger_impl(str_name);
		// 2nd solution : factory is null
		if (ds_li == null) ds_li = get_default_logger_impl(str_name);
		// build new logger
		ds_ret = new c_logger(str_name, ds_li);
		// set the level
		ds_ret.set_level(ims_default_level);
		// store
		dss_htloggers.put(str_name, ds_ret);
		// return it
		return (ds_ret);
	}

	/**
	 * Installs or removes the logging factory
	 * 
	 * @param dsp_lf
	 *            Logger factory
	 */
	public static i_logger_factory set_factory(i_logger_factory dsp_lf) {
		// get the current factory
		i_logger_factory ds_ret = dss_factory;
		// set the new factory
		dss_factory = dsp_lf;
		// check if we really have a new one
		if (ds_ret == dsp_lf) return (ds_ret);
		// check if there is a new factory
		if (dsp_lf != null) {
			// enum the loggers
			Enumeration<c_logger> ds_enum_loggers = dss_htloggers.elements();
			// for each
			c_logger ds_logger;
			// Rebinds every cached logger to an impl from the new factory. Where it returns null,
			// that logger keeps its old impl. The new impl is not given ims_default_level here.
			// Installing null changes no existing logger and only affects loggers created later.
			// Passing the current factory again rebuilds nothing.
			for (; ds_enum_loggers.hasMoreElements();) {
				// get logger
				ds_logger = ds_enum_loggers.nextElement();
				// create new impl based on the new factory
				ca_logger_impl ds_li = dsp_lf.get_logger_impl(ds_logger.get_name());
				// check impl
				if (ds_li != null) {
					ds_logger.set_impl(ds_li);
				}
			}
		}
		// return the old factory
		return (ds_ret);
	}

	/**
	 * Overwrites any level set earlier on a single logger. It only has an effect where the impl
	 * honours logger_level.
	 */
	public synchronized static void set_default_level(int im_level) {
		// store new default
		ims_default_level = im_level;
		// set all existing loggers to new default level
		Enumeration<c_logger> ds_enum_loggers = dss_htloggers.elements();
		// for each
		for (; ds_enum_loggers.hasMoreElements();) {
			// get logger
			ds_enum_loggers.nextElement().set_level(im_level);
		}
	}

	/**
	 * The name is fixed at creation; set_impl does not change it.
	 */
	private String str_name; // name of the logger
	private ca_logger_impl ds_impl;

	/**
	 * ctor
	 * 
	 */
	private c_logger(String str_name, ca_logger_impl ds_impl) {
		this.str_name = str_name;
		this.ds_impl = ds_impl;
	}

	/**
	 * ctor:name and default parameters of the logger are taken from {@link ca_logger_impl} object
	 * 
	 */
	public c_logger(ca_logger_impl ds_impl) {
		// name
		str_name = ds_impl.get_name();
		// impl
		this.ds_impl = ds_impl;
	}

	/**
	 * Access to Name
	 * 
	 */
	public final String get_name() {
		return (str_name);
	}

	/**
	 * Access to level
	 */
	public final void set_level(int im_level) {
		// The level lives in the impl, so replacing the impl drops a level set here.
		ds_impl.logger_level(im_level);
	}

	/**
	 * Set the implementation of the logger
	 * 
	 * @param ds_impl
	 */
	public void set_impl(ca_logger_impl ds_impl) {
		// Output formatting uses the impl's own name, which may differ from str_name.
		this.ds_impl = ds_impl;
	}

	/**
	 * Returns true if the error level is enabled
	 */
	public boolean is_error_enabled() {
		return (ds_impl.logger_is_error_enabled());
	}

	/**
	 * Returns true if the warning level is enabled
	 */
	public boolean is_warning_enabled() {
		return (ds_impl.logger_is_warning_enabled());
	}

	/**
	 * Returns true if the debug level is enabled
	 */
	public boolean is_debug_enabled() {
		return (ds_impl.logger_is_debug_enabled());
	}

	/**
	 * logs a message with error level
	 * 
	 */
	public void error(String str_class, String str_method, String str_message) {
		// Options 0 lets the default impl print a full stack trace for a throwable.
		ds_impl.logger_error(str_class, str_method, str_message, null, 0);
	}

	/**
	 * logs a message with error level
	 * 
	 */
	public void error(String str_class, String str_method, String str_message, Throwable ths_throwable) {
		ds_impl.logger_error(str_class, str_method, str_message, ths_throwable, 0);
	}

	/**
	 * logs a message with error level.
	 * 
	 */
	public void error(String str_class, String str_method, String str_message, Throwable ths_throwable, int is_options) {
		ds_impl.logger_error(str_class, str_method, str_message, ths_throwable, is_options);
	}

	/**
	 * logs a message with warning level
	 */
	public void warning(String str_class, String str_method, String str_message) {
		ds_impl.logger_warning(str_class, str_method, str_message, null, 0);
	}

	/**
	 * logs a message with warning level
	 */
	public void warning(String str_class, String str_method, String str_message, Throwable ths_throwable) {
		ds_impl.logger_warning(str_class, str_method, str_message, ths_throwable, 0);
	}

	/**
	 * logs a message with warning level
	 */
	public void warning(String str_class, String str_method, String str_message, Throwable ths_throwable, int is_options) {
		ds_impl.logger_warning(str_class, str_method, str_message, ths_throwable, is_options);
	}

	/**
	 * logs a message with info level
	 */
	public void info(String str_class, String str_method, String str_message) {
		ds_impl.logger_info(str_class, str_method, str_message, null, 0);
	}

	/**
	 * logs a message with debug level
	 */
	public void debug(String str_class, String str_method, String str_message) {
		ds_impl.logger_debug(str_class, str_method, str_message, null, 0);
	}

	/**
	 * logs a message with debug level
	 */
	public void debug(String str_class, String str_method, String str_message, Throwable ths_throwable) {
		ds_impl.logger_debug(str_class, str_method, str_message, ths_throwable, 0);
	}
}
