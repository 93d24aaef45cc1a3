/*
 * Wraps a Swing JButton peer behind the i_button interface. Each method casts the stored peer back
 * to JButton and forwards to it. set_image loads the picture through the toolkit and installs it
 * as the button's icon.
 */
package hob.awt.tkswing;

import hob.awt.i_button;
import hob.awt.i_container;
import hob.awt.tkawt.c_component;

import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class c_button
extends c_component
implements i_button
{
  public c_button(i_container icmpparent, JButton dscmppeer, Object dscmpuserdata)
  {
    super(icmpparent, dscmppeer, dscmpuserdata);
  }

  public void set_action_command(String dsactioncommand)
  {
    ((JButton) ds_cmppeer).setActionCommand(dsactioncommand);
  }

  public void add_action_listener(ActionListener dslistener)
  {
    ((JButton) ds_cmppeer).addActionListener(dslistener);
  }

  // ----- i_button ---------------------------------------------------

  public boolean set_image(String dsurl)
  {
    // A null location returns false without asking the toolkit, and so does an image the toolkit
    // cannot load; the icon is left unchanged in both cases.
    if (dsurl == null) return false;
    Image ds_image = get_toolkit().load_image(getClass(), dsurl);
    if (ds_image == null) return false;
    ((JButton) ds_cmppeer).setIcon(new ImageIcon(ds_image));
    return true;
  }
}
