/*
 * Declares a tab panel that is both a container and selectable, with tabs selected by index and
 * enabled by title.
 */
package hob.awt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * interface to a tab-panel
 */
public interface i_tabpanel extends i_container, i_selectable
{
	public int get_selected_item();
	public void set_selected_item(int tab_index);
	public void enable_tab(String title, boolean b_enable);
	public void add_item_listener(ItemListener ds_listener);
	public boolean is_event_source(ItemEvent ds_itemevent);
}
