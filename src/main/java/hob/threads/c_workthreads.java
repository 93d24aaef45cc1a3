package hob.threads;

import hob.cuc.c_idmap;

/**
 * Pool of threads, each running one call at a time. An idle thread waits 5 s for new work, then
 * leaves the chain and ends.
 */
public class c_workthreads {
	/** Object to wait on. **/
	final static Object DS_OBJWAIT = new Object() ;
	
	/**
	 * Helper for asynchronous calls.
	 */
	public static class dsd_workthread_call {
		/** Callback interface for asynchronous call. **/
		private final i_workthread_runnable dsc_cb ;
		
		/** User parameter 1 (this can be used as a job-id). **/
		private final int imc_user1 ;
		
		/** User parameter 2. **/
		private final Object dsc_user2 ;

		/**
		 * c'tor.
		 * 
		 * @param ads_cb callback interface
		 * @param aimuser1 user data
		 * @param aouser1 user data
		 */
		public dsd_workthread_call(i_workthread_runnable ads_cb, int aimuser1, Object aouser1) {
			dsc_cb = ads_cb ;
			imc_user1 = aimuser1 ;
			dsc_user2 = aouser1 ;
		}
		
		/**
		 * Called by dispatching thread as result of asynchronous call.
		 */
		public void m_fire() {
			dsc_cb.workthread_run(imc_user1, dsc_user2) ;
		}
		
		/**
		 * Called from <code>toString()</code> for debugging purposes.
		 */
		public String toString() {
			return "dsd_workthread_call[dsc_cb="+dsc_cb+", imc_user1="+imc_user1+", dsc_user2="+dsc_user2+"]" ;  
		}
	}
	
	/**
	 * Private workthread implementation.
	 */
	private static class c_workthread extends Thread {
		/** Anchor of threads. **/
		static c_workthread dss_chain_anchor = null ;
		/** are we ending?. **/
		static volatile boolean bos_end = false ;
		
		/** Next workthread in chain. **/
		c_workthread dsc_chain_next ;
		/** Previous workthread in chain. **/
		c_workthread dsc_chain_prev ;
		
		/**
		 * Callback interface for asynchronous call.
		 */
		i_workthread_runnable dsc_cb ;
		
		/**
		 * Function for asynchronous call.
		 */
		int imc_func ;
		/**
		 * User parameter for asynchronous call.
		 */
		Object dsc_object ;
		
		/**
		 * c'tor for workthread implementation.
		 * 
		 * @param ds_cb interface for async call
		 * @param ai_func function for async call
		 * @param adso1 user parameter for async call
		 */
		c_workthread(i_workthread_runnable ds_cb, int ai_func, Object adso1) {
			super("HOB workthread") ;
			imc_func = ai_func ;
			dsc_cb = ds_cb ;
			
			dsc_object = adso1 ;
			 
			// Linked and counted before start(). A non-null dsc_cb keeps put_work from handing
			// this thread other work.
			synchronized(c_workthread.class) {
				if (dss_chain_anchor != null) {
					dsc_chain_next = dss_chain_anchor ;
					dss_chain_anchor.dsc_chain_prev = this ;
				}
				dss_chain_anchor = this ;
				ims_active_jobs++ ;
			}
			
			start() ;
		}

		/**
		 * Main function.
		 */
		public void run() {
			try {
				run_impl() ;
			} catch(Throwable ads_t) {
				ads_t.printStackTrace() ;
			}
		}
		
		/**
		 * Implementation method - run the workthread.
		 */
		private void run_impl() {
			while(true) {
				try {
					dsc_cb.workthread_run(imc_func, dsc_object) ;
				} catch(Throwable te) {
					System.out.println("c_workthread.run(): workthread_run failed - "+te) ;
					te.printStackTrace() ;
				}
				
				// A null dsc_cb marks this thread idle. put_work only hands work to idle threads.
				dsc_object = null ;
				dsc_cb = null ;
				
				if (bos_end) return ;
				 
				synchronized(c_workthread.class) {
					ims_active_jobs-- ;
					// Wakes a waiter on the class monitor once no job is outstanding.
					if (ims_active_jobs == 0) c_workthread.class.notify() ; 
				}
				
				try {
					synchronized(this) {
						// put_work sets dsc_cb and notifies under this same monitor, so work
						// handed over between the check and the wait is not missed.
						if (dsc_cb == null) this.wait(5000) ;
					}
				} catch(InterruptedException iex) {
				}
				
				if (dsc_cb != null) continue ;
				
				synchronized(c_workthread.class) {
					// Checked again under the class lock, which put_work also holds. Once null
					// here, no work can reach a thread that is leaving the chain.
					if (dsc_cb != null) continue ;
					// time to kill workthread
					final c_workthread ds_next = dsc_chain_next ;
					
					// Unlink from the doubly linked chain. The head has no previous entry.
					if (dss_chain_anchor == this) {
						if (ds_next != null) {
							dss_chain_anchor = ds_next ;
							ds_next.dsc_chain_prev = null ;
						} else
							dss_chain_anchor = null ;
					} else {
						final c_workthread ds_prev = dsc_chain_prev ;
						ds_prev.dsc_chain_next = ds_next ;
						if (ds_next != null)
							ds_next.dsc_chain_prev = ds_prev ;
					}
					return ;
				}
			}
		}
	}

	/** number of outstanding jobs. **/
	private static int ims_active_jobs = 0 ;
	
	/**
	 * Put work: an asynchronous call - just put it in place.
	 * 
	 * @param ds_cb interface for async call
	 * @param ai_func function for async call
	 * @param adso1 user parameter for async call
	 */
	public static void put_work(i_workthread_runnable ds_cb, int ai_func, Object adso1) {
		// A null callback is logged and ignored.
		if(ds_cb == null) {
			System.out.println("c_workthread m_put_work l00026 invalid call, function less than zero "+ai_func+" - ignored") ;
			return ;
		}
				
		synchronized(c_workthread.class) {
			c_workthread ds_now = c_workthread.dss_chain_anchor ;
			while (ds_now != null) {
				if (ds_now.dsc_cb != null) {
					ds_now = ds_now.dsc_chain_next ;
					continue ;
				}
				// Function and object are set before dsc_cb, since a non-null dsc_cb is what
				// signals new work.
				ds_now.imc_func = ai_func ;
				ds_now.dsc_object = adso1 ;
				synchronized(ds_now) {
					ds_now.dsc_cb = ds_cb ;
				    ds_now.notify() ;
				}
				ims_active_jobs++ ;
				return ;
			}
		}
		
		// A new thread is made only when none is idle. Its constructor takes the class lock
		// itself.
		new c_workthread(ds_cb, ai_func, adso1) ;
	}	
	
	/** Event map. **/
	private final static c_idmap<Object> ds_mapevents = new c_idmap<Object>(64) ;
	/**
	 * Flag that a specific event is set.
	 */
	private final static int[] imr_evtsset = new int[64] ;
}
