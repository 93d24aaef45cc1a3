/*
 * Adapts any AWT MenuComponent to i_menucontainer, where listener, shortcut, label, command and
 * enable calls take effect only when the peer is a MenuItem (which includes Menu) and are ignored
 * otherwise.
 */
package hob.awt.tkawt;

import hob.awt.i_menucontainer;

import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionListener;

/**
 * AWT
 * Eine ber AWT implementierte Menueschnittstelle
 */
public class c_menucontainer implements i_menucontainer
  {
  /**
   * The wrapped component is fixed at construction and handed back unchanged by get_peer.
   */
  private MenuComponent ds_peer;
  
  c_menucontainer(MenuComponent peer)
    { ds_peer = peer; }
  
  @Override
public void add_action_listener(ActionListener listener)
    {
    if (ds_peer instanceof MenuItem)
      { ((MenuItem)ds_peer).addActionListener(listener); }
    } // add_action_listener
  
  @Override
public Object get_peer()
    { return ds_peer; }
  
  @Override
public void set_accelerator(int imenukey,
                            int imasks)
    {
    // Only the lowest mask bit reaches the shortcut; other modifier bits are dropped, so mask 3
    // and mask 1 both give a shifted shortcut and mask 2 gives an unshifted one.
    if (ds_peer instanceof MenuItem)
      {
      MenuItem mi = (MenuItem)ds_peer;
      // bit 1 of the mask selects the shift modifier
      MenuShortcut ms = new MenuShortcut(imenukey,(imasks & 1) != 0);
      mi.setShortcut(ms);
      }         
    } // set_accelerator
  
  @Override
public void set_label(String plabel)
    {
    if (ds_peer instanceof MenuItem)
      { ((MenuItem)ds_peer).setLabel(plabel); }
    } // set_label
  
  @Override
public void set_action_command(String pcommand)
    {
    if (ds_peer instanceof MenuItem)
      { ((MenuItem)ds_peer).setActionCommand(pcommand); }
    } // set_action_command
  
  @Override
public void set_enabled(boolean benable)
    {
    if (ds_peer instanceof MenuItem)
      { ((MenuItem)ds_peer).setEnabled(benable); }
    }
  
  } // c_menucontainer
