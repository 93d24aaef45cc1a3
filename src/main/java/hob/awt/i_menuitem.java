package hob.awt;

import java.awt.event.ActionListener;

/**
 * interface to get full access to awt menuitem
 */
public interface i_menuitem
{
	/**
	 * The peer is returned as Object; callers must cast it to the toolkit's menu item type.
	 */
	public Object get_peer();
	public void set_accelerator(int im_key, int im_modifiers);
	public void set_enabled(boolean bo_enabled);
	public void set_label(String ts_label);
	public void set_action_command(String ts_cmd);
	public void add_action_listener(ActionListener ds_listener);
}
