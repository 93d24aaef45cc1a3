package hob.awt;

/**
 * interface to draw a component or dimension
 */
public interface i_painter
{
	// paint the image on component
	public boolean paint(i_component ds_owner, Object ds_paintdata);
}
