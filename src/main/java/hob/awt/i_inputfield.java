/*
 * Declares an editable field whose value is a string, with action and text listeners and a
 * pluggable validator that decides whether the current text is valid.
 */
package hob.awt;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.TextListener;

/**
 * interface repraesents a field with a value that has a string representation
 */
public interface i_inputfield extends i_component
{
	public String get_text();
	public void set_text(String text);
	public void set_adjustable(boolean adjustable);
	public void add_action_listener(ActionListener ds_listener);
	public void add_text_listener(TextListener ds_listener);
	/**
	 * The data object given here goes with the validator; each i_validator method takes the field
	 * and an Object data argument.
	 */
	public void set_validator(i_validator ds_checker, Object ds_data);
	public i_validator get_validator();
	public Object get_userdata();
	public boolean is_valid();
	public String get_validated_text();
	public void set_background(Color ds_color);
	public void check_validity();

	// text-validator
	public interface i_validator
	{
		/**
		 * Decides validity from the field and the data object.
		 */
		public boolean validator_check_valid(i_inputfield ds_field, Object ds_data);
		public String validator_get_value(i_inputfield ds_field, Object ds_data);
		public String validator_message(String ts_message, Object ds_data);
	}
}
