/*
 * Presents a list held inside a JScrollPane as an i_list and as an AWT ItemSelectable. The scroll
 * pane is the peer given to the base class, while item access, selection and listener wiring go to
 * the separate c_jlist. Selection changes become item events whose source is this wrapper. Double
 * clicks, and Enter on a selected entry, become action events whose source is the scroll pane.
 * Listener chains are built with AWTEventMulticaster, and the Swing listeners underneath are
 * attached lazily on the first registration.
 */
package hob.awt.tkswing;

import hob.awt.i_container;
import hob.awt.i_list;
import hob.awt.tkawt.c_component;

import java.awt.event.ItemEvent;

import javax.swing.JScrollPane;

public class c_list
extends c_component
implements i_list,
           java.awt.ItemSelectable,
           java.awt.event.KeyListener,
           java.awt.event.MouseListener,
           javax.swing.event.ListSelectionListener
{
  /**
   * The inner list control; the base class peer is the scroll pane around it.
   */
  private c_toolkit_swing.c_jlist ds_jlist;

  // handlers
  private java.awt.event.ItemListener  ds_itemlistener;
  private java.awt.event.ActionListener ds_actionlistener;

  // implementation
  public c_list(i_container parent,
                JScrollPane peer,
                Object userdata,
                c_toolkit_swing.c_jlist jlist)
  {
    super(parent, peer, userdata);
    ds_jlist = jlist;
  }

  protected java.awt.Component get_control_peer() { return ds_jlist; }

  // ----- i_list -----------------------------------------------------------

  public void add(String item)
  { ds_jlist.add_item(item); }
  public void remove_all()
  {  ds_jlist.remove_all(); }
  public int get_selected_index()
  { return ds_jlist.getSelectedIndex(); }
  /**
   * The cast means a non-String entry throws ClassCastException; null when nothing is selected.
   */
  public String get_selected_item()
  { return (String) ds_jlist.getSelectedValue(); }
  public String get_item(int index)
  { return (String) ds_jlist.getModel().getElementAt(index); }
  public void select(int item)
  { ds_jlist.setSelectedIndex(item); }

  // ----- i_list -----------------------------------------------------------

  public synchronized void add_item_listener(java.awt.event.ItemListener dslistener)
  {
    if (dslistener == null) return;
    // Subscribes to the list only once; later listeners just extend the chain.
    if (ds_itemlistener == null)
      ds_jlist.addListSelectionListener(this);
    ds_itemlistener = java.awt.AWTEventMulticaster.add(ds_itemlistener, dslistener);
  }

  public synchronized void remove_item_listener(java.awt.event.ItemListener dslistener)
  {
    if (dslistener == null) return;
    ds_itemlistener = java.awt.AWTEventMulticaster.remove(ds_itemlistener, dslistener);
    // Unsubscribes from the list when the last item listener is removed.
    if (ds_itemlistener == null)
      ds_jlist.removeListSelectionListener(this);
  }

  public synchronized void add_action_listener(java.awt.event.ActionListener dslistener)
  {
    if (dslistener == null) return;
    // The mouse and key listeners are added together on the first action listener, so both double
    // clicks and Enter fire actions.
    if (ds_actionlistener == null)
    {
      ds_jlist.addMouseListener(this);
      ds_jlist.addKeyListener(this);
    }
    ds_actionlistener = java.awt.AWTEventMulticaster.add(ds_actionlistener, dslistener);
  }

  // forwards list selection changes as item events
  public synchronized void valueChanged(javax.swing.event.ListSelectionEvent foo)
  {
    // The event carries no item and a state of -1, so listeners must ask for the selection
    // themselves. Every list selection event, including intermediate adjusting ones, produces one.
    if (ds_itemlistener != null)
    {
      java.awt.event.ItemEvent evt = new java.awt.event.ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                                                      null, -1
                                                     );
      ds_itemlistener.itemStateChanged(evt);
    }
  }

  // ----- i_itemselectable -------------------------------------------------

  // @see java.awt.ItemSelectable#addItemListener(java.awt.event.ItemListener)
  public void addItemListener(java.awt.event.ItemListener li)
  { add_item_listener(li); }

  // @see java.awt.ItemSelectable#getSelectedObjects()
  public Object[] getSelectedObjects()
  { return ds_jlist.getSelectedValues(); }

  // @see java.awt.ItemSelectable#removeItemListener()
  public void removeItemListener(java.awt.event.ItemListener listener)
  { remove_item_listener(listener); }

  // @see i_list#is_event_source(ItemEvent)
  public boolean is_event_source(java.awt.event.ItemEvent e)
  { return e.getSource() == this; }

  // ----- mousetouched
  public void mouseClicked(java.awt.event.MouseEvent evt)
  {
    // Only a double click counts. locationToIndex returns the nearest cell, and -1 only for an
    // empty list.
    if (evt.getClickCount() != 2) return;
    // no item at the click position
    int index = ds_jlist.locationToIndex(evt.getPoint());
    if (index < 0) return;
    // The handler is read once into a local so the same chain is both checked and called.
    java.awt.event.ActionListener dshandler = ds_actionlistener;
    String sval = get_item(index);
    if ((dshandler == null) || (sval == null)) return;
    // The source is the scroll pane and the command is the clicked entry's text, unlike item
    // events, which name this wrapper.
    dshandler.actionPerformed(new java.awt.event.ActionEvent(ds_cmppeer,
                       java.awt.event.ActionEvent.ACTION_PERFORMED, sval,
                       evt.getModifiers()));
  }

  public void mouseEntered(java.awt.event.MouseEvent evt) { }
  public void mouseExited(java.awt.event.MouseEvent evt)  { }
  public void mousePressed(java.awt.event.MouseEvent evt) { }
  public void mouseReleased(java.awt.event.MouseEvent evt) { }

  // ----- keytouched --------------------------------------------------------

  public void keyPressed(java.awt.event.KeyEvent evt)
  {
    // Enter fires only when an entry is selected and a handler exists; only then is the key event
    // marked consumed.
    if (evt.getKeyCode() != java.awt.event.KeyEvent.VK_ENTER)
      return;
    String sval = get_selected_item();
    if (sval != null)
    {
      java.awt.event.ActionListener dshandler = ds_actionlistener;
      if (dshandler == null) return;
      dshandler.actionPerformed(new java.awt.event.ActionEvent(ds_cmppeer,
                         java.awt.event.ActionEvent.ACTION_PERFORMED, sval,
                         evt.getModifiers()));
      evt.consume();
    }
  }
  public void keyReleased(java.awt.event.KeyEvent evt) { }
  public void keyTyped(java.awt.event.KeyEvent evt)    { }
}
