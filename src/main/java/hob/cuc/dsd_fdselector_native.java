/*
 * Loads the platform's JNI library once per process, then wraps a native selector handle obtained
 * from n_init and implements the native interface that dsd_fdselector drives. create picks a
 * library name from the operating system, asks the resource provider to install and load it, and
 * records the outcome in a static load state that all calls share under the class lock. A failed
 * load makes every later create return null without retrying. Each instance holds one nonzero
 * handle, which callers pass back as the first argument of the native methods.
 */
package hob.cuc;

import java.io.IOException;

public class dsd_fdselector_native implements dsd_fdselector.i_fdselector_native {
	private final long ilc_handle;

	public static dsd_fdselector_native create(i_resource_provider adsp_rp) {
		synchronized (dsd_fdselector_native.class) {
			// State 0 means no load has happened yet, and an unsupported system also leaves it at
			// 0; 1 means loaded and -1 means failed.
			if (ims_loadstate == 0) {
				try {
					String sp_library_name;
					if (c_system.is_os_windows()) {
						sp_library_name = "hob.cuc.jnisyswin";
					}
					else if (c_system.is_os_linux() || c_system.is_os_freebsd() || c_system.is_os_hpux()) {
						sp_library_name = "hob.comm.jnisyslin";
					}
					else if (c_system.is_os_mac()) {
						sp_library_name = "hob.comm.jnisysmac";
					}
					else if (c_system.is_os_android()) {
						sp_library_name = "hob.comm.jnisysandroid";
					}
					else {
						System.out.println("dsd_fdselector_native.create() > Not implemented for current system");
						return null;// TODO throwing exception better?
					}
					if (!adsp_rp.m_install_and_load_jnilib(sp_library_name)) {
						ims_loadstate = -1;
						System.out.println("dsd_fdselector_native.create(): m_install_and_load_jnilib() has failed!");
						return null;
					}
					ims_loadstate = 1;
				} catch (Throwable exc_t) {
					c_datahelper.rethrow_system_critical(exc_t);
					ims_loadstate = -1;
					System.err.println("Unable to load class "+dsd_fdselector.class.getName()+". Reason: "+exc_t);
				}
			}
			if (ims_loadstate < 0)
				return null;
		}
		// Construction runs outside the lock. If n_init fails, the error is printed and null is
		// returned, but the load state stays 1, so later calls try again.
		try {
			return new dsd_fdselector_native();
		} catch (IOException ioexc_a) {
			ioexc_a.printStackTrace();
		}
		return null;
	}

	/**
	 * Shared by all callers and only read or written inside the class-level synchronized block.
	 */
	private static int ims_loadstate = 0;

	private dsd_fdselector_native() throws IOException {
		long ill_handle = n_init();
		if (ill_handle == 0) {
			throw new IOException("n_init() failed with error " + ill_handle);
		}
		ilc_handle = ill_handle;
	}

	@Override
	public long m_get_handle() {
		return ilc_handle;
	}

	public static native long n_create_event();

	public static native boolean n_set_event(long arl_event);

	public static native boolean n_close_event(long arl_event);

	public native long n_init();

	@Override
	public native long n_add_key(long arl_handle, int arc_flags, long arc_fd,
			dsd_fdselector.dsd_fdselection_key arc_user_interface, String arc_java_user_identifier);

	@Override
	public native boolean n_remove_key(long arl_handle, long arl_fdselection_key);

	@Override
	public native boolean n_set_request_flags(long arl_handle, long arl_key, int arc_flags);

	@Override
	public native int n_poll(long arl_handle, dsd_fdselector.dsd_fdselection_key[] adsa_keys, int[] aina_reasons);

	@Override
	public native long n_get_native_interface(long arl_pointer);

	@Override
	public native void n_cleanup(long arl_handle);
}
