/*
 * Wraps either a Swing JLabel or a c_wraplabel_swing peer as an i_label. set_text checks the
 * peer's runtime type and forwards to the matching setter.
 */
package hob.awt.tkswing;

import hob.awt.i_container;
import hob.awt.i_label;
import hob.awt.lw.c_wraplabel_swing;
import hob.awt.tkawt.c_component;

import javax.swing.JLabel;

public class c_label
extends c_component
implements i_label
{
  public c_label(i_container parent, JLabel peer, Object userdata)
  {
    super(parent, peer, userdata);
  }

  public c_label(i_container parent, c_wraplabel_swing peer, Object userdata)
  { super(parent, peer, userdata); }

  // ----- i_label interface ------------------------------------------------

  public void set_text(String text)
  {
    // A peer of any other type silently ignores the text.
    if (ds_cmppeer instanceof JLabel)
      ((JLabel) ds_cmppeer).setText(text);
    else if (ds_cmppeer instanceof c_wraplabel_swing)
      ((c_wraplabel_swing) ds_cmppeer).set_text(text);
  }
}
