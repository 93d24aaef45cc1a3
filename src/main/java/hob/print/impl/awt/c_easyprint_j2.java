/*
 * Renders one printed page into an in-memory raster of scan lines and hands the touched parts to
 * AWT graphics when the page is ejected. The raster uses one of five layouts, from one packed bit
 * per pixel up to three bytes per pixel; initColorMode picks the layout from the input colour
 * depth and widens rows already drawn when deeper data arrives. Soft font characters, picture
 * lines and pattern fills write into rows that are allocated on first use and prefilled with
 * white, then record their area through mark2bprinted. ejectpage tiles the recorded area, turns
 * each tile into an image, draws it and discards the raster.
 */
package hob.print.impl.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_errorcode_exception;
import hob.cuc.c_system;
import hob.print.impl.c_easyprint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * Class for printing and displaying easy print documents.
 */

public class c_easyprint_j2 extends ca_easyprint_awt implements Pageable, Printable {

	/**
	 * Red, green and blue components of the eight-entry palette for layout 1. The three plane bits
	 * of a pixel form the index, with the first plane as the high bit. When bo_dcm is false,
	 * ejectpage copies these components into 256-entry arrays for an IndexColorModel.
	 */
	final static protected byte[] aby_cmcr = { 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, (byte) 255 };
	final static protected byte[] aby_cmcg = { 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, 0, (byte) 255 };
	final static protected byte[] aby_cmcb = { 0, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255 };
	/**
	 * Color map for black&white image
	 */
	final private static byte[] aby_cmbw = { 0, (byte) 255 };
	/**
	 * Current raster layout. -1 means no raster exists; 0 is one bit per pixel, 1 is three one-bit
	 * planes per row, 2 is one byte per pixel, 3 is two big-endian bytes and 4 is three bytes per
	 * pixel. initColorMode raises it and ejectpage resets it to -1.
	 */
	protected int img_buf_colormode = -1;
	/**
	 * Metrics of the resident font, set by m_updateresidentfont and read by m_drawresidentchar, so
	 * the former must run first.
	 */
	protected FontMetrics ds_fm;
	/**
	 * When true, layouts 0 and 1 get a DirectColorModel in ejectpage; when false they get a
	 * 256-entry IndexColorModel.
	 */
	private boolean bo_dcm = false;

	// Page buffer used to buffer all drawing operations
	private byte[][] aabyg_pagebuffer = null;

	/**
	 * Areas touched since the last eject. mark2bprinted appends to it or merges into its last
	 * entry, and optimizeRects swaps it for a list of equal-size tiles just before ejectpage draws
	 * them.
	 */
	protected ArrayList<Rectangle> ds_vec_rects2bprinted = null;
	/**
	 * Bounding box of every area marked on this page, or null when nothing is marked; ejectpage
	 * treats null as an empty page.
	 */
	protected Rectangle dsg_rect2bprinted;
	// Soft fonts
	protected Rectangle ds_rectchar = null;
	protected Image ds_charimg = null;
	protected Graphics ds_gcharimg = null;
	protected int[] ai_charimg = null;

	/**
	 * Chooses the colour model style by passing the result of c_system.is_jvm_version_ge13() on as
	 * bo_dcm.
	 */
	public c_easyprint_j2() {
		this(c_system.is_jvm_version_ge13());
	}

	/**
	 * Lets a subclass set bo_dcm directly instead of deriving it.
	 */
	protected c_easyprint_j2(boolean bo_dcm) {
		this.bo_dcm = bo_dcm;
	}

	/**
	 * Turns the buffered page into images and draws them. It builds a colour model for the current
	 * layout and tiles the marked area with optimizeRects. For each tile it copies the buffered
	 * pixels into one reusable array, wraps that array in an image and draws it at the tile
	 * position; rows that were never drawn are filled with white. Afterwards the raster, the marks
	 * and the layout are cleared, so the next drawing call has to go through initColorMode again.
	 */
	@Override
	protected void ejectpage(int i) throws c_errorcode_exception {
		ColorModel colormodel = null;
		byte[] abyte0 = null;
		short[] aword0 = null;
		int[] ai = null;
		Image image = null;
		// The page size bounds the copy, so a tile reaching past the page edge reads no row or
		// column that the raster lacks.
		int pageheight = ds_dimPage.height;
		int pagewidth = ds_dimPage.width;
		int bitsPerPixel = 8;
		int datatype = DataBuffer.TYPE_BYTE;
		if (dsg_rect2bprinted == null) { // If nothing to print, drop the buffer and return
			this.aabyg_pagebuffer = null;
			img_buf_colormode = -1;
			return;
		}

		// Component masks for the colour model, in red, green, blue order; layout 0 uses mask 1
		// for each component.
		int[] maskregion = new int[3];
		switch (img_buf_colormode) {
		case 0:
			bitsPerPixel = 1;
			maskregion[0] = 1;
			maskregion[1] = 1;
			maskregion[2] = 1;
			break;
		default: {
			// The masks follow the buffer's own bit widths, with red highest. For 5, 6 and 5 bits,
			// red is 0x1F << 11 = 0xF800, green is 0x3F << 5 = 0x07E0, blue is 0x001F, and
			// bitsPerPixel is 16.
			maskregion[0] = ((1 << img_buf_bits_r) - 1) << (img_buf_bits_g + img_buf_bits_b);
			maskregion[1] = ((1 << img_buf_bits_g) - 1) << (img_buf_bits_b);
			maskregion[2] = ((1 << img_buf_bits_b) - 1);
			bitsPerPixel = img_buf_bits_r + img_buf_bits_g + img_buf_bits_b;
			break;
		}
		}
		// Selects the storage type for each layout. Layouts 0 and 1 also get a finished colour
		// model here, while the others fall through to the direct model below.
		switch (img_buf_colormode) {
		case 3:
			datatype = DataBuffer.TYPE_USHORT;
			break;
		case 4:
			datatype = DataBuffer.TYPE_INT;
			break;
		case 0:
			// One-bit direct model: every mask is bit 0, so a pixel is 0 or 1 in all three
			// components. maskregion is shrunk to one entry to match.
			if (bo_dcm) {
				datatype = DataBuffer.TYPE_BYTE;
				maskregion = new int[1];
				maskregion[0] = 1;
				colormodel = new DirectColorModel(1, 1, 1, 1);
			} else {
				// Indexed model with 256 entries, of which only the first two come from aby_cmbw;
				// the rest stay zero.
				byte[] red = new byte[256];
				System.arraycopy(aby_cmbw, 0, red, 0, aby_cmbw.length);
				colormodel = new IndexColorModel(8, 256, red, red, red);
			}
			break;
		case 1:
			// Direct model over 3 bits: bit 2 is red, bit 1 green and bit 0 blue. This is the same
			// order in which the plane bits are packed below.
			if (bo_dcm) {
				datatype = DataBuffer.TYPE_BYTE;
				colormodel = new DirectColorModel(3, 4, 2, 1);
			} else {
				byte[] red = new byte[256];
				byte[] green = new byte[256];
				byte[] blue = new byte[256];
				System.arraycopy(aby_cmcr, 0, red, 0, aby_cmcr.length);
				System.arraycopy(aby_cmcg, 0, green, 0, aby_cmcg.length);
				System.arraycopy(aby_cmcb, 0, blue, 0, aby_cmcb.length);
				// Index 7, the value of a pixel with all three plane bits set, is made transparent
				// in this indexed model.
				colormodel = new IndexColorModel(8, 256, red, green, blue, 7);
			}
			break;
		case 2:
			datatype = DataBuffer.TYPE_BYTE;
			break;
		}
		// Layouts 2, 3 and 4 end up here with an sRGB direct model built from the masks and
		// storage type chosen above.
		if (colormodel == null) {
			colormodel = new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), bitsPerPixel, maskregion[0],
					maskregion[1], maskregion[2], 0, false, datatype);
		}
		// optimizeRects replaces the mark list with tiles of one shared size. l is the pixel count
		// of one tile and sizes the pixel array, which is allocated once and reused for every
		// tile.
		Dimension dim = optimizeRects();
		int l = 0;
		if (dim != null) {
			l = dim.width * dim.height;
		}
		// Tiles are drawn from the end of the list backward.
		int k2 = ds_vec_rects2bprinted.size();

		// White fill value for rows never drawn. It is narrowed to a byte here and widened again
		// where it is stored into the short or int arrays.
		byte cwhite = (byte) img_buf_color_white;
		byte[][] aabyg_pagebuffer = this.aabyg_pagebuffer;
		while (--k2 >= 0) {
			Rectangle rect = ds_vec_rects2bprinted.get(k2);
			int xrect = rect.x;
			int yrect = rect.y;
			int wrect = rect.width;
			int hrect = rect.height;

			// The image keeps the full tile size and position, and only the copy length is cut to
			// the page. Example: a tile at y = 3000 with height 667 on a 3300-row page copies 300
			// rows.
			int xoffset = xrect;
			int yoffset = yrect;
			int wimage = wrect;
			int himage = hrect;
			if (yrect + hrect > pageheight) {
				hrect = pageheight - yrect;
			}
			if (xrect + wrect > pagewidth) {
				wrect = pagewidth - xrect;
			}

			// Tiles lying wholly past the page edge are skipped.
			if (wrect <= 0 || hrect <= 0)
				continue;

			switch (img_buf_colormode) {
			default:
				break;
			// Two bytes per pixel, big-endian, so pixel x starts at byte 2x. Rows in the output
			// array stay wimage apart even when fewer columns are copied.
			case 3:
				if (aword0 == null)
					aword0 = new short[l];
				for (int k = 0; k < hrect; k++) {
					int l1 = k * wimage;
					byte[] scanline = aabyg_pagebuffer[yrect + k];
					if (scanline != null) {
						for (int i2 = xrect << 1; i2 < (xrect + wrect) << 1; i2 += 2) {
							aword0[l1++] = (short) c_easyprint.m_read_short_be(scanline, i2);
						}

					} else {

						for (int j2 = 0; j2 < wrect; j2++) {
							aword0[l1++] = cwhite;
						}

					}
				}
				break;
			// Three bytes per pixel, assembled into ints with the first byte in the highest
			// position.
			case 4:
				if (ai == null)
					ai = new int[l];
				for (int i1 = 0; i1 < hrect; i1++) {
					int k1 = i1 * wimage;
					byte[] abyte1 = aabyg_pagebuffer[yrect + i1];
					if (abyte1 != null) {
						for (int i3 = xrect * 3; i3 < (xrect + wrect) * 3;) {
							ai[k1] = ((abyte1[i3++] & 0xff) << 16) | ((abyte1[i3++] & 0xff) << 8)
									| (abyte1[i3++] & 0xff);
							k1++;
						}

					} else {
						for (int j3 = 0; j3 < wrect; j3++) {
							ai[k1++] = cwhite;
						}

					}
				}
				break;
			// One bit per pixel, most significant bit first. Columns are unpacked right to left
			// into one byte each; for x = 10 the bit is in byte 1 at shift ~10 & 7 = 5.
			case 0:
				if (abyte0 == null)
					abyte0 = new byte[l];
				for (int l1 = 0; l1 < hrect; l1++) {
					byte[] scanline = aabyg_pagebuffer[yrect + l1];
					if (scanline != null) {
						int i2 = xrect + wrect;
						int k3 = l1 * wimage + wrect;
						while (--i2 >= xrect) {
							abyte0[--k3] = ((byte) ((scanline[i2 >> 3] >> (~i2 & 0x07)) & 0x01));
						}
					} else {
						int i2 = l1 * wimage + wrect;
						int k3 = wrect;
						while (--k3 >= 0)
							abyte0[--i2] = (byte) cwhite;
					}
				}
				break;
			case 1: {
				if (abyte0 == null)
					abyte0 = new byte[l];
				// Layout 1 stores three equal planes one after another in each row; l2 is the
				// length of one plane and j_ is the start of the third. Each output byte is plane0
				// bit << 2 | plane1 bit << 1 | plane2 bit, a value from 0 to 7.
				int l2 = img_pagebuffer_size_h / 3;
				int j_ = l2 << 1;

				for (int l1 = 0; l1 < hrect; l1++) {
					int i2 = l1 * wimage + wrect;
					byte[] scanline = aabyg_pagebuffer[yrect + l1];
					if (scanline != null) {
						for (int j4 = xrect + wrect; --j4 >= xrect;) {
							int k4 = ~j4 & 7;
							int k5 = j4 >>> 3;
							abyte0[--i2] = (byte) ((((scanline[k5] >> k4) & 1) << 2)
									| (((scanline[l2 + k5] >> k4) & 1) << 1) | ((scanline[j_ + k5] >> k4) & 1));
						}

					} else {
						int j4 = l1 * wimage + wrect;
						for (int k5 = wrect; --k5 >= 0;)
							abyte0[--j4] = (byte) cwhite;
					}
				}
				break;
			}
			// One byte per pixel, so each visible row is a plain copy starting at offset xrect.
			case 2:
				if (abyte0 == null)
					abyte0 = new byte[l];
				for (int i2 = 0; i2 < hrect; i2++) {
					if (aabyg_pagebuffer[yrect + i2] != null)
						System.arraycopy(aabyg_pagebuffer[yrect + i2], xrect, abyte0, i2 * wimage, wrect);
					else {
						int i3 = i2 * wimage + wrect;
						for (int i_ = wrect; --i_ >= 0;) {
							abyte0[--i3] = (byte) cwhite;
						}
					}
				}
				break;
			}
			// Byte and int pixel arrays go through MemoryImageSource, which accepts only those two
			// array types. The 16-bit layout instead wraps its short array in a packed raster and
			// a BufferedImage.
			switch (img_buf_colormode) {
			default:
				break;
			case 0:
			case 1:
			case 2:
				image = get_component().getToolkit().createImage(
						new MemoryImageSource(wimage, himage, colormodel, abyte0, 0, wimage));
				break;
			case 3: {
				WritableRaster wr = Raster.createPackedRaster(new DataBufferUShort(aword0, aword0.length, 0),
						wimage, himage, wimage, maskregion, null);
				image = new BufferedImage(colormodel, wr, false, null);
			}
				break;
			case 4:
				image = get_component().getToolkit().createImage(
						new MemoryImageSource(wimage, himage, colormodel, ai, 0, wimage));
				break;
			}
			// Drawn at the tile origin with the full tile width and height.
			m_graphics_draw_image(image, xoffset, yoffset, wimage, himage, null);
		}
		// Dropping every row and mark ends the page. Setting img_buf_colormode to -1 makes
		// initColorMode allocate a fresh raster for the next page.
		Arrays.fill(this.aabyg_pagebuffer, null);
		this.aabyg_pagebuffer = null;
		dsg_rect2bprinted = null;
		ds_vec_rects2bprinted = null;
		img_buf_colormode = -1;
	}

	/**
	 * Passes the current RGB colour to the page graphics, but only once a page has started.
	 */
	@Override
	public void m_setcurrentcolor() throws c_errorcode_exception {

		if (boc_page_started) {
			m_graphics_set_color(new Color(img_currentcolor_rgb));
		}

	}

	/**
	 * Allocates the raster or widens it to fit the input depth taken from img_bits_1 to
	 * img_bits_4. With on false and no raster it does nothing. From layout -1 it allocates a
	 * raster. From an existing layout it rebuilds every drawn row in a deeper layout, or rescales
	 * component values in place when the layout stays but the input has wider components.
	 * Afterwards the buffer mask, white value and component widths match the input.
	 */
	@Override
	public void initColorMode(boolean on) {
		boolean bo_rescaled = false;
		if (!on && img_buf_colormode < 0)
			return;
		byte[] aby0 = null;
		byte[] aby2;
		// w starts as the page height, which is the number of rows, and counts down through the
		// rows in each conversion loop.
		int w = ds_dimPage.height;
		int img_bits_2 = this.img_bits_2;
		int img_bits_3 = this.img_bits_3;
		int img_bits_4 = this.img_bits_4;
		// The input depth is the sum of the three component widths, or img_bits_1 when all three
		// are zero.
		int in_bits = img_bits_2 + img_bits_3 + img_bits_4;
		if (in_bits == 0)
			in_bits = img_bits_1;
		// From no raster, the depth thresholds work as follows. Above 16 bits gives layout 4 with
		// 3 bytes per pixel; 9 to 16 gives layout 3; 4 to 8 gives layout 2; 2 or 3 gives layout 1
		// with three bit planes; 1 or less gives layout 0. For a 1000-pixel page width, layout 0
		// uses 125 bytes per row and layout 1 uses 375.
		switch (img_buf_colormode) {
		case -1:
			// Only the row array is allocated here; each row is created on its first draw and
			// prefilled with white.
			aabyg_pagebuffer = new byte[w][];
			if (in_bits > 16) {
				img_pagebuffer_size_h = ds_dimPage.width * 3;
				img_buf_colormode = 4;
			} else if (in_bits > 8) {
				img_pagebuffer_size_h = ds_dimPage.width << 1;
				img_buf_colormode = 3;
			} else if (in_bits > 3) {
				img_pagebuffer_size_h = ds_dimPage.width;
				img_buf_colormode = 2;
			} else if (in_bits > 1) {
				img_pagebuffer_size_h = ((ds_dimPage.width + 7) >>> 3) * 3;
				img_buf_colormode = 1;
			} else {
				img_pagebuffer_size_h = (ds_dimPage.width + 7) >>> 3;
				img_buf_colormode = 0;
			}
			bo_rescaled = true;
			break;
		// Converts from one bit per pixel. A set bit, which is what an untouched pixel holds,
		// becomes the all-ones value of the new depth, while a cleared bit stays zero in the fresh
		// zero-filled row. With a depth of 1 or less nothing changes and bo_rescaled stays false.
		case 0: {
			int color_black = (1 << in_bits) - 1;
			if (in_bits > 16) {
				img_pagebuffer_size_h = ds_dimPage.width * 3;

				// Only rows already allocated are converted; missing rows stay null and are later
				// created in the new layout.
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						int k1n = 0, k2n = 0;
						// Each source byte is shifted left so that its sign bit tests one pixel at
						// a time, most significant first. The inner loop stops at the end of the
						// target row, so padding bits of the last byte are ignored: for width 10,
						// only 2 of the last byte's 8 bits are used.
						while (k1n < aby0.length) {
							byte data = aby0[k1n++];
							int limbit2 = 0;
							while (++limbit2 <= 8 && k2n < aby2.length) {
								if (data < 0) {
									aby2[k2n++] = (byte) (color_black >> 16);
									aby2[k2n++] = (byte) (color_black >> 8);
									aby2[k2n++] = (byte) (color_black);
								} else {
									k2n += 3;
								}
								data <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 4;
				bo_rescaled = true;
			} else if (in_bits > 8) {
				// Same bit walk, with two bytes per pixel and the high byte first.
				img_pagebuffer_size_h = ds_dimPage.width * 2;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];

						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						int k1n = 0, k2n = 0;
						while (k1n < aby0.length) {
							byte data = aby0[k1n++];
							int limbit2 = 0;
							while (++limbit2 <= 8 && k2n < aby2.length) {
								if (data < 0) {
									aby2[k2n++] = (byte) (color_black >> 8);
									aby2[k2n++] = (byte) (color_black);
								} else {
									k2n += 2;
								}
								data <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 3;
				bo_rescaled = true;
			} else if (in_bits > 3) {
				// Same bit walk, with one byte per pixel.
				img_pagebuffer_size_h = ds_dimPage.width;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						int k1n = 0, k2n = 0;
						while (k1n < aby0.length) {
							byte data = aby0[k1n++];
							int limbit2 = 0;
							while (++limbit2 <= 8 && k2n < aby2.length) {
								if (data < 0) {
									aby2[k2n++] = (byte) (color_black);
								} else {
									k2n += 1;
								}
								data <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 2;
				bo_rescaled = true;
			} else if (in_bits > 1) {
				// Depth 2 or 3 from one bit: the row is copied into all three planes, so a set
				// pixel becomes value 7 and a cleared one becomes 0.
				int w2 = (ds_dimPage.width + 7) >>> 3;
				img_pagebuffer_size_h = w2 * 3;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						System.arraycopy(aby0, 0, aby2, 0, w2);
						System.arraycopy(aby0, 0, aby2, w2, w2);
						System.arraycopy(aby0, 0, aby2, w2 << 1, w2);
					}
				}
				img_buf_colormode = 1;
				bo_rescaled = true;
			}

			break;
		}
		// Converts from three planes. Each pixel's three plane bits select full or zero intensity
		// for red, green and blue at the new depth. At a depth of 3 or less nothing is converted.
		case 1: {

			// Full-intensity masks of the input components at their target positions, with red
			// highest.
			int mr = ((1 << img_bits_2) - 1) << (img_bits_3 + img_bits_4);
			int mg = ((1 << img_bits_3) - 1) << (img_bits_4);
			int mb = ((1 << img_bits_4) - 1);
			int w2 = (ds_dimPage.width + 7) >>> 3;
			if (in_bits > 16) {
				img_pagebuffer_size_h = ds_dimPage.width * 3;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						int k1n = 0, k2n = 0;
						// w2 is the plane length in bytes; the same byte index in each plane
						// covers the same eight pixels.
						while (k1n < w2) {
							byte data0 = aby0[k1n];
							byte data1 = aby0[k1n + w2];
							byte data2 = aby0[k1n + (w2 << 1)];
							k1n++;
							int k5 = 0;
							while (++k5 <= 8 && k2n < aby2.length) {
								// data >>> 31 is 1 when the byte's top bit is set, since the byte
								// widens with sign extension. With widths 5, 6 and 5 and plane
								// bits 1, 0, 1, the value is 0xF800 | 0x001F = 0xF81F.
								int v = mr * (data0 >>> 31) | mg * (data1 >>> 31) | mb * (data2 >>> 31);
								aby2[k2n++] = (byte) (v >> 16);
								aby2[k2n++] = (byte) (v >> 8);
								aby2[k2n++] = (byte) v;
								data0 <<= 1;
								data1 <<= 1;
								data2 <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 4;
				bo_rescaled = true;
			} else if (in_bits > 8) {
				img_pagebuffer_size_h = ds_dimPage.width * 2;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						int k1n = 0, k2n = 0;
						while (k1n < w2) {
							byte data0 = aby0[k1n];
							byte data1 = aby0[k1n + w2];
							byte data2 = aby0[k1n + (w2 << 1)];
							k1n++;
							int k5 = 0;
							while (++k5 <= 8 && k2n < aby2.length) {
								int v = mr * (data0 >>> 31) | mg * (data1 >>> 31) | mb * (data2 >>> 31);
								aby2[k2n++] = (byte) (v >> 8);
								aby2[k2n++] = (byte) v;
								data0 <<= 1;
								data1 <<= 1;
								data2 <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 3;
				bo_rescaled = true;

			} else if (in_bits > 3) {
				img_pagebuffer_size_h = ds_dimPage.width;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						int k1n = 0, k2n = 0;
						while (k1n < w2) {
							byte data0 = aby0[k1n];
							byte data1 = aby0[k1n + w2];
							byte data2 = aby0[k1n + (w2 << 1)];
							k1n++;
							int k5 = 0;
							while (++k5 <= 8 && k2n < aby2.length) {
								aby2[k2n++] = (byte) (mr * (data0 >>> 31) | mg * (data1 >>> 31) | mb * (data2 >>> 31));
								data0 <<= 1;
								data1 <<= 1;
								data2 <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 2;
				bo_rescaled = true;
			}
			break;
		}
		// Converts from one byte per pixel. Each component is cut out with the buffer's own
		// widths, rescaled to the input width as value * newMax / oldMax, then repacked. Depths
		// above 8 move to layout 4 or 3. At 8 bits or less the bytes are rewritten in place, and
		// only when some input component is wider than the buffered one.
		case 2: {
			int mr1 = img_bits_3 + img_bits_4;
			int mr2 = img_bits_4;

			int mr3 = (1 << img_bits_2) - 1;
			int mg3 = ((1 << img_bits_3) - 1);
			int mb3 = ((1 << img_bits_4) - 1);

			// Shifts of the red and green parts in the current buffer format
			int shift_r = img_buf_bits_g + img_buf_bits_b;
			int shift_g = img_buf_bits_b;

			// Largest value of each component at the buffer's current widths.
			int fromr = (1 << img_buf_bits_r) - 1;
			int fromg = (1 << img_buf_bits_g) - 1;
			int fromb = (1 << img_buf_bits_b) - 1;
			if (in_bits > 16) {
				img_pagebuffer_size_h = ds_dimPage.width * 3;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						for (int k1n = 0, k2n = 0; k1n < aby0.length;) {
							int v1 = aby0[k1n++];
							int b0 = v1 >> shift_r & fromr;

							int b1 = v1 >> shift_g & fromg;
							int b2 = v1 & fromb;
							// Example from 3-3-2 to 8-8-8: red 5 becomes 5 * 255 / 7 = 182, and
							// blue 2 becomes 2 * 255 / 3 = 170.
							int v3 = ((b0) * mr3) / fromr;
							int v4 = ((b1) * mg3) / fromg;
							int v5 = ((b2) * mb3) / fromb;
							int v2 = v3 << mr1 | v4 << mr2 | v5;
							aby2[k2n++] = (byte) (v2 >> 16);
							aby2[k2n++] = (byte) (v2 >> 8);
							aby2[k2n++] = (byte) v2;
						}
					}
				}
				img_buf_colormode = 4;
				bo_rescaled = true;
			} else if (in_bits > 8) {
				img_pagebuffer_size_h = ds_dimPage.width * 2;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;

						for (int k1n = 0, k2n = 0; k1n < aby0.length;) {
							int v1 = aby0[k1n++];
							int v2 = ((v1 >> shift_r & fromr) * mr3) / fromr << mr1
									| ((v1 >> shift_g & fromg) * mg3) / fromg << mr2 | ((v1 & fromb) * mb3)
											/ fromb;
							aby2[k2n++] = (byte) (v2 >> 8);
							aby2[k2n++] = (byte) v2;
						}
					}
				}
				img_buf_colormode = 3;
				bo_rescaled = true;
			} else if (img_buf_bits_r < img_bits_2 || img_buf_bits_g < img_bits_3
					|| img_buf_bits_b < img_bits_4) {
				img_pagebuffer_size_h = ds_dimPage.width;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];

						// Rewriting in place works because each pixel's output goes back into the
						// same byte it was read from.
						for (int k1n = 0, k2n = 0; k1n < aby0.length;) {
							int v1 = aby0[k1n++];
							int v2 = ((v1 >> shift_r & fromr) * mr3) / fromr << mr1
									| ((v1 >> shift_g & fromg) * mg3) / fromg << mr2 | ((v1 & fromb) * mb3)
											/ fromb;
							aby0[k2n++] = (byte) (v2);
						}
					}
				}
				bo_rescaled = true;
			}
			break;
		}
		// Converts from two big-endian bytes per pixel with the same per-component rescale. Above
		// depth 16 it moves to three bytes per pixel; otherwise it rewrites in place when some
		// input component is wider.
		case 3: {
			int mr1 = img_bits_3 + img_bits_4;
			int mr2 = img_bits_4;

			int mr3 = (1 << img_bits_2) - 1;
			int mg3 = ((1 << img_bits_3) - 1);
			int mb3 = ((1 << img_bits_4) - 1);

			int shift_r = img_buf_bits_g + img_buf_bits_b;
			int shift_g = img_buf_bits_b;

			int fromr = (1 << img_buf_bits_r) - 1;
			int fromg = (1 << img_buf_bits_g) - 1;
			int fromb = (1 << img_buf_bits_b) - 1;

			if (in_bits > 16) {
				img_pagebuffer_size_h = ds_dimPage.width * 3;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];
						aby2 = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[w] = aby2;
						for (int k1n = 0, k2n = 0; k1n < aby0.length;) {
							// m_read_short_be gives the 16-bit value at byte k1n, high byte first.
							int v1 = c_easyprint.m_read_short_be(aby0, k1n);
							k1n += 2;
							int b0 = v1 >> shift_r & fromr;
							int b1 = v1 >> shift_g & fromg;
							int b2 = v1 & fromb;
							int v2 = ((b0 * mr3) / fromr << mr1) | ((b1 * mg3) / fromg << mr2) | ((b2 * mb3) / fromb);
							aby2[k2n++] = (byte) (v2 >> 16);
							aby2[k2n++] = (byte) (v2 >> 8);
							aby2[k2n++] = (byte) v2;
						}
					}
				}
				img_buf_colormode = 4;
				bo_rescaled = true;
			} else if (img_buf_bits_r < img_bits_2 || img_buf_bits_g < img_bits_3
					|| img_buf_bits_b < img_bits_4) {
				img_pagebuffer_size_h = ds_dimPage.width * 2;
				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];

						for (int k1n = 0, k2n = 0; k1n < aby0.length;) {
							int v1 = c_easyprint.m_read_short_be(aby0, k1n);
							k1n += 2;
							int b0 = v1 >> shift_r & fromr;
							int b1 = v1 >> shift_g & fromg;
							int b2 = v1 & fromb;
							int v2 = ((b0 * mr3) / fromr << mr1) | ((b1 * mg3) / fromg << mr2) | ((b2 * mb3) / fromb);
							aby0[k2n++] = (byte) (v2 >> 8);
							aby0[k2n++] = (byte) v2;
						}
					}
				}
				bo_rescaled = true;
			}
			break;
		}
		// Three bytes per pixel is the deepest layout, so only an in-place rescale can happen, and
		// only when some input component is wider than the buffered one.
		case 4:
			if (img_buf_bits_r < img_bits_2 || img_buf_bits_g < img_bits_3
					|| img_buf_bits_b < img_bits_4) {
				int mr1 = img_bits_3 + img_bits_4;
				int mr2 = img_bits_4;

				int mr3 = (1 << img_bits_2) - 1;
				int mg3 = ((1 << img_bits_3) - 1);
				int mb3 = ((1 << img_bits_4) - 1);

				int shift_r = img_buf_bits_g + img_buf_bits_b;
				int shift_g = img_buf_bits_b;

				int fromr = (1 << img_buf_bits_r) - 1;
				int fromg = (1 << img_buf_bits_g) - 1;
				int fromb = (1 << img_buf_bits_b) - 1;
				img_pagebuffer_size_h = ds_dimPage.width * 3;

				while (--w >= 0) {
					if (aabyg_pagebuffer[w] != null) {
						aby0 = aabyg_pagebuffer[w];

						for (int k1n = 0, k2n = 0; k1n < aby0.length;) {
							// Reads one pixel's three bytes, high byte first, before overwriting
							// those same three bytes with the rescaled value.
							int v1 = (aby0[k1n++] & 0xff) << 16 | (aby0[k1n++] & 0xff) << 8 | (aby0[k1n++] & 0xff);
							int b0 = v1 >> shift_r & fromr;
							int b1 = v1 >> shift_g & fromg;
							int b2 = v1 & fromb;
							int v2 = ((b0 * mr3) / fromr << mr1) | ((b1 * mg3) / fromg << mr2) | ((b2 * mb3) / fromb);
							aby0[k2n++] = (byte) (v2 >> 16);
							aby0[k2n++] = (byte) (v2 >> 8);
							aby0[k2n++] = (byte) v2;
						}
					}
				}
				bo_rescaled = true;
			}
			break;
		}

		// After any change the buffer adopts the input widths. White becomes the all-ones value,
		// for example 0xFFFF for 16 bits, which the drawing methods use to prefill new rows.
		if (bo_rescaled) {
			img_buf_color_mask = (1 << in_bits) - 1;
			img_buf_color_white = img_buf_color_mask;
			img_buf_bits_r = img_bits_2;
			img_buf_bits_g = img_bits_3;
			img_buf_bits_b = img_bits_4;
		}

	}

	/**
	 * Records a drawn area for ejectpage. The area is clipped to the imageable rectangle and added
	 * to the page bounding box. If it exactly continues the last recorded rectangle, it is merged
	 * into that rectangle: this means the same x and width while touching above or below, or the
	 * same y and height while touching left or right. Otherwise it is appended. Example: last (10,
	 * 0, 5, 1) and new (10, 1, 5, 1) merge into (10, 0, 5, 2).
	 */
	private void mark2bprinted(int xoffset, int yoffset, int wimage, int himage) {
		Rectangle rect = ds_rect_imageable.intersection(new Rectangle(xoffset, yoffset, wimage, himage));
		if (dsg_rect2bprinted != null) {
			unionR(dsg_rect2bprinted, rect);
			Rectangle last = c_datahelper.last_element(ds_vec_rects2bprinted);
			if ((last.x == rect.x && last.width == rect.width && (last.y + last.height == rect.y || last.y == rect.y
					+ rect.height)) || (last.y == rect.y && last.height == rect.height && (last.x + last.width == rect.x || last.x == rect.x
					+ rect.width))) {
				unionR(last, rect);
				return;
			}
		} else {
			ds_vec_rects2bprinted = new ArrayList<Rectangle>();
			// The bounding box is a copy, so later merges into list entries, the first of which is
			// this same rect, leave the box unchanged.
			dsg_rect2bprinted = new Rectangle(rect);
		}
		ds_vec_rects2bprinted.add(rect);
	}

	/**
	 * Calculate union of rectangle rect and (x,y,_right,_bottom)
	 * 
	 * @param rect
	 *            first rectangle
	 * @param x
	 *            left
	 * @param y
	 *            top
	 * @param _right
	 *            right
	 * @param _bottom
	 *            bottom
	 */
	protected static void unionR(Rectangle rect, int x, int y, int _right, int _bottom) {
		// Writes the bounding box of both areas back into rect, changing the caller's object. The
		// second area is given by its edges, not by width and height.
		int min = Math.min(rect.x, x);
		int max = Math.max(rect.x + rect.width, _right);
		int top = Math.min(rect.y, y);
		int bottom = Math.max(rect.y + rect.height, _bottom);
		rect.setBounds(min, top, max - min, bottom - top);
	}

	/**
	 * Calculate union of rectangle rect and rectangle rect2
	 * 
	 * @param rect
	 *            first rectangle
	 * @param rect2
	 *            second rectangle
	 */
	protected static void unionR(Rectangle rect, Rectangle rect2) {
		// Same in-place bounding box, with the second area given as a Rectangle.
		int min = Math.min(rect.x, rect2.x);
		int max = Math.max(rect.x + rect.width, rect2.x + rect2.width);
		int top = Math.min(rect.y, rect2.y);
		int bottom = Math.max(rect.y + rect.height, rect2.y + rect2.height);
		rect.setBounds(min, top, max - min, bottom - top);
	}

	/**
	 * Splits the area to be printed into tiles of at most 1000000 pixels and
	 * keeps the tiles that intersect a printed rectangle
	 * 
	 * @return size of one tile, or null if nothing is to be printed
	 */
	private Dimension optimizeRects() {
		// The divisor temp grows until one tile holds at most 1,000,000 pixels; a tile is the box
		// split into temp parts per side, rounded up. For a 3000 x 2000 box this ends with tiles
		// of 1000 x 667, laid out 3 by 3. Tiles are scanned from the bottom-right, and a tile is
		// kept only when it intersects at least one recorded rectangle, so blank stretches produce
		// no image. Edge tiles may reach past the box.
		if (ds_vec_rects2bprinted.size() == 0)
			return null;
		Rectangle rect2bprinted = this.dsg_rect2bprinted;
		ArrayList<Rectangle> optimizedList = new ArrayList<Rectangle>();

		int xrects = 0, yrects = 0, wrects = rect2bprinted.width, hrects = rect2bprinted.height;

		int temp = 1;
		while (wrects * hrects > 1000000) {
			wrects = (rect2bprinted.width + temp - 1) / temp;
			hrects = (rect2bprinted.height + temp - 1) / temp;
			temp++;
		}

		Rectangle optimrect = new Rectangle();

		// Number of tile columns and rows, rounded up; the scan starts at the last tile in each
		// direction.
		xrects = (rect2bprinted.width + wrects - 1) / wrects;
		yrects = (rect2bprinted.height + hrects - 1) / hrects;
		optimrect.width = wrects;
		optimrect.height = hrects;
		optimrect.x = rect2bprinted.x + (xrects - 1) * wrects;
		optimrect.y = rect2bprinted.y + (yrects - 1) * hrects;

		while (optimrect.y >= rect2bprinted.y) {
			optimrect.x = rect2bprinted.x + (xrects - 1) * wrects;
			while (optimrect.x >= rect2bprinted.x) {
				temp = ds_vec_rects2bprinted.size();
				// Searches the recorded rectangles from the end for one that touches this tile;
				// temp is left at its index, or at -1 if none does.
				while (--temp >= 0 && !ds_vec_rects2bprinted.get(temp).intersects(optimrect))
					;
				if (temp >= 0) {
					optimizedList.add(new Rectangle(optimrect));
				}
				optimrect.x -= wrects;
			}
			optimrect.y -= hrects;
		}
		// The tile list replaces the recorded list, so the original marks are gone after this
		// call.
		ds_vec_rects2bprinted = optimizedList;
		return new Dimension(wrects, hrects);
	}

	/**
	 * Draws one soft font character into the raster at (i_x, i_y) in the current colour. The
	 * character is a 1-bit bitmap i_dx wide and i_dy high whose rows start on byte boundaries. In
	 * layouts 1 to 4, set bits are painted and clear bits leave the raster as it is; layout 0
	 * hands each row to m_copy_pixels_1bpp. Rows and columns off the page are skipped, and the
	 * whole character box is marked afterward.
	 */
	@Override
	public void m_drawsoftfontchar(
			byte[] abypt_bitmap,
			int i_x,
			int i_y,
			int i_dx,
			int i_dy,
			int i_xincr,
			int i_yincr) {
		int imgcolor = img_currentcolor_rgb;
		int img_buf_color_white = this.img_buf_color_white;
		byte[][] aabyg_pagebuffer = this.aabyg_pagebuffer;
		// Character height; the loops below count i_dy down
		int height = i_dy;
		// Rows present in the bitmap
		int wbytes = (i_dx + 7) >> 3;
		// A short bitmap limits the rows drawn: 9 pixels wide means 2 bytes per row, so a 20-byte
		// bitmap allows at most 10 rows.
		if (wbytes > 0 && i_dy > abypt_bitmap.length / wbytes)
			i_dy = abypt_bitmap.length / wbytes;
		// Columns of the character that lie on the page
		int colfirst = Math.max(0, -i_x);
		int colend = Math.min(i_dx, ds_dimPage.width - i_x);
		// Rows at or past rowend are skipped; rowend is 0 when no raster exists.
		int rowend = aabyg_pagebuffer != null ? aabyg_pagebuffer.length : 0;
		switch (img_buf_colormode) {
		default:
			break;
		// Layout 0 walks rows top-down. Rows above the page only advance the source offset, and
		// the first row past the raster ends the loop.
		case 0: {
			int wbits = (i_dx + 7) >> 3;
			int xoff = 0;
			int k = 0;
			while (k < i_dy) {
				int yoff = i_y + k++;
				if (yoff < 0) {
					xoff += wbits;
					continue;
				}
				if (yoff >= rowend)
					break;
				byte[] scanline = aabyg_pagebuffer[yoff];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[yoff] = scanline;
					int j = scanline.length;
					while (--j >= 0) {
						scanline[j] = (byte) 0xff;
					}
				}
				// Copies the visible columns, passing the source byte and bit of the first visible
				// column, its page x and the count of visible columns.
				if (colend > colfirst)
					m_copy_pixels_1bpp(abypt_bitmap, xoff + (colfirst >> 3), colfirst & 0x07, scanline, 0, i_x
							+ colfirst, colend - colfirst, false);
				xoff += wbits;
			}
			break;
		}
		case 1: {
			// Bits 2, 1 and 0 of the current colour, each moved to 0x80 by shifting into the sign
			// bit and back down 24 places; r is 0x80 when bit 2 is set, else 0. Shifting right by
			// a pixel's bit index then places the bit at that pixel.
			int r = (imgcolor >>> 2) << 31 >>> 24;
			int gc = (imgcolor >>> 1) << 31 >>> 24;
			int b = imgcolor << 31 >>> 24;
			int wbits = (i_dx + 7) >>> 3;
			int plane0 = img_pagebuffer_size_h / 3;

			// Layouts 1 to 4 walk rows bottom-up, so a row above the page ends the loop, while a
			// row below the page is just skipped.
			while (--i_dy >= 0) {
				int xbit = i_dy * wbits;
				int yoff = i_y + i_dy;
				if (yoff < 0)
					break;
				if (yoff >= rowend)
					continue;
				byte[] scanline = aabyg_pagebuffer[yoff];
				// A missing row is created and set to all ones, the untouched value in the plane
				// layout.
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[yoff] = scanline;
					int j = scanline.length;
					while (--j >= 0) {
						scanline[j] = (byte) 0xff;
					}
				}
				int plane1 = plane0 << 1;
				int j = colend;
				while (--j >= colfirst) {
					if ((abypt_bitmap[xbit + (j >> 3)] & (0x80 >> (j & 0x07))) != 0) {
						int xoff = i_x + j >>> 3;
						int k = i_x + j & 0x07;
						// kf keeps every bit of the byte except this pixel's. For k = 3, 0xff7f
						// >>> 3 = 0x1fef, whose low byte 0xef clears bit 0x10. Each plane is
						// cleared at this pixel, then set from its colour bit.
						int kf = 0xff7f >>> k;
						scanline[xoff] &= kf;
						scanline[xoff] |= r >>> k;
						scanline[xoff + plane0] &= kf;
						scanline[xoff + plane0] |= gc >>> k;
						scanline[xoff + plane1] &= kf;
						scanline[xoff + plane1] |= b >>> k;
					}
				}
			}

			break;
		}
		case 2:
			while (--i_dy >= 0) {
				int xbit = i_dy * ((i_dx + 7) >>> 3);
				int yoff = i_y + i_dy;
				if (yoff < 0)
					break;
				if (yoff >= rowend)
					continue;
				byte[] scanline = aabyg_pagebuffer[yoff];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[yoff] = scanline;
					int j = scanline.length;
					while (--j >= 0) {
						scanline[j] = (byte) img_buf_color_white;
					}
				}
				int j = colend;
				while (--j >= colfirst) {
					if ((abypt_bitmap[xbit + (j >> 3)] & (0x80 >>> (j & 0x07))) != 0) {
						// One byte per pixel: the low 8 bits of the current colour are stored for
						// each set bit.
						scanline[i_x + j] = (byte) (imgcolor);
					}
				}
			}
			break;
		case 3:
			while (--i_dy >= 0) {
				int xbit = i_dy * ((i_dx + 7) >>> 3);
				int yoff = i_y + i_dy;
				if (yoff < 0)
					break;
				if (yoff >= rowend)
					continue;
				byte[] scanline = aabyg_pagebuffer[yoff];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[yoff] = scanline;
					int j = scanline.length;
					// Fills pairs from the end, with the low byte at the odd index, so each pixel
					// holds white as a big-endian value.
					while (--j > 0) {
						scanline[j--] = (byte) img_buf_color_white;
						scanline[j] = (byte) (img_buf_color_white >> 8);
					}
				}
				int j = colend;
				while (--j >= colfirst) {
					if ((abypt_bitmap[xbit + (j >> 3)] & (0x80 >>> (j & 0x07))) != 0) {
						// Pixel x starts at byte 2x, and the colour's high byte goes first.
						int imgx = i_x + j << 1;
						scanline[imgx] = (byte) ((imgcolor >> 8) & 0xff);
						scanline[imgx + 1] = (byte) (imgcolor & 0xff);
					}
				}
			}
			break;
		case 4:
			while (--i_dy >= 0) {
				int xbit = i_dy * ((i_dx + 7) >>> 3);
				int yoff = i_y + i_dy;
				if (yoff < 0)
					break;
				if (yoff >= rowend)
					continue;
				byte[] scanline = aabyg_pagebuffer[yoff];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[yoff] = scanline;
					int j = scanline.length;
					while (--j > 0) {
						scanline[j--] = (byte) img_buf_color_white;
						scanline[j--] = (byte) (img_buf_color_white >> 8);
						scanline[j] = (byte) (img_buf_color_white >> 16);
					}
				}
				int j = colend;
				while (--j >= colfirst) {
					if ((abypt_bitmap[xbit + (j >> 3)] & (0x80 >> (j & 0x07))) != 0) {
						// Pixel x starts at byte 3x, and the colour's three low bytes are stored
						// high byte first.
						int imgx = (i_x + j) * 3;
						scanline[imgx] = (byte) ((imgcolor >> 16) & 0xff);
						scanline[imgx + 1] = (byte) ((imgcolor >> 8) & 0xff);
						scanline[imgx + 2] = (byte) (imgcolor & 0xff);
					}
				}
			}
			break;
		}
		// Marks the whole character box using the original height, including rows skipped off the
		// page; mark2bprinted clips it to the imageable area.
		if (i_dx > 0 && height > 0) {
			mark2bprinted(i_x, i_y, i_dx, height);
		}
	}

	/**
	 * Resident characters bypass the raster and are drawn straight onto the page graphics. A start
	 * point outside the imageable area draws nothing and returns width 0. Otherwise the width
	 * comes from ds_fm, the metrics that m_updateresidentfont set up.
	 */
	@Override
	public int m_drawresidentchar(String s, int i, int j) throws c_errorcode_exception {
		if (!ds_rect_imageable.contains(i, j))
			return 0;
		int k = img_currentcolor_rgb;
		m_graphics_draw_string(s, i, j);
		return ds_fm.stringWidth(s);
	}

	/**
	 * Draws one line of a 1-bit picture, one pixel per bit, most significant bit first, drawing
	 * the set bits. With bo_resolution true the line runs down the page from (xpos - angle *
	 * xratio, ypos); otherwise it runs across from (xpos, ypos + angle * yratio). Each source
	 * pixel covers xratio by yratio device pixels. Leading and trailing zero bytes are skipped,
	 * the run is clipped to the page, and the touched area is marked for ejectpage.
	 */
	@Override
	public void m_printpicline(byte[] linesegment, int xpos, int ypos, int nopixels, int angle, boolean bo_resolution) {
		// Single black pixel source for scaled copies
		byte[] aby_pixel = { (byte) 0xff };
		// Integer scale from device resolution to picture resolution: at 600 dpi with a 300 dpi
		// maximum, each source pixel becomes 2 device pixels.
		int xratio = img_resolution_x / img_max_xdpi;
		int yratio = img_resolution_y / img_max_ydpi;

		int img_buf_color_white = this.img_buf_color_white;
		int img_buf_color_black = this.img_buf_color_black;
		int curbit = 0;
		int bitcount = 0;
		int xx0 = 0;
		int xx1 = 0;
		int yy0;
		int yy1;
		int linelength = linesegment.length;

		// k3 is the first non-zero byte; an all-zero line draws nothing.
		int k3;
		for (k3 = 0; k3 < linesegment.length && linesegment[k3] == 0; k3++)
			;
		if (k3 == linesegment.length)
			return;
		// k5 becomes the last non-zero byte, and the scan stops at index 0.
		int k5 = linesegment.length;
		while (--k5 > 0 && linesegment[k5] == 0)
			;
		if (k5 < k3)
			return;
		// Bit range worth drawing: xrun is the first bit of byte k3 and xend is the bit just past
		// byte k5. For k3 = 2 and k5 = 4 that is bits 16 to 39.
		int xrun = k3 << 3;
		k5++;
		int xend = k5 << 3;

		int x;
		int y;
		int bitpos;
		int count;
		if (bo_resolution) {
			x = xpos - angle * xratio;
			bitpos = xrun;
			y = ypos + bitpos * yratio;
			count = nopixels - bitpos;
			if (count + bitpos > xend)
				count = xend - bitpos;
			// Pixels above the page are dropped from the start of the run. With y = -5 and yratio
			// 2, y / yratio is -2, so 2 source bits are skipped, the count shrinks by 2 and
			// drawing starts at row 0.
			if (y < 0) {
				bitpos -= y / yratio;
				count += y / yratio;
				y = 0;
			}
			// A line that starts below the page, or lies left or right of it, draws nothing.
			if (y >= ds_dimPage.height || x < 0 || x >= ds_dimPage.width)
				return;
			// Limits the run so that its last scaled pixel stays above the page bottom.
			if (y + count * yratio >= ds_dimPage.height)
				count = (ds_dimPage.height - y) / yratio;
		} else {
			y = ypos + angle * yratio;
			bitpos = xrun;
			x = xpos + bitpos * xratio;
			count = nopixels - bitpos;
			if (count + bitpos > xend)
				count = xend - bitpos;
			// Same left-edge clipping as in the vertical case, applied to x.
			if (x < 0) {
				bitpos -= x / xratio;
				count += x / xratio;
				x = 0;
			}
			if (x >= ds_dimPage.width || y < 0 || y >= ds_dimPage.height)
				return;
			if (x + count * xratio >= ds_dimPage.width)
				count = (ds_dimPage.width - x) / xratio;
		}
		int img_pagebuffer_size_h = this.img_pagebuffer_size_h;
		byte[][] aabyg_pagebuffer = this.aabyg_pagebuffer;
		if (bo_resolution) {
			if (linelength > 0) {
				// Loads the source byte holding bit bitpos into the top of curbit, so the sign bit
				// is the next pixel. For bitpos 11 the byte index is 1 and the shift is 27, so bit
				// 0x10, pixel 3 of that byte, lands in the sign bit; bitcount records that 5 bits
				// of the byte remain.
				if (bitpos != 0) {
					int l_ = bitpos & 0x7;
					bitpos >>= 3;
					if (bitpos >= linelength)
						return;
					curbit = linesegment[bitpos++] << (24 + l_);
					bitcount = 8 - l_;
				} else {
					curbit = linesegment[bitpos++] << 24;
					bitcount = 8;
				}
			}
			// xc counts the pixels still to draw, and run is how many of them the current byte
			// supplies. The marked area is computed up front from the full run: one scaled pixel
			// wide plus one, and xc scaled pixels tall plus one.
			int xc = count;
			int run = Math.min(bitcount, xc);
			int row = y;
			xx0 = x;
			xx1 = x + xratio + 1;
			yy0 = row;
			yy1 = row + xc * yratio + 1;
			switch (img_buf_colormode) {
			default:
				break;
			case 0:
				// Unscaled layout 0: each set bit clears column x's bit in successive rows. This
				// is the same value the int overload writes for a non-white pixel in layout 0.
				if (xratio == 1 && yratio == 1) {
					int xbyte = x >>> 3;
					// kf clears only column x's bit: for x & 7 = 2, 0xff7f >>> 2 has low byte
					// 0xdf.
					int kf = 0xff7f >>> (x & 7);
					while (xc > 0) {
						xc -= run;
						while (--run >= 0) {
							// A negative curbit means the next source pixel is set; curbit shifts
							// left after every row, whether the pixel is set or not.
							if (curbit < 0) {
								byte[] aby = aabyg_pagebuffer[row];
								if (aby == null) {
									aby = new byte[img_pagebuffer_size_h];
									aabyg_pagebuffer[row] = aby;
									int i = img_pagebuffer_size_h;
									while (--i >= 0) {
										aby[i] = (byte) 0xff;
									}
								}
								aby[xbyte] &= (byte) kf;
							}
							row++;
							curbit <<= 1;
						}
						// When the source bytes run out, the loop ends even if xc is still
						// positive. Otherwise the next byte is loaded and run becomes the lesser
						// of xc and 8.
						if (bitpos >= linelength)
							break;
						curbit = linesegment[bitpos++] << 24;
						run = xc < 8 ? xc : 8;
					}
					break;
				}
				// Scaled case: for each set bit, every one of the yratio rows gets an
				// m_copy_pixels_1bpp call with the single-pixel source aby_pixel, a count of 1 and
				// the scale xratio.
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							for (int y2 = row; y2 < row + yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y2];
								if (aby == null) {
									aby = new byte[img_pagebuffer_size_h];
									aabyg_pagebuffer[y2] = aby;
									int i = img_pagebuffer_size_h;
									while (--i >= 0) {
										aby[i] = (byte) 0xff;
									}
								}
								m_copy_pixels_1bpp(aby_pixel, 0, 0, aby, 0, x / xratio, 1, xratio, false);
							}
						}
						row += yratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			// Layout 1 makes the same copy once per plane, at offsets 0, plane0 and 2 * plane0.
			case 1: {
				int plane0 = img_pagebuffer_size_h / 3;
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							for (int y2 = row; y2 < row + yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y2];
								if (aby == null) {
									aby = new byte[img_pagebuffer_size_h];
									aabyg_pagebuffer[y2] = aby;
									int i = img_pagebuffer_size_h;
									while (--i >= 0) {
										aby[i] = (byte) 0xff;
									}
								}
								m_copy_pixels_1bpp(aby_pixel, 0, 0, aby, 0, x / xratio, 1, xratio, true);
								m_copy_pixels_1bpp(aby_pixel, 0, 0, aby, plane0, x / xratio, 1, xratio, true);
								m_copy_pixels_1bpp(aby_pixel, 0, 0, aby, plane0 << 1, x / xratio, 1, xratio, true);
							}
						}
						row += yratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			}
			// Layout 2: each set bit fills an xratio by yratio block with img_buf_color_black,
			// creating rows prefilled with white as needed.
			case 2:
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							for (int y2 = row; y2 < row + yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y2];
								if (aby == null) {
									aby = new byte[img_pagebuffer_size_h];
									aabyg_pagebuffer[y2] = aby;
									int i = img_pagebuffer_size_h;
									while (--i >= 0) {
										aby[i] = (byte) img_buf_color_white;
									}
								}
								for (int j = x; j < x + xratio; j++)
									aby[j] = (byte) img_buf_color_black;
							}
						}
						row += yratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			// Layout 3 stores black big-endian at byte 2x for xratio pixels per row.
			case 3:
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							for (int y2 = row; y2 < row + yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y2];
								if (aby == null) {
									aby = new byte[img_pagebuffer_size_h];
									aabyg_pagebuffer[y2] = aby;
									int i = img_pagebuffer_size_h;
									while (--i > 0) {
										aby[i--] = (byte) (img_buf_color_white);
										aby[i] = (byte) (img_buf_color_white >> 8);
									}
								}
								int offset = x << 1;
								for (int j = 0; j < xratio; j++) {
									aby[offset++] = (byte) (img_buf_color_black >> 8);
									aby[offset++] = (byte) img_buf_color_black;
								}
							}
						}
						row += yratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			// Layout 4 stores black as three bytes, high byte first, starting at byte 3x.
			case 4:
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							for (int y2 = row; y2 < row + yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y2];
								if (aby == null) {
									aby = new byte[img_pagebuffer_size_h];
									aabyg_pagebuffer[y2] = aby;
									int i = img_pagebuffer_size_h;
									while (--i > 0) {
										aby[i--] = (byte) (img_buf_color_white);
										aby[i--] = (byte) (img_buf_color_white >> 8);
										aby[i] = (byte) (img_buf_color_white >> 16);
									}
								}
								int offset = x * 3;
								for (int j = 0; j < xratio; j++) {
									aby[offset++] = (byte) (img_buf_color_black >> 16);
									aby[offset++] = (byte) (img_buf_color_black >> 8);
									aby[offset++] = (byte) img_buf_color_black;
								}
							}
						}
						row += yratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			}
		} else {
			// Across the page, every scaled pixel shares rows y to y + yratio - 1, and that band
			// also sets the marked height.
			int xc = count;
			int run = Math.min(bitcount, xc);
			int col = x;
			yy0 = y;
			yy1 = y + yratio + 1;
			switch (img_buf_colormode) {
			default:
				break;
			case 0:
				// Unscaled layout 0 copies xc bits, starting at source bit bitpos, straight into
				// row y at column x.
				if (xratio == 1 && yratio == 1) {
					byte[] aby = aabyg_pagebuffer[y];
					if (aby == null) {
						aby = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[y] = aby;
						int i = img_pagebuffer_size_h;
						while (--i >= 0) {
							aby[i] = (byte) 0xff;
						}
					}
					m_copy_pixels_1bpp(linesegment, 0, bitpos, aby, 0, x, xc, false);
				} else {
					for (int y2_ = y; y2_ < y + yratio; y2_++) {
						byte[] aby = aabyg_pagebuffer[y2_];
						if (aby == null) {
							aby = new byte[img_pagebuffer_size_h];
							aabyg_pagebuffer[y2_] = aby;
							int i = img_pagebuffer_size_h;
							while (--i >= 0) {
								aby[i] = (byte) 0xff;
							}
						}
						m_copy_pixels_1bpp(linesegment, 0, bitpos, aby, 0, col / xratio, xc, xratio, false);
					}
				}
				// Layouts 0 and 1 mark the full clipped run, whether or not its pixels are set.
				xx0 = col;
				xx1 = col + xc * xratio + 1;
				break;
			// Layout 1 copies the source bits into each of the three planes of every affected row.
			case 1: {
				int plane0 = img_pagebuffer_size_h / 3;
				for (int y2_ = y; y2_ < y + yratio; y2_++) {
					byte[] aby = aabyg_pagebuffer[y2_];
					if (aby == null) {
						aby = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[y2_] = aby;
						int i = img_pagebuffer_size_h;
						while (--i >= 0) {
							aby[i] = (byte) 0xff;
						}
					}
					m_copy_pixels_1bpp(linesegment, 0, bitpos, aby, 0, col / xratio, xc, xratio, false);
					m_copy_pixels_1bpp(linesegment, 0, bitpos, aby, plane0, col / xratio, xc, xratio, false);
					m_copy_pixels_1bpp(linesegment, 0, bitpos, aby, plane0 << 1, col / xratio, xc, xratio, false);
				}
				xx0 = col;
				xx1 = col + xc * xratio + 1;
				break;
			}
			case 2:
				// Layouts 2 to 4 walk the bits themselves, so the first source byte is loaded here
				// in the same way as in the vertical case.
				if (linelength > 0) {
					if (bitpos != 0) {
						int l_ = bitpos & 0x7;
						bitpos >>= 3;
						if (bitpos >= linelength)
							return;
						curbit = linesegment[bitpos++] << (24 + l_);
						run = 8 - l_;
					} else {
						curbit = linesegment[bitpos++] << 24;
						run = 8;
					}
				}
				// All yratio rows are created before the pixel loop, so the inner loop can index
				// them without null checks.
				for (int y2 = 0; y2 < yratio; y2++) {
					if (aabyg_pagebuffer[y + y2] == null) {
						byte[] aby = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[y + y2] = aby;
						int i = img_pagebuffer_size_h;
						while (--i >= 0) {
							aby[i] = (byte) img_buf_color_white;
						}
					}
				}
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							for (int y2 = 0; y2 < yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y + y2];
								for (int i = col; i < col + xratio; i++) {
									aby[i] = (byte) img_buf_color_black;
								}
							}
							// The marked span runs from the first set pixel to just past the last
							// one. An xx0 of 0 is read as unset, so a first set pixel at column 0
							// leaves it at 0 either way.
							if (xx0 == 0)
								xx0 = col;
							xx1 = col + xratio + 1;
						}
						col += xratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			// Layout 3: the same walk with two big-endian bytes per pixel, with rows prefilled
			// with white in pairs.
			case 3:
				if (linelength > 0) {
					if (bitpos != 0) {
						int l_ = bitpos & 0x7;
						bitpos >>= 3;
						if (bitpos >= linelength)
							return;
						curbit = linesegment[bitpos++] << (24 + l_);
						run = 8 - l_;
					} else {
						curbit = linesegment[bitpos++] << 24;
						run = 8;
					}
				}
				for (int y2 = 0; y2 < yratio; y2++) {
					if (aabyg_pagebuffer[y + y2] == null) {
						byte[] aby = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[y + y2] = aby;
						int i = img_pagebuffer_size_h;
						while (--i > 0) {
							aby[i--] = (byte) img_buf_color_white;
							aby[i] = (byte) (img_buf_color_white >> 8);
						}
					}
				}
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							if (xx0 == 0)
								xx0 = col;
							for (int y2 = 0; y2 < yratio; y2++) {
								int xpos1 = col << 1;
								byte[] aby = aabyg_pagebuffer[y + y2];
								for (int i = 0; i < xratio; i++) {
									aby[xpos1++] = (byte) (img_buf_color_black >> 8);
									aby[xpos1++] = (byte) img_buf_color_black;
								}
							}
							xx1 = col + xratio;
						}
						col += xratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			// Layout 4: the same walk with three bytes per pixel, high byte first.
			case 4:
				if (linelength > 0) {
					if (bitpos != 0) {
						int l_ = bitpos & 0x7;
						bitpos >>= 3;
						if (bitpos >= linelength)
							return;
						curbit = linesegment[bitpos++] << (24 + l_);
						run = 8 - l_;
					} else {
						curbit = linesegment[bitpos++] << 24;
						run = 8;
					}
				}
				for (int y2 = 0; y2 < yratio; y2++) {
					if (aabyg_pagebuffer[y + y2] == null) {
						byte[] aby = new byte[img_pagebuffer_size_h];
						aabyg_pagebuffer[y + y2] = aby;
						int i = img_pagebuffer_size_h;
						while (--i > 0) {
							aby[i--] = (byte) (img_buf_color_white);
							aby[i--] = (byte) (img_buf_color_white >> 8);
							aby[i] = (byte) (img_buf_color_white >> 16);
						}
					}
				}
				while (xc > 0) {
					xc -= run;
					while (--run >= 0) {
						if (curbit < 0) {
							if (xx0 == 0)
								xx0 = col;
							for (int y2 = 0; y2 < yratio; y2++) {
								byte[] aby = aabyg_pagebuffer[y + y2];
								int xbit = col * 3;
								for (int i = 0; i < xratio; i++) {
									aby[xbit++] = (byte) (img_buf_color_black >> 16);
									aby[xbit++] = (byte) (img_buf_color_black >> 8);
									aby[xbit++] = (byte) img_buf_color_black;
								}
							}
							xx1 = col + xratio;
						}
						col += xratio;
						curbit <<= 1;
					}
					if (bitpos >= linelength)
						break;
					curbit = linesegment[bitpos++] << 24;
					run = xc < 8 ? xc : 8;
				}
				break;
			}
		}
		// Marks only a non-empty box. In layouts 2 to 4 across the page the box stays empty when
		// no source bit was set.
		if (xx1 > xx0 && yy1 > yy0) {
			mark2bprinted(xx0, yy0, xx1 - xx0, yy1 - yy0);
		}
	}

	/**
	 * Draws one line of colour pixels, in the same two directions and with the same scaling and
	 * clipping as the bitmap overload. Pixels equal to img_color_white under img_color_mask are
	 * trimmed from both ends. The remaining run is passed to m_convert2rgb and then written into
	 * the raster, where values different from the buffer's white are painted. A depth check throws
	 * an Exception when the input depth exceeds what the layout holds, in every vertical layout
	 * and in horizontal layout 0.
	 */
	@Override
	public void m_printpicline(int pixels[], int xpos, int ypos, int nopixels, int angle, boolean bo_resolution)
			throws Exception {
		int xratio = img_resolution_x / img_max_xdpi;
		int yratio = img_resolution_y / img_max_ydpi;

		int color_mask = this.img_color_mask;

		int color_white = this.img_color_white;
		int inbits = img_bits_2 + img_bits_3 + img_bits_4;
		if (inbits == 0)
			inbits = img_bits_1;
		int xx0 = 0, yy0 = 0, xx1 = 0, yy1 = 0;
		int k3;
		// k3 is the first pixel that is not white in the input colour space; an all-white line
		// draws nothing.
		for (k3 = 0; k3 < pixels.length && (pixels[k3] & color_mask) == color_white; k3++)
			;
		if (k3 == pixels.length)
			return;
		int k5 = pixels.length;
		while (--k5 > 0 && (pixels[k5] & color_mask) == color_white)
			;
		if (k5 < k3)
			return;

		// After conversion, pixels are compared with the buffer's own mask and white, not with the
		// input ones.
		int buf_color_mask = img_buf_color_mask;
		int buf_color_white = img_buf_color_white;
		k5++;
		int x;
		int y;
		int pos;
		int count;
		// Clipping mirrors the bitmap overload, counted in pixels rather than bits: pos is the
		// first pixel to draw and count is how many.
		if (bo_resolution) {
			x = xpos - angle * xratio;
			pos = k3;
			y = ypos + pos * yratio;
			count = nopixels - pos;
			if (count + pos > k5)
				count = k5 - pos;
			if (y < 0) {
				pos -= y / yratio;
				count += y / yratio;
				y = 0;
			}
			if (y >= ds_dimPage.height || x < 0 || x >= ds_dimPage.width)
				return;
			if (y + count * yratio >= ds_dimPage.height)
				count = (ds_dimPage.height - y) / yratio;
		} else {
			y = ypos + angle * yratio;
			pos = k3;
			x = xpos + pos * xratio;
			count = nopixels - pos;
			if (count + pos > k5)
				count = k5 - pos;
			if (x < 0) {
				pos -= x / xratio;
				count += x / xratio;
				x = 0;
			}
			if (x >= ds_dimPage.width || y < 0 || y >= ds_dimPage.height)
				return;
			if (x + count * xratio >= ds_dimPage.width)
				count = (ds_dimPage.width - x) / xratio;
		}
		// Called on exactly the run about to be drawn, positions pos to pos + count - 1.
		m_convert2rgb(pixels, pos, count);
		int img_pagebuffer_size_h = this.img_pagebuffer_size_h;
		byte[][] aabyg_pagebuffer = this.aabyg_pagebuffer;
		int color;
		if (bo_resolution) {
			int row = y;
			xx0 = x;
			xx1 = x + xratio + 1;
			switch (img_buf_colormode) {
			default:
				break;
			case 0:
				// Layout 0 holds one bit, so deeper input is refused with an Exception. Non-white
				// pixels clear their bit; white ones leave the row untouched.
				if (inbits > 1)
					throw new Exception("color depth mismatch aaby_pb=1, input=" + inbits);
				while (count-- > 0) {
					if ((pixels[pos++] & buf_color_mask) != buf_color_white) {
						for (int j = row; j < row + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i >= 0) {
									aby[i] = (byte) 0xff;
								}
							}
							for (int i = x; i < x + xratio; i++) {
								aby[i >>> 3] &= ~(0x80 >>> (i & 0x7));
							}
						}
						// A yy0 of 0 is read as unset, so the marked span begins at the first
						// non-white row.
						if (yy0 == 0)
							yy0 = row;
						yy1 = row + yratio + 1;
					}
					row += yratio;
				}
				break;
			// Layout 1 takes bits 2, 1 and 0 of the colour into the three planes. For colour 5 at
			// column 9: byte 1, k7 = 1, and k8's low byte 0xbf clears bit 0x40. The first and
			// third planes then get 0x40, while the second gets 0.
			case 1: {
				if (inbits > 3)
					throw new Exception("color depth mismatch aaby_pb=3, input=" + inbits);
				int plane0 = img_pagebuffer_size_h / 3;
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = row; j < row + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i >= 0) {
									aby[i] = (byte) 0xff;
								}
							}
							for (int i = x; i < x + xratio; i++) {
								int k6 = i >>> 3;
								int k7 = i & 0x07;
								int k8 = 0xff7f >> k7;
								aby[k6] &= k8;
								aby[k6] |= (color & 0x04) << 5 >> k7;
								aby[k6 + plane0] &= k8;
								aby[k6 + plane0] |= (color & 0x02) << 6 >> k7;
								aby[k6 + (plane0 << 1)] &= k8;
								aby[k6 + (plane0 << 1)] |= (color & 0x01) << 7 >> k7;
							}
						}
						if (yy0 == 0)
							yy0 = row;
						yy1 = row + yratio + 1;
					}
					row += yratio;
				}
				break;
			}
			// Layout 2 stores the low byte of each non-white colour in xratio by yratio device
			// pixels.
			case 2:
				if (inbits > 8)
					throw new Exception("color depth mismatch aaby_pb=8, input=" + inbits);
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = row; j < row + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i >= 0) {
									aby[i] = (byte) (buf_color_white);
								}
							}
							for (int i = x; i < x + xratio; i++) {
								aby[i] = (byte) color;
							}
						}
						if (yy0 == 0)
							yy0 = row;
						yy1 = row + yratio + 1;
					}
					row += yratio;
				}
				break;
			// Layout 3 stores the low 16 bits big-endian at byte 2x.
			case 3:
				if (inbits > 16)
					throw new Exception("color depth mismatch aaby_pb=16, input=" + inbits);
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = row; j < row + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i > 0) {
									aby[i--] = (byte) (buf_color_white);
									aby[i] = (byte) (buf_color_white >> 8);
								}
							}
							for (int i = x; i < x + xratio; i++) {
								aby[i << 1] = (byte) (color >> 8);
								aby[(i << 1) + 1] = (byte) color;
							}
						}
						if (yy0 == 0)
							yy0 = row;
						yy1 = row + yratio + 1;
					}
					row += yratio;
				}
				break;
			// Layout 4 stores the low 24 bits as three bytes, high byte first, at byte 3x.
			case 4:
				if (inbits > 24)
					throw new Exception("color depth mismatch aaby_pb=24, input=" + inbits);
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = row; j < row + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i > 0) {
									aby[i--] = (byte) (buf_color_white);
									aby[i--] = (byte) (buf_color_white >> 8);
									aby[i] = (byte) (buf_color_white >> 16);
								}
							}
							for (int i = x; i < x + xratio; i++) {
								aby[i * 3] = (byte) (color >> 16);
								aby[i * 3 + 1] = (byte) (color >> 8);
								aby[i * 3 + 2] = (byte) color;
							}
						}
						if (yy0 == 0)
							yy0 = row;
						yy1 = row + yratio + 1;
					}
					row += yratio;
				}
				break;
			}

		} else {
			// Across the page, every pixel shares rows y to y + yratio - 1; the marked span in x
			// runs from the first non-white pixel to just past the last.
			int col = x;
			yy0 = y;
			yy1 = y + yratio + 1;
			switch (img_buf_colormode) {
			default:
				break;
			case 0:
				if (inbits > 1)
					throw new Exception("color depth mismatch aaby_pb=1, input=" + inbits);
				while (count-- > 0) {
					if ((pixels[pos++] & buf_color_mask) != buf_color_white) {
						for (int j = y; j < y + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i >= 0) {
									aby[i] = (byte) 0xff;
								}
							}
							for (int i = col; i < col + xratio; i++) {
								aby[i >>> 3] &= ~(0x80 >>> (i & 0x7));
							}
						}
						if (xx0 == 0)
							xx0 = col;
						xx1 = col + xratio + 1;
					}
					col += xratio;
				}
				break;
			case 1: {
				int plane0 = img_pagebuffer_size_h / 3;
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = y; j < y + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i >= 0) {
									aby[i] = (byte) 0xff;
								}
							}
							for (int i = col; i < col + xratio; i++) {
								int k6 = i >>> 3;
								int k7 = i & 0x07;
								int k8 = 0xff7f >> k7;
								aby[k6] &= k8;
								aby[k6] |= (color & 0x04) << 5 >> k7;
								aby[k6 + plane0] &= k8;
								aby[k6 + plane0] |= (color & 0x02) << 6 >> k7;
								aby[k6 + (plane0 << 1)] &= k8;
								aby[k6 + (plane0 << 1)] |= (color & 0x01) << 7 >> k7;
							}
						}
						if (xx0 == 0)
							xx0 = col;
						xx1 = col + xratio + 1;
					}
					col += xratio;
				}
				break;
			}
			case 2:
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = y; j < y + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i >= 0) {
									aby[i] = (byte) (buf_color_white);
								}
							}
							for (int i = col; i < col + xratio; i++) {
								aby[i] = (byte) color;
							}
						}
						if (xx0 == 0)
							xx0 = col;
						xx1 = col + xratio + 1;
					}
					col += xratio;
				}
				break;
			case 3:
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = y; j < y + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i > 0) {
									aby[i--] = (byte) (buf_color_white);
									aby[i] = (byte) (buf_color_white >> 8);
								}
							}
							for (int i = col; i < col + xratio; i++) {
								aby[i << 1] = (byte) (color >> 8);
								aby[(i << 1) + 1] = (byte) (color);
							}
						}
						if (xx0 == 0)
							xx0 = col;
						xx1 = col + xratio + 1;
					}
					col += xratio;
				}
				break;
			case 4:
				while (count-- > 0) {
					color = pixels[pos++];
					if ((color & buf_color_mask) != buf_color_white) {
						for (int j = y; j < y + yratio; j++) {
							byte[] aby = aabyg_pagebuffer[j];
							if (aby == null) {
								aby = new byte[img_pagebuffer_size_h];
								aabyg_pagebuffer[j] = aby;
								int i = aby.length;
								while (--i > 0) {
									aby[i--] = (byte) (buf_color_white);
									aby[i--] = (byte) (buf_color_white >> 8);
									aby[i] = (byte) (buf_color_white >> 16);
								}
							}
							for (int i = col; i < col + xratio; i++) {
								aby[i * 3] = (byte) (color >> 16);
								aby[i * 3 + 1] = (byte) (color >> 8);
								aby[i * 3 + 2] = (byte) (color);
							}
						}
						if (xx0 == 0)
							xx0 = col;
						xx1 = col + xratio + 1;
					}
					col += xratio;
				}
				break;
			}

		}
		if (xx1 > xx0 && yy1 > yy0) {
			mark2bprinted(xx0, yy0, xx1 - xx0, yy1 - yy0);
		}
	}

	/**
	 * Fills a rectangle by raster code. Code 0 is solid, code 1 writes the background, code 2 is a
	 * shade from 0 to 100, and code 3 is a 16 x 16 hatch chosen by li_shade_value; other codes
	 * draw nothing, as does a zero width or height. The pattern is written into the raster. Then
	 * either the area is marked for bitmap output, or a one-byte pattern is drawn directly as a
	 * cleared or filled rectangle.
	 */
	@Override
	public void m_fillrect(
			int by_rasterop_code,
			int li_shade_value,
			int li_y,
			int li_x,
			int li_dy,
			int li_dx,
			int li_patx,
			int li_paty) throws c_errorcode_exception {
		int patternwidth = 0;
		int patterndepth = 0;
		int patternbytesperline = 0;
		byte[] pattern = null;
		if (li_dy == 0 || li_dx == 0)
			return;
		boolean bo_backgroundpattern = false;
		switch (by_rasterop_code) {
		case 0: // Black
			patternwidth = 0x08;
			patterndepth = 1;
			patternbytesperline = patterndepth;
			pattern = new byte[1];
			pattern[0] = (byte) 0xff;
			break;
		// A single clear bit with bo_backgroundpattern set, so every pixel is written with the
		// buffer's white instead of being left alone.
		case 1: // White
			patternwidth = 1;
			patterndepth = 1;
			patternbytesperline = patterndepth;
			pattern = new byte[1];
			pattern[0] = 0;
			bo_backgroundpattern = true;
			break;

		case 2: // Gray shade: 0 = white, 100 = black
			if (li_shade_value == 0) {
				patternwidth = 1;
				patterndepth = 1;
				patternbytesperline = patterndepth;
				pattern = new byte[1];
				pattern[0] = 0;
				bo_backgroundpattern = true;

			} else if (li_shade_value == 100) {
				patternwidth = 8;
				patterndepth = 1;
				patternbytesperline = patterndepth;
				pattern = new byte[1];
				pattern[0] = (byte) 0xff;
			} else {
				patternwidth = 8 << 1;
				patterndepth = 16;
				patternbytesperline = patternwidth >>> 3;
				pattern = c_easyprint_j2v2.m_shade_pattern(li_shade_value);

			}
			break;
		// Hatches on a 16 x 16 grid with 2 bytes per row, built on a zeroed pattern; a shade value
		// outside 1 to 6 leaves it empty.
		case 3: {
			patternwidth = 8 << 1;
			patterndepth = 16;
			patternbytesperline = patternwidth >>> 3;
			pattern = new byte[patternbytesperline * patterndepth];
			int patwidth_bytes = ((patternwidth) >>> 3) > 0 ? ((patternwidth) >>> 3) : 1;
			int k = 0;
			switch (li_shade_value) {
			default:
				break;
			// Shade 1 fills the first patternbytesperline * patwidth_bytes = 4 bytes, which are
			// the first two pattern rows.
			case 1:
				k = patternbytesperline * patwidth_bytes;
				while (--k >= 0) {
					pattern[k] = (byte) 0xff;
				}
				break;
			// Shade 2 sets 0xff << (~2 & 7) = 0xE0 in the first byte of every row, giving a
			// 3-pixel stripe at the left of each row.
			case 2:
				k = (patterndepth - 1) * patternbytesperline;
				while (k >= 0) {
					pattern[k] = (byte) (0xff << ((~(patwidth_bytes)) & 0x7));
					if (patwidth_bytes > 8) {
						pattern[k + 1] = (byte) (0xff << ((~(patwidth_bytes)) & 0x7));
					}

					k -= patternbytesperline;
				}
				break;
			// Shade 3 sets pixel 15 - k in row k, at byte 1 - (k >> 3) and bit 1 << (k & 7). Row 0
			// gets pixel 15 and row 15 gets pixel 0.
			case 3:
				k = patterndepth;
				while (--k >= 0) {
					pattern[k * patternbytesperline + patternbytesperline - 1 - (k >> 3)] |= 1 << (k & 0x7);
				}
				break;
			// Shade 4 sets pixel k in row k, running from the top-left to the bottom-right.
			case 4:
				k = patterndepth;
				while (--k >= 0) {
					pattern[k * patternbytesperline + (k >> 3)] |= 0x80 >>> (k & 0x7);
				}
				break;
			// Shade 5 combines shades 1 and 2.
			case 5:
				k = patternbytesperline * patwidth_bytes;
				while (--k >= 0) {
					pattern[k] = (byte) 0xff;
				}
				k = (patterndepth - 1) * patternbytesperline;
				while (k >= 0) {
					pattern[k] |= (byte) (0xff << ((~(patwidth_bytes)) & 0x7));
					if (patwidth_bytes > 8) {
						pattern[k + 1] |= (byte) (0xff << ((~(patwidth_bytes)) & 0x7));
					}

					k -= patternbytesperline;
				}
				break;
			// Shade 6 combines shades 3 and 4.
			case 6:
				k = patterndepth;
				while (--k >= 0) {
					pattern[k * patternbytesperline + patternbytesperline - 1 - (k >> 3)] |= 1 << (k & 0x7);
					pattern[k * patternbytesperline + (k >> 3)] |= 0x80 >>> (k & 0x7);
				}
				break;
			}
			break;
		}
		default:
			return; // not supported
		}
		// The raster is filled for every supported code; the checks below decide how the area also
		// reaches the page.
		m_fillrect(pattern, patternwidth, patterndepth, li_y, li_x, li_dy, li_dx, li_patx, li_paty,
				bo_backgroundpattern);
		// Any pattern other than a single row at most 8 wide is only visible through the raster,
		// so its area is marked. Single-row patterns go straight to the graphics: an all-clear
		// background pattern clears the area, and an all-set byte fills it. Neither case is
		// marked.
		if ((patterndepth != 1 || patternwidth > 8)) {
			mark2bprinted(li_x, li_y, li_dx, li_dy);
		} else if (bo_backgroundpattern && pattern[0] == 0) {
			m_graphics_clear_rect(li_x, li_y, li_dx, li_dy);
		} else if (pattern[0] == (byte) 0xff) {
			m_graphics_fill_rect(li_x, li_y, li_dx, li_dy);
		}
	}

	/**
	 * Tiles pattern across the rectangle in the raster. pattern holds patterndepth rows of
	 * (patternwidth + 7) / 8 bytes, bit 7 first, anchored at (li_patx, li_paty). Set bits take the
	 * current colour; clear bits are written as the buffer's white only when bo_backgroundpattern
	 * is true, and are otherwise left alone. The rectangle is cut at the right and bottom page
	 * edges, and layout 0 hands each row to m_copy_pixels_1bpp.
	 */
	public void m_fillrect(
			byte[] pattern,
			int patternwidth,
			int patterndepth,
			int li_y,
			int li_x,
			int li_dy,
			int li_dx,
			int li_patx,
			int li_paty,
			boolean bo_backgroundpattern) throws c_errorcode_exception {
		int patternbytesperline = ((patternwidth + 7) / 8);
		int li_pattern_height = patterndepth;
		int imgcolor = img_currentcolor_rgb;
		int img_buf_color_white = this.img_buf_color_white;
		// Crop to page size if needed
		li_dy = Math.min(li_dy, ds_dimPage.height - li_y);
		// A rectangle reaching past the page keeps only the part on the page.
		li_dx = Math.min(li_dx, ds_dimPage.width - li_x);
		if (li_dy == 0 || li_dx == 0)
			return;

		// Byte offset of the pattern row for the row just below the rectangle, relative to
		// li_paty. The loops walk upward, stepping this back one pattern row at a time and
		// wrapping from 0 to the last row. Example: li_y 10, li_dy 5, li_paty 0, depth 16 and 2
		// bytes per row give 15 * 2 = 30.
		int li_ypatpos = ((li_y + li_dy) - li_paty) % li_pattern_height;
		// Java's % keeps the sign of the dividend, so a negative remainder is moved into the range
		// 0 to depth - 1.
		if (li_ypatpos < 0)
			li_ypatpos += li_pattern_height;
		li_ypatpos = li_ypatpos * patternbytesperline;

		switch (img_buf_colormode) {
		default:
			break;
		// Layout 0 copies each row in chunks that end at the pattern's right edge. With width 16
		// and li_x - li_patx = 5, the first chunk is 11 pixels from pattern column 5, followed by
		// whole 16-pixel runs from column 0.
		case 0:
			while (--li_dy >= 0) {
				byte[] scanline = aabyg_pagebuffer[li_y + li_dy];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[li_y + li_dy] = scanline;
					int i = scanline.length;
					while (--i >= 0)
						scanline[i] = (byte) 0xff;
				}
				int li_xpatpos = (li_x - li_patx) % patternwidth;
				if (li_xpatpos < 0)
					li_xpatpos += patternwidth;

				int j = li_x;
				while (j < li_x + li_dx) {
					int pb = Math.min(patternwidth - li_xpatpos, (li_x + li_dx) - j);
					m_copy_pixels_1bpp(pattern, li_ypatpos, li_xpatpos, scanline, 0, j, pb,
							bo_backgroundpattern);
					j += pb;
					li_xpatpos = 0;
				}

				li_ypatpos -= patternbytesperline;
				if (li_ypatpos < 0)
					li_ypatpos = (li_pattern_height - 1) * patternbytesperline;
			}
			break;
		// Layout 1 colour bits and white bits, each moved to 0x80 as in m_drawsoftfontchar.
		case 1: {

			int mr = (imgcolor >>> 2) << 31 >>> 24;
			int mg = (imgcolor >>> 1) << 31 >>> 24;
			int mb = (imgcolor) << 31 >>> 24;

			int mimagecolor_white_r = (img_buf_color_white >>> 2) << 31 >>> 24;
			int mimagecolor_white_g = (img_buf_color_white >>> 1) << 31 >>> 24;
			int mimagecolor_white_b = (img_buf_color_white) << 31 >>> 24;

			int plane0 = img_pagebuffer_size_h / 3;

			while (--li_dy >= 0) {
				byte[] scanline = aabyg_pagebuffer[li_y + li_dy];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[li_y + li_dy] = scanline;
					int i = scanline.length;
					while (--i >= 0)
						scanline[i] = (byte) 0xff;
				}

				// Columns run right to left, so the pattern column starts at the right edge
				// relative to li_patx, steps back, and wraps to patternwidth - 1.
				int li_xpatpos = ((li_x + li_dx) - li_patx) % patternwidth;
				if (li_xpatpos < 0)
					li_xpatpos += patternwidth;
				for (int j = (li_x + li_dx); --j >= li_x;) {
					// Tests pattern bit li_xpatpos: byte li_xpatpos >>> 3 of the current pattern
					// row, bit 7 - (li_xpatpos & 7), since ~n & 7 equals 7 - (n & 7).
					if (((pattern[li_ypatpos + (li_xpatpos >>> 3)] >>> (~li_xpatpos & 0x7)) & 0x01) != 0) {
						int k6 = j >>> 3;
						int k5 = j & 0x07;
						// Each of the three planes is cleared at this pixel and then set from its
						// colour bit; the planes are plane0 bytes apart.
						scanline[k6] &= 0xff7f >>> k5;
						scanline[k6] |= mr >>> k5;
						k6 += plane0;
						scanline[k6] &= 0xff7f >>> k5;
						scanline[k6] |= mg >>> k5;
						k6 += plane0;
						scanline[k6] &= 0xff7f >>> k5;
						scanline[k6] |= mb >>> k5;
					} else if (bo_backgroundpattern) {
						int k6 = j >>> 3;
						int k5 = j & 0x07;
						scanline[k6] &= 0xff7f >>> k5;
						scanline[k6] |= mimagecolor_white_r >>> k5;
						k6 += plane0;
						scanline[k6] &= 0xff7f >>> k5;
						scanline[k6] |= mimagecolor_white_g >>> k5;
						k6 += plane0;
						scanline[k6] &= 0xff7f >>> k5;
						scanline[k6] |= mimagecolor_white_b >>> k5;
					}
					--li_xpatpos;
					if (li_xpatpos < 0)
						li_xpatpos = patternwidth - 1;
				}
				li_ypatpos -= patternbytesperline;
				if (li_ypatpos < 0)
					li_ypatpos = (li_pattern_height - 1) * patternbytesperline;
			}
			break;
		}
		// Layout 2 stores the low byte of the colour, or of white for a background pixel.
		case 2:
			while (--li_dy >= 0) {
				byte[] scanline = aabyg_pagebuffer[li_y + li_dy];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[li_y + li_dy] = scanline;
					int i = scanline.length;
					while (--i >= 0)
						scanline[i] = (byte) img_buf_color_white;
				}
				int li_xpatpos = ((li_x + li_dx) - li_patx) % patternwidth;
				if (li_xpatpos < 0)
					li_xpatpos += patternwidth;
				for (int j = (li_x + li_dx); --j >= li_x;) {
					if (((pattern[li_ypatpos + (li_xpatpos >>> 3)] >>> (~li_xpatpos & 0x7)) & 0x01) != 0) {
						scanline[j] = (byte) imgcolor;
					} else if (bo_backgroundpattern) {
						scanline[j] = (byte) img_buf_color_white;
					}

					--li_xpatpos;
					if (li_xpatpos < 0)
						li_xpatpos = patternwidth - 1;
				}
				li_ypatpos -= patternbytesperline;
				if (li_ypatpos < 0)
					li_ypatpos = (li_pattern_height - 1) * patternbytesperline;

			}

			break;
		// Layout 3 stores two bytes per pixel at offset 2j, high byte first.
		case 3:
			while (--li_dy >= 0) {
				byte[] scanline = aabyg_pagebuffer[li_y + li_dy];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[li_y + li_dy] = scanline;
					int i = scanline.length;
					while (--i > 0) {
						scanline[i--] = (byte) img_buf_color_white;
						scanline[i] = (byte) (img_buf_color_white >> 8);
					}
				}

				int li_xpatpos = ((li_x + li_dx) - li_patx) % patternwidth;
				if (li_xpatpos < 0)
					li_xpatpos += patternwidth;
				for (int j = (li_x + li_dx); --j >= li_x;) {
					if (((pattern[li_ypatpos + (li_xpatpos >>> 3)] >>> (~li_xpatpos & 0x7)) & 0x01) != 0) {
						scanline[j << 1] = (byte) (imgcolor >> 8);
						scanline[(j << 1) + 1] = (byte) (imgcolor);
					} else if (bo_backgroundpattern) {
						scanline[j << 1] = (byte) (img_buf_color_white >> 8);
						scanline[(j << 1) + 1] = (byte) (img_buf_color_white);
					}

					--li_xpatpos;
					if (li_xpatpos < 0)
						li_xpatpos = patternwidth - 1;
				}
				li_ypatpos -= patternbytesperline;
				if (li_ypatpos < 0)
					li_ypatpos = (li_pattern_height - 1) * patternbytesperline;

			}
			break;
		// Layout 4 stores three bytes per pixel at offset 3j, high byte first.
		case 4:

			while (--li_dy >= 0) {
				byte[] scanline = aabyg_pagebuffer[li_y + li_dy];
				if (scanline == null) {
					scanline = new byte[img_pagebuffer_size_h];
					aabyg_pagebuffer[li_y + li_dy] = scanline;
					int i = scanline.length;
					while (--i > 0) {
						scanline[i--] = (byte) img_buf_color_white;
						scanline[i--] = (byte) (img_buf_color_white >> 8);
						scanline[i] = (byte) (img_buf_color_white >> 16);
					}
				}
				int li_xpatpos = ((li_x + li_dx) - li_patx) % patternwidth;
				if (li_xpatpos < 0)
					li_xpatpos += patternwidth;
				for (int j = (li_x + li_dx); --j >= li_x;) {
					if (((pattern[li_ypatpos + (li_xpatpos >>> 3)] >>> (~li_xpatpos & 0x7)) & 0x01) != 0) {
						scanline[j * 3] = (byte) (imgcolor >> 16);
						scanline[j * 3 + 1] = (byte) (imgcolor >> 8);
						scanline[j * 3 + 2] = (byte) (imgcolor);
					} else if (bo_backgroundpattern) {
						scanline[j * 3 + 0] = (byte) (img_buf_color_white >> 16);
						scanline[j * 3 + 1] = (byte) (img_buf_color_white >> 8);
						scanline[j * 3 + 2] = (byte) (img_buf_color_white);
					}

					--li_xpatpos;
					if (li_xpatpos < 0)
						li_xpatpos = patternwidth - 1;
				}
				li_ypatpos -= patternbytesperline;
				if (li_ypatpos < 0)
					li_ypatpos = (li_pattern_height - 1) * patternbytesperline;

			}
			break;
		}
	}

	/**
	 * Chooses an AWT logical font for a resident font and prepares metrics and a character image
	 * for it. Fixed pitch gives Monospaced; proportional families 0, 4, 6 and 52 give SansSerif,
	 * and other families give Serif. A pitch of 3 or more makes the font bold, and fontposture 1
	 * makes it italic. The font replaces the page graphics' font only once a page has started.
	 */
	@Override
	public int m_updateresidentfont(
			int fontfamily,
			int fontsize,
			byte pitch,
			byte fontposture,
			boolean bo_proportional,
			int dpi) throws c_errorcode_exception {
		String fontname = "Monospaced";
		int font_style = 0;
		if (bo_proportional) {
			switch (fontfamily) {
			default:
				fontname = "Serif";
				break;
			case 6:
			case 4:
			case 0:
			case 52:
				fontname = "SansSerif";
				break;
			}
		}
		if (pitch >= 3)
			font_style = Font.BOLD;
		if (fontposture == 1)
			font_style |= Font.ITALIC;
		// Converts points to device pixels, rounded up: 10 points at 300 dpi is (3000 + 71) / 72 =
		// 42.
		ds_font_charimg = new Font(fontname, font_style, (fontsize * dpi + 71) / 72);
		if (ds_font_charimg == null)
			ds_font_charimg = new Font("Monospaced", 0, (10 * dpi + 71) / 72);
		if (ds_font_charimg != null) {
			if (boc_page_started)
				m_graphics_set_font(ds_font_charimg);
			Component comp = get_component();
			// A temporary Graphics from the component supplies the metrics; its font is restored
			// and it is disposed afterward, so the component must be able to hand one out here.
			Graphics gimg = comp.getGraphics();
			Font oldfont = gimg.getFont();
			gimg.setFont(ds_font_charimg);
			ds_fm = gimg.getFontMetrics(ds_font_charimg);
			// Character cell: y is the baseline offset, the max ascent plus 1; the width is the
			// widest advance plus 1, and the height is the line height plus 2.
			ds_rectchar = new Rectangle(0, ds_fm.getMaxAscent() + 1, ds_fm.getMaxAdvance() + 1, ds_fm.getHeight() + 2);
			ds_charimg = comp.createImage(ds_rectchar.width, ds_rectchar.height);
			// The previous character image's Graphics is disposed before it is replaced.
			if (ds_gcharimg != null)
				ds_gcharimg.dispose();
			ds_gcharimg = ds_charimg.getGraphics();
			ds_gcharimg.setFont(ds_font_charimg);
			gimg.setFont(oldfont);
			gimg.dispose();
			// Pixel array sized to the new cell, width times height.
			ai_charimg = new int[ds_rectchar.width * ds_rectchar.height];
		}
		return ds_fm.charWidth('r'); // Default width
	}

}
