/*
 * Wraps a Swing text component as a toolkit input field, with text access, editability and an
 * optional validator that marks the current text valid or invalid. Document insertions, removals
 * and attribute changes become AWT TextEvents for the registered text listeners. Setting a
 * validator registers the field as its own text listener, so every edit reruns the validator and
 * updates the invalid flag. Enabling, showing and set_adjustable also rerun the check, and a
 * reentrancy flag suppresses nested checks. When asked to, the field selects all its text on focus
 * gain if it is editable.
 */
package hob.awt.tkswing;

import hob.awt.i_container;
import hob.awt.i_inputfield;
import hob.awt.i_textfield;
import hob.awt.tkawt.c_component;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.JTextComponent;

public class c_textfield extends c_component implements i_textfield, 
  FocusListener, TextListener, DocumentListener
{
  /**
   * Kept separate from ds_cmppeer, which goes to the superclass. Text, document, focus and
   * background go through this component, while TextEvents and action listeners use ds_cmppeer.
   */
  private final JTextComponent ds_txt;
  /**
   * Created once, so set_background can detect a restore by comparing against this exact instance.
   */
  private final Color ds_default_bg;
  /**
   * Multicaster chain, null when empty; the field is registered on the document exactly while this
   * is non-null.
   */
  private TextListener         ds_textlistener;
  private i_inputfield.i_validator ds_validator;
  private Object               ds_userdata;
  /**
   * Result of the last validator check, inverted; reset to false when the validator is removed.
   */
  private boolean              bo_invalid;
  /**
   * Reentrancy guard: while true, check_validity does nothing.
   */
  private boolean              bo_checking_validity;

  /** Creates a new instance of c_textfield */
  public c_textfield(i_container i_cnt_container,
                     JComponent ds_cmppeer, Object ds_userdata, 
                     JTextComponent ds_txt, boolean bo_auto_selectall)
  {
    super(i_cnt_container, ds_cmppeer, ds_userdata);
    this.ds_txt = ds_txt;
    // default background kept as a UI resource
    ds_default_bg = new ColorUIResource(ds_cmppeer.getBackground());
    // With auto-select on, focusGained selects all text each time the field gains focus.
    if (bo_auto_selectall)
      ds_txt.addFocusListener(this);
  }
  
  protected Component get_control_peer()
   { return ds_txt; }

  public String get_text()
   {
     String str_txt;
     
     str_txt = ds_txt.getText();
     // Null and empty text both yield "", so callers never receive null.
     return (((str_txt != null) && (str_txt.length() != 0)) ? str_txt : "");
   }

  public void set_text(String str_txt)
   { ds_txt.setText(str_txt); }

  public void set_editable(boolean bo_edit)
   {
     // bit 8: editable
     im_flags = bo_edit ? (im_flags | 8) : (im_flags & ~8);
     ds_txt.setEditable(bo_edit);
   }

  public void set_enabled(boolean bo_enabled)
   {
     super.set_enabled(bo_enabled);
     // Reruns the validator, if any, so is_valid reflects the new state.
     check_validity();
   }

  public void set_visible(boolean bo_visible)
   {
     super.set_visible(bo_visible);
     check_validity();
   }
  
  public synchronized void add_text_listener(TextListener ds_textlistener)
   {
     if (ds_textlistener == null)
       return;
     // Only the first listener attaches the field to the document; later ones just extend the
     // chain.
     if (this.ds_textlistener == null)
       ds_txt.getDocument().addDocumentListener(this);
     this.ds_textlistener = AWTEventMulticaster.add(this.ds_textlistener, 
                                                    ds_textlistener);
   }

  public synchronized void remove_text_listener(TextListener ds_textlistener)
   {
     if (ds_textlistener == null)
       return;
     this.ds_textlistener = AWTEventMulticaster.remove(this.ds_textlistener,
                                                       ds_textlistener);
     // Once the last listener is gone, the field detaches so edits no longer build events.
     if (this.ds_textlistener == null)
       ds_txt.getDocument().removeDocumentListener(this);
   }

  //+ i_textfield
  public boolean is_event_source(TextEvent ds_ev)
    { return (get_peer() == ds_ev.getSource()); }
  
  public void add_action_listener(ActionListener ds_listener)
   {
     // Action listeners attach only when the peer is a JTextField; otherwise the call is silently
     // ignored.
     if (ds_cmppeer instanceof JTextField)
       ((JTextField) ds_cmppeer).addActionListener(ds_listener);
   }
  
  public boolean is_event_source(ActionEvent ds_ev)
   { return (get_peer() == ds_ev.getSource()); }
  //-

  public synchronized void changedUpdate(DocumentEvent ds_doc_event)
   {
     TextEvent ds_ev;
     
     if (ds_textlistener != null)
      { 
        // The event source is ds_cmppeer, not the text component.
        ds_ev = new TextEvent(ds_cmppeer, TextEvent.TEXT_VALUE_CHANGED);
        ds_textlistener.textValueChanged(ds_ev);
      }
   }
  
  /**
   * Insertions and removals share one handler, so every document change yields one
   * TEXT_VALUE_CHANGED event.
   */
  public void insertUpdate(DocumentEvent ds_doc_event)
   { changedUpdate(ds_doc_event); }
  
  public void removeUpdate(DocumentEvent ds_doc_event)
   { changedUpdate(ds_doc_event); }

  //+ i_inputfield
  public void set_adjustable(boolean bo_adjustable)
   {
     boolean bo_checking_validity;
     
     // Saves the guard and forces it on, so set_enabled and set_editable skip their own checks.
     // After restoring it, one check runs: two suppressed checks, one real.
     bo_checking_validity = this.bo_checking_validity;
     this.bo_checking_validity = true;
     set_enabled(bo_adjustable);
     set_editable(bo_adjustable);
     this.bo_checking_validity = bo_checking_validity;
     
     check_validity();
   }
  
  public boolean is_valid()
   { return !bo_invalid; }
  
  public String get_validated_text()
   {
     i_inputfield.i_validator ds_validator;
     
     ds_validator = this.ds_validator;
     // Without a validator this is the plain text; otherwise the validator derives the value using
     // the stored userdata.
     return ((ds_validator == null) ? get_text() : 
             ds_validator.validator_get_value(this, ds_userdata));
   }
  
  public void set_validator(i_inputfield.i_validator ds_new_validator, 
                            Object ds_new_userdata)
   { 
     i_inputfield.i_validator ds_old_validator;
     Object ds_old_userdata;
     
     ds_old_validator = ds_validator;
     ds_old_userdata = ds_userdata;
     // Same validator and same userdata: nothing changes, so no duplicate listener and no recheck.
     if ((ds_old_validator == ds_new_validator) && 
         (ds_old_userdata == ds_new_userdata))
       return;
     ds_validator = ds_new_validator;
     ds_userdata = ds_new_userdata;
     if (ds_new_validator == null)
      { 
        // Detaches only if a validator was attached, since only then was the field listening to
        // itself.
        if (ds_old_validator == null)
          return;
        remove_text_listener(this);
        bo_invalid = false;
        return;
      }
     // Moving from no validator to one makes edits trigger textValueChanged and so check_validity.
     // Swapping one validator for another keeps the existing registration.
     if (ds_old_validator == null)
       add_text_listener(this);
     // Evaluated at once against the current text, without going through the reentrancy guard.
     bo_invalid = !ds_new_validator.validator_check_valid(this, ds_userdata);
   }
  
  public i_inputfield.i_validator get_validator()
   { return ds_validator; }
  
  public Object get_userdata()
   { return ds_userdata; }
  
  public void check_validity()
   {
     i_inputfield.i_validator ds_validator;
     
     ds_validator = this.ds_validator;
     // Skipped when there is no validator or when a check is already in progress.
     if ((ds_validator != null) && !bo_checking_validity)
      {
        bo_checking_validity = true;
        bo_invalid = !ds_validator.validator_check_valid(this, ds_userdata);
        bo_checking_validity = false;
      } 
   }
  
  public void textValueChanged(TextEvent ds_ev)
   { check_validity(); }
  
  public void set_background(Color ds_bg_color)
   {
     // Null means restore the default background.
     if (ds_bg_color == null)
       ds_bg_color = ds_default_bg;
     // Identity comparison: setting the same instance again does nothing.
     if (ds_txt.getBackground() == ds_bg_color)
       return;
     ds_txt.setBackground(ds_bg_color);
     // When the default is restored, an "enabled" property change fires with old and new values
     // that always differ. It is therefore always delivered, though the enabled state itself is
     // unchanged.
     if (ds_bg_color == ds_default_bg)
      {
        boolean bo_enabled;
     
        bo_enabled = ds_txt.isEnabled();
        ds_txt.firePropertyChange("enabled", !bo_enabled, bo_enabled);
      }
   }
  //-
  
  //+ FocusListener
  public void focusGained(FocusEvent ds_ev)
   { if (ds_txt.isEditable()) ds_txt.selectAll(); }
  
  public void focusLost(FocusEvent ds_ev)
   { }
  //-
}
