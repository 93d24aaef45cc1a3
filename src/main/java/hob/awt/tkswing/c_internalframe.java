/*
 * Adapts a Swing internal frame peer to the i_frame interface. It tracks whether a caller has set
 * the location or size, so show can center a frame that was never positioned inside the owner's
 * child area, and pack can keep a size set earlier. pack and unpack call the base class's
 * owner-aware variants at most once each, guarded by bo_packed. The class listens to its own peer:
 * opening, close requests and closure are reported through notify_listeners, and when that returns
 * false for a close request the frame disposes itself.
 */
package hob.awt.tkswing;

import hob.awt.c_awthelper;
import hob.awt.i_frame;
import hob.awt.i_windowowner;
import hob.awt.tkawt.ca_windowbase;

public class c_internalframe
extends ca_windowbase
implements i_frame, javax.swing.event.InternalFrameListener
{
  /**
   * Icon used when set_icon gets null, and the target size for scaling every other icon.
   */
  private javax.swing.Icon   ds_default_icon;
  /**
   * Set by set_location, set_size and set_bounds; pack and show read them to decide whether to
   * keep the caller's geometry.
   */
  private boolean     bo_has_location,
                      bo_has_size,
                      bo_packed;

  public c_internalframe(i_windowowner dswowner,
                         c_toolkit_swing.c_jinternalframe peer,
                         javax.swing.Icon dsdefault_icon)
  {
    super(dswowner, peer);
    ds_default_icon = dsdefault_icon;
    peer.addInternalFrameListener(this);
  }

  // ----- implementation ---------------------------------------------------

  public void set_location(java.awt.Point refp)
  {
    super.set_location(refp);
    bo_has_location = true;
  }

  public void set_size(java.awt.Dimension dsfoo)
  {
    super.set_size(dsfoo);
    bo_has_size = true;
  }

  public void set_bounds(java.awt.Rectangle dsfoo)
  {
    super.set_bounds(dsfoo);
    bo_has_location = bo_has_size = true;
  }

  // ----- i_frame ----------------------------------------------------------

  public boolean set_state(int istate)
  {
    try
    {
      switch(istate)
      {
        // 0 restores the frame from its icon and 1 iconifies it; any other state, or a change
        // vetoed by the peer, returns false.
        case 0:
          ((c_toolkit_swing.c_jinternalframe) ds_cmppeer).setIcon(false);
          break;
        case 1:
          ((c_toolkit_swing.c_jinternalframe) ds_cmppeer).setIcon(true);
          break;
        default: return false;
      }
      return true;
    }
    catch(java.beans.PropertyVetoException dserror)
    { return false;  }
  }

  public void pack()
  {
    // Later calls do nothing until unpack clears the flag.
    if (bo_packed) return;
    c_toolkit_swing.c_jinternalframe dsfrm = null;
    pack((i_windowowner) ds_icmpparent);
    bo_packed = true;
    java.awt.Dimension dsdim_old = null;
    // A size the caller chose is saved before Swing's pack resizes the frame to its preferred
    // size, then put back.
    if (bo_has_size)
      dsdim_old = get_size();
    dsfrm = (c_toolkit_swing.c_jinternalframe) get_peer();
    dsfrm.pack();
    // With no earlier size, the preferred size is applied; set_size then marks the frame as sized,
    // so a pack after an unpack keeps this size.
    if (dsdim_old == null)
      dsdim_old = get_preferred_size();
    set_size(dsdim_old);
  }

  public void show()
  {
    // Only frames never given a location are centered. The point is computed inside the owner's
    // child area and then shifted by that area's origin. set_location sets the flag, so later
    // calls to show keep the position.
    if (bo_has_location == false)
    {
      i_windowowner ds_parent = (i_windowowner) ds_icmpparent;
      pack();
      java.awt.Rectangle rpparent_bounds = ds_parent.get_child_orientation();
      java.awt.Dimension  rsz = get_size();
      java.awt.Point refpcentered = c_awthelper.calc_centered_location(rpparent_bounds.getSize(), rsz);
      refpcentered.translate(rpparent_bounds.x, rpparent_bounds.y);
      set_location(refpcentered);
    }
    super.show();
  }

  public void to_front()
  {
    c_toolkit_swing.c_jinternalframe dsfrm = null;
    dsfrm = (c_toolkit_swing.c_jinternalframe) get_peer();
    dsfrm.toFront();
  }

  // @see i_frame#unpack
  public void unpack()
  {
    if (bo_packed == false) return;
    unpack((i_windowowner) ds_icmpparent);
    bo_packed = false;
  }

  // ----- overridden to close the frame
  public void dispose(int reason)
  {
    // The Swing frame is disposed before the base class runs its own disposal.
    c_toolkit_swing.c_jinternalframe dsfrm = null;
    dsfrm = (c_toolkit_swing.c_jinternalframe) get_peer();
    dsfrm.dispose();
    super.dispose(reason);
  }

  // scales the image to the size of the default icon
  void set_icon(java.awt.Image dsfoo)
  {
    // A non-null image is scaled to the default icon's dimensions when a default exists; null
    // falls back to the default icon, which may itself be null.
    if (dsfoo != null)
      if (ds_default_icon != null)
        dsfoo = c_awthelper.scale_image(dsfoo,
                                        ds_default_icon.getIconWidth(),
                                        ds_default_icon.getIconHeight());
    javax.swing.Icon dsicon = (dsfoo != null) ? new javax.swing.ImageIcon(dsfoo) :
                                                          ds_default_icon;
    ((c_toolkit_swing.c_jinternalframe) get_peer()).setFrameIcon(dsicon);
  }

  public boolean set_icon(String dsurl)
  {
    // null resets to the default icon and counts as success; false means only that the image could
    // not be loaded.
    if (dsurl == null)
    {
      set_icon((java.awt.Image) null);
      return true;
    }
    java.awt.Image dsicon = get_toolkit().load_image(dsurl);
    if (dsicon == null) return false;
    set_icon(dsicon);
    return true;
  }

  public void set_title(String dstitle)
  { ((c_toolkit_swing.c_jinternalframe) get_peer()).setTitle(dstitle); }

  public void enable_window_state_events(boolean dsenable)
  { }

  public void set_resizeable(boolean dsenable)
  { ((c_toolkit_swing.c_jinternalframe) get_peer()).setResizable(dsenable); }

   public void internalFrameActivated(javax.swing.event.InternalFrameEvent dsfoo){ }
   public void internalFrameClosed(javax.swing.event.InternalFrameEvent dsfoo)
   { notify_listeners(1); }
   public void internalFrameClosing(javax.swing.event.InternalFrameEvent dsfoo)
   {
     if (notify_listeners(2) == false) // consumed or ignored?
       dispose(0);
   }
   public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent dsfoo){ }
   public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent dsfoo){ }
   public void internalFrameIconified(javax.swing.event.InternalFrameEvent dsfoo){ }
   public void internalFrameOpened(javax.swing.event.InternalFrameEvent dsfoo)
   {
     notify_listeners(0);
   }

}
