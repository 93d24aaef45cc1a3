package hob.awt;

/**
 * interface to define a window in modal or modaless mode and also
 * to get access to inetermediate values
 */
public interface i_window extends i_windowowner
{
	// general action handler that sends events of msgbox
	public interface i_observer
	{
		/**
		 * Called with an action id and data for each user action; show and show_modal in i_msgbox
		 * take an observer of this type, so it receives the message box's button actions.
		 */
		public boolean window_action(int im_action, Object ds_data);
	}

	// listener for state changes of a window
	public interface i_window_listener
	{
		// user-action has changed the state of the window
		// returns with true if processed by listener
		public boolean state_changed(i_window ds_me, int im_state);
	}

	// add a listener that listens to window events
	public void add_listener(i_window_listener ds_listener);
	// remove a listener
	public void remove_listener(i_window_listener ds_listener);
	// allow to receive window state events
	public void enable_window_state_events(boolean b_state);

	// pack the window to fix minimum size into window
	public void pack();
	// unpack the window to allow resizing window to values
	public void unpack();
	// let the window perform a user-action (for example user-accesses a button)
	public boolean action(int im_action);
	// bring this window to front
	public void to_front();

	// set window state
	public boolean set_state(int im_state);
	// close and destroy this window
	public void dispose(int im_state);

	// set the icon of the window
	public boolean set_icon(String s_icon);
}
