/*
 * Window panel over an AWT container that hosts child windows and registers itself as the panel of
 * a parent window.
 */
package hob.awt.tkawt;

import hob.awt.ca_toolkit;
import hob.awt.i_component;
import hob.awt.i_container;
import hob.awt.i_desktoppanel;
import hob.awt.i_painter;
import hob.awt.i_window;
import hob.awt.i_winpanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

public class c_desktoppanel extends c_windowowner implements i_desktoppanel, i_winpanel
{
  public c_desktoppanel(i_container c_parent, Container ds_cmppeer, Object ds_constraints)
  {
    super(c_parent, ds_cmppeer, ds_constraints);
    // Registers itself with a parent window through set_winpanel.
    if (c_parent instanceof i_window)
      ((ca_toolkit.i_window_priv)c_parent).set_winpanel(this);
  }

  /**
   * Inserts each peer at index 0, the front of the AWT z-order; unlike c_container, it neither
   * sets the child's parent nor tracks the child.
   */
  void add(i_component cntnr)
  {
    ((Container)ds_cmppeer).add((Component)cntnr.get_peer(), ((c_component)cntnr).get_layout_data(), 0);
  }

  public void add_child_window(ca_toolkit.i_window_priv win)
  {
    super.add_child_window(win);
    add_internal_window(win);
  }

  public void remove_child_window(ca_toolkit.i_window_priv win)
  {
    super.remove_child_window(win);
    remove_internal_window(win);
  }

  /**
   * Hook called after the base class has registered a child window; empty here.
   */
  public void add_internal_window(i_window win)
  {
  }

  public void remove_internal_window(i_window win)
  {
  }

  public void add_notify(i_window win)
  {
  }

  public void remove_notify(i_window win)
  {
  }

  public void set_painter(i_painter ifr_painter)
  {
    if (ds_cmppeer instanceof ca_toolkit.i_paintable_peer)
      ((ca_toolkit.i_paintable_peer)ds_cmppeer).set_painter(ifr_painter);
  }

  public Rectangle get_child_orientation()
  {
    Rectangle rect = get_orientation();
    if (rect != null)
      return rect;

    // Without an orientation, the child area is the full size at origin 0,0.
    return new Rectangle(get_size());
  }
}
