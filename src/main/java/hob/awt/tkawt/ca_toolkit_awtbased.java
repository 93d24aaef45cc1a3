/*
 * Implements the AWT-based half of a toolkit. Factory methods wrap AWT layouts, image icons, menus
 * and popups in the library's interface types. A key-binding scheme lets each component carry its
 * own keystroke table: keystrokes are four-slot arrays kept in an "InputMap" extension that holds
 * two lists (index 0 for the focused component, index 1 for ancestors). Bound actions resolve
 * through an "ActionMap" hashtable to a listener and a command. The class is itself a KeyListener,
 * and each key callback walks from the event source up through its parents to the first Applet or
 * Window, fires the first bound action and consumes the event.
 */
package hob.awt.tkawt;

import hob.awt.c_awthelper;
import hob.awt.ca_toolkit;
import hob.awt.i_component;
import hob.awt.i_container;
import hob.awt.i_imageicon;
import hob.awt.i_menucheckbox;
import hob.awt.i_menucontainer;
import hob.awt.i_menuitem;
import hob.awt.i_painter;
import hob.awt.lw.c_lwhelper;
import hob.cuc.c_keyvalue_pair;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ca_toolkit_awtbased
  extends ca_toolkit
  implements KeyListener {

  /**
   * A Panel that wraps one peer container at CENTER and forwards add and remove calls to it, so
   * children land inside the peer rather than beside it; painting can be intercepted by an
   * optional painter.
   */
  public static class c_desktoppane_hw
    extends Panel
    implements ca_toolkit.i_paintable_peer {
    private i_component ds_c;
    private i_painter ds_painter;
    public c_desktoppane_hw(Container peer) {
      super(new BorderLayout());
      // Calling super.addImpl bypasses the overridden addImpl, which would otherwise try to
      // forward into getComponent(0) before any child exists.
      super.addImpl(peer, BorderLayout.CENTER, -1);
    }

    public void set_component(i_component component) {
      ds_c = component;
    }
    protected void addImpl(Component comp, Object c, int ti) {
      // Index 0 is always the peer added by the constructor, because every later add is forwarded
      // into it.
      Container con = (Container)getComponent(0);
      con.add(comp, c, ti);
    }
    public void remove(int index) {
      Container con = (Container)getComponent(0);
      con.remove(index);
    }
    public void remove(Component comp) {
      Container con = (Container)getComponent(0);
      con.remove(comp);
    }

    public void set_painter(i_painter painter) {
      ds_painter = painter;
    }

    public void show() {
      super.show();
      validate();
    }
    public void paint(Graphics g) {
      i_painter painter = ds_painter;
      // The painter's return value decides whether default panel painting still runs; with no
      // painter the panel paints normally.
      if (painter == null || painter.paint(ds_c, g)) {
        super.paint(g);
      }
    }
  }

  protected ca_toolkit_awtbased(int statics, String name) {
    super(statics, name);
  }

  public i_imageicon create_imageicon(i_container parent, Object id,
                                      String resource, int options, Dimension size) {
    // A null resource gives an image with nothing loaded instead of failing; options and size are
    // passed through unchanged.
    c_lwhelper.c_image image = new c_lwhelper.c_image(
      resource != null ? load_image(getClass(), resource) : null,
      null, options, size);
    return new c_imageicon(parent, image, id);
  }
  public i_imageicon create_ninegridicon(i_container parent, Object id,
                                         String resource, Insets margin, int options,
                                         Dimension size) {
    // Differs from create_imageicon only in passing the margin insets to the image instead of
    // null.
    c_lwhelper.c_image image = new c_lwhelper.c_image(
      resource != null ? load_image(getClass(), resource) : null,
      margin, options, size);
    return new c_imageicon(parent, image, id);
  }

  public Object create_border_layout(int hgap, int vgap) {
    return new BorderLayout(hgap, vgap);
  }
  public Object create_center_layout(int margin) {
    return new c_awthelper.c_center_layout(margin);
  }
  public Object create_card_layout(int hgap, int vgap) {
    return new CardLayout(hgap, vgap);
  }
  public Object create_gridbag_layout() {
    return new GridBagLayout();
  }
  public Object create_gridbag_constraints(int gridx, int gridy,
                                           int gridwidth, int gridheight,
                                           double weightx, double weighty, int anchor, int fill,
                                           Insets insets, int ipadx, int ipady) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = gridx;
    constraints.gridy = gridy;
    constraints.gridwidth = gridwidth;
    constraints.gridheight = gridheight;
    constraints.weightx = weightx;
    constraints.weighty = weighty;
    constraints.anchor = anchor;
    constraints.fill = fill;
    // Null insets leave the GridBagConstraints default insets in place.
    if (insets != null) constraints.insets = insets;
    constraints.ipadx = ipadx;
    constraints.ipady = ipady;
    return constraints;
  }
  public Object create_grid_layout(c_awthelper.c_grid_layout.c_bank[] columns,
                                   c_awthelper.c_grid_layout.c_bank[] lines) {
    return new c_awthelper.c_grid_layout(columns, lines);
  }
  public Object create_flow_layout(int align, int hgap, int vgap) {
    return new FlowLayout(align, hgap, vgap);
  }

  public void cardlayout_select(i_container container, String card) {
    // The container must have been created with a card layout, otherwise the cast throws
    // ClassCastException.
    CardLayout layout = (CardLayout)container.get_layout();
    layout.show((Container)container.get_peer(), card);
  }
  public void borderlayout_set_gap(i_container container, int hgap, int vgap) {
    BorderLayout layout = (BorderLayout)container.get_layout();
    layout.setHgap(hgap);
    layout.setVgap(vgap);
  }

  public i_container create_buttonpane(i_container parent, Object id,
                                       int options, int hgap, boolean prefer_ideal) {
    c_lwhelper.c_panel pane = new c_lwhelper.c_panel(
      new c_awthelper.c_button_layout(hgap, 5, prefer_ideal));
    return new c_container(parent, pane, id);
  }

  public Object get_cursor(int type) {
    return Cursor.getPredefinedCursor(type);
  }

  /**
   * A keystroke is an Object[4] of event id, key code, modifiers and a fourth slot set to null;
   * find_keystroke compares only the first three, so two strokes with the same id, key and
   * modifiers count as equal.
   */
  public Object create_keystroke(int key, int modifiers) {
    Object[] keystroke = new Object[4];
    keystroke[0] = new Integer(401);
    keystroke[1] = new Integer(key);
    keystroke[2] = new Integer(modifiers);
    keystroke[3] = null;
    return keystroke;
  }
  /**
   * Linear search returning the index of the first binding whose id, key code and modifier mask
   * all match, or -1; modifiers must match exactly, so a stroke bound with modifiers 0 does not
   * fire when the same key is pressed with Shift.
   */
  private static int find_keystroke(Vector binding, int id, int key, int modifiers) {
    int size = binding.size();
    for (int i = 0; i < size; i++) {
      c_keyvalue_pair pair = (c_keyvalue_pair)binding.elementAt(i);
      Object[] keystroke = (Object[])pair.get_key();
      if (((Integer)keystroke[0]).intValue() != id) continue;
      if (((Integer)keystroke[1]).intValue() != key) continue;
      if (((Integer)keystroke[2]).intValue() != modifiers) continue;
      return i;
    }
    return -1;
  }
  private static int find_keystroke(Vector binding, Object[] keystroke) {
    return find_keystroke(binding, ((Integer)keystroke[0]).intValue(),
                          ((Integer)keystroke[1]).intValue(), ((Integer)keystroke[2]).intValue());
  }
  /**
   * input picks the list: 0 holds bindings checked on the component that got the event, 1 holds
   * bindings checked when the event came from a descendant (see process_key_event); components
   * that are not i_awt_extensible are ignored.
   */
  protected void add_keystroke(Component component, int input, Object keystroke,
                               Object action) {
    if (!(component instanceof c_awthelper.i_awt_extensible)) return;
    c_awthelper.i_awt_extensible extensible = (c_awthelper.i_awt_extensible)component;
    Vector binding[] = (Vector[])extensible.get_extension("InputMap");
    if (binding == null) {
      // One list per input value, so only 0 and 1 are valid; a larger input throws
      // ArrayIndexOutOfBoundsException.
      binding = new Vector[2];
      extensible.set_extension("InputMap", binding);
    }
    Vector vecstrokes = binding[input];
    if (vecstrokes == null) {
      vecstrokes = new Vector();
      binding[input] = vecstrokes;
    }
    // Removing an existing match first keeps at most one binding per stroke, and the new binding
    // goes to the end of the list.
    int index = find_keystroke(vecstrokes, (Object[])keystroke);
    if (index >= 0) vecstrokes.removeElementAt(index);
    vecstrokes.addElement(new c_keyvalue_pair(keystroke, action));
  }
  protected void add_keystroke_action(Component component, Object action,
                                      ActionListener listener, String command) {
    if (!(component instanceof c_awthelper.i_awt_extensible)) return;
    c_awthelper.i_awt_extensible extensible = (c_awthelper.i_awt_extensible)component;
    Hashtable hash = (Hashtable)extensible.get_extension("ActionMap");
    if (hash == null) {
      hash = new Hashtable();
      extensible.set_extension("ActionMap", hash);
    }
    // The action object is only a lookup key; the listener and command string stored under it are
    // what fire, and adding the same action again replaces the earlier pair.
    Object[] key = new Object[2];
    key[0] = listener;
    key[1] = command;
    hash.put(action, key);
  }
  /**
   * Returns true only when the stroke is bound in the chosen list and its action has an ActionMap
   * entry; a missing map, list, binding or action entry returns false so the caller keeps
   * searching.
   */
  protected static boolean process_key_binding(Component component,
                                               KeyEvent evt, int input) {
    if (!(component instanceof c_awthelper.i_awt_extensible)) return false;
    c_awthelper.i_awt_extensible extensible = (c_awthelper.i_awt_extensible)component;
    Vector binding[] = (Vector[])extensible.get_extension("InputMap");
    if (binding == null) return false;
    Vector vecstrokes = binding[input];
    if (vecstrokes == null) return false;
    int index = find_keystroke(vecstrokes, evt.getID(), evt.getKeyCode(),
                               evt.getModifiers());
    if (index < 0) return false;
    Hashtable hash = (Hashtable)extensible.get_extension("ActionMap");
    if (hash == null) return false;
    c_keyvalue_pair stroke_action = (c_keyvalue_pair)vecstrokes.elementAt(index);
    Object[] key = (Object[])hash.get(stroke_action.get_value());
    // The fired ActionEvent has as its source the component whose maps matched, which may be an
    // ancestor of the key event's component, and it carries the key event's modifiers.
    if (key == null) return false;
    ((ActionListener)key[0]).actionPerformed(
      new ActionEvent(component, ActionEvent.ACTION_PERFORMED,
                      (String)key[1], evt.getModifiers()));
    return true;
  }
  /**
   * Events that are already consumed are skipped, so an earlier handler can suppress every
   * binding.
   */
  protected static void process_key_event(KeyEvent evt) {
    if (evt.isConsumed()) return;
    Component component = evt.getComponent();
    if (process_key_binding(component, evt, 0)) {
      evt.consume();
      return;
    }
    // try the ancestor bindings up to the top-level container
    Container owner = component.getParent();
    // Ancestors are checked with list 1, and the walk stops after the first Applet or Window; for
    // a button in a panel in a frame, the order is button list 0, panel list 1, frame list 1, then
    // stop.
    while (owner != null) {
      if (process_key_binding(owner, evt, 1)) {
        evt.consume();
        return;
      }
      if (owner instanceof Applet || owner instanceof Window) break;
      owner = owner.getParent();
    }
  }
  /**
   * All three key callbacks share one dispatch, and a binding's stored event id decides which kind
   * of key event it reacts to.
   */
  public void keyPressed(KeyEvent evt) {
    process_key_event(evt);
  }
  public void keyReleased(KeyEvent evt) {
    process_key_event(evt);
  }
  public void keyTyped(KeyEvent evt) {
    process_key_event(evt);
  }

  public i_menucontainer create_popup_menu(int options) {
    PopupMenu menu = new PopupMenu();
    return new c_menucontainer(menu);
  }
  public void popup_menu_show(i_menucontainer menu,
                              MouseEvent evt) {
    PopupMenu pop_menu = (PopupMenu)menu.get_peer();
    Component component = evt.getComponent();
    // A PopupMenu must belong to the component it is shown on; the parent check avoids adding it
    // again, and adding it moves it away from any other component it was attached to.
    if (pop_menu.getParent() != component) component.add(pop_menu);
    pop_menu.show(component, evt.getX(), evt.getY());
  }
  /**
   * Same as the MouseEvent variant, but it uses caller-supplied coordinates relative to the
   * component's peer.
   */
  public void popup_menu_show(i_menucontainer menu, i_component component,
                              int x, int y) {
    PopupMenu pop_menu = (PopupMenu)menu.get_peer();
    Component peer = (Component)component.get_peer();
    if (pop_menu.getParent() != peer) peer.add(pop_menu);
    pop_menu.show(peer, x, y);
  }
  public i_menucontainer create_menu(i_menucontainer parent, String caption) {
    Menu menu = new Menu(caption);
    Object pa_peer = parent.get_peer();
    // A MenuBar parent takes the menu directly; any other parent peer is cast to Menu, and a peer
    // of another type throws ClassCastException.
    if (pa_peer instanceof MenuBar) {
      ((MenuBar)pa_peer).add(menu);
    }
    else {
      ((Menu)pa_peer).add(menu);
    }
    return new c_menucontainer(menu);
  }
  public i_menuitem create_menuitem(i_menucontainer parent, String caption) {
    // Items need a Menu parent; a MenuBar parent peer throws ClassCastException here.
    Menu pa_peer = (Menu)parent.get_peer();
    MenuItem menuitem = new MenuItem(caption);
    pa_peer.add(menuitem);
    return new c_menuitem(menuitem);
  }
  public i_menucheckbox create_menu_checkbox(i_menucontainer parent, String caption, boolean bo_state) {
    Menu pa_peer = (Menu)parent.get_peer();
    CheckboxMenuItem menuitem = new CheckboxMenuItem(caption, bo_state);
    pa_peer.add(menuitem);
    return new c_menucheckbox(menuitem);
  }
}
