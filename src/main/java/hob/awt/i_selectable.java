package hob.awt;

/**
 * interface is an arrangement of components that has a selectable item
 */
public interface i_selectable
{
	// select item by userdata
	public void selectable_set(Object ds_userdata);
}
