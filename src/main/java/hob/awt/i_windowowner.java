package hob.awt;

import java.awt.Rectangle;

/**
 * interface to be able to add a child-window to something
 */
public interface i_windowowner extends i_container
{
	// add a child-window object to it
	public void add_child_window(ca_toolkit.i_window_priv ds_window);
	// remove a child-window object from it
	public void remove_child_window(ca_toolkit.i_window_priv ds_window);
	// set the info receiver of this object
	public void set_info(i_windowowner_info ds_info);
	// get a rectangle orienting a child with this frame
	public Rectangle get_child_orientation();
}
