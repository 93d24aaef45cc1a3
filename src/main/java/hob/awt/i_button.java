/*
 * Button contract: action command, action listeners, and setting an image from a string with a
 * boolean result.
 */
package hob.awt;

import java.awt.event.ActionListener;

public
interface			i_button
extends				i_component
{

	public void			set_action_command(String stl);

	public void			add_action_listener(
						ActionListener		al
						);

	public boolean			set_image(
						String			rom
						);

}
