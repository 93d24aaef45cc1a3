/*
 * Base class for toolkit windows that keeps a set of window listeners and an optional observer,
 * and tracks the window's place in a parent's child-window list and in a window panel. show packs
 * and registers the window. dispose unpacks and hides it, can queue a later listener notification,
 * and then detaches it from its parent container. The window itself is the Runnable posted for
 * that deferred notification.
 */
package hob.awt.tkawt;

import hob.awt.c_runnable_event;
import hob.awt.ca_toolkit;
import hob.awt.i_container;
import hob.awt.i_window;
import hob.awt.i_windowowner;
import hob.awt.i_winpanel;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Vector;

public abstract class ca_windowbase
  extends c_windowowner
  implements ca_toolkit.i_window_priv, Runnable {
  private i_winpanel ds_winpanel;
  /**
   * Every access synchronizes on this vector, and add_listener refuses duplicates.
   */
  private Vector<i_window.i_window_listener> ds_veclisteners;
  private i_window.i_observer ds_observer;
  private Object ds_user;

  public ca_windowbase(i_container parent, Container peer) {
    super(parent, peer);
    ds_veclisteners = new Vector<i_window.i_window_listener>();
  }

  public void set_winpanel(i_winpanel panel) {
    ds_winpanel = panel;
  }
  public boolean notify_listeners(int notification) {
    synchronized (ds_veclisteners) {
      // A snapshot, so a listener may remove itself in its callback.
      for (i_window.i_window_listener listener : ds_veclisteners.toArray(new i_window.i_window_listener[0])) {
        // The first listener that returns true stops the loop and makes the method return true, so
        // later listeners are not called.
        if (listener.state_changed(this, notification)) return true;
      }
      return false;
    }
  }

  /**
   * An observer set through show(observer, user) can veto closing by returning false; without an
   * observer, every action disposes the window with options 0.
   */
  public boolean action(int key) {
    if (ds_observer != null) {
      if (!ds_observer.window_action(key, ds_user)) return false;
    }
    dispose(0);
    return true;
  }

  protected boolean has_listeners() {
    synchronized (ds_veclisteners) {
      return !ds_veclisteners.isEmpty();
    }
  }
  public void add_listener(i_window.i_window_listener listener) {
    synchronized (ds_veclisteners) {
      if (!ds_veclisteners.contains(listener)) {
        ds_veclisteners.addElement(listener);
      }
    }
  }
  public void remove_listener(i_window.i_window_listener listener) {
    synchronized (ds_veclisteners) {
      int index = ds_veclisteners.indexOf(listener);
      if(index != -1)
        ds_veclisteners.removeElementAt(index);
    }
  }

  protected void pack(i_windowowner parent) {
    if(ds_winpanel != null)
      ds_winpanel.add_notify(this);
    if (parent != null) parent.add_child_window(this);
  }
  protected void unpack(i_windowowner parent) {
    if (parent != null) parent.remove_child_window(this);
    hide();
    if(ds_winpanel != null)
      ds_winpanel.remove_notify(this);
  }

  public void show() {
    // Showing a window that is already showing does nothing, so pack runs once per show cycle, and
    // the observer variant then keeps the earlier observer.
    if (is_showing()) return;
    pack();
    super.show();
  }
  public void show(i_window.i_observer observer, Object user) {
    if (is_showing()) return;
    ds_observer = observer;
    ds_user = user;
    show();
  }

  public void dispose(int options) {
    unpack();
    // listeners get notified later on the event dispatch thread
    if ((options & 2) != 0) {
      EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
      queue.postEvent(new c_runnable_event(this, this));
    }
    super.dispose(options);
    // get_parent must return a c_container or null here, otherwise the cast throws
    // ClassCastException.
    c_container parent = (c_container)get_parent();
    if (parent != null) parent.remove(this);
  }

  /**
   * Passes notification 3 to the listeners and ignores whether one of them returned true.
   */
  public void run() {
    notify_listeners(3);
  }
}
