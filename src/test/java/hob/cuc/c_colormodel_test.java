/*
 * Checks conversion from 24-bit to 16-bit RGB colour models, the I420 YUV to RGB routine, and the
 * screen collapser that closes horizontal gaps between monitor rectangles. Each test builds its
 * input inline and checks exact values or channel ranges.
 */
package hob.cuc;

import static org.junit.Assert.*;

import org.junit.Test;

/** Colour conversions, YUV to RGB and the screen collapser. */
public class c_colormodel_test
{
  @Test
  public void m_rgb24_to_rgb565()
  {
    c_colormodel ds_src = new c_colormodel(24, 0xff0000, 0xff00, 0xff, 0, 0);
    c_colormodel ds_dst = new c_colormodel(16, 0xf800, 0x7e0, 0x1f, 0, 0);
    c_colormodel.c_converter ds_cvr = ds_dst.get_converter_by_source(ds_src);
    assertTrue(ds_cvr.needs_conversion());
    // Full red 0xff0000 keeps its top five bits and lands at 0xf800; the mask drops anything the
    // converter sets above 16 bits.
    assertEquals(0xf800, ds_cvr.convert(0xff0000) & 0xffff);
    assertEquals(0x07e0, ds_cvr.convert(0x00ff00) & 0xffff);
    // three bytes a pixel, low byte first
    byte[] byr = { (byte) 0xff, 0, 0, 0, 0, (byte) 0xff };
    int[] imr = new int[2];
    // Bytes ff,00,00 read low first give 0x0000ff, pure blue, so 0x001f; bytes 00,00,ff give
    // 0xff0000, so 0xf800.
    ds_cvr.convert3(byr, 0, 6, imr, 0);
    assertEquals(0x001f, imr[0]);
    assertEquals(0xf800, imr[1]);
    assertTrue(new c_colormodel(24, 0xff0000, 0xff00, 0xff, 0, 0).m_equals(ds_src));
    // unpacking alone keeps the pixel as it is
    ds_src.get_converter_by_source(ds_src).convert3(byr, 0, 6, imr, 0);
    assertArrayEquals(new int[] { 0xff, 0xff0000 }, imr);
  }

  @Test
  public void m_yuv_red_and_grey()
  {
    // 2x2 I420 image: Y plane, then one U and one V sample; BT.601 red, then mid grey
    byte[] byr = { 81, 81, 81, 81, 90, (byte) 240 };
    int[] imr = new int[4];
    c_videoconvert.yuv_i420_to_rgb(0, 0, 2, byr, 0, imr, 0, 2, 2, 2, 2, 1, 1, 0, 4, 5, 2);
    for (int im_px : imr)
    {
      // Ranges instead of exact values leave room for rounding in the YUV formula.
      assertTrue(Integer.toHexString(im_px), ((im_px >> 16) & 0xff) > 200);
      assertTrue(Integer.toHexString(im_px), ((im_px >> 8) & 0xff) < 20);
      assertTrue(Integer.toHexString(im_px), (im_px & 0xff) < 20);
    }
    byr = new byte[] { (byte) 144, (byte) 144, (byte) 144, (byte) 144, (byte) 128, (byte) 128 };
    c_videoconvert.yuv_i420_to_rgb(0, 0, 2, byr, 0, imr, 0, 2, 2, 2, 2, 1, 1, 0, 4, 5, 2);
    assertEquals(0xff808080, imr[3]);
  }

  @Test
  public void m_screen_collapser()
  {
    c_rectangle[] ds_src = { new c_rectangle(0, 0, 100, 100), new c_rectangle(150, 0, 100, 100) };
    c_rectangle[] ds_dst = new c_rectangle[3];
    // The first screen ends at 100 and the second starts at 150, a 50 pixel gap; collapsing moves
    // the second to x 100 in ds_dst and leaves ds_src unchanged.
    c_screen_collapser.m_collapse_screens(ds_src, 2, ds_dst);
    assertEquals(0, ds_dst[0].x);
    assertEquals(100, ds_dst[1].x);
    assertEquals(150, ds_src[1].x);
    assertTrue(c_screen_collapser.m_validate_monitor_layout(new c_rectangle[] { ds_dst[0], ds_dst[1] }));
    assertFalse(c_screen_collapser.m_validate_monitor_layout(ds_src));
    // A count of 3 exceeds the two source rectangles, so the call throws.
    try { c_screen_collapser.m_collapse_screens(ds_src, 3, ds_dst); fail(); } catch (IllegalArgumentException e) { }
  }
}
