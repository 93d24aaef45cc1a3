package hob.awt;

import hob.cuc.c_colormodel;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class c_awttools{

/**
 * Default ARGB layout used as the palette model for indexed colours: alpha in the top byte, then
 * red, green, blue, with buffer type 3 (int per pixel).
 */
private final static c_colormodel DS_CML_ARGB_DEFAULT=new c_colormodel(32,
											0xff0000,0xff00,0xff,
											0xff000000,3);

/** creates a colormodel from the ColorModel ccm_cm */
public static c_colormodel create_color_model(final ColorModel ccm_cm){

	// Computed before the type checks, so a model that get_buffer_type rejects (e.g. a
	// ComponentColorModel that is neither 24 nor 32 bit) throws here.
	final int i_buffer_type=get_buffer_type(ccm_cm);

	if(ccm_cm instanceof DirectColorModel){
		final DirectColorModel ccm_dcm=(DirectColorModel)ccm_cm;
		return new c_colormodel(ccm_cm.getPixelSize(),ccm_dcm.getRedMask(),ccm_dcm.getGreenMask(),ccm_dcm.getBlueMask(),ccm_dcm.getAlphaMask(),i_buffer_type);
	}else
	if(ccm_cm instanceof IndexColorModel){
		final IndexColorModel ccm_icm=(IndexColorModel)ccm_cm;

		final int[] i_color_table=new int[ccm_icm.getMapSize()];

		c_tools.get_tools().indexcolormodel_get_rgb(ccm_icm,i_color_table);

		// getRGBs yields default ARGB ints, so the palette is described with the default ARGB
		// layout rather than the palette's own.
		return new c_colormodel(DS_CML_ARGB_DEFAULT,i_color_table,0,i_color_table.length);
	}else
	if(ccm_cm instanceof ComponentColorModel){
		final ComponentColorModel ccm_dcm=(ComponentColorModel)ccm_cm;

		final int i_num_comps=ccm_dcm.getNumComponents();
		final byte[] color_array=new byte[i_num_comps];
		// Component i is probed with the value 8*i (0, 8, 16, 24), so each channel byte of the
		// returned ARGB holds the shift of that channel's mask. Example: red=0, green=8, blue=16
		// gives masks 0xff, 0xff00, 0xff0000.
		for(int i0=0;i0<i_num_comps;i0++) color_array[i0]=(byte)(i0<<3);
		final int i_color=ccm_dcm.getRGB(color_array);

		final int i_red_mask=0xff<<((i_color>> 0)&0xff);
		final int i_grn_mask=0xff<<((i_color>> 8)&0xff);
		final int i_blu_mask=0xff<<((i_color>>16)&0xff);
		// An opaque model reports alpha 255, which is not a shift, so the alpha byte is only read
		// when the model has alpha.
		final int i_alp_mask=ccm_dcm.hasAlpha()?(0xff<<((i_color>>24)&0xff)):0;

		return new c_colormodel(ccm_cm.getPixelSize(),i_red_mask,i_grn_mask,i_blu_mask,i_alp_mask,i_buffer_type);
	}else{
		throw new IllegalArgumentException("not supported");
	}
}

/** creates a colormodel with the buffer_type buffer_type from the colormodel colormodel */
public static ColorModel create_color_model(final c_colormodel colormodel,final int buffer_type){
	// Not premultiplied.
	return create_color_model(colormodel,buffer_type,false);
}

/** creates a colormodel from the colormodel colormodel */
public static ColorModel create_color_model(final c_colormodel colormodel){
	// Uses the buffer type stored in the colormodel and no premultiplication.
	return create_color_model(colormodel,colormodel.get_buffer_type(),false);
}

/** creates a colormodel with the buffer_type buffer_type from the colormodel colormodel and the premultiplication of the alphachannel */
public static ColorModel create_color_model(final c_colormodel colormodel,final int buffer_type,boolean bo_premultiplied){

	int i_color_depth=colormodel.get_color_depth();

	// An 8-bit depth is always built as an IndexColorModel and buffer_type is ignored. The palette
	// is first converted to default ARGB, then wrapped with no alpha, no transparent index (-1)
	// and transfer type 0 (byte).
	if(i_color_depth==8){
		int[] i_color_table=colormodel.get_color_table();
		final c_colormodel ds_table_cml=colormodel.get_table_model();
		try{
			final c_colormodel cm_result=create_color_model(ColorModel.getRGBdefault());
			final c_colormodel.c_converter converter=cm_result.get_converter_by_source(ds_table_cml);
			if(converter.needs_conversion()) converter.convert(i_color_table,0,i_color_table.length);
			return c_tools.get_tools().create_index_color_model(i_color_depth,i_color_table.length,i_color_table,0,false,-1,0);
		}catch(Exception err_ex){
			// Any failure is rethrown as an Error carrying only the message.
			throw new Error(err_ex.getLocalizedMessage());
		}
	}else{
		final c_colormodel ds_src_cml=colormodel;
		final boolean bo_alpha=ds_src_cml.has_alpha();
		// Premultiplication has no meaning without alpha, so it is forced off.
		if(!bo_alpha) bo_premultiplied=false;

		final int transfer_type;

		// Buffer type codes: 0 byte, 1 ushort, 2 three interleaved bytes, 3 int, 5 four
		// interleaved bytes. Types 2 and 5 return an sRGB ComponentColorModel directly and ignore
		// the masks.
		switch(buffer_type){
			case 0://byte
				transfer_type=java.awt.image.DataBuffer.TYPE_BYTE;
				break;
			case 1://short
				transfer_type=java.awt.image.DataBuffer.TYPE_USHORT;
				break;
			case 2://24 bit interleaved bytes
				// A 32-bit model with alpha gets four 8-bit components here, despite the 3-byte
				// label.
				if(i_color_depth==24||i_color_depth==32){
					return new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
												bo_alpha?new int[]{8,8,8,8}:new int[]{8,8,8},bo_alpha,bo_premultiplied,
												bo_alpha?Transparency.TRANSLUCENT:Transparency.OPAQUE,
												java.awt.image.DataBuffer.TYPE_BYTE);
				}else{
					throw new Error("not supported");
				}
			case 3://int
				transfer_type=java.awt.image.DataBuffer.TYPE_INT;
				break;
			case 5://32 bit interleaved bytes
				if(i_color_depth==32){
					return new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
												new int[]{8,8,8,8},bo_alpha,bo_premultiplied,
												bo_alpha?Transparency.TRANSLUCENT:Transparency.OPAQUE,
												java.awt.image.DataBuffer.TYPE_BYTE);
				}else{
					throw new Error("not supported");
				}
			default:
				throw new IllegalArgumentException("unsupported buffer type "+buffer_type);
		}

		// The masks are widened as unsigned longs so a mask using bit 31 does not turn the union
		// negative. Example: masks 0xff00, 0xff0000, 0xff000000 give 0xffffff00, which exceeds
		// 0xffffff, so a 24-bit depth is raised to 32.
		final long l_mask=(ds_src_cml.get_red_mask()&0xffffffffL)|
						(ds_src_cml.get_green_mask()&0xffffffffL)|
						(ds_src_cml.get_blue_mask()&0xffffffffL);

		//workaround for 24 Bit
		if(i_color_depth==24&&l_mask>(1<<i_color_depth)-1){
			i_color_depth=32;
		}

		// The alpha mask is passed only for depths above 24.
		return c_tools.get_tools().create_direct_color_model(i_color_depth,
																	ds_src_cml.get_red_mask(),
																	ds_src_cml.get_green_mask(),
																	ds_src_cml.get_blue_mask(),
																	i_color_depth>24?ds_src_cml.get_alpha_mask():0,
																	bo_premultiplied,transfer_type);
	}
}

/**
 * Maps a ColorModel to the buffer type codes used by create_buffer. A direct model maps to 0 up to
 * 8 bits, 1 up to 16 bits and 3 otherwise. An indexed model always maps to 0, and a component
 * model maps to 2 for 24 bits and 5 for 32 bits. Anything else throws.
 */
public static int get_buffer_type(final ColorModel ccm_color_model){

	if(ccm_color_model instanceof DirectColorModel){
		final int pixel_size=ccm_color_model.getPixelSize();
		return pixel_size<=8?0:(pixel_size<=16?1:3);
	}else
	if(ccm_color_model instanceof IndexColorModel){
		return 0;
	}else
	if(ccm_color_model instanceof ComponentColorModel){
		if(ccm_color_model.getPixelSize()==24){
			return 2;
		}else
		if(ccm_color_model.getPixelSize()==32){
			return 5;
		}
	}
	throw new IllegalArgumentException("unsupported color model "+ccm_color_model+" pixelsize="+ccm_color_model.getPixelSize());
}

/** returns o_buf if it can hold i_len pixels of the buffer type, otherwise a new buffer */
public static Object create_buffer(final int buffer_type,final int i_len,final Object o_buf){
	// i_len counts pixels. Types 2 and 5 need 3 and 4 bytes per pixel, e.g. 100 pixels of type 5
	// take 400 bytes. A replacement buffer does not copy the old contents.
	switch(buffer_type){
		case 0:
			return (o_buf instanceof byte[]&&i_len<=((byte[])o_buf).length)?o_buf:(Object)(new byte[i_len]);
		case 1:
			return (o_buf instanceof short[]&&i_len<=((short[])o_buf).length)?o_buf:(Object)(new short[i_len]);

		case 2:
			return (o_buf instanceof byte[]&&i_len*3<=((byte[])o_buf).length)?o_buf:(Object)(new byte[i_len*3]);

		case 3:
			return (o_buf instanceof int[]&&i_len<=((int[])o_buf).length)?o_buf:(Object)(new int[i_len]);

		case 5:
			return (o_buf instanceof byte[]&&i_len*4<=((byte[])o_buf).length)?o_buf:(Object)(new byte[i_len*4]);

		default:
			throw new IllegalArgumentException("unsupported buffer type "+buffer_type);
	}
}

/** creates an image from the found colormodel, the buffer and the height and width. 
	The image contains the whole buffer and the premultiplication of the alphachannel is set to the same of the colormodel */
public static BufferedImage create_buffered_image(final ColorModel ccm_color_model,final Object o_buffer,final int i_width,final int i_height){
	// An i_len of -1 makes the data buffer span the whole array.
	return create_buffered_image(ccm_color_model,o_buffer,0,-1,i_width,i_height,ccm_color_model.isAlphaPremultiplied());
}

/** creates an image from the found colormodel, the buffer and the height and width. 
	The image contains the whole buffer and the premultiplication of the alphachannel can 
	be set through the bo_premultiplied flag */
public static BufferedImage create_buffered_image(final ColorModel ccm_color_model,final Object o_buffer,final int i_width,final int i_height,final boolean bo_premultiplied){
	return create_buffered_image(ccm_color_model,o_buffer,0,-1,i_width,i_height,bo_premultiplied);
}

/** creates an image from the found colormodel, the buffer and the height and width. 
	The image contains only the part of the buffer from index i_start to the end/i_len 
	and the premultiplication of the alphachannel can be set through the bo_premultiplied flag */
public static BufferedImage create_buffered_image(final ColorModel ccm_color_model,final Object o_buffer,final int i_start,final int i_len,final int i_width,final int i_height,final boolean bo_premultiplied){
	// The scanline length defaults to the width, i.e. rows without gaps.
	return create_buffered_image(ccm_color_model,o_buffer,i_start,i_len,i_width,i_height,i_width,bo_premultiplied);
}

/** creates an image from the found colormodel, the buffer and the height and width. 
	The image contains only the part of the buffer from index i_start to the end/i_len 
	and the premultiplication of the alphachannel can be set through the bo_premultiplied flag */
public static BufferedImage create_buffered_image(final ColorModel ccm_color_model,final Object o_buffer,final int i_start,final int i_len,final int i_width,final int i_height,final int i_scanline_len,final boolean bo_premultiplied){

	final WritableRaster raster;

	ColorModel cm;

	if(ccm_color_model instanceof DirectColorModel){
		final DirectColorModel ccm_dcm=(DirectColorModel)ccm_color_model;

		cm=ccm_dcm;

		// Mask order red, green, blue, alpha gives the band order of the packed raster.
		final int[] i_mask_array=new int[ccm_dcm.hasAlpha()?4:3];
		if(ccm_dcm.hasAlpha()) i_mask_array[3]=ccm_dcm.getAlphaMask();
		i_mask_array[0]=ccm_dcm.getRedMask();
		i_mask_array[1]=ccm_dcm.getGreenMask();
		i_mask_array[2]=ccm_dcm.getBlueMask();
		if(ccm_dcm.getPixelSize()>16){
			if(o_buffer instanceof int[]){
				final int[] i_int_buf=(int[])o_buffer;
				raster=Raster.createPackedRaster(new DataBufferInt(i_int_buf,i_len<0?i_int_buf.length:i_len,i_start),i_width,i_height,i_scanline_len,i_mask_array,null);
			}else
			if(o_buffer instanceof byte[]){//true color
				final byte[] i_byte_buf=(byte[])o_buffer;

				// A byte[] with a deep direct model is read as 3 bytes per pixel. The given model
				// is replaced by an opaque 8-8-8 model, so its alpha is dropped.
				cm=new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),new int[]{8,8,8},false,false,Transparency.OPAQUE,java.awt.image.DataBuffer.TYPE_BYTE);

				// Band offsets {2,1,0} put red at byte 2, so each pixel is stored as blue, green,
				// red. The row stride is given in bytes, hence the factor 3.
				raster=Raster.createInterleavedRaster(new DataBufferByte(i_byte_buf,i_len<0?i_byte_buf.length:i_len,i_start),i_width,i_height,i_scanline_len*3,3,new int[]{2,1,0},null);
			}else{
				return null;
			}
		}else if(ccm_dcm.getPixelSize()>8){//short
			if(o_buffer instanceof short[]){
				final short[] i_short_buf=(short[])o_buffer;
				raster=Raster.createPackedRaster(new DataBufferUShort(i_short_buf,i_len<0?i_short_buf.length:i_len,i_start),i_width,i_height,i_scanline_len,i_mask_array,null);
			}else{
				return null;
			}
		}else{//byte
			if(o_buffer instanceof byte[]){
				final byte[] i_byte_buf=(byte[])o_buffer;
				raster=Raster.createPackedRaster(new DataBufferByte(i_byte_buf,i_len<0?i_byte_buf.length:i_len,i_start),i_width,i_height,i_scanline_len,i_mask_array,null);
			}else{
				return null;
			}
		}
	}else
	if(ccm_color_model instanceof IndexColorModel){
		final IndexColorModel ccm_icm=(IndexColorModel)ccm_color_model;

		cm=ccm_icm;

		if(o_buffer instanceof byte[]){
			final byte[] i_byte_buf=(byte[])o_buffer;
			// One byte per pixel, holding the palette index.
			raster=Raster.createInterleavedRaster(new DataBufferByte(i_byte_buf,i_len<0?i_byte_buf.length:i_len,i_start),i_width,i_height,i_scanline_len,1,new int[]{0},null);
		}else{
			return null;
		}
	}else
	if(ccm_color_model instanceof ComponentColorModel){
		cm=ccm_color_model;

		if(o_buffer instanceof byte[]){
			final byte[] i_byte_buf=(byte[])o_buffer;
			final int[] i_bands=new int[ccm_color_model.getNumComponents()];

			//components are stored in reverse order
			for(int i0=0;i0<i_bands.length;i0++) i_bands[i0]=i_bands.length-i0-1;

			raster=Raster.createInterleavedRaster(new DataBufferByte(i_byte_buf,i_len<0?i_byte_buf.length:i_len,i_start),i_width,i_height,i_scanline_len*i_bands.length,i_bands.length,i_bands,null);
		}else{
			return null;
		}
	}else{
		return null;
	}
	return new BufferedImage(cm,raster,bo_premultiplied,null);
}

}
