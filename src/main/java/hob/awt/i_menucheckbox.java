package hob.awt;

/**
 * interface to get full access to awt menuitem
 */
public interface i_menucheckbox extends i_menuitem
{
	/**
	 * Returns true when the menu item is checked.
	 */
	public boolean get_state();
	public void set_state(boolean bo_checked);
}
