/*
 * Wraps a JTable inside a scroll pane and keeps, beside the toolkit's table model, a vector of
 * per-row user data that is index-matched with the model's rows. Adding, setting, removing,
 * clearing and sorting each update both together. The table is also its own cell renderer, drawing
 * a scaled icon for cells that hold a c_cellinfo. It is also its own mouse, key and selection
 * listener: header clicks choose the sort column and direction and reorder the rows, double-clicks
 * and Enter become ActionEvents, and selection changes become ItemEvents.
 */
package hob.awt.tkswing;

import hob.awt.c_awthelper;
import hob.awt.i_container;
import hob.awt.i_menucontainer;
import hob.awt.i_table;
import hob.awt.tkawt.c_component;
import hob.cuc.c_datahelper;
import hob.cuc.c_keyvalue_pair;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

class c_table<T> extends c_component implements i_table<T>, ItemSelectable, KeyListener, MouseListener, 
	ListSelectionListener,
	TableCellRenderer
{	private final JTable ds_jtable;
	/**
	 * Icon edge length in pixels. Icons are scaled to a square of this size, and rows are this
	 * value plus 4 pixels high.
	 */
	private int im_inner_height;
	/**
	 * User data for each row; element i belongs to model row i.
	 */
	private Vector<T> ds_vecuser;
	/**
	 * Multicaster of item listeners; null means the table is not subscribed to its selection
	 * model.
	 */
	private ItemListener ds_itemlistener;
	/**
	 * Multicaster of action listeners; null means no key listener has been added to the table.
	 */
	private ActionListener ds_actionlistener;
	/**
	 * Model column of the current sort. With the field defaults the state starts as column 0
	 * ascending.
	 */
	private int im_sort_column;
	private boolean bo_sort_descending;
	/**
	 * Created lazily and reused for every cell the table paints.
	 */
	private DefaultTableCellRenderer ds_renderer;
	/**
	 * Single icon whose image is swapped for each painted icon cell.
	 */
	private ImageIcon ds_imgicon;
	/**
	 * When non-null, mousePressed shows this menu on a popup trigger.
	 */
	private i_menucontainer ds_popup;

	/**
	 * Orders (cell text, original row) pairs by text, ignoring case. For a descending sort the
	 * operands are swapped rather than the result negated.
	 */
	private static class c_columnsorter implements Comparator<c_keyvalue_pair<String, Integer>>
	{	boolean bo_ascending;
		boolean bo_ignore_case;

		c_columnsorter( boolean bo_ascending)
		{	this.bo_ascending = bo_ascending;
			this.bo_ignore_case = true;
		}

		/**
		 * @see java.util.Comparator#compare
		 */
		public int compare( c_keyvalue_pair<String, Integer> ds_e1, c_keyvalue_pair<String, Integer> ds_e2)
		{	String str_s1 = ds_e1.get_key();
			String str_s2 = ds_e2.get_key();

			if (! this.bo_ascending)
			{	String str_temp = str_s1; str_s1 = str_s2; str_s2 = str_temp;
			}
			
			return c_datahelper.compare_strings( str_s1, str_s2, bo_ignore_case);
		}
	}

	/**
	 * Cell value used once a cell carries an icon. ds_icon is the scaled copy drawn by the
	 * renderer, and ds_orig_icon is the image as given, which get_icon_at returns.
	 */
	private static class c_cellinfo
	{	String str_text;
		Image ds_icon, ds_orig_icon;

		public c_cellinfo( String str_text, Image ds_icon, Image ds_orig_icon)
		{	this.str_text = str_text;
			this.ds_icon = ds_icon;
			this.ds_orig_icon = ds_orig_icon;
		}

		/**
		 * sort keys on toString, so icon cells are ordered by their text.
		 */
		public String toString()
		{	return str_text;
		}
	}

	public c_table( i_container ds_parent, JScrollPane ds_sp, Object ds_ud,
		JTable ds_jtable, int im_inner_height)
	{	super( ds_parent, ds_sp, ds_ud);

		this.ds_jtable = ds_jtable;
		this.im_inner_height = im_inner_height;
		ds_vecuser = new Vector<T>();

 		// The header listener is installed unconditionally, so header-click sorting works without
 		// any action listener.
 		ds_jtable.getTableHeader().addMouseListener( this);
 		// One renderer registered for the Object class serves every column whose class is Object.
 		ds_jtable.setDefaultRenderer( Object.class, this);
		ds_jtable.setRowHeight( im_inner_height + 4); // some free space to any edge of the cell rect
	}

	/**
	 * @see hob.awt.i_table#get_column_count
	 */
	public int get_column_count()
	{	return ((c_toolkit_swing.c_tablecolumnmodel)ds_jtable.getColumnModel()).get_all_count();
	}

	/**
	 * @see hob.awt.i_table#get_column_sizes
	 */
	public int get_column_sizes( String[] sarr_column_names, int[] iarr_widths)
	{	return ((c_toolkit_swing.c_tablecolumnmodel)ds_jtable.getColumnModel()).get_column_sizes( sarr_column_names, iarr_widths);
	}

	/**
	 * @see hob.awt.i_table#set_column_sizes
	 */
	public void set_column_sizes( String[] sarr_column_names, int[] iarr_widths)
	{	int im_ind;
		c_toolkit_swing.c_tablecolumnmodel ds_model = (c_toolkit_swing.c_tablecolumnmodel)ds_jtable.getColumnModel();

		// Walks the names in target order. Each name that is found is moved to position im_index
		// and given iarr_widths[im_index], and unknown names are skipped. For example, if "b" is
		// found at index 1 while im_index is 0, it is moved to 0 and sized with iarr_widths[0].
		// iarr_widths must be at least as long as sarr_column_names.
		for( int im_index = 0; im_index < sarr_column_names.length; im_index++)		
		{	if ( (im_ind = ds_model.find_column_index( sarr_column_names[im_index])) >= 0)
			{	if (im_ind != im_index) { ds_model.set_column_index( im_ind, im_index); }
				ds_model.set_column_width( im_index, iarr_widths[im_index]);
			}
		}
	}

	/**
	 * @see hob.awt.i_table#set_column_visible
	 */
	public void set_column_visible( String str_column_name, boolean bo_visible)
	{	((c_toolkit_swing.c_tablecolumnmodel)ds_jtable.getColumnModel()).set_column_visible( str_column_name, bo_visible);
	}

	/**
	 * @see hob.awt.i_table#add_row
	 */
	public int add_row( String[] sarr_cells, T ds_user_data)
	{	c_toolkit_swing.c_tablemodel ds_model = (c_toolkit_swing.c_tablemodel)ds_jtable.getModel();
		// The cast passes the strings as the row's cell array, not as a single cell. Appending the
		// user data right after keeps the returned index (row count minus 1) valid for both.
		ds_model.addRow( (Object[]) sarr_cells);
		ds_vecuser.add( ds_user_data);
		return ds_model.getRowCount() - 1;
	}

	/**
	 * @see hob.awt.i_table#set_row_at
	 */
	public int set_row_at( String[] sarr_cells, T ds_user_data, int im_row)
	{	// easy and slow, consoder to walk into vector, it's a code doubling
		// An index equal to the current row count appends a row, so callers can fill rows one
		// after another through this method alone.
		if (im_row == ds_vecuser.size()) { add_row( sarr_cells, ds_user_data); return im_row; }

		c_toolkit_swing.c_tablemodel ds_model = (c_toolkit_swing.c_tablemodel)ds_jtable.getModel();
		int im_column;

		// Only the given cells are overwritten, and columns past sarr_cells.length keep their old
		// values. An icon cell written here becomes a plain string.
		for ( im_column = 0; im_column < sarr_cells.length; im_column++)
		{	ds_model.setValueAt( sarr_cells[im_column], im_row, im_column);
		}
		ds_vecuser.setElementAt( ds_user_data, im_row);
		return im_row;
	}

	/**
	 * @see hob.awt.i_table#get_icon_at
	 */
	public Image get_icon_at( int im_row, int im_column)
	{	Object ds_cell = ((c_toolkit_swing.c_tablemodel)ds_jtable.getModel()).getValueAt( im_row, im_column);
		return (ds_cell instanceof c_cellinfo) ? ((c_cellinfo)ds_cell).ds_orig_icon : null;
	}

	/**
	 * @see hob.awt.i_table#set_icon_at
	 */
	public void set_icon_at( Image ds_icon, int im_row, int im_column)
	{	c_toolkit_swing.c_tablemodel ds_model = (c_toolkit_swing.c_tablemodel)ds_jtable.getModel();
		Object ds_cell = ds_model.getValueAt( im_row, im_column);
		Image ds_scldown;

		// Scaled to a square of im_inner_height pixels, which is the row height minus its 4-pixel
		// margin.
		if (ds_icon != null)
			ds_scldown = c_awthelper.scale_image( ds_icon, im_inner_height, im_inner_height);
		else
			ds_scldown = null;

		// There are three cases. An icon cell either gets its images swapped in place or, on null,
		// reverts to its text. A plain cell with a non-null icon is wrapped in a new c_cellinfo. A
		// plain cell with a null icon is left unchanged.
		if (ds_cell instanceof c_cellinfo)
		{	c_cellinfo ds_cinfo = (c_cellinfo) ds_cell;

			if (ds_icon == null)
			{	// explicitly erase icon
				ds_model.setValueAt( ds_cinfo.str_text, im_row, im_column);
			}
			else
			{	ds_cinfo.ds_icon = ds_scldown;
				ds_cinfo.ds_orig_icon = ds_icon;
				// Mutating the existing c_cellinfo does not notify the model, so the repaint of
				// this one cell is fired by hand.
				ds_model.fireTableCellUpdated( im_row, im_column);
			}
		}
		else if (ds_icon != null)
		{	// explicitly place icon
			// A plain cell's value is cast to String here, so non-String plain values are not
			// supported.
			ds_model.setValueAt( new c_cellinfo( (String) ds_cell, ds_scldown, ds_icon), im_row, im_column);
		}
	}

	/**
	 * @see hob.awt.i_table#get_row_count
	 */
	public int get_row_count()
	{	return ds_jtable.getRowCount();
	}

	/**
	 * @see hob.awt.i_table#get_selected_row
	 */
	public int get_selected_row()
	{	return ds_jtable.getSelectedRow();
	}

	/**
	 * @see hob.awt.i_table#get_value_at
	 */
	public java.lang.String get_value_at( int im_row, int im_column)
	{	Object ds_obj = ds_jtable.getModel().getValueAt( im_row, im_column);
		// Icon cells yield their text; every other value is cast to String.
		return (ds_obj instanceof c_cellinfo) ? ((c_cellinfo) ds_obj).str_text : (String) ds_obj;
	}

	/**
	 * @see hob.awt.i_table#get_row_user_data
	 */
	public T get_row_user_data( int im_row)
	{	return ds_vecuser.elementAt( im_row);
	}

	/**
	 * @see hob.awt.i_table#select_row
	 */
	public void select_row( int im_row)
	{	ds_jtable.setRowSelectionInterval( im_row, im_row);
	}

	/**
	 * @see hob.awt.i_table#remove_row
	 */
	public void remove_row( int im_row_index)
	{	((c_toolkit_swing.c_tablemodel) ds_jtable.getModel()).removeRow( im_row_index);
		// Removing from the model first and then from the user vector keeps later rows and their
		// user data aligned.
		ds_vecuser.removeElementAt( im_row_index);
	}

	/**
	 * @see hob.awt.i_table#remove_all
	 */
	public void remove_all()
	{	c_toolkit_swing.c_tablemodel ds_model = (c_toolkit_swing.c_tablemodel) ds_jtable.getModel();
		// Clearing the data vector directly bypasses the model's notifications, so the
		// fireTableDataChanged below is what refreshes the view.
		ds_model.getDataVector().removeAllElements();
		ds_vecuser.removeAllElements();
		ds_model.fireTableDataChanged();
	}

	/**
	 * @see hob.awt.i_table#get_sort_column
	 */
	public int get_sort_column()
	{	return (! bo_sort_descending) ? this.im_sort_column : (this.im_sort_column | 0x80000000);
	}

	/**
	 * @see hob.awt.i_table#sort
	 * bit 31 indicates whether it's a descending sort (1) or is an ascending sort (0)
	 */
	public void sort( int im_column)
	{	int im_sort_column = im_column & 0x7fffffff;

		// Bit 31 is masked off to get the column. An argument of -1 or an out-of-range column
		// keeps the stored column and direction, and header clicks use this. For example,
		// 0x80000002 sorts column 2 descending and 2 sorts it ascending.
		if (im_column != -1 && im_sort_column >= 0 && im_sort_column < ds_jtable.getColumnCount())
		{	this.im_sort_column = im_sort_column;
			this.bo_sort_descending = ((im_column & 0x80000000) != 0);
		}
		im_sort_column = this.im_sort_column;

		c_toolkit_swing.c_tablemodel ds_model = (c_toolkit_swing.c_tablemodel)ds_jtable.getModel();
		int im_rowcount = ds_model.getRowCount();
		// Pairs each row's cell text (via toString, null for empty cells) with its original row
		// index. Arrays.sort on objects is stable, so rows with equal text keep their current
		// relative order.
		c_keyvalue_pair<String, Integer>[] dsarr_sortfrom = new c_keyvalue_pair[im_rowcount];
		for ( int rw = 0; rw < im_rowcount; rw++)
		{	Object ds_colval = ds_model.getValueAt( rw, im_sort_column);
			dsarr_sortfrom[rw] = new c_keyvalue_pair<String, Integer>( 
				(ds_colval != null) ? ds_colval.toString() : null,
				new Integer( rw));
		}
		Arrays.sort( dsarr_sortfrom, new c_columnsorter( ! this.bo_sort_descending));

		// The model's data vector is rewritten in place from a reordered copy, and the user vector
		// is replaced by its reordered copy, so row i and user data i still match.
		Vector dsvec_lines = ds_model.getDataVector();
		Vector<Object> dsvec_newlines = new Vector<Object>( im_rowcount);
		dsvec_newlines.setSize( im_rowcount);
		boolean bo_changed = false;

		Vector<T> dsvec_users = ds_vecuser;
		Vector<T> dsvec_newusers = new Vector<T>( im_rowcount);
		dsvec_newusers.setSize( im_rowcount);

		// collect the lines and user data in sorted order
		for ( int rw = 0; rw < im_rowcount; rw++)
		{	int im_index = ((Integer) dsarr_sortfrom[rw].get_value()).intValue();

			// If every row keeps its position, nothing is written back and no change event fires.
			if (im_index != rw)	{ bo_changed = true; }
			dsvec_newlines.setElementAt( dsvec_lines.elementAt( im_index), rw);
			dsvec_newusers.setElementAt( dsvec_users.elementAt( im_index), rw);
		}
		if (bo_changed)
		{	// re-compose the lines back to the data model's vector
			for ( int rw = 0; rw < im_rowcount; rw++)
			{	dsvec_lines.setElementAt( dsvec_newlines.elementAt( rw), rw);
			}
			ds_vecuser = dsvec_newusers;
			ds_model.fireTableDataChanged();
		}
	}

	/**
	 * @see java.awt.ItemSelectable#getSelectedObjects
	 * Not implemented
	 */
	public Object[] getSelectedObjects()
	{	return null;
	}

	/**
	 * @see hob.awt.event.i_item_multicaster#is_event_source
	 */
	public boolean is_event_source( ItemEvent i_event)
	{	return (i_event.getSource() == this);
	}

	/**
	 * Adds a single item listener to monitor selection events for the table
	 * @see javax.swing.ListSelectionModel#addListSelectionListener
	 * @see java.awt.ItemSelectable#addItemListener
	 */
	public synchronized void add_item_listener( ItemListener i_listener)
	{	if (i_listener == null) return;

		// The table subscribes to the selection model only when the first item listener arrives.
		// remove_item_listener unsubscribes once the multicaster is null again, so selection
		// events cost nothing without listeners.
		if (ds_itemlistener == null) { ds_jtable.getSelectionModel().addListSelectionListener( this); }
		ds_itemlistener = AWTEventMulticaster.add( ds_itemlistener, i_listener);
	}

	/**
	 * Remove a single item listener
	 * @see java.awt.ItemSelectable#removeItemListener
	 */
	public synchronized void remove_item_listener( ItemListener i_listener)
	{	if (i_listener == null) return;

		ds_itemlistener = AWTEventMulticaster.remove( ds_itemlistener, i_listener);
		if (ds_itemlistener == null) { ds_jtable.getSelectionModel().removeListSelectionListener( this); }
	}

	/**
	 * Adds a single action listener to monitor double-clicks and 'Enter' presses.
	 */
	public synchronized void add_action_listener( ActionListener i_listener)
	{	if (i_listener == null) return;

		// Mouse and key input are hooked only for the first action listener. When ds_popup is set,
		// no table mouse listener is added here.
		if (ds_actionlistener == null)
		{	if (ds_popup == null) { ds_jtable.addMouseListener( this); }
			ds_jtable.addKeyListener( this); // 'Enter' support for keyboard
		}
		ds_actionlistener = AWTEventMulticaster.add( ds_actionlistener, i_listener);
	}

	// ListSelectionListener implementation:
	public synchronized void valueChanged( ListSelectionEvent ds_evt)
	{	if (ds_itemlistener == null) return;
		// Intermediate events, such as those during a drag, are skipped so listeners get one event
		// per finished selection change.
		if (ds_evt.getValueIsAdjusting()) { return; }

		int im_selected = ds_jtable.getSelectedRow();
		// The item is null. The state is SELECTED while any row is selected and DESELECTED when
		// the selection became empty, so listeners read the row through get_selected_row.
		ItemEvent ds_itemevt= new ItemEvent( this, ItemEvent.ITEM_STATE_CHANGED, null,
			(im_selected >= 0) ? ItemEvent.SELECTED : ItemEvent.DESELECTED
		);
		ds_itemlistener.itemStateChanged( ds_itemevt);
	}

	/*
	 * Wrapper for similar 'add_item_listener' method
	 */
	public void addItemListener( ItemListener ds_l)
	{	add_item_listener( ds_l);
	}

	/*
	 * Wrapper for similar 'remove_item_listener' method
	 */
	public void removeItemListener( ItemListener ds_l)
	{	remove_item_listener( ds_l);
	}

	/*
	 * Check to see if it is a column header click. If so, initiate sorting of the columns.
	 * If a listener set, then notify it about mouse double-click.
	 */
	public void mouseClicked( MouseEvent ds_evt)
	{	JTableHeader ds_header = ds_jtable.getTableHeader();
		Component ds_source = (Component) ds_evt.getComponent();

		// The same listener serves the header and the table body, so the event source decides
		// which path runs.
		if (ds_header == ds_source || ds_header.isAncestorOf( ds_source))
		{	// Sorting
			int im_column = ds_header.columnAtPoint( ds_evt.getPoint());
			if (im_column < 0) return;

			// The view column is matched to a model column by comparing the header identifier with
			// the model's column names, because view and model column positions can differ.
			String str_colname = (String) ds_header.getColumnModel().getColumn( im_column).getIdentifier();
			c_toolkit_swing.c_tablemodel ds_model = (c_toolkit_swing.c_tablemodel) ds_jtable.getModel();
			for ( int im_index = 0, im_count = ds_model.getColumnCount(); im_index < im_count; im_index++)
			{	if (! str_colname.equals( ds_model.getColumnName( im_index))) { continue; }

				// Clicking the current sort column flips its direction, and any other column
				// starts ascending. For example, from the initial state (column 0 ascending), the
				// first click on column 0's header sorts it descending.
				if (im_sort_column == im_index)
				{	this.bo_sort_descending = ! bo_sort_descending;
				}
				else
				{	this. im_sort_column = im_index;
					bo_sort_descending = false;
				}
				// -1 makes sort use the column and direction just stored.
				sort( -1);
				break;
			}
		}
		else
		{	if (ds_evt.getClickCount() != 2) return; // filter not double-click

			// A double-click below the last row gives -1 and fires nothing.
			int im_row = ds_jtable.rowAtPoint( ds_evt.getPoint());
			if (im_row < 0 || this.ds_actionlistener == null) return;
			
			// Fire event with the row index as action command.
			// The event source is the Swing table
			this.ds_actionlistener.actionPerformed( new ActionEvent( ds_jtable, 
				ActionEvent.ACTION_PERFORMED, Integer.toString( im_row), ds_evt.getModifiers()));
		}
	}

	public void mouseEntered( MouseEvent ds_evt)
	{
	}

	public void mouseExited( MouseEvent ds_evt)
	{
	}

	public void mousePressed( MouseEvent ds_evt)
	{	// popup support 
		// Popup handling runs only when ds_popup is set.
		if (this.ds_popup == null || ! ds_evt.isPopupTrigger()) { return; }

		// select the row under cursor
		int im_selected = ds_jtable.rowAtPoint( ds_evt.getPoint());
		// Selecting the row under the cursor first lets popup actions find their target through
		// get_selected_row.
		if (im_selected >= 0)
			ds_jtable.getSelectionModel().setSelectionInterval( im_selected, im_selected);

		get_toolkit().popup_menu_show( this.ds_popup, ds_evt);
		ds_evt.consume();
	}

	/**
	 * Release is routed to mousePressed because, depending on the platform, isPopupTrigger is true
	 * on either the press or the release.
	 */
	public void mouseReleased( MouseEvent ds_evt)
	{	this.mousePressed( ds_evt);
	}

	/*
	 * 'Enter' pressed support
	 */
	public void keyPressed( KeyEvent ds_ke)
	{	if (ds_ke.getKeyCode() != KeyEvent.VK_ENTER) { return; }

		// Fires on the selected row with the same command format as a double-click. Consuming the
		// event keeps the JTable's own Enter key binding from also running.
		int im_row = get_selected_row();
		if (im_row < 0 || this.ds_actionlistener == null) return;
		this.ds_actionlistener.actionPerformed( new ActionEvent( ds_jtable, 
			ActionEvent.ACTION_PERFORMED, Integer.toString( im_row), ds_ke.getModifiers()));
		ds_ke.consume();
	}

	public void keyReleased( KeyEvent ds_ke)
	{
	}

	public void keyTyped( KeyEvent ds_ke)
	{
	}

	/*
	 * Renderer for every table column.
	 * To support personal icon for each cell
	 */
	public Component getTableCellRendererComponent( JTable ds_table, Object ds_value,
		boolean bo_selected, boolean bo_hasFocus, int row, int column)
	{	// one renderer object shared by all columns, created on first use
		DefaultTableCellRenderer ds_renderer = this.ds_renderer;
		if (ds_renderer == null)
			this.ds_renderer = ds_renderer = new DefaultTableCellRenderer();

		String str_text;

		if ( ds_value instanceof c_cellinfo)
		{	c_cellinfo ds_cinfo = (c_cellinfo) ds_value;

			// The single ImageIcon is reused by swapping its image, because Swing paints with the
			// returned component before it asks for the next cell.
			if (ds_cinfo.ds_icon != null)
			{	if (this.ds_imgicon == null)
					this.ds_imgicon = new ImageIcon( ds_cinfo.ds_icon);
				else
					this.ds_imgicon.setImage( ds_cinfo.ds_icon);
				ds_renderer.setIcon( this.ds_imgicon); // image changed
			}
			else
			{	ds_renderer.setIcon( null);
			}

			str_text = ds_cinfo.str_text;
		}
		else
		{	ds_renderer.setIcon( null);
			// Plain values are cast to String. The delegate renderer then applies the selection
			// and focus colours.
			str_text = (String) ds_value;
		}

		return ds_renderer.getTableCellRendererComponent( ds_table, str_text,
			bo_selected, bo_hasFocus, row, column);
	}
}
