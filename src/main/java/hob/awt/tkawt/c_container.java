/*
 * Wraps an AWT Container and places the peers of child wrappers into it with their layout
 * constraints. It can also record the child wrappers in an array (child tracking), which is
 * switched on explicitly or inherited from a tracking parent. That list is used to pass the
 * parent-enabled state down to the children.
 */
package hob.awt.tkawt;

import hob.awt.ca_toolkit;
import hob.awt.i_component;
import hob.awt.i_container;
import hob.cuc.c_datahelper;

import java.awt.Component;
import java.awt.Container;

/** Zaehlt die Kindkomponenten selbst mit, wenn das Child-Tracking aktiv ist.
  */
public class c_container extends c_component implements i_container
{
  /**
   * Null while tracking is off; entries beyond im_childcompi are unused.
   */
  private i_component[] dsr_childcomps = null;
  private int im_childcompi = 0;

  public c_container(i_container c_parent, Container cmppeer)
  {
    super(c_parent, cmppeer);
    if (c_parent != null && c_parent.get_childtracking())
      m_init_childtracking();
  }

  public c_container(i_container c_parent, Container cmppeer, Object constraints)
  {
    super(c_parent, cmppeer, constraints);
    if (c_parent != null && c_parent.get_childtracking())
      m_init_childtracking();
  }

  public c_container(i_container c_parent, Container cmppeer, Object constraints, boolean bo_childtracking)
  {
    super(c_parent, cmppeer, constraints);
    if (bo_childtracking || c_parent != null && c_parent.get_childtracking())
      m_init_childtracking();
  }

  public c_container(ca_toolkit c_toolkit, Container cmppeer)
  {
    super(c_toolkit, cmppeer);
  }

  private void m_init_childtracking()
  {
    // Starts with room for two; add doubles the size when the array is full, e.g. 2, 4, 8.
    dsr_childcomps = new c_component[2];
    im_childcompi = 0;
  }

  public Object get_layout()
  {
    return ((Container)ds_cmppeer).getLayout();
  }

  /**
   * Called from c_component.set_peer. It adds the child's peer with its constraints, sets this
   * container as its parent, and records the child if tracking is on.
   */
  void add(i_component cntnr)
  {
    c_component aac = (c_component)cntnr;
    ((Container)ds_cmppeer).add((Component)cntnr.get_peer(), aac.get_layout_data());
    aac.set_parent(this);
    if (dsr_childcomps != null)
    {
      if (dsr_childcomps.length == im_childcompi)
      {
        i_component[] dsr_old = dsr_childcomps;
        dsr_childcomps = new c_component[im_childcompi * 2];
        System.arraycopy(dsr_old, 0, dsr_childcomps, 0, dsr_old.length);
      }
      dsr_childcomps[im_childcompi++] = cntnr;
    }
  }

  public void remove(i_component cntnr)
  {
    c_component aac = (c_component)cntnr;
    ((Container)ds_cmppeer).remove((Component)aac.get_peer());
    aac.set_parent(null);

    // The count drops only when the helper reports that the child was found.
    if (dsr_childcomps != null && c_datahelper.remove_element(dsr_childcomps, 0, im_childcompi, cntnr) >= 0)
      --im_childcompi;
  }

  /**
   * Walks the tracked children up to the first null slot and passes the state on to each one;
   * tracking must be switched on.
   */
  public void set_enabled_all(boolean newenabled)
  {
    i_component[] dsr_local = dsr_childcomps;
    int i = 0, len_i;
    for (len_i = dsr_local.length; i < len_i; ++i)
    {
      i_component acmp = dsr_local[i];
      if (acmp == null)
        break;
      acmp.set_enabled_by_parent(newenabled);
    }
  }


  /**
   * Only bit 4 changes here; this container's own peer is not updated, and the state is passed to
   * the tracked children.
   */
  public void set_enabled_by_parent(boolean newenabled)
  {
    im_flags = newenabled ? im_flags | 4 : im_flags & ~4;
    if (dsr_childcomps != null)
      set_enabled_all(newenabled);
  }

  public boolean get_childtracking()
  {
    return dsr_childcomps != null;
  }
}
