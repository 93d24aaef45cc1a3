package hob.cuc;

import hob.threads.c_workthreads;
import hob.threads.i_workthread_runnable;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Runs native poll results through per-key callbacks. It also registers itself as a key on an
 * async event, so m_invoke_async can wake the polling thread and run queued calls on that thread.
 */
public class dsd_fdselector implements i_fdselector_cb, i_workthread_runnable {
	public static interface i_fdselector_native {
		/**
		 * 
		 * @param arl_handle
		 * @param arc_flags         0x1 = read, 0x2 = write
		 * @param arc_fd
		 * @param arc_user_interface
		 * @param arc_java_user_identifier
		 * @return long handle of selection key or 0 on error
		 */
		public long n_add_key(long arl_handle, int arc_flags, long arc_fd,
				dsd_fdselection_key arc_user_interface, String arc_java_user_identifier);

		public boolean n_remove_key(long arl_handle, long arl_fdselection_key);

		/**
		 * 
		 * @param arl_handle
		 * @param arl_key
		 * @param arc_flags
		 *            0x1 = read, 0x2 = write
		 * @return
		 */
		public boolean n_set_request_flags(long arl_handle, long arl_key, int arc_flags);

		/**
		 * From m_run: fills the first N entries of both arrays and returns N. 0 means no event and
		 * a negative value means an error.
		 */
		public int n_poll(long arl_handle, dsd_fdselection_key[] adsa_keys, int[] aina_reasons);

		public long m_get_handle();

		public long n_get_native_interface(long arl_pointer);

		public void n_cleanup(long arl_handle);
	}

	public static class dsd_fdselection_key {
		final i_fdselector_cb dsc_cb;

		/**
		 * 0 once the key has been removed. m_remove_key rejects a key whose handle is 0.
		 */
		long ilc_handle;

		private int imc_occured_events;

		private final String strc_name;

		private Object dsc_user_data;

		dsd_fdselection_key(String strc_name, i_fdselector_cb dsp_cb) {
			PRINTDBG("(" + strc_name + ", " + dsp_cb + ")");
			dsc_cb = dsp_cb;
			this.strc_name = strc_name;
		}

		void m_set_occured_events(int aic_occured_events) {
			PRINTDBG("(" + aic_occured_events + ")");
			imc_occured_events = aic_occured_events;
		}

		public void m_set_user_data(Object dsp_user_data) {
			this.dsc_user_data = dsp_user_data;
		}

		public Object m_get_user_data() {
			return dsc_user_data;
		}
	}

	private final LinkedList<c_workthreads.dsd_workthread_call> dsc_async_calls;

	private final dsd_fdselection_key dsc_async_key;

	private final long ilc_event_async_key;

	private long ilc_handle;

	private final i_fdselector_native dsc_native;

	private int imc_num_keys;

	// TODO not threadsafe yet.
	// maybe with some magic read/write lock on this array. but performancewise not very good!
	// possible the call of the key when it was closed is an exception!
	// but it is rare case. and a cleanup of the fd selector is not allowed here!
	private dsd_fdselection_key[] dsrc_selected_keys;

	private int[] imrc_selected_revents;

	private boolean boc_finalized;

	static void PRINTDBG(String level) {
	}

	public dsd_fdselector(i_fdselector_native also_native) throws IOException {
		PRINTDBG("(" + also_native + ")");
		if (also_native == null) {
			throw new IllegalArgumentException("native interface must be valid");
		}
		dsc_native = also_native;
		// Starting capacity is 256. m_add_key doubles both arrays once the key count exceeds their
		// length.
		dsrc_selected_keys = new dsd_fdselection_key[256];
		imrc_selected_revents = new int[256];
		// Starts at 1 before the async key is added, so the count is 2 after construction.
		imc_num_keys = 1;// Selector always has a key!
		ilc_handle = dsc_native.m_get_handle();
		ilc_event_async_key = dsd_fdselector_native.n_create_event();
		PRINTDBG("() > > ill_event_async = " + ilc_event_async_key);
		// The async event becomes a key whose callback is this selector. Signalling it makes m_run
		// call m_fdselector_event, which drains the queued calls.
		dsc_async_key = m_add_key(ilc_event_async_key, 0x1, "java async", this);
		if (!c_system.is_os_windows())
			m_set_request_flags(dsc_async_key, 0x1);// ATTENTION WINDOWS CAN NOT USE EVENTS FOR SOCKFD_SELECT!
		dsc_async_calls = new LinkedList<c_workthreads.dsd_workthread_call>();
		PRINTDBG("() > this.ilc_handle = " + ilc_handle);
	}

	public dsd_fdselection_key m_add_key(long al_fd, int aic_flags, String adsp_java_user_identifier,
			i_fdselector_cb dsp_cb) throws IOException {
		PRINTDBG("(" + al_fd + ", " + aic_flags + ", " + adsp_java_user_identifier + ", " + dsp_cb + ")");
		dsd_fdselection_key dsl_key = new dsd_fdselection_key(adsp_java_user_identifier, dsp_cb);
		long ill_key = dsc_native.n_add_key(ilc_handle, aic_flags, al_fd, dsl_key, adsp_java_user_identifier);
		if (ill_key == 0) {
			throw new IOException("n_add_key(" + ilc_handle + ", " + al_fd + ", " + aic_flags + ", " + dsl_key + ", "
					+ adsp_java_user_identifier + ") failed with error " + ill_key);
		}
		dsl_key.ilc_handle = ill_key;
		m_add_key();
		return dsl_key;
	}

	private void m_add_key() {
		imc_num_keys++;
		PRINTDBG("() > new imc_num_keys = " + imc_num_keys);
		int iml_max = dsrc_selected_keys.length;
		if (imc_num_keys > iml_max) {
			// Fresh arrays are allocated without copying. m_run reads them only after n_poll has
			// refilled them. Example: 256 slots, and adding one more key when the count is already
			// 256 gives 512.
			dsrc_selected_keys = new dsd_fdselection_key[iml_max << 1];
			imrc_selected_revents = new int[iml_max << 1];
			PRINTDBG("() > must double the size of arrays. new size = " + dsrc_selected_keys.length);
		}
	}

	public void m_remove_key(dsd_fdselection_key adsp_key) throws IOException {
		PRINTDBG("(" + adsp_key + ")");
		// Removing the same key twice throws here.
		if (adsp_key.ilc_handle == 0) {
			throw new IllegalArgumentException("selection key is invalid");
		}
		if (!dsc_native.n_remove_key(ilc_handle, adsp_key.ilc_handle)) {
			throw new IOException("n_remove_key() has failed!");
		}
		// A zero handle is how callbacks recognise a closed key.
		adsp_key.ilc_handle = 0;
		// The arrays never shrink when keys are removed.
		imc_num_keys--;
		PRINTDBG("() > new imc_num_keys = " + imc_num_keys);
	}

	public void m_set_request_flags(dsd_fdselection_key adsl_key, int aic_flags) throws IOException {
		PRINTDBG("(" + adsl_key + ", " + aic_flags + ")");
		if (!dsc_native.n_set_request_flags(ilc_handle, adsl_key.ilc_handle, aic_flags)) {
			throw new IOException("n_set_request_flags() has failed!");
		}
	}

	/**
	 * Polls until n_poll reports no event or m_cleanup has zeroed the handle. A negative poll
	 * result throws.
	 */
	public void m_run() throws IOException {
		dsd_fdselection_key dsl_key;
		PRINTDBG("()");
		for (;;) {
			if (ilc_handle == 0) {
				PRINTDBG("() > native handle is invalid > m_cleanup() was called");
				return;
			}
			PRINTDBG("() > going to call n_poll()");
			int iml_num_reasons = dsc_native.n_poll(ilc_handle, dsrc_selected_keys, imrc_selected_revents);
			PRINTDBG("() > n_poll returns with " + iml_num_reasons);
			if (iml_num_reasons == 0)
				break;// no event
			if (iml_num_reasons < 0) {
				throw new IOException("n_poll failed with error " + iml_num_reasons);
			}
			for (int iml_ctr = 0; iml_ctr < iml_num_reasons; iml_ctr++) {
				PRINTDBG("() > signaled key index (iml_ctr) = " + iml_ctr);
				dsl_key = dsrc_selected_keys[iml_ctr];
				if (dsl_key == null) {
					// A null at index 0 ends this batch early and polls again.
					if (iml_ctr == 0) {
						PRINTDBG("() > PIPEE!");
						break;// be friendly. event queue was not max. simple break
					}
					// A null at a later index is logged and skipped.
					System.err.println("ERROR: " + dsd_fdselector.class.getSimpleName() + "() > iml_ctr = " + iml_ctr
							+ " dsl_key == NULL");
					continue;// TODO throw exception
				}
				PRINTDBG("() > dsl_key = " + dsl_key);
				dsl_key.m_set_occured_events(imrc_selected_revents[iml_ctr]);
				// no mutex here, because the fd for the given selection key shall be called.
				// maybe very very little chance of exception
				dsrc_selected_keys[iml_ctr] = null;// to allow cleanup() in fd selector event
				PRINTDBG("() > going to call dsl_key.dsc_cb.m_fd_selector_event(dsl_key)");
				// Exceptions from a callback leave m_run and end the loop.
				dsl_key.dsc_cb.m_fdselector_event(dsl_key);
			}
		}
		PRINTDBG("() > break loop (no event)");
	}

	@Override
	protected void finalize() throws Throwable {
		PRINTDBG("");
		super.finalize();
		// Cleanup is only queued, not waited for, and the flag keeps it to a single attempt.
		if (boc_finalized == false) {
			m_async_cleanup_no_wait();
		}
		boc_finalized = true;
	}

	/**
	 * The call stays queued even if signalling fails. The return value reflects only n_set_event.
	 */
	public boolean m_invoke_async(i_workthread_runnable dsp_cb, int aic_event, Object adsp_user_data) {
		PRINTDBG("(" + dsp_cb + ", " + aic_event + ", " + adsp_user_data + ")");
		synchronized (dsc_async_calls) {
			dsc_async_calls.addLast(new c_workthreads.dsd_workthread_call(dsp_cb, aic_event, adsp_user_data));
		}
		return dsd_fdselector_native.n_set_event(ilc_event_async_key);
	}

	public long m_get_native_context() throws IOException {
		PRINTDBG("()");
		// Only checks that a native interface exists. The value returned is the selector handle,
		// not ill_fdselector.
		long ill_fdselector = dsc_native.n_get_native_interface(ilc_handle);
		if (ill_fdselector == 0) {
			throw new IOException("n_get_native_interface() failed with error " + ill_fdselector);
		}
		long ill_jni_fdselector = ilc_handle;
		PRINTDBG("() > ill_fdselector     = " + ill_fdselector + " (0x" + Long.toHexString(ill_fdselector) + ")");
		PRINTDBG("() > ill_jni_fdselector = " + ill_jni_fdselector + " (0x" + Long.toHexString(ill_jni_fdselector)
				+ ")");
		return ill_jni_fdselector;
	}

	private final static int MEVTC_ASYNC_ON_CB_METHOD0 = 0;

	private Object[] m_async_cleanup_no_wait() {
		PRINTDBG("()");
		// This array is also the data handed to workthread_run, which reports the result through
		// c_iotools with the same array.
		Object[] adsl_async_data = new Object[3];// amc_scope, amc_event, dsp_data
		// TODO can remove this here?
		adsl_async_data[0] = adsl_async_data;
		// simply fire. i dont want to wait when finalize is called due to GC
		// it would be not allowed to wait here above GC
		m_invoke_async(this, MEVTC_ASYNC_ON_CB_METHOD0, adsl_async_data);
		return adsl_async_data;
	}

	/**
	 * so careful! if a poll !=NULL is running at other thread it will crash!
	 */
	public void m_cleanup() {
		PRINTDBG("()");
		// Kept in a local so the field can be zeroed before n_cleanup.
		long ill_handle = ilc_handle;
		if (ill_handle == 0) {
			// TODO print error here?
			PRINTDBG("() > native handle is invalid");
			return;
		}
		// immediately cleanup event async key
		try {
			// A failed removal is only printed, and cleanup carries on.
			m_remove_key(dsc_async_key);
		} catch (IOException ioexc_a) {
			// TODO handle exception
			ioexc_a.printStackTrace();
		}
		// Zeroed before n_cleanup so m_run returns at its next handle check.
		ilc_handle = 0;
		dsc_native.n_cleanup(ill_handle);
	}

	/**
	 * do not use directly, use instead m_invoke_async. it will handle the poll() afterwards
	 */
	@Override
	public void m_fdselector_event(dsd_fdselection_key adsp_key) throws IOException {
		PRINTDBG("(" + adsp_key + ")");
		// Each call is taken under the lock but fired outside it. A fired call can therefore queue
		// more work, and that work also runs in this loop.
		for (;;) {
			c_workthreads.dsd_workthread_call dsl_call;
			synchronized (dsc_async_calls) {
				dsl_call = dsc_async_calls.pollFirst();
			}
			if (dsl_call == null)
				break;
			dsl_call.m_fire();
		}
		/*
		 * after this we return to m_run() by the poll loop. so we have the same behavior as we will do when different
		 * thread is waiting for the selector
		 */
	}

	@Override
	public void workthread_run(int aic_event, Object adsp_data) {
		PRINTDBG("(" + aic_event + ", " + adsp_data + ")");
		switch (aic_event) {
		// Reached when the call queued by m_async_cleanup_no_wait fires. Success or the thrown
		// error goes back through c_iotools with the same data array.
		case MEVTC_ASYNC_ON_CB_METHOD0: {
			Object[] adsp_async_data = (Object[]) adsp_data;
			try {
				m_cleanup();
				c_iotools.async_return(adsp_async_data, true);
			} catch (Throwable exc_a) {
				c_iotools.async_exception(adsp_async_data, exc_a);
			}
			break;
		}
		// Other event codes are ignored.
		default:
			break;
		}
	}
}
