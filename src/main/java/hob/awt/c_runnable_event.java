/*
 * An AWT event that runs work on dispatch: it runs the given Runnable if one was set, otherwise it
 * calls the async callback with the event's source and the stored user object.
 */
package hob.awt;

import hob.cuc.i_async_callback;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

public class c_runnable_event extends AWTEvent implements ActiveEvent{

private Runnable ds_runnable;
private i_async_callback ds_cb;
private Object ds_user;

public c_runnable_event(final Object source,final Runnable ds_runnable){
	super(source,0);

	this.ds_runnable=ds_runnable;
}

public c_runnable_event(final Object source,final i_async_callback ds_cb,final Object ds_user){
	super(source,0);

	this.ds_cb=ds_cb;
	this.ds_user=ds_user;
}

public void dispatch(){
	if(ds_runnable!=null) ds_runnable.run();
	else if(ds_cb!=null) ds_cb.async_callback(getSource(),ds_user);
}

}
