/*
 * Wraps an AWT Dialog and forwards modality, title, resizability and window state to the peer.
 */
package hob.awt.tkawt;

import hob.awt.c_tools;
import hob.awt.ca_toolkit;
import hob.awt.i_frame;

import java.awt.Dialog;
import java.awt.Frame;

public class c_dialog extends c_window implements i_frame
{
  public c_dialog(ca_toolkit.i_window_priv c_parent, Dialog cmppeer, ca_toolkit c_toolkit)
  {
    super(c_parent, cmppeer, c_toolkit, false);
  }

  private Dialog get_dialog_peer() {return (Dialog)ds_cmppeer;}

  /**
   * Accepts 0 for normal and 1 for iconified and returns false for any other value; for those two,
   * the result of the tools call is returned.
   */
  public boolean set_state(int new_state)
  {
    int newstate;
    switch (new_state)
    {
      case 0:
        newstate = Frame.NORMAL;
        break;
      case 1:
        newstate = Frame.ICONIFIED;
        break;
      default:
        return false;
    }

    return c_tools.get_tools().set_extended_state(get_dialog_peer(), newstate);
  }

  public void set_modal(boolean bo_modal) {get_dialog_peer().setModal(bo_modal);}
  public void set_title(String title) {get_dialog_peer().setTitle(title);}
  public void set_resizeable(boolean resizable) {get_dialog_peer().setResizable(resizable);}
}
