/*
 * Adapts any Swing component to the toolkit's menu-entry interface by forwarding each call to the
 * wrapped peer. Listener and action-command calls need an AbstractButton, and label and
 * accelerator calls need a JMenuItem; on other peers those calls do nothing. Enabling works on
 * every JComponent.
 */
package hob.awt.tkswing;

import hob.awt.i_menucontainer;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

class c_menucontainer implements i_menucontainer
{	private JComponent ds_peer;

	c_menucontainer( JComponent ds_peer)
	{	this.ds_peer = ds_peer;
	}

	public Object get_peer()
	{	return this.ds_peer;
	}

	public void add_action_listener( ActionListener ds_listener)
	{	if ( this.ds_peer instanceof AbstractButton)
			((AbstractButton) this.ds_peer).addActionListener( ds_listener);
	}

	/**
	 * KeyStroke.getKeyStroke(int, int) reads im_char_code as a virtual key code and im_modifiers
	 * as a modifier mask.
	 */
	public void set_accelerator( int im_char_code, int im_modifiers)
	{	if ( this.ds_peer instanceof JMenuItem)
			((JMenuItem) this.ds_peer).setAccelerator( KeyStroke.getKeyStroke( im_char_code, im_modifiers));
	}

	public void set_enabled( boolean bo_enabled)
	{	this.ds_peer.setEnabled( bo_enabled);
	}

	public void set_label( String str_label)
	{	if ( this.ds_peer instanceof JMenuItem)
			((JMenuItem) this.ds_peer).setText( str_label);
	}

	public void set_action_command( java.lang.String str_action_command)
	{	if ( this.ds_peer instanceof AbstractButton)
			((AbstractButton) this.ds_peer).setActionCommand( str_action_command);
	}
}
