package hob.threads;

/**
 * Public callback interface for long running jobs to be deployed across a common thread.
 */
public interface i_workthread_runnable {
	/**
	 * Workthread callback.
	 * 
	 * @param ai_afunc function number to execute
	 * @param ao_obj user object
	 */
 	public abstract void workthread_run(int ai_afunc, Object ao_obj) ;
}
