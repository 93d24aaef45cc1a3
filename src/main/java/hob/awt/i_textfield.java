package hob.awt;

import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;

/**
 * interface repraesents a field with a value that has a string representation
 */
public interface i_textfield extends i_inputfield
{
	@Override
	public String get_text();
	@Override
	public void set_text(String s_text);
	public void set_editable(boolean bo_edit);
	/**
	 * Two overloads let text changes and Enter actions be matched to this field.
	 */
	public boolean is_event_source(TextEvent ds_evt);
	public boolean is_event_source(ActionEvent ds_evt);
}
