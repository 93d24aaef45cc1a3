package hob.awt;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * interface implements a 2d-table
 */
public interface i_table<T> extends i_component
{
	// get column count
	public int get_column_count();

	// get the column sizes by names
	public int get_column_sizes(String []stringArray, int [] intArray);

	// set sizes by names
	public void set_column_sizes(String [] linStrArray, int [] linIntArray);

	// set visibility of a column
	public void set_column_visible(String ts_column, boolean b_vis);

	// add array of strings as row and set core userdata
	public int add_row(String [] linStrArray, T core_userdata);

	// set array of string as row and set core userdata
	public int set_row_at(String [] linStrArray, T core_userdata, int im_row);

	// get the icon at stated column and row
	public Image get_icon_at(int im_row, int im_col);

	// set the icon at stated column and row
	public void set_icon_at(Image ds_icon, int im_row, int im_col);

	// get row count
	public int get_row_count();

	// get selected row index
	public int get_selected_row();

	// get string at
	public String get_value_at(int im_row, int im_col);

	// get user-data of remembered row
	public T get_row_user_data(int im_row);

	// select single row
	public void select_row(int im_row);

	// remove row with index from table
	public void remove_row(int im_row);

	// remove all rows from table
	public void remove_all();

	// get sort column
	public int get_sort_column();

	// sort table by column im_column
	public void sort(int im_column);

	// add a change listener
	public void add_item_listener(ItemListener ds_listener);

	// returns true, when an itemEvent is sent by the table
	public boolean is_event_source(ItemEvent ds_event);

	// add enter listener
	public void add_action_listener(ActionListener ds_listener);
}
