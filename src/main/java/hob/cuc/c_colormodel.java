/*
 * Describes pixel formats as bitfield models (channel masks, color depth, buffer type),
 * palette-indexed models, or YUV models identified by a FOURCC code, and builds converters that
 * rewrite pixel data from one model into another. get_converter_by_source asks get_next for a
 * converter whose supports test accepts the source and destination pair. get_next tries
 * fixed-layout converters first, then palette lookups and nearest-color matching, and finally the
 * shift-based converters from get_cvr_dynamic. Each supports call also reports the model its
 * converter really produces, so when no single converter lands on the target, a second one is
 * chained from that intermediate model through c_converter_twice. to_raw_format and
 * from_raw_format flatten a model into a short int record and rebuild it.
 */
package hob.cuc;

public class c_colormodel {
	/**
	 * FOURCC_BMP marks every mask-based and indexed model built here. The other four codes are the
	 * YUV formats that to_raw_format, from_raw_format and get_yuv_bpp recognise; any other code
	 * makes the raw-format methods throw IllegalArgumentException.
	 */
	private static final int FOURCC_BMP         = 0x00000000;
	private static final int FOURCC_I420        = 0x30323449;
	private static final int FOURCC_YV12        = 0x32315659; // equal I420 with swapped u/v
	private static final int FOURCC_YUY2        = 0x32595559; // packed 4:2:2
	private static final int FOURCC_UYVY        = 0x59565955; // packed 4:2:2
	
	/**
	 * Lazily created shared instances of the three converters that hold no per-instance state. The
	 * synchronized get_cvr_* methods hand them out, so every chain that needs one of these
	 * conversions reuses the same object.
	 */
	private static c_converter_equal DS_CVR_EQUAL = null;
	private static c_converter_swap02 DS_CVR_SWAP_RED_BLUE = null;
	private static c_converter_swap02alpha DS_CVR_SWAP_RED_BLUE_ALPHA = null;
	/**
	 * Buffer type codes kept in im_buf_type. The bitfield constructor maps 0 to 3 (and also 5) to
	 * pixel sizes of 8, 16, 24 and 32 bits; CS_YUV is set only by the YUV constructor.
	 */
	private static final int CS_8 = 0;
	private static final int CS_16 = 1;
	private static final int CS_24 = 2;
	private static final int CS_32 = 3;
	private static final int CS_YUV = 4;
	
	private final int im_fourcc_code; // the fourcc code
	private final int im_buf_type; // buffer type
	/**
	 * Number of bits that carry color, which can be smaller than im_pixel_size: a 15-bit model
	 * built with CS_16 stores 16-bit pixels. Several supports tests key on this value (8, 15, 16,
	 * 24 or 32).
	 */
	private final int im_color_depth;
	
	/**
	 * Each mask selects one channel's bits inside a pixel int. All four are zero for indexed and
	 * YUV models, and the converters find channels by comparing these masks with fixed values.
	 */
	private final int im_red_mask;
	private final int im_green_mask;
	private final int im_blue_mask;
	private final int im_alpha_mask;
	
	/**
	 * Bits taken by one stored pixel. For bitfield models it follows from the buffer type, not
	 * from the color depth; for YUV models it is the value passed to the constructor.
	 */
	private final int im_pixel_size;
	
	/**
	 * Union of all channel masks for bitfield models, 255 for indexed models and 0 for YUV. The
	 * palette converters test it to find where the index sits in a pixel.
	 */
	private final int im_pixel_mask;
	// for CS_8:
	private final int[] imr_coltab;
	/**
	 * Model in which the color table entries are stored. c_converter_coltab and
	 * c_converter_coltab_dist convert the table through this model before they look pixels up.
	 */
	private final c_colormodel ds_cmltab;
	
	// now the constructors
	
	// for CS_8, indexed by a color table
	public c_colormodel(c_colormodel ds_cmltab, int[] i_inttab, int i_intfrom, int i_inttaken) {
		// Indexed model: pixels are 8-bit indexes into a color table whose entries are described
		// by ds_cmltab. It copies i_inttaken entries starting at i_intfrom into a new array, so
		// later writes to i_inttab do not reach this model. System.arraycopy throws if that range
		// runs past the end of i_inttab.
		im_fourcc_code = FOURCC_BMP;
		im_buf_type = CS_8;
		im_pixel_size = 8;
		
		this.ds_cmltab = ds_cmltab;
		this.imr_coltab = new int[i_inttaken];
		System.arraycopy(i_inttab, i_intfrom, imr_coltab, 0, i_inttaken);
		
		im_color_depth = 8;
		im_red_mask = 0;
		im_green_mask = 0;
		im_blue_mask = 0;
		im_alpha_mask = 0;
		// All masks stay zero, so m_equals cannot tell two indexed models apart;
		// compare_color_tables does that. The pixel mask of 255 is what lets c_converter_coltab
		// accept this model as a source.
		im_pixel_mask = 255;
	}
	
	// for YUV formats
	public c_colormodel(int im_fourcc_code, int i_pixelsizeinbits) {
		// YUV model: only the FOURCC code and the bits per pixel are kept. Color depth, masks and
		// pixel mask are zero, so every mask comparison against this model sees zeros.
		im_buf_type = CS_YUV;
		this.im_fourcc_code = im_fourcc_code;
		im_pixel_size = i_pixelsizeinbits;
		im_color_depth = 0;
		im_red_mask = 0;
		im_green_mask = 0;
		im_blue_mask = 0;
		im_alpha_mask = 0;
		im_pixel_mask = 0;
		imr_coltab = null;
		ds_cmltab = null;
	}
	
	// for BMP, 8, 16, 24, 32 bit supporting CS_*
	public c_colormodel(int i_bitcountPixel, int i_redmask, int i_greenmask, int i_bluemask, int i_alphamask, int i_compression) {
		// Bitfield model. i_compression is a CS_* buffer type and decides the stored pixel size,
		// while i_bitcountPixel becomes the color depth. For example (15, 0x7C00, 0x3E0, 0x1F, 0,
		// CS_16) gives depth 15, pixel size 16 and pixel mask 0x7FFF.
		im_fourcc_code = FOURCC_BMP;
		// set parameters for depending modes
		im_buf_type = i_compression;
		im_color_depth = i_bitcountPixel;
		im_red_mask = i_redmask;
		im_green_mask = i_greenmask;
		im_blue_mask = i_bluemask;
		im_alpha_mask = i_alphamask;
		im_pixel_mask = i_redmask | i_greenmask | i_bluemask | i_alphamask;
		
		imr_coltab = null; // as we know we are not indexed
		ds_cmltab = null;
		// CS_YUV and every other unlisted code are rejected with IllegalArgumentException, so a
		// YUV model can come only from the two-argument constructor.
		switch (i_compression) {
			case CS_8:
				im_pixel_size = 8;
				break;
			case CS_16:
				im_pixel_size = 16;
				break;
			case CS_32:
			// Buffer type 5 is accepted as a second 32-bit type. get_buffer_type(int) never
			// returns 5, so a model built with it reads back as CS_32 after a to_raw_format and
			// from_raw_format round trip.
			case 5:
				im_pixel_size = 32;
				break;
			case CS_24:
				im_pixel_size = 24;
				break;
			default:
				throw new IllegalArgumentException("unknown buffer type " + i_compression);
		}
	}
	
	/**
	 * Compares the FOURCC code, color depth and the four masks only; buffer type, pixel size and
	 * color table are ignored. A CS_24 and a CS_32 model with the same depth and masks therefore
	 * count as equal, and so do two indexed models with different tables. get_next and
	 * get_converter_by_source rely on this test to decide whether a converter's output already is
	 * the wanted model.
	 */
	public boolean m_equals(c_colormodel ds_other) {
		return get_fourcc_code()  == ds_other.get_fourcc_code()
			&& get_color_depth() == ds_other.get_color_depth()
			&& get_red_mask()    == ds_other.get_red_mask()
			&& get_green_mask()  == ds_other.get_green_mask()
			&& get_blue_mask()   == ds_other.get_blue_mask()
			&& get_alpha_mask()  == ds_other.get_alpha_mask();
	}
	
	// ***********
	// * access *
	// **********
	
	public int get_fourcc_code() {
		return im_fourcc_code;
	}
	
	public int get_buffer_type() {
		return im_buf_type;
	}
	
	public int get_pixel_size() {
		return im_pixel_size;
	}
	
	public int get_color_depth() {
		return im_color_depth;
	}
	
	public int get_red_mask() {
		return im_red_mask;
	}
	
	public int get_green_mask() {
		return im_green_mask;
	}
	
	public int get_blue_mask() {
		return im_blue_mask;
	}
	
	public int get_alpha_mask() {
		return im_alpha_mask;
	}
	
	public boolean has_alpha() {
		return get_alpha_mask() != 0;
	}
	
	public int get_pixel_mask() {
		return im_pixel_mask;
	}
	
	// convenience
	
	public int get_rgb_mask() {
		// Mask of the three color channels without alpha. Several supports tests compare it with
		// 0x00FFFFFF to find models with one byte per color.
		return get_red_mask() | get_green_mask() | get_blue_mask();
	}
	
	// 0 = red, 1 = green, 2 = blue, 3 = alpha, -1 = no channel has this mask
	int get_color_for_mask(int i_mask) {
		// Channels are tested in the order red, green, blue, alpha, so if two masks are equal the
		// earlier channel wins. The fixed-layout supports methods use the result as an array
		// index, and a -1 there makes the array store throw ArrayIndexOutOfBoundsException.
		if (i_mask == im_red_mask)
			return 0;
		if (i_mask == im_green_mask)
			return 1;
		if (i_mask == im_blue_mask)
			return 2;
		if (i_mask == im_alpha_mask)
			return 3;
		
		return -1;
	}
	
	// special accessors for CS_8
	
	public final boolean is_index_based() {
		// Only the indexed constructor stores a table, so this is true exactly for models built
		// from a color table.
		return imr_coltab != null;
	}
	
	public final c_colormodel get_table_model() {
		return ds_cmltab;
	}
	
	public final int[] get_color_table() {
		// Returns the table through c_datahelper_sys.clone. The palette converters convert the
		// returned array in place to build their lookup tables.
		return c_datahelper_sys.clone(imr_coltab);
	}
	
	public final int get_color_table_size() {
		// Valid only for indexed models; on other models imr_coltab is null and reading its length
		// throws NullPointerException.
		return imr_coltab.length;
	}
	
	public final boolean compare_color_tables(c_colormodel ds_other) {
		// Two tables match only when both models are indexed, the tables have the same length,
		// their entry models are equal by m_equals and every entry is identical. A non-indexed
		// model on either side gives false.
		int[] ir_tab1 = imr_coltab;
		int[] ir_tab2 = ds_other.imr_coltab;
		if (ir_tab1 == null || ir_tab2 == null)
			return false;
		int i_len = ir_tab1.length;
		if (i_len != ir_tab2.length)
			return false;
		// ds_cmltab is dereferenced here, so both models need a table model, which the indexed
		// constructor takes as its first argument.
		if (!ds_cmltab.m_equals(ds_other.ds_cmltab))
			return false;
		for (int i = 0; i < i_len; i++)
			if (ir_tab1[i] != ir_tab2[i])
				return false;
		
		return true;
	}
	
	// =====
	// misc
	// ====
	public static int get_buffer_type(int i_pixelsize) {
		// Maps a bit count back to its CS_* buffer type, from 8 for CS_8 up to 32 for CS_32.
		// from_raw_format depends on it because the raw record stores the pixel size but not the
		// buffer type; other sizes throw IllegalArgumentException.
		switch (i_pixelsize) {
			case 8:
				return CS_8;
			case 16:
				return CS_16;
			case 24:
				return CS_24;
			case 32:
				return CS_32;
		}
		throw new IllegalArgumentException("unsupported pixel size " + i_pixelsize);
	}
	
	public static void to_raw_format(c_colormodel ds_cm, int[] ir_raw, int i_offset, int i_limit) {
		// Writes the model as ints into ir_raw starting at i_offset, with i_limit as the exclusive
		// end the record must fit into. The size check for the code runs before anything is
		// written, but the checks for the longer records run after the code has already been
		// stored.
		int i_fourcc = ds_cm.get_fourcc_code();
		if (i_offset + 1 > i_limit)
			throw new ArrayIndexOutOfBoundsException("raw buffer too small");
		ir_raw[i_offset + 0] = i_fourcc;
		
		switch (i_fourcc) {
			case FOURCC_I420:
			case FOURCC_YV12:
			case FOURCC_YUY2:
			case FOURCC_UYVY:
				// YUV records are two ints, the code and the pixel size. from_raw_format ignores
				// the stored size and recomputes it from the code with get_yuv_bpp.
				if (i_offset + 2 > i_limit)
					throw new ArrayIndexOutOfBoundsException("raw buffer too small");
				//this can be encoded into a single int: simply it's pixelsize!
				ir_raw[i_offset + 1] = ds_cm.get_pixel_size();
				break;
			case FOURCC_BMP:
				// Bitfield records are seven ints: code, pixel size, color depth, then the red,
				// green, blue and alpha masks. An indexed model is written the same way with depth
				// 8 and zero masks, and its color table is not part of the record.
				if (i_offset + 7 > i_limit)
					throw new ArrayIndexOutOfBoundsException("raw buffer too small");
				ir_raw[i_offset + 1] = ds_cm.get_pixel_size();
				ir_raw[i_offset + 2] = ds_cm.get_color_depth();
				ir_raw[i_offset + 3] = ds_cm.get_red_mask();
				ir_raw[i_offset + 4] = ds_cm.get_green_mask();
				ir_raw[i_offset + 5] = ds_cm.get_blue_mask();
				ir_raw[i_offset + 6] = ds_cm.get_alpha_mask();
				break;
			default:
				throw new IllegalArgumentException("unsupported FOURCC code 0x" + Integer.toHexString(i_fourcc));
		}
	}
	
	public static int[] to_raw_format(c_colormodel ds_cm) {
		// Allocates the largest record size of seven ints; for YUV models only the first two are
		// filled and the rest stay zero.
		int[] ir_raw = new int[7];
		to_raw_format(ds_cm, ir_raw, 0, 7);
		return ir_raw;
	}
	
	public static c_colormodel from_raw_format(int[] ir_raw, int i_offset, int i_limit) {
		// Rebuilds a model from a record laid out by to_raw_format at i_offset: two ints are read
		// for a YUV code and seven for FOURCC_BMP, and any other first int throws
		// IllegalArgumentException. A FOURCC_BMP record always yields a non-indexed bitfield
		// model, even when it was written from an indexed one.
		int i_fourcc = ir_raw[i_offset + 0];
		switch (i_fourcc) {
			case FOURCC_YUY2:
			case FOURCC_I420:
			case FOURCC_YV12:
			case FOURCC_UYVY: {
				int i_pixelsizeinbits = get_yuv_bpp(i_fourcc);
				return new c_colormodel(i_fourcc, i_pixelsizeinbits);
			}
			case FOURCC_BMP: {
				int i_pixelsizeinbits = ir_raw[i_offset + 1];
				int i_colordepth = ir_raw[i_offset + 2];
				int i_redmask = ir_raw[i_offset + 3];
				int i_greenmask = ir_raw[i_offset + 4];
				int i_bluemask = ir_raw[i_offset + 5];
				int i_alphamask = ir_raw[i_offset + 6];
				// the buffer type follows from the pixel size
				int i_compression = get_buffer_type(i_pixelsizeinbits);
				// The stored color depth goes into the constructor's bit-count parameter, and the
				// buffer type rebuilt from the pixel size decides the pixel size again. A 15-bit
				// model stored with pixel size 16 reads back as depth 15 with CS_16.
				return new c_colormodel(i_colordepth, i_redmask, i_greenmask, i_bluemask, i_alphamask, i_compression);
			}
			default:
				throw new IllegalArgumentException("unsupported FOURCC code 0x" + Integer.toHexString(i_fourcc));
		}
	}
	
	public static final int get_yuv_bpp(int i_fourcc) {
		// Bits per pixel for each YUV code: 16 for YUY2 and UYVY, 12 for I420 and YV12. Unknown
		// codes give -1 instead of throwing, so callers have to check for it.
		switch (i_fourcc) {
			case FOURCC_YUY2:
				return 16;
			case FOURCC_I420:
				return 12;
			case FOURCC_YV12:
				return 12;
			case FOURCC_UYVY:
				return 16;
		}
		
		return -1;
	}
	
	// ============================
	// * color conversion classes *
	// ============================
	
	public static abstract class c_converter {
		/**
		 * Every converter rewrites pixels of one model into those of another. This flag reports
		 * whether its methods change anything: only c_converter_equal passes false, and
		 * get_converter_by_source reads it to end its search. Ranges are an offset plus an
		 * exclusive limit into the source array, and destination arrays are filled from their own
		 * offset onward.
		 */
		private final boolean bo_needs_conversion;
		
		protected c_converter(boolean bo_needs_conversion) {
			this.bo_needs_conversion = bo_needs_conversion;
		}
		
		protected c_converter() {
			bo_needs_conversion = true; // in doubt, conversion is needed...
		}
		
		public final boolean needs_conversion() {
			return bo_needs_conversion;
		}
		
		/**
		 * Converts a single pixel held in the low bits of an int and returns the destination
		 * pixel; the default copy methods below are built on it.
		 */
		public abstract int convert(int i_pixel);
		
		/**
		 * Converts ir_pixels from i_offset up to but excluding i_limit in place.
		 */
		public abstract void convert(int[] ir_pixels, int i_offset, int i_limit);
		
		/**
		 * Same in-place conversion for pixels stored in shorts; implementations store the low 16
		 * bits of each result.
		 */
		public abstract void convert(short[] ir_pixels, int i_offset, int i_limit);
		
		/**
		 * In-place conversion for pixels stored one per byte.
		 */
		public abstract void convert(byte[] ir_pixels, int i_offset, int i_limit);
		
		/**
		 * In-place conversion of packed three-byte pixels. i_offset and i_limit are byte positions
		 * and the span should be a multiple of three, because implementations step by three and
		 * touch two bytes past the current position.
		 */
		public abstract void convert3(byte[] ir_bytes, int i_offset, int i_limit);
		
		/**
		 * Converts ints from ir_pixels into one byte per pixel in ir_bytes starting at
		 * i_bytesoffset. Some implementations first convert the source ints in place, so the
		 * caller's array can change.
		 */
		public abstract void convert(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset);
		
		/**
		 * Converts ints into one short per pixel in ir_pixels2 starting at i_offset2.
		 */
		public abstract void convert(int[] ir_pixels, int i_offset, int i_limit, short[] ir_pixels2, int i_offset2);
		
		/**
		 * Converts ints into three bytes per pixel starting at i_bytesoffset, so the destination
		 * needs 3 * (i_limit - i_offset) bytes from there.
		 */
		public abstract void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset);
		
		/**
		 * Widens each short to an int and converts it with convert(int). Java sign-extends the
		 * short, so 0x8000 reaches convert(int) as 0xFFFF8000, and every bit above bit 15 is a
		 * copy of bit 15.
		 */
		public void convert(short[] ir_pixels, int i_offset, int i_limit, int[] ir_result, int i_resoffset) {
			while (i_offset < i_limit) {
				ir_result[i_resoffset++] = convert(ir_pixels[i_offset++]);
			}
		}
		
		/**
		 * Same for bytes: each byte is sign-extended, so 0x80 arrives as 0xFFFFFF80 and only the
		 * low eight bits hold the stored value.
		 */
		public void convert(byte[] ir_pixels, int i_offset, int i_limit, int[] ir_result, int i_resoffset) {
			while (i_offset < i_limit) {
				ir_result[i_resoffset++] = convert(ir_pixels[i_offset++]);
			}
		}
		
		/**
		 * Unpacks three bytes per pixel into bits 0-7, 8-15 and 16-23 of an int, converts it and
		 * stores the result. Bytes 0x11, 0x22, 0x33 become 0x00332211 before conversion.
		 */
		public void convert3(byte[] ir_bytes, int i_offset, int i_limit, int[] ir_result, int i_resoffset) {
			while (i_offset < i_limit) {
				// Java evaluates the operands left to right, so the three increments read the
				// bytes in storage order; the & 255 stops sign extension from setting the bits
				// above each byte.
				ir_result[i_resoffset++] = convert(((int) ir_bytes[i_offset++]) & 255
						| (ir_bytes[i_offset++] & 255) << 8
						| (ir_bytes[i_offset++] & 255) << 16
					);
			}
		}
	}
	
	/**
	 * Chains two converters and feeds the output of ds_cvrfirst into ds_cvrsecond.
	 * get_converter_by_source builds it when a single converter cannot reach the target model
	 * directly.
	 */
	private static final class c_converter_twice extends c_converter {
		private final c_converter ds_cvrfirst;
		private final c_converter ds_cvrsecond;
		
		/**
		 * Scratch buffer of 1024 ints for the short, byte and packed-byte paths. It belongs to
		 * this instance, so calls on one instance must not run at the same time.
		 */
		private final int[] imr_tmp;
		
		public c_converter_twice(c_converter ds_cvrfirst, c_converter ds_cvrsecond) {
			this.ds_cvrfirst = ds_cvrfirst;
			this.ds_cvrsecond = ds_cvrsecond;
			
			imr_tmp = new int[1024];
		}
		
		@Override
		public int convert(int i_pixel) {
			// The first converter's result is the second converter's input.
			return ds_cvrsecond.convert(ds_cvrfirst.convert(i_pixel));
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			// Both steps run in place over the same range, so between the two calls the array
			// holds the intermediate pixels.
			ds_cvrfirst.convert(ir_pixels, i_offset, i_limit);
			ds_cvrsecond.convert(ir_pixels, i_offset, i_limit);
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			c_converter ds_cvrfirst = this.ds_cvrfirst;
			c_converter ds_cvrsecond = this.ds_cvrsecond;
			final int[] imr_tmp = this.imr_tmp;
			// Works in chunks of at most 1024 pixels: the first converter widens the shorts into
			// imr_tmp, and the second narrows them back into the same positions. 2500 shorts are
			// handled as chunks of 1024, 1024 and 452.
			for (int i = i_offset; i < i_limit;) {
				int i_tmp = i_limit - i;
				if (i_tmp > imr_tmp.length)
					i_tmp = imr_tmp.length;
				ds_cvrfirst.convert(ir_pixels, i, i + i_tmp, imr_tmp, 0);
				ds_cvrsecond.convert(imr_tmp, 0, i_tmp, ir_pixels, i);
				
				i += i_tmp;
			}
		}
		
		@Override
		public void convert(byte[] ir_pixels, int i_offset, int i_limit) {
			c_converter ds_cvrfirst = this.ds_cvrfirst;
			c_converter ds_cvrsecond = this.ds_cvrsecond;
			final int[] imr_tmp = this.imr_tmp;
			// Same chunked scheme for one-byte pixels, with imr_tmp holding the intermediate ints.
			for (int i = i_offset; i < i_limit;) {
				int i_tmp = i_limit - i;
				if (i_tmp > imr_tmp.length)
					i_tmp = imr_tmp.length;
				ds_cvrfirst.convert(ir_pixels, i, i + i_tmp, imr_tmp, 0);
				ds_cvrsecond.convert(imr_tmp, 0, i_tmp, ir_pixels, i);
				
				i += i_tmp;
			}
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			// The first step converts the caller's source ints in place, so after the call
			// ir_pixels holds the intermediate pixels rather than the originals.
			ds_cvrfirst.convert(ir_pixels, i_offset, i_limit);
			ds_cvrsecond.convert(ir_pixels, i_offset, i_limit, ir_bytes, i_bytesoffset);
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit, short[] ir_pixels2, int i_offset2) {
			// As in the byte variant, the source array is rewritten by the first step before the
			// second step writes the shorts.
			ds_cvrfirst.convert(ir_pixels, i_offset, i_limit);
			ds_cvrsecond.convert(ir_pixels, i_offset, i_limit, ir_pixels2, i_offset2);
		}
		
		@Override
		public void convert3(byte[] ir_bytes, int i_offset, int i_limit) {
			c_converter ds_cvrfirst = this.ds_cvrfirst;
			c_converter ds_cvrsecond = this.ds_cvrsecond;
			final int[] imr_tmp = this.imr_tmp;
			for (int i = i_offset; i < i_limit;) {
				int i_tmp = i_limit - i;
				int i_tmp3;
				// Chunks are measured in bytes, up to 3072 bytes or 1024 pixels, and i_tmp3 is the
				// chunk's pixel count. For 6300 bytes the chunks are 3072, 3072 and 156 bytes, the
				// last holding 52 pixels.
				if (i_tmp > 3 * imr_tmp.length) {
					i_tmp = 3 * imr_tmp.length;
					i_tmp3 = imr_tmp.length;
				} else
					i_tmp3 = i_tmp / 3;
				
				ds_cvrfirst.convert3(ir_bytes, i, i + i_tmp, imr_tmp, 0);
				// The first step has unpacked the three-byte groups into imr_tmp; the second packs
				// its results back into the same byte positions.
				ds_cvrsecond.convert3(imr_tmp, 0, i_tmp3, ir_bytes, i);
				
				i += i_tmp;
			}
		}
		
		@Override
		public void convert3(int[] ir_bytes, int i_offset, int i_limit, byte[] ir_bytes2, int i_offset2) {
			// The source ints are converted in place before the second step packs them into bytes,
			// so ir_bytes keeps the intermediate values afterwards.
			ds_cvrfirst.convert(ir_bytes, i_offset, i_limit);
			ds_cvrsecond.convert3(ir_bytes, i_offset, i_limit, ir_bytes2, i_offset2);
		}
	}
	
	/**
	 * Subclasses cannot convert one-byte pixels in place or write one byte per pixel; both methods
	 * throw dsd_hob_error.
	 */
	private static abstract class c_converter_min15 extends c_converter {
		c_converter_min15() {
		}
		
		@Override
		public final void convert(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public final void convert(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			throw new dsd_hob_error("impossible");
		}
	}
	
	/**
	 * Also disables in-place short conversion and copying ints into shorts.
	 */
	private static abstract class c_converter_min24 extends c_converter_min15 {
		c_converter_min24() {
		}
		
		@Override
		public final void convert(short[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public final void convert(int[] ir_pixels, int i_offset, int i_limit, short[] ir_pixels2, int i_offset2) {
			throw new dsd_hob_error("impossible");
		}
	}
	
	/**
	 * Also disables both three-byte methods. Subclasses keep convert(int), their in-place int
	 * method and the inherited widening copies into int arrays.
	 */
	private static abstract class c_converter_min32 extends c_converter_min24 {
		c_converter_min32() {
		}
		
		@Override
		public final void convert3(byte[] ir_bytes, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public final void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			throw new dsd_hob_error("impossible");
		}
	}
	
	/**
	 * Leaves pixels unchanged, for source and destination layouts that already match.
	 * get_cvr_equal hands it out as one shared instance.
	 */
	private static final class c_converter_equal extends c_converter {
		/**
		 * @return <tt>ds_dst</tt> if such a fast converter is possible, or <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// An indexed source matches only a destination with an identical color table. A
			// bitfield source matches when the red, green and blue masks are equal and the alpha
			// mask is equal or missing in the destination; in that case the in-place methods leave
			// the source alpha bits in the pixels.
			if (ds_src.is_index_based()) {
				if (ds_src.compare_color_tables(ds_dst))
					return ds_dst;
				else
					return null;
			} else if ((ds_src.get_red_mask() == ds_dst.get_red_mask())
					&& (ds_src.get_green_mask() == ds_dst.get_green_mask())
					&& (ds_src.get_blue_mask() == ds_dst.get_blue_mask())
					&& (
						ds_src.get_alpha_mask() == ds_dst.get_alpha_mask()
						|| ds_dst.get_alpha_mask() == 0
					)) {
				return ds_dst;
			} else {
				return null;
			}
		}
		
		/**
		 * call supports before to see if such a fast converter is possible
		 **/
		public c_converter_equal() {
			// Passes false, marking this as the converter that changes nothing.
			super(false);
		}
		
		@Override
		public int convert(int i_pixel) {
			return i_pixel;
		}
		
		@Override
		public void convert(byte[] ir_pixels, int i_offset, int i_limit) {
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_pixels, int i_dst_offset) {
			// Keeps the low eight bits of each int, so a pixel 0x1234 is stored as 0x34.
			while (i_offset < i_limit) {
				ir_dst_pixels[i_dst_offset++] = (byte) ir_src_pixels[i_offset++];
			}
		}
		
		@Override
		public void convert3(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_bytes, int i_dst_offset) {
			// Writes bits 0-7, 8-15 and 16-23 of each int as three bytes in that order and drops
			// bits 24-31.
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				ir_dst_bytes[i_dst_offset++] = (byte) i_pixel;
				ir_dst_bytes[i_dst_offset++] = (byte) (i_pixel >> 8);
				ir_dst_bytes[i_dst_offset++] = (byte) (i_pixel >> 16);
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, short[] ir_dst_pixels, int i_dst_offset) {
			while (i_offset < i_limit) {
				// Keeps the low 16 bits of each int.
				ir_dst_pixels[i_dst_offset++] = (short) ir_src_pixels[i_offset++];
			}
		}
	}
	
	// convenience
	private static final class c_converter_or extends c_converter_min32 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Applies when the color masks match in union, the destination stores 32-bit pixels,
			// the source has no alpha and the destination has one. The reported model keeps the
			// source color masks at depth 32, with the destination's alpha mask and buffer type.
			// It can still differ from the destination in color depth or in which channel owns
			// each color mask.
			if (
				ds_src.get_rgb_mask() == ds_dst.get_rgb_mask()
				&& ds_dst.get_pixel_size() == 32
			) {
				int i_src_alpha = ds_src.get_alpha_mask();
				int i_dst_alpha = ds_dst.get_alpha_mask();
				if (
					i_src_alpha == 0
					&& i_dst_alpha != 0
				) {
					return new c_colormodel(32, ds_src.get_red_mask(), ds_src.get_green_mask(), ds_src.get_blue_mask(), i_dst_alpha, ds_dst.get_buffer_type());
				}
			}
			
			return null;
		}
		
		private final int im_or_val;
		
		c_converter_or(c_colormodel ds_src) {
			// get_next passes the model that supports returned, so this value is the destination's
			// alpha mask.
			im_or_val = ds_src.get_alpha_mask();
		}
		
		@Override
		public int convert(int i_pixel) {
			// Sets every alpha bit: with alpha mask 0xFF000000, the pixel 0x00123456 becomes
			// 0xFF123456.
			return i_pixel | im_or_val;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			int i_or_val = im_or_val;
			while (i_offset < i_limit)
				ir_pixels[i_offset++] |= i_or_val;
		}
	}
	
	/**
	 * Maps 8-bit palette indexes to destination pixels through a table built once in the
	 * constructor. c_converter_coltab_dyn reuses that table with a shifted index.
	 */
	private static class c_converter_coltab extends c_converter {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Needs an 8-bit source whose index fills bits 0 to 7 (pixel mask 255), which every
			// indexed model has. The destination can be any model the palette entries can be
			// converted into.
			if (
				ds_src.get_color_depth() == 8
				&& ds_src.get_pixel_mask() == 255
			) {
				// this code could also be used with other color depth, but its implementation would be less efficient
				return ds_dst;
			} else {
				return null;
			}
		}
		
		protected int[] imr_coltab;
		
		public c_converter_coltab(c_colormodel ds_src, c_colormodel ds_dst) {
			// Converts every palette entry from the source's table model into the destination
			// model once, so each later lookup yields a finished destination pixel. This recursive
			// get_converter_by_source call needs the source to have a table model.
			c_converter ds_cvr = ds_dst.get_converter_by_source(ds_src.get_table_model());
			int[] ir_coltab = ds_src.get_color_table();
			ds_cvr.convert(ir_coltab, 0, ir_coltab.length);
			imr_coltab = ir_coltab;
		}
		
		@Override
		public int convert(int i_pixel) {
			// The index is the low byte. Indexes at or beyond the table length throw
			// ArrayIndexOutOfBoundsException, so pixel values must stay inside the palette.
			return imr_coltab[i_pixel & 255];
		}
		
		@Override
		public void convert(byte[] ir_pixels, int i_offset, int i_limit) {
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				// Looks up each byte's index and keeps only the low eight bits of the destination
				// pixel.
				ir_pixels[i_i] = (byte)imr_coltab[((int) ir_pixels[i_i]) & 255];
			}
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_pixels[i_i] = (short)imr_coltab[((int) ir_pixels[i_i]) & 255];
			}
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_pixels[i_i] = imr_coltab[((int) ir_pixels[i_i]) & 255];
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_pixels, int i_dst_offset) {
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_dst_pixels[i_dst_offset++] = (byte)imr_coltab[ir_src_pixels[i_i] & 255];
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, short[] ir_dst_pixels, int i_dst_offset) {
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_dst_pixels[i_dst_offset++] = (short)imr_coltab[ir_src_pixels[i_i] & 255];
			}
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			final int[] imr_coltab = this.imr_coltab;
			while (i_offset < i_limit) {
				// Takes the index from the first byte of each three-byte group and overwrites the
				// group with the low three bytes of the palette color, lowest first. The other two
				// input bytes of the group are not read.
				int i_pixel = imr_coltab[((int) ir_pixels[i_offset]) & 255];
				ir_pixels[i_offset++] = (byte) i_pixel;
				ir_pixels[i_offset++] = (byte) (i_pixel >> 8);
				ir_pixels[i_offset++] = (byte) (i_pixel >> 16);
			}
		}
		
		@Override
		public void convert3(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_bytes, int i_dst_offset) {
			final int[] imr_coltab = this.imr_coltab;
			while (i_offset < i_limit) {
				int i_pixel = imr_coltab[ir_src_pixels[i_offset++] & 255];
				ir_dst_bytes[i_dst_offset++] = (byte) i_pixel;
				ir_dst_bytes[i_dst_offset++] = (byte) (i_pixel >> 8);
				ir_dst_bytes[i_dst_offset++] = (byte) (i_pixel >> 16);
			}
		}
	}
	
	/**
	 * Palette lookup for 8-bit sources whose index sits higher in the pixel. get_next tries it
	 * after c_converter_coltab, so it handles the depth-8 sources whose pixel mask is not 255.
	 */
	private static class c_converter_coltab_dyn extends c_converter_coltab {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			if (ds_src.get_color_depth() == 8) {
				return ds_dst;
			} else {
				return null;
			}
		}
		
		private final int im_shift;
		
		public c_converter_coltab_dyn(c_colormodel ds_src, c_colormodel ds_dst) {
			super(ds_src, ds_dst);
			// im_shift is the value c_datahelper.find_first_set_bit gives for the pixel mask. Each
			// pixel is shifted right unsigned by it and masked with 255 to form the index, so with
			// im_shift 8 the pixel 0x3400 looks up entry 0x34.
			im_shift = c_datahelper.find_first_set_bit(ds_src.get_pixel_mask());
		}
		
		@Override
		public int convert(int i_pixel) {
			return imr_coltab[(i_pixel >>> im_shift) & 255];
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++)
				ir_pixels[i_i] = imr_coltab[(ir_pixels[i_i] >>> i_shift) & 255];
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, short[] ir_dst_pixels, int i_dst_offset) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			while (i_offset < i_limit) {
				ir_dst_pixels[i_dst_offset++] = (short)imr_coltab[(ir_src_pixels[i_offset++] >>> i_shift) & 255];
			}
		}
		
		@Override
		public void convert(byte[] ir_pixels, int i_offset, int i_limit) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_pixels[i_i] = (byte)imr_coltab[(((int) ir_pixels[i_i]) >>> i_shift) & 255];
			}
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_pixels[i_i] = (short)imr_coltab[(((int) ir_pixels[i_i]) >>> i_shift) & 255];
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_pixels, int i_dst_offset) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			for (int i_i = i_offset; i_i < i_limit; i_i++) {
				ir_dst_pixels[i_dst_offset++] = (byte)imr_coltab[(ir_src_pixels[i_i] >>> i_shift) & 255];
			}
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			while (i_offset < i_limit) {
				int i_pixel = imr_coltab[(((int) ir_pixels[i_offset]) >>> i_shift) & 255];
				ir_pixels[i_offset++] = (byte) i_pixel;
				ir_pixels[i_offset++] = (byte) (i_pixel >> 8);
				ir_pixels[i_offset++] = (byte) (i_pixel >> 16);
			}
		}
		
		@Override
		public void convert3(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_bytes, int i_dst_offset) {
			final int i_shift = im_shift;
			final int[] imr_coltab = this.imr_coltab;
			while (i_offset < i_limit) {
				int i_pixel = imr_coltab[(ir_src_pixels[i_offset++] >>> i_shift) & 255];
				ir_dst_bytes[i_dst_offset++] = (byte) i_pixel;
				ir_dst_bytes[i_dst_offset++] = (byte) (i_pixel >> 8);
				ir_dst_bytes[i_dst_offset++] = (byte) (i_pixel >> 16);
			}
		}
	}
	
	/**
	 * Converts direct-color pixels into palette indexes of an 8-bit destination. The palette is
	 * prepared once in the constructor and searched linearly for every pixel.
	 */
	private static final class c_converter_coltab_dist extends c_converter
	{
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Accepts any non-indexed source when the destination's color depth is 8. The
			// constructor reads the destination's color table and table model, so the destination
			// has to carry both.
			if (
				!ds_src.is_index_based()
				&& ds_dst.get_color_depth() == 8
			) {
				return ds_dst;
			} else {
				return null;
			}
		}
		
		private final int[] imr_pixtab;
		private c_converter ds_cvrrgb; // if we have to fetch RGB from somewhere...
		
		public c_converter_coltab_dist(c_colormodel ds_src, c_colormodel ds_dst) {
			c_colormodel ds_rgbto = ds_src;
			// Palette entries and pixels must share one byte layout for the byte-wise distance. A
			// source with one full byte per color is used as that layout directly; any other
			// source gets ds_cvrrgb, which first converts its pixels into a 24-bit model with red
			// 0xFF0000, green 0xFF00 and blue 0xFF.
			if (ds_rgbto.get_rgb_mask() != 0xFFFFFF) {
				ds_rgbto = new c_colormodel(24, 0xFF0000, 0x00FF00, 0x0000FF, 0, c_colormodel.CS_32);
				ds_cvrrgb = ds_rgbto.get_converter_by_source(ds_src);
			}
			// The destination palette is converted into that common layout once. imr_pixtab keeps
			// the palette order, so a position in it is a destination index.
			c_converter ds_cvrcol = ds_rgbto.get_converter_by_source(ds_dst.get_table_model());
			int[] ir_coltab = ds_dst.get_color_table();
			ds_cvrcol.convert(ir_coltab, 0, ir_coltab.length);
			imr_pixtab = ir_coltab;
		}
		
		// index of the nearest palette entry by squared RGB distance
		@Override
		public int convert(int i_pixel) {
			// Converts the pixel into the palette's layout first when the source layout differs.
			if (ds_cvrrgb != null)
				i_pixel = ds_cvrrgb.convert(i_pixel);
			
			int i_mindist = Integer.MAX_VALUE;
			int i_minidx = 0;
			// Channels are read as bytes 0, 1 and 2 of the pixel. The palette uses the same
			// layout, so the labels do not affect the result, and byte 3 plays no part in the
			// distance.
			int i_r = i_pixel & 255;
			int i_g = (i_pixel >>> 8) & 255;
			int i_b = (i_pixel >>> 16) & 255;
			final int[] imr_pixtab = this.imr_pixtab;
			final int i_pixtablen = imr_pixtab.length;
			for (int i2 = 0; i2 < i_pixtablen; i2++) {
				int i_color = imr_pixtab[i2];
				int i_dr = (i_color & 255) - i_r;
				int i_dg = ((i_color >>> 8) & 255) - i_g;
				int i_db = ((i_color >>> 16) & 255) - i_b;
				int i_dist = i_dr * i_dr + i_dg * i_dg + i_db * i_db;
				// Strict less-than keeps the first of equally near entries. Example: pixel bytes
				// 10, 20, 30 against an entry with 12, 20, 27 give 4 + 0 + 9 = 13.
				if (i_dist < i_mindist) {
					i_mindist = i_dist;
					i_minidx = i2;
					
					// A distance of zero cannot be beaten, so the search stops at the first exact
					// match.
					if (i_dist == 0)
						return i_minidx;
				}
			}
			return i_minidx;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			final int[] imr_pixtab = this.imr_pixtab;
			final int i_pixtablen = imr_pixtab.length;
			// The whole range is converted into the common layout in place before any index is
			// written, so the caller's pixels change in two stages.
			if (ds_cvrrgb != null)
				ds_cvrrgb.convert(ir_pixels, i_offset, i_limit);
			
			for (int i = i_offset; i < i_limit; i++) {
				int i_mindist = Integer.MAX_VALUE;
				int i_minidx = 0;
				int i_pixel = ir_pixels[i];
				int i_r = i_pixel & 255;
				int i_g = (i_pixel >>> 8) & 255;
				int i_b = (i_pixel >>> 16) & 255;
				for (int i2 = 0; i2 < i_pixtablen; i2++) {
					int i_color = imr_pixtab[i2];
					int i_dr = (i_color & 255) - i_r;
					int i_dg = ((i_color >>> 8) & 255) - i_g;
					int i_db = ((i_color >>> 16) & 255) - i_b;
					int i_dist = i_dr * i_dr + i_dg * i_dg + i_db * i_db;
					if (i_dist < i_mindist) {
						i_mindist = i_dist;
						i_minidx = i2;
						
						if (i_dist == 0)
							break;
					}
				}
				// Each pixel is replaced by the index of its nearest palette entry.
				ir_pixels[i] = i_minidx;
			}
		}
		
		/**
		 * Shared by the one-byte and the three-byte outputs. i_mod is the stride between written
		 * bytes: 1 writes consecutive bytes, and 3 puts each index into the first byte of a
		 * three-byte group and leaves the other two bytes as they were.
		 */
		private void internal_convert(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset, int i_mod) {
			final int[] imr_pixtab = this.imr_pixtab;
			final int i_pixtablen = imr_pixtab.length;
			if (ds_cvrrgb != null)
				ds_cvrrgb.convert(ir_pixels, i_offset, i_limit);
			
			for (int i = i_offset; i < i_limit; i++) {
				int i_mindist = Integer.MAX_VALUE;
				int i_minidx = 0;
				int i_pixel = ir_pixels[i];
				int i_r = i_pixel & 255;
				int i_g = (i_pixel >>> 8) & 255;
				int i_b = (i_pixel >>> 16) & 255;
				for (int i2 = 0; i2 < i_pixtablen; i2++) {
					int i_color = imr_pixtab[i2];
					int i_dr = (i_color & 255) - i_r;
					int i_dg = ((i_color >>> 8) & 255) - i_g;
					int i_db = ((i_color >>> 16) & 255) - i_b;
					int i_dist = i_dr * i_dr + i_dg * i_dg + i_db * i_db;
					if (i_dist < i_mindist) {
						i_mindist = i_dist;
						i_minidx = i2;
						
						if (i_dist == 0)
							break;
					}
				}
				ir_bytes[i_bytesoffset] = (byte) i_minidx;
				i_bytesoffset += i_mod;
			}
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			internal_convert(ir_pixels, i_offset, i_limit, ir_bytes, i_bytesoffset, 1);
		}
		
		@Override
		public void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			internal_convert(ir_pixels, i_offset, i_limit, ir_bytes, i_bytesoffset, 3);
		}
		
		/**
		 * Short outputs and in-place byte or three-byte input are not implemented here and throw
		 * dsd_hob_error.
		 */
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit, short[] ir_pixels2, int i_offset2) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
	}
	
	// convenience 32 bit, one byte each...
	private static final class c_converter_hook15to24 extends c_converter_min24 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Applies to 15-bit sources with pixel mask 0x7FFF and 24-bit destinations with one
			// byte per color. Each 5-bit field keeps its rank: the channel holding 0x7C00 gets
			// 0xFF0000, 0x3E0 gets 0xFF00 and 0x1F gets 0xFF. The reported model therefore follows
			// the source's channel order, whatever order the destination uses.
			if (
				ds_src.get_color_depth() == 15
				&& ds_src.get_pixel_mask() == 32767
				&& ds_dst.get_color_depth() == 24
				&& ds_dst.get_rgb_mask() == 0x00FFFFFF
			) {
				int[] ir_colors = new int[3];
				// get_color_for_mask names the channel that owns each 5-bit field, and that
				// channel's slot gets the matching 8-bit mask. The model is built with CS_32, so
				// its pixel size is 32.
				ir_colors[ds_src.get_color_for_mask(0x7C00)] = 0x00FF0000;
				ir_colors[ds_src.get_color_for_mask(0x3E0 )] = 0x0000FF00;
				ir_colors[ds_src.get_color_for_mask(0x1F  )] = 0x000000FF;
				return new c_colormodel(24, ir_colors[0], ir_colors[1], ir_colors[2], 0, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook15to24() {
		}
		
		// expands the 5 bit channels to 8 bit, the top bits are repeated in the low bits
		@Override
		public int convert(int i_pixel) {
			// Bits 10-14 go to 19-23 with 12-14 copied to 16-18; bits 5-9 go to 11-15 with 7-9
			// copied to 8-10; bits 0-4 go to 3-7 with 2-4 copied to 0-2. 0x4210 gives 0x848484 and
			// 0x7FFF gives 0xFFFFFF.
			int i_rgb = i_pixel;
			int i_rout = (i_rgb & 0x7C00) << 9;
			i_rgb = i_pixel; //restore
			i_rgb &= 0x7000; //extract
			i_rout |= i_rgb << 4;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x3E0; //extract
			i_rout |= i_rgb << 6;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x380;
			i_rgb <<= 1;
			i_rout |= i_rgb;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1F;
			i_rout |= i_rgb << 3;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1C;
			i_rout |= i_rgb >> 2;
			
			return i_rout;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			// Same expansion, applied in place to each int.
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0x7C00) << 9;
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7000; //extract
				i_rout |= i_rgb << 4;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x3E0; //extract
				i_rout |= i_rgb << 6;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x380;
				i_rgb <<= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb >> 2;
				
				ir_pixels[i_i] = i_rout;
			}
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			// Same expansion, stored as three bytes per pixel with bits 0-7 first.
			while (i_offset < i_limit) {
				int i_pixel = ir_pixels[i_offset++];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0x7C00) << 9;
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7000; //extract
				i_rout |= i_rgb << 4;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x3E0; //extract
				i_rout |= i_rgb << 6;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x380;
				i_rgb <<= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb >> 2;
				
				ir_bytes[i_bytesoffset++] = (byte) i_rout;
				ir_bytes[i_bytesoffset++] = (byte) (i_rout >> 8);
				ir_bytes[i_bytesoffset++] = (byte) (i_rout >> 16);
			}
		}
	}
	
	// convenience 32 bit, one byte each...
	private static final class c_converter_hook15to32 extends c_converter_min32 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Same test as the 24-bit variant, but for 32-bit destinations. The reported model
			// adds alpha 0xFF000000, so in the exact pass it fits only a destination with that
			// alpha mask.
			if (
				ds_src.get_color_depth() == 15
				&& ds_src.get_pixel_mask() == 32767
				&& ds_dst.get_color_depth() == 32
				&& ds_dst.get_rgb_mask() == 0x00FFFFFF
			) {
				int[] ir_colors = new int[3];
				ir_colors[ds_src.get_color_for_mask(0x7C00)] = 0x00FF0000;
				ir_colors[ds_src.get_color_for_mask(0x3E0 )] = 0x0000FF00;
				ir_colors[ds_src.get_color_for_mask(0x1F  )] = 0x000000FF;
				return new c_colormodel(32, ir_colors[0], ir_colors[1], ir_colors[2], 0xFF000000, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook15to32() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			int i_rout = (i_rgb & 0x7C00) << 9;
			i_rgb = i_pixel; //restore
			i_rgb &= 0x7000; //extract
			i_rout |= i_rgb << 4;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x3E0; //extract
			i_rout |= i_rgb << 6;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x380;
			i_rgb <<= 1;
			i_rout |= i_rgb;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1F;
			i_rout |= i_rgb << 3;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1C;
			i_rout |= i_rgb >> 2;
			
			// Forces the top byte to 0xFF, so 0x7FFF becomes 0xFFFFFFFF.
			return i_rout | 0xFF000000;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0x7C00) << 9;
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7000; //extract
				i_rout |= i_rgb << 4;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x3E0; //extract
				i_rout |= i_rgb << 6;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x380;
				i_rgb <<= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb >> 2;
				
				ir_pixels[i_i] = i_rout | 0xFF000000;
			}
		}
	}
	
	// convenience 32 bit, one byte each...
	private static final class c_converter_hook15to32swap extends c_converter_min32 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Matches one fixed pair: source red 0x7C00, green 0x3E0 and blue 0x1F, into a 32-bit
			// destination with red in the lowest byte and blue in byte 2. get_next tries it before
			// c_converter_hook15to32, whose model keeps red in byte 2.
			if (
				ds_src.get_color_depth() == 15
				&& ds_src.get_red_mask  () == 0x7C00
				&& ds_src.get_green_mask() == 0x3E0
				&& ds_src.get_blue_mask () == 0x1F
				&& ds_dst.get_color_depth() == 32
				&& ds_dst.get_red_mask  () == 0xFF
				&& ds_dst.get_green_mask() == 0xFF00
				&& ds_dst.get_blue_mask () == 0xFF0000
			) {
				return new c_colormodel(32, 255, 65280, 16711680, 0xFF000000, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook15to32swap() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Red moves down: bits 10-14 go to 3-7 and bits 12-14 to 0-2. Green expands into byte
			// 1 as in the unswapped converter, and blue bits 0-4 go to 19-23 with 2-4 at 16-18.
			// Pure red 0x7C00 becomes 0xFF0000FF.
			int i_rout = (i_rgb & 0x7C00) >> 7;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x7000; //extract
			i_rout |= i_rgb >> 12;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x3E0; //extract
			i_rout |= i_rgb << 6;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x380;
			i_rgb <<= 1;
			i_rout |= i_rgb;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1F;
			i_rout |= i_rgb << 19;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1C;
			i_rout |= i_rgb << 14;
			
			return i_rout | 0xFF000000;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0x7C00) >> 7;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7000; //extract
				i_rout |= i_rgb >> 12;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x3E0; //extract
				i_rout |= i_rgb << 6;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x380;
				i_rgb <<= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 19;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb << 14;
				
				ir_pixels[i_i] = i_rout | 0xFF000000;
			}
		}
	}
	
	private static final class c_converter_hook16to24 extends c_converter_min24 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Applies to 16-bit sources with pixel mask 0xFFFF and green in the six-bit field
			// 0x7E0 (2016), into 24-bit destinations with one byte per color. The fields 0xF800
			// and 0x1F keep their rank as in the 15-bit variant.
			if (
				ds_src.get_color_depth() == 16
				&& ds_src.get_pixel_mask() == 65535
				&& ds_src.get_green_mask() == 2016
				&& ds_dst.get_color_depth() == 24
				&& ds_dst.get_rgb_mask() == 0x00FFFFFF
			) {
				int[] ir_colors = new int[3];
				ir_colors[ds_src.get_color_for_mask(0xF800)] = 0x00FF0000;
				ir_colors[ds_src.get_color_for_mask(0x7E0 )] = 0x0000FF00;
				ir_colors[ds_src.get_color_for_mask(0x1F  )] = 0x000000FF;
				return new c_colormodel(24, ir_colors[0], ir_colors[1], ir_colors[2], 0, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook16to24() {
		}
		
		// expands the 5-6-5 channels to 8 bit, the top bits are repeated in the low bits
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Bits 11-15 go to 19-23 with 13-15 copied to 16-18; the six green bits 5-10 go to
			// 10-15 with 9-10 copied to 8-9; bits 0-4 go to 3-7 with 2-4 copied to 0-2. 0x8410
			// gives 0x848284.
			int i_rout = (i_rgb & 0xF800) << 8;
			i_rgb = i_pixel; //restore
			i_rgb &= 0xE000; //extract
			i_rout |= i_rgb << 3;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x7E0; //extract
			i_rout |= i_rgb << 5;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x600;
			i_rgb >>= 1;
			i_rout |= i_rgb;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1F;
			i_rout |= i_rgb << 3;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1C;
			i_rout |= i_rgb >> 2;
			
			return i_rout;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0xF800) << 8;
				i_rgb = i_pixel; //restore
				i_rgb &= 0xE000; //extract
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7E0; //extract
				i_rout |= i_rgb << 5;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x600;
				i_rgb >>= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb >> 2;
				
				ir_pixels[i_i] = i_rout;
			}
		}
		
		@Override
		public void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			while (i_offset < i_limit) {
				int i_pixel = ir_pixels[i_offset++];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0xF800) << 8;
				i_rgb = i_pixel; //restore
				i_rgb &= 0xE000; //extract
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7E0; //extract
				i_rout |= i_rgb << 5;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x600;
				i_rgb >>= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb >> 2;
				
				ir_bytes[i_bytesoffset++] = (byte) i_rout;
				ir_bytes[i_bytesoffset++] = (byte) (i_rout >> 8);
				ir_bytes[i_bytesoffset++] = (byte) (i_rout >> 16);
			}
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
	}
	
	// convenience 32 bit, one byte each...
	private static final class c_converter_hook16to32 extends c_converter_min32 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Same test as the 24-bit variant, for 32-bit destinations. The reported model carries
			// alpha 0xFF000000, and convert forces the top byte to 0xFF.
			if (
				ds_src.get_color_depth() == 16
				&& ds_src.get_pixel_mask() == 65535
				&& ds_src.get_green_mask() == 2016
				&& ds_dst.get_color_depth() == 32
				&& ds_dst.get_rgb_mask() == 0x00FFFFFF
			) {
				int[] ir_colors = new int[3];
				ir_colors[ds_src.get_color_for_mask(0xF800)] = 0x00FF0000;
				ir_colors[ds_src.get_color_for_mask(0x7E0 )] = 0x0000FF00;
				ir_colors[ds_src.get_color_for_mask(0x1F  )] = 0x000000FF;
				return new c_colormodel(32, ir_colors[0], ir_colors[1], ir_colors[2], 0xFF000000, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook16to32() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			int i_rout = (i_rgb & 0xF800) << 8;
			i_rgb = i_pixel; //restore
			i_rgb &= 0xE000; //extract
			i_rout |= i_rgb << 3;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x7E0; //extract
			i_rout |= i_rgb << 5;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x600;
			i_rgb >>= 1;
			i_rout |= i_rgb;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1F;
			i_rout |= i_rgb << 3;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1C;
			i_rout |= i_rgb >> 2;
			
			return i_rout | 0xFF000000;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0xF800) << 8;
				i_rgb = i_pixel; //restore
				i_rgb &= 0xE000; //extract
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7E0; //extract
				i_rout |= i_rgb << 5;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x600;
				i_rgb >>= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 3;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb >> 2;
				
				ir_pixels[i_i] = i_rout | 0xFF000000;
			}
		}
	}
	
	// convenience 32 bit, one byte each...
	private static final class c_converter_hook16to32swap extends c_converter_min32 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Matches the fixed 5-6-5 layout with red at 0xF800 into a 32-bit destination with red
			// in the lowest byte. get_next tries it before c_converter_hook16to32.
			if (
				ds_src.get_color_depth() == 16
				&& ds_src.get_red_mask  () == 0xF800
				&& ds_src.get_green_mask() == 0x7E0
				&& ds_src.get_blue_mask () == 0x1F
				&& ds_dst.get_color_depth() == 32
				&& ds_dst.get_red_mask  () == 0xFF
				&& ds_dst.get_green_mask() == 0xFF00
				&& ds_dst.get_blue_mask () == 0xFF0000
			) {
				return new c_colormodel(32, 255, 65280, 16711680, 0xFF000000, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook16to32swap() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Red bits 11-15 move down to 3-7 with 13-15 copied to 0-2, green expands into byte 1,
			// and blue bits 0-4 go up to 19-23 with 2-4 at 16-18. Pure red 0xF800 gives
			// 0xFF0000FF.
			int i_rout = (i_rgb & 0xF800) >> 8;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0xE000; //extract
			i_rout |= i_rgb >> 13;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x7E0; //extract
			i_rout |= i_rgb << 5;
			
			i_rgb = i_pixel; //restore
			i_rgb &= 0x600;
			i_rgb >>= 1;
			i_rout |= i_rgb;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1F;
			i_rout |= i_rgb << 19;
			
			i_rgb = i_pixel;
			i_rgb &= 0x1C;
			i_rout |= i_rgb << 14;
			
			return i_rout | 0xFF000000;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0xF800) >> 8;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0xE000; //extract
				i_rout |= i_rgb >> 13;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x7E0; //extract
				i_rout |= i_rgb << 5;
				
				i_rgb = i_pixel; //restore
				i_rgb &= 0x600;
				i_rgb >>= 1;
				i_rout |= i_rgb;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1F;
				i_rout |= i_rgb << 19;
				
				i_rgb = i_pixel;
				i_rgb &= 0x1C;
				i_rout |= i_rgb << 14;
				
				ir_pixels[i_i] = i_rout | 0xFF000000;
			}
		}
	}
	
	private static final class c_converter_hook24to16 extends c_converter_min15 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Accepts 24- and 32-bit sources with one byte per color and green in byte 1, without
			// looking at the destination. get_next tries c_converter_hook24to15 first with the
			// same source test, so this converter is picked only in the exact pass, when the
			// destination equals its 16-bit model.
			if (
				(
					ds_src.get_color_depth() == 24
					|| ds_src.get_color_depth() == 32
				) && ds_src.get_rgb_mask() == 0x00FFFFFF
				&& ds_src.get_green_mask() == 0x0000FF00
			) {
				int[] ir_colors = new int[3];
				// The source channel in byte 2 gets 0xF800, the one in byte 1 gets 0x7E0 and the
				// one in byte 0 gets 0x1F, so the 16-bit model keeps the source's channel order.
				ir_colors[ds_src.get_color_for_mask(0xFF0000)] = 0xF800;
				ir_colors[ds_src.get_color_for_mask(0xFF00  )] = 0x7E0;
				ir_colors[ds_src.get_color_for_mask(0xFF    )] = 0x1F;
				return new c_colormodel(16, ir_colors[0], ir_colors[1], ir_colors[2], 0, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook24to16() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Keeps the top bits of each byte: bits 19-23 go to 11-15, bits 10-15 to 5-10 and bits
			// 3-7 to 0-4. 0x848284 gives 0x8410.
			int i_rout = (i_rgb >> 8) & 0xF800;
			
			i_rout |= (i_rgb >> 5) & 0x7E0;
			
			i_rout |= (i_rgb >> 3) & 0x1F;
			
			return i_rout;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb >> 8) & 0xF800;
				
				i_rout |= (i_rgb >> 5) & 0x7E0;
				
				i_rout |= (i_rgb >> 3) & 0x1F;
				
				ir_pixels[i_i] = i_rout;
			}
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit, short[] ir_pixels2, int i_offset2) {
			while (i_offset < i_limit) {
				int i_pixel = ir_pixels[i_offset++];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb >> 8) & 0xF800;
				
				i_rout |= (i_rgb >> 5) & 0x7E0;
				
				i_rout |= (i_rgb >> 3) & 0x1F;
				
				ir_pixels2[i_offset2++] = (short) i_rout;
			}
		}
		
		@Override
		public void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert3(byte[] ir_bytes, int i_offset, int i_limit, int[] ir_result, int i_resoffset) {
			while (i_offset < i_limit) {
				int i_r = ir_bytes[i_offset] & 255;
				int i_g = ir_bytes[i_offset + 1] & 255;
				// The third byte is not masked, so a value of 0x80 or more also sets bits above 23
				// after the shift. None of the masks below reads those bits, so the result does
				// not change.
				int i_b = ir_bytes[i_offset + 2];
				int i_pixel = i_r | (i_g << 8) | (i_b << 16);
				i_offset += 3;
				int i_rgb = i_pixel;
				int i_rout = (i_rgb >> 8) & 0xF800;
				
				i_rout |= (i_rgb >> 5) & 0x7E0;
				
				i_rout |= (i_rgb >> 3) & 0x1F;
				
				ir_result[i_resoffset++] = i_rout;
			}
		}
	}
	
	private static final class c_converter_hook24to15 extends c_converter_min15 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Same source test as c_converter_hook24to16, reporting a 15-bit model with 0x7C00,
			// 0x3E0 and 0x1F in the source's channel order.
			if (
				(
					ds_src.get_color_depth() == 24
					|| ds_src.get_color_depth() == 32
				) && ds_src.get_rgb_mask() == 0x00FFFFFF
				&& ds_src.get_green_mask() == 0x0000FF00
			) {
				int[] ir_colors = new int[3];
				ir_colors[ds_src.get_color_for_mask(0xFF0000)] = 0x7C00;
				ir_colors[ds_src.get_color_for_mask(0xFF00  )] = 0x3E0;
				ir_colors[ds_src.get_color_for_mask(0xFF    )] = 0x1F;
				return new c_colormodel(15, ir_colors[0], ir_colors[1], ir_colors[2], 0, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_hook24to15() {
		}
		
		@Override
		public void convert3(byte[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Keeps the top five bits of each byte: bits 19-23 go to 10-14, bits 11-15 to 5-9 and
			// bits 3-7 to 0-4. 0xFFFFFF gives 0x7FFF and 0x808080 gives 0x4210.
			int i_rout = (i_rgb >> 9) & 0x7C00;
			
			i_rout |= (i_rgb >> 6) & 0x3E0;
			
			i_rout |= (i_rgb >> 3) & 0x1F;
			
			return i_rout;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb >> 9) & 0x7C00;
				
				i_rout |= (i_rgb >> 6) & 0x3E0;
				
				i_rout |= (i_rgb >> 3) & 0x1F;
				
				ir_pixels[i_i] = i_rout;
			}
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit, short[] ir_pixels2, int i_offset2) {
			while (i_offset < i_limit) {
				int i_pixel = ir_pixels[i_offset++];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb >> 9) & 0x7C00;
				
				i_rout |= (i_rgb >> 6) & 0x3E0;
				
				i_rout |= (i_rgb >> 3) & 0x1F;
				
				ir_pixels2[i_offset2++] = (short) i_rout;
			}
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			throw new dsd_hob_error("impossible");
		}
		
		@Override
		public void convert3(byte[] ir_bytes, int i_offset, int i_limit, int[] ir_result, int i_resoffset) {
			while (i_offset < i_limit) {
				int i_r = ir_bytes[i_offset] & 255;
				int i_g = ir_bytes[i_offset + 1] & 255;
				// As in c_converter_hook24to16, the unmasked third byte only adds bits above 23,
				// and the masks drop them.
				int i_b = ir_bytes[i_offset + 2];
				int i_pixel = i_r | (i_g << 8) | (i_b << 16);
				i_offset += 3;
				int i_rgb = i_pixel;
				int i_rout = (i_rgb >> 9) & 0x7C00;
				
				i_rout |= (i_rgb >> 6) & 0x3E0;
				
				i_rout |= (i_rgb >> 3) & 0x1F;
				
				ir_result[i_resoffset++] = i_rout;
			}
		}
	}
	
	// convenience 32 bit, one byte each swapped into the destination...
	private static final class c_converter_swap02 extends c_converter_min24 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Applies to 24- and 32-bit models on both sides when the source has one byte per
			// color. The reported model moves the channel of byte 0 to byte 2 and the other way
			// round, so in the exact pass it fits a destination that stores red and blue opposite
			// to the source.
			if (
				(
					ds_src.get_color_depth() == 24
					|| ds_src.get_color_depth() == 32
				) && (
					ds_dst.get_color_depth() == 24
					|| ds_dst.get_color_depth() == 32
				) && ds_src.get_rgb_mask() == 0x00FFFFFF
			) {
				// c_converter_swap02alpha, tried right after this one, covers 24-bit sources
				// without alpha going into 32-bit destinations with alpha.
				if (
					ds_dst.get_alpha_mask() != 0
					&& ds_src.get_alpha_mask() == 0
				) {
					// defined as no alpha, but destination requires alpha... don't go with this one...
					return null;
				}
				int[] ir_colors = new int[4];
				// The channel in byte 0 gets 0xFF0000, byte 1 stays 0xFF00 and byte 2 gets 0xFF.
				// An alpha mask of 0xFF000000 is carried over only when the destination has alpha.
				ir_colors[ds_src.get_color_for_mask(0xFF)]       = 0x00FF0000;
				ir_colors[ds_src.get_color_for_mask(0xFF00  )]   = 0x0000FF00;
				ir_colors[ds_src.get_color_for_mask(0x00FF0000)] = 0x000000FF;
				int i_alphamask = 0;
				if (ds_dst.get_alpha_mask() != 0) {
					int i_dstalphapos = ds_src.get_color_for_mask(0xFF000000);
					if (i_dstalphapos >= 0) {
						i_alphamask = 0xFF000000;
						ir_colors[i_dstalphapos] = (int) i_alphamask;
					}
				}
				return new c_colormodel(ds_dst.get_color_depth(), ir_colors[0], ir_colors[1], ir_colors[2], ir_colors[3], CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_swap02() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Swaps bytes 0 and 2 and keeps bytes 1 and 3: 0x11223344 becomes 0x11443322.
			int i_rout = (i_rgb & 0xFF) << 16;
			i_rout |= i_pixel & 0xFF00FF00;
			i_rout |= (i_pixel & 0x00FF0000) >> 16;
			
			return i_rout;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0xFF) << 16;
				i_rout |= i_pixel & 0xFF00FF00;
				i_rout |= (i_pixel & 0x00FF0000) >> 16;
				
				ir_pixels[i_i] = i_rout;
			}
		}
		
		@Override
		public void convert3(int[] ir_pixels, int i_offset, int i_limit, byte[] ir_bytes, int i_bytesoffset) {
			while (i_offset < i_limit) {
				// The swap happens while packing: byte 2 is written first and byte 0 last, so
				// 0x00112233 is stored as 0x11, 0x22, 0x33.
				int i_pixel = ir_pixels[i_offset++];
				// swap here
				ir_bytes[i_bytesoffset++] = (byte)(i_pixel >> 16);
				ir_bytes[i_bytesoffset++] = (byte)(i_pixel >> 8);
				ir_bytes[i_bytesoffset++] = (byte)i_pixel;
			}
		}
		
		@Override
		public void convert3(byte[] ir_bytes, int i_offset, int i_limit) {
			while (i_offset < i_limit) {
				// Exchanges the first and third byte of each three-byte group in place.
				byte by_r = ir_bytes[i_offset]; // r
				ir_bytes[i_offset] = ir_bytes[i_offset + 2]; // b
				ir_bytes[i_offset + 2] = by_r;// r
				i_offset += 3;
			}
		}
	}
	
	// convenience 32 bit, one byte each swapped into the destination...
	private static final class c_converter_swap02alpha extends c_converter_min32 {
		/**
		 * @return <tt>ds_dst</tt> if a fast converter of this type is possible, <tt>null</tt> if not
		 **/
		public static c_colormodel supports(c_colormodel ds_src, c_colormodel ds_dst) {
			// Only 24-bit sources into 32-bit destinations with one byte per color and alpha
			// 0xFF000000. The reported model swaps bytes 0 and 2 and carries alpha 0xFF000000 in
			// every case.
			if (
				(
					ds_src.get_color_depth() == 24
				) && (
					ds_dst.get_color_depth() == 32
				) && ds_src.get_rgb_mask() == 0x00FFFFFF
				&& ds_dst.get_rgb_mask() == 0x00FFFFFF
				&& ds_dst.get_alpha_mask() == 0xFF000000
			) {
				int[] ir_colors = new int[4];
				ir_colors[ds_src.get_color_for_mask(0xFF)]       = 0x00FF0000;
				ir_colors[ds_src.get_color_for_mask(0xFF00  )]   = 0x0000FF00;
				ir_colors[ds_src.get_color_for_mask(0x00FF0000)] = 0x000000FF;
				int i_alphamask = 0;
				{
					int i_dstalphapos = ds_src.get_color_for_mask(0xFF000000);
					if (i_dstalphapos >= 0) {
						i_alphamask = 0xFF000000;
						ir_colors[i_dstalphapos] = (int) i_alphamask;
					}
				}
				return new c_colormodel(ds_dst.get_color_depth(), ir_colors[0], ir_colors[1], ir_colors[2], 0xFF000000, CS_32);
			}
			return null;
		}
		
		/** call supports before to see if such a fast converter is possible **/
		c_converter_swap02alpha() {
		}
		
		@Override
		public int convert(int i_pixel) {
			int i_rgb = i_pixel;
			// Swaps bytes 0 and 2, drops the source's top byte and sets the alpha byte to 0xFF:
			// 0x00112233 becomes 0xFF332211.
			int i_rout = (i_rgb & 0xFF) << 16;
			i_rout |= i_pixel & 0x0000FF00;
			i_rout |= (i_pixel & 0x00FF0000) >> 16;
			
			i_rout |= 0xFF000000; // AUF JEDEN FALL!
			
			return i_rout;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				int i_rgb = i_pixel;
				int i_rout = (i_rgb & 0xFF) << 16;
				i_rout |= i_pixel & 0x0000FF00;
				i_rout |= (i_pixel & 0x00FF0000) >> 16;
				
				i_rout |= 0xFF000000; // AUF JEDEN FALL!
				
				ir_pixels[i_i] = i_rout;
			}
		}
	}
	
	// does not fit into any other category (preserves alpha...)...
	private static final class c_converter_dynamic_up extends c_converter_min15 {
		/**
		 * The shift pairs come from get_cvr_dynamic; each channel has its own pair, alpha
		 * included, and a pair of zeros leaves a field where it is.
		 */
		private final int im_s2d_red_lshift;
		private final int im_s2d_red_rshift;
		private final int im_s2d_green_lshift;
		private final int im_s2d_green_rshift;
		private final int im_s2d_blue_lshift;
		private final int im_s2d_blue_rshift;
		private final int im_s2d_alpha_lshift;
		private final int im_s2d_alpha_rshift;
		
		private final int im_src_red_mask;
		private final int im_src_green_mask;
		private final int im_src_blue_mask;
		private final int im_src_alpha_mask;
		
		public c_converter_dynamic_up(int im_s2d_red_lshift, int im_s2d_red_rshift,
				int im_s2d_green_lshift, int im_s2d_green_rshift,
				int im_s2d_blue_lshift, int im_s2d_blue_rshift,
				int im_s2d_alpha_lshift, int im_s2d_alpha_rshift,
				int im_src_red_mask, int im_src_green_mask,
				int im_src_blue_mask, int im_src_alpha_mask) {
			this.im_s2d_red_lshift = im_s2d_red_lshift;
			this.im_s2d_red_rshift = im_s2d_red_rshift;
			this.im_s2d_green_lshift = im_s2d_green_lshift;
			this.im_s2d_green_rshift = im_s2d_green_rshift;
			this.im_s2d_blue_lshift = im_s2d_blue_lshift;
			this.im_s2d_blue_rshift = im_s2d_blue_rshift;
			this.im_s2d_alpha_lshift = im_s2d_alpha_lshift;
			this.im_s2d_alpha_rshift = im_s2d_alpha_rshift;
			
			this.im_src_red_mask = im_src_red_mask;
			this.im_src_green_mask = im_src_green_mask;
			this.im_src_blue_mask = im_src_blue_mask;
			this.im_src_alpha_mask = im_src_alpha_mask;
		}
		
		@Override
		public int convert(int i_pixel) {
			// Used when no destination field is narrower than its source field. Masking first
			// isolates the channel, and since the field fits, the shifts alone place it; the extra
			// low bits of a wider destination field stay zero. A 5-bit red at 0xF800 into 0xFF0000
			// uses shifts 16 and 8, so 0xF800 gives 0xF80000.
			return
				(i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift
				| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift
				| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift
				| (i_pixel & im_src_alpha_mask) << im_s2d_alpha_lshift >>> im_s2d_alpha_rshift
			;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			int im_s2d_alpha_lshift = this.im_s2d_alpha_lshift;
			int im_s2d_alpha_rshift = this.im_s2d_alpha_rshift;
			int im_src_alpha_mask = this.im_src_alpha_mask;
			int x;
			
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				
				x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift
					| (i_pixel & im_src_alpha_mask) << im_s2d_alpha_lshift >>> im_s2d_alpha_rshift
				;
				
				ir_pixels[i_i] = x;
			}
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				// The short is sign-extended, which puts copies of bit 15 above it; the source
				// masks remove them. The short and three-byte paths convert no alpha.
				int i_pixel = (int) ir_pixels[i_i];
				
				int x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift
				;
				
				ir_pixels[i_i] = (short) x;
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, short[] ir_dst_pixels, int i_dst_offset) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				
				ir_dst_pixels[i_dst_offset++] = (short) ((i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift
				);
			}
		}
		
		@Override
		public void convert3(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_bytes, int i_dst_offset) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				
				int x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift
				;
				
				ir_dst_bytes[i_dst_offset++] = (byte) x;
				ir_dst_bytes[i_dst_offset++] = (byte) (x >> 8);
				ir_dst_bytes[i_dst_offset++] = (byte) (x >> 16);
			}
		}
		
		@Override
		public void convert3(byte[] ir_src_bytes, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			while (i_offset < i_limit) {
				// Reads three bytes in storage order as bits 0-23, converts the colors without
				// alpha and writes the low three bytes back into the same group.
				int i_pixel = ir_src_bytes[i_offset] & 255 | (ir_src_bytes[i_offset + 1] & 255) << 8 | (ir_src_bytes[i_offset + 2] & 255) << 16;
				
				int x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift
				;
				
				ir_src_bytes[i_offset++] = (byte) x;
				ir_src_bytes[i_offset++] = (byte) (x >> 8);
				ir_src_bytes[i_offset++] = (byte) (x >> 16);
			}
		}
	}
	
	// just fits
	private static final class c_converter_dynamic_down extends c_converter_min15 {
		private final int im_s2d_red_lshift;
		private final int im_s2d_red_rshift;
		private final int im_s2d_green_lshift;
		private final int im_s2d_green_rshift;
		private final int im_s2d_blue_lshift;
		private final int im_s2d_blue_rshift;
		private final int im_s2d_alpha_lshift;
		private final int im_s2d_alpha_rshift;
		
		private final int im_dst_red_mask;
		private final int im_dst_green_mask;
		private final int im_dst_blue_mask;
		private final int im_dst_alpha_mask;
		
		public c_converter_dynamic_down(int im_s2d_red_lshift, int im_s2d_red_rshift,
				int im_s2d_green_lshift, int im_s2d_green_rshift,
				int im_s2d_blue_lshift, int im_s2d_blue_rshift,
				int im_s2d_alpha_lshift, int im_s2d_alpha_rshift,
				int im_dst_red_mask, int im_dst_green_mask,
				int im_dst_blue_mask, int im_dst_alpha_mask) {
			this.im_s2d_red_lshift = im_s2d_red_lshift;
			this.im_s2d_red_rshift = im_s2d_red_rshift;
			this.im_s2d_green_lshift = im_s2d_green_lshift;
			this.im_s2d_green_rshift = im_s2d_green_rshift;
			this.im_s2d_blue_lshift = im_s2d_blue_lshift;
			this.im_s2d_blue_rshift = im_s2d_blue_rshift;
			this.im_s2d_alpha_lshift = im_s2d_alpha_lshift;
			this.im_s2d_alpha_rshift = im_s2d_alpha_rshift;
			
			this.im_dst_red_mask = im_dst_red_mask;
			this.im_dst_green_mask = im_dst_green_mask;
			this.im_dst_blue_mask = im_dst_blue_mask;
			this.im_dst_alpha_mask = im_dst_alpha_mask;
		}
		
		@Override
		public int convert(int i_pixel) {
			// Used when no destination field is wider than its source field. The whole pixel is
			// shifted: bits above the source field fall off the top, and the destination mask
			// keeps only the field's top bits, dropping lower channels and surplus low bits. Red
			// 0xFF0000 into 0xF800 uses shifts 8 and 16: 0x848284 becomes 0x8482, masked to
			// 0x8000.
			return
				i_pixel << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
				| i_pixel << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
				| i_pixel << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				| i_pixel << im_s2d_alpha_lshift >>> im_s2d_alpha_rshift & im_dst_alpha_mask
			;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			int im_s2d_alpha_lshift = this.im_s2d_alpha_lshift;
			int im_s2d_alpha_rshift = this.im_s2d_alpha_rshift;
			int im_dst_alpha_mask = this.im_dst_alpha_mask;
			int x;
			
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				
				x = i_pixel << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| i_pixel << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| i_pixel << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
					| i_pixel << im_s2d_alpha_lshift >>> im_s2d_alpha_rshift & im_dst_alpha_mask
				;
				
				ir_pixels[i_i] = x;
			}
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			// no alpha
			
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				// No source mask is applied here, so only the destination masks decide which of
				// the shifted bits of the widened short survive.
				int i_pixel = (int) ir_pixels[i_i];
				
				int x = i_pixel << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| i_pixel << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| i_pixel << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				;
				
				ir_pixels[i_i] = (short) x;
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, short[] ir_dst_pixels, int i_dst_offset) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			// no alpha
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				
				ir_dst_pixels[i_dst_offset++] = (short) (i_pixel << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| i_pixel << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| i_pixel << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				);
			}
		}
		
		@Override
		public void convert3(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_bytes, int i_dst_offset) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				
				int x = i_pixel << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| i_pixel << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| i_pixel << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				;
				
				ir_dst_bytes[i_dst_offset++] = (byte) x;
				ir_dst_bytes[i_dst_offset++] = (byte) (x >> 8);
				ir_dst_bytes[i_dst_offset++] = (byte) (x >> 16);
			}
		}
		
		@Override
		public void convert3(byte[] ir_src_bytes, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_bytes[i_offset] & 255 | (ir_src_bytes[i_offset + 1] & 255) << 8 | (ir_src_bytes[i_offset + 2] & 255) << 16;
				
				int x = i_pixel << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| i_pixel << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| i_pixel << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				;
				
				ir_src_bytes[i_offset++] = (byte) x;
				ir_src_bytes[i_offset++] = (byte) (x >> 8);
				ir_src_bytes[i_offset++] = (byte) (x >> 16);
			}
		}
	}
	
	// that's really mixed...
	private static final class c_converter_dynamic_mixed extends c_converter_min15 {
		private final int im_s2d_red_lshift;
		private final int im_s2d_red_rshift;
		private final int im_s2d_green_lshift;
		private final int im_s2d_green_rshift;
		private final int im_s2d_blue_lshift;
		private final int im_s2d_blue_rshift;
		private final int im_s2d_alpha_lshift;
		private final int im_s2d_alpha_rshift;
		
		private final int im_src_red_mask;
		private final int im_src_green_mask;
		private final int im_src_blue_mask;
		private final int im_src_alpha_mask;
		
		private final int im_dst_red_mask;
		private final int im_dst_green_mask;
		private final int im_dst_blue_mask;
		private final int im_dst_alpha_mask;
		
		public c_converter_dynamic_mixed(int im_s2d_red_lshift, int im_s2d_red_rshift,
				int im_s2d_green_lshift, int im_s2d_green_rshift,
				int im_s2d_blue_lshift, int im_s2d_blue_rshift,
				int im_s2d_alpha_lshift, int im_s2d_alpha_rshift,
				int im_src_red_mask, int im_src_green_mask,
				int im_src_blue_mask, int im_src_alpha_mask,
				int im_dst_red_mask, int im_dst_green_mask,
				int im_dst_blue_mask, int im_dst_alpha_mask) {
			this.im_s2d_red_lshift = im_s2d_red_lshift;
			this.im_s2d_red_rshift = im_s2d_red_rshift;
			this.im_s2d_green_lshift = im_s2d_green_lshift;
			this.im_s2d_green_rshift = im_s2d_green_rshift;
			this.im_s2d_blue_lshift = im_s2d_blue_lshift;
			this.im_s2d_blue_rshift = im_s2d_blue_rshift;
			this.im_s2d_alpha_lshift = im_s2d_alpha_lshift;
			this.im_s2d_alpha_rshift = im_s2d_alpha_rshift;
			
			this.im_src_red_mask = im_src_red_mask;
			this.im_src_green_mask = im_src_green_mask;
			this.im_src_blue_mask = im_src_blue_mask;
			this.im_src_alpha_mask = im_src_alpha_mask;
			
			this.im_dst_red_mask = im_dst_red_mask;
			this.im_dst_green_mask = im_dst_green_mask;
			this.im_dst_blue_mask = im_dst_blue_mask;
			this.im_dst_alpha_mask = im_dst_alpha_mask;
		}
		
		@Override
		public int convert(int i_pixel) {
			// Used when some fields grow and others shrink, so both masks are applied: the source
			// mask isolates the channel before shifting, and the destination mask trims surplus
			// low bits after it.
			return
				(i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
				| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
				| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				| (i_pixel & im_src_alpha_mask) << im_s2d_alpha_lshift >>> im_s2d_alpha_rshift & im_dst_alpha_mask
			;
		}
		
		@Override
		public void convert(int[] ir_pixels, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			int im_s2d_alpha_lshift = this.im_s2d_alpha_lshift;
			int im_s2d_alpha_rshift = this.im_s2d_alpha_rshift;
			int im_src_alpha_mask = this.im_src_alpha_mask;
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			int im_dst_alpha_mask = this.im_dst_alpha_mask;
			int x;
			
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = ir_pixels[i_i];
				
				x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
					| (i_pixel & im_src_alpha_mask) << im_s2d_alpha_lshift >>> im_s2d_alpha_rshift & im_dst_alpha_mask
				;
				
				ir_pixels[i_i] = x;
			}
		}
		
		@Override
		public void convert(short[] ir_pixels, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			
			for (int i_i = i_offset; i_i < i_limit; i_i++)
			{
				int i_pixel = (int) ir_pixels[i_i];
				
				int x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				;
				
				ir_pixels[i_i] = (short) x;
			}
		}
		
		@Override
		public void convert(int[] ir_src_pixels, int i_offset, int i_limit, short[] ir_dst_pixels, int i_dst_offset) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				
				ir_dst_pixels[i_dst_offset++] = (short) ((i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				);
			}
		}
		
		@Override
		public void convert3(int[] ir_src_pixels, int i_offset, int i_limit, byte[] ir_dst_bytes, int i_dst_offset) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_pixels[i_offset++];
				
				int x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				;
				
				ir_dst_bytes[i_dst_offset++] = (byte) x;
				ir_dst_bytes[i_dst_offset++] = (byte) (x >> 8);
				ir_dst_bytes[i_dst_offset++] = (byte) (x >> 16);
			}
		}
		
		@Override
		public void convert3(byte[] ir_src_bytes, int i_offset, int i_limit) {
			int im_s2d_red_lshift = this.im_s2d_red_lshift;
			int im_s2d_red_rshift = this.im_s2d_red_rshift;
			int im_s2d_green_lshift = this.im_s2d_green_lshift;
			int im_s2d_green_rshift = this.im_s2d_green_rshift;
			int im_s2d_blue_lshift = this.im_s2d_blue_lshift;
			int im_s2d_blue_rshift = this.im_s2d_blue_rshift;
			
			int im_src_red_mask = this.im_src_red_mask;
			int im_src_green_mask = this.im_src_green_mask;
			int im_src_blue_mask = this.im_src_blue_mask;
			// no alpha
			
			int im_dst_red_mask = this.im_dst_red_mask;
			int im_dst_green_mask = this.im_dst_green_mask;
			int im_dst_blue_mask = this.im_dst_blue_mask;
			
			while (i_offset < i_limit) {
				int i_pixel = ir_src_bytes[i_offset] & 255 | (ir_src_bytes[i_offset + 1] & 255) << 8 | (ir_src_bytes[i_offset + 2] & 255) << 16;
				
				int x = (i_pixel & im_src_red_mask) << im_s2d_red_lshift >>> im_s2d_red_rshift & im_dst_red_mask
					| (i_pixel & im_src_green_mask) << im_s2d_green_lshift >>> im_s2d_green_rshift & im_dst_green_mask
					| (i_pixel & im_src_blue_mask) << im_s2d_blue_lshift >>> im_s2d_blue_rshift & im_dst_blue_mask
				;
				
				ir_src_bytes[i_offset++] = (byte) x;
				ir_src_bytes[i_offset++] = (byte) (x >> 8);
				ir_src_bytes[i_offset++] = (byte) (x >> 16);
			}
		}
	}
	
	/**
	 * Lazily creates the shared no-op converter. The method is synchronized, so concurrent first
	 * calls all get the same instance.
	 */
	private static synchronized c_converter_equal get_cvr_equal() {
		if (DS_CVR_EQUAL == null)
			DS_CVR_EQUAL = new c_converter_equal();
		return DS_CVR_EQUAL;
	}
	
	/**
	 * Same lazy, synchronized creation for the shared byte-swapping converters.
	 */
	private static synchronized c_converter_swap02 get_cvr_swap02() {
		if (DS_CVR_SWAP_RED_BLUE == null)
			DS_CVR_SWAP_RED_BLUE = new c_converter_swap02();
		return DS_CVR_SWAP_RED_BLUE;
	}
	
	private static synchronized c_converter_swap02alpha get_cvr_swap02alpha() {
		if (DS_CVR_SWAP_RED_BLUE_ALPHA == null)
			DS_CVR_SWAP_RED_BLUE_ALPHA = new c_converter_swap02alpha();
		return DS_CVR_SWAP_RED_BLUE_ALPHA;
	}
	
	// each channel is shifted left to the top of the int, then right to its destination position
	private static final c_converter get_cvr_dynamic(c_colormodel ds_src, c_colormodel ds_dst, c_colormodel[] ir_outm) {
		// Builds a shift-based converter for any pair of bitfield models and stores the model it
		// produces in ir_outm[0]. A color channel gets shifts only when both models have a mask
		// for it, and the width differences decide between the up, down and mixed variants.
		int i_src_redmask = ds_src.get_red_mask();
		int i_src_greenmask = ds_src.get_green_mask();
		int i_src_bluemask = ds_src.get_blue_mask();
		int i_src_alphamask = ds_src.get_alpha_mask();
		int i_dst_redmask = ds_dst.get_red_mask();
		int i_dst_greenmask = ds_dst.get_green_mask();
		int i_dst_bluemask = ds_dst.get_blue_mask();
		int i_dst_alphamask = ds_dst.get_alpha_mask();
		int im_s2d_red_lshift = 0;
		int im_s2d_red_rshift = 0;
		int im_s2d_green_lshift = 0;
		int im_s2d_green_rshift = 0;
		int im_s2d_blue_lshift = 0;
		int im_s2d_blue_rshift = 0;
		int im_s2d_alpha_lshift = 0;
		int im_s2d_alpha_rshift = 0;
		int im_s2d_red_diff = 0;
		int im_s2d_green_diff = 0;
		int im_s2d_blue_diff = 0;
		int im_s2d_alpha_diff = 0;
		
		int
			i_src_red_first = c_datahelper.find_first_set_bit(i_src_redmask),
			i_dst_red_first = c_datahelper.find_first_set_bit(i_dst_redmask);
		if (i_src_red_first >= 0 && i_dst_red_first >= 0) {
			// The mask is shifted down by the position from find_first_set_bit so the field starts
			// at bit 0 before find_first_unset_bit is applied; diff is the source value minus the
			// destination value.
			int i_src_red_pos = c_datahelper.find_first_unset_bit(i_src_redmask >>> i_src_red_first);
			int i_dst_red_pos = c_datahelper.find_first_unset_bit(i_dst_redmask >>> i_dst_red_first);
			im_s2d_red_diff = i_src_red_pos - i_dst_red_pos;
			// A mask 0xF800 that gives first 11 and pos 5 yields a left shift of 32 - 11 - 5 = 16,
			// and a destination 0xFF0000 that gives 16 and 8 yields a right shift of 8.
			im_s2d_red_lshift = 32 - i_src_red_first - i_src_red_pos;
			im_s2d_red_rshift = 32 - i_dst_red_first - i_dst_red_pos;
		}
		int
			i_src_green_first = c_datahelper.find_first_set_bit(i_src_greenmask),
			i_dst_green_first = c_datahelper.find_first_set_bit(i_dst_greenmask);
		if (i_src_green_first >= 0 && i_dst_green_first >= 0) {
			int i_src_green_pos = c_datahelper.find_first_unset_bit(i_src_greenmask >>> i_src_green_first);
			int i_dst_green_pos = c_datahelper.find_first_unset_bit(i_dst_greenmask >>> i_dst_green_first);
			im_s2d_green_diff = i_src_green_pos - i_dst_green_pos;
			
			im_s2d_green_lshift = 32 - i_src_green_first - i_src_green_pos;
			im_s2d_green_rshift = 32 - i_dst_green_first - i_dst_green_pos;
		}
		int
			i_src_blue_first = c_datahelper.find_first_set_bit(i_src_bluemask),
			i_dst_blue_first = c_datahelper.find_first_set_bit(i_dst_bluemask);
		if (i_src_blue_first >= 0 && i_dst_blue_first >= 0) {
			int i_src_blue_pos = c_datahelper.find_first_unset_bit(i_src_bluemask >>> i_src_blue_first);
			int i_dst_blue_pos = c_datahelper.find_first_unset_bit(i_dst_bluemask >>> i_dst_blue_first);
			im_s2d_blue_diff = i_src_blue_pos - i_dst_blue_pos;
			
			im_s2d_blue_lshift = 32 - i_src_blue_first - i_src_blue_pos;
			im_s2d_blue_rshift = 32 - i_dst_blue_first - i_dst_blue_pos;
		}
		int
			i_src_alpha_first = c_datahelper.find_first_set_bit(i_src_alphamask),
			i_dst_alpha_first = c_datahelper.find_first_set_bit(i_dst_alphamask);
		if (i_src_alpha_first >= 0 && i_dst_alpha_first >= 0) {
			int i_src_alpha_pos = c_datahelper.find_first_unset_bit(i_src_alphamask >>> i_src_alpha_first);
			int i_dst_alpha_pos = c_datahelper.find_first_unset_bit(i_dst_alphamask >>> i_dst_alpha_first);
			im_s2d_alpha_diff = i_src_alpha_pos - i_dst_alpha_pos;
			
			im_s2d_alpha_lshift = 32 - i_src_alpha_first - i_src_alpha_pos;
			im_s2d_alpha_rshift = 32 - i_dst_alpha_first - i_dst_alpha_pos;
		} else {
			// A missing alpha on either side clears both alpha masks, so the alpha term of every
			// variant yields zero and the reported model has no alpha.
			i_src_alphamask = 0;
			i_dst_alphamask = 0;
		}
		
		// The reported model takes the destination's depth, masks and buffer type and differs from
		// it only when the alpha was cleared above. It goes through the bitfield constructor,
		// which throws for a YUV buffer type.
		ir_outm[0] = new c_colormodel(
			ds_dst.get_color_depth(),
			i_dst_redmask,
			i_dst_greenmask,
			i_dst_bluemask,
			i_dst_alphamask,
			ds_dst.get_buffer_type()
		);
		// All width differences zero or negative pick dynamic_up, all zero or positive pick
		// dynamic_down, and a mix picks dynamic_mixed. When every difference is zero, dynamic_up
		// wins because it is tested first.
		if (im_s2d_red_diff <= 0 && im_s2d_green_diff <= 0 && im_s2d_blue_diff <= 0 && im_s2d_alpha_diff <= 0)
			return new c_converter_dynamic_up(
				im_s2d_red_lshift, im_s2d_red_rshift,
				im_s2d_green_lshift, im_s2d_green_rshift,
				im_s2d_blue_lshift, im_s2d_blue_rshift,
				im_s2d_alpha_lshift, im_s2d_alpha_rshift,
				i_src_redmask,
				i_src_greenmask,
				i_src_bluemask,
				i_src_alphamask);
		else if (im_s2d_red_diff >= 0 && im_s2d_green_diff >= 0 && im_s2d_blue_diff >= 0 && im_s2d_alpha_diff >= 0)
			return new c_converter_dynamic_down(
				im_s2d_red_lshift, im_s2d_red_rshift,
				im_s2d_green_lshift, im_s2d_green_rshift,
				im_s2d_blue_lshift, im_s2d_blue_rshift,
				im_s2d_alpha_lshift, im_s2d_alpha_rshift,
				i_dst_redmask,
				i_dst_greenmask,
				i_dst_bluemask,
				i_dst_alphamask);
		else
			return new c_converter_dynamic_mixed(
				im_s2d_red_lshift, im_s2d_red_rshift,
				im_s2d_green_lshift, im_s2d_green_rshift,
				im_s2d_blue_lshift, im_s2d_blue_rshift,
				im_s2d_alpha_lshift, im_s2d_alpha_rshift,
				i_src_redmask,
				i_src_greenmask,
				i_src_bluemask,
				i_src_alphamask,
				i_dst_redmask,
				i_dst_greenmask,
				i_dst_bluemask,
				i_dst_alphamask);
	}
	
	/**
	 * Stores at ir_cvr[i_off] the first converter whose supports test accepts the pair and returns
	 * the new count, with the converter's output model left in ir_outm[0]. With bo_exact_dst a
	 * candidate counts only if that model equals ds_dst by m_equals. The order is: equal, the
	 * 15-bit and 16-bit expansions (swapped before plain), byte swaps, 24-bit reductions, alpha
	 * OR, palette lookups, nearest color, and finally shift-based.
	 */
	private static int get_next(c_colormodel ds_src, c_colormodel ds_dst, c_colormodel[] ir_outm, c_converter[] ir_cvr, int i_off, boolean bo_exact_dst) {
		ir_outm[0] = c_converter_equal.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			// Stateless converters come from the shared instances; the others are created for each
			// call.
			ir_cvr[i_off++] = get_cvr_equal();
			return i_off;
		}
		ir_outm[0] = c_converter_hook15to24.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook15to24();
			return i_off;
		}
		ir_outm[0] = c_converter_hook15to32swap.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook15to32swap();
			return i_off;
		}
		ir_outm[0] = c_converter_hook15to32.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook15to32();
			return i_off;
		}
		ir_outm[0] = c_converter_hook16to24.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook16to24();
			return i_off;
		}
		ir_outm[0] = c_converter_hook16to32swap.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook16to32swap();
			return i_off;
		}
		ir_outm[0] = c_converter_hook16to32.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook16to32();
			return i_off;
		}
		ir_outm[0] = c_converter_swap02.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = get_cvr_swap02();
			return i_off;
		}
		ir_outm[0] = c_converter_swap02alpha.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = get_cvr_swap02alpha();
			return i_off;
		}
		ir_outm[0] = c_converter_hook24to15.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook24to15();
			return i_off;
		}
		ir_outm[0] = c_converter_hook24to16.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_hook24to16();
			return i_off;
		}
		
		ir_outm[0] = c_converter_or.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			// Gets the model supports returned, from which the converter reads the destination
			// alpha.
			ir_cvr[i_off++] = new c_converter_or(ir_outm[0]);
			return i_off;
		}
		ir_outm[0] = c_converter_coltab.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			// The palette converters receive the model reported by supports, which for them is
			// ds_dst itself.
			ir_cvr[i_off++] = new c_converter_coltab(ds_src, ir_outm[0]);
			return i_off;
		}
		ir_outm[0] = c_converter_coltab_dyn.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_coltab_dyn(ds_src, ir_outm[0]);
			return i_off;
		}
		ir_outm[0] = c_converter_coltab_dist.supports(ds_src, ds_dst);
		if (ir_outm[0] != null && (!bo_exact_dst || ds_dst.m_equals(ir_outm[0]))) {
			ir_cvr[i_off++] = new c_converter_coltab_dist(ds_src, ir_outm[0]);
			return i_off;
		}
		// Indexed models have no channel masks for the shift-based converters, so once every
		// palette path has failed this throws dsd_hob_error naming both models.
		if (ds_src.is_index_based() || ds_dst.is_index_based())
			throw new dsd_hob_error("No matching converter could be found, source " + ds_src + ", destination " + ds_dst);
		
		c_converter ds_cvr = get_cvr_dynamic(ds_src, ds_dst, ir_outm);
		// In the exact pass the shift-based converter is dropped when its model differs from the
		// destination, for example when the destination has alpha and the source has none. The
		// caller then sees an unchanged count and falls back to chaining.
		if (bo_exact_dst && !ds_dst.m_equals(ir_outm[0]))
			return i_off;
		ir_cvr[i_off++] = ds_cvr;
		return i_off;
	}
	
	/**
	 * Returns a converter from ds_src2 to this model. It first asks for one converter that lands
	 * exactly on this model; failing that, it takes the best partial match and searches again from
	 * the model that match produced, giving at most two steps.
	 */
	public c_converter get_converter_by_source(c_colormodel ds_src2) {
		c_colormodel[] ir_outm = new c_colormodel[1];
		// Room for three entries, though the loop below never goes beyond two.
		c_converter[] ir_cvr = new c_converter[3];
		
		c_colormodel ds_src = ds_src2;
		int i_off = get_next(ds_src, this, ir_outm, ir_cvr, 0, true);
		// Non-exact passes append one converter or throw, so each round of the loop adds a step.
		if (i_off == 0)
			while (true) {
				i_off = get_next(ds_src, this, ir_outm, ir_cvr, i_off, false);
				// needs_conversion is false only for c_converter_equal. A lone one is kept as the
				// result, and the loop ends either way.
				if (!ir_cvr[i_off - 1].needs_conversion()) {
					// a trailing equal converter adds nothing to a chain
					if (i_off >= 2)
						i_off--;
					break;
				}
				// The search ends once the latest step's output model equals this one by m_equals;
				// otherwise a second step is searched from that output, and needing a third throws
				// dsd_hob_error.
				if (m_equals(ir_outm[0]))
					break;
				else if (i_off >= 2)
					throw new dsd_hob_error("no matching color converter found");
				else
					ds_src = ir_outm[0];
			}
		
		// A single converter is returned as it is; two are wrapped in c_converter_twice, which
		// runs them in order.
		if (i_off == 1) {
			return ir_cvr[0];
		} else if (i_off == 2) {
			return new c_converter_twice(ir_cvr[0], ir_cvr[1]);
		} else
			throw new dsd_hob_error("todo: " + i_off);
	}
	
	/** prints the fourcc code, depth, the four masks and the buffer type into the returned string */
	@Override
	public String toString() {
		return "fourcc=0x" + Integer.toHexString(get_fourcc_code()) + " depth=" + get_color_depth() + " redmask=0x" + Integer.toHexString(get_red_mask()) + " greenmask=" + Integer.toHexString(get_green_mask()) + " bluemask=" + Integer.toHexString(get_blue_mask()) + " alphamask=" + Integer.toHexString(get_alpha_mask()) + " buffertype=" + get_buffer_type();
	}
}
