/*
 * Wraps a c_lwhelper.c_image peer as an image icon component, forwarding images to it either
 * directly or after loading them by resource name through the toolkit.
 */
package hob.awt.tkawt;

import hob.awt.i_container;
import hob.awt.i_imageicon;
import hob.awt.lw.c_lwhelper;

import java.awt.Image;

/**
 * AWT
 */
public class c_imageicon extends c_component implements i_imageicon
  {

  public c_imageicon(i_container pparent,c_lwhelper.c_image img,Object cmpp)
    {
    super(pparent, img, cmpp);
    }

  /**
   * A null name gives a null image without a load attempt, so set_image with a null name passes
   * null to the peer.
   */
  private Image get_image(String resname)
    {
    return resname != null?get_toolkit().load_image(resname):null;
    } // get_image

  @Override
public void set_image(String resname)
    {
    ((c_lwhelper.c_image)ds_cmppeer).set_image(get_image(resname));
    }
  
  @Override
public void set_image(Image img)
    {
    ((c_lwhelper.c_image)ds_cmppeer).set_image(img);
    }
  
  } // c_imageicon
