// Stand-in for hob.tools.BMPReader (outside code that can't be had here): reads a Windows BMP
// with javax.imageio.
package hob.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class BMPReader
{
  public static ImageProducer getBMPImage(InputStream dsp_in) throws IOException
  {
    return getBMPImage(dsp_in, new boolean[1]);
  }

  /** has_alpha[0] is set when the bitmap carries its own alpha. */
  public static ImageProducer getBMPImage(InputStream dsp_in, boolean[] bop_has_alpha) throws IOException
  {
    BufferedImage dsl_img = ImageIO.read(dsp_in);
    if (dsl_img == null)
      throw new IOException("not a BMP image");
    bop_has_alpha[0] = dsl_img.getColorModel().hasAlpha();
    return dsl_img.getSource();
  }
}
