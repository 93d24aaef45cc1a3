/*
 * Abstract widget factory plus shared static helpers. Concrete subclasses implement the primitive
 * creators: windows, panels, layouts, controls, menus, file dialogs and message-box panels. The
 * many non-abstract overloads fill in fixed defaults and forward to those primitives, so a
 * subclass implements only the full-argument form. Images are loaded from URLs or class resources,
 * and masked bitmaps are composed; both wait on a MediaTracker before returning. Static helpers
 * find the nearest window or window owner by walking the parent chain, falling back to the root
 * frame in ds_root.
 */
package hob.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_datahelper_sys;
import hob.cuc.c_iotools;
import hob.tools.BMPReader;
import hob.tools.TransparentFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

public abstract
class				ca_toolkit
{

	/**
	 * Pairs the on-screen location with the window size; nothing is clipped to the screen.
	 */
	static public Rectangle		get_bounds_on_screen(i_window win)
	{
		Point			pt;

		pt = win.get_location_on_screen();

		return new Rectangle(pt, win.get_size());
	}

	/**
	 * Uses get_location, unlike get_bounds_on_screen, which uses the on-screen position.
	 */
	static public Rectangle		get_bounds(i_component comp)
	{
		Point			pt;

		pt = comp.get_location();

		return new Rectangle(pt, comp.get_size());
	}

	/**
	 * The walk starts at comp itself, so a window passed in is returned as is. With no window
	 * among the ancestors, the answer is the root frame of comp's toolkit, which is null if
	 * ds_root was never set.
	 */
	static public i_window		get_nearest_window(i_component comp)
	{
		for (i_component c = comp; c != null; c = c.get_parent())
		{
			if (c instanceof i_window)
				return (i_window)c;
		}

		return comp.get_toolkit().get_root();
	}

	/**
	 * Same walk as get_nearest_window but for window owners, with the root frame again as
	 * fallback.
	 */
	static public i_windowowner	get_nearest_windowowner(i_component comp)
	{
		for (i_component c = comp; c != null; c = c.get_parent())
		{
			if (c instanceof i_windowowner)
				return (i_windowowner)c;
		}

		return comp.get_toolkit().get_root();
	}

	/**
	 * Adds ind3 items, starting at index ind1 and moving by ind2 each time. Example: ind1 = 1,
	 * ind3 = 3 and ind2 = 2 add items[1], items[3] and items[5]. A count of 0 or less adds
	 * nothing. An index past the array throws ArrayIndexOutOfBoundsException, and the items before
	 * it stay added.
	 */
	static public void		add_all_items(
						i_choice		item,
						String[]		items,
						int			ind1,
						int			ind3,
						int			ind2
						)
	{
		while (ind3-- > 0)
		{
			item.add_item(items[ind1]);
			ind1 += ind2;
		}
	}

	/**
	 * Consecutive items, with a step of 1.
	 */
	static public void		add_all_items(
						i_choice		item,
						String[]		items,
						int			ind1,
						int			ind3
						)
	{
		add_all_items(item, items, ind1, ind3, 1);
	}

	/**
	 * Adds the whole array in order; an empty array adds nothing.
	 */
	static public void		add_all_items(
						i_choice		item,
						String[]		items
						)
	{
		add_all_items(item, items, 0, items.length);
	}

	/**
	 * Lets a peer object be linked back to its i_component.
	 */
	public interface		i_component_peer
	{

		public void			set_component(
						i_component		comp
						);

	}

	/**
	 * Peer that can also be handed an i_painter.
	 */
	public interface		i_paintable_peer
	extends				i_component_peer
	{

		public void			set_painter(
						i_painter		pt
						);

	}

	/**
	 * Window that accepts the i_winpanel holding its content.
	 */
	public interface		i_window_priv
	extends				i_window
	{

		public void			set_winpanel(i_winpanel cw);

	}

	/**
	 * Zero insets, shared by subclasses as a default.
	 */
	static protected final Insets	DS_INSETS_DEFAULT = new Insets(0, 0, 0, 0);

	/**
	 * Root frame returned by get_root. It is the fallback of the nearest-window lookups, and
	 * load_bitmap uses its peer as the image factory. This class never assigns it, so it must be
	 * set before those calls.
	 */
	protected i_frame		ds_root;

	private final int		im_type;
	private final String		str_look_and_feel;

	/**
	 * Stores both arguments unchanged in final fields.
	 */
	protected			ca_toolkit(
						int			mask,
						String			dis)
	{
		im_type = mask;
		str_look_and_feel = dis;
	}

	public i_frame			get_root()
	{
		return ds_root;
	}

	/**
	 * A fresh Panel that is never shown; it only supplies the component a MediaTracker needs.
	 */
	private Component		get_container()
	{
		return new Panel();
	}

	/**
	 * Same as the four-argument form, with no screen info.
	 */
	public i_window			create_window(
						i_windowowner	owner,
						int		mask,
						String		title)
	{
		return create_window(owner, mask, title, null);
	}

	public abstract i_window	create_window(
						i_windowowner	owner,
						int		mask,
						String		title,
						c_tools.dsd_screen_info
								dsd);

	/**
	 * Returns the loaded image, or null on any failure. A string containing "://" is opened as a
	 * URL; any other string is looked up as a resource relative to cls through c_datahelper_sys,
	 * where a missing resource gives null. The stream is read fully by c_iotools and turned into
	 * an Image by the default AWT Toolkit. The method then blocks on a MediaTracker until loading
	 * ends.
	 */
	public Image			load_image(
						Class<?>	cls, 
						String		comp
						)
	{
		InputStream	is;

		if (
			comp.indexOf("://") >= 0
			)
		{
			URL				url;

			try
			{
				url = new URL(comp);
				is = url.openStream();
			}
			catch (MalformedURLException e)
			{
				// MalformedURLException is a subclass of IOException, so it has to be caught
				// before the general handler.
				System.err.println("invalid URL "+ e.getMessage());
				return null;
			}
			catch (IOException e)
			{
				System.err.println("Picture was not found/could not be accessed.");
				return null;
			}
		}
		else
		{
			if (
				(is = c_datahelper_sys.m_get_resource_as_stream(
				cls,
				comp
				)) == null)
				return null;
		}

		Image			ret;

		try
		{
			byte[]			data;

			data = c_iotools.read_complete_and_close(is);
			// createImage only starts loading the image; the MediaTracker wait below makes sure
			// loading has ended before the method returns.
			ret = Toolkit.getDefaultToolkit().createImage(data);
		}
		catch (IOException ign)
		{
			return null;
		}

		MediaTracker		mt;

		mt = new MediaTracker(get_container());
		mt.addImage(ret, 0);

		try
		{
			// An interrupt ends the wait early, and the image is returned as it is.
			mt.waitForAll();
		}
		catch (InterruptedException e)
		{
		}

		// Removing the image drops the tracker's reference to it.
		mt.removeImage(ret);

		return ret;
	}

	public Image			load_image(
						String		comp
						)
	{
		// The resource anchor is the runtime class of this toolkit, which may be a subclass.
		return load_image(getClass(), comp);
	}

	/**
	 * Same as load_image, except that a null result becomes a FileNotFoundException naming comp.
	 */
	public Image			load_valid_image(
						Class<?>	cls, 
						String		comp
						)
	throws				IOException
	{
		Image				img;

		if ((img = load_image(cls, comp)) == null)
		{
			throw new FileNotFoundException("Unable to get resource " + comp);
		}

		return img;
	}

	/**
	 * Decodes a BMP. If the BMP has no alpha of its own, it is combined with a second BMP through
	 * a TransparentFilter built from that mask and white. The images are created by the root
	 * frame's peer, which must be a java.awt.Component, so ds_root must be set first. When the
	 * bitmap has alpha, it is returned at once: the mask stream is not read and there is no wait.
	 */
	public Image			load_bitmap(
						InputStream	bmp,
						InputStream	mask)
	throws				IOException
	{
		Component			comp;

		comp = (Component)get_root().get_peer();

		// One-element array that getBMPImage fills with whether the bitmap carries alpha.
		boolean[]			has_alpha = new boolean[1];

		Image				img_data, img_mask, img;

		img_data = comp.createImage(
			BMPReader.getBMPImage(bmp, has_alpha)
			);

		if (has_alpha[0])
		{
			return img_data;
		}

		img_mask = comp.createImage(
			BMPReader.getBMPImage(mask)
			);
		img = comp.createImage(
			new FilteredImageSource(
			img_data.getSource(),
			new TransparentFilter(
			img_mask,
			Color.white
			)
			)
			);

		MediaTracker		mt;

		mt = new MediaTracker(comp);
		mt.addImage(img, 0);

		try
		{
			mt.waitForAll();
		}
		catch (InterruptedException ign)
		{
		}

		mt.removeImage(img);

		// The source images are flushed only after the filtered image has loaded, because that
		// image is produced from them.
		img_data.flush();
		img_mask.flush();

		return img;
	}

	public abstract Object		get_cursor(
						int		id);

	public abstract i_editpanel	edit_panel(
						i_window	master,
						int	rec_mask,	
						String[]	dds,
						int		count,
						String		title,
						String[]	iv,
						int	rec_mask2
						);

	public abstract i_desktoppanel	create_desktop_panel(
						i_container	dock,
						Object		dwidth,
						boolean		opaque
						);

	protected abstract i_winpanel	msgbox_panel(
						i_window	owner,
						int	image,
						String[]	message,
						int		message_type,
						String[]	buttons,
						int		initial_button
						);

	protected abstract i_winpanel	msgbox_panel(
						i_window	owner,
						int	image,
						String[]	buttons,
						int		initial_button,
						i_container[]	containers
						);

	protected abstract i_winpanel	msgbox_panel(
						i_window	owner,
						String		image,
						int	message_type,
						String[]	buttons,
						int		initial_button,
						i_container[]	containers
						);

	public abstract i_msgbox	message_box(
						i_windowowner	owner,
						String		title);

	/**
	 * Builds the box first, then has msgbox_panel fill it, with the box itself as owner. The panel
	 * that msgbox_panel returns is not kept.
	 */
	public i_msgbox			message_box(
						i_windowowner	owner,
						int	image,
						String		title,
						String[]	buttons,
						int		initial_button,
						i_container[]	containers
						)
	{
		i_msgbox			msgb;

		msgb = message_box(owner, title);
		msgbox_panel(msgb, image, buttons, initial_button, containers);

		return msgb;
	}

	/**
	 * Same two-step build, using the variant that takes an image name and a message type.
	 */
	public i_msgbox			message_box(
						i_windowowner	owner,
						String		image,
						int	message_type,
						String		title,
						String[]	buttons,
						int		initial_button,
						i_container[]	containers
						)
	{
		i_msgbox			msgb;

		msgb = message_box(owner, title);
		msgbox_panel(
			msgb,
			image,
			message_type,
			buttons,
			initial_button,
			containers
			);

		return msgb;
	}

	/**
	 * Same two-step build, with the message already split into lines.
	 */
	public i_msgbox			message_box(
						i_windowowner	owner,
						int	image,
						String		title,
						String[]	message,
						int		message_type,
						String[]	buttons,
						int		initial_button
						)
	{
		i_msgbox			msgb;

		msgb = message_box(owner, title);
		msgbox_panel(
			msgb,
			image,
			message,
			message_type,
			buttons,
			initial_button
			);

		return msgb;
	}

	/**
	 * Splits msg at newline characters. StringTokenizer skips empty tokens, so blank lines
	 * disappear: "a\n\nb" gives two lines, and an empty msg gives none. A "\r" stays inside its
	 * line.
	 */
	public i_msgbox			message_box(
						i_windowowner	owner,
						int	image,
						String		title,
						String		msg,
						String[]	buttons,
						int		initial_button
						)
	{
		ArrayList<String>			lines;
		StringTokenizer				st;

		lines = new ArrayList<String>();
		st = new StringTokenizer(msg, "\n");

		while (st.hasMoreTokens())
		{
			lines.add(st.nextToken());
		}

		// The lines are the message, with message type 0.
		return message_box(
			owner, image, title,
			c_datahelper.to_string_array(lines),
			0,
			buttons, initial_button
			);
	}

	public i_msgbox			message_box(
						i_windowowner	owner,
						int	image,
						String		title,
						String		msg,
						String[]	buttons
						)
	{
		// Uses -1 as initial_button.
		return message_box(owner, image, title, msg, buttons, -1);
	}

	public abstract Object		create_center_layout(
						int	rec_mask2
						);

	public Object			create_center_layout(
						)
	{
		return create_center_layout(36);
	}

	public abstract Object		create_card_layout(
						int		hgap,
						int		vgap
						);

	public abstract Object		create_border_layout(
						int		hgap,
						int		vgap
						);

	public abstract Object		create_gridbag_layout();

	public abstract Object		create_gridbag_constraints(
						int		gx,
						int		gy,
						int		gwidth,
						int		gheight,
						double		wx,
						double		wy,
						int		anchor,
						int		fill,
						Insets		ins,
						int		ipadx,
						int		ipady);

	/**
	 * These gridbag overloads all forward to the eleven-argument primitive. Any value left out
	 * defaults to 0 padding, null insets, 0.0 weights and fill 0.
	 */
	public Object			create_gridbag_constraints(
						int		gx,
						int		gy,
						int		gwidth,
						int		gheight,
						double		wx,
						double		wy,
						int		anchor,
						int		fill,
						Insets		ins) 
	{
		return create_gridbag_constraints(
			gx, gy,
			gwidth, gheight,
			wx, wy,
			anchor,
			fill,
			ins,
			0, 0);
	}

	public Object			create_gridbag_constraints(
						int		gx,
						int		gy,
						int		gwidth,
						int		gheight,
						double		wx,
						double		wy,
						int		anchor,
						int		fill) 
	{
		return create_gridbag_constraints(
			gx, gy,
			gwidth, gheight,
			wx, wy,
			anchor,
			fill,
			null,
			0, 0);
	}

	public Object			create_gridbag_constraints(
						int		gx,
						int		gy,
						int		gwidth,
						int		gheight,
						int		anchor,
						int		fill)
	{
		return create_gridbag_constraints(
			gx, gy,
			gwidth, gheight,
			0.0, 0.0,
			anchor,
			fill,
			null,
			0, 0);
	}

	public Object			create_gridbag_constraints(
						int		gx,
						int		gy,
						int		gwidth,
						int		gheight,
						int		anchor)
	{
		return create_gridbag_constraints(
			gx, gy,
			gwidth, gheight,
			0.0, 0.0,
			anchor,
			0,
			null,
			0, 0);
	}

	public Object			create_gridbag_constraints(
						int		gx,
						int		gy,
						int		gwidth,
						int		gheight,
						int		anchor,
						Insets		ins)
	{
		return create_gridbag_constraints(
			gx, gy,
			gwidth, gheight,
			0.0, 0.0,
			anchor,
			0,
			ins,
			0, 0);
	}

	public abstract Object		create_flow_layout(
						int		align,
						int		hgap,
						int		vgap
						);

	public abstract Object		create_grid_layout(
						c_awthelper.c_grid_layout.c_bank[] cols,       
						c_awthelper.c_grid_layout.c_bank[] rows
						);

	/**
	 * Like the other gap-less forms below, this forwards with both gaps set to 0.
	 */
	public Object			create_card_layout()
	{
		return create_card_layout(0, 0);
	}

	public Object			create_border_layout()
	{
		return create_border_layout(0, 0);
	}

	public Object			create_flow_layout(
						int		align
						)
	{
		return create_flow_layout(align, 0, 0);
	}

	public abstract void		cardlayout_select(
						i_container	cont,
						String		sc
						);

	public abstract void		borderlayout_set_gap(
						i_container	cont,
						int		lr,
						int		tb
						);

	public abstract i_container	create_panel(
						i_container	parent,
						Object		layout,
						Object		ws,
						Insets		insets,
						int	rec_mask,
						boolean		opaque,
						Object		painter
						);

	public abstract i_imageicon	create_imageicon(
						i_container	group,
						Object		wwidget,
						String		rom,
						int		mask,
						Dimension	dim
						);

	/**
	 * Forwards with mask 9 and no size.
	 */
	public i_imageicon		create_imageicon(
						i_container	group,
						Object		wwidget,
						String		rom
						)
	{
		return create_imageicon(
			group,
			wwidget,
			rom,
			9,
			null
			);
	}

	public abstract i_imageicon	create_ninegridicon(
						i_container	group,
						Object		wwidget,
						String		rom,
						Insets		insets,
						int	rec_mask,
						Dimension	dim
						);

	public i_label			create_label(
						i_container	group,
						Object		layout,
						String		text)
	{
		return create_label(group, layout, text, 0);
	}

	public abstract i_label		create_label(
						i_container	group,
						Object		layout,
						String		text,
						int	rec_mask
						);

	public abstract i_button	create_button(
						i_container	group,
						Object		flow_layout,
						String		text
						);

	protected abstract i_textfield	create_textfield(
						i_container	group,
						Object		border_layout,
						int		numcols,
						char		echo_char,
						int	rec_mask
						);

	/**
	 * A password field is the general text field with '*' as echo character.
	 */
	public i_textfield		create_passwordfield(
						i_container	group,
						Object		border_layout,
						int		numcols,
						int	rec_mask
						)
	{
		return create_textfield(
			group,
			border_layout,
			numcols,
			'*',
			rec_mask
			);
	}

	public abstract i_checkbox	create_checkbox(
						i_container	group,
						Object		layout,
						String		label,
						boolean		state
						);

	/**
	 * Returns an opaque group object for passing to create_radiobutton.
	 */
	public abstract Object		create_radiobutton_group();

	public abstract i_checkbox	create_radiobutton(
						i_container	group,
						Object		layout,
						String		label,
						Object		checkbox_group,
						boolean		state
						);

	public abstract i_choice	create_choice(
						i_container	group,
						Object		layout,
						boolean		editable
						);

	/**
	 * Forwards with editable set to false.
	 */
	public i_choice			create_choice(
						i_container	group,
						Object		layout
						)
	{
		return create_choice(group, layout, false);
	}

	public abstract i_list		create_list(
						i_container	group,
						Object		gbl,
						int	rec_mask
						);

	public abstract i_progressbar	create_progressbar(
						i_container	group,
						Object		wdgt_id,
						int		min,
						int		max,
						int		state
						);

	public abstract i_treenode	create_treenode();

	public abstract i_tree		create_tree(
						i_container	group,
						Object		layot,
						i_treenode	tnd
						);

	public abstract i_textfield	create_textarea(
						i_container	group,
						Object		layot,
						int		wdt,
						int		hgt,
						int	rec_mask,
						int		linewrap
						);

	public abstract Object		create_lowered_bevel_border();

	public abstract Object		create_keystroke(
						int		ch,
						int	rec_mask
						);

	/**
	 * The create_panel overloads form a chain. Each forwards to the next longer form, defaulting
	 * painter to null, opaque to false, rec_mask to 0 and insets to null.
	 */
	public i_container		create_panel(
						i_container		group,
						Object			layout,
						Object			ws,
						Insets			insets,
						int		rec_mask,
						boolean			opaque
						)
	{
		return create_panel(
			group,
			layout,
			ws,
			insets,
			rec_mask,
			opaque,
			null
			);
	}

	public i_container		create_panel(
						i_container		group,
						Object			layout,
						Object			ws,
						Insets			insets,
						int		rec_mask
						)
	{
		return create_panel(
			group,
			layout,
			ws,
			insets,
			rec_mask,
			false
			);
	}

	public i_container		create_panel(
						i_container		group,
						Object			layout,
						Object			ws,
						boolean			opaque)
	{
		return create_panel(
			group,
			layout,
			ws,
			null,
			0,
			opaque
			);
	}

	public i_container		create_panel(
						i_container		group,
						Object			layout,
						Object			ws
						)
	{
		return create_panel(
			group,
			layout,
			ws,
			null,
			0
			);
	}

	public i_container		create_panel(
						i_container		group,
						Object			layout,
						Object			ws,
						Object			painter
						)
	{
		return create_panel(
			group,
			layout,
			ws,
			null,
			0,
			false,
			painter
			);
	}

	/**
	 * Starts unchecked.
	 */
	public i_checkbox		create_checkbox(
						i_container		group,
						Object			flow_layout,
						String			text)
	{
		return create_checkbox(group, flow_layout, text, false);
	}

	/**
	 * Starts unselected.
	 */
	public i_checkbox		create_radiobutton(
						i_container		group,
						Object			layout,
						String			label,
						Object			radiobutton_group
						)
	{
		return create_radiobutton(group, layout, label, radiobutton_group, false);
	}

	/**
	 * An echo character of 0 is what separates this from create_passwordfield, which passes '*'.
	 */
	public i_textfield		create_textfield(
						i_container		group,
						Object			border_layout,
						int			cols,
						int		rec_mask
						)
	{
		return create_textfield(group, border_layout, cols, (char)0, rec_mask);
	}

	/**
	 * rows and cols go to the primitive's wdt and hgt slots in that order, with linewrap 0.
	 */
	public i_textfield		create_textarea(
						i_container		group,
						Object			layout,
						int			rows,
						int			cols,
						int		rec_mask
						)
	{
		return create_textarea(group, layout, rows, cols, rec_mask, 0);
	}

	public i_list			create_list(
						i_container		group,
						Object			gbl
						)
	{
		return create_list(group, gbl, 0);
	}

	public i_progressbar		create_progressbar(
						i_container		group,
						Object			wdgt_id,
						int			min,
						int			max
						)
	{
		return create_progressbar(group, wdgt_id, min, max, 0);
	}

	public abstract <T> i_table<T>	create_table(
						i_container		group,
						Object			border_layout,
						String[]		columns,
						int			number_of_lines,
						int		rec_mask,
						Dimension		dim
						);

	/**
	 * Forwards with no size; dim is null.
	 */
	public <T> i_table<T>		create_table(
						i_container		group,
						Object			border_layout,
						String[]		columns,
						int			number_of_lines,
						int		rec_mask
						)
	{
		return create_table(group, border_layout, columns, number_of_lines, rec_mask, null);
	}

	public abstract i_tabpanel	create_tabpanel(
						i_container		parent,
						Object			ws,
						int		rec_mask
						);

	public i_tabpanel		create_tabpanel(
						i_container		parent,
						Object			ws
						)
	{
		return create_tabpanel(parent, ws, 0);
	}

	public abstract i_container	create_tabitem(
						i_tabpanel		group,
						String			dialog_text,
						Object			ws,
						Insets			insets,
						boolean			opaque
						);

	public i_container		create_tabitem(
						i_tabpanel		group,
						String			dialog_text,
						Object			ws,
						Insets			insets
						)
	{
		return create_tabitem(
			group, dialog_text, ws, insets,
			false
			);
	}

	public abstract i_container	create_buttonpane(
						i_container		group,
						Object			ws,
						int		rec_mask,
						int			gap_size,
						boolean			opaque
						);

	public abstract i_container	create_groupbox(
						i_container		group,
						Object			ws,
						Object			gbc,
						String			title,
						int			border_offset,
						int			left_indent,
						boolean			opaque
						);

	public i_container		create_groupbox(
						i_container		group,
						Object			ws,
						Object			gbc,
						String			title,
						int			border_offset,
						int			left_indent
						)
	{
		return create_groupbox(
			group,
			ws,
			gbc,
			title, 
			border_offset,
			left_indent,
			false
			);
	}

	public abstract i_label		create_wraplabel(
						i_container		group,
						Object			komp,
						String			text,
						int		rec_mask,
						int			width,
						int			height
						);

	public i_label			create_wraplabel(
						i_container		group,
						Object			komp,
						String			text
						)
	{
		return create_wraplabel(group, komp, text, 0, 0, 0);
	}

	/**
	 * Text with no CR and no LF gets a plain label; any line break switches to a wrap label.
	 */
	public i_label			create_autolabel(
						i_container		group,
						Object			komp,
						String			text
						)
	{
		if (text.indexOf('\r') < 0 && text.indexOf('\n') < 0) 
		{
			return create_label(group, komp, text);
		}

		return create_wraplabel(group, komp, text);
	}

	/**
	 * With values null, returns a text field of the given size. If values[0] is null, returns an
	 * editable choice filled from values[1] onward; otherwise a non-editable choice with every
	 * entry. Examples: {null, "a", "b"} gives an editable choice holding "a" and "b", and an empty
	 * array gives an empty non-editable choice. rec_mask is passed only to the text field.
	 */
	public i_inputfield		create_autoinput(
						i_container		group,
						Object			komp,
						int			size,
						String[]		values,
						int		rec_mask
						)
	{
		if (values != null)
		{
			if (values.length >= 1 && values[0] == null)
			{
				i_choice			ch;

				ch = create_choice(
				group,
				komp,
				true
				);
				add_all_items(ch, values, 1, values.length - 1);

				return ch;
			}
			else
			{
				i_choice			ch;

				ch = create_choice(
				group,
				komp,
				false
				);
				add_all_items(ch, values);

				return ch;
			}
		}

		return create_textfield(group, komp, size, rec_mask);
	}

	public i_container		create_buttonpane(
						i_container		group,
						Object			ws,
						int		rec_mask,
						int			gap_size
						)
	{
		return create_buttonpane(group, ws, rec_mask, gap_size, false);
	}

	/**
	 * Forwards with a gap size of 36, not opaque.
	 */
	public i_container		create_buttonpane(
						i_container		group,
						Object			ws,
						int		rec_mask
						)
	{
		return create_buttonpane(group, ws, rec_mask, 36, false);
	}

	public abstract i_button	create_imagebutton(
						i_container		group,
						Object			ws,
						String			rom);

	public abstract i_menucontainer	create_menubar(
						i_frame			winf
						);

	public abstract i_menucontainer	create_popup_menu(
						int		rec_mask
						);

	/**
	 * Forwards with mask 0.
	 */
	public i_menucontainer		create_popup_menu()
	{
		return create_popup_menu(0);
	}

	public abstract void		popup_menu_show(
						i_menucontainer		pop,
						MouseEvent		evt
						);

	public abstract void		popup_menu_show(
						i_menucontainer		pop,
						i_component		parent,
						int			xpos,
						int			ypos
						);

	public abstract i_menucontainer	create_menu(
						i_menucontainer		parent,
						String			menustring
						);

	public abstract i_menuitem	create_menuitem(
						i_menucontainer		parent,
						String			menustring
						);

	public abstract i_menucheckbox	create_menu_checkbox(
						i_menucontainer		preferences,
						String			menuoption_synchronize,
						boolean			b
						);

	public abstract File		show_file_dialog(
						i_component		px,
						String			title,
						File			fd,
						String[]		filtrate,
						String			dis,
						boolean			mask
						);

}
