package hob.awt;

/**
 * A window that adds a title bar text and a resize setting.
 */
public interface i_frame extends i_window
{
	// set the title of the title bar
	public void set_title(String ts_title);
	// setup if the frame should allow resizing
	public void set_resizeable(boolean bo_on);
}
