package hob.awt.hw;

import hob.awt.c_awthelper;
import hob.awt.c_tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Holds AWT Panel subclasses used as bases for components.
 */
public class c_hwhelper
{
	/**
	 * awt panel with border, insets, fixed preferred size and keyed extensions
	 */
	public static abstract class c_component extends Panel implements c_awthelper.i_awt_extensible
	{
		private c_awthelper.ca_border ds_border;
		private Dimension ds_pref_size;
		private boolean bo_fixed_ps;
		private Insets ds_insets;
		private boolean bo_paint_bg;
		/**
		 * Three states: 0 means never set and defers to the superclass, 1 focusable, -1 not
		 * focusable.
		 */
		private int im_focusable = 0;

		/*
		 * table for extensions of awt-items with individual data
		 */
		private Hashtable<String, Object> ds_htext;

		/**
		 * get extended userdata by key
		 * @param ds_info key of the extension
		 * @return null or extended info instance
		 */
		@Override
		public Object get_extension(String ds_info)
		{
			// The table is created lazily, so null means no extension was ever set.
			Hashtable ds_htext = this.ds_htext;

			if (ds_htext == null)
				return null;
			return ds_htext.get(ds_info);
		}

		/**
		 * set extended info by key
		 * @param ds_info key of the extension
		 * @param ds_newval value to store
		 * @return old value or null when creating a new tag
		 */
		@Override
		public Object set_extension(String ds_info, Object ds_newval)
		{
			Hashtable ds_htext = this.ds_htext;

			if (ds_htext == null)
			{
				ds_htext = new Hashtable();
				this.ds_htext = ds_htext;
			}

			// Hashtable rejects null keys and values, so either one throws NullPointerException.
			return ds_htext.put(ds_info, ds_newval);
		}

		// prefer this to access component width
		public final int get_width()
		{
			return getWidth();
		}

		// prefer this to access component height
		public final int get_height()
		{
			return getHeight();
		}

		// make this component focusable or not
		public final void set_focusable(boolean bo_fcs)
		{
			im_focusable = bo_fcs ? 1 : -1;
			c_tools.get_tools().set_focusable(this, bo_fcs);
		}

		// use the super-class value unless set_focusable was called
		@Override
		public final boolean isFocusTraversable()
		{
			if (im_focusable == 0)
				return super.isFocusTraversable();
			return im_focusable == 1;
		}

		// set the border of a component
		public void set_border(c_awthelper.ca_border ds_set)
		{
			ds_border = ds_set;
		}

		// get the border of a component
		public c_awthelper.ca_border get_border()
		{
			return ds_border;
		}

		// validate owner on size changes
		@Override
		public void reshape(int im_posx, int im_posy, int im_width, int im_height)
		{
			super.reshape(im_posx, im_posy, im_width, im_height);
			// AWT routes setBounds through reshape, so every move or resize lays out the children
			// again.
			validate();
		}

		// preprocess all requests of preferred size
		public void set_preferred_size(Dimension ds_size)
		{
			ds_pref_size = ds_size;
			// A non-null size is pinned so invalidate keeps it; null unpins it and lets it be
			// recomputed.
			bo_fixed_ps = ds_size != null;
		}

		// handle preferred size requests to compute it ui-independent, override in subclass
		public Dimension ui_preferred_size()
		{
			// Goes straight to super.preferredSize, bypassing the cache in this class's override.
			return super.preferredSize();
		}

		// reset any size - information
		@Override
		public void invalidate()
		{
			// A computed preferred size is only a cache and is dropped here; a pinned one
			// survives.
			if(bo_fixed_ps == false)
				ds_pref_size = null;

			super.invalidate();
		}

		// preprocess all requests of preferred size
		@Override
		public Dimension preferredSize()
		{
			Dimension ds_pref = ds_pref_size;

			if (ds_pref != null)
				return ds_pref;

			// The result is cached until the next invalidate; a null result leaves the cache
			// empty, so it is recomputed on every call.
			ds_pref_size = ds_pref = ui_preferred_size();
			return ds_pref;
		}

		// set the insets for the component (only used while no border is set)
		public void set_insets(Insets ds_i)
		{
			ds_insets = ds_i;
		}

		// handle requests to insets internal
		@Override
		public Insets insets()
		{
			// Border insets take precedence; values from set_insets are ignored while a border is
			// set.
			if(ds_border != null)
				return ds_border.get_border_insets(this);
			if(ds_insets != null)
				return ds_insets;
			return super.insets();
		}

		// paint background when enabled
		protected void paint_background(Graphics g)
		{
			// only clearing the background
			if(bo_paint_bg)
			{
				Rectangle b = getBounds();
				g.clearRect(b.x, b.y, b.width, b.height);
			}
		}

		// paint border on component
		protected void paint_border(Graphics g)
		{
			c_awthelper.ca_border b;

			// paint border only when set
			b = get_border();
			if(b != null)
			{
				Dimension ds_size = getSize();
				b.paint_border(this, g, 0, 0, ds_size.width, ds_size.height);
			}
		}

		// involve background and border subsequent
		@Override
		public void paint(Graphics g)
		{
			// Background first, border over it, then super.paint last so children are drawn on
			// top.
			paint_background(g);
			paint_border(g);
			super.paint(g);
		}
	}

	public static class c_panel extends c_component implements c_awthelper.i_viewport
	{
		public c_panel()
		{
			// BorderLayout replaces Panel's FlowLayout default.
			setLayout(new BorderLayout());
		}

		public c_panel(LayoutManager linLMgr)
		{
			setLayout(linLMgr);
		}

		// delegate to the single child when it is a viewport
		@Override
		public Point get_scroll_unit_increment()
		{
			// Delegates only with exactly one child; null means there is no scroll unit.
			Component ds_child;

			// has to be only one child
			if(getComponentCount() != 1)
				return null;

			ds_child = getComponent(0);
			if(ds_child instanceof c_awthelper.i_viewport)
			{
				return ((c_awthelper.i_viewport)ds_child).get_scroll_unit_increment();
			}

			// Also null when the single child is not a viewport.
			return null;
		}
	}
}
