/*
 * Declares a component whose shown text can be replaced.
 */
package hob.awt;

public interface i_label extends i_component
{
	public void set_text(String ts_text);
}
