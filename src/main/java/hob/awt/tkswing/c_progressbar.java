package hob.awt.tkswing;

import hob.awt.i_container;
import hob.awt.i_progressbar;
import hob.awt.tkawt.c_component;

import javax.swing.JProgressBar;

/**
 * hob wrapper for JProgressBar
 */
public class c_progressbar extends c_component implements i_progressbar
{	public c_progressbar( i_container ds_parent, JProgressBar ds_cmppeer, Object ds_ud)
	{	super(ds_parent, ds_cmppeer, ds_ud);
	}
	/**
	 * @param str_text
	 * @see javax.swing.JProgressBar#setString
	 */
	public void set_string( String str_text)
	{	((JProgressBar)ds_cmppeer).setString( str_text);
	}
	/**
	 * @param bo_state
	 * @see javax.swing.JProgressBar#setStringPainted
	 */
	public void set_string_painted( boolean bo_state)
	{	((JProgressBar)ds_cmppeer).setStringPainted( bo_state);
	}
	/**
	 * @param im_value
	 * @see javax.swing.JProgressBar#setValue
	 */
	public void set_value( int im_value)
	{	((JProgressBar)ds_cmppeer).setValue( im_value);
	}
}
