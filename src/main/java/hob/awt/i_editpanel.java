/*
 * Declares a window panel whose content can be read back as text.
 */
package hob.awt;

public interface i_editpanel extends i_winpanel
{
	public String get_text();
}
