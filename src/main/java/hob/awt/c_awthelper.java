/*
 * Helpers for AWT geometry, borders, layouts, input validation and image filtering. Static sizing
 * functions do several jobs: they center one box in another, widen a box toward a target aspect
 * ratio, and fit sizes, strings and images into bounds. Shared bevel borders are built lazily
 * under the class lock. Three LayoutManager2 classes place children under the container's tree
 * lock; two position their block through c_alignment.calc_aligned, and the grid one hands spare
 * space to weighted rows and columns. Validators read an i_inputfield and tint it yellow when its
 * value fails, and an image filter sits between a producer and one consumer, clipping pixel rows
 * and passing them through a ca_imageop such as the gray conversion.
 */
package hob.awt;

import hob.cuc.c_colormodel;
import hob.cuc.c_datahelper;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class c_awthelper
	{
	/**
	 * Returns the top-left offset that centers dim_child inside dim_target; it is negative on an
	 * axis where the child is larger. Example: target 800x600 and child 200x100 give (300, 250);
	 * odd differences truncate, so a child 201 wide in 800 gets x 299.
	 */
	public static Point calc_centered_location ( Dimension dim_target, Dimension dim_child )
		{
		return new Point(
			(dim_target.width - dim_child.width) / 2,
			(dim_target.height - dim_child.height) / 2);
		}

	/**
	 * Leaves a size whose width/height ratio already lies in [fl_ratio_min, fl_ratio_max]
	 * unchanged, otherwise grows one side toward the landscape or portrait target ratio; every
	 * path returns a new Dimension, never dim_in itself.
	 */
	public static Dimension calc_golden_section (
		Dimension dim_in, float fl_ratio_landscape, float fl_ratio_portrait,
		float fl_ratio_min, float fl_ratio_max )
		{
		int im_width = dim_in.width, im_height = dim_in.height;
		// Dividing by at least 1 keeps a zero height from dividing by zero.
		float fl_ratio = ((float) im_width) / Math.max(im_height, 1);
		if ( fl_ratio >= fl_ratio_min && fl_ratio <= fl_ratio_max )
		    {
		    return( new Dimension(dim_in) );
		    }
		float fl_ratio_target = fl_ratio_landscape;
		// A square input counts as landscape; only a strictly taller box uses the portrait ratio.
		if ( im_height > im_width )
		    {
		    fl_ratio_target = fl_ratio_portrait;
	    	}
		int im_width_target, im_height_target;
		// try newwidth = height x ratio
		im_width_target  = (int) (im_height * fl_ratio_target);
		// Example with target 1.618: a 100x100 box gets width 161 and returns 161x100; a 400x100
		// box also gets 161, which is narrower than 400, so the code falls to the height step
		// below.
		if ( im_width_target >= im_width )
		    {
		    // ok, use this
		    return( new Dimension(im_width_target, im_height) );
	    	}
		// no, try newheight = width / ratio
		im_height_target = (int) (((float) im_width) / fl_ratio_target);
		// Continuing the 400x100 example: 400 / 1.618 gives 247, which is at least 100, so the
		// result is 400x247.
		if ( im_height_target >= im_height )
		    {
		    return( new Dimension(im_width, im_height_target) );
	    	}
		// Reached only when neither single-side change kept the box at least as large; both
		// computed values are used then.
		return( new Dimension(im_width_target, im_height_target) );
		}

	/**
	 * Fits a size into a bound with one uniform factor, the smaller of the two axis factors, so it
	 * enlarges as well as shrinks. Example: 400x200 into 100x100 gives factors 0.25 and 0.5, uses
	 * 0.25 and returns 100x50; results truncate toward zero.
	 */
	public static Dimension scale_size ( int im_width, int im_height, int im_boundx, int im_boundy )
		{
		double fl_scale = ((double) im_boundx) / im_width;
		double fl_scale_y = ((double) im_boundy) / im_height;
		if ( fl_scale > fl_scale_y )
			{
			fl_scale = fl_scale_y;
			}
		return( new Dimension((int) (im_width * fl_scale), (int) (im_height * fl_scale)));
		}

	/**
	 * Cuts str_text so the cut text plus str_trailer fits in im_boundx pixels, where im_width is
	 * the pixel width of the full text. It guesses a length in proportion to the bound, then
	 * measures with dsp_fm and steps one character at a time from that guess.
	 */
	public static String scale_string ( String str_text, String str_trailer,
		FontMetrics dsp_fm, int im_width, int im_boundx, Dimension dim_out )
		{
		String str_result;
		int im_length = str_text.length();
		// Example: 20 characters 200 pixels wide with a 100-pixel bound try 10 characters first.
		// The guess stays within the text only while im_boundx is at most im_width; a larger bound
		// gives substring an index past the end.
		int im_length_try = (im_boundx * im_length) / im_width;
		str_result = str_text.substring(0, im_length_try) + str_trailer;
		im_width = dsp_fm.stringWidth(str_result);
		if ( im_width > im_boundx )
			// too long
			{
			// Shrinking stops at the first length whose width is strictly below the bound; if none
			// is, the loop ends with zero characters, which is the trailer alone.
			for ( int im_count = im_length_try - 1; im_count >= 0; im_count-- )
				{
				str_result = str_text.substring(0, im_count) + str_trailer;
				im_width = dsp_fm.stringWidth(str_result);
				if ( im_width < im_boundx )
					{
					break;
					}
				}
			}
		else if ( im_width < im_boundx )
			// too short
			{
			// Growing keeps the longest prefix whose width stays at or below the bound, so an
			// exact fit is accepted here but not in the shrinking loop.
			for ( int im_count = im_length_try; im_count < im_length; im_count++ )
				{
				String str_result_try = str_text.substring(0, im_count) + str_trailer;
				int im_width_new = dsp_fm.stringWidth(str_result_try);
				if ( im_width_new > im_boundx )
					{
					break;
					}
				str_result = str_result_try;
				im_width = im_width_new;
				}
			}
		// In every branch im_width was measured for the current str_result, so dim_out.width is
		// the pixel width of the returned string.
		dim_out.width = im_width;
		return( str_result );
		}

	/**
	 * Returns dsp_source unchanged when scale_size gives the same size, otherwise a smoothly
	 * scaled instance. The size is read with no observer, so an image still loading reports -1;
	 * wait_for_image_size is the call that blocks until the size is known.
	 */
	public static Image scale_image ( Image dsp_source, int im_boundx, int im_boundy)
		{
		int im_width = dsp_source.getWidth(null);
		int im_height = dsp_source.getHeight(null);
		Dimension dim_scale = scale_size(im_width, im_height, im_boundx, im_boundy);
		if ( dim_scale.width == im_width  &&  dim_scale.height == im_height )
		    {
		    return( dsp_source );
		    }
		return( dsp_source.getScaledInstance(dim_scale.width, dim_scale.height,
			Image.SCALE_SMOOTH) );
		}

	/**
	 * Blocks only when a dimension is still unknown, tracking the image through a MediaTracker
	 * bound to dsp_consumer until loading ends; an interrupt ends the wait early. Returns true
	 * once both dimensions are known, and false if loading failed or the wait was cut short.
	 */
	public static boolean wait_for_image_size ( Image dsp_image, Component dsp_consumer )
		{
		if ( dsp_image.getWidth(null) < 0 || dsp_image.getHeight(null) < 0 )
			{
			// synchronous
			MediaTracker dsp_track = new MediaTracker(dsp_consumer);
			// ID 0 is the only one registered, so waitForAll waits for just this image.
			dsp_track.addImage(dsp_image, 0);
			try
				{
				dsp_track.waitForAll();
				}
			catch (InterruptedException dsp_ok)
				{
				// ignore
				}
			}
		return( dsp_image.getWidth(null) >= 0  &&  dsp_image.getHeight(null) >= 0 );
		}

	/**
	 * Lazily created shared borders; the synchronized static getters build each one at most once.
	 * Borders hold only final fields, so one instance can serve many components.
	 */
	private static ca_border DS_BORDER_DEFAULT;
	private static final ca_border DS_BORDER_BUTTON = null;
	private static ca_border DS_BORDER_BUTTON_PRESSED;
	private static final ca_border DS_BORDER_TOPLEVEL = null;

	public static synchronized ca_border get_default_border ()
		{
		if ( DS_BORDER_DEFAULT == null )
			{
			// raised
			DS_BORDER_DEFAULT = new c_bevel_border(0,
				Color.lightGray, Color.gray);
			}
		return( DS_BORDER_DEFAULT );
		}

	/**
	 * Because DS_BORDER_BUTTON is a final null, this returns the default raised border in every
	 * case.
	 */
	public static synchronized ca_border get_button_border ()
		{
		if ( DS_BORDER_BUTTON != null )
			{
			return( DS_BORDER_BUTTON );
			}
		return( get_default_border() );
		}

	/**
	 * Type 1 selects the lowered bevel drawn in the else branch of c_bevel_border.paint_border.
	 */
	public static synchronized ca_border get_button_pressed_border ()
		{
		if ( DS_BORDER_BUTTON_PRESSED == null )
			{
			// lowered
			DS_BORDER_BUTTON_PRESSED = new c_bevel_border(1,
				Color.lightGray, Color.gray);
			}
		return( DS_BORDER_BUTTON_PRESSED );
		}

	// extensibility
	public static interface i_awt_extensible
		{
		public Object set_extension ( String str_name, Object dsp_value );
		public Object get_extension ( String str_name );
		}

	public static interface i_viewport
		{
		public Point get_scroll_unit_increment ();
		}

	/**
	 * Lays out one tracked component at its preferred size, placed by im_alignment inside the
	 * parent's insets; min, preferred and max sizes are the child's matching size plus the insets,
	 * or just the insets when nothing is tracked.
	 */
	public static class c_center_layout implements LayoutManager2
		// center a single component
		{
		private Component ds_center;
		private final int im_alignment;
		/**
		 * The default 36 leaves 4 in the low three bits and 32 in bits 3 to 5; neither matches a
		 * case in calc_aligned, so both axes fall to the centered default.
		 */
		public c_center_layout ()
			{
			// centered horizontally and vertically
			this(36);
			}
		public c_center_layout ( int im_alignment )
			{
			this.im_alignment = im_alignment;
			}

		/**
		 * Only the most recently added component is tracked; an earlier one stays in the container
		 * but is no longer moved or sized.
		 */
		public void addLayoutComponent ( String str_name, Component dsp_component )
			{
			ds_center = dsp_component;
			}

		public void layoutContainer ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				Dimension dim_parent = dsp_parent.getSize();
				if ( ds_center != null )
					{
					// The preferred size is used even when it exceeds the parent; centered, right
					// or bottom alignment then yields a negative offset.
					Dimension dsp_size = ds_center.getPreferredSize();
					Point ds_point = c_alignment.calc_aligned( im_alignment,
						dsp_parent.getInsets(), dim_parent, dsp_size, null);
					ds_center.setBounds(ds_point.x, ds_point.y, dsp_size.width, dsp_size.height);
					}
				}
			}

		public Dimension minimumLayoutSize ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				Insets ds_insets = dsp_parent.getInsets();
				int im_width = ds_insets.left + ds_insets.right;
				int im_height = ds_insets.top + ds_insets.bottom;
				if ( ds_center != null )
					{
					Dimension dsp_size = ds_center.getMinimumSize();
					im_width += dsp_size.width;
					im_height += dsp_size.height;
					}
				return( new Dimension(im_width, im_height) );
				}
			}

		public Dimension preferredLayoutSize ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				Insets ds_insets = dsp_parent.getInsets();
				int im_width = ds_insets.left + ds_insets.right;
				int im_height = ds_insets.top + ds_insets.bottom;
				if ( ds_center != null )
					{
					Dimension dsp_size = ds_center.getPreferredSize();
					im_width += dsp_size.width;
					im_height += dsp_size.height;
					}
				return( new Dimension(im_width, im_height) );
				}
			}

		public Dimension maximumLayoutSize ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				Insets ds_insets = dsp_parent.getInsets();
				int im_width = ds_insets.left + ds_insets.right;
				int im_height = ds_insets.top + ds_insets.bottom;
				if ( ds_center != null )
					{
					Dimension dsp_size = ds_center.getMaximumSize();
					im_width += dsp_size.width;
					im_height += dsp_size.height;
					}
				return( new Dimension(im_width, im_height) );
				}
			}

		public void removeLayoutComponent ( Component dsp_component )
			{
			// Removing any other component leaves the tracked one in place.
			if ( ds_center == dsp_component )
				{
				ds_center = null;
				}
			}

		public void addLayoutComponent ( Component dsp_component, Object dsp_obj )
			{
			// Constraints are ignored; the component simply becomes the tracked one.
			addLayoutComponent((String) null, dsp_component);
			}

		public float getLayoutAlignmentX ( Container dsp_container )
			{
			return( 0.5F );
			}

		public float getLayoutAlignmentY ( Container dsp_container )
			{
			return( 0.5F );
			}

		public void invalidateLayout ( Container dsp_container )
			{
			/* ignore */
			}
		}

	/**
	 * Places every child of the container in one row, or one column when bo_vertical is set. It
	 * first tries equal cells sized to the largest child, each at least 1.618 times its height
	 * wide; on an axis where that block overflows the parent, each child falls back to its own
	 * preferred extent on that axis.
	 */
	public static class c_button_layout implements LayoutManager2
		// aligns and distributes pseudo button
		{
		private final int im_alignment;
		private final int im_gap;
		private final boolean bo_vertical;
		/**
		 * Same 36 as in c_center_layout, so the block is centered, with no gap and laid out
		 * across.
		 */
		public c_button_layout ()
			{
			// centered horizontally and vertically
			this(36, 0, false);
			}
		public c_button_layout ( int im_alignment, int im_gap, boolean bo_vertical )
			{
			this.im_alignment = im_alignment;
			this.im_gap = im_gap;
			this.bo_vertical = bo_vertical;
			}

		public void layoutContainer ( Container dsp_parent )
			{
			Component dsp_comp;
			int im_count;
			int im_count_sub;
			synchronized ( dsp_parent.getTreeLock() )
				{
				im_count = dsp_parent.getComponentCount();
				// With no children there is nothing to size; returning here also avoids
				// zero-length arrays.
				if ( im_count == 0 )
					{
					return;
					}
				Dimension dim_parent = dsp_parent.getSize();
				Insets ds_insets = dsp_parent.getInsets();
				int im_offx = 0, im_offy = 0;
				int im_gap = this.im_gap;
				int imr_comp_x[] = new int[im_count];
				int imr_comp_y[] = new int[im_count];
				int im_build_x = 0;
				int im_size_x = 0;
				int im_size_y = 0;
				// calculate size of grid
				for ( im_count_sub = 0; im_count_sub < im_count; im_count_sub++ )
					{
					// The first pass records each child's natural width and height, the widest
					// golden-ratio cell in im_build_x, the tallest height in im_offy, and running
					// sums with gaps in im_size_x and im_size_y.
					dsp_comp = dsp_parent.getComponent(im_count_sub);
					Dimension dim_size = dsp_comp.getPreferredSize();
					int im_build_x_1 = dim_size.width;
					if ( im_build_x_1 < 0 )
						{
						im_build_x_1 = 0;
						}
					// take golden ratio for horizontal distribution
					int im_build_x_2 = (int) (dim_size.height * 1.618F);
					// Example: a 60x20 child gives 20 * 1.618 = 32, below 60, so its cell is 60
					// wide; a 20x20 child gets a cell 32 wide.
					if ( im_build_x_2 < im_build_x_1 )
						{
						im_build_x_2 = im_build_x_1;
						}
					im_size_x += im_build_x_1;
					imr_comp_x[im_count_sub] = im_build_x_1;
					if ( im_build_x_2 > im_build_x )
						{
						im_build_x = im_build_x_2;
						}
					int im_build_y = dim_size.height;
					if ( im_build_y < 0 )
						{
						im_build_y = 0;
						}
					im_size_y += im_build_y;
					imr_comp_y[im_count_sub] = im_build_y;
					if ( im_build_y > im_offy )
						{
						im_offy = im_build_y;
						}
					// Gaps are added from the second child on, so n children get n - 1 gaps.
					if ( im_count_sub > 0 )
						// add gap
						{
						im_size_x += im_gap;
						im_size_y += im_gap;
						}
					}
				// The grid is count by 1 across or 1 by count down; the other dimension has no
				// gaps.
				int im_maxx = 1, im_maxy = 1;
				if ( !bo_vertical )
					{
					im_maxx = im_count;
					}
				else
					{
					im_maxy = im_count;
					}
				// Example: three children with a 60-wide cell and a gap of 5 across give 3 * 60 +
				// 2 * 5 = 190.
				int im_grid_x = im_build_x * im_maxx + im_gap * (im_maxx - 1);
				int im_grid_y = im_offy * im_maxy + im_gap * (im_maxy - 1);
				// -1 tells the placement loop that each child takes its own width; the block width
				// becomes the sum of natural widths and gaps.
				if ( im_grid_x + ds_insets.left + ds_insets.right > dim_parent.width )
					{
					im_build_x = -1;
					// gaps are included, no need to (im_maxx - 1) again
					im_grid_x = im_size_x;
					}
				// Same fallback for heights, with -1 stored in im_offy.
				if ( im_grid_y + ds_insets.top + ds_insets.bottom > dim_parent.height )
					{
					im_offy = -1;
					im_grid_y = im_size_y;
					}
				// The aligned point is the top-left of the whole block; children follow on from
				// there.
				Point ds_point = c_alignment.calc_aligned(im_alignment, ds_insets, dim_parent,
					new Dimension(im_grid_x, im_grid_y), null);
				int im_x = ds_point.x, im_y = ds_point.y;
				int im_width, im_height;
				for ( im_count_sub = 0; im_count_sub < im_count; im_count_sub++ )
					{
					dsp_comp = dsp_parent.getComponent(im_count_sub);
					// A negative shared size selects the child's own size recorded in the first
					// pass.
					im_width = im_build_x;
					if ( im_width < 0 )
						{
						im_width = imr_comp_x[im_count_sub];
						}
					im_height = im_offy;
					if ( im_height < 0 )
						{
						im_height = imr_comp_y[im_count_sub];
						}
					dsp_comp.setBounds(im_x, im_y, im_width, im_height);
					// Only the main axis advances; across it every child starts at the same
					// coordinate.
					if ( !bo_vertical )
						{
						im_x += im_width + im_gap;
						}
					else
						{
						im_y += im_height + im_gap;
						}
					}
				return;
				}
			}

		/**
		 * Measures for minimumLayoutSize and preferredLayoutSize: on the main axis it sums child
		 * sizes plus one gap between each pair, across it takes the largest, and then adds the
		 * insets. It does not apply the golden-ratio widening used by layoutContainer.
		 */
		private Dimension calc_layout_size ( Container dsp_parent, boolean bo_preferred )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				Insets ds_insets = dsp_parent.getInsets();
				int im_off_x = ds_insets.left + ds_insets.right;
				int im_off_y = ds_insets.top + ds_insets.bottom;
				int im_size_x = 0;
				int im_size_y = 0;
				int im_count = dsp_parent.getComponentCount();
				int im_width_max = 0, im_height_max = 0;
				int im_gap = this.im_gap;
				for ( int im_count_sub = 0; im_count_sub < im_count; im_count_sub++ )
					{
					Component dsp_comp = dsp_parent.getComponent(im_count_sub);
                   	Dimension dim_size;
					if ( bo_preferred )
						{
						dim_size = dsp_comp.getPreferredSize();
						}
					else
						{
						dim_size = dsp_comp.getMinimumSize();
						}
					int im_width = dim_size.width;
					// A non-positive size adds nothing, but the child still adds a gap.
					if ( im_width > 0 )
						{
						im_size_x += im_width;
						if ( im_width_max < im_width )
							{
							im_width_max = im_width;
                    		}
                    	}
					int im_height = dim_size.height;
					if ( im_height > 0 )
						{
						im_size_y += im_height;
						if ( im_height_max < im_height )
							{
							im_height_max = im_height;
	                    	}
	                   	}
					if ( im_count_sub > 0 )
						{
						im_size_x += im_gap;
		                im_size_y += im_gap;
		                }
                   	}
				// Example across: children 50x20 and 70x30 with gap 4 and no insets give 50 + 70 +
				// 4 = 124 wide and 30 high.
				if ( !bo_vertical )
					{
					im_size_x += im_off_x;
					im_size_y = im_height_max + im_off_y;
			        }
				else
					{
					im_size_x = im_width_max + im_off_x;
					im_size_y += im_off_y;
                	}
				return( new Dimension(im_size_x, im_size_y) );
               	}
            }

		public Dimension minimumLayoutSize ( Container dsp_parent )
			{
			return( calc_layout_size(dsp_parent, false) );
			}

		public Dimension preferredLayoutSize ( Container dsp_parent )
			{
			return( calc_layout_size(dsp_parent, true) );
			}

		/**
		 * No upper limit.
		 */
		public Dimension maximumLayoutSize ( Container dsp_parent )
			{
			return( new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE) );
			}

		/**
		 * Children are read from the container on each call, so nothing needs to be registered or
		 * removed here.
		 */
		public void removeLayoutComponent ( Component dsp_component ) { }

		public void addLayoutComponent ( String s, Component dsp_component ) { }

		public void addLayoutComponent ( Component dsp_component, Object dsp_obj ) { }

		public float getLayoutAlignmentX ( Container dsp_container )
			{
			return( 0.5F );
			}

		public float getLayoutAlignmentY ( Container dsp_container )
			{
			return( 0.5F );
			}

		public void invalidateLayout ( Container dsp_container )
			{
			/* ignore */
			}
   		}

	/**
	 * Places components in a fixed table of columns and rows, one component per cell, chosen by
	 * c_constraints. Each column and row is a c_bank holding the gaps around it and a resize
	 * weight; measuring fills each bank with the largest min, preferred and max size of its
	 * counted components. layoutContainer starts from the preferred sizes and hands the difference
	 * to the parent size to the weighted banks. It then sizes and aligns each component inside its
	 * cell by its flags.
	 */
	public static class c_grid_layout implements LayoutManager2
		// grid layout with resizable rows and columns
		{
		// constraints structure
		public static class c_constraints
			{
			/**
			 * Read when the component is added: im_col and im_row pick the cell and im_flags is
			 * copied into the cell record, so one instance can be advanced with next_row and
			 * next_col and reused for the next add.
			 */
			public int im_col;
			public int im_row;
			public int im_flags;
			public c_constraints ( int im_col, int im_row, int im_flags )
				{
				init(im_col, im_row, im_flags);
				}

			public void init ( int im_col, int im_row, int im_flags )
				{
				this.im_col = im_col;
				this.im_row = im_row;
				this.im_flags = im_flags;
				}

			/**
			 * Moves to column 0 of the next row and keeps the current flags.
			 */
			public void next_row ()
				{
				im_row++;
				im_col = 0;
				}

			public void next_row ( int im_flags )
				{
				im_row++;
				im_col = 0;
				this.im_flags = im_flags;
				}

			public void next_col ()
				{
				im_col++;
				}

			public void next_col ( int im_flags )
				{
				im_col++;
				this.im_flags = im_flags;
				}
			}

		// one bank; bank is row or col
		public static class c_bank
			{
			/**
			 * Weight for sharing spare space; copy_bank rescales it, and 0 means the bank keeps
			 * its measured size.
			 */
			float fl_resize;
			/**
			 * Pixels reserved before (im_gap0) and after (im_gap1) the bank's content.
			 */
			int im_gap0;
			int im_gap1;

			/**
			 * Measured largest min, preferred and max sizes; boc_active says whether any counted
			 * component sits in the bank.
			 */
			int im_info_min;
			int im_info_pref;
			int im_info_max;
			boolean boc_active;

			public c_bank ( float fl_resize, int im_gap0, int im_gap1 )
				{
				this.fl_resize = fl_resize;
				this.im_gap0 = im_gap0;
				this.im_gap1 = im_gap1;
				}

			/**
			 * Copies only the configuration; the measured fields start at zero.
			 */
			c_bank ( c_bank dsa )
				{
				fl_resize = dsa.fl_resize;
				im_gap0 = dsa.im_gap0;
				im_gap1 = dsa.im_gap1;
				}

			void reset_info ()
				{
				this.im_info_min = 0;
				this.im_info_pref = 0;
				this.im_info_max = 0;
				this.boc_active = false;
				}

			int get_info ( int im_info )
				// 1 = minimal, 2 = preferred, 4 = maximal
				{
				// An inactive bank reports 0, so an empty or fully hidden row or column takes no
				// space, gaps included; unknown codes also give 0. Example: gaps 2 and 3 with
				// preferred 40 give 45 for code 2.
				if ( !boc_active )
					{
					return( 0 );
					}
				switch ( im_info )
					{
					case 1:
						return( im_gap0 + im_info_min + im_gap1 );
					case 2:
						return( im_gap0 + im_info_pref + im_gap1 );
					case 4:
						return( im_gap0 + im_info_max + im_gap1 );
					}
				return( 0 );
				}

			/**
			 * Returns the bank's preferred content size plus its share of im_info, the spare
			 * space, which is negative when the parent is smaller than preferred. The share is
			 * this bank's preferred size with gaps divided by im_info_vec, the total over weighted
			 * banks, times the weight and capped at 1. The result never exceeds the measured max.
			 */
			int get_size ( int im_info, int im_info_vec )
				{
				if ( !boc_active )
					{
					return( 0 );
					}
				int im_info_size = this.im_info_pref;
				// without resizable preferred size there is nothing to share
				if ( fl_resize != 0 && im_info_vec != 0 )
					{
					// relative amount
					float fl_factor = ((float) get_info(2))
						/ im_info_vec * fl_resize;
					// Example: 100 spare pixels, im_info_vec 200, this bank 50 with gaps and
					// weight 1 give factor 0.25 and add 25.
					if ( fl_factor > 1 )
						{
						fl_factor = 1;
						}
					im_info_size += (int) (im_info * fl_factor);
					}
				// This cap applies even with no spare space, so a bank whose max is below its
				// preferred size gets the max.
				if ( im_info_size > im_info_max )
					{
					im_info_size = im_info_max;
					}
				return( im_info_size );
				}
			}

		// object on table
		static class c_internal
			{
			/**
			 * One cell: the component, its flags and its last fetched sizes.
			 */
			Component ds_comp;
			int im_flags;
			/**
			 * 1 stretches the component to fill its cell on that axis; 0 sizes it from its
			 * minimum, because layoutContainer multiplies the cell size by this and then raises
			 * the result to the minimum.
			 */
			float fl_resize_h;
			float fl_resize_v;
			// component parameters
			Dimension ds_dimmin;
			Dimension ds_dimpref;
			Dimension ds_dimmax;
			boolean boc_visible;

			c_internal ( Component ds_comp, c_constraints ds_constraints )
				{
				this.ds_comp = ds_comp;
				// Flags also carry alignment (1 left, 4 right, 8 top, 0x20 bottom, otherwise
				// centered) and 0x100, which leaves the cell out of measuring while the component
				// is hidden.
				im_flags = ds_constraints.im_flags;
				// resize horizontally with cell
				if ( (im_flags & 0x40) != 0 )
					{
					fl_resize_h = 1.0F;
					}
				// resize vertically with cell
				if ( (im_flags & 0x80) != 0 )
					{
					fl_resize_v = 1.0F;
					}
				}

			/**
			 * Bits 1, 2 and 4 fetch min, preferred and max sizes; visibility is read on every
			 * call. Sizes not requested keep their previous values and are null until first
			 * fetched.
			 */
			void m_update ( int im_flags )
				// update all requested component parameters
				{
				boc_visible = ds_comp.isVisible();
				if ( (im_flags & 1) != 0 )
					{
					ds_dimmin = ds_comp.getMinimumSize();
					}
				if ( (im_flags & 2) != 0 )
					{
					ds_dimpref = ds_comp.getPreferredSize();
					}
				if ( (im_flags & 4) != 0 )
					{
					ds_dimmax = ds_comp.getMaximumSize();
					}
				}
			}

		// fields
		private final c_internal dsr_internals[];
		/**
		 * Copies made by copy_bank, so later changes to the caller's banks do not reach this
		 * layout.
		 */
		private final c_bank dsr_cols[];
		private final c_bank dsr_rows[];
		/**
		 * Dimensions of the table; dsr_internals is row-major with index row * im_cols + col.
		 */
		private final int im_cols;
		private final int im_rows;
		/**
		 * When false, maximumLayoutSize reports an unbounded size without measuring.
		 */
		private final boolean bo_calculate_max;

		// constructors
		public c_grid_layout ( c_bank dsr_cols[], c_bank dsr_rows[] )
			{
			this(dsr_cols, dsr_rows, false);
			}

		public c_grid_layout ( c_bank dsr_cols[], c_bank dsr_rows[], boolean bo_calculate_max )
			{
			// The table size is fixed here; constraints outside it are dropped when components are
			// added.
			this.im_cols = dsr_cols.length;
			this.im_rows = dsr_rows.length;
			this.dsr_cols = copy_bank(dsr_cols);
			this.dsr_rows = copy_bank(dsr_rows);
			this.dsr_internals = new c_internal[this.im_cols * this.im_rows];
			this.bo_calculate_max = bo_calculate_max;
			}

		/**
		 * Copies banks and scales weights so they add up to the number of banks with a non-zero
		 * weight. Example: weights 1, 3 and 0 sum to 4 with two weighted banks, so the factor is
		 * 0.5 and they become 0.5, 1.5 and 0.
		 */
		private static c_bank[] copy_bank ( c_bank dsr_old[] )
			{
			int im_count = dsr_old.length;
			c_bank dsr_new[] = new c_bank[im_count];
			int im_sum = 0;
			float fl_sum = 0;
			for ( int im_count_sub = 0; im_count_sub < im_count; im_count_sub++ )
				{
				dsr_new[im_count_sub] = new c_bank(dsr_old[im_count_sub]);
				if ( dsr_new[im_count_sub].fl_resize != 0 )
					{
					im_sum++;
					}
				fl_sum += dsr_new[im_count_sub].fl_resize;
				}
			// scale factors so they sum up to the number of resizable banks
			float fl_factor = 1.0F / fl_sum * im_sum;
			for ( int im_count_sub = 0; im_count_sub < im_count; im_count_sub++ )
				{
				dsr_new[im_count_sub].fl_resize *= fl_factor;
				}
			return( dsr_new );
			}

		// layout manager methods
		public void addLayoutComponent ( String ds_label, Component ds_comp ) { }

		/**
		 * Frees only the first cell found holding the component.
		 */
		public void removeLayoutComponent ( Component dsp_component )
			{
			for ( int im_index = 0; im_index < dsr_internals.length; im_index++ )
				{
				if ( dsr_internals[im_index] != null
					&& dsr_internals[im_index].ds_comp == dsp_component )
					{
					dsr_internals[im_index] = null;
					break;
					}
				}
			}

		/**
		 * Silently ignores constraints of another type and positions outside the table. A
		 * component added to an occupied cell replaces the record there, and the earlier component
		 * is then no longer laid out.
		 */
		public void addLayoutComponent ( Component ds_comp, Object ds_constraints )
			{
			if ( ds_constraints instanceof c_constraints == false )
				{
				return;
				}
			c_constraints ds_constraints_sub = (c_constraints) ds_constraints;
			// check
			int im_col = ds_constraints_sub.im_col;
			int im_row = ds_constraints_sub.im_row;
			if ( im_col < 0 || im_col >= im_cols || im_row < 0 || im_row >= im_rows )
				{
				return;
				}
			dsr_internals[im_row * im_cols + im_col] =
				new c_internal(ds_comp, ds_constraints_sub);
			}

		public float getLayoutAlignmentX ( Container dsp_container )
			{
			return( 0.5F );
			}

		public float getLayoutAlignmentY ( Container dsp_container )
			{
			return( 0.5F );
			}

		public void invalidateLayout ( Container dsp_container )
			{
			/* ignore */
			}

		// accessing table
		private c_internal m_get_internal ( int im_row, int im_col )
			{
			// No range check; callers pass indexes within im_rows and im_cols.
			return( dsr_internals[im_row * im_cols + im_col] );
			}

		// laying out
		private void calc_layout_size ( Container dsp_parent, int im_what )
			{
			// Measures each bank for the sizes selected by im_what. A row bank is reset when its
			// row starts, and each column bank while row 0 is scanned, so every bank starts from
			// zero on each call.
			c_bank dsr_rows[] = this.dsr_rows;
			c_bank dsr_cols[] = this.dsr_cols;
			for ( int im_row = 0; im_row < im_rows; im_row++ )
				{
				c_bank ds_bank_row = dsr_rows[im_row];
				ds_bank_row.reset_info();
				for ( int im_col = 0; im_col < im_cols; im_col++ )
					{
					c_bank ds_bank_col = dsr_cols[im_col];
					// The reset comes before this column's cell in row 0 is read, so that cell's
					// value is not lost.
					if ( im_row == 0 )
						// first row
						{
						ds_bank_col.reset_info();
						}
					c_internal ds_comp = m_get_internal(im_row, im_col);
					// Empty cells leave their banks inactive unless another cell activates them.
					if ( ds_comp == null )
						// not present
						{
						continue;
						}
					// update
					ds_comp.m_update(im_what);
					// Hidden components with flag 0x100 are skipped before activation, so a row or
					// column holding only such components collapses.
					if ( (ds_comp.im_flags & 0x100) != 0  &&
						!ds_comp.boc_visible )
						// counted only when visible
						{
						continue;
						}
					ds_bank_row.boc_active = true;
					ds_bank_col.boc_active = true;
					if ( (im_what & 1) != 0 )
						{
						Dimension dim_min_sub = ds_comp.ds_dimmin;
						if ( dim_min_sub.width > ds_bank_col.im_info_min )
							{
							ds_bank_col.im_info_min = dim_min_sub.width;
							}
						if ( dim_min_sub.height > ds_bank_row.im_info_min )
							{
							ds_bank_row.im_info_min = dim_min_sub.height;
							}
						}
					if ( (im_what & 2) != 0 )
						{
						Dimension dim_pref_sub = ds_comp.ds_dimpref;
						if ( dim_pref_sub.width > ds_bank_col.im_info_pref )
							{
							ds_bank_col.im_info_pref = dim_pref_sub.width;
							}
						if ( dim_pref_sub.height > ds_bank_row.im_info_pref )
							{
							ds_bank_row.im_info_pref = dim_pref_sub.height;
							}
						}
					if ( (im_what & 4) != 0 )
						{
						Dimension dim_max_sub = ds_comp.ds_dimmax;
						if ( dim_max_sub.width > ds_bank_col.im_info_max )
							{
							// Capping at Short.MAX_VALUE keeps sums in calc_layout within int; a
							// max of Integer.MAX_VALUE, as this file's other layouts report, would
							// overflow when added across banks.
							ds_bank_col.im_info_max = Math.min(dim_max_sub.width, Short.MAX_VALUE);
							}
						if ( dim_max_sub.height > ds_bank_row.im_info_max )
							{
							ds_bank_row.im_info_max = Math.min(dim_max_sub.height, Short.MAX_VALUE);
							}
						}
					}
				}
			}

		/**
		 * Adds get_info of every column and row to the insets for size kind im_what. When
		 * dim_total_resize is given it also receives the totals over weighted banks, the
		 * denominators get_size divides by.
		 */
		private Dimension calc_layout ( Container dsp_parent, Insets ds_insets,
			int im_what, Dimension dim_total_resize )
			{
			int im_layout_x = ds_insets.left + ds_insets.right;
			int im_layout_y = ds_insets.top + ds_insets.bottom;
			int im_layout_resize_h = 0, im_layout_resize_v = 0;
			for ( int im_col = 0; im_col < im_cols; im_col++ )
				{
				c_bank dsa_column = dsr_cols[im_col];
				int im_w = dsa_column.get_info(im_what);
				im_layout_x += im_w;
				if ( dsa_column.fl_resize != 0 )
					{
					im_layout_resize_h += im_w;
					}
				}
			for ( int im_row = 0; im_row < im_rows; im_row++ )
				{
				c_bank dsa_row = dsr_rows[im_row];
				int im_h = dsa_row.get_info(im_what);
				im_layout_y += im_h;
				if ( dsa_row.fl_resize != 0 )
					{
					im_layout_resize_v += im_h;
					}
				}
			// Example: columns of 50 and 70 with only the second weighted give width 120 plus
			// insets and a resize width of 70.
			if ( dim_total_resize != null )
				{
				dim_total_resize.width = im_layout_resize_h;
				dim_total_resize.height = im_layout_resize_v;
				}
			return( new Dimension(im_layout_x, im_layout_y) );
			}

		public Dimension minimumLayoutSize ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				// Each public size query measures only the kind it needs before summing.
				calc_layout_size(dsp_parent, 1);
				return( calc_layout(dsp_parent, dsp_parent.getInsets(),
					1, null) );
				}
			}

		public Dimension preferredLayoutSize ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				calc_layout_size(dsp_parent, 2);
				return( calc_layout(dsp_parent, dsp_parent.getInsets(),
					2, null) );
				}
			}

		public Dimension maximumLayoutSize ( Container dsp_parent )
			{
			// Unless enabled, the maximum is unbounded and no measuring is done.
			if ( !bo_calculate_max )
				{
				return( new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE) );
				}
			synchronized ( dsp_parent.getTreeLock() )
				{
				calc_layout_size(dsp_parent, 4);
				return( calc_layout(dsp_parent, dsp_parent.getInsets(),
					4, null) );
				}
			}

		/**
		 * Measures all three size kinds, takes the preferred and max totals, and treats the parent
		 * size minus the preferred total as spare space for the weighted banks; a negative value
		 * shrinks them.
		 */
		public void layoutContainer ( Container dsp_parent )
			{
			synchronized ( dsp_parent.getTreeLock() )
				{
				Dimension dim_parent = dsp_parent.getSize();
				Insets ds_insets = dsp_parent.getInsets();
				Dimension dim_total_resize = new Dimension();
				// minimal, preferred and maximal
				calc_layout_size(dsp_parent, 1 | 2 | 4);
				Dimension dim_pref = calc_layout(dsp_parent, ds_insets,
					2, dim_total_resize);
				// dim_max is the whole table's maximum; it caps each component before the cap to
				// its own cell.
				Dimension dim_max = calc_layout(dsp_parent, ds_insets,
					4, null);
				// resize plenty
				int im_parent_x = dim_pref.width;
				int im_parent_y = dim_pref.height;
				int im_plenty_x = dim_parent.width - im_parent_x;
				int im_plenty_y = dim_parent.height - im_parent_y;
				// resize vector
				int im_vec_x = dim_total_resize.width;
				int im_vec_y = dim_total_resize.height;

				// ok, now start at left top
				int im_x, im_y = ds_insets.top;
				// Walks rows top to bottom and columns left to right from the inset origin.
				for ( int im_row = 0; im_row < im_rows; im_row++ )
					{
					c_bank dsa_row = dsr_rows[im_row];
					// Inactive rows are skipped together with their gaps, matching get_info's 0.
					if ( !dsa_row.boc_active )
						{
						continue;
						}
					im_x = ds_insets.left;
					// dimensions can change now
					int im_cell_size_y = dsa_row.get_size(im_plenty_y, im_vec_y);
					im_y += dsa_row.im_gap0;
					for ( int im_col = 0; im_col < im_cols; im_col++ )
						{
						c_bank dsa_column = dsr_cols[im_col];
						if ( !dsa_column.boc_active )
							{
							continue;
							}
						// Depends only on the column, so every row gets the same column widths.
						int im_cell_size_x = dsa_column.get_size(im_plenty_x, im_vec_x);
						c_internal dsa_internal = m_get_internal(im_row, im_col);
						im_x += dsa_column.im_gap0;
						if ( dsa_internal != null )
							{
							Component dsp_comp = dsa_internal.ds_comp;
							Dimension dim_min = dsa_internal.ds_dimmin;
							// Width is worked out in this order: stretch by fl_resize_h, raise to
							// the component minimum, cap to the table max, and last cap to the
							// cell, so a cell smaller than the minimum wins. Example: a cell 80
							// wide with flag 0x40 gives 80; without the flag, 0 is raised to a
							// minimum of 30.
							int im_cell_final_x = (int)
								(im_cell_size_x * dsa_internal.fl_resize_h);
							if ( im_cell_final_x < dim_min.width )
								{
								im_cell_final_x = dim_min.width;
								}
							if ( im_cell_final_x > dim_max.width )
								{
								im_cell_final_x = dim_max.width;
								}
							if ( im_cell_final_x > im_cell_size_x )
								{
								im_cell_final_x = im_cell_size_x;
								}
							int im_cell_final_y = (int)
								(im_cell_size_y * dsa_internal.fl_resize_v);
							if ( im_cell_final_y < dim_min.height )
								{
								im_cell_final_y = dim_min.height;
								}
							if ( im_cell_final_y > dim_max.height )
								{
								im_cell_final_y = dim_max.height;
								}
							if ( im_cell_final_y > im_cell_size_y )
								{
								im_cell_final_y = im_cell_size_y;
								}
							// relocate
							int im_flags = dsa_internal.im_flags;
							int im_off_x, im_off_y;
							// Example: cell 80 and width 30 give 0 for left, 50 for right and 25
							// centered.
							if ( (im_flags & 1) != 0 )
								// left
								{
								im_off_x = 0;
								}
							else if ( (im_flags & 4) != 0 )
								// right
								{
								im_off_x = im_cell_size_x - im_cell_final_x;
								}
							else
								// centered
								{
								im_off_x = (im_cell_size_x - im_cell_final_x) >> 1;
								}
							if ( (im_flags & 8) != 0 )
								// top
								{
								im_off_y = 0;
								}
							else if ( (im_flags & 0x20) != 0 )
								// bottom
								{
								im_off_y = im_cell_size_y - im_cell_final_y;
								}
							else
								{
								im_off_y = (im_cell_size_y - im_cell_final_y) >> 1;
								}
							dsp_comp.setBounds(
								im_x + im_off_x,
								im_y + im_off_y,
								im_cell_final_x,
								im_cell_final_y);
							}
						// Active columns advance even when this cell is empty, keeping columns
						// aligned across rows.
						im_x += im_cell_size_x + dsa_column.im_gap1;
						}
					im_y += im_cell_size_y + dsa_row.im_gap1;
					}
				}
			}
		}

	/**
	 * Frame whose position, size, bounds and shown state come from the applet, so code that needs
	 * a Frame can measure this one as if it were the applet. addNotify and removeNotify do
	 * nothing, so no peer is created through them.
	 */
	public static final class c_applet_root extends Frame
		// simulate a window for _drawing_ on that is owned by applet
		{
		private final Applet ds_root;

		public c_applet_root (String str_title, Applet dsp_root)
			{
			super( str_title );
			this.ds_root = dsp_root;
			}

		public void addNotify () { }

		public void removeNotify () { }

		public boolean isDisplayable () { return( ds_root.isDisplayable() ); }

		public boolean isShowing () { return( ds_root.isShowing() ); }

		public Point getLocation () { return( ds_root.getLocation() ); }

		public Dimension getSize () { return( ds_root.getSize() ); }

		public Rectangle getBounds () { return( ds_root.getBounds() ); }

		public Point getLocationOnScreen ()
			{
			return( ds_root.getLocationOnScreen() );
			}
		}

	public static class c_alignment
		// position an inner size within an outer size
		{
		/**
		 * Returns the top-left point for dim_inner inside dim_outer within the insets. Bits 0 to 2
		 * pick horizontal placement (1 left, 2 right, anything else centered) and bits 3 to 5
		 * vertical (8 top, 16 bottom, anything else centered); a combined value such as 3 falls to
		 * centered. ds_point is reused when given.
		 */
		public static Point calc_aligned ( int im_alignment, Insets ds_insets, Dimension dim_outer,
			Dimension dim_inner, Point ds_point )
			{
			if ( ds_point == null )
				{
				ds_point = new Point();
				}
			switch ( im_alignment & 7 )
				{
				case 1:
					// left
					ds_point.x = ds_insets.left;
					break;
				case 2:
					// right
					ds_point.x = dim_outer.width - ds_insets.right - dim_inner.width;
					break;
				default:
					// Example: outer 200 wide, insets 10 and 10, inner 80 give 10 + (200 - 20 -
					// 80) / 2 = 60; right alignment would give 200 - 10 - 80 = 110.
					ds_point.x = ds_insets.left
						+ (dim_outer.width - ds_insets.left - ds_insets.right - dim_inner.width) / 2;
					break;
				}
			switch ( im_alignment & 0x38 )
				{
				case 8:
					// top
					ds_point.y = ds_insets.top;
					break;
				case 16:
					// bottom
					ds_point.y = dim_outer.height - ds_insets.bottom - dim_inner.height;
					break;
				default:
					ds_point.y = ds_insets.top
						+ (dim_outer.height - ds_insets.top - ds_insets.bottom - dim_inner.height) / 2;
					break;
				}
			return( ds_point );
			}
		}

	/**
	 * Border with fixed insets and a paint routine supplied by subclasses.
	 */
	public static abstract class ca_border
		// adjusted border
		{
		private final Insets ds_ins;
		public ca_border ( Insets ds_ins )
			{
			this.ds_ins = ds_ins;
			}

		public abstract void paint_border ( Component dsp_component, Graphics dsp_gfx,
			int im_x, int im_y, int im_fullx, int im_fully );

		/**
		 * A clone, so callers may change the returned insets without affecting the border.
		 */
		public Insets get_border_insets ( Component dsp_component )
			{
			return( (Insets) this.ds_ins.clone() );
			}
		}

	public static class c_bevel_border extends ca_border
		// beveled border
		{
		private final Color ds_col_hl_outer;
		private final Color ds_col_hl_inner;
		private final Color ds_col_sh_inner;
		private final Color ds_col_sh_outer;
		private final int im_flags;

		/**
		 * 0xF0 sets all four edge bits: 0x10 top, 0x20 left, 0x40 bottom, 0x80 right.
		 */
		public c_bevel_border ( int im_type, Color ds_col_hl, Color ds_col_sh )
			{
			this(im_type, ds_col_hl, ds_col_sh, 0xF0);
			}

		public c_bevel_border ( int im_type, Color ds_col_hl, Color ds_col_sh, int im_flags )
			{
			// The outer colors are left null, so paint_border derives them from the inner ones.
			this(im_type, ds_col_hl, null, ds_col_sh, null, im_flags);
			}

		public c_bevel_border ( int im_type, Color ds_col_hl_inner, Color ds_col_hl_outer,
			Color ds_col_sh_inner, Color ds_col_sh_outer, int im_flags)
			{
			// Two lines per edge, so every border reserves 2 pixels on each side.
			super(new Insets(2, 2, 2, 2));
			// 0 = raised, 1 = lowered, 2 = entry
			if ( im_type < 0 || im_type >= 3 )
				{
				throw( new IllegalArgumentException("unknown type " + im_type) );
				}
			this.ds_col_hl_inner = ds_col_hl_inner;
			this.ds_col_hl_outer = ds_col_hl_outer;
			this.ds_col_sh_inner = ds_col_sh_inner;
			this.ds_col_sh_outer = ds_col_sh_outer;
			// The type replaces the low four bits of the flags, so only bits 4 to 15 of the
			// caller's value are kept.
			this.im_flags = (im_flags & 0xFFF0) | im_type;
			}

		/**
		 * Draws at (im_x, im_y) by translating the Graphics, then undoes the translation and
		 * restores the color, leaving the caller's Graphics state as it was.
		 */
		public void paint_border ( Component dsp_component,
			Graphics dsp_gfx, int im_x, int im_y, int im_fullx, int im_fully )
			{
			Color dst_colorsav = dsp_gfx.getColor();
			// standard outer
			dsp_gfx.translate(im_x, im_y);
			// fixup colors
			Color ds_col_hl_inner = this.ds_col_hl_inner;
			// Null colors are derived on each paint from the component background, so the border
			// follows later background changes.
			if ( ds_col_hl_inner == null )
				{
				ds_col_hl_inner = dsp_component.getBackground().brighter();
				}
			Color ds_col_hl_outer = this.ds_col_hl_outer;
			if ( ds_col_hl_outer == null )
				{
				ds_col_hl_outer = ds_col_hl_inner.brighter();
				}
			Color ds_col_sh_inner = this.ds_col_sh_inner;
			if ( ds_col_sh_inner == null )
				{
				ds_col_sh_inner = dsp_component.getBackground().darker();
				}
			Color ds_col_sh_outer = this.ds_col_sh_outer;
			if ( ds_col_sh_outer == null )
				{
				ds_col_sh_outer = ds_col_sh_inner.darker();
				}
			// check marks
			int im_flags = this.im_flags;
			boolean boc_top = (im_flags & 0x10) != 0;
			boolean boc_left = (im_flags & 0x20) != 0;
			boolean boc_bottom = (im_flags & 0x40) != 0;
			boolean boc_right = (im_flags & 0x80) != 0;
			// offsets
			int im_tltop1 = boc_top ? 1 : 0;
			// Each offset is 1 when the adjacent edge is drawn; lines stop short of that edge so
			// each corner pixel belongs to one line only.
			int im_tlleft1 = boc_left ? 1 : 0;
			int im_brright1 = boc_right ? 1 : 0;
			int im_brbot1 = boc_bottom ? 1 : 0;
			int im_tlleft2 = im_tlleft1 << 1;
			int im_brbot2 = im_brbot1 << 1;
			int im_brright2 = im_brright1 << 1;
			// now
			int im_type = im_flags & 0x0F;
			// Entry type 2 skips the inner highlight lines; otherwise it draws like raised.
			if ( im_type == 0 || im_type == 2 )
				{
				// raised or entry
					{
					// outer hl line
					dsp_gfx.setColor(ds_col_hl_outer);
					if ( boc_left )
						{
						// Example: with bottom set, a 20-high border ends this line at 18, leaving
						// row 19 to the bottom shadow.
						dsp_gfx.drawLine(0, 0, 0, im_fully - im_brbot1 - 1);
						}
					if ( boc_top )
						{
						dsp_gfx.drawLine(im_tlleft1, 0, im_fullx - im_brright1 - 1, 0);
						}
					// inner
					dsp_gfx.setColor(ds_col_hl_inner);
					if ( boc_left && im_type != 2 )
						{
						dsp_gfx.drawLine(1, im_tltop1, 1, im_fully - im_brbot2 - 1);
						}
					if ( boc_top && im_type != 2 )
						{
						dsp_gfx.drawLine(im_tlleft2, 1, im_fullx - im_brright2 - 1, 1);
						}
					// shadow outer
					dsp_gfx.setColor(ds_col_sh_outer);
					if ( boc_bottom )
						{
						dsp_gfx.drawLine(0, im_fully - 1, im_fullx - 1, im_fully - 1);
						}
					if ( boc_right )
						{
						dsp_gfx.drawLine(im_fullx - 1, 0, im_fullx - 1, im_fully - im_brbot1 - 1);
						}
					// inner
					dsp_gfx.setColor(ds_col_sh_inner);
					if ( boc_bottom )
						{
						dsp_gfx.drawLine(im_tlleft1, im_fully - im_brbot1 - 1,
							im_fullx - im_brright1 - 1, im_fully - im_brbot1 - 1);
						}
					if ( boc_right )
						{
						dsp_gfx.drawLine(im_fullx - im_brright1 - 1, im_tltop1,
							im_fullx - im_brright1 - 1, im_fully - im_brbot2 - 1);
						}
					}
				}
			else
				{
				// lowered
				// shadow inner color
				dsp_gfx.setColor(ds_col_sh_inner);
				// Lowered ignores the edge flags and always draws all four edges, with shadow at
				// top-left and highlight at bottom-right.
				dsp_gfx.drawLine(0, 0, 0, im_fully - 1);
				dsp_gfx.drawLine(1, 0, im_fullx - 1, 0);
				// shadow outer color
				dsp_gfx.setColor(ds_col_sh_outer);
				dsp_gfx.drawLine(1, 1, 1, im_fully - 2);
				dsp_gfx.drawLine(2, 1, im_fullx - 2, 1);
				// hl outer
				dsp_gfx.setColor(ds_col_hl_outer);
				dsp_gfx.drawLine(1, im_fully - 1, im_fullx - 1, im_fully - 1);
				dsp_gfx.drawLine(im_fullx - 1, 1, im_fullx - 1, im_fully - 2);
				// hl inner
				dsp_gfx.setColor(ds_col_hl_inner);
				dsp_gfx.drawLine(2, im_fully - 2, im_fullx - 2, im_fully - 2);
				dsp_gfx.drawLine(im_fullx - 2, 2, im_fullx - 2, im_fully - 3);
				}
			dsp_gfx.translate(-im_x, -im_y);
			dsp_gfx.setColor(dst_colorsav);
			}
		}

	/**
	 * Validates a user/domain entry through c_datahelper.m_validate_userdom; a null result counts
	 * as invalid.
	 */
	public static class c_userdomain_field_validator implements i_inputfield.i_validator
		{
		private final String str_pattern;
		private final boolean bo_trim;
		private final boolean bo_empty;
		private final int im_domain_policy;
		public c_userdomain_field_validator ( String str_pattern, boolean bo_trim, boolean bo_empty,
			int im_domain_policy )
			{
			this.str_pattern = str_pattern;
			this.bo_trim = bo_trim;
			this.bo_empty = bo_empty;
			this.im_domain_policy = im_domain_policy;
			}

		public String validator_get_value ( i_inputfield dsp_field, Object dsp_parameter )
			{
			String str_text = dsp_field.get_text();
			// Disabled or hidden fields are returned as they are, so they always pass.
			if ( !dsp_field.is_enabled() || !dsp_field.is_visible() )
				{
				return( str_text );
				}
			return( c_datahelper.m_validate_userdom(
				str_text, bo_trim, bo_empty, im_domain_policy) );
			}

		public boolean validator_check_valid ( i_inputfield dsp_field, Object dsp_parameter )
			{
			// for max optimization, call only once
			String str_validated = validator_get_value(dsp_field, dsp_parameter);
			if ( str_validated == null )
				{
				// Yellow marks the failing field; success passes null to clear the mark.
				dsp_field.set_background(Color.yellow);
				return( false );
				}
			dsp_field.set_background(null);
			return( true );
			}

		/**
		 * Formats str_pattern with the current text through c_datahelper.printf.
		 */
		public String validator_message ( String str_current, Object dsp_parameter )
			{
			return( c_datahelper.printf(str_pattern, str_current) );
			}
		}

	/**
	 * Same flow as the user/domain validator, but accepts anything
	 * c_datahelper.m_validate_not_empty returns non-null for.
	 */
	public static class c_empty_field_validator implements i_inputfield.i_validator
		{
		private final String str_pattern;
		private final boolean bo_trim;

		public c_empty_field_validator ( String str_pattern, boolean bo_trim )
			{
			this.str_pattern = str_pattern;
			this.bo_trim = bo_trim;
			}

		public String validator_get_value ( i_inputfield dsp_field, Object dsp_parameter )
			{
			String str_text = dsp_field.get_text();
			if ( !dsp_field.is_enabled() || !dsp_field.is_visible() )
				{
				return( str_text );
				}
			return( c_datahelper.m_validate_not_empty(str_text, bo_trim) );
			}

		public boolean validator_check_valid ( i_inputfield dsp_field, Object dsp_parameter )
			{
			// for max optimization, call only once
			String str_validated = validator_get_value(dsp_field, dsp_parameter);
			if ( str_validated == null )
				{
				dsp_field.set_background(Color.yellow);
				return( false );
				}
			dsp_field.set_background(null);
			return( true );
			}

		public String validator_message ( String str_current, Object dsp_parameter )
			{
			return( c_datahelper.printf(str_pattern, str_current) );
			}
		}

	/**
	 * Accepts decimal integers within an inclusive range, optionally allowing empty text.
	 */
	public static class c_integer_field_validator implements i_inputfield.i_validator
		{
		private final String str_pattern;
		private final boolean bo_trim;
		private final boolean bo_empty;
		private final int im_min;
		private final int im_max;

		public c_integer_field_validator ( String str_pattern, boolean bo_trim, boolean bo_empty )
			{
			// Full int range, so only the format is checked.
			this(str_pattern, bo_trim, bo_empty, Integer.MIN_VALUE, Integer.MAX_VALUE);
			}

		public c_integer_field_validator ( String str_pattern, boolean bo_trim, boolean bo_empty,
			int im_min, int im_max )
			{
			this.str_pattern = str_pattern;
			this.bo_trim = bo_trim;
			this.bo_empty = bo_empty;
			this.im_min = im_min;
			this.im_max = im_max;
			}

		private boolean check_value ( String str_text, int im_min_use, int im_max_use )
			{
			// Empty text passes only when bo_empty is set; otherwise parseInt rejects it.
			if ( bo_empty && str_text.length() == 0 )
				{
				return( true );
				}
			try
				{
				int im_value = Integer.parseInt(str_text);
				// Inclusive. Example range 1 to 10: "0" fails, "10" passes, and "abc" or an
				// overflowing value fails through the exception.
				if ( im_value < im_min_use || im_value > im_max_use )
					{
					return( false );
 					}
				return( true );
				}
			catch (NumberFormatException dsp_no)
			// not integer
				{
				return( false );
				}
			}

		public String validator_get_value ( i_inputfield dsp_field, Object dsp_parameter )
			{
			String str_text = dsp_field.get_text();
			// Trimming comes before the enabled check here, so even a disabled field's value comes
			// back trimmed. Without trimming, parseInt rejects surrounding spaces.
			if ( bo_trim )
				{
				str_text = str_text.trim();
				}
			if ( !dsp_field.is_enabled() || !dsp_field.is_visible() )
				{
				return( str_text );
				}
			int im_min_use = im_min;
			int im_max_use = im_max;
			// A parameter array overrides the stored range for this call; it needs at least two
			// non-null entries.
			if ( dsp_parameter instanceof Integer[] )
				// range given as { from, to }
				{
				Integer ds_intnew[] = (Integer[]) dsp_parameter;
				im_min_use = ds_intnew[0];
				im_max_use = ds_intnew[1];
				}
			return( check_value(str_text, im_min_use, im_max_use) ? str_text : null );
			}

		public boolean validator_check_valid ( i_inputfield dsp_field, Object dsp_parameter )
			{
			// for max optimization, call only once
			String str_validated = validator_get_value(dsp_field, dsp_parameter);
			if ( str_validated == null )
				{
				dsp_field.set_background(Color.yellow);
				return( false );
				}
			dsp_field.set_background(null);
			return( true );
			}

		/**
		 * Passes the current text, min and max to printf, choosing the range the same way as
		 * validator_get_value.
		 */
		public String validator_message ( String str_current, Object dsp_parameter )
			{
			// determine range
			String str_min;
			String str_max;
			if ( dsp_parameter instanceof Integer[] )
				{
				Integer ds_intnew[] = (Integer[]) dsp_parameter;
				str_min = ds_intnew[0].toString();
				str_max = ds_intnew[1].toString();
				}
			else
				{
				str_min = Integer.toString(im_min);
				str_max = Integer.toString(im_max);
				}
			return( c_datahelper.printf(str_pattern, str_current, str_min, str_max) );
			}
		}

	/**
	 * Acts as consumer of ds_imgbg and producer for a single downstream consumer. Pixels are
	 * clipped to the intersection of the background and foreground clips, shifted so the
	 * intersection's top-left becomes (0, 0), and run through ds_op row by row. Both clips must be
	 * set before production; until then the intersection size stays 0 and setPixels drops every
	 * pixel.
	 */
	public static class c_image_filter implements ImageConsumer, ImageProducer
		// usage:
		//   1. create filter
		//   2. c_image img = createImage( filter )
		//   3. draw!
		{
		private final ImageProducer ds_imgbg;
		private final ca_imageop ds_op;
		/**
		 * Palette remap table built in setColorModel for indexed sources; null means byte pixels
		 * are expanded to ARGB instead.
		 */
		private byte byr_fast8map[];
		private Rectangle ds_rctbgclip;
		private Rectangle ds_rctfgclip;
		private ImageConsumer ds_consumer;
		/**
		 * Row buffers reused across calls and grown to the intersection width when needed.
		 */
		private byte byr_line[];
		private int imr_line[];
		/**
		 * Intersection of the two clips in source coordinates.
		 */
		private int im_is_x, im_is_y;
		private int im_is_width, im_is_height;

		public c_image_filter ( ImageProducer ds_imgbg, ca_imageop ds_op )
			{
			this.ds_imgbg = ds_imgbg;
			this.ds_op = ds_op;
			}

		/**
		 * An empty intersection sets the size to 0, which clips everything; the old x and y are
		 * kept but no pixel reaches them.
		 */
		private void intersection ( Rectangle ds_clip1, Rectangle ds_clip2 )
			{
			Rectangle ds_intersect = ds_clip1.intersection(ds_clip2);
			if ( ds_intersect.isEmpty() )
				{
				im_is_width = im_is_height = 0;
				}
			else
				{
				im_is_x = ds_intersect.x;
				im_is_y = ds_intersect.y;
				im_is_width = ds_intersect.width;
				im_is_height = ds_intersect.height;
				}
			}

		public void set_bg_clip ( Rectangle ds_clip )
			{
			ds_rctbgclip = ds_clip;
			if ( ds_rctfgclip != null )
				{
				intersection(ds_clip, ds_rctfgclip);
				}
			}

		public void set_fg_clip ( Rectangle ds_clip )
			{
			ds_rctfgclip = ds_clip;
			if ( ds_rctbgclip != null )
				{
				intersection(ds_rctbgclip, ds_clip);
				}
			}

		public synchronized void imageComplete ( int im_status )
			{
			if ( ds_consumer != null )
				{
				ds_consumer.imageComplete(im_status);
				}
			}

		/**
		 * For an indexed model, the palette is read as ARGB, filtered once through ds_op, and
		 * converted back through a c_colormodel converter into one byte per palette entry in
		 * byr_fast8map. Byte pixels are then remapped through that table and keep the original
		 * model, which is forwarded unchanged.
		 */
		public void setColorModel ( ColorModel ds_cm )
			{
			if ( ds_cm instanceof IndexColorModel == true )
				// create conversion table
				{
				IndexColorModel ds_cm_sub = (IndexColorModel) ds_cm;
				int imr_rgb[] = new int[ds_cm_sub.getMapSize()];
				c_tools.get_tools().indexcolormodel_get_rgb(ds_cm_sub, imr_rgb);
				c_colormodel ds_colorsrc = new c_colormodel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000, 3);
				c_colormodel ds_colordst = new c_colormodel(ds_colorsrc, imr_rgb, 0, imr_rgb.length);
				// filter once only
				ds_op.convert(imr_rgb, 0, imr_rgb.length);
				// convert back
				c_colormodel.c_converter ds_converter = ds_colordst.get_converter_by_source(ds_colorsrc);
				// 256 entries cover every value of an unsigned byte pixel.
				byr_fast8map = new byte[256];
				ds_converter.convert(imr_rgb, 0, imr_rgb.length, byr_fast8map, 0);
				}
			if ( ds_consumer != null )
				{
				ds_consumer.setColorModel(ds_cm);
				}
			}

		/**
		 * Reports at most the intersection size; the downstream consumer sees a frame of that size
		 * starting at (0, 0).
		 */
		public synchronized void setDimensions ( int im_width, int im_height )
			// this should resize to new clip, but just clip it so far
			{
			if ( im_width > im_is_width )
				{
				im_width = im_is_width;
				}
			if ( im_height > im_is_height )
				{
				im_height = im_is_height;
				}
			if ( ds_consumer != null )
				{
				ds_consumer.setDimensions(im_width, im_height);
				}
			}

		public void setHints ( int im_hints )
			{
			if ( ds_consumer != null )
				{
				ds_consumer.setHints(im_hints);
				}
			}

		/**
		 * Byte pixels are treated as indexes into an IndexColorModel. The block is first trimmed
		 * on the right and bottom to the intersection, then on the left and top, where the offset
		 * also moves past the dropped pixels.
		 */
		public synchronized void setPixels ( int im_x, int im_y, int im_width, int im_height,
			ColorModel ds_cm, byte byr_pixels[], int im_off, int im_scanline )
			{
			/* assume source is good boundbox */
			// intersect source with source clip
			int im_source_x2 = im_x + im_width - 1;
			int im_source_y2 = im_y + im_height - 1;
			int im_is_x2 = im_is_x + im_is_width - 1, im_is_y2 = im_is_y + im_is_height - 1;
			// Example: intersection at (5, 3) sized 10x10 and a block at (0, 0) sized 20x20: the
			// right edge 19 exceeds 14, so width drops by 5 to 15; the left trim then removes 5
			// more, giving 10, and x becomes 5.
			if ( im_source_x2 > im_is_x2 )
				{
				im_width -= im_source_x2 - im_is_x2;
				}
			if ( im_source_y2 > im_is_y2 )
				{
				im_height -= im_source_y2 - im_is_y2;
				}
			if ( im_x < im_is_x )
				{
				im_width -= im_is_x - im_x;
				im_off += im_is_x - im_x;
				im_x = im_is_x;
				}
			if ( im_y < im_is_y )
				{
				im_height -= im_is_y - im_y;
				im_off += (im_is_y - im_y) * im_scanline;
				im_y = im_is_y;
				}
			// Read into a local once, so the whole block goes to the same consumer.
			ImageConsumer ds_consumer = this.ds_consumer;
				// const while setting up during serialized sequence
			if ( im_width <= 0 || im_height <= 0 || ds_consumer == null )
				{
				// clipped fully
				return;
				}
			// The offset advanced by the amount clipped. A clip at (5,3) with scanline 100 adds 305
			// for a block delivered from 0,0, and nothing for a row delivered at y 3 from x 5.
			int im_is_width2 = im_is_width;
			// adjust coordinates
			im_x -= im_is_x;
			// Coordinates become relative to the intersection.
			im_y -= im_is_y;
			byte byr_fast8map[] = this.byr_fast8map;
			IndexColorModel ds_cm_use = (IndexColorModel) ds_cm;
			if ( byr_fast8map != null )
				// convert from original colormodel to new colormodel
				{
				byte byr_line[] = this.byr_line;
				if ( byr_line == null || im_is_width2 > byr_line.length )
					{
					this.byr_line = byr_line = new byte[im_is_width2];
					}
				// Each source row becomes one single-row call downstream; the scanline passed is
				// the buffer width, which matters only within that one row.
				while ( --im_height >= 0 )
					{
					// convert now
					int im_a = 0, im_b = im_off;
					for ( ; im_a < im_width; im_a++, im_b++ )
						{
						// The & 0xFF turns the signed byte into an index from 0 to 255.
						byr_line[im_a] = byr_fast8map[byr_pixels[im_b] & 0xFF];
						}
					ds_consumer.setPixels(im_x, im_y, im_width, 1, ds_cm,
						byr_line, 0, im_is_width2);
					im_y++;
					im_off += im_scanline;
					}
				}
			else
				// direct application
				{
				int imr_line[] = this.imr_line;
				if ( imr_line == null || im_is_width2 > imr_line.length )
					{
					this.imr_line = imr_line = new int[im_is_width2];
					}
				// convert to rgb
				int imr_rgb[] = new int[ds_cm_use.getMapSize()];
				// Without a remap table the palette is read on every call, and pixels are expanded
				// to ARGB with alpha set to 0xFF, filtered, and sent with the default RGB model.
				c_tools.get_tools().indexcolormodel_get_rgb(ds_cm_use, imr_rgb);
				// use default rgb model
				ColorModel ds_cm_new = ColorModel.getRGBdefault();
				ca_imageop ds_op = this.ds_op;
				while ( --im_height >= 0 )
					{
					// convert now
					int im_a = 0, im_b = im_off;
					for ( ; im_a < im_width; im_a++, im_b++ )
						{
						imr_line[im_a] =
							imr_rgb[byr_pixels[im_b] & 0xFF] | 0xFF000000;
						}
					// do operation
					ds_op.convert(imr_line, 0, im_width);
					ds_consumer.setPixels(im_x, im_y, im_width, 1, ds_cm_new,
						imr_line, 0, im_is_width2);
					im_y++;
					im_off += im_scanline;
					}
				}
			}

		/**
		 * Same clipping and row handling as the byte version; pixel values go to ds_op in the
		 * source model's format and are sent on with that same model.
		 */
		public synchronized void setPixels ( int im_x, int im_y, int im_width, int im_height,
			ColorModel ds_cm, int imr_pixels[], int im_off, int im_scanline )
			{
			/* assume source is good boundbox */
			// intersect source with source clip
			int im_source_x2 = im_x + im_width - 1;
			int im_source_y2 = im_y + im_height - 1;
			int im_is_x2 = im_is_x + im_is_width - 1, im_is_y2 = im_is_y + im_is_height - 1;
			if ( im_source_x2 > im_is_x2 )
				{
				im_width -= im_source_x2 - im_is_x2;
				}
			if ( im_source_y2 > im_is_y2 )
				{
				im_height -= im_source_y2 - im_is_y2;
				}
			if ( im_x < im_is_x )
				{
				im_width -= im_is_x - im_x;
				im_off += im_is_x - im_x;
				im_x = im_is_x;
				}
			if ( im_y < im_is_y )
				{
				im_height -= im_is_y - im_y;
				im_off += (im_is_y - im_y) * im_scanline;
				im_y = im_is_y;
				}
			ImageConsumer ds_consumer = this.ds_consumer;
				// const while setting up during serialized sequence
			if ( im_width <= 0 || im_height <= 0 || ds_consumer == null )
				{
				// clipped fully
				return;
				}
			int imr_line[] = this.imr_line;
			int im_is_width2 = im_is_width;
			if ( imr_line == null || im_is_width2 > imr_line.length )
				{
				this.imr_line = imr_line = new int[im_is_width2];
				}
			// adjust coordinates
			im_x -= im_is_x;
			im_y -= im_is_y;
			ca_imageop ds_op = this.ds_op;
			while ( --im_height >= 0 )
				{
				// convert now
				int im_a = 0, im_b = im_off;
				for ( ; im_a < im_width; im_a++, im_b++ )
					{
					imr_line[im_a] = imr_pixels[im_b];
					}
				// do operation
				ds_op.convert(imr_line, 0, im_width);
				ds_consumer.setPixels(im_x, im_y, im_width, 1, ds_cm,
					imr_line, 0, im_is_width2);
				im_y++;
				im_off += im_scanline;
				}
			}

		public void setProperties ( Hashtable<?, ?> ds_hash )
			{
			if ( ds_consumer != null )
				{
				ds_consumer.setProperties(ds_hash);
				}
			}

		/**
		 * Holds one consumer, and a different consumer replaces the current one. The filter
		 * registers with ds_imgbg only once.
		 */
		public synchronized void addConsumer ( ImageConsumer ds_consumer )
			{
			if ( isConsumer(ds_consumer) == false )
				{
				this.ds_consumer = ds_consumer;
				}
			// attach to source once
			if ( ds_imgbg.isConsumer(this) == false )
				{
				ds_imgbg.addConsumer(this);
				}
			}

		public synchronized boolean isConsumer ( ImageConsumer dsp_consumer2 )
			{
			return( ds_consumer == dsp_consumer2 );
			}

		/**
		 * Only the current consumer can detach the filter from ds_imgbg; other consumers are
		 * ignored.
		 */
		public synchronized void removeConsumer ( ImageConsumer dsp_consumer2 )
			{
			// forward
			if ( ds_consumer == dsp_consumer2 )
				// just decouple from source and remove
				{
				ds_imgbg.removeConsumer(this);
				ds_consumer = null;
				}
			}

		/**
		 * Forwarded for the filter itself, whichever consumer asked.
		 */
		public void requestTopDownLeftRightResend ( ImageConsumer dsp_consumer2 )
			{
			ds_imgbg.requestTopDownLeftRightResend(this);
			}

		/**
		 * Registers the consumer and asks the source to start sending to the filter.
		 */
		public void startProduction ( ImageConsumer dsp_consumer2 )
			{
			addConsumer(dsp_consumer2);
			if ( !isConsumer(dsp_consumer2) ) return;
			ds_imgbg.startProduction(this);
			}
		}

	// get frame component
	public static Frame get_nearest_frame ( Component dsp_comp )
		{
		// Checks the component itself first, then its parents; returns null when no Frame is
		// found, as for a parentless component.
		while ( dsp_comp != null )
			{
			if ( dsp_comp instanceof Frame )
				{
				return( (Frame) dsp_comp );
				}
			dsp_comp = dsp_comp.getParent();
			}
		return( null );
		}

	public static Window get_nearest_window ( Component dsp_comp )
		{
		// Returns the first Window of any kind.
		while ( dsp_comp != null )
			{
			if ( dsp_comp instanceof Window )
				{
				return( (Window) dsp_comp );
				}
			dsp_comp = dsp_comp.getParent();
			}
		return( null );
		}

	public static Window get_nearest_dialog_or_frame ( Component dsp_comp )
		{
		// Skips Window kinds that are neither Dialog nor Frame.
		while ( dsp_comp != null )
			{
			if ( dsp_comp instanceof Dialog || dsp_comp instanceof Frame )
				{
				return( (Window) dsp_comp );
				}
			dsp_comp = dsp_comp.getParent();
			}
		return( null );
		}

	public static abstract class ca_imageop
		// operation on a run of ARGB pixels
		{
		/**
		 * Changes im_count pixels starting at im_offset in place.
		 */
		public abstract void convert ( int imr_pixels[], int im_offset, int im_count );
		}

	/**
	 * Squares each channel, sums the three squares, and maps the sum back to the gray level whose
	 * square is at or just below the average, caching the result per sum; the output is opaque
	 * gray.
	 */
	public static class c_imageop_gray extends ca_imageop
		// convert to gray scale image
		{
		// conversion
		private static int m_gammagray ( int im_sum, int imr_gamma[], int im_bits )
			// simple binary search
			{
			// Tries bits from 128 down to 1 and keeps each one whose candidate's square stays at
			// or below the average. Example: pure red gives sum 65025 and average (65025 + 2) / 3
			// = 21675; 147 squared is 21609 and 148 squared is 21904, so the gray is 147.
			int im_gray = 0, im_high_bit = 1 << (im_bits - 1);
			// average of the three channels, rounded up
			int im_avg = (im_sum + 2) / 3;
			while ( im_high_bit > 0 )
				{
				if ( imr_gamma[im_gray | im_high_bit] <= im_avg )
					{
					im_gray |= im_high_bit;
					}
				im_high_bit >>= 1;
				}
			return( im_gray );
			}

		// precalculated
		private final int imr_gamma[];
		private final int imr_gammaback[];

		/**
		 * Builds the table of squares for 0 to 255 and an empty cache indexed by sum.
		 */
		public c_imageop_gray ()
			{
			// precalculate
			int imr_gamma[] = new int[256];
			for ( int im_index = 0; im_index < 256; im_index++ )
				{
				imr_gamma[im_index] = (im_index * im_index);
				}
			// The largest sum is 3 * 65025 = 195075, so the cache has 195076 int entries.
			this.imr_gamma = imr_gamma;
			// one entry for every possible sum of three channels
			this.imr_gammaback = new int[(imr_gamma[255] * 3) + 1];
			}

		public void convert ( int imr_pixels[], int im_offset, int im_count )
			{
			int imr_gamma[] = this.imr_gamma;
			int imr_gammaback[] = this.imr_gammaback;
			int im_write = im_offset, im_write_end = im_offset + im_count;
			// Alpha bits are ignored, and each pixel's result is fully opaque.
			while ( im_write < im_write_end )
				{
				// get
				int im_pixel = imr_pixels[im_write];
				// convert to gamma space and sum
				int im_sum =
					imr_gamma[im_pixel & 0x000000FF] +
					imr_gamma[(im_pixel & 0x0000FF00) >>> 8] +
					imr_gamma[(im_pixel & 0x00FF0000) >>> 16];
				// search is slow, so results are cached
				int im_result = imr_gammaback[im_sum];
				// A zero entry means "not computed yet". Every stored result has alpha 0xFF000000
				// set, so a stored result is never 0.
				if ( im_result == 0 )
					{
					// not cached yet; 0 is never a valid cached value since alpha is set
					int im_gray = m_gammagray(im_sum, imr_gamma, 8);
					imr_gammaback[im_sum] = im_result =
						im_gray | (im_gray << 8) | (im_gray << 16) | 0xFF000000;
					}
				// Writes the gray value back in place.
				imr_pixels[im_write] = im_result;
				im_write++;
				}
			}
		}
	}
