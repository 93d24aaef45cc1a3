/*
 * Wraps an AWT component (the peer) for the toolkit layer, keeping its parent wrapper, layout
 * constraints and its own toolkit. Constructing with a parent links the peer back to this wrapper
 * and adds it to the parent container; windows are linked but not added. Geometry and visibility
 * calls go to the peer itself, while enabling, focus, key handling and fonts go through
 * get_control_peer, which subclasses can override. The enabled state combines the wrapper's own
 * setting with the parent's, stored as bits in im_flags.
 */
package hob.awt.tkawt;

import hob.awt.c_tools;
import hob.awt.ca_toolkit;
import hob.awt.i_component;
import hob.awt.i_container;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class c_component implements i_component
{
  protected ca_toolkit dsc_toolkit;
  protected Component ds_cmppeer;
  protected i_container ds_icmpparent;
  protected Object ds_constraints;

  /**
   * Key listener that forwards each event first to the listeners added through add_default, then
   * to ds_end when it is set.
   */
  static class c_keyevent_proxy implements KeyListener
  {
    private KeyListener ds_default;
    private KeyListener ds_end;

    public synchronized void add_default(KeyListener ds_new)
    {
      if (ds_new == null)
        return;

      // Listeners are chained with AWTEventMulticaster, so each added one receives every event.
      ds_default = AWTEventMulticaster.add(ds_default, ds_new);
    }

    public void keyPressed(KeyEvent event)
    {
      // The field is read once into a local, and that local is used for the call.
      KeyListener ds_wanted = ds_default;
      if (ds_wanted != null)
        ds_wanted.keyPressed(event);
      ds_wanted = ds_end;
      if (ds_wanted != null)
        ds_wanted.keyPressed(event);
    }
    public void keyReleased(KeyEvent event)
    {
      KeyListener ds_wanted = ds_default;
      if (ds_wanted != null)
        ds_wanted.keyReleased(event);
      ds_wanted = ds_end;
      if (ds_wanted != null)
        ds_wanted.keyReleased(event);
    }
    public void keyTyped(KeyEvent event)
    {
      KeyListener ds_wanted = ds_default;
      if (ds_wanted != null)
        ds_wanted.keyTyped(event);
      ds_wanted = ds_end;
      if (ds_wanted != null)
        ds_wanted.keyTyped(event);
    }
  }

  /**
   * Bit 1 means visible (set by show and hide), bit 2 means enabled by this wrapper, bit 4 means
   * enabled by the parent; the peer is enabled only when bits 2 and 4 are both set.
   */
  protected int im_flags = 6; // enabled_intern = true, enabled_by_parent = true
  protected c_keyevent_proxy ds_proxy;

  public c_component(i_container c_parent, Component cmppeer)
  {
    ds_icmpparent = c_parent;
    set_peer(cmppeer); // darf erst hier gemacht werden
  }

  public c_component(i_container c_parent, Component cmppeer, Object constraints)
  {
    ds_icmpparent = c_parent;
    // The constraints are stored before set_peer, which passes them to the parent's add through
    // get_layout_data.
    ds_constraints = constraints;
    set_peer(cmppeer); // darf erst hier gemacht werden
  }

  /**
   * Top-level form: there is no parent, the toolkit is kept directly, and the peer is stored
   * without being linked or added anywhere.
   */
  public c_component(ca_toolkit c_toolkit, Component cmppeer)
  {
    dsc_toolkit = c_toolkit;
    ds_cmppeer = cmppeer;
  }

  Object get_layout_data()
  {
    return ds_constraints;
  }

  /** @return ein void-Reference von der Peerklasse, damit man im Programm den richtigen Type setzen kann*/
  public Object get_peer()
  {
    return ds_cmppeer;
  }

  protected Component get_control_peer()
  {
    return ds_cmppeer;
  }

  /**
   * Stores the peer, lets a peer that knows its wrapper point back here, and adds it to the
   * parent, which must be a c_container. Window peers are never added to a container.
   */
  protected void set_peer(Component cmppeer)
  {
    ds_cmppeer = cmppeer;
    if (cmppeer instanceof ca_toolkit.i_component_peer)
      ((ca_toolkit.i_component_peer)cmppeer).set_component(this);

    if (ds_icmpparent != null && !(cmppeer instanceof Window))
      ((c_container)ds_icmpparent).add(this);
  }

  public i_container get_parent()
  {
    return ds_icmpparent;
  }

  /** Wird von c_container benutzt, um den Parent zu setzen*/
  public void set_parent(i_container c_parent)
  {
    ds_icmpparent = c_parent;
  }

  /**
   * The parent's toolkit takes precedence over this wrapper's own; with neither, null is returned.
   */
  public ca_toolkit get_toolkit()
  {
    ca_toolkit result;
    if ((result = ds_icmpparent != null ? ds_icmpparent.get_toolkit() : dsc_toolkit) != null)
      return result;

    return null;
  }

  public Point get_location()          {return ds_cmppeer.getLocation();}
  /**
   * When the peer throws because it is not on screen, the position is derived from the parent:
   * e.g. a parent at (100, 50) and this component at (10, 20) within it give (110, 70). That
   * fallback needs a parent.
   */
  public Point get_location_on_screen()
  {
    try
    {
      return ds_cmppeer.getLocationOnScreen(); // this throws an exception if the component is not visible
    }
    catch (IllegalComponentStateException exc)
    {
    }
    Point loc_p = ds_icmpparent.get_location_on_screen();
    Point loc_me = get_location();
    loc_p.x += loc_me.x;
    loc_p.y += loc_me.y;
    return loc_p;
  }
  public Dimension get_size()          {return ds_cmppeer.getSize();}
  public void set_location(Point loc)  {ds_cmppeer.setLocation(loc);}
  public void set_size(Dimension size) {ds_cmppeer.setSize(size);}
  public void set_bounds(Rectangle rect){ds_cmppeer.setBounds(rect);}
  public void set_background(Color c)  {ds_cmppeer.setBackground(c);}

  public boolean is_visible()
  {
    return ds_cmppeer.isVisible();
  }

  public void set_visible(boolean bvis)
  {
    if (bvis)
      show();
    else
      hide();
  }

  protected void show()
  {
    im_flags |= 1;
    ds_cmppeer.setVisible(true);
  }

  protected void hide()
  {
    im_flags &= ~1;
    ds_cmppeer.setVisible(false);
  }

  public boolean is_showing()
  {
    return ds_cmppeer.isShowing();
  }

  public Dimension get_preferred_size()
  {
    return ds_cmppeer.getPreferredSize();
  }

  public void set_cursor(Object cursor)
  {
    ds_cmppeer.setCursor((Cursor)cursor);
  }

  public boolean is_enabled()
  {
    return get_control_peer().isEnabled();
  }
  public void set_enabled(boolean newenabled)
  {
    im_flags = newenabled ? im_flags | 2 : im_flags & ~2;
    m_update_enabled_peer();
  }

  /** Wird von c_container benutzt, um propagieren, zu ermoeglichen*/
  public void set_enabled_by_parent(boolean newenabled)
  {
    im_flags = newenabled ? im_flags | 4 : im_flags & ~4;
    m_update_enabled_peer();
  }

  /**
   * E.g. flags 6 enables the peer; set_enabled(false) leaves 4 and disables it, and it stays
   * disabled even if the parent later enables it again.
   */
  private void m_update_enabled_peer()
  {
    boolean bo_wanted = (im_flags & 2) != 0 && (im_flags & 4) != 0;
    get_control_peer().setEnabled(bo_wanted);
  }

  public void request_focus()
  {
    c_tools.get_tools().request_focus(get_control_peer(), false);
  }

  public void validate()
  {
    ds_cmppeer.validate();
  }

  /**
   * Goes through the key proxy when one is set, so the listener joins its default chain; otherwise
   * it is added to the control peer directly.
   */
  public void add_key_listener(KeyListener cb_listener)
  {
    if (ds_proxy != null)
    {
      ds_proxy.add_default(cb_listener);
      return;
    }
    get_control_peer().addKeyListener(cb_listener);
  }

  public boolean is_event_source(KeyEvent event)
  {
    return get_control_peer() == event.getComponent();
  }

  public void add_focus_listener(FocusListener cb_listener)
  {
    get_control_peer().addFocusListener(cb_listener);
  }

  /**
   * Requires the toolkit to be a ca_toolkit_awtbased; the keystroke is bound on the control peer.
   */
  public void add_keystroke(int code_id, Object keystroke, Object keyactionkey)
  {
    ((ca_toolkit_awtbased)get_toolkit()).add_keystroke(get_control_peer(), code_id, keystroke, keyactionkey);
  }

  public void add_action_mapping(Object keyactionkey, ActionListener cb_listener, String action_cmd)
  {
    ((ca_toolkit_awtbased)get_toolkit()).add_keystroke_action(get_control_peer(), keyactionkey, cb_listener, action_cmd);
  }

  public void set_font(Font font)
  {
    get_control_peer().setFont(font);
  }

  public Font get_font()
  {
    return get_control_peer().getFont();
  }

}
