/*
 * Declares a string list with selection by index and with item and action listeners.
 */
package hob.awt;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * interface to get full access to awt list
 */
public interface i_list extends i_component
{
	public void add(String ts_item);
	public void remove_all();
	public int get_selected_index();
	public String get_item(int im_index);
	public void select(int im_index);
	public void add_item_listener(ItemListener ds_listener);
	public void add_action_listener(ActionListener ds_listener);
	/**
	 * Lets one ItemListener added to several sources tell whether an event came from this list.
	 */
	public boolean is_event_source(ItemEvent ds_ie);
}
