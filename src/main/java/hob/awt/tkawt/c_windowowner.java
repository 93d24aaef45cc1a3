/*
 * Keeps the child windows of an owner container through weak references, so listed children that
 * are not referenced elsewhere can still be garbage collected. add_child_window and
 * remove_child_window keep the list free of duplicates and report each change, with the new count,
 * to an optional info listener. dispose drains the list and passes the owner's dispose mode to
 * each child still alive. Every access to the list synchronizes on the list itself.
 */
package hob.awt.tkawt;

import hob.awt.ca_toolkit;
import hob.awt.i_container;
import hob.awt.i_windowowner;
import hob.awt.i_windowowner_info;

import java.awt.Container;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * AWT
 * Dieser Eigentuemer haelt einzelne Kindfenster.
 * Beim Loeschen des Eigentuemers wird auch das
 * Fenster entfernt.
 */
public class c_windowowner extends c_container implements i_windowowner
  {
  /**
   * Entries whose window was collected stay listed until dispose drains them; lookups skip them.
   */
  private ArrayList<WeakReference<ca_toolkit.i_window_priv>> ds_vecchilds;
  private i_windowowner_info ds_info;
  /**
   * Private and not assigned in this class; while it is null, get_child_orientation falls back to
   * the owner's own screen bounds.
   */
  private Rectangle ds_rct_childorientation;

  public c_windowowner(i_container pparent,
                       Container peer)
    {
    super(pparent,peer);
    ds_vecchilds = new ArrayList<WeakReference<ca_toolkit.i_window_priv>>();
    } // c_windowowner
  
  public c_windowowner(i_container pparent,
                       Container peer,
                       Object argobj)
    {
    super(pparent,peer,argobj);
    ds_vecchilds = new ArrayList<WeakReference<ca_toolkit.i_window_priv>>();
    } // c_windowowner
  
  /**
   * Compares by identity, so an equal but distinct window counts as a different child; returns -1
   * when absent.
   */
  private static int m_find_child(ArrayList<WeakReference<ca_toolkit.i_window_priv>> vecchilds,
                                  ca_toolkit.i_window_priv child)
    {
    for (int zz = 0;zz < vecchilds.size();zz++)
      {
      ca_toolkit.i_window_priv childp = vecchilds.get(zz).get();
      if (childp != null && childp == child) return zz;
      }
    return -1;
    } // m_find_child
  
  protected void dispose(int pdispmode)
    {
    // Children are disposed only for modes with bit 1; bit 4 implies bit 2, so mode 5 is passed on
    // as 7 and mode 4 does nothing.
    if ((pdispmode & 1) == 0) return;
    if ((pdispmode & 4) != 0)
      { pdispmode |= 2; }
    
    ArrayList<WeakReference<ca_toolkit.i_window_priv>> vecchilds = ds_vecchilds;
    synchronized(vecchilds)
      {
      // Each entry leaves the list before its child is disposed, so a child calling
      // remove_child_window during its own dispose finds nothing; the info listener is not told
      // about these removals.
      while (vecchilds.size() > 0)
        {
        WeakReference<ca_toolkit.i_window_priv> ref = vecchilds.get(0);
        vecchilds.remove(0);
        ca_toolkit.i_window_priv child = ref.get();
        if (child != null)
          { child.dispose(pdispmode); }      
        }
      }
    } // dispose
  
  @Override
public void add_child_window(ca_toolkit.i_window_priv child)
    {
    ArrayList<WeakReference<ca_toolkit.i_window_priv>> vecchilds = ds_vecchilds;
    i_windowowner_info info = ds_info;
    synchronized(vecchilds)
      {
      // The info callback fires with code 0 and the current count even when the child was already
      // listed; e.g. adding the same window twice to an empty owner reports 1 twice.
      WeakReference<ca_toolkit.i_window_priv> ref = new WeakReference<ca_toolkit.i_window_priv>(child);
      if (m_find_child(vecchilds,child) == -1)
        { 
        vecchilds.add(ref);
        }
      if (info != null)
        { info.windowowner_info_changed(0,vecchilds.size()); } 
      }
    } // add_child_window
  
  @Override
public void remove_child_window(ca_toolkit.i_window_priv child)
    {
    ArrayList<WeakReference<ca_toolkit.i_window_priv>> vecchilds = ds_vecchilds;
    i_windowowner_info info = ds_info;
    synchronized(vecchilds)
      {
      int ifound = m_find_child(vecchilds,child);
      // Unknown children are ignored without calling the info listener; a removal reports code 1
      // and the remaining count.
      if (ifound != -1)
        {
        vecchilds.remove(ifound);
        if (info != null)
          { info.windowowner_info_changed(1,vecchilds.size()); }
        } 
      }      
    } // remove_child_window
  
  @Override
public void set_info(i_windowowner_info info)
    { ds_info = info; }
  
  protected final Rectangle get_orientation()
    { return ds_rct_childorientation; }
  
  @Override
public Rectangle get_child_orientation()
    {
    Rectangle rcto = ds_rct_childorientation;
    // Without a stored orientation, each call builds a new rectangle from screen location and
    // size, so callers may change it freely.
    return rcto != null?rcto:new Rectangle(get_location_on_screen(),get_size());
    } // get_child_orientation
  
  } // c_windowowner
