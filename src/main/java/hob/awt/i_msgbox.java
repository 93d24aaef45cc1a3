package hob.awt;

/**
 * interface introduces a message box
 */
public interface i_msgbox extends i_window
{
	/**
	 * show message modal, return the oked button or -1 when canceled
	 * @return the message box button id that was clicked
	 */
	public int show_modal();

	/**
	 * show message modal, return the oked button or -1 when canceled
	 * @param ds_action_handler user action handler to call when user clicked an option
	 * @param ds_userdata user data to pass to handler
	 * @return value evaluted from button pressed of message box
	 */
	public int show_modal(i_window.i_observer ds_action_handler, Object ds_userdata);

	/**
	 * show message modaless with a callback listener interface
	 * @param ds_action_handler the action handler that receives events from msgbox
	 * @param ds_userdata user data to pass to handler
	 */
	public void show(i_window.i_observer ds_action_handler, Object ds_userdata);
}
