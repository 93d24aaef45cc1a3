package hob.awt;

/**
 * receives information from a window-owner
 */
public interface i_windowowner_info
{
	// an item size of the window-owner was changed
	public void windowowner_info_changed(int im_item_id, int im_new_size);
}
