/*
 * Renders print pages into an in-memory raster and sends the drawn parts to the native printer
 * interface JIPrt when each page ends. m_startprint builds a 16-slot string property array,
 * through m_setpropts and, when needed, a printer selection dialog, and then opens the job.
 * m_start_page calls initColorMode(true), which allocates one byte array per page row, each row
 * created on first use, in a layout chosen from the colour depth; later calls convert the rows
 * already drawn when the depth grows. Glyph, picture-line and fill methods write into those rows,
 * and the glyph and picture-line methods also record the touched areas through mark2bprinted.
 * m_end_page calls ejectpage, which merges the areas in optimizeRects, repacks each one into a
 * bitmap for drawBitMap or drawBitMap32, feeds the sheet and resets all page state to mode -1.
 */
package hob.print.impl.sys;

import hob.cuc.awt.c_winjni;
import hob.cuc.c_datahelper;
import hob.cuc.c_dimension;
import hob.cuc.c_rectangle;
import hob.print.impl.JIPrt;
import hob.print.impl.c_easyprint;
import hob.print.impl.c_easyprint_mpe;
import hob.print.impl.ca_easyprint_impl;
import hob.tools.HOBException;

import java.util.ArrayList;
import java.util.Vector;

public class c_easyprint_native extends ca_easyprint_impl {
	
	/**
	 * Native printer interface used for opening and closing the job, starting and feeding pages,
	 * sending bitmaps, and the resident-text, fill and font requests that are forwarded without
	 * buffering.
	 */
	private final JIPrt jiprt;
	/**
	 * Job properties indexed by slot number and handed to jiprt.Open as a whole: slot 0 printer
	 * name, 1 page size name, 3 orientation, 4 output file, 5 copies, 6 and 7 custom height and
	 * width, 9 paper source, 10 and 11 resolutions, 12 collate, 14 media type, 15 duplex. Created
	 * once in m_startprint and kept, and m_update_mpe compares against it.
	 */
	private String[] propts = null;
	
	/**
	 * Palette levels for the 1-bit layout: pixel value 0 maps to 0x00 (black) and value 1 to 0xff
	 * (white). New 1-bit rows are filled with all ones, so blank pixels are 1 and drawn pixels are
	 * cleared to 0.
	 */
	static final byte[] byCmbw = { (byte) 0x0, (byte) 0xff };

	/**
	 * Used only by select_printer, to read the system printer list and the default printer.
	 */
	private final c_winjni ds_winjni;

	/**
	 * Layout of the page rows: -1 means no buffer for the current page; 0 is 1 bit per pixel, 1 is
	 * three 1-bit planes (red, green, blue) one after another in each row, 2 is one byte per
	 * pixel, 3 is two bytes per pixel with the high byte first, and 4 is three bytes per pixel in
	 * R, G, B order.
	 */
	private int img_buf_colormode = -1;
	/**
	 * One array per page row, indexed by y. A null row has not been drawn on and is treated as
	 * blank by ejectpage; the whole array is null between pages, which m_update_mpe uses to tell
	 * that no page is open.
	 */
	private byte[][] aabyg_pagebuffer = null;
	/**
	 * Page size in device pixels, set by m_setpropts; it gives the number of rows, the row width
	 * and the clipping bounds for every drawing method.
	 */
	protected c_dimension ds_dimPage = null;
	/**
	 * Touched areas of the current page in recording order; mark2bprinted appends to it or grows
	 * its last entry, and optimizeRects merges and removes entries before output.
	 */
	private ArrayList< c_rectangle > ds_vec_rects2bprinted = null;
	/**
	 * Bounding box of everything drawn on the current page; null means nothing was recorded, in
	 * which case ejectpage only feeds the sheet.
	 */
	protected c_rectangle dsg_rect2bprinted;
	/**
	 * Bytes per row in the current layout, for example 300 for a 2400-pixel row at 1 bit per pixel
	 * and 900 for the three-plane layout; in layout 1 a third of it is the size of one plane.
	 */
	private int img_pagebuffer_size_h;
	private long il_start_time = 0L;
	private long il_end_time = 0L;
	
	/**
	 * Only stores the collaborators; no page buffer exists until m_start_page runs.
	 */
	public c_easyprint_native ( final JIPrt jiprt, final c_winjni ds_winjni ) {
		
		this.jiprt = jiprt;
		this.ds_winjni = ds_winjni;
		
	}

	/**
	 * Opens a print job and returns 0 on success or 1 when the printer dialog is cancelled or
	 * jiprt.Open fails. The property array is filled before Open because Open receives the whole
	 * array at once.
	 */
	@Override
	public int m_startprint ( final int im_printdlg_mode, String prtname, final String filename, final c_easyprint_mpe dsg_mpe,
			                  final int pagewidth, final int pageheight, final boolean isSuppressCollate, final String prtJobName )
									 throws HOBException {
		if ( propts == null ) propts = new String[ 16 ];
		// With dialog mode 0 the name comes from the argument, and a null name becomes the string
		// "default", so the dialog check below is skipped.
		if ( im_printdlg_mode == 0 ) propts [ 0 ] = ( prtname == null )? "default" : prtname;
		// The dialog is shown only when the parent's dialog mode is 0 and no printer name is known
		// yet; select_printer returns false only when the user cancels, which ends the call with
		// 1.
		if (    ( dsg_parent.get_printdlg_mode () == 0 )
			 && ( propts [ 0 ] == null )
		     && ( select_printer ( propts ) == false ) ) {
			return 1;
		}
		// An output file name sets slot 2 to "file" and puts the path in slot 4 before the
		// remaining slots are filled.
		if ( filename != null ) {
			propts [ 2 ] = "file";
			propts [ 4 ] = filename;
		}
		m_setpropts ( propts, dsg_mpe, pagewidth, pageheight, isSuppressCollate );
		if ( !jiprt.Open ( prtJobName, propts ) ) {
			System.out.println ( "JIPrt.getPrintJob returned error " + jiprt.GetError() );
			return 1;
		}
		// With dialog mode 2 the chosen name is cleared after opening, so a later call does not
		// reuse it and can ask again.
		if ( im_printdlg_mode == 2 ) propts [ 0 ] = null;
		return 0;
	}

	/**
	 * Allocates a fresh page buffer first: after ejectpage the layout is -1, so
	 * initColorMode(true) picks a new layout from the current depth. Returns 2 when the native
	 * StartPage fails and 0 otherwise.
	 */
	@Override
	public int m_start_page() {
		initColorMode ( true );
		if ( !jiprt.StartPage() ) {
			return 2;
		}
		return 0;
	}

	/**
	 * Sends the buffered drawing and feeds the sheet; returns 2 when ejectpage reports failure.
	 */
	@Override
	public int m_end_page() {
		if ( !ejectpage() ) return 2;
		return 0;
	}

	/**
	 * Closes the native job and returns 2 when that fails.
	 */
	@Override
	public int m_close() {
		if ( !jiprt.Close() ) return 2;
		return 0;
	}

	/**
	 * Builds the list of printer names, preselects the system default and lets the parent show the
	 * selection box; the chosen name goes to slot 0. Returns true when no printers are found or
	 * the list cannot be read, leaving slot 0 unset, and false only when the box returns a
	 * negative index.
	 */
	private boolean select_printer ( final String[ ] propts ) {
		final Vector < String > system_printers;
		String[] printers;
		String[] defprt;
		String phys_printer_name;
		String phys_printer_port;
		int inp_sel;
		int idx;
		int idx_printers;
		
		try {
			system_printers = ds_winjni.getPrtList ();
			idx = system_printers.size ();
			// An empty printer list is not an error; the job simply goes on without a selected
			// name.
			if ( idx == 0 ) return true;
			printers = new String [ idx ];
			system_printers.copyInto ( printers );
			defprt = ds_winjni.getDefaultPrt ();
		} catch ( final HOBException e ) {
			System.err.println ( "Could not get system printers - " + e.getLocalizedMessage () );
			return true;
		}
		phys_printer_name = null;
		phys_printer_port = null;
		// The default printer is only used when the returned array holds at least a name and a
		// port.
		if ( ( defprt != null ) && ( defprt.length > 1 ) ) {
			phys_printer_name = defprt [ 0 ];
			phys_printer_port = defprt [ 1 ];
		}
		// Empty strings stand in for missing values so the comparisons below need no null checks.
		final String ds_phys_printer_name = ( phys_printer_name != null )? phys_printer_name : "";
		final String ds_phys_printer_port = ( phys_printer_port != null )? phys_printer_port : "";
		inp_sel = 0;
		idx_printers = 0;
		// the system list holds three entries per printer, the first one is the name
		final String[ ] ds_all_printers = new String [ printers.length / 3 ];
		// idx counts printers while idx_printers walks the flat list three entries at a time; a
		// list of 6 entries yields names from positions 0 and 3. An entry equal to the default
		// name or port, ignoring case, becomes the preselection, a later match wins, and with no
		// match the first printer stays preselected.
		for ( idx = 0; idx_printers < printers.length; idx++ ) {
			ds_all_printers [ idx ] = printers [ idx_printers++ ];
			if (    ( ds_phys_printer_name.equalsIgnoreCase ( ds_all_printers [ idx ] ) )
				 || ( ds_phys_printer_port.equalsIgnoreCase ( ds_all_printers [ idx ] ) ) ) {
				inp_sel = idx;
			}
			idx_printers += 2;
		}
		// The returned index refers to ds_all_printers; a negative value means the box was
		// cancelled.
		final int selected_printer = dsg_parent.m_show_print_box ( ds_all_printers, inp_sel );
		if ( selected_printer < 0 ) {
			return false;
		}
		propts [ 0 ] = ds_all_printers [ selected_printer ];
		return true;
	}

	/**
	 * Applies new page settings to an open job between pages. It returns false while a page buffer
	 * exists, that is between m_start_page and m_end_page; otherwise it sends only the slots that
	 * are set and differ from the job's array, one at a time through setstringproperty.
	 * m_setpropts also updates resolution, orientation and ds_dimPage here, so the next page's
	 * buffer uses the new size.
	 */
	@Override
	public boolean m_update_mpe ( final c_easyprint_mpe dsg_mpe, final int pagewidth, final int pageheight,
								  final boolean isSuppressCollate ) {
		if ( aabyg_pagebuffer != null ) {
			return false;
		}
		final String[] propts = new String [ 16 ];
		m_setpropts ( propts, dsg_mpe, pagewidth, pageheight, isSuppressCollate );
		// Slots left null by m_setpropts are skipped, so a property cannot be cleared through this
		// path.
		for ( int idx = 0; idx < propts.length; idx++ ) {
			if ( propts [ idx ] != null ) {
				if (    ( this.propts [ idx ] == null )
					 || ( !propts [ idx ].equals ( this.propts [ idx ] ) ) ) {
					jiprt.setstringproperty ( idx, propts [ idx ] );
				}
			}
		}
		return true;
	}

	/**
	 * Copies the settings from dsg_mpe into the given slots and also sets img_orientation, both
	 * resolutions and ds_dimPage as a side effect. The resolution must be non-zero when the page
	 * size code is not one of the listed ones, since it divides there.
	 */
	public void m_setpropts ( final String[] propts, final c_easyprint_mpe dsg_mpe, final int pagewidth, final int pageheight,
							  final boolean isSuppressCollate ) {
		String pagesize;

		img_orientation = dsg_mpe.im_pcl_orientation;
		img_resolution_x = dsg_mpe.im_pcl_resolution;
		img_resolution_y = dsg_mpe.im_pcl_resolution;
		ds_dimPage = new c_dimension ( pagewidth, pageheight );
		pagesize = null;
		// Known size codes map to a size name in slot 1; any other code gives a custom size
		// instead.
		switch ( dsg_mpe.im_pcl_pagesize ) {
			case 1 :
				pagesize = "executive";
				break;
			case 2 :
				pagesize = "letter";
				break;
			case 3 :
				pagesize = "legal";
				break;
			case 6 :
				pagesize = "ledger";
				break;
			case 26 :
				pagesize = "a4";
				break;
			case 27 :
				pagesize = "a3";
				break;
			case 80 :
				pagesize = "env_monarch";
				break;
			case 81 :
				pagesize = "env_10";
				break;
			case 90 :
				pagesize = "env_dl";
				break;
			case 91 :
				pagesize = "env_c5";
				break;
			case 100 :
				pagesize = "b5";
				break;
			default :
				// Custom size in hundredths of a millimetre: pixels / dpi gives inches and one
				// inch is 2540 hundredths of a millimetre, so 2480 pixels at 300 dpi gives 2480 *
				// 2540 / 300 = 20997.
				propts [ 7 ] = Integer.toString ( ( pagewidth * 2540 ) / img_resolution_x );
				propts [ 6 ] = Integer.toString ( ( pageheight * 2540 ) / img_resolution_y );
				break;
		}
		if ( pagesize != null ) propts [ 1 ] = pagesize;
		// Only orientation value 1 means landscape; every other value is written as portrait.
		if ( img_orientation == 1 ) propts [ 3 ] = "landscape";
		else propts [ 3 ] = "portrait";
		propts [ 5 ] = Integer.toString ( dsg_mpe.im_copies );
		// Collation is requested unless the caller suppresses it.
		propts [ 12 ] = ( isSuppressCollate ) ? "false" : "true";
		propts [ 9 ] = Integer.toString ( dsg_mpe.im_papersource );
		propts [ 14 ] = Integer.toString ( dsg_mpe.im_mediatype );
		// Both resolution slots carry the same value, because both axes were set from
		// im_pcl_resolution above.
		propts [ 10 ] = Integer.toString ( img_resolution_x );
		propts [ 11 ] = Integer.toString ( img_resolution_y );
		propts [ 15 ] = Integer.toString ( dsg_mpe.im_duplex );
		propts [ 2 ] = Integer.toString ( dsg_mpe.im_paperdestination );
	}

	/**
	 * Sends the drawn parts of the page to the printer and feeds the sheet, returning the result
	 * of FormFeed. A palette (layouts 0 to 2) or a set of channel masks (layouts 3 and 4) is built
	 * from the buffer's bit layout; after optimizeRects each remaining rectangle is repacked row
	 * by row into a buffer with a stride of the rectangle's width and sent. Every exit resets the
	 * buffer, rectangles and layout, so the next m_start_page starts fresh.
	 */
	private boolean ejectpage () {
		byte[] colorBuffer = null;
		int[] intColorBuffer = null;
		int[] colorMasks = null;
		byte[] palette = null;
		final int pageHeight = ds_dimPage.height;
		final int pageWidth = ds_dimPage.width;

		// Nothing was drawn into the buffer on this page, so the buffer is dropped and only the
		// sheet is fed.
		if ( dsg_rect2bprinted == null ) {
			ds_vec_rects2bprinted = null;
			this.aabyg_pagebuffer = null;
			img_buf_colormode = -1;
			return jiprt.FormFeed ();
		}
		// Write position in the palette, three bytes per entry.
		int idx = 0;
		// The channel bit counts of the buffer, not of the current drawing depth, decide how pixel
		// values are read, since the rows are stored in that layout.
		final int bitsR = this.img_buf_bits_r;
		final int bitsG = this.img_buf_bits_g;
		final int bitsB = this.img_buf_bits_b;
		// palette or color masks for the current page buffer mode
		switch ( img_buf_colormode ) {
			// Two palette entries of three equal bytes: index 0 gives 0,0,0 and index 1 gives
			// 255,255,255, six bytes in all.
			case 0 :
				palette = new byte [ byCmbw.length * 3 ];
				for ( int i = 0; i < byCmbw.length; i++ ) {
					palette [ idx++ ] = byCmbw [ i ];
					palette [ idx++ ] = byCmbw [ i ];
					palette [ idx++ ] = byCmbw [ i ];
				}
				break;
			// Layouts 1 and 2 use img_buf_color_mask + 1 palette entries, so a mask of 7 gives 8
			// entries of 24 bytes.
			case 1 :
			case 2 : {
				int colorIndex = this.img_buf_color_mask;
				palette = new byte [ ( colorIndex + 1 ) * 3 ];
				// With no channel bits the value is a grey level and entry i gets i * (255 / mask)
				// for all three bytes; with mask 15 the step is 17, so entry 15 becomes 255.
				if ( bitsR == 0 && bitsG == 0 && bitsB == 0 ) {
					// grey scale
					for ( ; colorIndex >= 0; colorIndex-- ) {
						palette [ colorIndex * 3 ] = ( byte ) ( colorIndex * ( 255 / this.img_buf_color_mask ) );
						palette [ colorIndex * 3 + 1 ] = ( byte ) ( colorIndex * ( 255 / this.img_buf_color_mask ) );
						palette [ colorIndex * 3 + 2 ] = ( byte ) ( colorIndex * ( 255 / this.img_buf_color_mask ) );
					}
					break;
				}
				// Otherwise the index holds red in the top bits, then green, then blue. With 3, 3
				// and 2 bits maskR is 0xE0, maskG 0x1C and maskB 0x03, and index 0x20 (red field
				// 1) gets red 1 * 255 / 7 = 36 and zero green and blue.
				final int maxR = ( 1 << bitsR ) - 1;
				final int maxG = ( 1 << bitsG ) - 1;
				final int maskR = maxR << bitsG + bitsB;
				final int maskG = maxG << bitsB;
				final int maskB = ( 1 << bitsB ) - 1;
				for ( ; colorIndex >= 0; colorIndex-- ) {
					palette [ colorIndex * 3 ] = ( byte ) ( ( ( colorIndex & maskR ) >> bitsG + bitsB ) * 255 / maxR );
					palette [ colorIndex * 3 + 1 ] = ( byte ) ( ( ( colorIndex & maskG ) >> bitsB ) * 255 / maxG );
					palette [ colorIndex * 3 + 2 ] = ( byte ) ( ( colorIndex & maskB ) * 255 / maskB );
				}
				break;
			}
			// Layouts 3 and 4 send ints with masks instead of a palette; with 5, 6 and 5 bits the
			// masks are 0xF800, 0x07E0 and 0x001F.
			case 3 :
			case 4 :
				colorMasks = new int [ 3 ];
				colorMasks [ 0 ] = ( 1 << bitsR ) - 1 << bitsG + bitsB;
				colorMasks [ 1 ] = ( 1 << bitsG ) - 1 << bitsB;
				colorMasks [ 2 ] = ( 1 << bitsB ) - 1;
				break;
			default :
				break;
		}

		// Must run before the list size is read, because merging removes entries; the returned
		// largest area sizes the reusable pixel buffer, which is allocated once for all
		// rectangles.
		final int maxRectSize = optimizeRects ();
		int rectIdx = ds_vec_rects2bprinted.size ();
		// Rows that were never drawn are filled with the low byte of the buffer mask: in layout 0
		// the mask is 1, the white palette entry, and in layout 2 it is the all-ones white value.
		// In layouts 3 and 4 the byte becomes -1 when widened to int, so every channel mask sees
		// all ones.
		final byte fillColor = ( byte ) this.img_buf_color_mask;
		final byte[][] pagebuffer = this.aabyg_pagebuffer;
		while ( --rectIdx >= 0 ) {
			final c_rectangle dsg_rect = ds_vec_rects2bprinted.get ( rectIdx );
			final int x = dsg_rect.x;
			final int y = dsg_rect.y;
			int w = dsg_rect.width;
			int h = dsg_rect.height;
			// The unclipped width is the row stride of the pixel buffer and, with the unclipped
			// height, the size passed to the printer; only the clipped w by h part is written for
			// this rectangle.
			final int rectWidth = w;
			final int rectHeight = h;
			// clip to the page
			if ( y + h > pageHeight ) {
				h = pageHeight - y;
			}
			if ( x + w > pageWidth ) {
				w = pageWidth - x;
			}
			// A rectangle lying wholly past the right or bottom edge has no pixels left and is
			// skipped.
			if ( ( w > 0 ) && ( h > 0 ) ) {
				switch ( img_buf_colormode ) {
					// Bits are stored most significant first: pixel col is bit 7 - (col & 7) of
					// byte col >> 3, and ~col & 7 is that same shift, so col 10 reads byte 1 at
					// shift 5. Each value is 0 or 1, a palette index.
					case 0 : {
						if ( colorBuffer == null ) {
							colorBuffer = new byte [ maxRectSize ];
						}
						int row = h;
						while ( --row >= 0 ) {
							final byte[] line = pagebuffer [ row + y ];
							if ( line != null ) {
								// dst starts just past the w pixels of this output row and moves
								// left in step with col.
								int dst = row * rectWidth + w;
								int col = x + w;
								while ( --col >= x ) {
									dst--;
									colorBuffer [ dst ] = ( byte ) ( line [ col >> 3 ] >> ( ~col & 7 ) & 1 );
								}
								continue;
							}
							int dst = row * rectWidth + w;
							int n = w;
							while ( --n >= 0 ) {
								dst--;
								colorBuffer [ dst ] = fillColor;
							}
						}
						break;
					}
					case 1 : {
						if ( colorBuffer == null ) {
							colorBuffer = new byte [ maxRectSize ];
						}
						// three planes of 1 bit per pixel
						final int planeSize = img_pagebuffer_size_h / 3;
						// Green starts one plane after red and blue two planes after; for a
						// 100-pixel page a plane is 13 bytes. The three bits form the index red <<
						// 2 | green << 1 | blue, matching a palette built with one bit per
						// channel.
						final int plane2 = planeSize << 1;
						int row = h;
						while ( --row >= 0 ) {
							int dst = row * rectWidth + w;
							final byte[] line = pagebuffer [ row + y ];
							if ( line != null ) {
								int col = x + w;
								while ( --col >= x ) {
									final int shift = ~col & 7;
									final int byteIdx = col >>> 3;
									dst--;
									colorBuffer [ dst ] = ( byte ) ( ( line [ byteIdx ] >> shift & 1 ) << 2
											| ( line [ planeSize + byteIdx ] >> shift & 1 ) << 1
											| line [ plane2 + byteIdx ] >> shift & 1 );
								}
								continue;
							}
							int fillIdx = row * rectWidth + w;
							int n = w;
							while ( --n >= 0 ) {
								fillIdx--;
								colorBuffer [ fillIdx ] = fillColor;
							}
						}
						break;
					}
					// One byte per pixel, so a drawn row is copied straight from column x.
					case 2 : {
						if ( colorBuffer == null ) {
							colorBuffer = new byte [ maxRectSize ];
						}
						int row = h;
						while ( --row >= 0 ) {
							if ( pagebuffer [ row + y ] != null ) {
								System.arraycopy ( pagebuffer [ row + y ], x, colorBuffer, row * rectWidth, w );
								continue;
							}
							int dst = row * rectWidth + w;
							int n = w;
							while ( --n >= 0 ) {
								dst--;
								colorBuffer [ dst ] = fillColor;
							}
						}
						break;
					}
					case 3 : {
						if ( intColorBuffer == null ) {
							intColorBuffer = new int [ maxRectSize ];
						}
						// Unlike the byte layouts this fills rows from the top, advancing dst left
						// to right.
						int row = 0;
						while ( row < h ) {
							int dst = row * rectWidth;
							final byte[] line = pagebuffer [ y + row ];
							row++;
							if ( line != null ) {
								for ( int col = x; col < x + w; col++ ) {
									// Each pixel's two bytes start at col * 2.
									intColorBuffer [ dst++ ] = c_easyprint.m_read_short_be ( line, col << 1 );
								}
								continue;
							}
							for ( int n = 0; n < w; n++ ) {
								intColorBuffer [ dst++ ] = fillColor;
							}
						}
						break;
					}
					case 4 : {
						if ( intColorBuffer == null ) {
							intColorBuffer = new int [ maxRectSize ];
						}
						int row = 0;
						while ( row < h ) {
							int dst = row * rectWidth;
							final byte[] line = pagebuffer [ y + row ];
							row++;
							if ( line != null ) {
								// Three bytes per pixel are joined into one 0xRRGGBB int, for
								// example 12, 34, 56 giving 0x0C2238.
								int src = x * 3;
								while ( src < ( x + w ) * 3 ) {
									intColorBuffer [ dst ] = ( line [ src++ ] & 0xff ) << 16 | ( line [ src++ ] & 0xff ) << 8 | line [ src++ ] & 0xff;
									dst++;
								}
								continue;
							}
							for ( int n = 0; n < w; n++ ) {
								intColorBuffer [ dst++ ] = fillColor;
							}
						}
						break;
					}
					default :
						break;
				}
				// Layouts 0 to 2 are sent as byte indexes with the palette, layouts 3 and 4 as
				// ints with the channel masks.
				switch ( img_buf_colormode ) {
					case 0 :
					case 1 :
					case 2 :
						jiprt.drawBitMap ( x, y, rectWidth, rectHeight, colorBuffer, palette );
						continue;
					case 3 :
					case 4 :
						jiprt.drawBitMap32 ( x, y, rectWidth, rectHeight, intColorBuffer, colorMasks );
						continue;
					default :
						continue;
				}
			}
		}
		// Page state is cleared so drawing methods see no buffer until the next m_start_page.
		this.aabyg_pagebuffer = null;
		dsg_rect2bprinted = null;
		ds_vec_rects2bprinted = null;
		img_buf_colormode = -1;
		return jiprt.FormFeed ();
	}

	@Override
	public void m_setcurrentcolor() {}

	/**
	 * Adapts the page buffer to the current color depth, converting the lines drawn so far.
	 */
	@Override
	public void initColorMode ( final boolean force ) {
		boolean changed = false;
		// Without force nothing happens while no page is open (layout -1); m_start_page forces the
		// call to create the buffer for a new page.
		if ( !force && img_buf_colormode < 0 ) {
			return;
		}
		// row counts down from the page height, so every conversion below visits all rows from the
		// bottom.
		int row = ds_dimPage.height;
		// The current drawing depth is the sum of the three channel bit counts; when all are zero
		// the single value img_bits_1 is used, as for a grey depth.
		final int bitsR = this.img_bits_2;
		final int bitsG = this.img_bits_3;
		final int bitsB = this.img_bits_4;
		int depth = bitsR + bitsG + bitsB;
		if ( depth == 0 ) {
			depth = img_bits_1;
		}
		// With no buffer a new row array is made and the layout picked by depth: above 16 bits
		// three bytes per pixel, 9 to 16 two bytes, 4 to 8 one byte, 2 or 3 three planes, 1 or
		// less one bit. For a 2400-pixel width that gives rows of 7200, 4800, 2400, 900 or 300
		// bytes.
		switch ( img_buf_colormode ) {
			case -1 :
				aabyg_pagebuffer = new byte [ row ][];
				if ( depth > 16 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 3;
					img_buf_colormode = 4;
				} else if ( depth > 8 ) {
					img_pagebuffer_size_h = ds_dimPage.width << 1;
					img_buf_colormode = 3;
				} else if ( depth > 3 ) {
					img_pagebuffer_size_h = ds_dimPage.width;
					img_buf_colormode = 2;
				} else if ( depth > 1 ) {
					img_pagebuffer_size_h = ( ds_dimPage.width + 7 >>> 3 ) * 3;
					img_buf_colormode = 1;
				} else {
					img_pagebuffer_size_h = ds_dimPage.width + 7 >>> 3;
					img_buf_colormode = 0;
				}
				changed = true;
				break;
			case 0 : {
				// from 1 bit per pixel
				final int color = ( 1 << depth ) - 1;
				if ( depth > 16 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 3;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < src.length ) {
								byte bits = src [ srcIdx++ ];
								// Source bits are read most significant first by testing the sign
								// and shifting left; the dstIdx check stops at the padding bits of
								// the last byte, so a width of 10 reads 16 bits but writes only 10
								// pixels.
								for ( int bit = 0; bit < 8 && dstIdx < dst.length; bit++ ) {
									// A set bit was blank (white) and becomes all ones; a clear
									// bit was drawn and stays zero in the new zero-filled row,
									// which is black.
									if ( bits < 0 ) {
										dst [ dstIdx++ ] = ( byte ) ( color >> 16 );
										dst [ dstIdx++ ] = ( byte ) ( color >> 8 );
										dst [ dstIdx++ ] = ( byte ) color;
									} else {
										dstIdx += 3;
									}
									bits <<= 1;
								}
							}
						}
					}
					img_buf_colormode = 4;
					changed = true;
					break;
				}
				if ( depth > 8 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 2;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < src.length ) {
								byte bits = src [ srcIdx++ ];
								for ( int bit = 0; bit < 8 && dstIdx < dst.length; bit++ ) {
									if ( bits < 0 ) {
										dst [ dstIdx++ ] = ( byte ) ( color >> 8 );
										dst [ dstIdx++ ] = ( byte ) color;
									} else {
										dstIdx += 2;
									}
									bits <<= 1;
								}
							}
						}
					}
					img_buf_colormode = 3;
					changed = true;
					break;
				}
				// Depths of 1 or less keep the 1-bit layout; depth 3 with one bit per channel
				// becomes three planes; any other depth up to 8, such as 2 or a 3-bit split other
				// than 1,1,1, falls through to one byte per pixel.
				if ( depth <= 3 && ( depth <= 1 || depth == 3 && bitsR == 1 && bitsG == 1 && bitsB == 1 ) ) {
					if ( depth > 1 ) {
						// the same bits in all three planes
						final int planeSize = ds_dimPage.width + 7 >>> 3;
						img_pagebuffer_size_h = planeSize * 3;
						while ( --row >= 0 ) {
							if ( aabyg_pagebuffer [ row ] != null ) {
								final byte[] src = aabyg_pagebuffer [ row ];
								final byte[] dst = new byte [ img_pagebuffer_size_h ];
								aabyg_pagebuffer [ row ] = dst;
								// A 1-bit row is the same bit pattern in each plane, so white
								// stays white in all channels and black stays black.
								System.arraycopy ( src, 0, dst, 0, planeSize );
								System.arraycopy ( src, 0, dst, planeSize, planeSize );
								System.arraycopy ( src, 0, dst, planeSize << 1, planeSize );
							}
						}
						img_buf_colormode = 1;
						changed = true;
					}
					break;
				}
				// One byte per pixel: a set bit becomes the all-ones value and a clear bit stays
				// 0.
				img_pagebuffer_size_h = ds_dimPage.width;
				while ( --row >= 0 ) {
					if ( aabyg_pagebuffer [ row ] != null ) {
						final byte[] src = aabyg_pagebuffer [ row ];
						final byte[] dst = new byte [ img_pagebuffer_size_h ];
						aabyg_pagebuffer [ row ] = dst;
						int srcIdx = 0;
						int dstIdx = 0;
						while ( srcIdx < src.length ) {
							byte bits = src [ srcIdx++ ];
							for ( int bit = 0; bit < 8 && dstIdx < dst.length; bit++ ) {
								if ( bits < 0 ) {
									dst [ dstIdx++ ] = ( byte ) color;
								} else {
									dstIdx++;
								}
								bits <<= 1;
							}
						}
					}
				}
				img_buf_colormode = 2;
				changed = true;
				break;
			}
			case 1 : {
				// from three planes of 1 bit per pixel
				final int maskR = ( 1 << bitsR ) - 1 << bitsG + bitsB;
				final int maskG = ( 1 << bitsG ) - 1 << bitsB;
				final int maskB = ( 1 << bitsB ) - 1;
				final int planeSize = ds_dimPage.width + 7 >>> 3;
				if ( depth > 16 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 3;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							// Each position of the red plane has matching green and blue bytes one
							// and two planes later, each giving 8 pixels. Because a byte is
							// sign-extended to int, red >>> 31 is 1 exactly when its top bit is
							// set.
							while ( srcIdx < planeSize ) {
								byte red = src [ srcIdx ];
								byte green = src [ srcIdx + planeSize ];
								byte blue = src [ srcIdx + ( planeSize << 1 ) ];
								srcIdx++;
								for ( int bit = 0; bit < 8 && dstIdx < dst.length; bit++ ) {
									final int pixel = maskR * ( red >>> 31 ) | maskG * ( green >>> 31 ) | maskB * ( blue >>> 31 );
									dst [ dstIdx++ ] = ( byte ) ( pixel >> 16 );
									dst [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
									dst [ dstIdx++ ] = ( byte ) pixel;
									red <<= 1;
									green <<= 1;
									blue <<= 1;
								}
							}
						}
					}
					img_buf_colormode = 4;
					changed = true;
					break;
				}
				if ( depth > 8 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 2;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < planeSize ) {
								byte red = src [ srcIdx ];
								byte green = src [ srcIdx + planeSize ];
								byte blue = src [ srcIdx + ( planeSize << 1 ) ];
								srcIdx++;
								for ( int bit = 0; bit < 8 && dstIdx < dst.length; bit++ ) {
									final int pixel = maskR * ( red >>> 31 ) | maskG * ( green >>> 31 ) | maskB * ( blue >>> 31 );
									dst [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
									dst [ dstIdx++ ] = ( byte ) pixel;
									red <<= 1;
									green <<= 1;
									blue <<= 1;
								}
							}
						}
					}
					img_buf_colormode = 3;
					changed = true;
					break;
				}
				if ( depth > 3 ) {
					img_pagebuffer_size_h = ds_dimPage.width;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < planeSize ) {
								byte red = src [ srcIdx ];
								byte green = src [ srcIdx + planeSize ];
								byte blue = src [ srcIdx + ( planeSize << 1 ) ];
								srcIdx++;
								for ( int bit = 0; bit < 8 && dstIdx < dst.length; bit++ ) {
									dst [ dstIdx++ ] = ( byte ) ( maskR * ( red >>> 31 ) | maskG * ( green >>> 31 ) | maskB * ( blue >>> 31 ) );
									red <<= 1;
									green <<= 1;
									blue <<= 1;
								}
							}
						}
					}
					img_buf_colormode = 2;
					changed = true;
				}
				break;
			}
			case 2 : {
				// from 1 byte per pixel
				final int shiftR = bitsG + bitsB;
				final int shiftG = bitsB;
				final int maxR = ( 1 << bitsR ) - 1;
				final int maxG = ( 1 << bitsG ) - 1;
				final int maxB = ( 1 << bitsB ) - 1;
				final int oldShiftR = img_buf_bits_g + this.img_buf_bits_b;
				final int oldShiftG = this.img_buf_bits_b;
				final int oldMaxR = ( 1 << img_buf_bits_r ) - 1;
				final int oldMaxG = ( 1 << img_buf_bits_g ) - 1;
				final int oldMaxB = ( 1 << this.img_buf_bits_b ) - 1;
				if ( depth > 16 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 3;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < src.length ) {
								final byte value = src [ srcIdx++ ];
								final int pixel = ( value >> oldShiftR & oldMaxR ) * maxR / oldMaxR << shiftR
										| ( value >> oldShiftG & oldMaxG ) * maxG / oldMaxG << shiftG | ( value & oldMaxB ) * maxB / oldMaxB;
								dst [ dstIdx++ ] = ( byte ) ( pixel >> 16 );
								dst [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
								dst [ dstIdx++ ] = ( byte ) pixel;
							}
						}
					}
					img_buf_colormode = 4;
					changed = true;
					break;
				}
				if ( depth > 8 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 2;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < src.length ) {
								final byte value = src [ srcIdx++ ];
								final int pixel = ( value >> oldShiftR & oldMaxR ) * maxR / oldMaxR << shiftR
										| ( value >> oldShiftG & oldMaxG ) * maxG / oldMaxG << shiftG | ( value & oldMaxB ) * maxB / oldMaxB;
								dst [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
								dst [ dstIdx++ ] = ( byte ) pixel;
							}
						}
					}
					img_buf_colormode = 3;
					changed = true;
					break;
				}
				// When the new depth needs no more bits per channel than the buffer has, the rows
				// are kept unchanged and the buffer keeps its wider fields.
				if ( img_buf_bits_r >= bitsR && img_buf_bits_g >= bitsG && this.img_buf_bits_b >= bitsB ) {
					break;
				}
				// Otherwise each byte is rewritten in place with its channels rescaled.
				img_pagebuffer_size_h = ds_dimPage.width * 2;
				while ( --row >= 0 ) {
					if ( aabyg_pagebuffer [ row ] != null ) {
						final byte[] line = aabyg_pagebuffer [ row ];
						int pos = 0;
						while ( pos < line.length ) {
							final byte value = line [ pos ];
							final int pixel = ( value >> oldShiftR & oldMaxR ) * maxR / oldMaxR << shiftR
									| ( value >> oldShiftG & oldMaxG ) * maxG / oldMaxG << shiftG | ( value & oldMaxB ) * maxB / oldMaxB;
							line [ pos++ ] = ( byte ) pixel;
						}
					}
				}
				changed = true;
				break;
			}
			case 3 : {
				// from 2 bytes per pixel
				final int shiftR = bitsG + bitsB;
				final int shiftG = bitsB;
				final int maxR = ( 1 << bitsR ) - 1;
				final int maxG = ( 1 << bitsG ) - 1;
				final int maxB = ( 1 << bitsB ) - 1;
				final int oldShiftR = img_buf_bits_g + this.img_buf_bits_b;
				final int oldShiftG = this.img_buf_bits_b;
				final int oldMaxR = ( 1 << img_buf_bits_r ) - 1;
				final int oldMaxG = ( 1 << img_buf_bits_g ) - 1;
				final int oldMaxB = ( 1 << this.img_buf_bits_b ) - 1;
				if ( depth > 16 ) {
					img_pagebuffer_size_h = ds_dimPage.width * 3;
					while ( --row >= 0 ) {
						if ( aabyg_pagebuffer [ row ] != null ) {
							final byte[] src = aabyg_pagebuffer [ row ];
							final byte[] dst = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = dst;
							int srcIdx = 0;
							int dstIdx = 0;
							while ( srcIdx < src.length ) {
								// Each pixel's two bytes start at srcIdx, high byte first, as
								// written by the conversions above.
								final int value = c_easyprint.m_read_short_be ( src, srcIdx );
								srcIdx += 2;
								final int pixel = ( value >> oldShiftR & oldMaxR ) * maxR / oldMaxR << shiftR
										| ( value >> oldShiftG & oldMaxG ) * maxG / oldMaxG << shiftG
										| ( value & oldMaxB ) * maxB / oldMaxB;
								dst [ dstIdx++ ] = ( byte ) ( pixel >> 16 );
								dst [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
								dst [ dstIdx++ ] = ( byte ) pixel;
							}
						}
					}
					img_buf_colormode = 4;
					changed = true;
					break;
				}
				// Same rule as the one-byte layout: only more bits per channel trigger a rewrite.
				if ( img_buf_bits_r >= bitsR && img_buf_bits_g >= bitsG && this.img_buf_bits_b >= bitsB ) {
					break;
				}
				img_pagebuffer_size_h = ds_dimPage.width * 3;
				while ( --row >= 0 ) {
					if ( aabyg_pagebuffer [ row ] != null ) {
						final byte[] line = aabyg_pagebuffer [ row ];
						int srcIdx = 0;
						int dstIdx = 0;
						while ( srcIdx < line.length ) {
							final int value = c_easyprint.m_read_short_be ( line, srcIdx );
							srcIdx += 2;
							final int pixel = ( value >> oldShiftR & oldMaxR ) * maxR / oldMaxR << shiftR
									| ( value >> oldShiftG & oldMaxG ) * maxG / oldMaxG << shiftG
									| ( value & oldMaxB ) * maxB / oldMaxB;
							// The rescaled value is written back over the same two bytes, high
							// byte first.
							line [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
							line [ dstIdx++ ] = ( byte ) pixel;
						}
					}
				}
				changed = true;
				break;
			}
			case 4 : {
				// from 3 bytes per pixel
				if ( img_buf_bits_r >= bitsR && img_buf_bits_g >= bitsG && this.img_buf_bits_b >= bitsB ) {
					break;
				}
				final int shiftR = bitsG + bitsB;
				final int shiftG = bitsB;
				final int maxR = ( 1 << bitsR ) - 1;
				final int maxG = ( 1 << bitsG ) - 1;
				final int maxB = ( 1 << bitsB ) - 1;
				final int oldShiftR = img_buf_bits_g + this.img_buf_bits_b;
				final int oldShiftG = this.img_buf_bits_b;
				final int oldMaxR = ( 1 << img_buf_bits_r ) - 1;
				final int oldMaxG = ( 1 << img_buf_bits_g ) - 1;
				final int oldMaxB = ( 1 << this.img_buf_bits_b ) - 1;
				img_pagebuffer_size_h = ds_dimPage.width * 3;
				while ( --row >= 0 ) {
					if ( aabyg_pagebuffer [ row ] != null ) {
						final byte[] line = aabyg_pagebuffer [ row ];
						int srcIdx = 0;
						int dstIdx = 0;
						while ( srcIdx < line.length ) {
							final int value = ( line [ srcIdx++ ] & 0xff ) << 16 | ( line [ srcIdx++ ] & 0xff ) << 8 | line [ srcIdx++ ] & 0xff;
							final int pixel = ( value >> oldShiftR & oldMaxR ) * maxR / oldMaxR << shiftR
									| ( value >> oldShiftG & oldMaxG ) * maxG / oldMaxG << shiftG | ( value & oldMaxB ) * maxB / oldMaxB;
							line [ dstIdx++ ] = ( byte ) ( pixel >> 16 );
							line [ dstIdx++ ] = ( byte ) ( pixel >> 8 );
							line [ dstIdx++ ] = ( byte ) pixel;
						}
					}
				}
				changed = true;
				break;
			}
			default :
				break;
		}
		// After any conversion the buffer's mask and white become all ones at the new depth,
		// 0xFFFF for 16 bits, and its channel bits follow the drawing bits. When nothing was
		// converted these keep their earlier values, which still describe the rows.
		if ( changed ) {
			img_buf_color_mask = ( 1 << depth ) - 1;
			img_buf_color_white = img_buf_color_mask;
			img_buf_bits_r = bitsR;
			img_buf_bits_g = bitsG;
			this.img_buf_bits_b = bitsB;
		}
	}

	/**
	 * Records a drawn area for ejectpage. The bounding box always grows; the new rectangle either
	 * extends the last recorded one, when they share a full edge (same x and width and touching
	 * above or below, or same y and height and touching left or right), or is added as a new
	 * entry. Rows drawn one after another such as (10,5,100,1) then (10,6,100,1) end up as one
	 * entry (10,5,100,2).
	 */
	private void mark2bprinted ( final int x, final int y, final int w, final int h ) {
		c_rectangle dsg_rect2;
		final c_rectangle dsg_rect3;

		dsg_rect3 = new c_rectangle ( x, y, w, h );
		if ( dsg_rect2bprinted != null ) {
			unionR ( dsg_rect2bprinted, dsg_rect3 );
			dsg_rect2 = ( c_rectangle ) c_datahelper.last_element ( ds_vec_rects2bprinted );
			// extend the last rectangle if the new one adjoins it
			if (    ( ( dsg_rect2.x == dsg_rect3.x ) && ( dsg_rect2.width == dsg_rect3.width ) &&
					(    ( ( dsg_rect2.y + dsg_rect2.height == dsg_rect3.y )
						|| (    ( dsg_rect2.y == ( dsg_rect3.y + dsg_rect3.height ) ) ) )
					  )
				  )
				 || ( ( dsg_rect2.y == dsg_rect3.y ) && ( dsg_rect2.height == dsg_rect3.height ) &&
					(    ( ( dsg_rect2.x + dsg_rect2.width == dsg_rect3.x )
						|| (    ( dsg_rect2.x == ( dsg_rect3.x + dsg_rect3.width ) ) ) )
					  )
				  ) ) {
				unionR ( dsg_rect2, dsg_rect3 );
				return;
			}
		} else {
			// The first call of a page creates the bounding box from the rectangle and starts the
			// list.
			dsg_rect2bprinted = new c_rectangle ( dsg_rect3 );
			ds_vec_rects2bprinted = new ArrayList< c_rectangle > ();
		}
		ds_vec_rects2bprinted.add ( dsg_rect3 );
	}

	/**
	 * Joins the rectangles to be printed and returns the largest remaining area.
	 */
	private int optimizeRects () {
		// Largest area among the rectangles left after all merging, returned to size the pixel
		// buffer.
		int maxRect = 0;
		// The array is a snapshot used for indexing while entries are removed from the list. Only
		// entry idx is ever removed, entries above it were already handled and entries below it
		// keep their positions, so list and array indexes stay in step for the rest of each pass.
		int idx = ds_vec_rects2bprinted.size ();
		c_rectangle[] ds_rects = new c_rectangle[ idx ];
		ds_rects = ds_vec_rects2bprinted.toArray ( ds_rects );
		// align to a grid of 4 pixels and join rectangles on the same lines
		while ( --idx >= 0 ) {
			final c_rectangle dsg_opt_rect_i = ds_rects[ idx ];
			// Edges are widened to multiples of 4: x 5 and width 10 become left 4 and right (15 +
			// 3) >> 2 << 2 = 16, width 12.
			final int left = dsg_opt_rect_i.x >> 2 << 2;
			final int top = dsg_opt_rect_i.y >> 2 << 2;
			final int right = dsg_opt_rect_i.x + dsg_opt_rect_i.width + 3 >> 2 << 2;
			final int bottom = dsg_opt_rect_i.y + dsg_opt_rect_i.height + 3 >> 2 << 2;
			dsg_opt_rect_i.setBounds ( left, top, right - left, bottom - top );
			for ( int j = idx; --j >= 0; ) {
				final c_rectangle dsg_opt_rect_j = ds_rects[ j ];
				final int left2 = dsg_opt_rect_j.x;
				final int right2 = dsg_opt_rect_j.x + dsg_opt_rect_j.width;
				// Rectangle idx is merged into an earlier one with the same top and bottom whose
				// horizontal span overlaps or touches its own; it is then removed and the search
				// stops at the first match.
				if (    ( ( top == dsg_opt_rect_j.y )
					&& ( bottom == ( dsg_opt_rect_j.y + dsg_opt_rect_j.height ) ) )
					&& (    ( ( left >= left2 ) && ( left <= right2 ) )
							|| (    ( left2 >= left ) && ( left2 <= right ) )
							|| (    ( right >= left2 ) && ( right <= right2 ) )
							|| (    ( right2 >= left ) && ( right2 <= right ) )
						) ) {
					final int min = ( left < left2 ) ? left : left2;
					final int width = ( ( right > right2 ) ? right : right2 ) - min;
					// Merges stop at 1,000,000 pixels, for example 2000 by 500, which bounds the
					// size of any bitmap sent for one rectangle.
					if ( width * dsg_opt_rect_j.height <= 1000000 ) {
						dsg_opt_rect_j.x = min;
						dsg_opt_rect_j.width = width;
						ds_vec_rects2bprinted.remove ( idx );
						break;
					}
				}
			}
		}
		// join rectangles on the same columns
		idx = ds_vec_rects2bprinted.size ();
		// Reusing the larger array is fine: for a shorter list toArray fills the first entries and
		// sets the next one to null, and only the first size entries are read.
		ds_rects = ds_vec_rects2bprinted.toArray ( ds_rects );
		while ( --idx >= 0 ) {
			final c_rectangle dsg_opt_rect_i = ds_rects[ idx ];
			final int left = dsg_opt_rect_i.x;
			final int top = dsg_opt_rect_i.y;
			final int right = left + dsg_opt_rect_i.width;
			final int bottom = top + dsg_opt_rect_i.height;
			for ( int j = idx; --j >= 0; ) {
				final c_rectangle dsg_opt_rect_j = ds_rects[ j ];
				final int top2 = dsg_opt_rect_j.y;
				final int bottom2 = dsg_opt_rect_j.y + dsg_opt_rect_j.height;
				// Same merge across rows: same left and right edges and vertical spans that
				// overlap or touch.
				if (    ( left == dsg_opt_rect_j.x )
					&& ( right == ( dsg_opt_rect_j.x + dsg_opt_rect_j.width ) )
					&& (    ( ( top >= top2 ) && ( top <= bottom2 ) )
							|| (    ( top2 >= top ) && ( top2 <= bottom ) )
							|| (    ( bottom >= top2 ) && ( bottom <= bottom2 ) )
							|| (    ( bottom2 >= top ) && ( bottom2 <= bottom ) )
						) ) {
					final int min = ( top < top2 ) ? top : top2;
					final int height = ( ( bottom > bottom2 ) ? bottom : bottom2 ) - min;
					if ( dsg_opt_rect_j.width * height <= 1000000 ) {
						dsg_opt_rect_j.y = min;
						dsg_opt_rect_j.height = height;
						ds_vec_rects2bprinted.remove ( idx );
						break;
					}
				}
			}
		}
		// join any rectangles whose union is not much bigger than both together
		idx = ds_vec_rects2bprinted.size ();
		ds_rects = ds_vec_rects2bprinted.toArray ( ds_rects );
		while ( --idx >= 0 ) {
			c_rectangle dsg_opt_rect_i = ds_rects[ idx ];
			final int left = dsg_opt_rect_i.x;
			final int top = dsg_opt_rect_i.y;
			final int right = left + dsg_opt_rect_i.width;
			final int bottom = top + dsg_opt_rect_i.height;
			for ( int j = idx; --j >= 0; ) {
				final c_rectangle dsg_opt_rect_j = ds_rects[ j ];
				final int left2 = dsg_opt_rect_j.x;
				final int top2 = dsg_opt_rect_j.y;
				final int right2 = left2 + dsg_opt_rect_j.width;
				final int bottom2 = top2 + dsg_opt_rect_j.height;
				final int unionTop = ( top < top2 ) ? top : top2;
				final int unionBottom = ( bottom < bottom2 ) ? bottom2 : bottom;
				final int unionLeft = ( left < left2 ) ? left : left2;
				final int unionRight = ( right < right2 ) ? right2 : right;
				final int unionWidth = unionRight - unionLeft;
				final int unionHeight = unionBottom - unionTop;
				// Two rectangles are joined when the box around both stays within the limit and is
				// less than 1.1 times their summed areas. Two 100 by 10 bands one row apart give
				// 100 by 21 = 2100 < 2200 and are joined; three rows apart give 2300 and stay
				// separate.
				if (    ( unionWidth * unionHeight <= 1000000 )
					&& ( unionWidth * unionHeight <
						( ( right - left ) * ( bottom - top ) + ( right2 - left2 ) * ( bottom2 - top2 ) ) * 11 / 10 ) ) {
					dsg_opt_rect_j.setBounds ( unionLeft, unionTop, unionRight - unionLeft, unionBottom - unionTop );
					ds_vec_rects2bprinted.remove ( idx );
					dsg_opt_rect_i = null;
					break;
				}
			}
			// A rectangle merged away here is not counted; the one it was merged into is measured
			// when the loop reaches its lower index.
			if ( dsg_opt_rect_i != null && dsg_opt_rect_i.width * dsg_opt_rect_i.height > maxRect ) {
				maxRect = dsg_opt_rect_i.width * dsg_opt_rect_i.height;
			}
		}
		return maxRect;
	}

	@Override
	public void m_drawsoftfontchar ( final byte[ ] fontData, final int x, final int y, final int width, final int height, final int extra1, final int extra2 ) {
		// Draws a 1-bit glyph whose rows are (width + 7) / 8 bytes, most significant bit leftmost,
		// at x, y in the current colour; set bits are drawn and clear bits leave the buffer
		// untouched. Missing rows are created blank first, rows above the page are skipped, and
		// the full glyph box is recorded afterwards.
		final int color = this.img_currentcolor_rgb;
		final int white = this.img_buf_color_white;
		switch ( img_buf_colormode ) {
			case 0 : {
				// This layout walks rows from the top, so rows above the page must be skipped one
				// by one while the source offset still advances.
				int row = 0;
				int srcOffset = 0;
				while ( row < height ) {
					final int lineIdx = y + row;
					if ( lineIdx < 0 ) {
						// One glyph row is (width + 7) >> 3 bytes, so 2 bytes for a width of 10.
						srcOffset += width + 7 >> 3;
						row++;
						continue;
					}
					byte[] line = aabyg_pagebuffer [ lineIdx ];
					if ( line == null ) {
						// A new 1-bit row is all ones, which is blank in this layout.
						line = new byte [ img_pagebuffer_size_h ];
						aabyg_pagebuffer [ lineIdx ] = line;
						int k = line.length;
						while ( --k >= 0 ) {
							line [ k ] = -1;
						}
					}
					// The glyph row is handed to m_copy_pixels_1bpp with the opaque flag false.
					m_copy_pixels_1bpp ( fontData, srcOffset, 0, line, 0, x, width, false );
					srcOffset += width + 7 >> 3;
					row++;
				}
				break;
			}
			case 1 : {
				// one bit of the color per plane, placed in the top bit of a byte
				final int red = color >>> 2 << 31 >>> 24;
				final int green = color >>> 1 << 31 >>> 24;
				final int blue = color << 31 >>> 24;
				final int planeSize = img_pagebuffer_size_h / 3;
				int row = height;
				// Rows are walked from the bottom, so the first row above the page means every
				// remaining row is too, and the loop can stop.
				while ( --row >= 0 ) {
					final int srcOffset = row * ( width + 7 >>> 3 );
					final int lineIdx = y + row;
					if ( lineIdx < 0 ) {
						break;
					}
					byte[] line = aabyg_pagebuffer [ lineIdx ];
					if ( line == null ) {
						line = new byte [ img_pagebuffer_size_h ];
						aabyg_pagebuffer [ lineIdx ] = line;
						int k = line.length;
						while ( --k >= 0 ) {
							line [ k ] = -1;
						}
					}
					int col = width;
					while ( --col >= 0 ) {
						if ( ( fontData [ srcOffset + ( col >> 3 ) ] & 128 >> ( col & 7 ) ) != 0 ) {
							final int byteIdx = x + col >>> 3;
							final int shift = x + col & 7;
							// 65407 is 0xFF7F; shifted right by shift its low byte has a single
							// zero at bit 7 - shift, so shift 3 gives 0xEF, which clears the pixel
							// before the channel bit (0x80 >>> 3 = 0x10) is set.
							line [ byteIdx ] &= 65407 >>> shift;
							line [ byteIdx ] |= red >>> shift;
							final int greenIdx = byteIdx + planeSize;
							line [ greenIdx ] &= 65407 >>> shift;
							line [ greenIdx ] |= green >>> shift;
							final int blueIdx = greenIdx + planeSize;
							line [ blueIdx ] &= 65407 >>> shift;
							line [ blueIdx ] |= blue >>> shift;
						}
					}
				}
				break;
			}
			case 2 : {
				int row = height;
				while ( --row >= 0 ) {
					final int srcOffset = row * ( width + 7 >>> 3 );
					final int lineIdx = y + row;
					if ( lineIdx < 0 ) {
						break;
					}
					byte[] line = aabyg_pagebuffer [ lineIdx ];
					// New rows start at the buffer's white value, one byte per pixel.
					if ( line == null ) {
						line = new byte [ img_pagebuffer_size_h ];
						aabyg_pagebuffer [ lineIdx ] = line;
						int k = line.length;
						while ( --k >= 0 ) {
							line [ k ] = ( byte ) white;
						}
					}
					int col = width;
					while ( --col >= 0 ) {
						if ( ( fontData [ srcOffset + ( col >> 3 ) ] & 128 >>> ( col & 7 ) ) != 0 ) {
							// The pixel takes the low byte of the current colour.
							line [ x + col ] = ( byte ) color;
						}
					}
				}
				break;
			}
			case 3 : {
				int row = height;
				while ( --row >= 0 ) {
					final int srcOffset = row * ( width + 7 >>> 3 );
					final int lineIdx = y + row;
					if ( lineIdx < 0 ) {
						break;
					}
					byte[] line = aabyg_pagebuffer [ lineIdx ];
					if ( line == null ) {
						line = new byte [ img_pagebuffer_size_h ];
						aabyg_pagebuffer [ lineIdx ] = line;
						int k = line.length;
						// Pairs are filled from the end, low byte at the odd index and high byte
						// before it; a 4-byte row is written 3, 2, 1, 0 and the loop stops when k
						// reaches -1.
						while ( --k > 0 ) {
							line [ k-- ] = ( byte ) white;
							line [ k ] = ( byte ) ( white >> 8 );
						}
					}
					int col = width;
					while ( --col >= 0 ) {
						if ( ( fontData [ srcOffset + ( col >> 3 ) ] & 128 >>> ( col & 7 ) ) != 0 ) {
							// The pixel's two bytes start at (x + col) * 2, high byte first.
							final int pos = x + col << 1;
							line [ pos ] = ( byte ) ( color >> 8 & 0xff );
							line [ pos + 1 ] = ( byte ) ( color & 0xff );
						}
					}
				}
				break;
			}
			case 4 : {
				int row = height;
				while ( --row >= 0 ) {
					final int srcOffset = row * ( width + 7 >>> 3 );
					final int lineIdx = y + row;
					if ( lineIdx < 0 ) {
						break;
					}
					byte[] line = aabyg_pagebuffer [ lineIdx ];
					if ( line == null ) {
						line = new byte [ img_pagebuffer_size_h ];
						aabyg_pagebuffer [ lineIdx ] = line;
						int k = line.length;
						// Triples are filled from the end, low, middle, then high byte; a 6-byte
						// row is written from index 5 down to 0.
						while ( --k > 0 ) {
							line [ k-- ] = ( byte ) white;
							line [ k-- ] = ( byte ) ( white >> 8 );
							line [ k ] = ( byte ) ( white >> 16 );
						}
					}
					int col = width;
					while ( --col >= 0 ) {
						if ( ( fontData [ srcOffset + ( col >> 3 ) ] & 128 >> ( col & 7 ) ) != 0 ) {
							final int pos = ( x + col ) * 3;
							line [ pos ] = ( byte ) ( color >> 16 & 0xff );
							line [ pos + 1 ] = ( byte ) ( color >> 8 & 0xff );
							line [ pos + 2 ] = ( byte ) ( color & 0xff );
						}
					}
				}
				break;
			}
			default :
				break;
		}
		// Only glyphs with a real size are recorded; the recorded box is the whole glyph cell, not
		// just its set pixels.
		if (    ( width > 0 )
			 && ( height > 0 ) ) {
			mark2bprinted ( x, y, width, height );
		}
	}

	/**
	 * @param text 					to print
	 * @param x						horizontal position
	 * @param y						vertical position
	 */
	@Override
	public int m_drawresidentchar ( final String text, final int x, final int y ) {
		int retval = 0;

		// Resident text is sent straight to the printer, not into the buffer; it is sent only when
		// the start point lies left of the right edge and above the bottom edge, and 0 is returned
		// otherwise.
		if ( ( x < ds_dimPage.width ) && ( y < ds_dimPage.height ) ) {
			retval = jiprt.m_drawresidentchars ( text, x, y, img_currentcolor_rgb );
		}
		return retval;
	}

	@Override
	public void m_printpicline ( final byte[ ] pixels, final int x, final int y, final int bitCount, final int lineIdx, final boolean rotated ) {
		final byte[] zeroByte = { 0 };
		// Draws one line of a 1-bit picture in which a set bit is a dark pixel. scaleX and scaleY
		// are device pixels per picture pixel, so 600 dpi with a 300 dpi picture gives 2 and each
		// bit covers 2 by 2 pixels. Unrotated, line lineIdx is drawn at row y + lineIdx * scaleY
		// with bits running right; rotated, it is drawn in column x - lineIdx * scaleX with bits
		// running down.
		final int scaleX = img_resolution_x / img_max_xdpi;
		final int scaleY = img_resolution_y / img_max_ydpi;
		final int white = this.img_buf_color_white;
		final int black = this.img_buf_color_black;
		int bits = 0;
		int bitsLeft = 0;
		int minX = 0;
		int maxX = 0;
		final int srcLength = pixels.length;
		// skip empty bytes at both ends of the line
		int first;
		for ( first = 0; first < pixels.length && pixels [ first ] == 0; first++ ) {}
		// An all-zero line draws nothing.
		if ( first == pixels.length ) {
			return;
		}
		int last = pixels.length;
		while ( --last > 0 && pixels [ last ] == 0 ) {}
		if ( last < first ) {
			return;
		}
		// The bit range covers only the bytes between the first and last non-zero ones: with bytes
		// 0 and 1 empty and byte 4 the last non-zero one, firstBit is 16 and endBit is 40.
		final int firstBit = first << 3;
		last++;
		final int endBit = last << 3;
		int destX;
		int count;
		int srcBit;
		int destY;
		if ( rotated ) {
			destX = x - lineIdx * scaleX;
			srcBit = firstBit;
			destY = y + srcBit * scaleY;
			// count is the number of source pixels from firstBit on, capped both by bitCount and
			// by the last non-zero byte.
			count = bitCount - srcBit;
			if ( count + srcBit > endBit ) {
				count = endBit - srcBit;
			}
			// A start above the page drops the leading source pixels: destY -6 with scaleY 2 skips
			// 3 pixels and the line begins at row 0.
			if ( destY < 0 ) {
				srcBit -= destY / scaleY;
				count += destY / scaleY;
				destY = 0;
			}
			// A line whose start lies outside the page draws nothing.
			if ( destY >= ds_dimPage.height || destX < 0 || destX >= ds_dimPage.width ) {
				return;
			}
			// The run is shortened to fit the page: height 100, destY 90 and scaleY 2 leave 5
			// pixels.
			if ( destY + count * scaleY >= ds_dimPage.height ) {
				count = ( ds_dimPage.height - destY ) / scaleY;
			}
		} else {
			destY = y + lineIdx * scaleY;
			srcBit = firstBit;
			destX = x + srcBit * scaleX;
			count = bitCount - srcBit;
			if ( count + srcBit > endBit ) {
				count = endBit - srcBit;
			}
			if ( destX < 0 ) {
				srcBit -= destX / scaleX;
				count += destX / scaleX;
				destX = 0;
			}
			if ( destX >= ds_dimPage.width || destY < 0 || destY >= ds_dimPage.height ) {
				return;
			}
			if ( destX + count * scaleX >= ds_dimPage.width ) {
				count = ( ds_dimPage.width - destX ) / scaleX;
			}
		}
		final int bufSize = this.img_pagebuffer_size_h;
		final byte[][] pagebuffer = this.aabyg_pagebuffer;
		int minY;
		int maxY;
		if ( rotated ) {
			// the source bits run down one column of the page
			if ( srcLength > 0 ) {
				// srcBit turns from a bit index into a byte index; the first byte is shifted so
				// its next unread bit sits in the sign position and bitsLeft counts what remains.
				// srcBit 19 gives byte 2, offset 3 and 5 bits left.
				if ( srcBit != 0 ) {
					final int bitOffset = srcBit & 7;
					srcBit >>= 3;
					if ( srcBit >= srcLength ) {
						return;
					}
					bits = pixels [ srcBit++ ] << 24 + bitOffset;
					bitsLeft = 8 - bitOffset;
				} else {
					bits = pixels [ srcBit++ ] << 24;
					bitsLeft = 8;
				}
			}
			// n is the number of bits to take from the current byte; the recorded box is one
			// scaled column wide and as tall as the whole run.
			int remaining = count;
			int n = Math.min ( bitsLeft, remaining );
			int row = destY;
			minX = destX;
			maxX = destX + scaleX + 1;
			minY = row;
			maxY = row + remaining * scaleY + 1;
			switch ( img_buf_colormode ) {
				case 0 :
					// Unscaled case: each dark bit clears the same bit at destX in its row, using
					// the same 0xFF7F mask as the glyph code.
					if ( scaleX == 1 && scaleY == 1 ) {
						final int byteIdx = destX >>> 3;
						final int mask = 65407 >>> ( destX & 7 );
						while ( remaining > 0 ) {
							remaining -= n;
							while ( --n >= 0 ) {
								if ( bits < 0 ) {
									byte[] line = pagebuffer [ row ];
									if ( line == null ) {
										line = new byte [ bufSize ];
										pagebuffer [ row ] = line;
										int k = bufSize;
										while ( --k >= 0 ) {
											line [ k ] = -1;
										}
									}
									line [ byteIdx ] &= ( byte ) mask;
								}
								row++;
								bits <<= 1;
							}
							// Drawing stops when the source bytes run out even if count is not
							// used up.
							if ( srcBit >= srcLength ) {
								break;
							}
							// The next source byte is loaded with its first bit in the sign
							// position, and at most 8 bits are taken from it.
							bits = pixels [ srcBit++ ] << 24;
							n = remaining < 8 ? remaining : 8;
						}
						break;
					}
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								// Scaled case: a dark bit is drawn on scaleY rows by passing the
								// single zero bit of zeroByte to m_copy_pixels_1bpp at column
								// destX / scaleX with scaleX as the extra argument.
								for ( int r = row; r < row + scaleY; r++ ) {
									byte[] line = pagebuffer [ r ];
									if ( line == null ) {
										line = new byte [ bufSize ];
										pagebuffer [ r ] = line;
										int k = bufSize;
										while ( --k >= 0 ) {
											line [ k ] = -1;
										}
									}
									m_copy_pixels_1bpp ( zeroByte, 0, 0, line, 0, destX / scaleX, 1, scaleX, false );
								}
							}
							row += scaleY;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				case 1 : {
					final int planeSize = bufSize / 3;
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								for ( int r = row; r < row + scaleY; r++ ) {
									byte[] line = pagebuffer [ r ];
									if ( line == null ) {
										line = new byte [ bufSize ];
										pagebuffer [ r ] = line;
										int k = bufSize;
										while ( --k >= 0 ) {
											line [ k ] = -1;
										}
									}
									// The same zero bit is written into the red, green and blue
									// planes, which gives black in all three.
									m_copy_pixels_1bpp ( zeroByte, 0, 0, line, 0, destX / scaleX, 1, scaleX, true );
									m_copy_pixels_1bpp ( zeroByte, 0, 0, line, planeSize, destX / scaleX, 1, scaleX, true );
									m_copy_pixels_1bpp ( zeroByte, 0, 0, line, planeSize << 1, destX / scaleX, 1, scaleX, true );
								}
							}
							row += scaleY;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				}
				case 2 :
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								for ( int r = row; r < row + scaleY; r++ ) {
									byte[] line = pagebuffer [ r ];
									if ( line == null ) {
										line = new byte [ bufSize ];
										pagebuffer [ r ] = line;
										int k = bufSize;
										while ( --k >= 0 ) {
											line [ k ] = ( byte ) white;
										}
									}
									// One byte per pixel: scaleX bytes from destX are set to the
									// buffer's black value on each of the scaleY rows.
									for ( int c = destX; c < destX + scaleX; c++ ) {
										line [ c ] = ( byte ) black;
									}
								}
							}
							row += scaleY;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				case 3 :
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								for ( int r = row; r < row + scaleY; r++ ) {
									byte[] line = pagebuffer [ r ];
									if ( line == null ) {
										line = new byte [ bufSize ];
										pagebuffer [ r ] = line;
										int k = bufSize;
										while ( --k > 0 ) {
											line [ k-- ] = ( byte ) white;
											line [ k ] = ( byte ) ( white >> 8 );
										}
									}
									// Two bytes per pixel, high byte first, repeated scaleX times
									// from column destX.
									int pos = destX << 1;
									for ( int c = 0; c < scaleX; c++ ) {
										line [ pos++ ] = ( byte ) ( black >> 8 );
										line [ pos++ ] = ( byte ) black;
									}
								}
							}
							row += scaleY;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				case 4 :
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								for ( int r = row; r < row + scaleY; r++ ) {
									byte[] line = pagebuffer [ r ];
									if ( line == null ) {
										line = new byte [ bufSize ];
										pagebuffer [ r ] = line;
										int k = bufSize;
										while ( --k > 0 ) {
											line [ k-- ] = ( byte ) white;
											line [ k-- ] = ( byte ) ( white >> 8 );
											line [ k ] = ( byte ) ( white >> 16 );
										}
									}
									// Three bytes per pixel, repeated scaleX times from column
									// destX.
									int pos = destX * 3;
									for ( int c = 0; c < scaleX; c++ ) {
										line [ pos++ ] = ( byte ) ( black >> 16 );
										line [ pos++ ] = ( byte ) ( black >> 8 );
										line [ pos++ ] = ( byte ) black;
									}
								}
							}
							row += scaleY;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				default :
					break;
			}
		} else {
			int remaining = count;
			// In this branch bitsLeft is still 0; layouts 0 and 1 pass the bit index to the copy
			// helper, while layouts 2 to 4 set up their own bit cursor below.
			int n = Math.min ( bitsLeft, remaining );
			int col = destX;
			minY = destY;
			maxY = destY + scaleY + 1;
			switch ( img_buf_colormode ) {
				case 0 :
					if ( scaleX == 1 && scaleY == 1 ) {
						byte[] line = pagebuffer [ destY ];
						if ( line == null ) {
							line = new byte [ bufSize ];
							pagebuffer [ destY ] = line;
							int k = bufSize;
							while ( --k >= 0 ) {
								line [ k ] = -1;
							}
						}
						// Unscaled 1-bit rows take the whole run in one copy starting at source
						// bit srcBit.
						m_copy_pixels_1bpp ( pixels, 0, srcBit, line, 0, destX, remaining, false );
					} else {
						for ( int r = destY; r < destY + scaleY; r++ ) {
							byte[] line = pagebuffer [ r ];
							if ( line == null ) {
								line = new byte [ bufSize ];
								pagebuffer [ r ] = line;
								int k = bufSize;
								while ( --k >= 0 ) {
									line [ k ] = -1;
								}
							}
							m_copy_pixels_1bpp ( pixels, 0, srcBit, line, 0, col / scaleX, remaining, scaleX, false );
						}
					}
					// The recorded box covers the whole copied run, not just its dark pixels.
					minX = col;
					maxX = col + remaining * scaleX + 1;
					break;
				case 1 : {
					final int planeSize = bufSize / 3;
					for ( int r = destY; r < destY + scaleY; r++ ) {
						byte[] line = pagebuffer [ r ];
						if ( line == null ) {
							line = new byte [ bufSize ];
							pagebuffer [ r ] = line;
							int k = bufSize;
							while ( --k >= 0 ) {
								line [ k ] = -1;
							}
						}
						// The run is copied into all three planes at column col / scaleX, so dark
						// bits become black in each channel.
						m_copy_pixels_1bpp ( pixels, 0, srcBit, line, 0, col / scaleX, remaining, scaleX, false );
						m_copy_pixels_1bpp ( pixels, 0, srcBit, line, planeSize, col / scaleX, remaining, scaleX, false );
						m_copy_pixels_1bpp ( pixels, 0, srcBit, line, planeSize << 1, col / scaleX, remaining, scaleX, false );
					}
					minX = col;
					maxX = col + remaining * scaleX + 1;
					break;
				}
				case 2 :
					if ( srcLength > 0 ) {
						if ( srcBit != 0 ) {
							final int bitOffset = srcBit & 7;
							srcBit >>= 3;
							if ( srcBit >= srcLength ) {
								return;
							}
							bits = pixels [ srcBit++ ] << 24 + bitOffset;
							n = 8 - bitOffset;
						} else {
							bits = pixels [ srcBit++ ] << 24;
							n = 8;
						}
					}
					// All scaleY target rows are created white before the loop, so the drawing
					// loop can write without null checks.
					for ( int r = 0; r < scaleY; r++ ) {
						if ( pagebuffer [ destY + r ] == null ) {
							final byte[] line = new byte [ bufSize ];
							pagebuffer [ destY + r ] = line;
							int k = bufSize;
							while ( --k >= 0 ) {
								line [ k ] = ( byte ) white;
							}
						}
					}
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								for ( int r = 0; r < scaleY; r++ ) {
									final byte[] line = pagebuffer [ destY + r ];
									for ( int c = col; c < col + scaleX; c++ ) {
										line [ c ] = ( byte ) black;
									}
								}
								// maxX is 0 until the first dark pixel, which may lie at column 0.
								if ( maxX == 0 ) {
									minX = col;
								}
								maxX = col + scaleX + 1;
							}
							col += scaleX;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				case 3 :
					if ( srcLength > 0 ) {
						if ( srcBit != 0 ) {
							final int bitOffset = srcBit & 7;
							srcBit >>= 3;
							if ( srcBit >= srcLength ) {
								return;
							}
							bits = pixels [ srcBit++ ] << 24 + bitOffset;
							n = 8 - bitOffset;
						} else {
							bits = pixels [ srcBit++ ] << 24;
							n = 8;
						}
					}
					for ( int r = 0; r < scaleY; r++ ) {
						if ( pagebuffer [ destY + r ] == null ) {
							final byte[] line = new byte [ bufSize ];
							pagebuffer [ destY + r ] = line;
							int k = bufSize;
							while ( --k > 0 ) {
								line [ k-- ] = ( byte ) white;
								line [ k ] = ( byte ) ( white >> 8 );
							}
						}
					}
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								if ( maxX == 0 ) {
									minX = col;
								}
								for ( int r = 0; r < scaleY; r++ ) {
									int pos = col << 1;
									final byte[] line = pagebuffer [ destY + r ];
									for ( int c = 0; c < scaleX; c++ ) {
										line [ pos++ ] = ( byte ) ( black >> 8 );
										line [ pos++ ] = ( byte ) black;
									}
								}
								// The right edge of the recorded box follows the last dark pixel
								// drawn.
								maxX = col + scaleX;
							}
							col += scaleX;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				case 4 :
					if ( srcLength > 0 ) {
						if ( srcBit != 0 ) {
							final int bitOffset = srcBit & 7;
							srcBit >>= 3;
							if ( srcBit >= srcLength ) {
								return;
							}
							bits = pixels [ srcBit++ ] << 24 + bitOffset;
							n = 8 - bitOffset;
						} else {
							bits = pixels [ srcBit++ ] << 24;
							n = 8;
						}
					}
					for ( int r = 0; r < scaleY; r++ ) {
						if ( pagebuffer [ destY + r ] == null ) {
							final byte[] line = new byte [ bufSize ];
							pagebuffer [ destY + r ] = line;
							int k = bufSize;
							while ( --k > 0 ) {
								line [ k-- ] = ( byte ) white;
								line [ k-- ] = ( byte ) ( white >> 8 );
								line [ k ] = ( byte ) ( white >> 16 );
							}
						}
					}
					while ( remaining > 0 ) {
						remaining -= n;
						while ( --n >= 0 ) {
							if ( bits < 0 ) {
								if ( maxX == 0 ) {
									minX = col;
								}
								for ( int r = 0; r < scaleY; r++ ) {
									final byte[] line = pagebuffer [ destY + r ];
									int pos = col * 3;
									for ( int c = 0; c < scaleX; c++ ) {
										line [ pos++ ] = ( byte ) ( black >> 16 );
										line [ pos++ ] = ( byte ) ( black >> 8 );
										line [ pos++ ] = ( byte ) black;
									}
								}
								maxX = col + scaleX;
							}
							col += scaleX;
							bits <<= 1;
						}
						if ( srcBit >= srcLength ) {
							break;
						}
						bits = pixels [ srcBit++ ] << 24;
						n = remaining < 8 ? remaining : 8;
					}
					break;
				default :
					break;
			}
		}
		// Nothing is recorded when no pixel area was found.
		if ( maxX > minX && maxY > minY ) {
			mark2bprinted ( minX, minY, maxX - minX, maxY - minY );
		}
	}

	@Override
	public void m_printpicline ( final int[ ] pixels, final int x, final int y, final int pixelCount, final int lineIdx, final boolean rotated ) throws Exception {
		// Draws one line of colour pixels with the same scaling, trimming and clipping as the
		// 1-bit version. Pixels whose masked value equals img_color_white are trimmed from both
		// ends; the rest are passed through m_convert2rgb and then compared with the buffer's
		// white, so only non-white pixels are written. A depth too large for the buffer layout
		// throws an Exception before anything is drawn in the checked cases.
		final int scaleX = img_resolution_x / img_max_xdpi;
		final int scaleY = img_resolution_y / img_max_ydpi;
		final int colorMask = this.img_color_mask;
		final int colorWhite = this.img_color_white;
		// Same depth rule as initColorMode: channel bits summed, or img_bits_1 when they are all
		// zero.
		int depth = img_bits_2 + img_bits_3 + img_bits_4;
		if ( depth == 0 ) {
			depth = img_bits_1;
		}
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		// skip white pixels at both ends of the line
		int first;
		for ( first = 0; first < pixels.length && ( pixels [ first ] & colorMask ) == colorWhite; first++ ) {}
		if ( first == pixels.length ) {
			return;
		}
		int end = pixels.length;
		while ( --end > 0 && ( pixels [ end ] & colorMask ) == colorWhite ) {}
		if ( end < first ) {
			return;
		}
		final int bufColorMask = this.img_buf_color_mask;
		final int bufColorWhite = this.img_buf_color_white;
		// end becomes one past the last non-white pixel.
		end++;
		int destX;
		int srcIdx;
		int destY;
		int count;
		if ( rotated ) {
			destX = x - lineIdx * scaleX;
			srcIdx = first;
			destY = y + srcIdx * scaleY;
			count = pixelCount - srcIdx;
			if ( count + srcIdx > end ) {
				count = end - srcIdx;
			}
			if ( destY < 0 ) {
				srcIdx -= destY / scaleY;
				count += destY / scaleY;
				destY = 0;
			}
			if ( destY >= ds_dimPage.height || destX < 0 || destX >= ds_dimPage.width ) {
				return;
			}
			if ( destY + count * scaleY >= ds_dimPage.height ) {
				count = ( ds_dimPage.height - destY ) / scaleY;
			}
		} else {
			destY = y + lineIdx * scaleY;
			srcIdx = first;
			destX = x + srcIdx * scaleX;
			count = pixelCount - srcIdx;
			if ( count + srcIdx > end ) {
				count = end - srcIdx;
			}
			if ( destX < 0 ) {
				srcIdx -= destX / scaleX;
				count += destX / scaleX;
				destX = 0;
			}
			if ( destX >= ds_dimPage.width || destY < 0 || destY >= ds_dimPage.height ) {
				return;
			}
			if ( destX + count * scaleX >= ds_dimPage.width ) {
				count = ( ds_dimPage.width - destX ) / scaleX;
			}
		}
		// The conversion is applied to the count pixels starting at srcIdx before they are
		// compared with the buffer's white.
		m_convert2rgb ( pixels, srcIdx, count );
		final int bufSize = this.img_pagebuffer_size_h;
		final byte[][] pagebuffer = this.aabyg_pagebuffer;
		if ( rotated ) {
			int row = destY;
			minX = destX;
			maxX = destX + scaleX;
			switch ( img_buf_colormode ) {
				case 0 :
					// In the rotated branch every layout checks the input depth: 1, 3, 8, 16 and
					// 24 bits are the limits for layouts 0 to 4.
					if ( depth > 1 ) {
						throw new Exception ( "color depth mismatch aaby_pb=1, input=" + depth );
					}
					while ( count-- > 0 ) {
						if ( ( pixels [ srcIdx++ ] & bufColorMask ) != bufColorWhite ) {
							// minY stays 0 until the first non-white pixel, whose row then starts
							// the recorded box.
							if ( minY == 0 ) {
								minY = row;
							}
							maxY = row + scaleY;
							for ( int r = row; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k >= 0 ) {
										line [ k ] = -1;
									}
								}
								for ( int c = destX; c < maxX; c++ ) {
									// A non-white pixel clears its bit, which is black in the
									// 1-bit layout.
									line [ c >>> 3 ] &= ~( 128 >>> ( c & 7 ) );
								}
							}
						}
						row += scaleY;
					}
					break;
				case 1 : {
					if ( depth > 3 ) {
						throw new Exception ( "color depth mismatch aaby_pb=3, input=" + depth );
					}
					final int planeSize = bufSize / 3;
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( minY == 0 ) {
								minY = row;
							}
							maxY = row + scaleY;
							for ( int r = row; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k >= 0 ) {
										line [ k ] = -1;
									}
								}
								for ( int c = destX; c < maxX; c++ ) {
									final int byteIdx = c >>> 3;
									final int shift = c & 7;
									final int mask = 65407 >> shift;
									line [ byteIdx ] &= mask;
									// Colour bits 2, 1 and 0 are moved to bit 7 and then shifted
									// to the pixel's position in the red, green and blue planes
									// after its old bit is cleared.
									line [ byteIdx ] |= ( color & 4 ) << 5 >> shift;
									final int greenIdx = byteIdx + planeSize;
									line [ greenIdx ] &= mask;
									line [ greenIdx ] |= ( color & 2 ) << 6 >> shift;
									final int blueIdx = greenIdx + planeSize;
									line [ blueIdx ] &= mask;
									line [ blueIdx ] |= ( color & 1 ) << 7 >> shift;
								}
							}
						}
						row += scaleY;
					}
					break;
				}
				case 2 :
					if ( depth > 8 ) {
						throw new Exception ( "color depth mismatch aaby_pb=8, input=" + depth );
					}
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( minY == 0 ) {
								minY = row;
							}
							maxY = row + scaleY;
							for ( int r = row; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k >= 0 ) {
										line [ k ] = ( byte ) bufColorWhite;
									}
								}
								for ( int c = destX; c < maxX; c++ ) {
									// One byte per pixel takes the low byte of the converted
									// colour.
									line [ c ] = ( byte ) color;
								}
							}
						}
						row += scaleY;
					}
					break;
				case 3 :
					if ( depth > 16 ) {
						throw new Exception ( "color depth mismatch aaby_pb=16, input=" + depth );
					}
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( minY == 0 ) {
								minY = row;
							}
							maxY = row + scaleY;
							for ( int r = row; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k > 0 ) {
										line [ k-- ] = ( byte ) bufColorWhite;
										line [ k ] = ( byte ) ( bufColorWhite >> 8 );
									}
								}
								for ( int c = destX; c < maxX; c++ ) {
									// Two bytes per pixel, high byte first at offset c * 2.
									line [ c << 1 ] = ( byte ) ( color >> 8 );
									line [ ( c << 1 ) + 1 ] = ( byte ) color;
								}
							}
						}
						row += scaleY;
					}
					break;
				case 4 :
					if ( depth > 24 ) {
						throw new Exception ( "color depth mismatch aaby_pb=24, input=" + depth );
					}
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( minY == 0 ) {
								minY = row;
							}
							maxY = row + scaleY;
							for ( int r = row; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k > 0 ) {
										line [ k-- ] = ( byte ) bufColorWhite;
										line [ k-- ] = ( byte ) ( bufColorWhite >> 8 );
										line [ k ] = ( byte ) ( bufColorWhite >> 16 );
									}
								}
								for ( int c = destX; c < maxX; c++ ) {
									// Three bytes per pixel in R, G, B order at offset c * 3.
									line [ c * 3 ] = ( byte ) ( color >> 16 );
									line [ c * 3 + 1 ] = ( byte ) ( color >> 8 );
									line [ c * 3 + 2 ] = ( byte ) color;
								}
							}
						}
						row += scaleY;
					}
					break;
				default :
					break;
			}
		} else {
			int col = destX;
			minY = destY;
			maxY = destY + scaleY;
			switch ( img_buf_colormode ) {
				case 0 :
					// In the unrotated branch only the 1-bit layout checks the input depth.
					if ( depth > 1 ) {
						throw new Exception ( "color depth mismatch aaby_pb=1, input=" + depth );
					}
					while ( count-- > 0 ) {
						if ( ( pixels [ srcIdx++ ] & bufColorMask ) != bufColorWhite ) {
							// maxX stays 0 until the first non-white pixel, whose column then
							// starts the recorded box.
							if ( maxX == 0 ) {
								minX = col;
							}
							maxX = col + scaleX;
							for ( int r = destY; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k >= 0 ) {
										line [ k ] = -1;
									}
								}
								for ( int c = col; c < maxX; c++ ) {
									line [ c >>> 3 ] &= ~( 128 >>> ( c & 7 ) );
								}
							}
						}
						col += scaleX;
					}
					break;
				case 1 : {
					final int planeSize = bufSize / 3;
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( maxX == 0 ) {
								minX = col;
							}
							maxX = col + scaleX;
							for ( int r = destY; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k >= 0 ) {
										line [ k ] = -1;
									}
								}
								for ( int c = col; c < maxX; c++ ) {
									final int byteIdx = c >>> 3;
									final int shift = c & 7;
									final int mask = 65407 >> shift;
									line [ byteIdx ] &= mask;
									line [ byteIdx ] |= ( color & 4 ) << 5 >> shift;
									final int greenIdx = byteIdx + planeSize;
									line [ greenIdx ] &= mask;
									line [ greenIdx ] |= ( color & 2 ) << 6 >> shift;
									final int blueIdx = greenIdx + planeSize;
									line [ blueIdx ] &= mask;
									line [ blueIdx ] |= ( color & 1 ) << 7 >> shift;
								}
							}
						}
						col += scaleX;
					}
					break;
				}
				case 2 :
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( maxX == 0 ) {
								minX = col;
							}
							maxX = col + scaleX;
							for ( int r = destY; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k >= 0 ) {
										line [ k ] = ( byte ) bufColorWhite;
									}
								}
								for ( int c = col; c < maxX; c++ ) {
									line [ c ] = ( byte ) color;
								}
							}
						}
						col += scaleX;
					}
					break;
				case 3 :
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( maxX == 0 ) {
								minX = col;
							}
							maxX = col + scaleX;
							for ( int r = destY; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k > 0 ) {
										line [ k-- ] = ( byte ) bufColorWhite;
										line [ k ] = ( byte ) ( bufColorWhite >> 8 );
									}
								}
								for ( int c = col; c < maxX; c++ ) {
									line [ c << 1 ] = ( byte ) ( color >> 8 );
									line [ ( c << 1 ) + 1 ] = ( byte ) color;
								}
							}
						}
						col += scaleX;
					}
					break;
				case 4 :
					while ( count-- > 0 ) {
						final int color = pixels [ srcIdx++ ];
						if ( ( color & bufColorMask ) != bufColorWhite ) {
							if ( maxX == 0 ) {
								minX = col;
							}
							maxX = col + scaleX;
							for ( int r = destY; r < maxY; r++ ) {
								byte[] line = pagebuffer [ r ];
								if ( line == null ) {
									line = new byte [ bufSize ];
									pagebuffer [ r ] = line;
									int k = line.length;
									while ( --k > 0 ) {
										line [ k-- ] = ( byte ) bufColorWhite;
										line [ k-- ] = ( byte ) ( bufColorWhite >> 8 );
										line [ k ] = ( byte ) ( bufColorWhite >> 16 );
									}
								}
								for ( int c = col; c < maxX; c++ ) {
									line [ c * 3 ] = ( byte ) ( color >> 16 );
									line [ c * 3 + 1 ] = ( byte ) ( color >> 8 );
									line [ c * 3 + 2 ] = ( byte ) color;
								}
							}
						}
						col += scaleX;
					}
					break;
				default :
					break;
			}
		}
		// The recorded box is grown by one pixel in width and height.
		if ( maxX >= minX && maxY >= minY ) {
			mark2bprinted ( minX, minY, maxX - minX + 1, maxY - minY + 1 );
		}
	}

	@Override
	public void m_fillrect ( final int patternType, final int patternId, final int y, final int x, final int height, final int width,
							 final int originX, final int originY ) {
		// Fills a rectangle with a built-in pattern; note the argument order y, x, height, width.
		// A zero height or width does nothing, and unsupported pattern types return before either
		// the buffer or the printer is touched. Each pattern is 1 bit per pixel with rows of
		// (patWidth + 7) / 8 bytes.
		int patWidth = 0;
		int patHeight = 0;
		byte[] pattern = null;
		if ( height != 0 && width != 0 ) {
			boolean opaque = false;
			switch ( patternType ) {
				case 0 :
					// solid fill with the current color
					patWidth = 8;
					patHeight = 1;
					pattern = new byte [ 1 ];
					// An 8-pixel row of all ones draws every pixel in the current colour.
					pattern [ 0 ] = -1;
					break;
				case 1 :
					// fill with white
					patWidth = 1;
					patHeight = 1;
					pattern = new byte [ 1 ];
					pattern [ 0 ] = 0;
					// opaque makes the zero bits write white in layouts 1 to 4; layout 0 passes
					// the flag to m_copy_pixels_1bpp.
					opaque = true;
					break;
				case 2 :
					// shading in percent
					if ( patternId == 0 ) {
						patWidth = 1;
						patHeight = 1;
						pattern = new byte [ 1 ];
						pattern [ 0 ] = 0;
						opaque = true;
						break;
					}
					if ( patternId == 100 ) {
						patWidth = 8;
						patHeight = 1;
						pattern = new byte [ 1 ];
						pattern [ 0 ] = -1;
						break;
					}
					patWidth = 16;
					patHeight = 16;
					pattern = new byte [ 32 ];
					break;
				case 3 : {
					// cross hatch patterns of 16 x 16 pixels
					patWidth = 16;
					patHeight = 16;
					// Each pattern row holds 2 bytes, so 16 rows take 32 bytes, and widthBytes is
					// 16 >>> 3 = 2.
					final int lineBytes = 2;
					pattern = new byte [ 32 ];
					final int widthBytes = patWidth >>> 3 > 0 ? patWidth >>> 3 : 1;
					switch ( patternId ) {
						case 1 : {
							// Pattern 1 sets the first lineBytes * widthBytes = 4 bytes, so the
							// two top rows of the cell are solid.
							int k = lineBytes * widthBytes;
							while ( --k >= 0 ) {
								pattern [ k ] = -1;
							}
							break;
						}
						case 2 :
							// Pattern 2 sets byte 0 of each of the 16 rows to 255 << 5, whose low
							// byte 0xE0 is a stripe of 3 pixels at the left of the cell; byte 1 is
							// left clear.
							for ( int k = ( patHeight - 1 ) * lineBytes; k >= 0; k -= lineBytes ) {
								pattern [ k ] = ( byte ) ( 255 << ( ~widthBytes & 7 ) );
								if ( widthBytes > 8 ) {
									pattern [ k + 1 ] = ( byte ) ( 255 << ( ~widthBytes & 7 ) );
								}
							}
							break;
						case 3 : {
							// Pattern 3 sets one bit per row at pixel 15 - k: row 0 sets bit 0 of
							// byte 1 and row 15 sets bit 7 of byte 0, a diagonal from top right to
							// bottom left.
							int k = patHeight;
							while ( --k >= 0 ) {
								pattern [ k * lineBytes + lineBytes - 1 - ( k >> 3 ) ] |= 1 << ( k & 7 );
							}
							break;
						}
						case 4 : {
							// Pattern 4 sets pixel k in row k, a diagonal from top left to bottom
							// right.
							int k = patHeight;
							while ( --k >= 0 ) {
								pattern [ k * lineBytes + ( k >> 3 ) ] |= 128 >>> ( k & 7 );
							}
							break;
						}
						case 5 : {
							// Pattern 5 combines patterns 1 and 2.
							int k = lineBytes * widthBytes;
							while ( --k >= 0 ) {
								pattern [ k ] = -1;
							}
							for ( int m = ( patHeight - 1 ) * lineBytes; m >= 0; m -= lineBytes ) {
								pattern [ m ] |= ( byte ) ( 255 << ( ~widthBytes & 7 ) );
								if ( widthBytes > 8 ) {
									pattern [ m + 1 ] |= ( byte ) ( 255 << ( ~widthBytes & 7 ) );
								}
							}
							break;
						}
						case 6 : {
							// Pattern 6 combines both diagonals of patterns 3 and 4.
							int k = patHeight;
							while ( --k >= 0 ) {
								pattern [ k * lineBytes + lineBytes - 1 - ( k >> 3 ) ] |= 1 << ( k & 7 );
								pattern [ k * lineBytes + ( k >> 3 ) ] |= 128 >>> ( k & 7 );
							}
							break;
						}
						default :
							break;
					}
					break;
				}
				default :
					return; // not supported
			}
			// The fill goes into the page buffer and the same request is also sent to the printer,
			// with the coordinates reordered to x, y, width, height and the current colour.
			m_fillrect ( pattern, patWidth, patHeight, y, x, height, width, originX, originY, opaque );
			jiprt.m_fillrect ( patternType, patternId, x, y, width, height, originX, originY, img_currentcolor_rgb );
		}
	}

	public void m_fillrect ( final byte[] pattern, final int patWidth, final int patHeight, final int y, final int x, final int height,
							 final int width, final int originX, final int originY, final boolean opaque ) {
		// Tiles the pattern over the rectangle, clipped at the right and bottom page edges, with
		// the pattern anchored at originX, originY so neighbouring fills line up. Set pattern bits
		// take the current colour; clear bits are written white only when opaque. Rows are filled
		// from the bottom up while the pattern row offset steps back and wraps.
		final int bytesPerRow = ( patWidth + 7 ) / 8;
		final int white = this.img_buf_color_white;
		final int color = this.img_currentcolor_rgb;
		final int rows = Math.min ( height, ds_dimPage.height - y );
		final int cols = Math.min ( width, ds_dimPage.width - x );
		if ( rows != 0 && cols != 0 ) {
			int row = y + rows;
			// Java's % keeps the sign of the dividend, so a negative result is moved into range:
			// (3 - 10) % 16 is -7 and becomes 9.
			int patRow = ( y + rows - originY ) % patHeight;
			if ( patRow < 0 ) {
				patRow += patHeight;
			}
			int patOffset = patRow * bytesPerRow;
			switch ( img_buf_colormode ) {
				case 0 :
					while ( --row >= y ) {
						byte[] line = aabyg_pagebuffer [ row ];
						if ( line == null ) {
							// Missing rows are created blank first, all ones in the 1-bit layout.
							line = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = line;
							int k = line.length;
							while ( --k >= 0 ) {
								line [ k ] = -1;
							}
						}
						int col = x;
						int patCol = ( x - originX ) % patWidth;
						if ( patCol < 0 ) {
							patCol += patWidth;
						}
						while ( col < x + cols ) {
							// The row is copied in runs: first from patCol to the end of the
							// pattern row, then whole pattern widths; patWidth 16, patCol 5 and 40
							// columns give runs of 11, 16 and 13.
							final int n = Math.min ( patWidth - patCol, x + cols - col );
							m_copy_pixels_1bpp ( pattern, patOffset, patCol, line, 0, col, n, opaque );
							col += n;
							patCol = 0;
						}
						// Moving one row up steps back one pattern row, wrapping from the first
						// row to the last.
						patOffset -= bytesPerRow;
						if ( patOffset < 0 ) {
							patOffset = ( patHeight - 1 ) * bytesPerRow;
						}
					}
					break;
				case 1 : {
					// Colour and white are split into plane bits at bit 7 the same way as in the
					// glyph code, from colour bits 2, 1 and 0.
					final int red = color >>> 2 << 31 >>> 24;
					final int green = color >>> 1 << 31 >>> 24;
					final int blue = color << 31 >>> 24;
					final int whiteRed = white >>> 2 << 31 >>> 24;
					final int whiteGreen = white >>> 1 << 31 >>> 24;
					final int whiteBlue = white << 31 >>> 24;
					final int planeSize = img_pagebuffer_size_h / 3;
					while ( --row >= y ) {
						byte[] line = aabyg_pagebuffer [ row ];
						if ( line == null ) {
							line = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = line;
							int k = line.length;
							while ( --k >= 0 ) {
								line [ k ] = -1;
							}
						}
						int col = x + cols;
						int patCol = ( x + cols - originX ) % patWidth;
						if ( patCol < 0 ) {
							patCol += patWidth;
						}
						while ( --col >= x ) {
							// The pattern bit is read most significant first, bit 7 - (patCol & 7)
							// of byte patCol >>> 3; patCol counts down with col and wraps to
							// patWidth - 1.
							if ( ( pattern [ patOffset + ( patCol >>> 3 ) ] >>> ( ~patCol & 7 ) & 1 ) != 0 ) {
								final int byteIdx = col >>> 3;
								final int shift = col & 7;
								line [ byteIdx ] &= 65407 >>> shift;
								line [ byteIdx ] |= red >>> shift;
								final int greenIdx = byteIdx + planeSize;
								line [ greenIdx ] &= 65407 >>> shift;
								line [ greenIdx ] |= green >>> shift;
								final int blueIdx = greenIdx + planeSize;
								line [ blueIdx ] &= 65407 >>> shift;
								line [ blueIdx ] |= blue >>> shift;
							} else if ( opaque ) {
								final int byteIdx = col >>> 3;
								final int shift = col & 7;
								line [ byteIdx ] &= 65407 >>> shift;
								line [ byteIdx ] |= whiteRed >>> shift;
								final int greenIdx = byteIdx + planeSize;
								line [ greenIdx ] &= 65407 >>> shift;
								line [ greenIdx ] |= whiteGreen >>> shift;
								final int blueIdx = greenIdx + planeSize;
								line [ blueIdx ] &= 65407 >>> shift;
								line [ blueIdx ] |= whiteBlue >>> shift;
							}
							if ( --patCol < 0 ) {
								patCol = patWidth - 1;
							}
						}
						patOffset -= bytesPerRow;
						if ( patOffset < 0 ) {
							patOffset = ( patHeight - 1 ) * bytesPerRow;
						}
					}
					break;
				}
				case 2 :
					while ( --row >= y ) {
						byte[] line = aabyg_pagebuffer [ row ];
						if ( line == null ) {
							line = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = line;
							int k = line.length;
							while ( --k >= 0 ) {
								line [ k ] = ( byte ) white;
							}
						}
						int col = x + cols;
						int patCol = ( x + cols - originX ) % patWidth;
						if ( patCol < 0 ) {
							patCol += patWidth;
						}
						while ( --col >= x ) {
							if ( ( pattern [ patOffset + ( patCol >>> 3 ) ] >>> ( ~patCol & 7 ) & 1 ) != 0 ) {
								// One byte per pixel: low byte of the colour, or of white when
								// opaque.
								line [ col ] = ( byte ) color;
							} else if ( opaque ) {
								line [ col ] = ( byte ) white;
							}
							if ( --patCol < 0 ) {
								patCol = patWidth - 1;
							}
						}
						patOffset -= bytesPerRow;
						if ( patOffset < 0 ) {
							patOffset = ( patHeight - 1 ) * bytesPerRow;
						}
					}
					break;
				case 3 :
					while ( --row >= y ) {
						byte[] line = aabyg_pagebuffer [ row ];
						if ( line == null ) {
							line = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = line;
							int k = line.length;
							while ( --k > 0 ) {
								line [ k-- ] = ( byte ) white;
								line [ k ] = ( byte ) ( white >> 8 );
							}
						}
						int col = x + cols;
						int patCol = ( x + cols - originX ) % patWidth;
						if ( patCol < 0 ) {
							patCol += patWidth;
						}
						while ( --col >= x ) {
							if ( ( pattern [ patOffset + ( patCol >>> 3 ) ] >>> ( ~patCol & 7 ) & 1 ) != 0 ) {
								// Two bytes per pixel, high byte first at offset col * 2.
								line [ col << 1 ] = ( byte ) ( color >> 8 );
								line [ ( col << 1 ) + 1 ] = ( byte ) color;
							} else if ( opaque ) {
								line [ col << 1 ] = ( byte ) ( white >> 8 );
								line [ ( col << 1 ) + 1 ] = ( byte ) white;
							}
							if ( --patCol < 0 ) {
								patCol = patWidth - 1;
							}
						}
						patOffset -= bytesPerRow;
						if ( patOffset < 0 ) {
							patOffset = ( patHeight - 1 ) * bytesPerRow;
						}
					}
					break;
				case 4 :
					while ( --row >= y ) {
						byte[] line = aabyg_pagebuffer [ row ];
						if ( line == null ) {
							line = new byte [ img_pagebuffer_size_h ];
							aabyg_pagebuffer [ row ] = line;
							int k = line.length;
							while ( --k > 0 ) {
								line [ k-- ] = ( byte ) white;
								line [ k-- ] = ( byte ) ( white >> 8 );
								line [ k ] = ( byte ) ( white >> 16 );
							}
						}
						int col = x + cols;
						int patCol = ( x + cols - originX ) % patWidth;
						if ( patCol < 0 ) {
							patCol += patWidth;
						}
						while ( --col >= x ) {
							if ( ( pattern [ patOffset + ( patCol >>> 3 ) ] >>> ( ~patCol & 7 ) & 1 ) != 0 ) {
								// Three bytes per pixel at offset col * 3, in R, G, B order.
								line [ col * 3 ] = ( byte ) ( color >> 16 );
								line [ col * 3 + 1 ] = ( byte ) ( color >> 8 );
								line [ col * 3 + 2 ] = ( byte ) color;
							} else if ( opaque ) {
								line [ col * 3 ] = ( byte ) ( white >> 16 );
								line [ col * 3 + 1 ] = ( byte ) ( white >> 8 );
								line [ col * 3 + 2 ] = ( byte ) white;
							}
							if ( --patCol < 0 ) {
								patCol = patWidth - 1;
							}
						}
						patOffset -= bytesPerRow;
						if ( patOffset < 0 ) {
							patOffset = ( patHeight - 1 ) * bytesPerRow;
						}
					}
					break;
				default :
					break;
			}
		}
	}

	@Override
	public int m_updateresidentfont ( final int fontId, final int fontSize, final byte attr1, final byte attr2, final boolean flag, final int extra ) {
		// Forwarded to the printer without the last argument, and the result is multiplied by 100.
		return jiprt.m_updateresidentfont ( fontId, fontSize, attr1, attr2, flag ) * 100;
	}

	@Override
	public void m_beep () {}
}
