/*
 * Renders a printer page into an off-screen RGB BufferedImage, then hands that image to
 * m_graphics_draw_image in horizontal strips when the page is ejected. Bitmap data (soft font
 * glyphs, raster lines, pattern-filled rectangles) is written with setRGB, while resident text,
 * strokes and filled paths go through the image's Graphics2D with hatch, shade or pattern paints.
 * m_start_page must run before any drawing because it allocates the image and its Graphics2D. The
 * image is reused across pages of the same size, cleared to white, and given the clip last stored
 * by m_set_clip. Path calls build ds_path, which m_path_draw strokes with the stroke from
 * m_set_stroke and which m_path_fill fills. When free heap looks too small and a cache directory
 * is set, the image's pixels are kept in a temporary file.
 */
package hob.print.impl.awt;

import hob.cuc.awt.c_filemapped_bufimage;
import hob.cuc.c_errorcode_exception;
import hob.cuc.c_system;
import hob.print.impl.c_easyprint;
import hob.print.impl.c_easyprint_mpe;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 *
 * <p>
 * <b>BufferedImage:</b><br>
 * It implements all the graphic by using a BufferedImage. If there is not enough memory and a
 * cache directory is given, the BufferedImage is backed by a file in that directory.
 * </p>
 */
@SuppressWarnings("serial")
public class c_easyprint_j2v2 extends ca_easyprint_awt {

  /**
   * Stays -1 until initColorMode is called with true, which sets it to 4.
   */
  protected int img_buf_colormode = -1;
  /**
   * May be null: then every page image lives on the heap, and ejectpage never uses its strip-copy
   * path.
   */
  private final File dsc_offscreen_cache_dir;
  /** Font metric of ds_font_charimg */
  protected FontMetrics ds_fm;
  /** rectangle big enough for character */
  protected Rectangle ds_rectchar = null;
  /** image for one character */
  protected Image ds_charimg = null;
  /** graphics for char image */
  protected Graphics ds_gcharimg = null;
  /** for BufferedImage */
  private int im_offscreen_bi_size_x;
  /**
   * Size of the current page image, compared by m_init_offscreen_image to decide whether the image
   * can be reused.
   */
  private int im_offscreen_bi_size_y;
  /**
   * Page image that all drawing writes into. It is null before the first page and after m_close.
   */
  private BufferedImage dsc_offscreen_bi = null;
  private WritableRaster dsc_offscreen_wr = null;
  private Graphics2D dsc_offscreen_g2d;
  /**
   * Path under construction for m_path_draw and m_path_fill. m_path_create and m_path_reset
   * replace it.
   */
  private GeneralPath ds_path = null;
  /**
   * Inclusive clip corners from the last m_set_clip call, reapplied after each page clear.
   */
  private int im_clip_x1;
  private int im_clip_y1;
  private int im_clip_x2;
  private int im_clip_y2;
  /**
   * Seven 16 x 16 shade patterns, one per level of m_shade_level. Bit w of row h is pixel column w
   * (bit 0 is leftmost), as read through chr_16_bit_mask.
   */
  private static final char[][] chrr_shades = {
      {0x5555, 0xAAAA, 0x5555, 0xAAAA, 0x5555, 0xAAAA, 0x5555, 0xAAAA,
          0x5555, 0xAAAA, 0x5555, 0xAAAA, 0x5555, 0xAAAA, 0x5555, 0xAAAA,},
      {0x0000, 0x8888, 0x0000, 0xCCCC, 0x0000, 0x8888, 0x0000, 0xCCCC,
          0x0000, 0x8888, 0x0000, 0xCCCC, 0x0000, 0x8888, 0x0000, 0xCCCC,},
      {0x8888, 0x0000, 0x2222, 0x0000, 0x8888, 0x0000, 0x2222, 0x0000,
          0x8888, 0x0000, 0x2222, 0x0000, 0x8888, 0x0000, 0x2222, 0x0000,},
      {0x0000, 0x0000, 0x8888, 0x4444, 0x0000, 0x0000, 0x2222, 0x1111,
          0x0000, 0x0000, 0x8888, 0x4444, 0x0000, 0x0000, 0x2222, 0x1111,},
      {0x0000, 0x2222, 0x0000, 0x8888, 0x0000, 0x2222, 0x0000, 0x8888,
          0x0000, 0x2222, 0x0000, 0x8888, 0x0000, 0x2222, 0x0000, 0x8888,},
      {0x0000, 0xAAAA, 0x0000, 0xEEEE, 0x0000, 0xAAAA, 0x0000, 0xEEEE,
          0x0000, 0xAAAA, 0x0000, 0xEEEE, 0x0000, 0xAAAA, 0x0000, 0xEEEE,},
      {0xEEEE, 0xFFFF, 0xBBBB, 0xFFFF, 0xEEEE, 0xFFFF, 0xBBBB, 0xFFFF,
          0xEEEE, 0xFFFF, 0xBBBB, 0xFFFF, 0xEEEE, 0xFFFF, 0xBBBB, 0xFFFF,}
  };
  /**
   * Nine 16 x 16 patterns for fill type 21, chosen by im_gl2_ft21_type 1 to 9 minus one, read with
   * the same bit order as chrr_shades.
   */
  private static final char[][] chrr_pcl_patterns = {
      {0x0000, 0x0000, 0x00FF, 0x00FF, 0x0000, 0x0000, 0xFF00, 0xFF00,
          0x0000, 0x0000, 0x00FF, 0x00FF, 0x0000, 0x0000, 0xFF00, 0xFF00,},
      {0x00FF, 0x00FF, 0xFF00, 0xFF00, 0x00FF, 0x00FF, 0xFF00, 0xFF00,
          0x00FF, 0x00FF, 0xFF00, 0xFF00, 0x00FF, 0x00FF, 0xFF00, 0xFF00,},
      {0x0000, 0x0000, 0xFF00, 0xFF00, 0x0000, 0x0000, 0xFF00, 0xFF00,
          0x0000, 0x0000, 0xFF00, 0xFF00, 0x0000, 0x0000, 0xFF00, 0xFF00,},
      {0x8040, 0x2010, 0x0804, 0x0102, 0x0408, 0x1020, 0x4080, 0x8001,
          0x8040, 0x2010, 0x0804, 0x0102, 0x0408, 0x1020, 0x4080, 0x8001,},
      {0x0282, 0x4444, 0x0002, 0x0800, 0x2820, 0x4444, 0x0200, 0x0008,
          0x0282, 0x4444, 0x0002, 0x0800, 0x2820, 0x4444, 0x0200, 0x0008,},
      {0x0001, 0x0004, 0x0008, 0x0010, 0x0020, 0x0100, 0x0800, 0x4000,
          0x0001, 0x0004, 0x0008, 0x0010, 0x0020, 0x0100, 0x0800, 0x4000,},
      {0x1002, 0x2001, 0x4040, 0x0200, 0x0000, 0x1000, 0x2001, 0x4010,
          0x1002, 0x2001, 0x4040, 0x0200, 0x0000, 0x1000, 0x2001, 0x4010,},
      {0x0084, 0x4080, 0x0000, 0x2010, 0x0008, 0x1000, 0x0102, 0x0204,
          0x0084, 0x4080, 0x0000, 0x2010, 0x0008, 0x1000, 0x0102, 0x0204,},
      {0x1008, 0x0000, 0x0080, 0x0000, 0x0100, 0x0000, 0x0002, 0x0000,
          0x0408, 0x0000, 0x2000, 0x0000, 0x4000, 0x0000, 0x0010, 0x0000,},
  };
  /**
   * Masks a byte most significant bit first: index 0 is the leftmost of 8 pixels.
   */
  private static final byte[] byr_8_bit_mask = new byte[] {
      (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10,
      (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01
  };
  /**
   * Masks a 16-bit row least significant bit first: index w selects pixel column w.
   */
  private static final char[] chr_16_bit_mask = new char[] {
      0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080,
      0x0100, 0x0200, 0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000
  };

  /** Create this object */
  public c_easyprint_j2v2(File a_offscreen_cache_dir) {
    dsc_offscreen_cache_dir = a_offscreen_cache_dir;
    // Creates the path here so path calls work even before m_path_create is used.
    ds_path = new GeneralPath();
  }

  /** Init for the first page. */
  public int m_start_page() throws c_errorcode_exception {
    // The superclass runs first, and a non-zero result is returned without touching the image.
    int im_return = super.m_start_page();
    if (im_return != 0) {
      return im_return;
    }
    // --- init the first page ----
    m_init_offscreen_image(ds_dimPage.width, ds_dimPage.height);
    // Applies the current resident font to the new page's graphics, because a new Graphics2D
    // starts with a default font.
    dsc_offscreen_g2d.setFont(ds_font_charimg);
    return 0;
  }

  public int m_close() throws c_errorcode_exception {
    // Flushing releases the image's resources. Setting it to null makes the next
    // m_init_offscreen_image create a fresh image.
    if (dsc_offscreen_bi != null) {
      dsc_offscreen_bi.flush();
      dsc_offscreen_bi = null;
    }
    return super.m_close();
  }

  public boolean is_hpgl_supported() {
    return true;
  }

  /** Eject the page. */
  protected void ejectpage(int im_copies) throws c_errorcode_exception {
    // Sends the page in strips of about one million pixels. For orientation values 0 and 1 the
    // last pixel column is left out of every strip.
    int im_height;
    if (img_orientation == 0 || img_orientation == 1) {
      int im_bytes = dsc_offscreen_bi.getWidth() - 1;
      im_height = dsc_offscreen_bi.getHeight();
      // Rows per strip is ceil(1,000,000 / width). Example: width 4961 gives (1000000 + 4960) /
      // 4961 = 202 rows, about 1,002,122 pixels per strip.
      int im_todo = (1000000 + im_bytes - 1) / im_bytes;
      // On macOS with a cache directory, each strip is first copied into a reusable heap image of
      // type TYPE_INT_RGB, so the drawing call never gets a subimage of the file-backed raster.
      if (c_system.is_os_mac() && dsc_offscreen_cache_dir != null) {
        BufferedImage tmp = new BufferedImage(im_bytes, im_todo, BufferedImage.TYPE_INT_RGB);
        Graphics2D tmp_gr = tmp.createGraphics();
        for (int cc = 0; cc < im_height; cc += im_todo) {
          int im_lines = im_height - cc;
          if (im_lines > im_todo) {
            im_lines = im_todo;
          }
          // The last strip can be shorter than im_todo. Only im_lines rows are passed on, so rows
          // left from the previous strip in tmp are ignored.
          tmp_gr.drawImage(dsc_offscreen_bi.getSubimage(0, cc, im_bytes, im_lines), 0, 0, null);
          m_graphics_draw_image(tmp, 0, cc, im_bytes, im_lines, null);
        }
        tmp_gr.dispose();
      } else {
        // Otherwise each strip is a getSubimage view that shares the page image's data and is
        // handed on without copying.
        BufferedImage tmp = dsc_offscreen_bi;
        for (int cc = 0; cc < im_height; cc += im_todo) {
          int im_lines = im_height - cc;
          if (im_lines > im_todo) {
            im_lines = im_todo;
          }
          m_graphics_draw_image(tmp.getSubimage(0, cc, im_bytes, im_lines), 0, cc, im_bytes,
              im_lines, null);
        }
      }
    } else {
      // Other orientations send the full image width.
      int im_bytes = dsc_offscreen_bi.getWidth();
      im_height = dsc_offscreen_bi.getHeight();
      int im_todo = (1000000 + im_bytes - 1) / im_bytes;
      if (c_system.is_os_mac() && dsc_offscreen_cache_dir != null) {
        BufferedImage tmp = new BufferedImage(im_bytes, im_todo, BufferedImage.TYPE_INT_RGB);
        Graphics2D tmp_gr = tmp.createGraphics();
        for (int cc = 0; cc < im_height; cc += im_todo) {
          int im_lines = im_height - cc;
          if (im_lines > im_todo) {
            im_lines = im_todo;
          }
          tmp_gr.drawImage(dsc_offscreen_bi.getSubimage(0, cc, im_bytes, im_lines), 0, 0, null);
          m_graphics_draw_image(tmp, 0, cc, im_bytes, im_lines, null);
        }
        tmp_gr.dispose();
      } else {
        BufferedImage tmp = dsc_offscreen_bi;
        for (int cc = 0; cc < im_height; cc += im_todo) {
          int im_lines = im_height - cc;
          if (im_lines > im_todo) {
            im_lines = im_todo;
          }
          m_graphics_draw_image(tmp.getSubimage(0, cc, im_bytes, im_lines), 0, cc, im_bytes,
              im_lines, null);
        }
      }
    }

  }

  public void m_setcurrentcolor() throws c_errorcode_exception {
    // Before a page starts, the Graphics2D may not exist, so the colour is only applied once a
    // page is active.
    if (boc_page_started) {
      dsc_offscreen_g2d.setColor(new Color(img_currentcolor_rgb));
    }
  }

  public void initColorMode(boolean truecolor) {
    if (!truecolor)
      return;
    // Total bits are the sum of img_bits_2, img_bits_3 and img_bits_4, which become the red, green
    // and blue widths. If they sum to zero, img_bits_1 is used instead.
    int img_bits = 0;
    int _img_bits_1 = this.img_bits_2;
    int _img_bits_2 = this.img_bits_3;
    int _img_bits_3 = this.img_bits_4;
    img_bits = _img_bits_1 + _img_bits_2 + _img_bits_3;
    if (img_bits == 0)
      img_bits = img_bits_1;
    img_buf_colormode = 4;
    // Mask and white are all ones over the total width. Example: 8 + 8 + 8 = 24 bits gives
    // 0xFFFFFF.
    img_buf_color_mask = (1 << img_bits) - 1;
    img_buf_color_white = img_buf_color_mask;
    img_buf_bits_r = _img_bits_1;
    img_buf_bits_g = _img_bits_2;
    img_buf_bits_b = _img_bits_3;

  }

  public void m_drawsoftfontchar(byte[] a_data, int a_firstcol, int a_firstrow,
      int a_im_width_bit_char, int a_im_height_bits, int a_img_bytes_per_scanline,
      int a_step_x) {
    int im_pos_mask = 0; // current byte
    int x, y;
    // Each glyph row takes ceil(width / 8) bytes of a_data, most significant bit first. Example:
    // width 10 uses 2 bytes per row.
    int im_bytes = (a_im_width_bit_char + 7) / 8;
    int im_pos = 0;

    // --- print all rows ---
    y = a_firstrow;
    int mdc_currentcolor = img_currentcolor_rgb;
    // x moves 8 pixels for every byte, so set padding bits past the glyph width are also painted.
    for (int row = 0; row < a_im_height_bits; row++) {
      x = a_firstcol;
      for (int bpos = 0; bpos < im_bytes; bpos++) {
        im_pos_mask = a_data[im_pos++];
        for (int col = 0; col < 8; col++) {
          // Pixels off the page are skipped. Because setRGB writes straight to the image, the
          // Graphics2D clip does not apply here.
          if ((im_pos_mask & byr_8_bit_mask[col]) != 0 && x >= 0 && x < ds_dimPage.width && y >= 0
              && y < ds_dimPage.height) { // --- if bit set and on the page then print pixel ---
            dsc_offscreen_bi.setRGB(x, y, mdc_currentcolor);
          }
          x += 1;
        }
      } // for bpos
      y += 1;
    } // for row
  }

  /** Draws one resident character and returns the drawn width in advance. */
  public int m_drawresidentchar(String a_sbchar, int a_x, int a_y) throws c_errorcode_exception {
    // Only the start point is tested against the imageable rectangle. A string that starts inside
    // may still run past its edge.
    if (ds_rect_imageable.contains(a_x, a_y) == false) { // not within clipping area
      return 0;
    }

    dsc_offscreen_g2d.drawString(a_sbchar, a_x, a_y);
    // ds_fm is set by m_updateresidentfont, which must have run before the first resident
    // character is drawn.
    return ds_fm.stringWidth(a_sbchar);
  }

  /** Print one line of a 1 bit picture. Set bits are drawn black. */
  public void m_printpicline(byte[] a_data, int a_x, int a_y, int a_bytes, int a_currenty,
      boolean ab_transparent) {
    int im_pos = 0; // current byte
    int im_todo, im_logy, im_xlog, cc; // used for PCL5 scaling

    // Each source pixel becomes an ix by iy block. Example: 600 dpi device resolution with a 300
    // dpi maximum gives 2 x 2 blocks.
    int ix = img_resolution_x / img_max_xdpi; // calculate really number of pixel
    int iy = img_resolution_y / img_max_ydpi; // for the log resolution

    boolean bo_draw = true; // false if not in print area.

    // --- optimize white around ---
    int im_start = 0; // offset in array
    int im_end = a_data.length; // offset in array

    // Leading zero bytes are skipped, and an all-zero line returns at once because nothing would
    // be drawn.
    while (im_start < a_data.length && a_data[im_start] == 0) {
      im_start++;
    }
    if (im_start == a_data.length) {
      return;
    }
    // Trailing zero bytes are trimmed. Since a non-zero byte exists at im_start or later, im_end
    // cannot pass below it.
    while (--im_end > 0 && a_data[im_end] == 0) {
    }
    if (im_end < im_start) {
      return;
    }
    // Byte offsets become bit offsets. Example: data {0, 0, 0x80, 0x01, 0} gives start bit 16 and
    // end bit 32 (exclusive).
    im_start = im_start << 3;
    im_end = (im_end + 1) << 3;

    // ---- landscape (x = y)? ----
    if (ab_transparent) {
      // When ab_transparent is set, the line is laid down as a column: x moves left by ix for each
      // line number and the bits run downward from a_y. a_bytes is used as a pixel count, since it
      // is compared with bit offsets.
      im_xlog = a_x - a_currenty * ix;
      im_todo = a_bytes;
      cc = im_start;
      im_logy = a_y + cc * iy;
      im_todo -= cc;
      if (im_todo + cc > im_end) {
        im_todo = im_end - cc;
      }

      // --- next pixel vertical means under horizontal ---
      // --- does print area continue? ---
      if (im_logy < 0) {
        // A start above the page drops the bits that fall outside. Example: iy = 2 and im_logy =
        // -6 skip 3 bits, and drawing starts at row 0.
        cc -= im_logy / iy;
        im_todo += im_logy / iy;
        im_logy = 0;
      }
      // If the column is off the page nothing is drawn. Otherwise the count is cut so the last
      // block ends inside the page height.
      if (im_logy >= ds_dimPage.height || im_xlog < 0 || im_xlog >= ds_dimPage.width) {
        bo_draw = false;
      } else if (im_logy + im_todo * iy >= ds_dimPage.height) {
        im_todo = (ds_dimPage.height - im_logy) / iy; // right
      }
    } else { // portrait
      // Portrait: the line is a row at a_y + a_currenty * iy, and the bits run right from a_x,
      // scaled by ix.
      im_logy = a_y + a_currenty * iy;
      cc = im_start;
      im_xlog = a_x + cc * ix;
      im_todo = a_bytes - cc;
      if (im_todo + cc > im_end) {
        im_todo = im_end - cc;
      }

      // --- Does the area continue right and down? ---
      if (im_xlog < 0) {
        // A start left of the page drops bits just as in the column case. Example: ix = 2 and
        // im_xlog = -4 skip 2 bits.
        cc -= im_xlog / ix;
        im_todo += im_xlog / ix;
        im_xlog = 0;
      }
      if (im_xlog >= ds_dimPage.width || im_logy < 0 || im_logy >= ds_dimPage.height) {
        bo_draw = false;
      } else if (im_xlog + im_todo * ix >= ds_dimPage.width) {
        im_todo = (ds_dimPage.width - im_xlog) / ix;
      }
    }

    if (bo_draw != false) { // Print area continue?

      byte[] intmask = c_easyprint_j2v2.byr_8_bit_mask;
      BufferedImage bi_array = dsc_offscreen_bi;
      // cc is now the first visible bit. Its byte is cc >> 3 and its position within that byte is
      // cc & 7.
      int im_bpos = cc & 7;
      // --- print one picture line ---
      if (ab_transparent) { // landscape == colposition
        im_pos = cc >> 3;
        int row = im_xlog;
        int logy = im_logy;
        while (im_todo-- > 0) {
          if ((a_data[im_pos] & intmask[im_bpos]) != 0) { // --- if bit set then print pixel ---
            for (int d = logy; d < logy + iy; d++) {
              for (int e = row; e < row + ix; e++) {
                // Set bits paint black (0). Clear bits leave whatever is already in the image.
                bi_array.setRGB(e, d, 0);
              }
            }
          }
          // --- next pixel is below the print position ---
          logy += iy;
          im_bpos++;
          // --- next byte ---
          if (im_bpos == 8) {
            im_bpos = 0;
            im_pos++;
          }
        }
      } else { // portrait
        im_pos = cc >> 3;
        int log = im_xlog;
        int logy = im_logy;
        while (im_todo-- > 0) {
          if ((a_data[im_pos] & intmask[im_bpos]) != 0) { // --- if bit set then print pixel ---
            for (int d = logy; d < logy + iy; d++) {
              for (int e = log; e < log + ix; e++) {
                bi_array.setRGB(e, d, 0);
              }
            }
          }
          // --- next horizontal pixel means right from print position ---
          log += ix;
          im_bpos++;
          // --- next byte ---
          if (im_bpos == 8) {
            im_bpos = 0;
            im_pos++;
          }
        }
      } // if landscape
    }
  }

  /**
   * Print one picture line of RGB values. White pixels (0xffffff) are not drawn.
   */
  public void m_printpicline(int[] a_data, int a_x, int a_y, int a_bytes, int a_currenty,
      boolean ab_transparent) throws Exception {
    int im_color;
    int im_todo, im_logx, im_log, cc;
    int iy, ix;
    // get scaling factor
    ix = img_resolution_x / img_max_xdpi; // calculate really number of pixel
    iy = img_resolution_y / img_max_ydpi;

    // --- optimize white around ---
    int im_start = 0; // offset in array
    int im_end = a_data.length; // offset in array
    // With pixel encoding 0 or 1 the data is already RGB, and white is 0xffffff.
    if (dsg_parent.img_pixelencoding <= 1) { // --- white is 0xffffff
      while (im_start < a_data.length && a_data[im_start] == 0xffffff) {
        im_start++;
      }
      if (im_start == a_data.length) {
        return;
      }
      while (--im_end > 0 && a_data[im_end] == 0xffffff) {
      }
      if (im_end < im_start) {
        return;
      }
    } else { // --- white is img_color_white within img_color_mask ---
      // Other encodings compare only the bits inside img_color_mask with img_color_white, so white
      // is found before any conversion.
      int im_color_mask = img_color_mask;
      int im_white = img_color_white;
      while (im_start < a_data.length && (a_data[im_start] & im_color_mask) == im_white) {
        im_start++;
      }
      if (im_start == a_data.length) {
        return;
      }
      while (--im_end > 0 && (a_data[im_end] & im_color_mask) == im_white) {
      }
      if (im_end < im_start) {
        return;
      }
    }
    // im_end becomes exclusive, so im_end - cc counts the values still to draw.
    im_end += 1;
    int im_todox;
    // ---- landscape (x = y)? ----
    if (ab_transparent) {
      // scaling add start of new line plus index
      im_logx = a_x - a_currenty * ix;
      // Column layout as in the 1-bit variant: x moves left per line number and the values run
      // downward.
      cc = im_start;
      im_log = a_y + cc * iy;
      im_todo = a_bytes - cc;
      if (im_todo + cc > im_end) {
        im_todo = im_end - cc;
      }
      // --- next pixel vertical means under horizontal ---
      // --- does print area continue? ---
      if (im_log < 0) {
        // Values above the page are skipped. Example: iy = 3 and im_log = -9 drop 3 values.
        cc -= im_log / iy;
        im_todo += im_log / iy;
        im_log = 0;
      }
      if (im_log >= ds_dimPage.height || im_logx < 0 || im_logx >= ds_dimPage.width) {
        return; // not within print area
      } else if (im_log + im_todo * iy >= ds_dimPage.height) {
        im_todo = (ds_dimPage.height - im_log) / iy; // right
      }
      im_todox = im_todo;
    } else {
      im_log = a_y + a_currenty * iy;
      cc = im_start;
      im_logx = a_x + cc * ix;
      im_todo = a_bytes - cc;
      if (im_todo + cc > im_end) {
        im_todo = im_end - cc;
      }
      // --- Does the area continue right and down? ---
      if (im_logx < 0) {
        cc -= im_logx / ix;
        im_todo += im_logx / ix;
        im_logx = 0;
      }
      if (im_logx >= ds_dimPage.width || im_log < 0 || im_log >= ds_dimPage.height) {
        return;
      } else if (im_logx + im_todo * ix >= ds_dimPage.width) {
        im_todo = (ds_dimPage.width - im_logx) / ix;
      }
      im_todox = im_todo;
    }

    int im_pos = cc; // current position in color data
    // Only the visible span from cc is converted to RGB, and it is converted in place, so the
    // caller's array is changed.
    if (dsg_parent.img_pixelencoding > 1) { // have to be converted
      m_convert2rgb_v2(a_data, cc, im_todox);
    }
    // --- print one picture line ---
    BufferedImage bi_array = dsc_offscreen_bi;
    if (ab_transparent) {
      int logy = im_log;
      while (im_todox-- > 0) {
        im_color = a_data[im_pos++];
        // After conversion every value is RGB, so white is skipped by the plain 0xffffff test in
        // both layouts.
        if (im_color != 0xffffff) {
          for (int d = logy; d < logy + iy; d++) {
            for (int e = im_logx; e < im_logx + ix; e++) {
              bi_array.setRGB(e, d, im_color);
            }
          }
        }
        logy += iy;
      }
    } else { // portrait
      int log = im_logx;
      while (im_todox-- > 0) {
        im_color = a_data[im_pos++];
        if (im_color != 0xffffff) {
          for (int d = im_log; d < im_log + iy; d++) {
            for (int e = log; e < log + ix; e++) {
              bi_array.setRGB(e, d, im_color);
            }
          }
        }
        log += ix;
      }
    } // if landscape
  }

  /** Fill a rectangle with a buffer pattern. <br> */
  public void m_fillrect(int a_fillpw, int a_planarcolor, int a_x, int a_y, int a_height,
      int a_width, int a_pw_width, int a_pw_height) throws c_errorcode_exception {

    // a_fillpw selects the fill kind: 0 solid black, 1 white, 2 shading by percent in
    // a_planarcolor, 3 a built-in pattern chosen by a_planarcolor. Any other value returns without
    // drawing.
    byte[] aby_pattern = null; // byte array with pattern
    int im_pat_height = 0; // + 1 to the next line
    int im_pat_width = 0; // + 1 to the next bit
    int im_pat_bytes = 0; // + 1 to the next line
    int im_pat_offset = 0; // index in array
    boolean bo_transparent = false;

    // An empty rectangle draws nothing.
    if (a_height == 0 || a_width == 0) {
      return;
    }

    switch (a_fillpw) {
      case 0: // --- solid black ---
        im_pat_width = 8;
        im_pat_height = 1;
        im_pat_bytes = 1;
        aby_pattern = new byte[1];
        aby_pattern[0] = -1; // all blacks
        break;
      case 1: // --- solid white ---
        im_pat_width = 1;
        im_pat_height = 1;
        im_pat_bytes = 1;
        aby_pattern = new byte[1];
        aby_pattern[0] = 0; // all white
        bo_transparent = true;
        break;
      case 2: // --- shading ---
        // Shading 0 and 100 fall back to the white and black one-byte patterns. Every other
        // percent uses the 16 x 16 shade from m_shade_pattern.
        if (a_planarcolor == 0) {
          im_pat_width = 1;
          im_pat_height = 1;
          im_pat_bytes = 1;
          aby_pattern = new byte[1];
          aby_pattern[0] = 0; // all white
          bo_transparent = true;
        } else if (a_planarcolor == 100) {
          im_pat_width = 8;
          im_pat_height = 1;
          im_pat_bytes = 1;
          aby_pattern = new byte[1];
          aby_pattern[0] = -1; // all black
        } else {
          im_pat_width = 16;
          im_pat_height = 16;
          im_pat_bytes = 2;
          aby_pattern = m_shade_pattern(a_planarcolor); // 16 lines with 2 bytes
        }
        break;
      case 3: // --- fill pattern ---
        im_pat_width = 16;
        im_pat_height = 16;
        im_pat_bytes = 2; // 16 lines with 2 bytes
        aby_pattern = new byte[32]; // 16 lines with 2 bytes
        int im_pattern_x;
        // With a 16-pixel width this is 16 >>> 3 = 2, the bytes per pattern row.
        if (im_pat_width >>> 3 > 0) {
          im_pattern_x = im_pat_width >>> 3;
        } else {
          im_pattern_x = 1;
        }
        switch (a_planarcolor) { // a_planarcolor carries here the pattern flag
          case 3: // --- diagonal ---
            // Row r sets bit r & 7 of byte r * 2 + 1 - (r >> 3), counted from the low bit.
            // Example: row 0 sets 0x01 of byte 1 (column 15), and row 15 sets 0x80 of byte 30
            // (column 0), giving a diagonal.
            im_pat_offset = im_pat_height;
            while (--im_pat_offset >= 0) {
              aby_pattern[im_pat_offset * im_pat_bytes + im_pat_bytes - 1 - (im_pat_offset >> 3)] |=
                  (1 << (im_pat_offset & 0x7));
            }
            break;
          case 1:
            // Sets bytes 0 to 3, so the first two pattern rows are solid: a horizontal bar 2
            // pixels thick in every 16 rows.
            im_pat_offset = im_pat_bytes * im_pattern_x;
            while (--im_pat_offset >= 0) {
              aby_pattern[im_pat_offset] = -1; // all pattern bits are blacks
            }
            break;
          case 2:
            im_pat_offset = (im_pat_height - 1) * im_pat_bytes;
            while (im_pat_offset >= 0) {
              // 0xff << (~2 & 7) = 0xff << 5, which is 0xE0 as a byte, so each row gets its three
              // leftmost pixels: a vertical bar 3 pixels wide.
              aby_pattern[im_pat_offset] = (byte) (0xff << (~im_pattern_x & 0x7));
              if (im_pattern_x > 8)
                aby_pattern[im_pat_offset + 1] = (byte) (0xff << (~im_pattern_x & 0x7));
              im_pat_offset -= im_pat_bytes;
            }
            break;
          case 4: // --- diagonal, other direction ---
            // Row r sets bit 0x80 >>> (r & 7) of byte r * 2 + (r >> 3), so row 0 is column 0 and
            // row 15 is column 15: the mirror of case 3.
            im_pat_offset = im_pat_height;
            while (--im_pat_offset >= 0) {
              aby_pattern[im_pat_offset * im_pat_bytes + (im_pat_offset >> 3)] |=
                  (0x80 >>> (im_pat_offset & 0x7));
            }
            break;
          case 5: // --- patterns 1 and 2 combined ---
            // Both bars of cases 1 and 2 together, forming a grid.
            im_pat_offset = im_pat_bytes * im_pattern_x;
            while (--im_pat_offset >= 0) {
              aby_pattern[im_pat_offset] = -1; // all blacks
            }
            im_pat_offset = (im_pat_height - 1) * im_pat_bytes;
            while (im_pat_offset >= 0) {
              aby_pattern[im_pat_offset] |= (byte) (0xff << (~im_pattern_x & 0x7));
              if (im_pattern_x > 8)
                aby_pattern[im_pat_offset + 1] |= (byte) (0xff << (~im_pattern_x & 0x7));
              im_pat_offset -= im_pat_bytes;
            }
            break;
          // Both diagonals of cases 3 and 4, forming a cross.
          case 6: // --- both diagonals ---
            im_pat_offset = im_pat_height;
            while (--im_pat_offset >= 0) {
              aby_pattern[im_pat_offset * im_pat_bytes + im_pat_bytes - 1 - (im_pat_offset >> 3)] |=
                  (1 << (im_pat_offset & 0x7));
              aby_pattern[im_pat_offset * im_pat_bytes + (im_pat_offset >> 3)] |=
                  (0x80 >>> (im_pat_offset & 0x7));
            }
            break;
        } // case shading
        break;
      default: // --- not supported ---
        return;
    } // case fill type
    // Any pattern value not listed leaves the 32 bytes zero, so only its zero-bit handling
    // applies. The first two coordinate arguments go to parameters named a_y and a_x in that
    // order.
    m_fillrect(aby_pattern, im_pat_width, im_pat_height, a_x, a_y, a_height, a_width, a_pw_width,
        a_pw_height, bo_transparent);
    // optimize the RGB raster fill
    if (im_pat_height == 1 && im_pat_width <= 8) {
      // For the single-byte patterns, an all-white transparent pattern or an all-black pattern
      // also passes the rectangle to m_graphics_clear_rect or m_graphics_fill_rect.
      if (bo_transparent && aby_pattern[0] == 0) {
        m_graphics_clear_rect(a_y, a_x, a_width, a_height);
      } else if (aby_pattern[0] == -1) {
        m_graphics_fill_rect(a_y, a_x, a_width, a_height);
      }
    }

  }

  /**
   * Special handling of fill rectangle in PCL5. Fills pattern horizontal. After that continue
   * vertical with the next line. If the last line of the pattern array then go to the first line.
   */
  public void m_fillrect(byte[] a_data, int a_im_pat_width, int a_im_pat_height, int a_y, int a_x,
      int a_cy, int a_cx, int a_debug_pattern_flag, int a_arg1, boolean ab_transparent) {

    // Tiles a_data over the rectangle with setRGB. Pattern rows are a_im_pat_width bits wide,
    // padded to whole bytes, most significant bit first. The tiling is anchored at column
    // a_debug_pattern_flag and row a_arg1.
    int im_x; // maximum x coordinate
    int im_y; // maximum y coordinate
    int im_dx; // current x coordinate
    int im_dy; // maximum current coordinate
    int im_pat_bytes = (a_im_pat_width + 7) / 8; // + 1 to the next line
    int im_pat_offset; // index in array and pattern row in data array
    int im_pat_pos; // current bit pattern position
    int im_todo; // counter for clearing burst
    int im_buf_px_addr; // buffer addressing

    // --- fill rectangle to write lines ---
    im_x = Math.min(a_cx, ds_dimPage.width - a_x); // not behind print area
    // The fill is cut at the right and bottom page edges. A zero size in either direction returns.
    im_y = Math.min(a_cy, ds_dimPage.height - a_y); // not behind print area
    if (im_x == 0 || im_y == 0) {
      return; // -- nothing to fill ---
    }

    // Rows are filled from the bottom edge upward, one pattern row back for each image row.
    im_dy = a_y + im_y; // down y
    // Gives the pattern row for the bottom edge, kept in the range 0 to height - 1. Example: im_dy
    // = 3, a_arg1 = 10, height 16: -7 % 16 = -7, corrected to 9.
    im_pat_offset = ((im_dy - a_arg1) % a_im_pat_height);
    if (im_pat_offset < 0) {
      im_pat_offset += a_im_pat_height;
    }
    // first row address
    im_buf_px_addr = im_pat_offset * im_pat_bytes;
    // Read once, so the whole fill uses the colour current at the call.
    int im_currentcolor = img_currentcolor_rgb;
    while (--im_dy >= a_y) { // --- do all rows ---
      im_dx = a_x; // --- every row the same back to x start ---

      // pattern column of the row start
      im_pat_pos = (im_dx - a_debug_pattern_flag) % a_im_pat_width;
      // Pattern column at the row start, kept non-negative. Example: x = 5, origin 0, width 16
      // gives column 5, so the first run is 11 pixels and later runs are 16.
      if (im_pat_pos < 0) { // start column
        im_pat_pos += a_im_pat_width;
      }

      // loop over pattern
      while (im_dx < a_x + im_x) {
        // Calculate how much can be copied up to the right edge of the pattern.
        im_todo = Math.min(a_im_pat_width - im_pat_pos, a_x + im_x - im_dx);
        // Pattern bit (im_pat_pos + c) is found in byte (bit >> 3) of the current row and masked
        // most significant bit first.
        for (int c = 0; c < im_todo; c++) {
          if ((a_data[im_buf_px_addr + ((im_pat_pos + c) >> 3)] & byr_8_bit_mask[(im_pat_pos + c) & 7])
              == 0) {
            // check the white color
            if (ab_transparent) {
              // Clear bits write white only when ab_transparent is true. Otherwise they leave the
              // image unchanged.
              dsc_offscreen_bi.setRGB(im_dx + c, im_dy, 0xffffff);
            }
          } else { // draw the pixel in the current color
            dsc_offscreen_bi.setRGB(im_dx + c, im_dy, im_currentcolor);
          }
        }
        im_dx += im_todo; // set column and left limit
        im_pat_pos = 0; // next time from left pattern
      } // while columns

      // --- next line of pattern ---
      im_buf_px_addr -= im_pat_bytes; // byte addressing
      // Moving up past pattern row 0 wraps to the last pattern row, so the pattern repeats
      // vertically.
      if (im_buf_px_addr < 0) { // --- bottom edge of the pattern matrix reached ---
        im_buf_px_addr = (a_im_pat_height - 1) * im_pat_bytes;
      }
    } // while fill

  }

  /** Update the resident font and return the width of 'r'. */
  public int m_updateresidentfont(int a_fontnumber, int a_height, byte a_strichstaerke,
      byte ab_italic, boolean ab_proportional, int im_res_width) throws c_errorcode_exception {

    // Proportional fonts 0, 4, 6 and 52 map to SansSerif and every other proportional number to
    // Serif. Fixed-pitch fonts always use Monospaced.
    String s_fontname;
    if (ab_proportional) {
      switch (a_fontnumber) {
        case 0:
        case 4:
        case 6:
        case 52:
          s_fontname = "SansSerif";
          break;
        default:
          s_fontname = "Serif";
          break;
      }
    } else {
      s_fontname = "Monospaced";
    }

    int im_font = Font.PLAIN;
    // Stroke weight 3 or more gives bold, and ab_italic == 1 gives italic. Both can apply
    // together.
    if (a_strichstaerke >= 3) {
      im_font |= Font.BOLD;
    }
    if (ab_italic == 1) { // italic
      im_font |= Font.ITALIC;
    }

    // a_height in points is converted to device pixels, rounded up: (height * resolution + 71) /
    // 72. Example: 12 points at 300 dpi gives 3671 / 72 = 50.
    ds_font_charimg =
        new Font(s_fontname, im_font, ((a_height * im_res_width) + 71) / 72);
    if (ds_font_charimg == null) { // --- return default ---
      ds_font_charimg = new Font("Monospaced", Font.PLAIN, (10 * im_res_width + 71) / 72);
    }

    if (ds_font_charimg != null) {
      if (boc_page_started) {
        dsc_offscreen_g2d.setFont(ds_font_charimg);
      }

      // --- required when creating a character image ---
      Component tmp = get_component();

      // Font metrics come from the component's Graphics, so get_component() must return a
      // component whose getGraphics gives a non-null Graphics. The component's own font is
      // restored afterwards.
      Graphics g = tmp.getGraphics();
      Font f_dummy = g.getFont();
      g.setFont(ds_font_charimg);
      ds_fm = g.getFontMetrics(ds_font_charimg);

      // --- required when creating a character image ---
      ds_rectchar = new Rectangle(0, ds_fm.getMaxAscent() + 1, ds_fm.getMaxAdvance() + 1,
          ds_fm.getHeight() + 2);
      // The character image is one pixel wider than the widest advance and two pixels taller than
      // the line height. Its y is the maximum ascent plus one.
      ds_charimg = tmp.createImage(ds_rectchar.width, ds_rectchar.height);
      ds_gcharimg = ds_charimg.getGraphics();
      ds_gcharimg.setFont(ds_font_charimg); // for character image
      g.setFont(f_dummy);
    }
    // The returned width of 'r' comes from the new metrics, in device pixels.
    return ds_fm.charWidth('r');
  }

  /**
   * Factory the create a new buffered image. Based on the free memory it could create a buffer file
   * for this image to save memory for further objects.
   */
  private static BufferedImage m_create_buffered_image(int a_x, int a_y, File a_cachedir) {
    // Free heap is judged as maximum heap minus used heap, where used heap is total minus free.
    long total_memory = Runtime.getRuntime().totalMemory();
    long free_memory = Runtime.getRuntime().freeMemory();
    long max_memory = Runtime.getRuntime().maxMemory();
    long used_memory = total_memory - free_memory;
    // Estimate is 4 bytes per pixel times 1.5. Example: 4960 x 7016 gives 139,197,440 bytes, so
    // about 208.8 million with the factor.
    long estimated_size_2x = 4L * a_x * a_y;
    long estimated_size = (long) ((double) estimated_size_2x * 1.5);

    // A file-backed image is used only when the estimate plus 50 MB exceeds the free heap and a
    // cache directory is given.
    if ((estimated_size + 0x3200000) > (max_memory - used_memory)
        && a_cachedir != null) { // +50MB
      // 24-bit direct colour with 8-bit red, green and blue, one int per pixel, matching
      // TYPE_INT_RGB.
      ColorModel colorModel = new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
      SampleModel sampleModel = colorModel.createCompatibleSampleModel(a_x, a_y);

      try {
        // The pixel buffer of a_x * a_y ints lives in a new temporary file named with prefix
        // easyprint_ in the cache directory.
        File cachefile = File.createTempFile("easyprint_", "", a_cachedir);
        c_filemapped_bufimage.DataBufferSubClass dbsc =
            new c_filemapped_bufimage.DataBufferSubClass(a_x * a_y, cachefile, true);
        c_filemapped_bufimage.MyWritableRaster wr =
            new c_filemapped_bufimage.MyWritableRaster(sampleModel, dbsc, new Point(0, 0));
        return new c_filemapped_bufimage(colorModel, wr, true, null);
      } catch (IOException e) {
        System.err.println("could not create cache file " + e);
      }
    }
    // If file creation throws IOException, the message goes to standard error and a heap image is
    // returned instead.
    return new BufferedImage(a_x, a_y, BufferedImage.TYPE_INT_RGB);
  }

  /**
   * Creates a new off screen graphic. If it already exists and the size match it will keep it. If
   * it already exists and the size missmatch it fill create a new one.
   */
  public void m_init_offscreen_image(int a_x, int a_y) throws c_errorcode_exception {
    // A new image's graphics starts black, unless it replaces an image of another size, whose
    // drawing colour is carried over.
    Color mdc_color = Color.black;
    // An image of a different size is disposed and dropped. An image of the same size is kept and
    // only cleared.
    if (dsc_offscreen_bi != null
        && (im_offscreen_bi_size_x != a_x || im_offscreen_bi_size_y != a_y)) {
      mdc_color = dsc_offscreen_g2d.getColor();
      dsc_offscreen_g2d.dispose();
      dsc_offscreen_bi.flush();
      dsc_offscreen_bi = null;
    }

    // --- create buffer to draw lines ---
    if (dsc_offscreen_bi == null) {
      im_offscreen_bi_size_x = a_x;
      im_offscreen_bi_size_y = a_y;
      dsc_offscreen_bi = m_create_buffered_image(a_x, a_y, dsc_offscreen_cache_dir);
      dsc_offscreen_wr = dsc_offscreen_bi.getRaster();
      dsc_offscreen_g2d = dsc_offscreen_bi.createGraphics();
      dsc_offscreen_g2d.setColor(mdc_color);
    }

    // The clip is removed before clearing so the whole page becomes white, and the drawing colour
    // is kept.
    dsc_offscreen_g2d.setClip(null);
    Color mdc_oldcolor = dsc_offscreen_g2d.getColor();
    Color mdc_white = Color.white;
    dsc_offscreen_g2d.setColor(mdc_white);
    dsc_offscreen_g2d.fillRect(0, 0, im_offscreen_bi_size_x, im_offscreen_bi_size_y);
    dsc_offscreen_g2d.setColor(mdc_oldcolor);
    // Reapplies the last clip given to m_set_clip. Before any call, the stored corners are all 0.
    m_set_clip(im_clip_x1, im_clip_y1, im_clip_x2, im_clip_y2);
  }

  public void m_draw_pixel(int x, int y) throws c_errorcode_exception {
    // Draws one pixel in the current Graphics2D colour, subject to the clip.
    dsc_offscreen_g2d.fillRect(x, y, 1, 1);
  }

  public void m_set_color(int im_newcolor) throws c_errorcode_exception {
    Color mdc_newcolor = new Color(im_newcolor);
    dsc_offscreen_g2d.setColor(mdc_newcolor);
  }

  /** Creates a new path. */
  public void m_path_create(int im_winding_mode) {
    // Winding mode 0 is even-odd. Mode 1 and any other value are non-zero.
    ds_path = new GeneralPath();
    int im_mode;
    switch (im_winding_mode) {
      case 0:
        im_mode = GeneralPath.WIND_EVEN_ODD;
        break;
      case 1:
      default:
        im_mode = GeneralPath.WIND_NON_ZERO;
        break;
    }
    ds_path.setWindingRule(im_mode);
  }

  /** Reset path (drop old one). */
  public void m_path_reset() {
    // Keeps the default winding rule of a new GeneralPath rather than the one chosen in
    // m_path_create.
    ds_path = new GeneralPath();
  }

  /** All m_path_ functions have to called between m_path_reset and m_path_draw|m_path_fill. */
  public void m_path_move_to(int x, int y) {
    ds_path.moveTo(x, y);
  }

  /** All m_path_ functions have to called between m_path_reset and m_path_draw|m_path_fill. */
  public void m_path_line_to(int x, int y) {
    ds_path.lineTo(x, y);
  }

  /**
   * x1,y1, x2x2, x3,y3 all coordinates are absolute All m_path_ functions have to called between
   * m_path_reset and m_path_draw|m_path_fill.
   */
  public void m_path_bezier_to(int im_x1, int im_y1, int im_x2, int im_y2, int im_x3, int im_y3) {
    ds_path.curveTo(im_x1, im_y1, im_x2, im_y2, im_x3, im_y3);
  }

  /** Close the path (move to origin). */
  public void m_path_close() {
    // Adds a segment back to the last moveTo point.
    ds_path.closePath();
  }

  /** Draws lines of the path. */
  public void m_path_draw(c_easyprint_mpe amdc_mpe) throws c_errorcode_exception {
    // Uses the stroke last set by m_set_stroke and the current colour.
    dsc_offscreen_g2d.draw(ds_path);
  }

  /** Fill the path but not yet draw the lines of the path. */
  public void m_path_fill(c_easyprint_mpe a_mpe, int a_x, int a_y) {
    // The paint is saved here and restored at the end, so texture or white paints do not leak into
    // later drawing. The early return in fill type 22 happens before the paint is changed.
    Paint paint = dsc_offscreen_g2d.getPaint();
    float f_linepatlen, f_linepen_w, f_dashspace;
    int im_dash_space;
    boolean bo_flip;

    // The line pattern length is the tile size along the hatch lines, used to align the box so
    // dashes stay in step with the fill origin.
    f_linepatlen = dsg_parent.m_hpgl2_get_line_pattern_length();

    if (a_mpe.im_gl2_fill_type == 3
        || a_mpe.im_gl2_fill_type == 4) { // hatched / cross hatched fill
      // Hatch lines overshoot their end by half the pen width plus one, rounded, so line ends
      // reach the clip edge.
      f_linepen_w = dsg_parent.m_hpgl2_get_pen_width() / 2.0f;
      f_linepen_w++;
      im_dash_space = c_easyprint.m_round(f_linepen_w);

      // Spacing is in plotter units of 1/1016 inch, converted to pixels. Example: 254 units at 300
      // dpi gives 254 / 1016 * 300 = 75 pixels.
      f_dashspace = (float) ((a_mpe.fd_gl2_ft3_spacing / 1016.0)
          * a_mpe.im_pcl_resolution);
      // The box includes curve control points, so it can be larger than the shape. Clipping to the
      // path trims the excess.
      Rectangle rect = m_path_get_bounding_rectangle();
      int im_rl;
      int im_ll;
      int im_rr;
      int im_lr;
      bo_flip = false;

      // The clip becomes the path intersected with the bounds of the old clip. The old clip is
      // restored after the hatch lines.
      Rectangle oldrect = dsc_offscreen_g2d.getClip().getBounds();
      dsc_offscreen_g2d.setClip(ds_path);
      dsc_offscreen_g2d.clip(oldrect);

      if ((c_easyprint.m_fd_e(a_mpe.fd_gl2_ft3_angle, 0) != false) || // -- horizontal ----
          (c_easyprint.m_fd_e(a_mpe.fd_gl2_ft3_angle, 180) != false)) {
        if (a_mpe.fd_gl2_ft3_angle == 180) {
          bo_flip = true;
        }
        // The box is widened to whole tiles anchored at (a_x, a_y): pattern length across, twice
        // the spacing vertically.
        m_path_adjust_bounding_rectangle(rect, a_x, a_y, f_linepatlen, f_dashspace * 2);
        im_rl = rect.x;
        im_ll = rect.y;
        im_rr = rect.x + rect.width - 1;
        im_lr = rect.y + rect.height - 1;

        float f_y0 = im_lr;
        int y0 = im_lr;
        // Lines start at the bottom row and move up by the spacing. One extra line covers
        // rounding. Example: 150 rows at spacing 75 gives ceil(2) + 1 = 3 lines.
        int runde = (int) Math.ceil((double) (im_lr - im_ll) / f_dashspace) + 1;

        // Direction alternates from line to line, and 180 degrees swaps which lines go left to
        // right, so dashes start from the other end.
        for (int cn = 0; cn < runde; cn++) {
          if ((cn % 2 == 0) ^ bo_flip) { // links nach rechts
            dsc_offscreen_g2d.drawLine(im_rl, y0, im_rr + im_dash_space, y0);
          } else { // von rechts nach links
            dsc_offscreen_g2d.drawLine(im_rr, y0, im_rl - im_dash_space, y0);
          }
          f_y0 -= f_dashspace;
          y0 = c_easyprint.m_round(f_y0);
        }

      } else if ((c_easyprint.m_fd_e(a_mpe.fd_gl2_ft3_angle, 90) != false) // ---- vertical ----
          || (c_easyprint.m_fd_e(a_mpe.fd_gl2_ft3_angle, 270) != false)) {
        if (a_mpe.fd_gl2_ft3_angle == 270) {
          bo_flip = true;
        }
        // For vertical hatch the tile is twice the spacing across and the pattern length along the
        // lines.
        m_path_adjust_bounding_rectangle(rect, a_x, a_y, 2 * f_dashspace, f_linepatlen);
        im_rl = rect.x;
        im_ll = rect.y;
        im_rr = rect.x + rect.width - 1;
        im_lr = rect.y + rect.height - 1;

        float f_x0 = im_rl;
        int x0 = im_rl;
        // Lines start at the left edge and move right by the spacing, alternating between upward
        // and downward.
        int runde = (int) Math.ceil((double) (im_rr - im_rl) / f_dashspace) + 1;

        for (int cn = 0; cn < runde; cn++) {
          if ((cn % 2 == 0) ^ bo_flip) {
            dsc_offscreen_g2d.drawLine(x0, im_lr, x0, im_ll - im_dash_space);
          } else {
            dsc_offscreen_g2d.drawLine(x0, im_ll, x0, im_lr + im_dash_space);
          }
          f_x0 += f_dashspace;
          x0 = c_easyprint.m_round(f_x0);
        }

      } else { // diagonal direction
        double d_angle, d_sinT, d_cosT, d_len;
        double d_start_x, d_start_y, d_end_x, d_end_y, d_third_x, d_third_y;
        double d_stride_x, d_stride_y;
        double d_start1_x, d_start1_y, d_end1_x, d_end1_y, d_third1_y, d_fill_x, d_fill_y;
        int im_dash_x, im_dash_y, im_xposis, im_yposis;
        int im_line_y, im_limit_y;
        boolean bo_rising;
        AffineTransform rotate, rotate_back;
        Point2D new_point;

        im_rl = rect.x;
        im_ll = rect.y;
        im_rr = rect.x + rect.width - 1;
        im_lr = rect.y + rect.height - 1;

        // Angles strictly between 0 and 90 or between 180 and 270 rise. Exact multiples of 90 were
        // handled above.
        bo_rising = (c_easyprint.m_fd_g(a_mpe.fd_gl2_ft3_angle, 0)
            && c_easyprint.m_fd_s(a_mpe.fd_gl2_ft3_angle, 90))
            || (c_easyprint.m_fd_g(a_mpe.fd_gl2_ft3_angle, 180)
            && c_easyprint.m_fd_s(a_mpe.fd_gl2_ft3_angle, 270));

        if (bo_rising) { // 0 < angle < 90 or 180 < angle < 270
          if (c_easyprint.m_fd_g(a_mpe.fd_gl2_ft3_angle, 0)
              && c_easyprint.m_fd_s(a_mpe.fd_gl2_ft3_angle, 90)) {
            d_angle = Math.toRadians(a_mpe.fd_gl2_ft3_angle);
          } else {
            d_angle = Math.toRadians(a_mpe.fd_gl2_ft3_angle - 180.0);
            bo_flip = true;
          }
          d_sinT = Math.sin(d_angle);
          d_cosT = Math.cos(d_angle);

          // Corners of the box are projected for a rotation about its bottom-left corner (im_rl,
          // im_lr). Angles from 180 to 270 are reduced by 180 and flip the dash direction.
          d_len = (im_rr - im_rl) * d_sinT;
          d_start_x = im_rl + d_len * d_sinT;
          d_start_y = im_lr + d_len * d_cosT;
          d_len = (im_lr - im_ll) * d_sinT;
          d_end_x = im_rr + d_len * d_cosT;
          d_end_y = im_lr - d_len * d_sinT;
          d_third_x = im_rl - d_len * d_cosT;
          d_third_y = im_ll + d_len * d_sinT;

          // Each next hatch line moves by the spacing along the normal of the line direction.
          d_stride_x = -(f_dashspace * d_sinT);
          d_stride_y = -(f_dashspace * d_cosT);

          im_dash_x = c_easyprint.m_round(f_linepen_w * d_cosT);
          im_dash_y = c_easyprint.m_round(f_linepen_w * d_sinT);

          // rotate maps the box into a frame where hatch lines are horizontal, and rotate_back
          // maps results back to the page.
          rotate = AffineTransform.getRotateInstance(d_angle, im_rl, im_lr);
          rotate_back = AffineTransform.getRotateInstance(-d_angle, im_rl, im_lr);
        } else { // 90 < angle < 180 or 270 < angle < 360
          if (c_easyprint.m_fd_g(a_mpe.fd_gl2_ft3_angle, 90)
              && c_easyprint.m_fd_s(a_mpe.fd_gl2_ft3_angle, 180)) {
            d_angle = Math.toRadians(a_mpe.fd_gl2_ft3_angle - 90.0);
          } else {
            d_angle = Math.toRadians(a_mpe.fd_gl2_ft3_angle - 270.0);
            bo_flip = true;
          }
          d_sinT = Math.sin(d_angle);
          d_cosT = Math.cos(d_angle);

          d_len = (im_rr - im_rl) * d_sinT;
          d_start_x = im_rl + d_len * d_sinT;
          d_start_y = im_lr + d_len * d_cosT;
          d_len = (im_lr - im_ll) * d_sinT;
          d_end_x = im_rl - d_len * d_cosT;
          d_end_y = im_ll + d_len * d_sinT;
          d_third_x = im_rr + d_len * d_cosT;
          d_third_y = im_lr - d_len * d_sinT;

          d_stride_x = f_dashspace * d_cosT;
          d_stride_y = -(f_dashspace * d_sinT);

          im_dash_x = -c_easyprint.m_round(f_linepen_w * d_sinT);
          im_dash_y = c_easyprint.m_round(f_linepen_w * d_cosT);

          // For falling angles the reduced angle is offset by a quarter turn (pi / 2), so the
          // rotated frame again has horizontal hatch lines.
          rotate = AffineTransform.getRotateInstance(d_angle + 1.5707963267948966, im_rl, im_lr);
          rotate_back =
              AffineTransform.getRotateInstance(-(d_angle + 1.5707963267948966), im_rl, im_lr);
        }

        // ----- rotate the bounding box into the hatch direction -----
        new_point = rotate.transform(new Point2D.Double(d_start_x, d_start_y), null);
        // Only the coordinates needed for the rotated box are kept: start x and y, end x, and
        // third-corner y.
        d_start1_x = new_point.getX();
        d_start1_y = new_point.getY();

        new_point = rotate.transform(new Point2D.Double(d_end_x, d_end_y), null);
        d_end1_x = new_point.getX();

        new_point = rotate.transform(new Point2D.Double(d_third_x, d_third_y), null);
        d_third1_y = new_point.getY();

        new_point = rotate.transform(new Point2D.Double(a_x, a_y), null);
        d_fill_x = new_point.getX();
        d_fill_y = new_point.getY();

        // In the rotated frame the box runs from start x to end x. Its vertical range runs from
        // the third corner to the start, or the reverse for falling angles.
        rect.x = c_easyprint.m_round(d_start1_x);
        rect.width = c_easyprint.m_round(d_end1_x) - rect.x + 1;
        if (bo_rising) {
          rect.y = c_easyprint.m_round(d_third1_y);
          rect.height = c_easyprint.m_round(d_start1_y) - rect.y + 1;
        } else {
          rect.y = c_easyprint.m_round(d_start1_y);
          rect.height = c_easyprint.m_round(d_third1_y) - rect.y + 1;
        }
        // The fill origin, rotated the same way, anchors the tile alignment, so hatch lines on
        // neighbouring shapes with the same origin line up.
        m_path_adjust_bounding_rectangle(rect, d_fill_x, d_fill_y, f_linepatlen, f_dashspace * 2);

        // get the new Rectangle
        int xx = rect.x;
        int width = rect.x + rect.width - 1;
        if (bo_rising) {
          im_line_y = rect.y + rect.height - 1;
          im_limit_y = rect.y;
        } else {
          im_line_y = rect.y;
          im_limit_y = rect.y + rect.height - 1;
        }

        // ----- rotate back -----
        new_point = rotate_back.transform(new Point2D.Double(xx, im_line_y), null);
        // The first line's ends and the far limit are mapped back to page coordinates. The end and
        // the limit are rounded to whole pixels.
        d_start1_x = new_point.getX();
        d_start1_y = new_point.getY();

        new_point = rotate_back.transform(new Point2D.Double(width, im_line_y), null);
        d_end1_x = c_easyprint.m_round(new_point.getX());
        d_end1_y = c_easyprint.m_round(new_point.getY());

        new_point = rotate_back.transform(new Point2D.Double(xx, im_limit_y), null);
        double x0 = c_easyprint.m_round(new_point.getX());

        // The line count is the distance to the limit divided by the stride, rounded up, plus one.
        int runde = (int) Math.ceil(Math.abs((x0 - d_start1_x) / d_stride_x)) + 1;

        // Gitterlinien zeichnen
        for (int cn = 0; cn < runde; cn++) {
          im_xposis = c_easyprint.m_round(d_start1_x);
          im_yposis = c_easyprint.m_round(d_start1_y);
          int im_xend = c_easyprint.m_round(d_end1_x);
          int im_yend = c_easyprint.m_round(d_end1_y);

          // Every other line is drawn in reverse, and the dash overshoot is added at whichever end
          // the line finishes.
          if ((cn % 2 == 0) ^ bo_flip) {
            dsc_offscreen_g2d.drawLine(im_xposis, im_yposis, im_xend + im_dash_x,
                im_yend - im_dash_y);
          } else {
            dsc_offscreen_g2d.drawLine(im_xend, im_yend, im_xposis - im_dash_x,
                im_yposis + im_dash_y);
          }
          d_start1_x += d_stride_x;
          d_start1_y += d_stride_y;
          d_end1_x += d_stride_x;
          d_end1_y += d_stride_y;
        }
      } // else diagonal direction
      // Restores the plain rectangular clip that was in force before hatching.
      dsc_offscreen_g2d.setClip(oldrect);
    }

    else if (a_mpe.im_gl2_fill_type == 10) { // shading
      // Shading 0 paints white, and 100 fills with the current paint. Values 1 to 99 use a shade
      // texture.
      if (a_mpe.im_gl2_ft10_shading == 0) {
        dsc_offscreen_g2d.setPaint(Color.white);
        dsc_offscreen_g2d.fill(ds_path);
      } else if (a_mpe.im_gl2_ft10_shading == 100) {
        dsc_offscreen_g2d.fill(ds_path);
      } else {
        // Builds a 16 x 16 tile: white background, with bits from chrr_shades at the level from
        // m_shade_level painted in the palette colour of the current pen.
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D tmpGraphics2D = bi.createGraphics();
        tmpGraphics2D.setColor(Color.white);
        tmpGraphics2D.fillRect(0, 0, 16, 16);

        int pen_color = a_mpe.ds_palette.get_color(a_mpe.im_gl2_pen_number);
        int shade_level = m_shade_level(a_mpe.im_gl2_ft10_shading);

        for (int h = 0; h < 16; h++) {
          for (int w = 0; w < 16; w++) {
            if ((chrr_shades[shade_level][h] & chr_16_bit_mask[w]) != 0) {
              bi.setRGB(w, h, pen_color);
            }
          }
        }
        // The tile is anchored so its bottom-left pixel sits at (a_x, a_y), keeping the shade
        // aligned to the fill origin.
        Rectangle2D tmp = new Rectangle2D.Double(a_x, a_y - 16 + 1, 16, 16);
        TexturePaint tp = new TexturePaint(bi, tmp);
        dsc_offscreen_g2d.setPaint(tp);
        dsc_offscreen_g2d.fill(ds_path);
      }
    } // if fill type 10

    else if (a_mpe.im_gl2_fill_type == 22) {
      c_easyprint_mpe.Pattern pat = null;
      c_easyprint_mpe.Pattern pat_cut = new c_easyprint_mpe.Pattern();
      pat_cut.im_id = a_mpe.im_gl2_ft22_id;
      // binarySearch needs ds_patterns sorted in the order Pattern compares by. A missing id
      // leaves pat null and falls through to the paint restore without filling.
      int indexFound =
          Collections.binarySearch(a_mpe.ds_patterns, pat_cut);
      if (indexFound >= 0) {
        pat = a_mpe.ds_patterns.get(indexFound);
      }
      if (pat != null) {
        int pen_color = a_mpe.ds_palette.get_color(a_mpe.im_gl2_pen_number);
        int currentResolution = a_mpe.im_pcl_resolution;
        int patternResolution = pat.im_x_res;
        // Patterns stored at a higher resolution than the output are reduced by sampling every
        // scaleFactor-th bit. Example: 600 dpi pattern, 150 dpi output gives 4. Combinations not
        // listed use 1.
        int scaleFactor = 1;
        switch (currentResolution) {
          case 100: {
            if (patternResolution == 300) {
              scaleFactor = 3;
            } else if (patternResolution == 600) {
              scaleFactor = 6;
            }
            break;
          }
          case 150: {
            if (patternResolution == 300) {
              scaleFactor = 2;
            } else if (patternResolution == 600) {
              scaleFactor = 4;
            }
            break;
          }
          case 200: {
            if (patternResolution == 600) {
              scaleFactor = 3;
            }
            break;
          }
          case 300: {
            if (patternResolution == 600) {
              scaleFactor = 2;
            }
            break;
          }
        }
        // Scaled size is the stored size divided by the factor. A result of 0 or missing data
        // returns with nothing filled.
        int pattern_width = pat.im_width / scaleFactor;
        int pattern_height = pat.im_height / scaleFactor;
        if (pattern_width <= 0 || pattern_height <= 0 || pat.byrr_data == null) {
          return;
        }

        // scaled image
        BufferedImage bi = new BufferedImage(pattern_width, pattern_height,
            BufferedImage.TYPE_INT_RGB);
        Graphics2D tmpGraphics2D = bi.createGraphics();
        // white background
        final Color color = Color.white;
        tmpGraphics2D.setColor(color);
        tmpGraphics2D.fillRect(0, 0, pattern_width, pattern_height);
        int mpHth = 0;
        int mpWdth = 0;
        // Loops also stop at the ends of byrr_data and its rows, so a short data array only leaves
        // white pixels.
        for (int h = 0; h < pat.im_height && h < pat.byrr_data.length
            && mpHth < pattern_height; h = h + scaleFactor) {
          mpWdth = 0;
          for (int w = 0; w < pat.im_width && (w / 8) < pat.byrr_data[h].length
              && mpWdth < pattern_width; w = w + scaleFactor) {
            int testW = w / 8;
            int testInt = (int) pat.byrr_data[h][testW];
            if ((testInt & byr_8_bit_mask[w % 8]) != 0) {
              bi.setRGB(mpWdth, mpHth, pen_color);
            }
            mpWdth++;
          }
          mpHth++;
        }
        // The tile's bottom-left pixel is placed at (a_x, a_y), as for the shade texture.
        Rectangle2D tmp = new Rectangle2D.Double(a_x, a_y - pattern_height + 1, pattern_width,
            pattern_height);
        TexturePaint tp = new TexturePaint(bi, tmp);
        dsc_offscreen_g2d.setPaint(tp);
        dsc_offscreen_g2d.fill(ds_path);
      }
    } // if fill type 22

    else if (a_mpe.im_gl2_fill_type == 21 && a_mpe.im_gl2_ft21_type >= 1
        && a_mpe.im_gl2_ft21_type <= chrr_pcl_patterns.length) {
      // Fill type 21 draws only for pattern numbers 1 to the number of built-in patterns. Other
      // numbers fall to the solid fill branch.
      BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
      Graphics2D tmpGraphics2D = bi.createGraphics();
      // white background
      final Color color = Color.white;
      tmpGraphics2D.setColor(color);
      tmpGraphics2D.fillRect(0, 0, 16, 16);

      int patternType = a_mpe.im_gl2_ft21_type;
      // Pattern numbers start at 1, so the table index is one less.
      int wnTestInt = patternType - 1;
      int pen_color = a_mpe.ds_palette.get_color(a_mpe.im_gl2_pen_number);

      for (int h = 0; h < 16; h++) {
        int testInt = chrr_pcl_patterns[wnTestInt][h];
        for (int w = 0; w < 16; w++) {
          if ((testInt & chr_16_bit_mask[w]) != 0) {
            bi.setRGB(w, h, pen_color);
          }
        }
      }
      Rectangle2D tmp = new Rectangle2D.Double(a_x, a_y - 16 + 1, 16, 16);
      TexturePaint tp = new TexturePaint(bi, tmp);
      dsc_offscreen_g2d.setPaint(tp);
      dsc_offscreen_g2d.fill(ds_path);
    } // case fill type 21

    else if (a_mpe.im_gl2_fill_type == 11 && a_mpe.dsr_gl2_rf_pattern != null
        && a_mpe.im_gl2_ft11_index >= 1
        && a_mpe.im_gl2_ft11_index <= a_mpe.dsr_gl2_rf_pattern.length
        && a_mpe.dsr_gl2_rf_pattern[a_mpe.im_gl2_ft11_index - 1] != null) {

      c_easyprint_mpe.RasterFillPattern aRP;
      aRP = a_mpe.dsr_gl2_rf_pattern[a_mpe.im_gl2_ft11_index - 1];
      // A solid raster pattern fills with black, regardless of the pen colour.
      if (aRP.bo_solid) {
        dsc_offscreen_g2d.setPaint(Color.BLACK);
        dsc_offscreen_g2d.fill(ds_path);

      } else {

        BufferedImage bi = null;
        Graphics2D tmpGraphics2D = null;

        bi = new BufferedImage(aRP.im_width, aRP.im_height, BufferedImage.TYPE_INT_RGB);
        tmpGraphics2D = bi.createGraphics();
        tmpGraphics2D.setColor(Color.WHITE);
        tmpGraphics2D.fillRect(0, 0, aRP.im_width, aRP.im_height);

        for (int h = 0; h < aRP.im_height; h++) {
          for (int w = 0; w < aRP.im_width; w++) {
            // Each cell is a palette index, so the tile carries per-pixel colours rather than
            // pen-coloured bits.
            byte color_idx = aRP.byrr_data[h][w];
            int color = a_mpe.ds_palette.get_color(color_idx);
            bi.setRGB(w, h, color);
          }
        }
        Rectangle2D tmp = new Rectangle2D.Double(a_x, a_y - aRP.im_height + 1, aRP.im_width,
            aRP.im_height);
        TexturePaint tp = new TexturePaint(bi, tmp);
        dsc_offscreen_g2d.setPaint(tp);
        dsc_offscreen_g2d.fill(ds_path);
      }

    } else { // solid fill
      // Reached for any fill type not handled above, and also when a type's index checks fail.
      dsc_offscreen_g2d.fill(ds_path);

    }
    dsc_offscreen_g2d.setPaint(paint);
  }

  /** Shade pattern (0 to 6) for a shading of 1 to 99 percent. */
  private static int m_shade_level(int a_percent) {
    // Maps a percent to a row of chrr_shades. Example: 50 falls in 36 to 55 and gives level 4.
    // Anything above 80, and 0 or negatives, give 6.
    if (a_percent >= 1 && a_percent <= 2) {
      return 0;
    } else if (a_percent >= 3 && a_percent <= 10) {
      return 1;
    } else if (a_percent >= 11 && a_percent <= 20) {
      return 2;
    } else if (a_percent >= 21 && a_percent <= 35) {
      return 3;
    } else if (a_percent >= 36 && a_percent <= 55) {
      return 4;
    } else if (a_percent >= 56 && a_percent <= 80) {
      return 5;
    }
    return 6;
  }

  /** The 16 x 16 shade as a 1-bit pattern, 2 bytes per line, most significant bit first. */
  static byte[] m_shade_pattern(int a_percent) {
    // Repacks the chosen shade so column w goes to byte w >> 3 of its row, most significant bit
    // first. Example: row 0x8888 has columns 3, 7, 11 and 15 and becomes bytes 0x11, 0x11.
    char[] shade = chrr_shades[m_shade_level(a_percent)];
    byte[] pattern = new byte[32];
    for (int h = 0; h < 16; h++) {
      for (int w = 0; w < 16; w++) {
        if ((shade[h] & chr_16_bit_mask[w]) != 0) {
          pattern[h * 2 + (w >> 3)] |= byr_8_bit_mask[w & 7];
        }
      }
    }
    return pattern;
  }

  /** Set the current stroke. */
  public void m_set_stroke(c_easyprint_mpe a_mpe) throws c_errorcode_exception {
    float steps = 0;
    float[] stroke_line_type = null;
    float[] lt = null;
    float lineSize = 0;
    int im_rl;

    // A dash pattern is used only when the line is not solid and the line type is 1 to the number
    // of defined types.
    if (a_mpe.bo_gl2_solid_line == false && a_mpe.flrr_gl2_lt != null
        && a_mpe.im_gl2_line_type >= 1
        && a_mpe.im_gl2_line_type <= a_mpe.flrr_gl2_lt.length) {
      stroke_line_type = a_mpe.flrr_gl2_lt[a_mpe.im_gl2_line_type - 1];
    }

    if (stroke_line_type != null) {
      steps = dsg_parent.m_hpgl2_get_line_pattern_length(); // hpgl pattern length
      lt = stroke_line_type;
      lineSize = stroke_line_type.length;

      // If the pattern length is shorter than the number of entries, the line is drawn solid (lt
      // null).
      if (steps < lineSize) { // --- pattern not fine use line ---
        lt = null;
      }
    }
    if (lt != null) {
      // Entries are percentages of the pattern length, in draw and gap pairs. The array must be
      // non-empty with an even length because entry i + 1 is read for each even i.
      boolean[] mbo_is_pause = new boolean[stroke_line_type.length];
      im_rl = 0; // counter for additional spaces
      int pattern_len_total = (int) lineSize;
      // --- remove multiple hot pauses ---
      boolean bo_last_cold = c_easyprint.m_fd_e(stroke_line_type[pattern_len_total - 1], 0);
      // A zero-length draw entry is marked as a dot when it touches a non-zero neighbour: the gap
      // before it (the last entry for the first pair) or the gap after it.
      for (int working_index = 0; working_index < pattern_len_total; working_index = working_index
          + 2) {
        if (c_easyprint.m_fd_e(stroke_line_type[working_index], 0) // first bit is a pause
            && (bo_last_cold == false // last value not cold
            || c_easyprint.m_fd_e(stroke_line_type[working_index + 1], 0) == false)) { // hot pause
          im_rl += 1;
          mbo_is_pause[working_index] = true;
        }
        bo_last_cold = c_easyprint.m_fd_e(stroke_line_type[working_index + 1], 0);
      } // for pattern
      // Each dot gets 1 pixel, so the length left for the other entries drops by the number of
      // dots. This only happens while the length is larger than that number.
      if (steps > im_rl) { // really have pen draw instruction
        steps -= im_rl;
      }
      // --- create new dash pattern ---
      lt = new float[stroke_line_type.length];
      for (int working_index = 0; working_index < pattern_len_total; working_index++) {
        // Example: entries {0, 100} and length 40 give one dot, so the dash array becomes {1, 39},
        // keeping a 40-pixel period.
        if (mbo_is_pause[working_index] == true) {
          lt[working_index] = 1.0f;
        } else {
          lt[working_index] = stroke_line_type[working_index] / 100.f * steps;
        }
      }
    } // if not dashes

    int i_end_cap;
    // Line end 1 is butt and 2 is square. 3 and any other value are round.
    switch (a_mpe.im_gl2_line_ends) {
      case 1:
        i_end_cap = BasicStroke.CAP_BUTT;
        break;
      case 2:
        i_end_cap = BasicStroke.CAP_SQUARE;
        break;
      case 3:
      default:
        i_end_cap = BasicStroke.CAP_ROUND;
        break;
    }
    int i_join_style;
    // Joins 1 and 2 are miter, 3 and 4 round, 5 and 6 bevel, and any other value round.
    switch (a_mpe.im_gl2_line_joins) {
      case 1:
      case 2:
        i_join_style = BasicStroke.JOIN_MITER;
        break;
      case 3:
      case 4:
        i_join_style = BasicStroke.JOIN_ROUND;
        break;
      case 5:
      case 6:
        i_join_style = BasicStroke.JOIN_BEVEL;
        break;
      default:
        i_join_style = BasicStroke.JOIN_ROUND;
        break;
    }

    // Pen width in pixels is converted to millimetres as width / resolution * 25.4. Example: 4
    // pixels at 300 dpi is about 0.339 mm, so that line gets butt ends.
    float f_pen_width = dsg_parent.m_hpgl2_get_pen_width();

    // --- thin lines (at most 0.35 mm) get butt ends ---
    if (c_easyprint.m_fd_se(f_pen_width / a_mpe.im_pcl_resolution * 25.4f, 0.35)) {
      i_end_cap = BasicStroke.CAP_BUTT;
    }

    // The dash phase is 0, so every stroked segment starts at the beginning of the dash array.
    BasicStroke bs = new BasicStroke(f_pen_width, i_end_cap,
        i_join_style, (float) a_mpe.fd_gl2_miter_limit, lt, 0);
    dsc_offscreen_g2d.setStroke(bs);
  }

  /** Set clip area. All values are absolute page coordinates. */
  public void m_set_clip(int im_clip_x1, int im_clip_y1, int im_clip_x2, int im_clip_y2)
      throws c_errorcode_exception {

    // The corners are stored even without graphics, so m_init_offscreen_image can apply them when
    // the page image is created.
    this.im_clip_x1 = im_clip_x1;
    this.im_clip_y1 = im_clip_y1;
    this.im_clip_x2 = im_clip_x2;
    this.im_clip_y2 = im_clip_y2;

    if (dsc_offscreen_g2d == null) {
      // the off screen graphics is not created yet
      return;
    }
    // Corners are inclusive. Example: x from 10 to 19 gives width 10.
    dsc_offscreen_g2d.setClip(im_clip_x1, im_clip_y1, im_clip_x2 - im_clip_x1 + 1, im_clip_y2
        - im_clip_y1 + 1);
  }

  /**
   * Returns the integer bounds of ds_path over every segment end point and control point, with
   * coordinates truncated toward zero. An empty path gives an empty Rectangle at 0,0. Close
   * segments carry no points and add nothing.
   */
  public Rectangle m_path_get_bounding_rectangle() {
    int im_x1 = 0;
    int im_y1 = 0;
    int im_x2 = 0;
    int im_y2 = 0;
    double[] coords = new double[6];
    PathIterator pi = ds_path.getPathIterator(null);
    Rectangle res = new Rectangle();
    boolean bo_1st_done = false;

    // get the first values
    while (!bo_1st_done && !pi.isDone()) {
      // The first segment with points seeds min and max. The fall-through cases count points: a
      // quadratic ends with point = 5 and a cubic with 3.
      int seg = pi.currentSegment(coords);
      int point = 0;
      switch (seg) {
        // A line segment sets point to 1 and falls into the move case, so both take one point from
        // coords 0 and 1.
        case PathIterator.SEG_LINETO:
          point = 1;
        case PathIterator.SEG_MOVETO:
          // reset all x & y
          im_x1 = (int) coords[0];
          im_y1 = (int) coords[1];
          im_x2 = im_x1;
          im_y2 = im_y1;
          bo_1st_done = true;
          break;
        // Quadratic curves use coords 0 to 3. Only the cubic case (point == 3) also reads coords 4
        // and 5.
        case PathIterator.SEG_QUADTO:
          point = 2;
        case PathIterator.SEG_CUBICTO:
          point += 3;
          // get first point
          im_x1 = (int) coords[0];
          im_y1 = (int) coords[1];
          im_x2 = im_x1;
          im_y2 = im_y1;

          // get next point
          im_x1 = Math.min(im_x1, (int) coords[2]);
          im_x2 = Math.max(im_x2, (int) coords[2]);
          im_y1 = Math.min(im_y1, (int) coords[3]);
          im_y2 = Math.max(im_y2, (int) coords[3]);
          bo_1st_done = true;
          if (point == 3) { // cubic curve
            // get last point
            im_x1 = Math.min(im_x1, (int) coords[4]);
            im_x2 = Math.max(im_x2, (int) coords[4]);
            im_y1 = Math.min(im_y1, (int) coords[5]);
            im_y2 = Math.max(im_y2, (int) coords[5]);
          }
          break;
      } // switch seg

    }
    // the path is empty
    if (!bo_1st_done) {
      // No segment with points means an empty rectangle.
      return res;
    }

    // get the next values
    int point;
    // Steps past the segment that seeded the bounds, then widens the bounds with every later
    // segment's points.
    pi.next();
    while (!pi.isDone()) {
      point = 0;
      switch (pi.currentSegment(coords)) {
        case PathIterator.SEG_LINETO:
        case PathIterator.SEG_MOVETO:
          im_x1 = Math.min(im_x1, (int) coords[0]);
          im_x2 = Math.max(im_x2, (int) coords[0]);
          im_y1 = Math.min(im_y1, (int) coords[1]);
          im_y2 = Math.max(im_y2, (int) coords[1]);
          break;
        case PathIterator.SEG_QUADTO:
          point = 2;
        case PathIterator.SEG_CUBICTO:
          point += 3;
          // get the first point
          im_x1 = Math.min(im_x1, (int) coords[0]);
          im_x2 = Math.max(im_x2, (int) coords[0]);
          im_y1 = Math.min(im_y1, (int) coords[1]);
          im_y2 = Math.max(im_y2, (int) coords[1]);
          // get next point
          im_x1 = Math.min(im_x1, (int) coords[2]);
          im_x2 = Math.max(im_x2, (int) coords[2]);
          im_y1 = Math.min(im_y1, (int) coords[3]);
          im_y2 = Math.max(im_y2, (int) coords[3]);
          if (point == 3) { // cubic curve
            // get last point
            im_x1 = Math.min(im_x1, (int) coords[4]);
            im_x2 = Math.max(im_x2, (int) coords[4]);
            im_y1 = Math.min(im_y1, (int) coords[5]);
            im_y2 = Math.max(im_y2, (int) coords[5]);
          }
          break;
      } // switch seg

      pi.next();
    }

    // format return rectangle
    res.x = im_x1;
    res.y = im_y1;
    // Width and height are inclusive, so a single point gives a 1 x 1 rectangle.
    res.width = im_x2 - im_x1 + 1;
    res.height = im_y2 - im_y1 + 1;

    return res;
  }

  /**
   * x,y is the start point for a rectangle check. width, height is the maximum rectangle to draw
   * exceed2, exceed are both for a side.
   */
  public void m_path_adjust_bounding_rectangle(Rectangle a_rect, double adx, double ady,
      double atile_exceed, double atile_exceed2) {
    int Bb_l = a_rect.x;
    int Bb_b = a_rect.y;
    int Bb_r = a_rect.x + a_rect.width - 1;
    int Bb_t = a_rect.y + a_rect.height - 1;
    double im_current_x = adx;
    double im_current_y = Bb_b;
    double im_current_right = Bb_r;
    // Grows a_rect to whole tiles of atile_exceed across and atile_exceed2 down, anchored at (adx,
    // ady). The tile grid is first moved to the left edge, and its y is moved to the top (largest
    // y) edge.
    double im_crr_down_y = ady;

    // get the very most up left, below is also right
    while (c_easyprint.m_fd_g(im_current_x, Bb_l)) {
      im_current_x -= atile_exceed;
    }
    while (c_easyprint.m_fd_se(im_current_x + atile_exceed, Bb_l)) {
      im_current_x += atile_exceed;
    }
    while (c_easyprint.m_fd_s(im_crr_down_y, Bb_t)) {
      im_crr_down_y += atile_exceed2;
    }
    while (c_easyprint.m_fd_ge(im_crr_down_y - atile_exceed2, Bb_t)) {
      im_crr_down_y -= atile_exceed2;
    }

    // get the very most right, here may the fill start point also be
    double im_currentPx_x_right = im_current_x;
    // Example, taking the c_easyprint helpers as >, <=, < and >=: box x 10 to 49, y 20 to 59,
    // origin 0,0, tiles 15 x 15 give left x 0 and y edge 60. The right edge goes through 15, 30
    // and 45, then becomes 45 + 15 - 1 = 59.
    while (c_easyprint.m_fd_se(im_currentPx_x_right + atile_exceed, im_current_right)) {
      im_currentPx_x_right += atile_exceed;
    }

    // determine the scaling
    im_currentPx_x_right = im_currentPx_x_right + atile_exceed - 1;

    // get the most bottom, here may the bounding box start be and left
    double im_currentPx_y_bottom = im_crr_down_y;
    // Continuing the example: from 60 the bottom edge steps to 45, 30 and 15, then becomes 15 - 15
    // + 1 = 1. The result is x 0, y 1, width 60, height 60.
    while (c_easyprint.m_fd_ge(im_currentPx_y_bottom - atile_exceed2, im_current_y)) {
      im_currentPx_y_bottom -= atile_exceed2;
    }

    // determine also the scaling
    im_currentPx_y_bottom = (im_currentPx_y_bottom - atile_exceed2) + 1;

    // store to given rectangle object
    a_rect.x = c_easyprint.m_round(im_current_x);
    // The rectangle is written back in place, with every edge rounded to whole pixels.
    a_rect.y = c_easyprint.m_round(im_currentPx_y_bottom);
    a_rect.width = c_easyprint.m_round(im_currentPx_x_right) - a_rect.x + 1;
    a_rect.height = c_easyprint.m_round(im_crr_down_y) - a_rect.y + 1;

  }

}
