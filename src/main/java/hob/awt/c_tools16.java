/*
 * Adds two features to c_tools15: a handler that makes Swing drop its back buffer when the display
 * mode changes, and showing only a sub-region of a BufferStrategy. Both rely on internal sun.awt
 * and sun.java2d types. Each use therefore checks the runtime type first, and a linkage error is
 * treated as the feature being absent.
 */
package hob.awt;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.image.BufferStrategy;

import javax.swing.RepaintManager;

import sun.awt.DisplayChangedListener;
import sun.awt.SubRegionShowable;
import sun.java2d.SunGraphicsEnvironment;

public
class				c_tools16
extends				c_tools15
{

	/**
	 * Registered with the graphics environment; on each display change it resets the repaint
	 * manager's double-buffer limit.
	 */
	private static class		c_display_changed_handler
	implements			DisplayChangedListener
	{

		public			c_display_changed_handler()
		{
		}

		@Override
		public void			displayChanged()
		{
			RepaintManager		rpm;

			// Any component works as the argument; a new Panel just supplies one.
			rpm = RepaintManager.currentManager(new Panel());
			Dimension		dim;

			// Shrinking the limit to 0x0 makes RepaintManager release its current back buffer, and
			// restoring the saved size keeps the old cap; the shrink must come first.
			dim = rpm.getDoubleBufferMaximumSize();
			rpm.setDoubleBufferMaximumSize(new Dimension(0, 0));
			rpm.setDoubleBufferMaximumSize(dim);
		}

		@Override
		public void			paletteChanged()
		{
		}

	}

	/**
	 * The registered handler, or null when the environment is not a SunGraphicsEnvironment or
	 * registration hit a linkage error.
	 */
	private final Object		dsc_display_changed_listener;

	public				c_tools16()
	{
		this(0);
	}

	protected			c_tools16(int rec_mask)
	{
		super(rec_mask);
		c_display_changed_handler	dlis
				= null;

		try
		{
			GraphicsEnvironment	genv;

			if ((genv = GraphicsEnvironment.getLocalGraphicsEnvironment())
				instanceof SunGraphicsEnvironment)
			{
				c_display_changed_handler	dnew
						= new c_display_changed_handler();

				/*
				* in order to listen to display mode changes
				* add a display-change-listener to the local
				* graphics environment.
				*/
				(
				(
				SunGraphicsEnvironment
				)genv
				).addDisplayChangedListener(
					dnew
					);
				dlis = dnew;
			}
		}
		catch (NoClassDefFoundError err)
		{
			// Each of these errors is logged, and the handler then stays unregistered and null.
			System.err.println("c_tools16 "+ err.toString());
		}
		catch (NoSuchMethodError err)
		{
			System.err.println("c_tools16 "+ err.toString());
		}
		catch (IllegalAccessError err)
		{
			System.err.println("c_tools16 "+ err.toString());
		}
		dsc_display_changed_listener = dlis;
	}

	/**
	 * Shows only the area from (x1,y1) to (x2,y2). Returns false when the strategy lacks
	 * SubRegionShowable or that interface cannot be loaded.
	 */
	@Override
	public boolean			bufferstrategy_show_subregion(
						BufferStrategy		bsd,
						int			x1,
						int			y1,
						int			x2,
						int			y2
						)
	{
		try
		{
			if (!(bsd instanceof SubRegionShowable))
				return false;
			((SubRegionShowable)bsd).show(x1, y1, x2, y2);
			return true;
		}
		catch (NoClassDefFoundError ign)
		{
			return false;
		}
	}

}
