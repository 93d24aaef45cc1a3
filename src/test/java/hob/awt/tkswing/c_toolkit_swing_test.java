/*
 * Drives c_toolkit_swing on a real display through its i_* interfaces. The tests cover a frame
 * with nested widgets, table sorting and column hiding, tree expansion, message boxes with an edit
 * panel, menus and key bindings, an internal frame on a desktop panel, and loading images. One
 * toolkit is built once over a never-shown main Frame and shared by every test. Widget changes and
 * most checks run on the Swing event thread via invokeAndWait, and m_sync lets queued events and
 * native drawing settle. Because show_modal blocks the test thread, modal dialogs are answered by
 * m_on_dialog, a background thread that finds the dialog by its title and acts on it.
 */
package hob.awt.tkswing;

import static org.junit.Assert.*;

import hob.awt.*;
import java.awt.*;
import java.awt.event.*;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Swing toolkit on a real display: windows, widgets, message boxes, menus, keys and images. */
public class c_toolkit_swing_test
{
  /**
   * Shared by all tests: created in m_start, and the frame is disposed in m_stop.
   */
  private static Frame dss_main;
  private static c_toolkit_swing dss_tk;

  @BeforeClass
  public static void m_start()
  {
    dss_main = new Frame("main");
    dss_tk = new c_toolkit_swing(dss_main, null, false);
  }

  @AfterClass
  public static void m_stop()
  {
    dss_main.dispose();
  }

  /**
   * The empty invokeAndWait returns only after every event queued before it has run; Toolkit.sync
   * then flushes native drawing.
   */
  private static void m_sync() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> { });
    Toolkit.getDefaultToolkit().sync();
  }

  /** Waits for a showing dialog with that title and runs the action on its content on the event thread. */
  static void m_on_dialog(String str_title, java.util.function.Consumer<JDialog> ds_action)
  {
    new Thread(() -> {
      // Polls up to 100 times, 100 ms apart (about 10 s), then gives up without a failure, which
      // leaves the modal call waiting.
      for (int i = 0; i < 100; i++)
      {
        for (Window ds_w : Window.getWindows())
          if (ds_w instanceof JDialog && ds_w.isShowing() && str_title.equals(((JDialog) ds_w).getTitle()))
          {
            // The 200 ms pause lets the dialog settle after it first shows; any exception from the
            // action is swallowed.
            try { Thread.sleep(200); SwingUtilities.invokeAndWait(() -> ds_action.accept((JDialog) ds_w)); } catch (Exception e) { }
            return;
          }
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    }).start();
  }

  /**
   * Depth-first search over the whole subtree that collects every descendant of the given type. A
   * match that is also a container is searched further.
   */
  static <T extends Component> List<T> m_find(Container ds_c, Class<T> ds_type)
  {
    List<T> ds_res = new ArrayList<>();
    for (Component ds_child : ds_c.getComponents())
    {
      if (ds_type.isInstance(ds_child)) ds_res.add(ds_type.cast(ds_child));
      if (ds_child instanceof Container) ds_res.addAll(m_find((Container) ds_child, ds_type));
    }
    return ds_res;
  }

  /**
   * Clicks the first button whose text matches exactly, then returns; fails if there is none.
   */
  static void m_click(JDialog ds_dlg, String str_label)
  {
    for (JButton ds_b : m_find(ds_dlg, JButton.class))
      if (str_label.equals(ds_b.getText())) { ds_b.doClick(); return; }
    fail("no button " + str_label);
  }

  @Test
  public void m_frame_with_widgets() throws Exception
  {
    // Kind 1 with the root as parent; the peer is cast to JFrame below.
    i_window ds_win = dss_tk.create_window(dss_tk.get_root(), 1, "widgets", null);
    i_tabpanel ds_tabs = dss_tk.create_tabpanel(ds_win, BorderLayout.CENTER, 0);
    i_container ds_tab1 = dss_tk.create_tabitem(ds_tabs, "one", new BorderLayout(), null);
    i_container ds_tab2 = dss_tk.create_tabitem(ds_tabs, "two", new BorderLayout(), null);
    i_container ds_grp = dss_tk.create_groupbox(ds_tab1, BorderLayout.CENTER, new GridLayout(0, 2), "Group", 0, 0);
    i_container ds_pnl = dss_tk.create_panel(ds_grp, null, new FlowLayout(), null, 0, false, null);
    i_label ds_lbl = dss_tk.create_label(ds_pnl, null, "Label");
    i_button ds_btn = dss_tk.create_button(ds_grp, null, "Button");
    i_textfield ds_tf = dss_tk.create_textfield(ds_grp, null, 10, (char) 0, 0);
    i_checkbox ds_cb = dss_tk.create_checkbox(ds_grp, null, "Check", true);
    i_choice ds_ch = dss_tk.create_choice(ds_grp, null, true);
    i_list ds_list = dss_tk.create_list(ds_grp, null, 0);
    i_progressbar ds_pb = dss_tk.create_progressbar(ds_grp, null, 0, 100, 0);
    @SuppressWarnings("unchecked")
    i_table<String> ds_tbl = dss_tk.create_table(ds_tab2, BorderLayout.CENTER, new String[] { "a", "b", "c" }, 5, 0, null);
    i_treenode ds_root = dss_tk.create_treenode();
    ds_root.set_title("root");
    i_tree ds_tree = dss_tk.create_tree(ds_tab2, BorderLayout.SOUTH, ds_root);
    final List<String> ds_events = new ArrayList<>();
    ds_btn.add_action_listener(e -> ds_events.add("button"));
    // Only SELECTED item events are recorded, so each tab switch adds a single entry.
    ds_tabs.add_item_listener(e -> { if (e.getStateChange() == ItemEvent.SELECTED) ds_events.add("tab " + e.getItem()); });
    ds_ch.add_action_listener(e -> ds_events.add("choice " + e.getActionCommand()));
    SwingUtilities.invokeAndWait(() -> {
      ds_win.pack();
      ds_win.set_visible(true);
    });
    m_sync();
    JFrame ds_frame = (JFrame) ds_win.get_peer();
    assertTrue(ds_frame.isShowing());
    assertEquals("widgets", ds_frame.getTitle());
    // Every widget's peer must sit inside the frame's component tree.
    for (i_component ds_c : new i_component[] { ds_lbl, ds_btn, ds_tf, ds_cb, ds_ch, ds_list, ds_pb })
      assertTrue(ds_c.getClass().getSimpleName(), SwingUtilities.isDescendingFrom((Component) ds_c.get_peer(), ds_frame));
    // All the changes run in one event-thread task, so the button click is recorded before the
    // switch to tab 1.
    SwingUtilities.invokeAndWait(() -> {
      ds_lbl.set_text("L2");
      ds_tf.set_text("typed");
      ds_cb.set_state(false);
      ds_ch.add_item("x");
      ds_ch.add_item("y");
      ds_ch.select(1);
      ds_list.add("first");
      ds_list.add("second");
      ds_list.select(1);
      ds_pb.set_value(40);
      ((JButton) ds_btn.get_peer()).doClick();
      ds_tabs.set_selected_item(1);
    });
    // Enter in the editable choice's editor, which holds the focus
    final Component ds_editor = ((JComboBox<?>) ds_ch.get_peer()).getEditor().getEditorComponent();
    // Switching back to tab 0 records "tab 0" and shows the editor again so it can take the focus.
    SwingUtilities.invokeAndWait(() -> ds_tabs.set_selected_item(0));
    // Focus is granted asynchronously, so it is requested up to 50 times, 50 ms apart, until the
    // editor owns it.
    for (int i = 0; i < 50 && !ds_editor.isFocusOwner(); i++)
    {
      SwingUtilities.invokeAndWait(() -> ds_editor.requestFocus());
      Thread.sleep(50);
    }
    SwingUtilities.invokeAndWait(() -> {
      // Enter in the editor fires the choice's action with the selected text "y" as its command,
      // and tab 1 is selected again.
      ds_editor.dispatchEvent(new KeyEvent(ds_editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      ds_tabs.set_selected_item(1);
    });
    assertEquals("L2", ((JLabel) ds_lbl.get_peer()).getText());
    assertEquals("typed", ds_tf.get_text());
    assertFalse(ds_cb.get_state());
    assertEquals("y", ds_ch.get_text());
    assertEquals("second", ds_list.get_item(ds_list.get_selected_index()));
    assertEquals(1, ds_tabs.get_selected_item());
    // The expected order is: button click, tab 1, tab 0, Enter in the choice, tab 1.
    assertEquals(java.util.Arrays.asList("button", "tab 1", "tab 0", "choice y", "tab 1"), ds_events);
    SwingUtilities.invokeAndWait(() -> ds_win.dispose(0));
  }

  @Test
  public void m_table_sort_hide_and_tree_expand() throws Exception
  {
    i_window ds_win = dss_tk.create_window(dss_tk.get_root(), 1, "table", null);
    @SuppressWarnings("unchecked")
    i_table<String> ds_tbl = dss_tk.create_table(ds_win, BorderLayout.CENTER, new String[] { "a", "b", "c" }, 5, 0, null);
    i_treenode ds_root = dss_tk.create_treenode();
    ds_root.set_title("root");
    i_treenode ds_child = dss_tk.create_treenode();
    ds_child.set_title("child");
    i_treenode ds_leaf = dss_tk.create_treenode();
    ds_leaf.set_title("leaf");
    i_tree ds_tree = dss_tk.create_tree(ds_win, BorderLayout.SOUTH, ds_root);
    final List<String> ds_expanded = new ArrayList<>();
    ds_tree.add_tree_expansion_listener(new i_tree.i_tree_expansion_listener()
    {
      public void m_tree_expanded(i_tree t, i_treenode n) { ds_expanded.add("+" + n.get_userdata()); }
      public void m_tree_collapsed(i_tree t, i_treenode n) { ds_expanded.add("-" + n.get_userdata()); }
    });
    SwingUtilities.invokeAndWait(() -> {
      // Rows are added out of order, each with its own user data, so the sort can be checked by
      // value and by user data.
      ds_tbl.add_row(new String[] { "2", "b2", "c2" }, "u2");
      ds_tbl.add_row(new String[] { "1", "b1", "c1" }, "u1");
      ds_tbl.add_row(new String[] { "3", "b3", "c3" }, "u3");
      ds_root.m_add_child(ds_tree, ds_child);
      // The expansion listener prints user data, so "+child" below comes from this value.
      ds_child.set_userdata("child");
      ds_child.m_add_child(ds_tree, ds_leaf);
      ds_win.pack();
      ds_win.set_visible(true);
    });
    m_sync();
    SwingUtilities.invokeAndWait(() -> {
      // Ascending sort on column 0, then column "b" is hidden by its header name, then the child
      // node is expanded.
      ds_tbl.sort(0);
      ds_tbl.set_column_visible("b", false);
      ds_child.m_expand(ds_tree, true);
    });
    assertEquals(3, ds_tbl.get_row_count());
    assertEquals("1", ds_tbl.get_value_at(0, 0));
    assertEquals("u1", ds_tbl.get_row_user_data(0));
    assertEquals("3", ds_tbl.get_value_at(2, 0));
    // model columns, also after a column is hidden
    assertEquals("c1", ds_tbl.get_value_at(0, 2));
    assertEquals("b1", ds_tbl.get_value_at(0, 1));
    // The view JTable shows only two columns, while get_value_at above still uses model indices.
    assertEquals(2, ((JTable) ((JScrollPane) ds_tbl.get_peer()).getViewport().getView()).getColumnCount());
    // Setting the top bit 0x80000000 on the column index gives a descending sort, which puts "3"
    // first.
    SwingUtilities.invokeAndWait(() -> ds_tbl.sort(0 | 0x80000000));
    assertEquals("3", ds_tbl.get_value_at(0, 0));
    m_sync();
    // The expansion listener must have fired for the child node.
    assertTrue(ds_expanded.toString(), ds_expanded.contains("+child"));
    SwingUtilities.invokeAndWait(() -> ds_win.dispose(0));
  }

  @Test
  public void m_message_box_and_edit_panel() throws Exception
  {
    // The answering thread is started before show_modal, which blocks until the dialog closes.
    m_on_dialog("ask", ds_d -> m_click(ds_d, "No"));
    i_msgbox ds_box = dss_tk.message_box(dss_tk.get_root(), 1, "ask", "line 1\nline 2", new String[] { "Yes", "No" });
    // show_modal returns the index of the clicked button: "No" is 1.
    assertEquals(1, ds_box.show_modal());
    // Escape closes with -1
    m_on_dialog("esc", ds_d -> {
      JRootPane ds_rp = ds_d.getRootPane();
      // Looks up the action bound to releasing Escape in the root pane and invokes it directly, as
      // the key would.
      Object ds_key = ds_rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true));
      ds_rp.getActionMap().get(ds_key).actionPerformed(new ActionEvent(ds_rp, ActionEvent.ACTION_PERFORMED, null));
    });
    ds_box = dss_tk.message_box(dss_tk.get_root(), 1, "esc", "text", new String[] { "OK" });
    assertEquals(-1, ds_box.show_modal());
    // an edit panel inside a message box
    i_msgbox ds_edit_box = dss_tk.message_box(dss_tk.get_root(), "edit");
    i_editpanel ds_edit = dss_tk.edit_panel(ds_edit_box, 4, new String[] { "Name?" }, 0, "start", new String[] { "OK", "Cancel" }, 0);
    m_on_dialog("edit", ds_d -> {
      m_find(ds_d, JTextField.class).get(0).setText("entered");
      m_click(ds_d, "OK");
    });
    // 0 is the index of OK; after the dialog closes, get_text returns what was typed into the
    // panel's field.
    assertEquals(0, ds_edit_box.show_modal());
    assertEquals("entered", ds_edit.get_text());
  }

  @Test
  public void m_menus_keystrokes_and_desktop() throws Exception
  {
    i_window ds_win = dss_tk.create_window(dss_tk.get_root(), 1, "menus", null);
    i_container ds_pnl = dss_tk.create_panel(ds_win, BorderLayout.NORTH, new FlowLayout(), null, 0, false, null);
    i_button ds_btn = dss_tk.create_button(ds_pnl, null, "B");
    i_desktoppanel ds_desk = dss_tk.create_desktop_panel(ds_win, BorderLayout.CENTER, false);
    final List<String> ds_events = new ArrayList<>();
    i_menucontainer ds_bar = dss_tk.create_menubar((i_frame) ds_win);
    i_menucontainer ds_menu = dss_tk.create_menu(ds_bar, "File");
    i_menuitem ds_item = dss_tk.create_menuitem(ds_menu, "Open");
    i_menucheckbox ds_check = dss_tk.create_menu_checkbox(ds_menu, "Flag", false);
    ds_item.set_action_command("open");
    ds_item.add_action_listener(e -> ds_events.add(e.getActionCommand()));
    ds_check.add_action_listener(e -> ds_events.add("flag"));
    // With the button focused, F5 maps to the action key "refresh". add_action_mapping then binds
    // that key to a listener whose events carry "do-refresh".
    ds_btn.add_keystroke(JComponent.WHEN_FOCUSED, dss_tk.create_keystroke(KeyEvent.VK_F5, 0), "refresh");
    ds_btn.add_action_mapping("refresh", e -> ds_events.add("key " + e.getActionCommand()), "do-refresh");
    SwingUtilities.invokeAndWait(() -> {
      ds_win.set_size(new Dimension(400, 300));
      ds_win.set_visible(true);
    });
    m_sync();
    // Created after the outer window is showing, with the desktop panel as parent, so its peer is
    // a JInternalFrame inside that window.
    i_window ds_inner = dss_tk.create_window(ds_desk, 1, "inner", null);
    SwingUtilities.invokeAndWait(() -> {
      ((JMenuItem) ds_item.get_peer()).doClick();
      ((JMenuItem) ds_check.get_peer()).doClick();
      JButton ds_b = (JButton) ds_btn.get_peer();
      // The key event is dispatched straight to the button, so its own WHEN_FOCUSED bindings
      // handle F5.
      ds_b.dispatchEvent(new KeyEvent(ds_b, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
      ds_inner.set_size(new Dimension(120, 80));
      ds_inner.set_visible(true);
    });
    m_sync();
    assertEquals(java.util.Arrays.asList("open", "flag", "key do-refresh"), ds_events);
    // doClick on the check item toggled it from false to true.
    assertTrue(ds_check.get_state());
    JInternalFrame ds_jif = (JInternalFrame) ds_inner.get_peer();
    assertEquals("inner", ds_jif.getTitle());
    assertTrue(ds_jif.isShowing());
    assertTrue(SwingUtilities.isDescendingFrom(ds_jif, (Component) ds_win.get_peer()));
    SwingUtilities.invokeAndWait(() -> { ds_inner.dispose(0); ds_win.dispose(0); });
  }

  private static int[] m_pixels(Image ds_img, int im_w, int im_h) throws Exception
  {
    int[] imr = new int[im_w * im_h];
    assertTrue(new PixelGrabber(ds_img, 0, 0, im_w, im_h, imr, 0, im_w).grabPixels(5000));
    return imr;
  }

  @Test
  public void m_images() throws Exception
  {
    // The 3 px wide icon is grabbed as 3x2 pixels, so index 5 is row 1, column 2, which is
    // expected to be opaque green.
    Image ds_img = dss_tk.load_image(c_toolkit_swing_test.class, "/hob/awt/icon.png");
    assertEquals(3, ds_img.getWidth(null));
    assertEquals(0xff00ff00, m_pixels(ds_img, 3, 2)[5]);
    // A missing resource gives null rather than an exception.
    assertNull(dss_tk.load_image(c_toolkit_swing_test.class, "/hob/awt/missing.png"));
    Image ds_bmp = dss_tk.load_bitmap(c_toolkit_swing_test.class.getResourceAsStream("/hob/awt/pict.bmp"),
      c_toolkit_swing_test.class.getResourceAsStream("/hob/awt/pict_mask.bmp"));
    int[] imr = m_pixels(ds_bmp, 4, 4);
    // white in the mask: transparent; elsewhere the red of the bitmap
    assertEquals(0, imr[0] >>> 24);
    assertEquals(0, imr[5] >>> 24);
    assertEquals(0xffff0000, imr[2]);
    assertEquals(0xffff0000, imr[15]);
  }
}
