package hob.awt;

/**
 * A container panel that attaches its logic to a window partner and detaches it again.
 */
public interface i_winpanel extends i_container
{
	// add the logic to the window partner
	public void add_notify(i_window ds_partner);
	// remove the logic from the window partner
	public void remove_notify(i_window ds_partner);
}
