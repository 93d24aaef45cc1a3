/*
 * Wraps a JTabbedPane for the toolkit, exposing the selected tab index and enabling tabs by title.
 * Item listeners are fed from Swing change events. The first listener subscribes this object to
 * the pane's changes, removing the last one unsubscribes it, and each change is re-sent as a
 * SELECTED ItemEvent whose item is the new index as an Integer.
 */
package hob.awt.tkswing;

import hob.awt.i_container;
import hob.awt.i_tabpanel;
import hob.awt.tkawt.c_container;

import java.awt.AWTEventMulticaster;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class c_tabpane extends c_container
	implements i_tabpanel, ItemSelectable, ChangeListener
{	ItemListener ds_itemlistener;

	public c_tabpane( i_container ds_parent, JTabbedPane ds_cmppeer, Object ds_ud)
	{	super( ds_parent, ds_cmppeer, ds_ud);
	}

	/**
	 * @see hob.awt.i_tabpanel#get_selected_item
	 */
	public int get_selected_item()
	{	return ((JTabbedPane)ds_cmppeer).getSelectedIndex();
	}

	/**
	 * @see hob.awt.i_tabpanel#set_selected_item
	 */
	public void set_selected_item( int im_itemindex)
	{	((JTabbedPane)ds_cmppeer).setSelectedIndex( im_itemindex);
	}

	/**
	 * Set the selected item index if the param is 'Integer'
	 */
	public void selectable_set( Object obj)
	{	if (obj instanceof Integer) { this.set_selected_item( ((Integer) obj).intValue()); }
	}
	
	/**
	 * @see hob.awt.i_tabpanel#enable_tab
	 */
 	public void enable_tab( String str_tab_name, boolean bo_enabled)
	{	JTabbedPane ds_tabbed = (JTabbedPane) ds_cmppeer;

		// Only the first tab whose title equals str_tab_name is changed; if no title matches,
		// every tab is left as it was.
		for (int im_index = 0; im_index < ds_tabbed.getTabCount(); im_index++)
		{	if ( ! ds_tabbed.getTitleAt( im_index).equals( str_tab_name)) { continue; }
			ds_tabbed.setEnabledAt( im_index, bo_enabled);
			break;
		}
	}
	
	// ChangeListener 

	public void stateChanged( ChangeEvent ds_evt)
	{	if (this.ds_itemlistener == null) return;

		// The state is always SELECTED. The item is the new index, which is -1 when no tab is
		// selected.
		ItemEvent ds_itemevt = new ItemEvent( this, ItemEvent.ITEM_STATE_CHANGED,
			new Integer( ((JTabbedPane) super.ds_cmppeer).getSelectedIndex()),
			ItemEvent.SELECTED);
		this.ds_itemlistener.itemStateChanged( ds_itemevt);
	}

	/**
	 * @see hob.awt.event.i_item_multicaster#is_event_source
	 */
	public boolean is_event_source( ItemEvent i_event)
	{	return (i_event.getSource() == this);
	}

	/**
	 * @see java.awt.ItemSelectable#addItemListener
	 */
	public synchronized void add_item_listener( ItemListener ds_listener)
	{	if (ds_listener == null) return;
		if (this.ds_itemlistener == null) { ((JTabbedPane) super.ds_cmppeer).addChangeListener( this); }
		this.ds_itemlistener = AWTEventMulticaster.add( this.ds_itemlistener, ds_listener);
	}

	/**
	 * @see java.awt.ItemSelectable#removeItemListener
	 */
	public synchronized void remove_item_listener( ItemListener ds_listener)
	{	if (ds_listener == null) return;
		this.ds_itemlistener = AWTEventMulticaster.remove( this.ds_itemlistener, ds_listener);
		if (this.ds_itemlistener == null) { ((JTabbedPane) super.ds_cmppeer).removeChangeListener( this); }
	}

	/*
	 * Wrapper for similar 'add_item_listener' method
	 */
	public void addItemListener( ItemListener ds_l) { this.add_item_listener( ds_l); }

	/*
	 * Wrapper for similar 'remove_item_listener' method
	 */
	public void removeItemListener( ItemListener ds_l) { this.remove_item_listener( ds_l); }

	/**
	 * @see java.awt.ItemSelectable#getSelectedObjects
	 */
	public Object[] getSelectedObjects()
	{	return new Object[] { ((JTabbedPane) super.ds_cmppeer).getSelectedComponent() };
	}
}
