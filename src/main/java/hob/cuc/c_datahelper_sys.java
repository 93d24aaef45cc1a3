package hob.cuc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
* CUC - a collection of general data containers and utility functions.
* <p>
* This class provides an abstraction layer over platform
* specific functions (class loading, resources, string and array helpers).
*/
public class c_datahelper_sys {


	/** tries to load <i>classname</i>, prepending <i>packageName</i>
	@param packageName the package name, may be null or empty.<br>
	@param className the pure classname<br>
	@return the loaded class.
	@throws ClassNotFoundException if the loading failed.
	*/
	public static Class<?> load_class( String packageName, String className)
							throws ClassNotFoundException {
		Class<?> clazz=null;

		String arn= className;
		// A null or empty package leaves className as is; package "a.b" with class "C" gives
		// "a.b.C".
		if (packageName != null
			&& packageName.length() != 0) {
			arn = packageName + "." + className;
		}

		// The one-argument forName loads through this class's class loader and runs the loaded
		// class's static initializers.
		clazz = Class.forName(arn);

		return clazz;
	}

	/**
	* reads a resource of name <symb>strRsrc</symb>.
	* See {@link Class#getResource(String)}, {@link Class#getResourceAsStream(String)}.
	*
	* @param strRsrc resource name
	*
	* @return a stream which contains the resource or null if no such resource
	* exists.
	*/
	public static InputStream m_get_resource_as_stream(
												Class<?> clazz,
												String strRsrc) {
		URL url = clazz.getResource(strRsrc);
		if (url == null) {
			return null;
		}
		// Non-jar URLs are opened directly. Jar URLs, and direct opens that fail after logging,
		// fall back to getResourceAsStream, which may still return null.
		if (!url.getProtocol().equals("jar")) {
			try {
				return url.openStream();
			} catch (IOException e) {
				System.err.println(
						"Could not get resource for URL " + url + " (" + e.getMessage() + ")");
			}
		}

		return clazz.getResourceAsStream(strRsrc);
	}

	/** lowercase transformation */
	public static String to_lower(String st) {
		// Locale.ENGLISH keeps the result independent of the default locale; for example, "I"
		// still becomes "i" under a Turkish locale.
		return st.toLowerCase(Locale.ENGLISH);
	}

	/** uppercase transformation */
	public static String to_upper(String st) {
		return st.toUpperCase(Locale.ENGLISH);
	}

	/** is char whitespace? */
	public static boolean is_whitespace(char c) {
		return Character.isWhitespace(c);
	}

	/** is char iso control character? */
	public static boolean is_iso_control(char c) {
		return Character.isISOControl(c);
	}

	/**
	* writes <code>byr_data</code>
	* to the specified outputstream
	* Exceptions are propagated.
	*/
	public static void write_to(OutputStream strm, byte[]byr_data,
													int im_off, int im_len)
												throws IOException {

		strm.write(byr_data, im_off, im_len);
	}

	/**
	* writes datawriter to the specified output stream
	* Exceptions are propagated.
	*/
	public static void write_to(c_datawriter dw, OutputStream strm)
												throws IOException {

		strm.write(dw.get_data(),dw.get_start(),dw.get_length());
	}

	/**
	* clones an int-array (creates a copy).
	* The length of the returned array equals the length of the
	* passed array
	*
	* @param ima_arr the array
	*/
	public static int[] clone(int[] ima_arr) { return ima_arr.clone();}


	/**
	* formats a number to string representation (no grouping)
	*/
	public static String format_number (double dbl_val, int im_fraction_digits) {
		// This uses the default locale, so format_number(3.14159, 2) may give "3,14" instead of
		// "3.14". Rounding is half-even, so 2.5 with 0 digits gives "2".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMinimumFractionDigits(im_fraction_digits);
		nf.setMaximumFractionDigits(im_fraction_digits);
		return nf.format(dbl_val);
	}

	/** returns a stack trace string from a {@link Throwable} */
	public static String stack_trace_to_string(Throwable thr) {

		StringWriter sw = new StringWriter();
		// The PrintWriter writes straight into the StringWriter, so toString sees the whole trace
		// without a flush.
		thr.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}


 	/**
 	* in some cases it is needed to unwrap some exceptions, e.g.
 	* if an {@link InvocationTargetException} is thrown, one can use
 	* {@link InvocationTargetException#getTargetException()} to get the
 	* the original exception, or even the cause of the exception, if a nested
 	* {@link InvocationTargetException} is thrown.<br>
 	* This method unwraps an exception, by calling
 	* {@link InvocationTargetException#getTargetException()}. If the target-exception
 	* is null, then <i>thr</i> is returned.<br>
 	* If boo_unwrap_all is true, then all nested {@link InvocationTargetException}s
 	* are unwrapped recursively.
 	*
 	* @param thr a {@link Throwable}
 	* @param boo_unwrap_all if true, then all nested {@link InvocationTargetException}s
 	* are unwrapped
 	* @return the nested exception
 	*/
	public static Throwable m_unwrap_target_exception(Throwable thr, boolean boo_unwrap_all) {

		// A null thr or any exception that is not an InvocationTargetException comes back
		// unchanged. Unwrapping stops at the first target that is null or is not an
		// InvocationTargetException.
		if (thr instanceof InvocationTargetException) {
			Throwable nested= ((InvocationTargetException) thr).getTargetException();
			if (nested == null) {
				return thr;
			}
			if (boo_unwrap_all) {
				// Each nesting level costs one recursion step.
				return m_unwrap_target_exception(nested, true);
			}
			return nested;
		}
		return thr;
	}

	/**
	* array-copies <code>srcArray</code> into <code>destArray</code>.
	*
	* @param srcArray array to copy from
	* @param srcArrayOffset start offset in srcArray
	* @param destArray array to copy to
	* @param destArrayOffset start offset in destArray
	* @param copyCnt number of elements to copy
	*/
	public static void m_arraycopy(Object[] srcArray,
											    int srcArrayOffset,
											    Object[] destArray,
											    int destArrayOffset,
											    int copyCnt) {

		System.arraycopy(srcArray,srcArrayOffset,
							  destArray,destArrayOffset,copyCnt);
	}

	/**
	* array-copies <code>srcArray</code> into <code>destArray</code>.
	*
	* @param srcArray array to copy from
	* @param srcArrayOffset start offset in srcArray
	* @param destArray array to copy to
	* @param destArrayOffset start offset in destArray
	* @param copyCnt number of elements to copy
	*/
	public static void m_arraycopy(byte[] srcArray,
											    int srcArrayOffset,
											    byte[] destArray,
											    int destArrayOffset,
											    int copyCnt) {
		System.arraycopy(srcArray,srcArrayOffset,
							  destArray,destArrayOffset,copyCnt);
	}

	/**
	* array-copies <code>srcArray</code> into <code>destArray</code>.
	*
	* @param srcArray array to copy from
	* @param srcArrayOffset start offset in srcArray
	* @param destArray array to copy to
	* @param destArrayOffset start offset in destArray
	* @param copyCnt number of elements to copy
	*/
	public static void m_arraycopy(short[] srcArray,
											    int srcArrayOffset,
											    short[] destArray,
											    int destArrayOffset,
											    int copyCnt){

		System.arraycopy(srcArray,srcArrayOffset,
							  destArray,destArrayOffset,copyCnt);
	}

	/**
	* array-copies <code>srcArray</code> into <code>destArray</code>.
	*
	* @param srcArray array to copy from
	* @param srcArrayOffset start offset in srcArray
	* @param destArray array to copy to
	* @param destArrayOffset start offset in destArray
	* @param copyCnt number of elements to copy
	*/
	public static void m_arraycopy(int[] srcArray,
											    int srcArrayOffset,
											    int[] destArray,
											    int destArrayOffset,
											    int copyCnt){

		System.arraycopy(srcArray,srcArrayOffset,
							  destArray,destArrayOffset,copyCnt);
	}



	/**
	* adds <code>val</code> to a list of weak references.
	* <p>
	* Cleared references found in the list are removed on the way.
	* <p>
	* process:
	* 	<ol><li>if <code>val</code> is already registered in <code>vec</code>,
	*          then return false. </li>
	* 		<li>otherwise insert a weakreference</li>
	*       <li>return true</li>
	*   </ol>
	* @param vec reference to a list of weak references
	* @param val an object
	* @return true if val has been put into the list
	*/
	public static <T> boolean m_add_weak(List<WeakReference<T>> vec,T val) {
		Iterator<WeakReference<T>> iter = vec.iterator();
		while (iter.hasNext()) {
			T obj = iter.next().get();
			if (obj == null) {
				// The list's iterator must support remove(). An unmodifiable list throws
				// UnsupportedOperationException as soon as a cleared entry is met.
				iter.remove();
				continue;
			}
			// Matching is by identity (==), not equals(). The scan stops at the match, so cleared
			// references behind it stay until a later call.
			if (obj == val) {
				// already exists
				return false;
			}

		}

		// Only a weak reference is kept, so val drops out of the list once nothing else refers to
		// it strongly. A null val is stored as a reference that reads as cleared, so it is pruned
		// on the next scan and never matches.
		vec.add(new WeakReference<T>(val));
		return true;
	}

	/**
	* removes <code>val</code> from list of weak references.
	* <p>
	* Cleared references found in the list are removed on the way.
	* @param vec reference to a list of weak references
	* @param val an object
	* @return true if val has been found, false if it was not there
	*/
	public static <T> boolean m_remove_weak(List<WeakReference<T>> vec,T val) {

		Iterator<WeakReference<T>> iter = vec.iterator();
		while (iter.hasNext()) {

			T obj = iter.next().get();
			if (obj == null) {
				// The list's iterator must support remove(). Removing null returns false after
				// pruning every cleared entry, since a cleared entry is skipped before the
				// comparison.
				iter.remove();
				continue;
			}
			if (obj == val) {
				// found
				iter.remove();
				return true;
			}
		}
		return false;
	}

}
