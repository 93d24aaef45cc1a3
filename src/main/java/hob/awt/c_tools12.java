/*
 * Supplies toolkit services on top of c_tools, mainly building custom cursors from ARGB pixel
 * arrays. create_custom_cursor first tries the image unchanged. If the platform's best cursor size
 * differs, or the hotspot lies outside the image and was rejected, it pads or crops the image
 * through create_padded_cursor. Cropping removes only fully transparent rows and columns, which
 * check_transparency tests. The instance flag bo_no_negative_hotspot carries that rejection to
 * later calls. The colour-model factories wrap java.awt constructors, and several keystroke, print
 * and flavor hooks return false or null without acting.
 */
package hob.awt;

import hob.cuc.c_iotools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class c_tools12 extends c_tools{

/**
 * Set after a cursor whose hotspot lay outside its image threw; from then on such cursors skip the
 * direct attempt and go straight to padding.
 */
private boolean bo_no_negative_hotspot;

/** filter for filedialog
*/
public static class c_simplefilter extends FileFilter{

	/**
	 * Does the actual matching; this class only adapts it to the Swing FileFilter interface.
	 */
	private final c_iotools.c_simplefilter ds_filter;
	private String str_description;

	/** creates a filter from the given extensions and with the given behavior
	*/
	public c_simplefilter(final String[] str_extensions,final int i_kind){
		this.ds_filter=new c_iotools.c_simplefilter(str_extensions,i_kind);
	}

	/** sets the description of the filter, shown in the filedialog
	*/
	public void set_description(final String str_description){
		this.str_description=str_description;
	}

	/** returns whether the file is accepted (see constructor)
	*/
	public boolean accept(final File f_dir){
		// The delegate matches on directory and name separately, so the File is split into its
		// parent and its name.
		return ds_filter.accept(f_dir.getParentFile(),f_dir.getName());
	}

	/** returns the description of this filter
	*/
	public String getDescription(){
		return str_description;
	}
}

///creates a new instance
public c_tools12(){
	this(0);
}

protected c_tools12(int i_bitmap_flags){
	// Fixed base flag bits are OR-ed with the caller's extra bitmap flags before reaching c_tools.
	super(0x2043a9|i_bitmap_flags);
}

/**
 * Returns true when every pixel in the inclusive rectangle left..right, top..bottom of a row-major
 * array w pixels wide is zero under the alpha mask; an empty rectangle (left>right or top>bottom)
 * also returns true.
 */
private static boolean check_transparency(final int[] i_rgb,final int i_w,final int i_h,final int i_alpha_mask,final int i_left,final int i_top,final int i_right,final int i_bottom){
	int i_start=i_w*i_top+i_left;
	final int i_len=i_right-i_left+1;

	for(int i0=i_top;i0<=i_bottom;i0++){
		int i_end=i_start+i_len;
		for(;i_start<i_end;i_start++)
			if((i_rgb[i_start]&i_alpha_mask)!=0) return false;
		// Moves from just past this row's right edge to the left edge of the same columns in the
		// next row.
		i_start+=i_w-i_len;
	}
	return true;
}

private final static boolean is_good_hotspot(final int i_hotspotX,final int i_hotspotY,final int i_width,final int i_height){
	return i_hotspotX>=0&&i_hotspotX<i_width&&
			i_hotspotY>=0&&i_hotspotY<i_height;
}

/**
 * A positive pad adds transparent border on that side, and a negative pad drops that many source
 * pixels (the i_cut_* values). The result is then fitted to the platform's best cursor size. It
 * returns null when the fit would need visible pixels removed or would push the hotspot outside
 * the cursor.
 */
private static Cursor create_padded_cursor(int hotSpotX,int hotSpotY,final int w,final int h,final int i_rgb[],final ColorModel colors,final int i_pad_left,final int i_pad_right,final int i_pad_top,final int i_pad_bottom){
	int i_new_w=i_pad_left+w+i_pad_right;
	int i_new_h=i_pad_top+h+i_pad_bottom;

	final Dimension ds_cursor_dim=Toolkit.getDefaultToolkit().getBestCursorSize(i_new_w,i_new_h);

	int i_cut_left=i_pad_left<0?-i_pad_left:0;
	int i_cut_right=i_pad_right<0?-i_pad_right:0;
	int i_cut_top=i_pad_top<0?-i_pad_top:0;
	int i_cut_bottom=i_pad_bottom<0?-i_pad_bottom:0;

	// Example: w=40, best width 32, columns 35..39 transparent gives 5 columns cut from the right,
	// then 3 more cut from the left if they are transparent, with hotSpotX 10 becoming 7. A wider
	// best size just widens the buffer, leaving extra blank space on the right.
	if(ds_cursor_dim.width<i_new_w){
		final int i_transparent_color=((DirectColorModel)colors).getAlphaMask();
		final int i_bottom=h-i_cut_bottom-1;
		while(i_new_w>ds_cursor_dim.width&&check_transparency(i_rgb,w,h,i_transparent_color,w-i_cut_right-1,i_cut_top,w-i_cut_right-1,i_bottom)){
			i_cut_right++;
			i_new_w--;
		}
		
		if(i_new_w>ds_cursor_dim.width){
			final int i_tmp_cut_left=i_new_w-ds_cursor_dim.width;//cut from left
			hotSpotX-=i_tmp_cut_left;

			if(hotSpotX<0) return null;

			if(!check_transparency(i_rgb,w,h,i_transparent_color,i_cut_left,i_cut_top,i_cut_left+i_tmp_cut_left-1,i_bottom)) return null;
			
			i_cut_left+=i_tmp_cut_left;
			i_new_w=ds_cursor_dim.width;
		}
	}else if(ds_cursor_dim.width>i_new_w) i_new_w=ds_cursor_dim.width;

	// Same fitting for height: transparent bottom rows go first, then rows are cut from the top
	// only if they are transparent and the hotspot stays at 0 or more.
	if(ds_cursor_dim.height<i_new_h){
		final int i_transparent_color=((DirectColorModel)colors).getAlphaMask();
		final int i_right=w-i_cut_right-1;
		while(i_new_h>ds_cursor_dim.height&&check_transparency(i_rgb,w,h,i_transparent_color,i_cut_left,h-i_cut_bottom-1, i_right,h-i_cut_bottom-1)){
			i_cut_bottom++;
			i_new_h--;
		}
		
		if(i_new_h>ds_cursor_dim.height){
			final int i_tmp_cut_top=i_new_h-ds_cursor_dim.height;//cut from top
			hotSpotY-=i_tmp_cut_top;

			if(hotSpotY<0) return null;

			if(!check_transparency(i_rgb,w,h,i_transparent_color,i_cut_left,i_cut_top,i_right,i_cut_top+i_tmp_cut_top-1)) return null;
			
			i_cut_top+=i_tmp_cut_top;
			i_new_h=ds_cursor_dim.height;
		}
	}else if(ds_cursor_dim.height>i_new_h) i_new_h=ds_cursor_dim.height;

	// Trimming shifts the hotspot, so it is checked again against the final size.
	if(!is_good_hotspot(hotSpotX,hotSpotY,i_new_w,i_new_h)) return null;

	// New array elements start at 0, so padding pixels are fully transparent under the
	// DirectColorModel with alpha this path expects.
	final int[] i_new_rgb=new int[i_new_w*i_new_h];
	int i_start_src=i_cut_top*w+i_cut_left;
	// Positive pads shift the copy right and down; negative pads were already turned into source
	// cuts, hence the max with 0.
	int i_start_dst=i_new_w*Math.max(i_pad_top,0)+Math.max(i_pad_left,0);
	int i_len=w-i_cut_left-i_cut_right;
	int i0=h-i_cut_top-i_cut_bottom;
	while(i0>0){
		System.arraycopy(i_rgb,i_start_src,i_new_rgb,i_start_dst,i_len);
		i_start_src+=w;
		i_start_dst+=i_new_w;
		i0--;
	}
	// The scanline length is the new width, matching how rows were copied into i_new_rgb.
	final MemoryImageSource memsource=new MemoryImageSource(i_new_w,i_new_h,colors,i_new_rgb,0,i_new_w);
	final Image image=Toolkit.getDefaultToolkit().createImage(memsource);
	final Cursor cursor=Toolkit.getDefaultToolkit().createCustomCursor(image,new Point(hotSpotX,hotSpotY),"CURSOR");
	image.flush();
	return cursor;
}

public Cursor create_custom_cursor(final int w,final int h,int hotSpotX,int hotSpotY,final int i_rgb[],final ColorModel colors){
	final Dimension ds_cursor_dim=Toolkit.getDefaultToolkit().getBestCursorSize(w,h);
	// The unchanged image is used only when the best size matches exactly; an out-of-image hotspot
	// is allowed here until the flag has been set.
	if(ds_cursor_dim.width==w&&ds_cursor_dim.height==h&&(!bo_no_negative_hotspot||is_good_hotspot(hotSpotX,hotSpotY,w,h))){//compatible cursor size
		Image image=null;
		try{
			final MemoryImageSource memsource=new MemoryImageSource(w,h,colors,i_rgb,0,w);
			image=Toolkit.getDefaultToolkit().createImage(memsource);
			final Cursor cursor=Toolkit.getDefaultToolkit().createCustomCursor(image,new Point(hotSpotX,hotSpotY),"CURSOR");
			image.flush();
			return cursor;
		}catch(IndexOutOfBoundsException e){
			if(image!=null) image.flush();
			if(!is_good_hotspot(hotSpotX,hotSpotY,w,h)&&colors.hasAlpha()){
				//hotspot outside the image is rejected, pad the image from now on
				bo_no_negative_hotspot=true;
			}else{
				return null;
			}
		}
	}

	// The pads make the hotspot land inside the image. Example: w=16, hotSpotX=-3 gives pad_left 3
	// and hotspot 0; hotSpotX=18 gives pad_right 3, width 19, hotspot on the last column.
	final int i_pad_bottom,i_pad_left,i_pad_right,i_pad_top;
	i_pad_left=hotSpotX<0?-hotSpotX:0;
	i_pad_right=hotSpotX>=w?hotSpotX-w+1:0;
	i_pad_top=hotSpotY<0?-hotSpotY:0;
	i_pad_bottom=hotSpotY>=h?hotSpotY-h+1:0;

	if(hotSpotX<0) hotSpotX=0;
	if(hotSpotY<0) hotSpotY=0;

	return create_padded_cursor(hotSpotX,hotSpotY,w,h,i_rgb,colors,i_pad_left,i_pad_right,i_pad_top,i_pad_bottom);
}

/**
 * The flag is ignored; the answer comes only from EventQueue.
 */
public boolean is_dispatch_thread(final boolean bo_force_awt){
	return EventQueue.isDispatchThread();
}

/**
 * The requested count is ignored; the toolkit's maximum is returned as is.
 */
public int get_max_cursor_colors(final int i_req){
	return Toolkit.getDefaultToolkit().getMaximumCursorColors();
}

public DirectColorModel create_direct_color_model(final int i_bits_per_pixel,final int i_red_mask,final int i_green_mask,final int i_blue_mask,final int i_alpha_mask,final boolean bo_color_premultiplied,final int i_transfer_type){
	// The colour space is always sRGB, whatever the masks describe.
	return new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),i_bits_per_pixel,i_red_mask,i_green_mask,i_blue_mask,i_alpha_mask,bo_color_premultiplied,i_transfer_type);
}

public IndexColorModel create_index_color_model(final int bits,final int size,final int[] colormap,final int start,final boolean bo_has_alpha,final int trans,final int i_transfer_type){
	return new IndexColorModel(bits,size,colormap,start,bo_has_alpha,trans,i_transfer_type);
}

public void indexcolormodel_get_rgb(final IndexColorModel ds_cm,final int[] i_crgb){
	ds_cm.getRGBs(i_crgb);
}

public int inputevent_is_altgraph_down(final InputEvent ds_ie_source){
	return ds_ie_source.isAltGraphDown()?1:0;
}

public boolean register_focus_traversal_key(final JComponent ds_component,final int i_keyid,final KeyStroke ds_k){
	return false;
}

public boolean enable_input_methods(final Component ds_comp,final boolean bo_enable){
	ds_comp.enableInputMethods(bo_enable);
	return true;
}

public boolean set_extended_state(final Frame ds_frame,final int i_extended_state){
	// The base class gets the first chance; only NORMAL and ICONIFIED fall back to Frame.setState,
	// and other states return false.
	if(super.set_extended_state(ds_frame,i_extended_state))
		return true;

	switch(i_extended_state){
		case Frame.NORMAL:
		case Frame.ICONIFIED:
			ds_frame.setState(i_extended_state);
			return true;
	}
	return false;
}

public JTabbedPane create_jtabbed_pane(final int i_tab_placement,final int i_tab_layout_policy){
	// The layout policy argument is not applied.
	return new JTabbedPane(i_tab_placement);
}

public boolean put_action(final JComponent ds_component,final Object id,final ActionListener ds_listener,final String name){
	return false;
}

public boolean put_keystroke(final JComponent ds_component,final int i_condition,final KeyStroke ds_stroke,final Object ds_id){
	return false;
}

/**
 * This and the following print-service and flavor-map hooks return null or false without using
 * their arguments.
 */
public Object[] get_available_print_services(){
	return null;
}

public String printservice_get_name(final Object printservice){
	return null;
}

public boolean set_print_service(final PrinterJob ds_pj,final Object ds_psrv) throws PrinterException{
	return false;
}

public Object get_default_print_service(){
	return null;
}

public Object get_print_service(final PrinterJob ds_pj){
	return null;
}

public boolean set_natives_for_flavor(final SystemFlavorMap ds_sfm_map,final DataFlavor ds_df,final String[] str_target_natives){
	return false;
}

public boolean set_flavors_for_native(final SystemFlavorMap ds_sfm_map,final String str_native,final DataFlavor[] ds_df_targets){
	return false;
}

}
