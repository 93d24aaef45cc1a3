/*
 * A menu item backed by a JCheckBoxMenuItem; its checked state is read and written through the
 * AbstractButton selection of the peer returned by get_peer.
 */
package hob.awt.tkswing;

import hob.awt.i_menucheckbox;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;

class c_menucheckbox
extends c_menuitem
implements i_menucheckbox
{
  c_menucheckbox(JCheckBoxMenuItem peer)
  { super(peer); }

  public boolean get_state()
  { return ((AbstractButton) get_peer()).isSelected(); }

  public void  set_state(boolean bstate)
  { ((AbstractButton) get_peer()).setSelected(bstate); }
}
