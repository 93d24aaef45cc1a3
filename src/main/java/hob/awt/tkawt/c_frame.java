/*
 * Adapts an AWT Frame, stored as the window's peer, to i_frame by forwarding state, icon, title
 * and resize requests to it, while all other window behaviour comes from c_window.
 */
package hob.awt.tkawt;

import hob.awt.c_tools;
import hob.awt.ca_toolkit;
import hob.awt.i_frame;

import java.awt.Frame;
import java.awt.Image;

/**
 * TKAWT
 */
public class c_frame extends c_window implements i_frame
  {
  public c_frame(ca_toolkit.i_window_priv p,
                 Frame cmpp,
                 ca_toolkit ptk,
                 boolean bopacked)
    {
    super(p,cmpp,ptk,bopacked);
    } // c_frame

  private Frame get_frame_peer()
    { return (Frame)ds_cmppeer; }
  
  /**
   * Only states 0 and 1 are mapped, to NORMAL and ICONIFIED; any other value returns false without
   * touching the frame, otherwise the result of the c_tools call is returned.
   */
  @Override
public boolean set_state(int iwstate)
    {
    c_tools tools = c_tools.get_tools();
    int iws;
    switch(iwstate)
      {
      case 0:
        { iws = Frame.NORMAL; break; }
      case 1:
        { iws = Frame.ICONIFIED; break; }
      default:
        return false;
      } 
    return tools.set_extended_state(get_frame_peer(),iws);
    } // set_state

  /**
   * When the toolkit yields no image for the resource name, false is returned and the current icon
   * stays in place.
   */
  @Override
public boolean set_icon(String iconresfile)
    {
    Image img = get_toolkit().load_image(iconresfile);
    if (img == null) return false;
    get_frame_peer().setIconImage(img);
    return true;
    } // set_icon

  @Override
public void set_title(String ptitle)
    {
    get_frame_peer().setTitle(ptitle);
    }
  
  @Override
public void set_resizeable(boolean bresizeable)
    {
    get_frame_peer().setResizable(bresizeable);
    }
  // set_resizeable
  
  } // c_frame
