/*
 * Adapts an AWT MenuItem, which also covers a Menu, to i_menuitem by forwarding each call straight
 * to the peer, without the type checks c_menucontainer performs.
 */
package hob.awt.tkawt;

import hob.awt.i_menuitem;

import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionListener;

/**
 * AWT 
 * Menuitem oder Menu
 */
class c_menuitem implements i_menuitem
  {
  /**
   * Every method dereferences this peer without a null check.
   */
  protected MenuItem ds_peer;
  
  c_menuitem(MenuItem peer)
    { ds_peer = peer; }
  
  @Override
public void add_action_listener(ActionListener listener)
    {
    ds_peer.addActionListener(listener); 
    } // add_action_listener
  
  @Override
public Object get_peer()
    { return ds_peer; }
  
  /**
   * As in c_menucontainer, only the lowest mask bit is tested, so mask 2 alone yields an unshifted
   * shortcut.
   */
  @Override
public void set_accelerator(int imenukey,
                            int imasks)
    {
    // bit 1 of the mask selects the shift modifier
    MenuShortcut ms = new MenuShortcut(imenukey,(imasks & 1) != 0);
    ds_peer.setShortcut(ms);
    } // set_accelerator
  
  @Override
public void set_label(String plabel)
    { ds_peer.setLabel(plabel); }
  
  @Override
public void set_action_command(String pcommand)
    { ds_peer.setActionCommand(pcommand); }
  
  @Override
public void set_enabled(boolean benable)
    { ds_peer.setEnabled(benable); }
  
  } // c_menuitem
