/*
 * List of string items used as an input field: adding and removing items, selecting by text or
 * position, reading the selection and the item count, item listeners and event-source checks.
 */
package hob.awt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public
interface			i_choice
extends				i_inputfield
{

	public void			add_item(String item);

	public boolean			remove_item(
						String			item
						);

	public void			select(String str);

	public void			select(int pos);

	public int			get_selected_index();

	public String			get_selected_item();

	public int			get_item_count();

	public void			remove_all();

	public void			add_item_listener(
						ItemListener l
						);

	public boolean			is_event_source(
						ItemEvent		evt
						);

}
