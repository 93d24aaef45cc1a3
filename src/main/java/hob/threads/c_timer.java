package hob.threads;

import hob.cuc.c_datahelper;
import hob.cuc.c_iotools;

/**
 * Constructing timer.
 */
public class c_timer implements Runnable {
	/**
	 * Timer job.
	 */
	public static class c_timer_job {
		/** Next job. **/
		c_timer_job ds_next ;
		/** Next timeout. **/
		long il_timeout_next ;
		/** Timeout. **/
		int im_timeout ;
		/** Iterations left. **/
		int im_iterations ;
		/** Callback interface. **/
		i_timer_run ds_tmrrun ;
		/** User object. **/
		Object ds_user ;
		
		/**
		 * C'tor.
		 * 
		 * @param ai_timeout Timeout in ms
		 * @param ai_iterations Number of invocations - end job afterwards
		 * @param ais_tmrrun Callback interface
		 * @param auser User for interface call
		 */
		c_timer_job(int ai_timeout, int ai_iterations, i_timer_run ais_tmrrun, Object auser) {
			final c_iotools iotool = c_iotools.get_tools() ;
			// The first run is due one timeout after creation, on the same clock run() uses.
			// Created at 10000 with 250 ms, it is due at 10250.
			il_timeout_next = iotool.get_interval_time_ms() + ai_timeout ;
			im_timeout = ai_timeout ;
			im_iterations = ai_iterations ;
			ds_tmrrun = ais_tmrrun ;
			ds_user = auser ;
		}
		
		/**
		 * Get the user object.
		 * 
		 * @return User object
		 */
		public Object get_user() {
			return ds_user ;
		}
		
		/**
		 * Set a new timeout. Current interval completes as planned.
		 * 
		 * @param ai_timeout Relative timeout in ms
		 */
		public void set_timeout(int ai_timeout) {
			// Only the step added after the next callback changes; the already planned
			// il_timeout_next stays.
			im_timeout = ai_timeout ;
		}
	}
	
	/**
	 * Callback interface for the timer.
	 */
	public interface i_timer_run {
		/**
		 * Callback function.
		 * 
		 * @param ads_job The job to work on
		 */
		public abstract void timer_run(c_timer_job ads_job) ;
	}
	
	/**
	 * Runnable for timer.
	 */
	private static class c_timer_runnable implements i_timer_run {
		/**
		 * C'tor.
		 */
		c_timer_runnable() {}
		/**
		 * Call up the first (and only) user object - which is a runnable.
		 */
		public void timer_run(c_timer_job ads_job) {
			Runnable ds_run = (Runnable)ads_job.get_user() ;
			ds_run.run() ;
		}
	}

	/**
	 * Runnable for jobs.
	 */
	private static final c_timer_runnable DS_TMR_RUNNABLE = new c_timer_runnable() ;
	
	/**
	 * System timer.
	 **/
	private static c_timer DS_TIMER ;
	
	/** Thread.**/
	private Thread ds_thread ;
	/** Is running? **/
	private boolean bo_running ;
	/** All jobs. **/
	private c_timer_job ds_alljobs ;

	/**
	 * Return the system timer - used by all.
	 * 
	 * @return System timer
	 **/
	public synchronized static c_timer get_system_timer() {
		// The system timer is created on first use, under the class lock.
		if (DS_TIMER == null) 
			DS_TIMER = new c_timer() ;
		return DS_TIMER ;
	}
	
	/**
	 * Clear this timer if it is system timer.
	 * 
	 * @param ads_timer Expected value
	 */
	private synchronized static void clear_system_timer(c_timer ads_timer) {
		// Clears only if it is still the same instance, so a failing old timer never drops a newer
		// one.
		if (DS_TIMER == ads_timer)
			DS_TIMER = null ;
	}
	
	/**
	 * Create a job and start the timer thread if it is not running.
	 * 
	 * @param ai_timeout Timeout in ms
	 * @param ai_iterations Number of invocations - end job afterwards
	 * @param ais_tmrrun Callback interface
	 * @param auser User for interface call
	 * @return The job
	 **/
	public c_timer_job create_job(int ai_timeout, int ai_iterations, i_timer_run ais_tmrrun, Object auser) {
		final c_timer_job ds_job = new c_timer_job(ai_timeout, ai_iterations, ais_tmrrun, auser) ;
		
		synchronized(this) {
			// New jobs go to the head. The list is not sorted, so run() scans all jobs for the
			// earliest one.
			ds_job.ds_next = ds_alljobs ;
			ds_alljobs = ds_job ;
			// One thread serves the list. If it already runs, notify wakes its wait so it rescans
			// and sees a job that may be due earlier.
			if (!bo_running) {
				bo_running = true ;
				new Thread(this, "HOB timer thread") ;
				final Thread ds_t = new Thread(this, "HOB timer thread") ;
				ds_t.start() ;
				ds_thread = ds_t ;
			} else {
				this.notify() ;
			}
		}
		return ds_job ;
	}

	/**
	 * Create a job as in {@link #create_job(int, int, i_timer_run, Object)}. The runnable is run on each timeout.
	 * 
	 * @param ai_timeout Timeout in ms
	 * @param ai_iterations Number of invocations - end job afterwards
	 * @param ads_run Runnable to execute
	 * @return The job
	 **/
	public c_timer_job create_job(int ai_timeout, int ai_iterations, Runnable ads_run) {
		return create_job(ai_timeout, ai_iterations, DS_TMR_RUNNABLE, ads_run) ;
	}
	
	
	/**
	 * Close a timer job.
	 * 
	 * Close this timer job. We may still call the control object - so ensure to remove all
	 * refs to it in the called callback. Callbacks are completed on a different thread.
	 * 
	 * @param ads_job The job to close
	 **/
	public void close_job(c_timer_job ads_job) {
		// Checked without the lock first, then again under it. A null callback marks a closed job,
		// so closing twice does nothing.
		if (ads_job.ds_tmrrun == null) return ;
		synchronized(this) {
			if (ads_job.ds_tmrrun == null) return ;
			
			remove_job(ads_job) ;
			// Wakes the timer thread so it stops waiting for the removed job.
			this.notify() ;
		}	
	}
	
	/**
	 * Remove a job from the job list. Called with the timer locked.
	 * 
	 * @param ds_job Job to remove
	 */
	private void remove_job(c_timer_job ds_job) {
		// Already removed: return without searching, so removal can be repeated.
		if (ds_job.ds_tmrrun == null) return ;
		c_timer_job ds_last = null ;
		for (c_timer_job ds_now = ds_alljobs ; ds_now != null ; ds_now = ds_now.ds_next) {
			if (ds_now == ds_job) { // works - we know it is the only one...
				if (ds_last == null)
					ds_alljobs = ds_now.ds_next ;
				else
					ds_last.ds_next = ds_now.ds_next ;
				// A null callback marks the job as removed. run() checks this after each wait.
				ds_job.ds_tmrrun = null ;
				return ;
			}
			ds_last = ds_now ;
		}
		// Reached only for a live job that is not in this timer's list.
		throw new IllegalArgumentException("Job is not part of this timer") ;
	}
	
	/**
	 * Main method for the timer.
	 **/
	public void run() {
		final c_iotools iotool = c_iotools.get_tools() ;
		
		try {
		while (true) {
			// Starting at Long.MAX_VALUE lets any job win. On equal times the first found wins,
			// which is the most recently created.
			long il_timeout_next = Long.MAX_VALUE ;
			c_timer_job ds_job = null ;
			
			// Find the job with the earliest timeout
			c_timer_job ds_now ;
			i_timer_run ds_tmrrun ;
			synchronized(this) {
				ds_now = ds_alljobs ;
				while (ds_now != null) {
					if (ds_now.il_timeout_next < il_timeout_next) {
						il_timeout_next = ds_now.il_timeout_next ;
						ds_job = ds_now ;
					}
					ds_now = ds_now.ds_next ;
				}
				
				// Wait until this timeout - or certain time if nothing to do
				try {
					if (ds_job == null) {
						// With no jobs, waits up to 5 s. If the list is still empty the thread
						// ends, and the next create_job starts a new one.
						this.wait(5000) ;
						if (ds_alljobs == null) { // still no jobs - end the thread
							bo_running = false ;
							ds_thread = null ;
							return ;
						}
						continue ;
					}
					
					// Due 10250 and now 10100 gives a 150 ms wait. A job already past due gives
					// zero or less, and there is no wait.
					int im_wait = (int)(il_timeout_next - iotool.get_interval_time_ms()) ;
					if (im_wait > 0) this.wait(im_wait) ;
					// The job was closed while waiting. Rescan instead of calling it.
					if (ds_job.ds_tmrrun == null) continue ;
					// Woken early by notify (new or closed job): rescan, since an earlier job may
					// now exist.
					if (iotool.get_interval_time_ms() < il_timeout_next) continue ;
				} catch (InterruptedException ex1) { 
					System.err.println("c_timer.run() error: "+ex1) ;
					continue ;
				}
				// The callback is read under the lock. A job closed after this point still gets
				// this one call.
				ds_tmrrun = ds_job.ds_tmrrun ;
			}
			
			// Callback for timeout -- may do nasty things and thus must be after release of our local lock
			try {
				ds_tmrrun.timer_run(ds_job) ;
			} catch(Throwable ds_t) {
				System.err.println("c_timer::run() job failed: The job is being removed ("+ds_t+")") ;
				// If this throws, the outer catch ends the thread and detaches it as system timer.
				c_datahelper.rethrow_system_critical(ds_t) ;
				ds_t.printStackTrace() ;
				synchronized(this) {
					remove_job(ds_job) ;
				}
				continue ;
			}
			
			// A negative count means no limit. Count 3 removes the job after its third call. A
			// count of 0 becomes -1 here, so it also runs without end.
			if (ds_job.im_iterations >= 0) {
				ds_job.im_iterations-- ;
				if (ds_job.im_iterations == 0) { // remove job
					synchronized(this) {
						remove_job(ds_job) ;
						continue ;
					}
				}
			}
			
			// Continue ...
			ds_job.il_timeout_next += ds_job.im_timeout ;
		}	
		} catch(Throwable ds_tt) {
			System.err.println("c_timer.run() error: "+ds_tt) ;
			// Detach this instance so get_system_timer builds a fresh timer.
			clear_system_timer(this) ;
		}	
	}
}
