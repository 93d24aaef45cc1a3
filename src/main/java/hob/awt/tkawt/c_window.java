/*
 * Adapts an AWT Window peer to the toolkit's window interface, tracking whether the window was
 * explicitly placed, sized and packed. pack lays out the peer once and keeps an explicit size, and
 * show places an unpositioned window relative to its owner's child orientation or the default
 * screen. The object is the AWT WindowListener of its own peer, attached only while toolkit
 * listeners exist, and turns opened, closed and closing events into notify_listeners codes 0, 1
 * and 2. Window-state events arrive through async_callback and become codes 4 and 5.
 */
package hob.awt.tkawt;

import hob.awt.c_runnable_event;
import hob.awt.c_tools;
import hob.awt.ca_toolkit;
import hob.awt.i_window;
import hob.awt.i_windowowner;
import hob.cuc.i_async_callback;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * AWT
 */
public class c_window extends ca_windowbase implements i_async_callback,
                                                       WindowListener,
                                                       Runnable
  {
  private ca_toolkit ds_tk;
  /**
   * Set by set_location and set_bounds; while false, show computes a position itself.
   */
  private boolean bo_has_location;
  /**
   * Set by set_size and set_bounds so that pack restores the explicit size instead of the
   * preferred size.
   */
  private boolean bo_has_size;
  /**
   * Guards pack and unpack so each runs only on a change of state; the constructor can start it
   * true.
   */
  private boolean bo_packed;
  /**
   * Handle returned by c_tools when the window-state listener is attached; null while detached.
   */
  private Object ds_winstatelistener;
  /**
   * Requested state that add_listener and remove_listener consult to attach or detach the state
   * listener together with the window listener.
   */
  private boolean bo_winstatelistener_enabled;
  
  public c_window(ca_toolkit.i_window_priv p,
                  Window peer,
                  ca_toolkit ptk,
                  boolean bopacked)
    {
    super(p,peer);
    ds_tk = ptk;
    bo_packed = bopacked;
    } // c_window
  
  Window get_window_peer()
    { return (Window)ds_cmppeer; }

  @Override
public void set_location(Point pp)
    {
    super.set_location(pp);
    bo_has_location = true;
    } // set_location
  
  @Override
public void set_size(Dimension d)
    {
    super.set_size(d);
    bo_has_size = true;
    } // set_size
  
  @Override
public void set_bounds(Rectangle r)
    {
    super.set_bounds(r);
    bo_has_location = true;
    bo_has_size = true;
    } // set_bounds
  
  /**
   * Plain windows have no states to switch, so every request is refused; c_frame overrides this.
   */
  @Override
public boolean set_state(int iwstate)
    { return false; }
  
  @Override
public void dispose(int idispmode)
    {
    super.dispose(idispmode);
    // bit 8: dispose the peer on the dispatch thread
    if ((idispmode & 8) != 0)
      {
      c_tools tools = c_tools.get_tools();
      // Off the dispatch thread with bit 8 set, the peer's dispose is posted as an event and the
      // method returns; otherwise the peer is disposed at once on the calling thread.
      if (!tools.is_dispatch_thread(false))
        {
        c_runnable_event oevent = new c_runnable_event(this,new Runnable()
          {
          public void run()
            { get_window_peer().dispose(); }
          });
        tools.post_active_event(oevent);
        return; 
        }
      }
    get_window_peer().dispose();
    } // dispose
  
  @Override
public ca_toolkit get_toolkit()
    { return ds_tk; }
  
  @Override
public Point get_location_on_screen()
    {
    try
      {
      // An iconified frame reports its stored location rather than querying the screen.
      if (ds_cmppeer instanceof Frame &&
          ((Frame)ds_cmppeer).getState() == Frame.ICONIFIED)
        { return get_location(); }
      // getLocationOnScreen throws IllegalComponentStateException when the peer is not showing,
      // which the catch below answers with the stored location.
      Point pos = ds_cmppeer.getLocationOnScreen(); 
      // Coordinates below -8192 on either axis are replaced by the stored location; e.g. (-32000,
      // -32000) falls back, while (-100, 50) is returned as is.
      if (pos.x < -8192 || pos.y < -8192)
        { pos = get_location(); }
      return pos;
      }
    catch(IllegalComponentStateException e)
      { return get_location(); }
    }
  
  @Override
public void pack()
    {
    if (bo_packed) return;
    // The owner chain is packed first, and bo_packed is set before the peer's pack so that nested
    // calls return at once.
    pack((ca_toolkit.i_window_priv)ds_icmpparent);
    bo_packed = true;
    // The explicit size is taken before Window.pack resizes the peer to its preferred size and is
    // reapplied afterwards; without one, the preferred size is set, which through set_size also
    // marks the size as explicit.
    Dimension sz = bo_has_size?get_size():null;
    ((Window)ds_cmppeer).pack();
    if (sz == null)
      { sz = get_preferred_size(); }
    set_size(sz);
    } // pack
  
  @Override
public void show()
    {
    // Only windows never positioned explicitly get a computed location; set_location then marks
    // them positioned, so later shows keep their place.
    if (!bo_has_location)
      {
      pack();
      Point pp;
      ca_toolkit.i_window_priv ptk = (ca_toolkit.i_window_priv)ds_icmpparent;
      if (ptk != null)
        {
        // The owner is packed before its child orientation is read, so the child is placed against
        // laid-out bounds.
        ptk.pack();
        Rectangle orientation = ptk.get_child_orientation(); 
        pp = c_tools.get_tools().get_child_position(orientation,get_size());
        }
      else
        {
        pp = c_tools.get_tools().get_child_position(c_tools.get_tools().get_default_screen(),
                                                    get_size());
        } 
      set_location(pp);      
      }
    super.show();
    } // show
  
  @Override
public void to_front()
    {
    Window wnd = get_window_peer();
    wnd.toFront();
    } // to_front
  
  @Override
public void unpack()
    {
    // dispose releases the native peer, and clearing bo_packed makes the next pack run fully
    // again.
    if (!bo_packed) return;
    unpack((i_windowowner)ds_icmpparent);
    get_window_peer().dispose();
    bo_packed = false;
    }
  
  @Override
public boolean set_icon(String presname)
    { return false; }
  
  @Override
public synchronized void add_listener(i_window.i_window_listener listener)
    {
    // The AWT listener is attached with the first toolkit listener and removed with the last, so
    // the peer never holds this object twice; both methods are synchronized to keep that pairing.
    if (!has_listeners())
      {
      get_window_peer().addWindowListener(this);
      if (bo_winstatelistener_enabled)
        { add_winstate_listener(); }
      }
    super.add_listener(listener);
    } // add_listener
  
  @Override
public synchronized void remove_listener(i_window.i_window_listener listener)
    {
    super.remove_listener(listener);
    if (!has_listeners())
      {
      get_window_peer().removeWindowListener(this);
      if (bo_winstatelistener_enabled)
        { remove_winstate_listener(); }
      }
    } // remove_listener
  
  private void add_winstate_listener()
    {
    // The null check makes attaching idempotent, so enable_window_state_events and add_listener
    // can both call it.
    if (ds_winstatelistener == null)
      {
      ds_winstatelistener = c_tools.get_tools().add_window_state_listener(get_window_peer(),this,null);  
      }    
    }
  
  private void remove_winstate_listener()
    {
    if (ds_winstatelistener != null)
      {
      c_tools.get_tools().remove_window_state_listener(get_window_peer(),ds_winstatelistener);
      ds_winstatelistener = null;
      }
    } // remove_winstate_listener
  
  @Override
public synchronized void enable_window_state_events(boolean enable)
    {
    // Enabling attaches the state listener at once, even without window listeners; remove_listener
    // detaches it again when the last listener goes.
    bo_winstatelistener_enabled = enable;
    if (enable)
      { add_winstate_listener(); }
    else
      { remove_winstate_listener(); }
    } // enable_window_state_events
    
  @Override
public void windowActivated(java.awt.event.WindowEvent e)
    { }
  
  @Override
public void windowClosed(java.awt.event.WindowEvent e)
    { notify_listeners(1); }
  
  @Override
public void windowClosing(java.awt.event.WindowEvent e)
    {
    // When notify_listeners returns false for code 2, the window disposes itself with mode 0.
    if (!notify_listeners(2))
      { dispose(0); }
    } // windowClosing
  
  @Override
public void windowDeactivated(java.awt.event.WindowEvent e)
    { }
  
  @Override
public void windowDeiconified(java.awt.event.WindowEvent e)
    { }
  
  @Override
public void windowIconified(java.awt.event.WindowEvent e)
    { }

  @Override
public void windowOpened(java.awt.event.WindowEvent e)
    { notify_listeners(0); }
  
  @Override
public void async_callback(Object p1,
                           Object p2)
    {
    c_tools tools = c_tools.get_tools();
    // p1 is the WindowEvent delivered by the state listener; e.g. MAXIMIZED_BOTH together with
    // ICONIFIED still counts as maximized, while MAXIMIZED_HORIZ alone triggers neither code.
    int inewstate = tools.windowevent_get_newstate((WindowEvent)p1);

    // maximized in both directions or back to normal state
    if ((inewstate & java.awt.Frame.MAXIMIZED_BOTH) 
               == java.awt.Frame.MAXIMIZED_BOTH)
      { notify_listeners(4); } 
    else if (inewstate == 0)
      { notify_listeners(5); }
    
    } // async_callback
  
  } // c_window
