package hob.cuc;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * dsd_fdselector_native.create loads its library through m_install_and_load_jnilib. A false return
 * or a thrown error there is treated as a permanent load failure.
 */
public interface i_resource_provider {
	/**
	 * loads a provided resource!
	 * @param asp_resource_name
	 * @param boc_overwrite add query string to file ( ?=<time_in_sec>) to avoid caching
	 * @return
	 * @throws java.io.IOException
	 */
	public String provide_resource(String asp_resource_name, boolean boc_overwrite)
			throws GeneralSecurityException, IOException;

	/**
	 * uses provide_resource and dsd_jni_helper to install and load jni lib. see remarks at system.loadlibrary() using
	 * path
	 *
	 * @param asp_resource_name
	 * @return true if success
	 * @throws java.security.cert.CertificateException
	 * @throws java.lang.UnsatisfiedLinkError
	 */
	public boolean m_install_and_load_jnilib(String asp_resource_name)
			throws GeneralSecurityException, UnsatisfiedLinkError;

	/**
	 *
	 * @param arp_lib_name may contain relative path (like "xx.y.zz.libname")
	 * @return absolute file path
	 */
	public String m_get_resource_path(String arp_lib_name);
}
