package hob.awt;

/**
 * interface to get full access to progressbar
 */
public interface i_progressbar extends i_component
{
	public void set_string(String ts_text);
	public void set_string_painted(boolean b_paint);
	/**
	 * The argument is named as a percentage of completion.
	 */
	public void set_value(int im_percent);
}
