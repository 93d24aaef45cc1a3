/*
 * Wraps a JComboBox as an i_choice with text, action and validation support. Selection and item
 * calls are forwarded to the combo. Text listeners are hooked in lazily, to item events for a
 * fixed list or to the editor's document or action events when editable, and all of these funnel
 * into fire_text_value_changed. Pressing Enter becomes an action event carrying the current text.
 * Setting a validator registers this object as its own text listener, so each text change reruns
 * check_validity, which records the result in bo_invalid.
 */
package hob.awt.tkswing;

import hob.awt.i_choice;
import hob.awt.i_container;
import hob.awt.i_inputfield;
import hob.awt.tkawt.c_component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public class c_choice
extends c_component
implements i_choice,
           java.awt.event.ActionListener, java.awt.event.ItemListener,
           java.awt.event.KeyListener, java.awt.event.TextListener,
           javax.swing.event.DocumentListener
{
  /**
   * Background captured at construction, from the editor when editable; set_background(null)
   * restores it.
   */
  private final java.awt.Color ds_default_bg;

  // handlers
  private java.awt.event.ActionListener ds_actionlistener;
  private java.awt.event.TextListener   ds_textlistener;

  // validation
  private i_inputfield.i_validator ds_validator;
  /**
   * Opaque value handed back to the validator on every check and value request.
   */
  private Object     ds_userdata;
  /**
   * True when the last validator check failed; cleared when the validator is removed, so is_valid
   * reports true without a validator.
   */
  private boolean    bo_invalid;
  /**
   * Set while the validator runs, so a validator that calls set_enabled or set_visible does not
   * re-enter check_validity.
   */
  private boolean    bo_checking_validity;
  //////////////////////////////

  public c_choice(i_container icmpparent, JComboBox dscmppeer, Object dscmpuserdata)
  {
    super(icmpparent, dscmppeer, dscmpuserdata);
    // For an editable combo the visible field is the editor component, so its background is the
    // one set_background changes later.
    if (dscmppeer.isEditable())
      ds_default_bg = dscmppeer.getEditor().getEditorComponent().getBackground();
    else ds_default_bg = dscmppeer.getBackground();
  }

  // ----- i_choice ---------------------------------------------------------

  public void add_item(String sfoo)
  { ((JComboBox) ds_cmppeer).addItem(sfoo); }

  /**
   * Removes only the first entry whose equals matches, scanning from index 0; returns false when
   * none matches, and a null stored item would throw.
   */
  public boolean remove_item(String sfoo)
  {
    JComboBox dscmp = (JComboBox) ds_cmppeer;
    int ichoices = dscmp.getItemCount();
    for (int ilpchoice = 0;ilpchoice<ichoices;++ilpchoice)
      if (dscmp.getItemAt(ilpchoice).equals(sfoo) == false) continue;
      else { dscmp.removeItemAt(ilpchoice); return true; }
    return false;
  }

  public void select(String sfoo)
  { ((JComboBox) ds_cmppeer).setSelectedItem(sfoo); }

  public void select(int ifoo)
  { ((JComboBox) ds_cmppeer).setSelectedIndex(ifoo); }

  public int get_selected_index()
  { return ((JComboBox) ds_cmppeer).getSelectedIndex(); }

  /**
   * The cast means an item that is not a String throws ClassCastException; null when nothing is
   * selected.
   */
  public String get_selected_item()
  { return (String) ((JComboBox) ds_cmppeer).getSelectedItem(); }

  public int get_item_count()
  { return ((JComboBox) ds_cmppeer).getItemCount(); }

  public void remove_all()
  { ((JComboBox) ds_cmppeer).removeAllItems(); }

  // ----- i_itemselectable -------------------------------------------------

  public void add_item_listener(ItemListener l)
  { ((JComboBox) ds_cmppeer).addItemListener(l); }

  public void remove_item_listener(ItemListener l)
  { ((JComboBox) ds_cmppeer).removeItemListener(l); }

  public boolean is_event_source(ItemEvent item_event)
  { return item_event.getSource() == ds_cmppeer; }

  // ----- i_textcomponent --------------------------------------------------

  public String get_text()
  {
    JComboBox dscombo = (JComboBox) ds_cmppeer;
    // An editable combo may hold typed text that is not in the list, so the editor's current item
    // is read instead of the selection.
    if (dscombo.isEditable())
      return (String) dscombo.getEditor().getItem();
    else
    {
      String sval = get_selected_item();
      // A non-editable combo with no selection yields the empty string rather than null.
      return (sval == null) ? "" : sval;
    }
  }

  public void set_text(String sfoo)
  {
    // null becomes the empty string; on a non-editable combo, text that is not in the list leaves
    // the selection as it was.
    if (sfoo == null) sfoo = "";
    select(sfoo);
  }

  /**
   * Reruns the validator after the state change; check_validity does nothing when no validator is
   * set.
   */
  public void set_enabled(boolean benabled)
  {
    super.set_enabled(benabled);
    check_validity();
  }

  // overridden for validation
  public void set_visible(boolean bvisible)
  {
    // Same revalidation as set_enabled, after the visibility change.
    super.set_visible(bvisible);
    check_validity();
  }

  // ----- i_textcomponent
  public void set_adjustable(boolean badjustable)
  { set_enabled(badjustable); }

  public synchronized void add_action_listener(java.awt.event.ActionListener dslistener)
  {
    if (dslistener == null) return;
    // The key listener is attached only for the first action listener; later ones just extend the
    // multicaster chain.
    if (ds_actionlistener == null)
    {
      // An editable choice's editor holds the focus, so Enter arrives there.
      JComboBox dscmp = (JComboBox) ds_cmppeer;
      (dscmp.isEditable() ? dscmp.getEditor().getEditorComponent() : dscmp).addKeyListener(this);
    }
    ds_actionlistener = java.awt.AWTEventMulticaster.add(ds_actionlistener, dslistener);
  }

  public synchronized void add_text_listener(java.awt.event.TextListener dslistener)
  {
    if (dslistener == null) return;
    // Exactly one underlying source is wired on the first text listener: item events for a fixed
    // list, document edits for a text editor, and otherwise the combo's action events.
    if (ds_textlistener == null)
    {
      JComboBox dscmp = (JComboBox) ds_cmppeer;
      if (dscmp.isEditable() == false) add_item_listener(this);
      else
      {
        java.awt.Component dscmpedit = dscmp.getEditor().getEditorComponent();
        if (dscmpedit instanceof JTextComponent)
          ((JTextComponent) dscmpedit).getDocument().addDocumentListener(this);
        else dscmp.addActionListener(this);
      }
    }
    ds_textlistener = java.awt.AWTEventMulticaster.add(ds_textlistener, dslistener);
  }

  public synchronized void remove_text_listener(java.awt.event.TextListener dslistener)
  {
    if (dslistener == null) return;
    ds_textlistener = java.awt.AWTEventMulticaster.remove(ds_textlistener, dslistener);
    // Detaches once the last listener is gone, choosing the source by the same editability test as
    // add_text_listener, so editability must not change while text listeners are attached.
    if (ds_textlistener == null)
    {
      JComboBox dscmp = (JComboBox) ds_cmppeer;
      if (dscmp.isEditable() == false) remove_item_listener(this);
      else
      {
        java.awt.Component dscmpedit = dscmp.getEditor().getEditorComponent();
        if (dscmpedit instanceof JTextComponent)
          ((JTextComponent) dscmpedit).getDocument().removeDocumentListener(this);
        else dscmp.removeActionListener(this);
      }
    }
  }

  // ----- listener ---------------------------------------------------------

  public void itemStateChanged(ItemEvent evt)
  { fire_text_value_changed(); }

  /**
   * Item, action and document events each map to one TEXT_VALUE_CHANGED event; a selection change
   * usually brings a deselect and a select item event, so listeners may be told twice.
   */
  public void actionPerformed(java.awt.event.ActionEvent evt)
  { fire_text_value_changed(); }

  public void changedUpdate(javax.swing.event.DocumentEvent e)
  { fire_text_value_changed(); }

  public void insertUpdate(javax.swing.event.DocumentEvent e)
  { fire_text_value_changed(); }

  public void removeUpdate(javax.swing.event.DocumentEvent e)
  { fire_text_value_changed(); }

  /**
   * The event's source is this wrapper, not the combo peer, and the chain is called while holding
   * this object's lock.
   */
  private synchronized void fire_text_value_changed()
  {
    if (ds_textlistener != null)
    {
      java.awt.event.TextEvent evt = new java.awt.event.TextEvent(this, java.awt.event.TextEvent.TEXT_VALUE_CHANGED);
      ds_textlistener.textValueChanged(evt);
    }
  }

  public synchronized void keyPressed(java.awt.event.KeyEvent kev)
  {
    // Only Enter fires; the action command is the current text from get_text, and the key's
    // modifiers are passed on.
    if (kev.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
      if (ds_actionlistener != null) // can't be null when we receive key events;
        ds_actionlistener.actionPerformed(new java.awt.event.ActionEvent(this,
                  java.awt.event.ActionEvent.ACTION_PERFORMED, get_text(),
                  kev.getModifiers()));
  }
  public void keyReleased(java.awt.event.KeyEvent kev) { }
  public void keyTyped(java.awt.event.KeyEvent kev)	   { }

  // ----- validation -------------------------------------------------------

  public boolean is_valid() { return bo_invalid == false; }

  /**
   * Without a validator the raw text is returned; otherwise the validator derives the value from
   * this component and the stored userdata.
   */
  public String get_validated_text()
  {
    if (ds_validator == null)
      return get_text();
    return ds_validator.validator_get_value(this, ds_userdata);
  }

  /**
   * Returns early when neither the validator nor the userdata changed. Removing the validator
   * detaches the text listener and clears the invalid flag. Installing the first one attaches it,
   * and every new validator or userdata is checked once straight away.
   */
  public void set_validator(i_inputfield.i_validator vfoo,
                            Object rx)
  {
    final i_inputfield.i_validator old_validator = ds_validator;
    final Object       old_userdata  = ds_userdata;
    if (old_validator == vfoo && old_userdata == rx) return;
    ds_validator = vfoo;
    ds_userdata = rx;
    if (vfoo == null)
    {
      if (old_validator == null) return; // not a validator
      remove_text_listener(this);
      bo_invalid = false;
      return;
    }
    if (old_validator == null)
    { // first validator: attach listener
      add_text_listener(this);
    }
    // Example: a validator that rejects empty text, set on an empty editable choice, leaves
    // bo_invalid true and is_valid false until text arrives and check_validity runs again.
    bo_invalid = vfoo.validator_check_valid(this, rx) == false;
  }

  public i_inputfield.i_validator get_validator() { return ds_validator; }

  public Object get_userdata() { return ds_userdata; }

  public void check_validity()
  {
    if (
     (ds_validator == null) ||
     bo_checking_validity // recursion guard
    )
      return;
    bo_checking_validity = true;
    bo_invalid = ds_validator.validator_check_valid(this, ds_userdata) == false;
    bo_checking_validity = false;
  }

  /**
   * Reached through the text listener registration made in set_validator.
   */
  public void textValueChanged(java.awt.event.TextEvent foo)
  { check_validity(); }

  // ----- background

  public void set_background(java.awt.Color bgfoo)
  {
    // The editor is colored when editable because it covers the combo's face; null restores the
    // background captured in the constructor.
    JComboBox dscmp = (JComboBox) ds_cmppeer;
    java.awt.Component dscmpeditor = (dscmp.isEditable()) ?
                             dscmp.getEditor().getEditorComponent() :
                                                          dscmp;
    dscmpeditor.setBackground((bgfoo == null) ? ds_default_bg : bgfoo);
  }
}
