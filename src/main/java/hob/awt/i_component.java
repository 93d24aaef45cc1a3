/*
 * Declares what a toolkit-neutral component offers: its toolkit and peer, visibility, location and
 * size, enabling, focus, font, and key and focus listeners, plus keystroke and action bindings.
 */
package hob.awt;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * interface to get full access to awt component
 */
public interface i_component
{
	public hob.awt.ca_toolkit get_toolkit();
	
	/**
	 * The peer comes back as a plain Object, so callers must cast it to the concrete type of the
	 * toolkit in use.
	 */
	public Object get_peer();
	public boolean is_visible();
	public void set_visible(boolean visible);
	public boolean is_showing();
	public Point get_location_on_screen();
	public Point get_location();
	public void set_location(Point ds_p);
	public Dimension get_size();
	public void set_size(Dimension ds_size);
	public void set_bounds(Rectangle ds_bounds);
	public Dimension get_preferred_size();
	public void set_cursor(Object ds_cursor);
	public void set_enabled(boolean enable);
	public void set_enabled_by_parent(boolean enable);
	public boolean is_enabled();
	public void request_focus();
	public void validate();
	/**
	 * The parent is an i_container, which itself extends i_component, so components form a tree.
	 */
	public i_container get_parent();
	public void add_key_listener(KeyListener ds_listener);
	public void add_focus_listener(FocusListener ds_listener);
	public void add_keystroke(int im_type, Object ds_keystroke, Object ds_action);
	public void add_action_mapping(Object ds_id, ActionListener ds_listener, String ts_command);
	public boolean is_event_source(KeyEvent ds_ke);
	public void set_font(Font ds_font);
	public Font get_font();
}
