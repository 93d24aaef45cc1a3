package hob.awt.tkawt;

import hob.awt.i_menucheckbox;

import java.awt.CheckboxMenuItem;

/**
 * Menu item with a checked state, read and written through the CheckboxMenuItem peer.
 */
class c_menucheckbox
extends c_menuitem
implements i_menucheckbox
{
  c_menucheckbox(CheckboxMenuItem peer)
  { super(peer); }

  public boolean get_state()
  { return ((CheckboxMenuItem) ds_peer).getState(); }

  public void  set_state(boolean bstate)
  { ((CheckboxMenuItem) ds_peer).setState(bstate); }
}
