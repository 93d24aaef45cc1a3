package hob.awt;

import java.awt.Image;

/**
 * an icon or image in a certain size
 */
public interface i_imageicon extends i_component
{
	// set the image icon to an image, the icon is the image clipped to the size of the icon
	public void set_image(String ts_name);
	// set the image icon to an image, the icon is the image clipped to the size of the icon
	public void set_image(java.awt.Image ds_image);
}
