/*
 * Adapts a JMenuItem to the toolkit's menu-item interface. Unlike the general menu container, no
 * type checks are needed, since every call goes straight to the item.
 */
package hob.awt.tkswing;

import hob.awt.i_menuitem;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

class c_menuitem implements i_menuitem
{	private JMenuItem ds_peer;

	c_menuitem( JMenuItem ds_peer)
	{	this.ds_peer = ds_peer;
	}

	public Object get_peer()
	{	return this.ds_peer;
	}

	public void add_action_listener( ActionListener ds_listener)
	{	ds_peer.addActionListener( ds_listener);
	}

	/**
	 * im_char_code is read as a key code by KeyStroke.getKeyStroke, with im_modifiers as its
	 * modifier mask.
	 */
	public void set_accelerator( int im_char_code, int im_modifiers)
	{	ds_peer.setAccelerator( KeyStroke.getKeyStroke( im_char_code, im_modifiers));
	}

	public void set_enabled( boolean bo_enabled)
	{	this.ds_peer.setEnabled( bo_enabled);
	}

	public void set_label( String str_label)
	{	this.ds_peer.setText( str_label);
	}

	public void set_action_command( java.lang.String str_action_command)
	{	this.ds_peer.setActionCommand( str_action_command);
	}
}
