/*
 * Holds one mutable set of print-job settings: job and page setup, primary and secondary font
 * selection, raster and pattern state, and HP-GL/2 plotting state such as scaling points, input
 * window, pen position, line types, fill types and the pen palette. The no-argument constructor
 * builds the default state. The copy constructor builds an independent snapshot, so a copy can be
 * changed without touching the source. The nested Palette, RasterFillPattern and Pattern types
 * hold the table data that those fields point to, and the static int arrays are lookup tables for
 * colour indexes.
 */
package hob.print.impl;

import java.util.ArrayList;

public class c_easyprint_mpe {

	// Data members
	public int im_copies = 1;
	public int im_duplex = 0;
	public int im_pcl_resolution = 300;
	public int im_pcl_orientation = 0;
	public int im_pcl_pagesize = 26;
	public int im_papersource = 0;
	public int im_paperdestination = 1;
	public int im_mediatype = 0;
	/**
	 * The unit-of-measure fields here, and the symbol-set and HP-GL/2 frame fields below, have no
	 * initializer, so a new instance starts them at zero.
	 */
	public int im_uom_vmi;
	public int im_uom_hmi;
	public int im_uom_topmargin;
	public int im_uom_bottommargin;
	public int im_uom_leftmargin;
	public int im_uom_rightmargin;
	public boolean bo_perforationskip = true;
	public int im_line_termination = 0;
	public int im_pri_symset;
	public boolean bo_pri_spacing = false;
	public float fl_pri_pitch = 10.0f;
	public float fl_pri_height = 12.0f;
	public byte by_pri_style = 0;
	public byte by_pri_strokewgt = 0;
	public int im_pri_typeface = 3;
	public int im_sec_symset;
	public boolean bo_sec_spacing = false;
	public float fl_sec_pitch = 10.0f;
	public float fl_sec_height = 12.0f;
	public byte by_sec_style = 0;
	public byte by_sec_strokewgt = 0;
	public int im_sec_typeface = 3;
	public int im_underline = -1;
	public int im_font_id = 0;
	public int im_char_id = 0;
	public int im_pcl_raster_presentation = 3;
	public int im_pcl_raster_x = 0;
	public int im_pcl_raster_resolution = 75;
	public int im_compression = 0;
	public int im_compression2 = 0;
	public int im_raster_height = 0;
	public int im_raster_width = 0;
	public int im_current_pattern = 0;
	public int im_uom_patref_x = 0;
	public int im_uom_patref_y = 0;
	public boolean bo_rotate_patterns = true;
	public int im_area_width = 0;
	public int im_area_height = 0;
	public int im_area_fillid = 0;
	/**
	 * Downloaded patterns kept in a list; Pattern orders by im_id, so a sort puts the list in
	 * ascending id order.
	 */
	public ArrayList<Pattern> ds_patterns = new ArrayList<Pattern>();
	public int im_gl2_frame_width;
	public int im_gl2_frame_height;
	public int im_gl2_anchor_x;
	public int im_gl2_anchor_y;
	public int im_gl2_plot_width;
	public int im_gl2_plot_height;
	public int im_macro_id = 0;
	public boolean bo_line_wrap = false;
	// Color palette and corresponding indexes
	public static final int[] imr_simple_color_k_palette = { 0, 1 };
	/**
	 * Each entry reverses the three bits of its index, for example index 1 (001) maps to 4 (100)
	 * and index 3 (011) maps to 6 (110); the RGB table below is the same.
	 */
	public static final int[] imr_simple_color_cmy_palette = { 0, 4, 2, 6, 1, 5, 3, 7 };
	public static final int[] imr_simple_color_rgb_palette = { 0, 4, 2, 6, 1, 5, 3, 7 };
	/**
	 * Sixteen entries addressed by a four-bit index; many indexes map to 7.
	 */
	public static final int[] imr_simple_color_kcmy_palette = { 0, 0, 4, 7, 2, 7, 6, 7, 1, 7, 5, 7, 3, 7, 7, 7 };
	/**
	 * Entries are 0xRRGGBB values, matching the range noted for PaletteEntry.
	 */
	public static final int[] imr_cid_rgb_2_bit_palette = { 0x000000, 0xff0000, 0x00ff00, 0xffffff };
	/**
	 * Bit 0 of the index turns on red, bit 1 green and bit 2 blue, so index 3 gives 0xffff00 and
	 * index 7 gives white.
	 */
	public static final int[] imr_cid_rgb_3_bit_palette = { 0x000000, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff,
			0xff00ff, 0x00ffff, 0xffffff };
	/**
	 * These work the other way round from the RGB tables: starting from white, each set bit
	 * removes one channel, so index 1 drops red (0x00ffff) and the last entry is black.
	 */
	public static final int[] imr_cid_cmy_2_bit_palette = { 0xffffff, 0x00ffff, 0xff00ff, 0x000000 };
	public static final int[] imr_cid_cmy_3_bit_palette = { 0xffffff, 0x00ffff, 0xff00ff, 0x0000ff, 0xffff00, 0x00ff00,
			0xff0000, 0x000000 };
	/**
	 * Entry 0 is white and entry 1 is black; the remaining entries are primary and secondary
	 * colours.
	 */
	public static final int[] imr_gl2_palette = { 0xffffff, 0x000000, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff,
			0x00ffff };
	/**
	 * Pen palette; the constructor replaces it with a two-entry black and white palette, and the
	 * copy constructor rebuilds it entry by entry.
	 */
	public Palette ds_palette;
	public int im_gl2_scaling_type = -1;
	public c_easyprint.PtInt ds_gl2_p1_pos = new c_easyprint.PtInt(0, 0);
	/**
	 * The default P2 is (8128, 10160), which is 8 * 1016 and 10 * 1016.
	 */
	public c_easyprint.PtInt ds_gl2_p2_pos = new c_easyprint.PtInt(8 * 1016, 10 * 1016);
	public c_easyprint.PtDouble ds_gl2_p1_coord = new c_easyprint.PtDouble(0, 0);
	public c_easyprint.PtDouble ds_gl2_p2_coord = new c_easyprint.PtDouble(0, 0);
	public double fd_gl2_xfactor = 1.0;
	public double fd_gl2_yfactor = 1.0;
	public double fd_gl2_xmin;
	public double fd_gl2_xmax;
	public double fd_gl2_ymin;
	public double fd_gl2_ymax;
	public double fd_gl2_left = 50.0;
	public double fd_gl2_bottom = 50.0;
	public int im_gl2_angle = 0;
	public boolean bo_gl2_iw_bound = true;
	/**
	 * Field initializers run in declaration order, so ds_gl2_p1_pos and ds_gl2_p2_pos already
	 * exist here; moving these lines above them would make this dereference null. The default
	 * window is therefore (0, 0) to (8128, 10160).
	 */
	public c_easyprint.PtDouble ds_gl2_iw_ll_pos = new c_easyprint.PtDouble(ds_gl2_p1_pos.x, ds_gl2_p1_pos.y);
	public c_easyprint.PtDouble ds_gl2_iw_ur_pos = new c_easyprint.PtDouble(ds_gl2_p2_pos.x, ds_gl2_p2_pos.y);
	public c_easyprint.PtDouble ds_gl2_pen_pos = new c_easyprint.PtDouble(0.0, 0.0);
	public boolean bo_gl2_pen_down = false;
	public boolean bo_gl2_absolute_plotting = true;
	public boolean bo_gl2_polygon_mode = false;
	public c_easyprint.PtDouble ds_gl2_orig_pen_pos = new c_easyprint.PtDouble(0.0, 0.0);
	public boolean bo_gl2_orig_pen_down = false;
	public byte by_gl2_lb_term = (byte) 0x03;
	public boolean bo_gl2_print_lb_term = false;
	public int im_gl2_label_origin = 0b001;
	/**
	 * In every row the segment values add up to exactly 100, for example 80 + 10 + 0 + 10 in the
	 * fourth row.
	 */
	public final float[][] flrr_gl2_fixed_lt_def = { // Fixed line type definitions (segments in percent of the pattern)
			{ 0.0f, 100.0f }, { 50.0f, 50.0f }, { 70.0f, 30.0f }, { 80.0f, 10.0f, 0.0f, 10.0f },
			{ 70.0f, 10.0f, 10.0f, 10.0f }, { 50.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f },
			{ 70.0f, 10.0f, 0.0f, 10.0f, 0.0f, 10.0f }, { 50.0f, 10.0f, 0.0f, 10.0f, 10.0f, 10.0f, 0.0f, 10.0f } };
	/**
	 * Working line-type table that can be changed at run time; the fixed table above keeps the
	 * defaults.
	 */
	public float[][] flrr_gl2_lt;
	public boolean bo_gl2_solid_line = true;
	public int im_gl2_line_type = 0;
	public double fd_gl2_lt_pattern_length = 4.0;
	public boolean bo_gl2_lt_mode_absolute = false;
	public int im_gl2_line_ends = 1;
	public int im_gl2_line_joins = 1;
	public double fd_gl2_miter_limit = 5.0;
	public c_easyprint.PtDouble ds_gl2_anchor_corner = new c_easyprint.PtDouble(0.0, 0.0);
	public int im_gl2_fill_type = 1;
	public double fd_gl2_ft3_spacing = 0.0;
	public double fd_gl2_ft3_angle = 0.0;
	public double fd_gl2_ft4_spacing = 0.0;
	public double fd_gl2_ft4_angle = 0.0;
	public int im_gl2_ft10_shading = 50;
	public int im_gl2_ft11_index = 1;
	public int im_gl2_ft11_flag = 0;
	public int im_gl2_ft21_type = 1;
	public int im_gl2_ft22_id = 0;
	public int im_gl2_pen_number = 1;
	public boolean bo_gl2_pen_width_unit_metric = true;
	public boolean bo_gl2_symbol_mode = false;
	public byte by_gl2_sm_char;
	public RasterFillPattern[] dsr_gl2_rf_pattern;
	public boolean bo_gl2_transparency_mode = true;
	public int im_gl2_num_pens = 2;

	// Constructors
	public c_easyprint_mpe() {
		// Each row is copied into its own array, so later changes to the working table leave
		// flrr_gl2_fixed_lt_def as it was.
		flrr_gl2_lt = new float[8][]; // Line type definitions
		for (int i = 0; i < 8; i++) {
			int me_length = flrr_gl2_fixed_lt_def[i].length;
			flrr_gl2_lt[i] = new float[me_length];
			System.arraycopy(flrr_gl2_fixed_lt_def[i], 0, flrr_gl2_lt[i], 0, me_length);
		}
		// Each of the eight slots starts as a solid pattern with zero size and no data, so no slot
		// is null.
		dsr_gl2_rf_pattern = new RasterFillPattern[8];
		for (int i = 0; i < 8; i++)
			dsr_gl2_rf_pattern[i] = new RasterFillPattern();
		// The palette is built fixed, not HP-GL/2-created, not 24-bit and with two entries; entry
		// 0 gets colour 0 and entry 1 gets colour 1, and both entries get width 0.35.
		ds_palette = new Palette(true, false, false, 2);
		for (int i = 0; i < 2; i++) {
			ds_palette.set_color(i, imr_simple_color_k_palette[i]);
			ds_palette.set_width(i, 0.35f);
		}
	}

	/**
	 * Copies every field of ds_other. Point objects, the line-type rows and the palette are
	 * rebuilt as new objects, so moving the pen or editing a line type in one instance does not
	 * affect the other.
	 */
	public c_easyprint_mpe(c_easyprint_mpe ds_other) { // Copy constructor
		im_copies = ds_other.im_copies;
		im_duplex = ds_other.im_duplex;
		im_pcl_resolution = ds_other.im_pcl_resolution;
		im_pcl_orientation = ds_other.im_pcl_orientation;
		im_pcl_pagesize = ds_other.im_pcl_pagesize;
		im_papersource = ds_other.im_papersource;
		im_paperdestination = ds_other.im_paperdestination;
		im_mediatype = ds_other.im_mediatype;
		im_uom_vmi = ds_other.im_uom_vmi;
		im_uom_hmi = ds_other.im_uom_hmi;
		im_uom_topmargin = ds_other.im_uom_topmargin;
		im_uom_bottommargin = ds_other.im_uom_bottommargin;
		im_uom_leftmargin = ds_other.im_uom_leftmargin;
		im_uom_rightmargin = ds_other.im_uom_rightmargin;
		bo_perforationskip = ds_other.bo_perforationskip;
		im_line_termination = ds_other.im_line_termination;
		im_pri_symset = ds_other.im_pri_symset;
		bo_pri_spacing = ds_other.bo_pri_spacing;
		fl_pri_pitch = ds_other.fl_pri_pitch;
		fl_pri_height = ds_other.fl_pri_height;
		by_pri_style = ds_other.by_pri_style;
		by_pri_strokewgt = ds_other.by_pri_strokewgt;
		im_pri_typeface = ds_other.im_pri_typeface;
		im_sec_symset = ds_other.im_sec_symset;
		bo_sec_spacing = ds_other.bo_sec_spacing;
		fl_sec_pitch = ds_other.fl_sec_pitch;
		fl_sec_height = ds_other.fl_sec_height;
		by_sec_style = ds_other.by_sec_style;
		by_sec_strokewgt = ds_other.by_sec_strokewgt;
		im_sec_typeface = ds_other.im_sec_typeface;
		im_underline = ds_other.im_underline;
		im_font_id = ds_other.im_font_id;
		im_char_id = ds_other.im_char_id;
		im_pcl_raster_presentation = ds_other.im_pcl_raster_presentation;
		im_pcl_raster_x = ds_other.im_pcl_raster_x;
		im_pcl_raster_resolution = ds_other.im_pcl_raster_resolution;
		im_compression = ds_other.im_compression;
		im_compression2 = ds_other.im_compression2;
		im_raster_height = ds_other.im_raster_height;
		im_raster_width = ds_other.im_raster_width;
		im_current_pattern = ds_other.im_current_pattern;
		im_uom_patref_x = ds_other.im_uom_patref_x;
		im_uom_patref_y = ds_other.im_uom_patref_y;
		bo_rotate_patterns = ds_other.bo_rotate_patterns;
		im_area_width = ds_other.im_area_width;
		im_area_height = ds_other.im_area_height;
		im_area_fillid = ds_other.im_area_fillid;
		// The pattern list is rebuilt rather than shared, so adding or removing patterns in the
		// copy leaves the source list unchanged.
		ds_patterns = new ArrayList<Pattern>();
		for (Pattern ds_pattern : ds_other.ds_patterns) {
			Pattern temp_pat = new Pattern();
			temp_pat.im_id = ds_pattern.im_id;
			temp_pat.im_width = ds_pattern.im_width;
			temp_pat.im_height = ds_pattern.im_height;
			temp_pat.im_x_res = ds_pattern.im_x_res;
			temp_pat.im_y_res = ds_pattern.im_y_res;
			temp_pat.byrr_data = new byte[ds_pattern.im_height][ds_pattern.im_width];
			// Each row is copied into a new array, so the copy shares no row data with the source.
			for (int i = 0; i < ds_pattern.byrr_data.length; i++)
				temp_pat.byrr_data[i] = ds_pattern.byrr_data[i].clone();
			ds_patterns.add(temp_pat);
		}
		im_macro_id = ds_other.im_macro_id;
		bo_line_wrap = ds_other.bo_line_wrap;
		im_gl2_frame_width = ds_other.im_gl2_frame_width;
		im_gl2_frame_height = ds_other.im_gl2_frame_height;
		im_gl2_anchor_x = ds_other.im_gl2_anchor_x;
		im_gl2_anchor_y = ds_other.im_gl2_anchor_y;
		im_gl2_plot_width = ds_other.im_gl2_plot_width;
		im_gl2_plot_height = ds_other.im_gl2_plot_height;
		im_gl2_scaling_type = ds_other.im_gl2_scaling_type;
		// New point objects are created from the source coordinates; assigning the source
		// references would make both instances move the same point.
		ds_gl2_p1_pos = new c_easyprint.PtInt(ds_other.ds_gl2_p1_pos.x, ds_other.ds_gl2_p1_pos.y);
		ds_gl2_p2_pos = new c_easyprint.PtInt(ds_other.ds_gl2_p2_pos.x, ds_other.ds_gl2_p2_pos.y);
		ds_gl2_p1_coord = new c_easyprint.PtDouble(ds_other.ds_gl2_p1_coord.x, ds_other.ds_gl2_p1_coord.y);
		ds_gl2_p2_coord = new c_easyprint.PtDouble(ds_other.ds_gl2_p2_coord.x, ds_other.ds_gl2_p2_coord.y);
		fd_gl2_xfactor = ds_other.fd_gl2_xfactor;
		fd_gl2_yfactor = ds_other.fd_gl2_yfactor;
		fd_gl2_xmin = ds_other.fd_gl2_xmin;
		fd_gl2_xmax = ds_other.fd_gl2_xmax;
		fd_gl2_ymin = ds_other.fd_gl2_ymin;
		fd_gl2_ymax = ds_other.fd_gl2_ymax;
		fd_gl2_left = ds_other.fd_gl2_left;
		fd_gl2_bottom = ds_other.fd_gl2_bottom;
		im_gl2_angle = ds_other.im_gl2_angle;
		bo_gl2_iw_bound = ds_other.bo_gl2_iw_bound;
		ds_gl2_iw_ll_pos = new c_easyprint.PtDouble(ds_other.ds_gl2_iw_ll_pos.x, ds_other.ds_gl2_iw_ll_pos.y);
		ds_gl2_iw_ur_pos = new c_easyprint.PtDouble(ds_other.ds_gl2_iw_ur_pos.x, ds_other.ds_gl2_iw_ur_pos.y);
		ds_gl2_pen_pos = new c_easyprint.PtDouble(ds_other.ds_gl2_pen_pos.x, ds_other.ds_gl2_pen_pos.y);
		bo_gl2_pen_down = ds_other.bo_gl2_pen_down;
		bo_gl2_absolute_plotting = ds_other.bo_gl2_absolute_plotting;
		bo_gl2_polygon_mode = ds_other.bo_gl2_polygon_mode;
		ds_gl2_orig_pen_pos = new c_easyprint.PtDouble(ds_other.ds_gl2_orig_pen_pos.x, ds_other.ds_gl2_orig_pen_pos.y);
		bo_gl2_orig_pen_down = ds_other.bo_gl2_orig_pen_down;
		by_gl2_lb_term = ds_other.by_gl2_lb_term;
		bo_gl2_print_lb_term = ds_other.bo_gl2_print_lb_term;
		im_gl2_label_origin = ds_other.im_gl2_label_origin;
		// The copy takes the source's current working line types, including any that were changed,
		// and not the fixed defaults.
		flrr_gl2_lt = new float[8][]; // Line type definitions
		for (int i = 0; i < 8; i++) {
			int me_length = ds_other.flrr_gl2_lt[i].length;
			flrr_gl2_lt[i] = new float[me_length];
			System.arraycopy(ds_other.flrr_gl2_lt[i], 0, flrr_gl2_lt[i], 0, me_length);
		}
		bo_gl2_solid_line = ds_other.bo_gl2_solid_line;
		im_gl2_line_type = ds_other.im_gl2_line_type;
		fd_gl2_lt_pattern_length = ds_other.fd_gl2_lt_pattern_length;
		bo_gl2_lt_mode_absolute = ds_other.bo_gl2_lt_mode_absolute;
		im_gl2_line_ends = ds_other.im_gl2_line_ends;
		im_gl2_line_joins = ds_other.im_gl2_line_joins;
		fd_gl2_miter_limit = ds_other.fd_gl2_miter_limit;
		ds_gl2_anchor_corner = new c_easyprint.PtDouble(ds_other.ds_gl2_anchor_corner.x,
				ds_other.ds_gl2_anchor_corner.y);
		im_gl2_fill_type = ds_other.im_gl2_fill_type;
		fd_gl2_ft3_spacing = ds_other.fd_gl2_ft3_spacing;
		fd_gl2_ft3_angle = ds_other.fd_gl2_ft3_angle;
		fd_gl2_ft4_spacing = ds_other.fd_gl2_ft4_spacing;
		fd_gl2_ft4_angle = ds_other.fd_gl2_ft4_angle;
		im_gl2_ft10_shading = ds_other.im_gl2_ft10_shading;
		im_gl2_ft11_index = ds_other.im_gl2_ft11_index;
		im_gl2_ft11_flag = ds_other.im_gl2_ft11_flag;
		im_gl2_ft21_type = ds_other.im_gl2_ft21_type;
		im_gl2_ft22_id = ds_other.im_gl2_ft22_id;
		im_gl2_pen_number = ds_other.im_gl2_pen_number;
		bo_gl2_pen_width_unit_metric = ds_other.bo_gl2_pen_width_unit_metric;
		bo_gl2_symbol_mode = ds_other.bo_gl2_symbol_mode;
		by_gl2_sm_char = ds_other.by_gl2_sm_char;
		// The array takes the source's length, so a source with a different number of slots keeps
		// that number.
		dsr_gl2_rf_pattern = new RasterFillPattern[ds_other.dsr_gl2_rf_pattern.length];
		for (int i = 0; i < ds_other.dsr_gl2_rf_pattern.length; i++) {
			RasterFillPattern temp_pat = ds_other.dsr_gl2_rf_pattern[i];
			dsr_gl2_rf_pattern[i] = new RasterFillPattern(temp_pat);
		}
		bo_gl2_transparency_mode = ds_other.bo_gl2_transparency_mode;
		im_gl2_num_pens = ds_other.im_gl2_num_pens;
		// The palette keeps the source's three flags and entry count, then the colour and width of
		// each index are copied one by one.
		ds_palette = new Palette(ds_other.ds_palette.bo_fixed, ds_other.ds_palette.bo_created_in_hpgl2,
				ds_other.ds_palette.bo_24_bit, ds_other.ds_palette.dsr_entry.length);
		for (int i = 0; i < ds_other.ds_palette.dsr_entry.length; i++) {
			ds_palette.set_color(i, ds_other.ds_palette.get_color(i));
			ds_palette.set_width(i, ds_other.ds_palette.get_width(i));
		}
	}

	// Internal classes
	static class PaletteEntry {
		public int im_color; // value between 0 and 0xffffff
		/**
		 * Pen width for this entry; it stays 0.0f unless set_width is called.
		 */
		public float fl_width;
	};

	/**
	 * Palette entries are read and written by index through the accessors; an index outside 0 to
	 * get_size() - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public static class Palette {
		public boolean bo_fixed;
		public boolean bo_created_in_hpgl2;
		public boolean bo_24_bit;
		public PaletteEntry[] dsr_entry;

		/**
		 * Every slot is filled with a new PaletteEntry, so the getters and setters never meet a
		 * null entry.
		 */
		Palette(boolean bo_fixed_flag, boolean bo_created_in_hpgl2_flag, boolean bo_24_bit_flag, int im_num_entires) {
			bo_fixed = bo_fixed_flag;
			bo_created_in_hpgl2 = bo_created_in_hpgl2_flag;
			bo_24_bit = bo_24_bit_flag;
			dsr_entry = new PaletteEntry[im_num_entires];
			for (int i = 0; i < im_num_entires; i++) {
				dsr_entry[i] = new PaletteEntry();
			}
		}

		boolean is_fixed() {
			return bo_fixed;
		}

		boolean is_created_in_hpgl2() {
			return bo_created_in_hpgl2;
		}

		boolean is_24_bit() {
			return bo_24_bit;
		}

		int get_size() {
			return dsr_entry.length;
		}

		/**
		 * Returns the 0xRRGGBB value stored at im_index.
		 */
		public int get_color(int im_index) {
			return dsr_entry[im_index].im_color;
		}

		void set_color(int im_index, int im_value) {
			dsr_entry[im_index].im_color = im_value;
		}

		float get_width(int im_index) {
			return dsr_entry[im_index].fl_width;
		}

		void set_width(int im_index, float fl_value) {
			dsr_entry[im_index].fl_width = fl_value;
		}
	};

	/**
	 * Raster fill pattern with its size and rows of bytes; bo_solid marks a solid fill.
	 */
	public static class RasterFillPattern {
		public boolean bo_solid;
		public int im_width;
		public int im_height;
		public byte[][] byrr_data;

		/**
		 * The default is solid with zero width and height and null data.
		 */
		RasterFillPattern() {
			bo_solid = true;
		}

		RasterFillPattern(RasterFillPattern ds_other) {
			bo_solid = ds_other.bo_solid;
			im_width = ds_other.im_width;
			im_height = ds_other.im_height;
			byrr_data = ds_other.byrr_data;
		}
	};

	/**
	 * Pattern with its id, size, x and y resolution, and rows of byte data.
	 */
	public static class Pattern implements Comparable<Pattern> {
		public int im_id;
		public int im_width;
		public int im_height;
		public int im_x_res;
		public int im_y_res;
		public byte[][] byrr_data;

		/**
		 * Ordering uses only im_id, so two patterns with the same id compare as equal whatever
		 * their data. Comparing the ids directly avoids the overflow that subtracting them could
		 * cause with widely separated values.
		 */
		@Override
		public int compareTo(Pattern pat2) {
			if (this.im_id < pat2.im_id)
				return (-1);
			else if (this.im_id > pat2.im_id)
				return (1);
			else
				return (0);
		}
	};
}
