/*
 * Lets an external AWT container join the wrapper tree, act as a window panel, and move between
 * parents.
 */
package hob.awt.tkawt;

import hob.awt.ca_toolkit;
import hob.awt.i_container;
import hob.awt.i_window;
import hob.awt.i_winpanel;

import java.awt.Container;

/** Dient als Basisklasse, um fremde Container, wie etwa einen JDesktop oder einen Canvas,
  * einzuklinken.
  */
public class c_foreign_container extends c_container implements i_winpanel
{
  public c_foreign_container(i_container c_parent, Container cmpcontainer, Object ds_constraints)
  {
    super(c_parent, cmpcontainer, ds_constraints);
    if (c_parent instanceof i_window)
      ((ca_toolkit.i_window_priv)c_parent).set_winpanel(this);
  }

  /**
   * With bo_real_parent false, the parent is kept only as a reference: the peer is not added to
   * it, and no window is told to use this panel.
   */
  public c_foreign_container(i_container c_parent, Container cmpcontainer, Object ds_constraints, boolean bo_real_parent)
  {
    this(bo_real_parent ? c_parent : null, cmpcontainer, ds_constraints);
    if (!bo_real_parent)
      ds_icmpparent = c_parent;
  }


  public c_foreign_container(ca_toolkit c_toolkit, Container cmpcontainer)
  {
    super(c_toolkit, cmpcontainer);
  }

  public void add_notify(i_window win)
  {
  }

  public void remove_notify(i_window win)
  {
  }

  /**
   * Detaches from the old parent, then attaches to the new one with the new constraints; a null
   * new parent leaves it detached with its old constraints.
   */
  public void reparent(i_container c_newparent, Object newconstraints)
  {
    c_container c_oldparent = (c_container)ds_icmpparent;

    if (c_oldparent != null)
      c_oldparent.remove(this);

    c_container c_parent = (c_container)c_newparent;
    if (c_parent != null)
    {
      ds_constraints = newconstraints;
      c_parent.add(this);
    }
  }

}
