/*
 * Adapts either a JCheckBox or a JRadioButton peer to i_checkbox. Both constructors hand the peer
 * to the shared base, and every method goes through the common AbstractButton type, so one class
 * serves both kinds of control.
 */
package hob.awt.tkswing;

import hob.awt.i_checkbox;
import hob.awt.i_container;
import hob.awt.tkawt.c_component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class c_checkbox
extends c_component
implements i_checkbox
{
  public c_checkbox(i_container parent, JCheckBox peer, Object userdata)
  {
    super(parent, peer, userdata);
  }

  public c_checkbox(i_container parent, JRadioButton peer, Object userdata)
  {
    super(parent, peer, userdata);
  }


  // ----- i_checkbox interface ---------------------------------------------

  public boolean get_state()
  {
    return ((AbstractButton) ds_cmppeer).isSelected();
  }

  public void set_state(boolean state)
  {
    ((AbstractButton) ds_cmppeer).setSelected(state);
  }

  public void add_item_listener(ItemListener listener)
  {
    ((AbstractButton) ds_cmppeer).addItemListener(listener);
  }

  /**
   * Compares by identity with the peer, so events from any other component, including ones whose
   * source is this wrapper, return false.
   */
  public boolean is_event_source(ItemEvent e)
  { return get_peer() == e.getSource(); }
}
