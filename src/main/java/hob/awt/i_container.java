package hob.awt;

/**
 * interface to get full access to awt container
 */
public interface i_container extends i_component
{
	/**
	 * The layout is returned as Object, so callers must cast it.
	 */
	public Object get_layout();
	public void set_enabled_all(boolean enable);
	public boolean get_childtracking();
}
