package hob.threads;

import hob.cuc.c_iotools;
import hob.tools.i_callback;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

/**
 * Queue for executing work on workthreads. All functions and parms are inserted into a queue by caller,
 * then this class starts a single workthread to process the jobs. Once all are processed the thread shuts down.
 */
public class dsd_workthread_queue implements i_workthread_runnable {
	/**
	 * Target of m_add_request(int, Object).
	 */
	private final i_workthread_runnable dsc_dispatcher ;
	/** Vector of callback-objects **/
	private final LinkedList<Object[]> dsc_vecasync ;
	/**
	 * Guarded by the dsc_vecasync lock. True while a worker drains the queue.
	 */
	private boolean boc_running ;
	private Thread dsc_current ;

	/**
	 * c'tor of the workthread queue helper.
	 */
	public dsd_workthread_queue(i_workthread_runnable ifc) {
		dsc_dispatcher = ifc ;
		dsc_vecasync = new LinkedList<Object[]>() ;
	}
	
	/**
	 * Add a callback request for the dispatcher.
	 * 
	 * @param afunc function to call
	 * @param aobj object parameter
	 */
	public void m_add_request(int afunc, Object aobj) {
		m_add_request(dsc_dispatcher, afunc, aobj) ;
	}

	/**
	 * Put a request into the queue and start the workthread if it is not running.
	 * 
	 * @param argo request
	 */
	private void m_add_request(Object[] argo) {
		boolean running_in ;
		final LinkedList<Object[]> vec = dsc_vecasync ;
		synchronized(vec) {
			// Only the caller that changes it from false starts a worker, so each queue has at
			// most one draining thread.
			running_in = !boc_running ;
			boc_running = true ;
			vec.add(argo) ;
			// Wakes a thread blocked in m_dispatch.
			vec.notify() ;
		}
		if (running_in) c_workthreads.put_work(this, 0, null) ;
	}

	/**
	 * asynchronous call: add a request for the workthread.
	 * 
	 * @param ifc callback implementation
	 * @param afunc function to call
	 * @param aobj object parameter
	 */
	public void m_add_request(i_workthread_runnable ifc, int afunc, Object aobj) {
		// Request layout: slot 0 is the array itself; slot 3 is the kind (0 fire and forget, 1
		// call and wait, 2 callback with parameters, 3 drain); slot 4 is the payload; slot 5 is
		// the done flag for the waiting kinds.
		Object[] argo_call = { null, null, null, 0, new c_workthreads.dsd_workthread_call(ifc, afunc, aobj), null } ;
		argo_call[0] = argo_call ;
		m_add_request(argo_call) ;
	}
	

	/**
	 * Is this thread a dispatched one?
	 * 
	 * @return true if thread is current dispatch thread
	 */
	public boolean m_is_dispatch_thread() {
		final Thread ds_current = Thread.currentThread() ;
		if (!boc_running) return false ;
		if (ds_current != dsc_current) return false ;
		return true ;
	}

	/**
	 * Asynchronous call: a request for the workthread. We invoke the passed callback on this workthread.
	 * We wait until the job is done.
	 * 
	 * @param afunc request type
	 * @param aobj object parameter
	 * @throws InterruptedException  -
	 * @throws InvocationTargetException  -
	 * @return user return value
	 */
	private Object m_invoke_and_wait(int afunc, Object aobj) throws InterruptedException, InvocationTargetException {
		Object[] argo_call = { null, null, null, afunc, aobj, new boolean[1] } ;
		argo_call[0] = argo_call ;
		m_add_request(argo_call) ;
		// On the dispatch thread a plain wait would block the only thread that can run the
		// request, so this thread processes the queue until its own request is done.
		if (m_is_dispatch_thread()) { 
			m_dispatch((boolean[])argo_call[5]) ;
			return c_iotools.async_get_result(argo_call) ;
		} else {
			return c_iotools.async_wait(argo_call) ;
		}
	}
	
	/**
	 * Asynchronous call: a request for the workthread. We invoke the passed callback on this workthread.
	 * We wait until the job is done.
	 * 
	 * @param ifc callback implementation
	 * @param afunc function to call
	 * @param aobj object parameter
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 */
	public void m_invoke_and_wait(i_workthread_runnable ifc, int afunc, Object aobj) throws InvocationTargetException, InterruptedException {
		m_invoke_and_wait(1, new c_workthreads.dsd_workthread_call(ifc, afunc, aobj)) ;
	}
	
	/**
	 * Dispatch any pending calls.
	 * 
	 * This will throw an IllegalStateException if called from the "wrong" thread. This is done because interfaces we call on a different 
	 * thread may callback and this is dangerous stuff. We will have no exception if we are currently waiting to dispatch a call.
	 * 
	 * @param isdone indicator object for when we shall return
	 * @throws InterruptedException on interrupt
	 */
	public void m_dispatch(boolean[] isdone) throws InterruptedException {
		Object[] ao_call ;
		final LinkedList<Object[]> vec = dsc_vecasync ;
		// Requests are taken in FIFO order, so every earlier request runs before the one that sets
		// this flag.
		while (!isdone[0]) {
			synchronized(vec) {
				if (!m_is_dispatch_thread()) throw new IllegalStateException("dispatch called on wrong thread") ;
				ao_call = null ;
				if (vec.isEmpty()) {
					// Releases the lock while empty; m_add_request notifies.
					vec.wait() ;
					continue ;
				} else ao_call = vec.removeFirst() ;
			}
			m_process_request(ao_call) ;
		}
	}

	/**
	 * Wait for any outstanding asynchronous calls to complete. Execute on a different thread.
	 * 
	 * @throws InvocationTargetException 
	 * 
	 * @throws InterruptedException on interrupt
	 */
	public void m_drain() throws InterruptedException, InvocationTargetException {
		// A drain completes only after every request queued before it.
		Object[] ao_call = { null, null, null, 3, null, new boolean[1] } ;
		ao_call[0] = ao_call ;
		m_add_request(ao_call) ;
		if (m_is_dispatch_thread()) {
			m_dispatch((boolean[])ao_call[5]) ;
			c_iotools.async_get_result(ao_call) ;
		} else {
			c_iotools.async_wait(ao_call) ;
		}
	}

	/**
	 * Process one request.
	 * 
	 * @param ao_call request to process
	 */
	private void m_process_request(Object[] ao_call) {
		c_workthreads.dsd_workthread_call dsd_call ;
		boolean[] isdone ;
		// Unknown kinds are taken from the queue and ignored.
		switch ((Integer)ao_call[3]) {
		case 2 : // callback with parameters
			Object[] wthr = (Object[])(ao_call[4]) ;
			isdone = (boolean[])ao_call[5] ;
			try {
				Object objreturn = ((i_callback)wthr[0]).callback(wthr[1], wthr[2], wthr[3]) ;
				// The flag is set on both success and failure, so a waiting m_dispatch always
				// ends.
				isdone[0] = true ;
				c_iotools.async_return(ao_call, objreturn) ;  
			} catch(Throwable xx2) {
				isdone[0] = true ;
				c_iotools.async_exception(ao_call, xx2) ;
			}
			break ;
		case 3 : // drain
			isdone = (boolean[])ao_call[5] ;
			isdone[0] = true ;
			c_iotools.async_return(ao_call, Boolean.TRUE) ;
			break ;
		case 1 : // call and wait
			dsd_call = (c_workthreads.dsd_workthread_call)ao_call[4] ;
			isdone = (boolean[])ao_call[5] ;
			try {
				dsd_call.m_fire() ;
				isdone[0] = true ;
				c_iotools.async_return(ao_call, Boolean.TRUE) ;
			} catch(Throwable ds_x) {
				isdone[0] = true ;
				c_iotools.async_exception(ao_call, ds_x) ;
			}
			break ;
		case 0 : // fire and forget
			dsd_call = (c_workthreads.dsd_workthread_call)ao_call[4] ;
			try {
				dsd_call.m_fire() ;
			} catch(Throwable ds_x) {
				// Fire-and-forget failures are only printed; the drain goes on.
				ds_x.printStackTrace() ;
			}
			break ;
		}	
	}

	/**
	 * Restroke code - do all calls posted to the thread.
	 */
	public void workthread_run(int afunc, Object aobj) {
		Object[] ao_call ;
		final LinkedList<Object[]> vec = dsc_vecasync ;
		// Only kind 0 is handled, which is what m_add_request(Object[]) posts.
		switch (afunc) {
		case 0 :
			Thread ds_current = Thread.currentThread() ;
			while (true) {
				ao_call = null ;
				synchronized(vec) {
					if (vec.isEmpty()) {
						// Cleared under the same lock that adding uses, so a request added after
						// this starts a new worker.
						boc_running = false ;
						dsc_current = null ;
						break ;
					} else ao_call = vec.removeFirst() ;
					dsc_current = ds_current ;
				}
				
				m_process_request(ao_call) ;
			}
			break ;
		}
	}
}
