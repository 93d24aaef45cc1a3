// Stand-in for hob.tools.TransparentFilter (outside code that can't be had here): makes a pixel
// transparent where the mask image has the given colour.
package hob.tools;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

public class TransparentFilter extends RGBImageFilter
{
  private final int[] imrc_mask;
  private final int imc_width;
  private final int imc_rgb;

  public TransparentFilter(Image dsp_mask, Color dsp_color)
  {
    PixelGrabber dsl_pg = new PixelGrabber(dsp_mask, 0, 0, -1, -1, true);
    try
    {
      dsl_pg.grabPixels();
    }
    catch (InterruptedException dsl_ex)
    {
      Thread.currentThread().interrupt();
    }
    imrc_mask = (int[]) dsl_pg.getPixels();
    imc_width = dsl_pg.getWidth();
    imc_rgb = dsp_color.getRGB() & 0xffffff;
  }

  @Override
  public int filterRGB(int imp_x, int imp_y, int imp_rgb)
  {
    int iml_idx = imp_y * imc_width + imp_x;
    if (imrc_mask != null && imp_x < imc_width && iml_idx < imrc_mask.length
        && (imrc_mask[iml_idx] & 0xffffff) == imc_rgb)
      return imp_rgb & 0xffffff;
    return imp_rgb;
  }
}
