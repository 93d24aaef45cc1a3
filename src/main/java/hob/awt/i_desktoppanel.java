package hob.awt;

/**
 * interface that represents the desktop
 */
public interface i_desktoppanel extends i_windowowner
{
	// set the desktop painter
	public void set_painter(i_painter ds_painter);
}
