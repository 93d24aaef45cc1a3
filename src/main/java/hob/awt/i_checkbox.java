/*
 * Two-state control contract: reading and setting the state, item listeners, and checking whether
 * an ItemEvent came from it.
 */
package hob.awt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public
interface			i_checkbox
extends				i_component
{

	public boolean			get_state();

	public void			set_state(boolean b);

	public void			add_item_listener(ItemListener l);

	public boolean			is_event_source(ItemEvent evt);

}
