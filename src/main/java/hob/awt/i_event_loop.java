package hob.awt;

import hob.threads.i_workthread_runnable;

/**
 * Lets work threads hand an event id and data to the graphic event loop.
 */
public interface i_event_loop
{
	// post an event to graphic event-loop
	public void m_post_runnable_event(i_workthread_runnable ds_sender, int im_id, Object ds_data);
}
