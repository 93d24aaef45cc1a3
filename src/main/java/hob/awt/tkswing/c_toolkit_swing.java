/*
 * Builds the toolkit's widgets on Swing. Each create_ method makes a Swing component, such as a
 * dialog, frame, internal frame, table, tree or menu, sets its borders, keystrokes and popup mode,
 * and wraps it in a toolkit object like c_dialog, c_container or c_table that the rest of the
 * program uses. The constructor installs the requested look and feel and creates the root frame,
 * which create_window falls back to when no window is found among a parent's ancestors. A message
 * box is a window from message_box plus a panel from msgbox_panel or edit_panel; the panel's
 * JOptionPane buttons report their index to the window through action. Menu and popup calls go to
 * the AWT-based superclass when the menu container is its AWT type.
 */
package hob.awt.tkswing;

import hob.awt.c_awthelper;
import hob.awt.c_tools;
import hob.awt.c_tools12;
import hob.awt.ca_toolkit;
import hob.awt.hw.c_hwhelper;
import hob.awt.i_button;
import hob.awt.i_checkbox;
import hob.awt.i_choice;
import hob.awt.i_component;
import hob.awt.i_container;
import hob.awt.i_desktoppanel;
import hob.awt.i_editpanel;
import hob.awt.i_frame;
import hob.awt.i_label;
import hob.awt.i_list;
import hob.awt.i_menucheckbox;
import hob.awt.i_menucontainer;
import hob.awt.i_menuitem;
import hob.awt.i_msgbox;
import hob.awt.i_painter;
import hob.awt.i_progressbar;
import hob.awt.i_table;
import hob.awt.i_tabpanel;
import hob.awt.i_textfield;
import hob.awt.i_tree;
import hob.awt.i_treenode;
import hob.awt.i_window;
import hob.awt.i_windowowner;
import hob.awt.i_winpanel;
import hob.awt.lw.c_lwhelper;
import hob.awt.lw.c_wraplabel_swing;
import hob.awt.tkawt.c_container;
import hob.awt.tkawt.c_desktoppanel;
import hob.awt.tkawt.c_dialog;
import hob.awt.tkawt.c_foreign_container;
import hob.awt.tkawt.c_frame;
import hob.awt.tkawt.c_msgbox;
import hob.awt.tkawt.c_window;
import hob.awt.tkawt.ca_toolkit_awtbased;
import hob.cuc.c_iotools;
import hob.cuc.c_system;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * This toolkit implementation uses Swing toolkit as the low level platform
 * for its peers.
 */
public class c_toolkit_swing extends ca_toolkit_awtbased
{
  private final boolean BO_SWING_POPUP_WORKAROUND = true;

  /**
   * Keystroke for escape button that is registered on dialogs,
   * frames and msgboxes.
   */
  private static final KeyStroke DS_KEYSTROKE_ESC = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);

  /**
   * A zero-size icon that paints nothing. create_label sets it when hint bit 2 is given, so the
   * label gets an icon slot with nothing drawn in it. It holds no state, so one instance is shared
   * by every such label.
   */
  private static final Icon DSS_EMPTY_ICON = new Icon() {
    public void paintIcon(Component c,Graphics g,int x,int y) { }
    public int getIconWidth() { return 0; }
    public int getIconHeight() { return 0; }
  };

  /**
   * Padding of 1 above and below and 5 on the right. compound_border places it outside each
   * label's own look-and-feel border.
   */
  private final Border ds_border_jlabel;
  /**
   * Padding of 1 above and below, placed outside each text field's own border by compound_border.
   */
  private final Border ds_border_jtextfield;
  /**
   * Same values as the label padding, given to wrap labels so they line up with plain labels built
   * by create_label.
   */
  private final Insets ds_insets_wraplabel;

  /**
   * Message box content: the given buttons become the options of a new JOptionPane, which is
   * hosted as foreign content of the window. A pressed button calls action on the parent window
   * with its own index. The panel listens to the window only between add_notify and remove_notify.
   */
  protected static class c_msgboxpanel extends c_foreign_container implements i_window.i_window_listener, i_winpanel, ActionListener {
    protected c_msgboxpanel(ca_toolkit.i_window_priv win,Object[] message,int message_type,int option_type,ImageIcon icon,JButton[] jbo,JButton initial_value) {
      super(win,new JOptionPane(message,message_type,option_type,icon,jbo,initial_value),null);
      if (jbo != null) {
        for (int i = 0;i < jbo.length;++i) {
          JButton jb = jbo[i];
          // The action command is the button's decimal index, e.g. "2" for the third button;
          // actionPerformed parses it back into the value passed to action.
          jb.setActionCommand("" + i);
          jb.addActionListener(this);
        }
      }
      // Registers itself as the window's panel once construction is done, so the window can reach
      // its content.
      win.set_winpanel(this);
    }
    /**
     * Paired with remove_notify: the panel receives state_changed calls only while the window has
     * it attached.
     */
    public void add_notify(i_window win) {
      win.add_listener(this);
    }
    public void remove_notify(i_window win) {
      win.remove_listener(this);
    }
    /**
     * Only reason code 2 is answered: it calls action(-1), a value no button index can produce,
     * and reports the change as handled. Every other reason returns false and is left to other
     * listeners.
     */
    public boolean state_changed(i_window win,int reason) {
      if (reason == 2) {
        win.action(-1);
        return true;        
      }
      return false;
    }
    public void actionPerformed(ActionEvent ae) {
      String cmd = ae.getActionCommand();
      // Commands that are null or not numbers are ignored, so only the index commands set in the
      // constructor lead to an action call.
      if (cmd == null) return;
      int action;
      try { action = Integer.parseInt(cmd); } catch(NumberFormatException ex) { return; }
      ((i_window)this.get_parent()).action(action);
    }
  }

  /**
    * Actual edit panel returned by toolkit.
    */
  private static final class c_editpanel extends c_msgboxpanel implements i_editpanel
  {
    /**
     * The text field that edit_panel places below the message lines; get_text reads its current
     * contents whenever it is asked, not a copy taken at creation.
     */
    private final JTextField ds_txtedit;

    /**
     * Builds the option pane through the message box panel, then keeps the field so its text can
     * be read after the user confirms.
     */
    c_editpanel(ca_toolkit.i_window_priv win,Object[] message,int message_type,int option_type,ImageIcon icon,JButton[] jbo,JButton initial_value,JTextField jtf) { 
      super(win,message,message_type,option_type,icon,jbo,initial_value); 
      ds_txtedit = jtf;
    }

   /**
    * Returns string that is currently in edit field.
    */
    public String get_text() { return ds_txtedit.getText(); }
  }


  /**
   * This is the actual frame class returned by toolkit.
   * It is its own root pane.
   */
  private static class c_jframe extends JFrame implements ActionListener
  {
    /**
     * Minimum size saved by show on macOS before it is pinned to the current size. It is non-null
     * only between that first show and the WINDOW_OPENED event that restores it.
     */
    private Dimension dsc_real_min_size;

    c_jframe(String title, GraphicsConfiguration gc) {
      super(title,gc);
    }    

    /**
     * With root pane checking on, children go into the content pane. This lets the toolkit add to
     * the frame directly, as if it were a plain AWT container, without the root pane complaining.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().add(comp, constraints, index);
      } else {
        super.addImpl(comp,constraints,index);
      }
    }

    /**
     * Same redirection for the layout manager, so setLayout(new BorderLayout()) in create_window
     * lays out the content pane rather than the root pane.
     */
    public void setLayout(LayoutManager manager) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().setLayout(manager);
      } else {
        super.setLayout(manager);
      }
    }
    
    /**
     * Action event can come from escape button in which case
     * we want to have it treated as closing operation.
     */
    public void actionPerformed(ActionEvent ae) {
      // Turns the Escape action into a WINDOW_CLOSING event sent through normal event processing.
      // Window listeners therefore handle it like a click on the close button; because
      // create_window sets DO_NOTHING_ON_CLOSE, Swing does not hide the frame by itself.
      processWindowEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
    } 

    /**
     * On mac the minimum size is held at the current size
     * until the frame has been opened.
     */
    public void show() {
      // Runs only while the frame is not yet showing. A later show on a visible frame therefore
      // cannot overwrite the saved real minimum with the pinned one.
      if (c_system.is_os_mac() && (!this.isShowing())) {
        dsc_real_min_size = getMinimumSize();
        setMinimumSize(getSize());
      }
      super.show();
    }

    /**
     * Restores the real minimum size once the frame has been opened.
     */
    protected void processWindowEvent(WindowEvent we) {
      // The event is dispatched to listeners first; the saved minimum is restored once, on the
      // first WINDOW_OPENED, and then cleared so later events leave it alone.
      super.processWindowEvent(we);
      if ((we.getID() == WindowEvent.WINDOW_OPENED) && (dsc_real_min_size != null)) {
        setMinimumSize(dsc_real_min_size);
        dsc_real_min_size = null;
      }
    }
  }

  /**
   * This is the actual dialog class returned by toolkit.
   * It is its own root pane.
   */
  private static class c_jdialog extends JDialog implements ActionListener
  {
    /**
     * The four constructors choose between a Dialog or Frame owner, with or without a graphics
     * configuration; create_window and message_box pick one based on the type of the nearest owner
     * window.
     */
    c_jdialog(Dialog parent,String title,boolean modal) {
      super(parent,title,modal);
    }    

    c_jdialog(Frame parent,String title,boolean modal) {
      super(parent,title,modal);
    }    

    c_jdialog(Dialog parent,String title,boolean modal,GraphicsConfiguration gc) {
      super(parent,title,modal,gc);
    }    

    c_jdialog(Frame parent,String title,boolean modal,GraphicsConfiguration gc) {
      super(parent,title,modal,gc);
    }    

    /**
     * Routes added children into the content pane while root pane checking is on, as c_jframe
     * does.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().add(comp, constraints, index);
      } else {
        super.addImpl(comp,constraints,index);
      }
    }

    /**
     * Routes the layout manager to the content pane while root pane checking is on.
     */
    public void setLayout(LayoutManager manager) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().setLayout(manager);
      } else {
        super.setLayout(manager);
      }
    }
    
    /**
     * Action event can come from escape button in which case
     * we want to have it treated as closing operation.
     */
    public void actionPerformed(ActionEvent ae) {
      // Turns the Escape action into a WINDOW_CLOSING event, so dialog window listeners run
      // exactly as for the close button.
      processWindowEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
    } 
  }

  /**
   * This is the actual borderless window class returned by toolkit.
   * It is its own root pane.
   */
  private static class c_jwindow extends JWindow
  {
    /**
     * A borderless window owned by the given window and shown on the given screen configuration.
     */
    c_jwindow(Window parent,GraphicsConfiguration gc) {
      super(parent,gc);
    }    

    /**
     * Routes added children into the content pane while root pane checking is on.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().add(comp, constraints, index);
      } else {
        super.addImpl(comp,constraints,index);
      }
    }

    /**
     * Routes the layout manager to the content pane while root pane checking is on.
     */
    public void setLayout(LayoutManager manager) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().setLayout(manager);
      } else {
        super.setLayout(manager);
      }
    }    
  }

  /**
   * This is the actual internal frame returned by toolkit.
   */
  static class c_jinternalframe extends JInternalFrame implements ActionListener
  {
    /**
     * True only for internal frames that message_box creates to host a message box inside a
     * desktop panel.
     */
    private final boolean bo_option_pane;
    c_jinternalframe(String title,boolean resizable,boolean closable,boolean maximizable,boolean iconifiable,boolean bo_option_pane) {
      super(title,resizable,closable,maximizable,iconifiable);
      this.bo_option_pane = bo_option_pane;
    }    

    /**
     * Routes added children into the content pane while root pane checking is on.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().add(comp, constraints, index);
      } else {
        super.addImpl(comp,constraints,index);
      }
    }

    /**
     * Routes the layout manager to the content pane while root pane checking is on.
     */
    public void setLayout(LayoutManager manager) {
      if (this.isRootPaneCheckingEnabled()) {
        getContentPane().setLayout(manager);
      } else {
        super.setLayout(manager);
      }
    }

    /**
     * For message box frames, the frame is hidden and its content pane emptied before the normal
     * dispose, so the option pane is detached from the frame first.
     */
    public void dispose() {
      if (bo_option_pane) {
        setVisible(false);
        getContentPane().removeAll();
      }
      super.dispose();
    }
    
    /**
     * Action event can come from escape button in which case
     * we want to have it treated as closing operation.
     */
    public void actionPerformed(ActionEvent ae) {
      // Fires INTERNAL_FRAME_CLOSING, so internal frame listeners react to Escape the same way as
      // to the frame's close button.
      this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    } 
  }

  /**
   * Tries to install the named look and feel and swallows any failure. It then returns the class
   * name of the look and feel actually in effect, so the superclass constructor gets a real class
   * name even for null or unusable input.
   */
  private static String set_look_and_feel(String look_and_feel)
  {
    if (look_and_feel != null) {
      try {
        UIManager.setLookAndFeel(look_and_feel);
        return look_and_feel;        
      } catch(Exception e) { }
    }
    return UIManager.getLookAndFeel().getClass().getName();
  }

  /**
   * Walks up the parent chain. It returns true on reaching a Window first, and false on an AWT
   * Panel or when the chain ends. Example: JPanel inside JFrame gives true; a combo inside a
   * java.awt.Panel gives false, so create_choice switches it to a heavyweight popup.
   */
  private static boolean is_lighweight_popup_possible(Container comp)
  {
    while (true) {
      if (comp == null) return false;
      if (comp instanceof Window) return true;
      if (comp instanceof Panel) return false;
      comp = comp.getParent();
    }
  }

 /**
   * A constructor assigned to toolkit at application start.
   */
  public c_toolkit_swing(Frame mainwin,String look_and_feel,boolean bo_use_mainwin) 
  { 
    // The look and feel is resolved inside the super call, before any Swing component of this
    // toolkit is created, so every later component uses it.
    super(1,set_look_and_feel(look_and_feel));
    // The root window wraps the application's main frame. create_window falls back to it when a
    // parent chain has no window ancestor.
    ds_root = new c_frame(null,mainwin,this,bo_use_mainwin);

    ds_border_jlabel = BorderFactory.createEmptyBorder(1,0,1,5); // top left bottom right
    ds_border_jtextfield = BorderFactory.createEmptyBorder(1,0,1,0); // top left bottom right
    ds_insets_wraplabel = new Insets(1,0,1,5); // top left bottom right

    // Copies the normal text field background into the key Swing uses for non-editable text
    // fields, so read-only fields keep the same background as editable ones.
    UIManager.put("TextField.inactiveBackground",UIManager.get("TextField.background"));
  }

  /**
   * Translate image type.
   */
  private int get_image(int image)
  {
    // Maps toolkit image codes 1 to 4 to information, warning, error and question message types.
    // Any other code gives -1, which is JOptionPane.PLAIN_MESSAGE, so the option pane shows no
    // standard icon.
    switch(image) {
      case 1:
        return JOptionPane.INFORMATION_MESSAGE;
      case 2:
        return JOptionPane.WARNING_MESSAGE;
      case 3:
        return JOptionPane.ERROR_MESSAGE;
      case 4:
        return JOptionPane.QUESTION_MESSAGE;        
    }
    return -1;
  }

  /**
   * Translate name of an image to image object.
   */
  private ImageIcon get_image(String name)
  {
    // Looks the name up as a class-path resource relative to this class. A null name, a missing
    // resource or a failed image load each return null, and the message box then shows no custom
    // icon.
    if (name == null) return null;
    URL url = getClass().getResource(name);
    if (url == null) return null;
    Image im = Toolkit.getDefaultToolkit().getImage(url);
    if (im == null) return null;
    return new ImageIcon(im); 
  }

 /**
  * Creates a window of given type.
  */
  public i_window create_window(i_windowowner parent,int window_type,String title,c_tools.dsd_screen_info dsp_screen_info)
  { 
    // A screen given by the caller wins; otherwise gc stays null and is filled in below from the
    // owner's window.
    GraphicsConfiguration gc = dsp_screen_info != null ? (GraphicsConfiguration)dsp_screen_info.m_get_gc() : null;

    // Under a desktop panel, types 0 and 1 become internal frames that can be resized and closed.
    // Type 1 also gets maximize and iconify buttons. Type 2 still takes the heavyweight path
    // below.
    if ((parent instanceof i_desktoppanel) && 
        ((window_type == 0) || (window_type == 1))) {
  
      boolean max_iconify = (window_type == 1);        
      c_jinternalframe jif = new c_jinternalframe(title,true,true,max_iconify,max_iconify,false);
      keyboard_actions(jif.getRootPane(),jif);
      return new c_internalframe(parent,jif,jif.getFrameIcon());
    }

    // Hack around the problem when parent is a light panel.
    // We assume that the nearest container from the chain of ancestors
    // of type ca_toolkit.i_window_priv is temporary parent of the new window.

    i_container parent_cont = parent;    
    // Climbs from the parent to the nearest container that is a private window. If the chain runs
    // out, the search continues from the root frame, so a panel with no window ancestor still gets
    // an owner.
    while (!(parent_cont instanceof ca_toolkit.i_window_priv)) {
      parent_cont = parent_cont.get_parent();
      if (parent_cont == null) {
        parent_cont = get_root();
      }
    }
    i_windowowner swin_owner = (i_windowowner)parent_cont;

    // End of hack.

    ca_toolkit.i_window_priv win = (ca_toolkit.i_window_priv)swin_owner;
    // The owner's AWT peer is the starting point for finding the nearest window, dialog or frame
    // below.
    Object parent_peer = swin_owner.get_peer();
      
    // Without an explicit screen, the new window takes the graphics configuration of the owner's
    // nearest window, so it opens on the same screen as its owner.
    if (gc == null) {
      Window mainwin = c_awthelper.get_nearest_window((Component)parent_peer);
      if (mainwin != null) {
        gc = mainwin.getGraphicsConfiguration();
      }
    }    

    switch(window_type) {
      case 0 : {
        // The dialog is owned by the nearest Dialog or Frame. Any result that is not a Dialog is
        // cast to Frame, so the owner chain must contain one of the two.
        Window parent_win = c_awthelper.get_nearest_dialog_or_frame((Component)parent_peer);
        c_jdialog dlg;
        if (parent_win instanceof Dialog) {
          dlg = new c_jdialog((Dialog)parent_win, title, false,gc);
        } else{
          dlg = new c_jdialog((Frame)parent_win, title, false,gc);
        }
        // Thanks to the setLayout override, this sets the layout of the dialog's content pane.
        dlg.setLayout(new BorderLayout());
        // Swing itself does nothing on close, so the Escape mapping and the close button both
        // leave closing to the window event handling of the wrapper.
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        keyboard_actions(dlg.getRootPane(),dlg);
        return new c_dialog(win,dlg,this);
      }
      case 1 : {
        c_jframe jfrm = new c_jframe(title,gc);
        jfrm.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        jfrm.setLayout(new BorderLayout());
        keyboard_actions(jfrm.getRootPane(),jfrm);
        // The new frame takes the icon image of the frame nearest its owner, if there is one.
        Frame parent_frame = c_awthelper.get_nearest_frame((Component)swin_owner.get_peer());
        if (parent_frame != null) jfrm.setIconImage(parent_frame.getIconImage());
        return new c_frame(win,jfrm,this,false);
      }
      case 2: {
        // Owned by the owner's nearest window. It is made non-focusable so it never takes keyboard
        // focus away from its owner.
        JWindow jbw = new c_jwindow(c_awthelper.get_nearest_window((Component)parent_peer),gc);
        c_tools.get_tools().set_focusable(jbw,false);
        jbw.setLayout(new BorderLayout());
        return new c_window(win,jbw,this,false);
      }
      // Any window type other than 0, 1 or 2 is rejected.
      default: throw new IllegalArgumentException();
    }
  }

  /**
   * Create the common non-modal message box.
   */
  public i_msgbox message_box(i_windowowner parent,String title)
  { 
    // Window owners get a non-modal dialog wrapped as a message box. Desktop panels get an
    // internal frame marked as an option pane host. Any other parent is refused.
    if (parent instanceof i_window) {
      Window parent_win = c_awthelper.get_nearest_dialog_or_frame((Component)parent.get_peer());
      c_jdialog dlg;
      if (parent_win instanceof Dialog) {
        dlg = new c_jdialog((Dialog)parent_win, title, false);
      } else{
        dlg = new c_jdialog((Frame)parent_win, title, false);
      }
      dlg.setLayout(new BorderLayout());
      keyboard_actions(dlg.getRootPane(),dlg);
      return new c_msgbox((ca_toolkit.i_window_priv)parent,dlg,this);
    } else if (parent instanceof i_desktoppanel) {
      // Resizable and closable, but neither maximizable nor iconifiable; the last argument marks
      // it for the option pane cleanup in dispose.
      c_jinternalframe jif = new c_jinternalframe(title,true,true,false,false,true);
      Icon icon = jif.getFrameIcon();
      // Escape is bound on the internal frame itself, which also acts as the listener that fires
      // the closing event.
      keyboard_actions(jif,jif);
      Frame parent_frame = c_awthelper.get_nearest_frame((Component)parent.get_peer());
      c_internalmsgbox im = new c_internalmsgbox(parent,jif,icon);
      // The message box takes the icon of the nearest frame only when that frame has one set.
      if (parent_frame != null) {
        Image im_icon = parent_frame.getIconImage();
        if (im_icon != null) im.set_icon(im_icon); 
      }
      return im;
    } else {
      throw new IllegalStateException("Unsupported parent window");
    }
  }

  /**
   * Returns set of message box buttons based on passed labels.
   */
  private static JButton[] create_msgbox_buttons(String[] buttons)
  {
    // A null label array gives no buttons, so every initial index is out of range and no button is
    // preselected.
    if (buttons == null) return new JButton[0];
    JButton[] jbo = new JButton[buttons.length];
    for (int i = 0;i < jbo.length;++i) {
      jbo[i] = new JButton(buttons[i]);
    }
    return jbo;
  }

  /**
   * Registers keyboard actions to given container.
   */
  private static boolean keyboard_actions(JComponent comp,ActionListener action_listener)
  {
    c_tools12 tools = (c_tools12)c_tools.get_tools();

    // First maps Escape, fired while focus is anywhere inside the component, to the name
    // window.escape; then binds that name to the listener. Returns false as soon as either step
    // fails.
    if (!tools.put_keystroke(comp,JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,DS_KEYSTROKE_ESC,"window.escape")) {
      return false;
    }
    if (!tools.put_action(comp,"window.escape",action_listener,"window.escape")) {
      return false;
    }
    return true;
  }

 /**
  * Creates a component ready to be put into message box window (dialog or JInternalFrame).
  */
  protected i_winpanel msgbox_panel(i_window parent,int image,String[] message,int message_type,String[] buttons,int initial_button)
  { 

    JButton[] jbo = create_msgbox_buttons(buttons);
    // An index outside 0 to length-1 selects no button. For example, -1 or 3 with three buttons
    // gives null.
    JButton initial_value = initial_button < 0 || initial_button >= jbo.length ? null : jbo[initial_button];
    // The toolkit code becomes the option pane's message type and the icon stays null, so the look
    // and feel's standard icon for that type is shown.
    image = get_image(image);
    // The message strings become the Object[] message, which JOptionPane stacks one element per
    // row.
    return new c_msgboxpanel((ca_toolkit.i_window_priv)parent,message,image,JOptionPane.DEFAULT_OPTION,(ImageIcon)null,jbo,initial_value); 
  }

 /**
  * Creates a component ready to be put into message box window (dialog or JInternalFrame).
  */
  protected i_winpanel msgbox_panel(i_window parent,String image,int message_type,String[] buttons,int initial_button,i_container[] containers)
  { 
    JButton[] jbo = create_msgbox_buttons(buttons);
    JButton initial_value = initial_button < 0 || initial_button >= jbo.length ? null : jbo[initial_button];
    // An empty panel becomes the only message element; the caller fills it through the container
    // returned in containers[0], so that array needs at least one slot.
    c_jpanel jpnl_real = new c_jpanel(new BorderLayout());
    Object[] ao = {jpnl_real};
    // Plain message type, so the only icon shown is the one loaded by resource name, if any.
    c_msgboxpanel cmsgbox = new c_msgboxpanel((ca_toolkit.i_window_priv)parent,ao,JOptionPane.PLAIN_MESSAGE,JOptionPane.DEFAULT_OPTION,get_image(image),jbo,initial_value); 
    // The caller's content container wraps the inner panel, with the message box panel as its
    // parent.
    containers[0] = new c_foreign_container(cmsgbox,jpnl_real,null,false);
    return cmsgbox;
  }

 /**
  * Creates a component ready to be put into message box window (dialog or JInternalFrame).
  */
  protected i_winpanel msgbox_panel(i_window parent,int image,String[] buttons,int initial_button,i_container[] containers)
  { 
    JButton[] jbo = create_msgbox_buttons(buttons);
    JButton initial_value = initial_button < 0 || initial_button >= jbo.length ? null : jbo[initial_button];
    // The empty inner panel is the only message element; the caller fills it through
    // containers[0].
    c_jpanel jpnl_real = new c_jpanel(new BorderLayout());
    Object[] ao = {jpnl_real};
    image = get_image(image);
    // The image code decides the standard icon here, instead of a resource name as in the other
    // container variant.
    c_msgboxpanel cmsgbox = new c_msgboxpanel((ca_toolkit.i_window_priv)parent,ao,image,JOptionPane.DEFAULT_OPTION,(ImageIcon)null,jbo,initial_value); 
    containers[0] = new c_foreign_container(cmsgbox,jpnl_real,null,false);
    return cmsgbox;
  }

 /**
  * Creates edit text box, ready to be inside message box window (dialog or JInternalFrame).
  */
  public i_editpanel edit_panel(i_window parent,int image,String[] message,int message_type,String text,String[] buttons,int initial_button)
  { 
    JButton[] jbo = create_msgbox_buttons(buttons);
    JButton initial_value = initial_button < 0 || initial_button >= jbo.length ? null : jbo[initial_button];
    // The field starts with the given text and follows the message lines in the option pane, since
    // it comes last in the message array.
    JTextField txt_edit = new JTextField(text);
    Object[] ao = {message, txt_edit};
    image = get_image(image);
    // The edit panel keeps the field so get_text can read what the user typed.
    return new c_editpanel((ca_toolkit.i_window_priv)parent,ao,image,JOptionPane.DEFAULT_OPTION,(ImageIcon)null,jbo,initial_value,txt_edit); 
  }

  /**
   * This is desktop pane for heavyweight mode.
   */
  private static class c_jdesktoppane extends JDesktopPane
  {
    /**
     * Keeps its own opacity flag and starts non-opaque. isOpaque reports this flag, so Swing
     * painting sees the value set here whatever the superclass would answer.
     */
    private boolean bo_opaque;

    c_jdesktoppane() { setOpaque(false); }

    public void setOpaque(boolean bo) {
      bo_opaque = bo;
      super.setOpaque(bo);
    }

    public boolean isOpaque() { return bo_opaque; }
  }    

  /**
   * c_desktoppanel is expecting toolkit peer to be able to provide access
   * to painting methods e.g. set_component and set_painter.
   */
  private static class c_desktoppane_lw extends c_jdesktoppane implements ca_toolkit.i_paintable_peer
  {
    /**
     * Both are filled by the desktop panel wrapper through the paintable peer interface; until
     * then no custom painting happens.
     */
    private i_component ds_c;
    private i_painter ds_painter;

    c_desktoppane_lw() {}
    public void set_component(i_component c) { ds_c = c; }
    public void set_painter(i_painter painter) { ds_painter = painter; }

    /**
     * The painter is read once into a local. If it returns false, default painting is skipped;
     * with no painter, or when it returns true, the desktop pane paints as usual.
     */
    protected void paintComponent(Graphics g) {
      i_painter painter = ds_painter;
      if ((painter != null) && !painter.paint(ds_c,g)) return;
      super.paintComponent(g);
    }
  }    

  /**
   * A scroll pane that takes its step size from its view. The scroll bars' default unit increments
   * are recorded at construction and used whenever the view gives no value of its own.
   */
  private static class c_jscrollpane extends JScrollPane
  {
    private final boolean bo_variable_view;
    private final int im_default_unit_h, im_default_unit_v;

    c_jscrollpane(Component view,int vsb_policy,int hsb_policy,boolean bo_variable_view)
    {
      super(view, vsb_policy, hsb_policy);
      this.bo_variable_view = bo_variable_view;
      im_default_unit_h = getHorizontalScrollBar().getUnitIncrement();
      im_default_unit_v = getVerticalScrollBar().getUnitIncrement();
    }

    public void doLayout() {
      super.doLayout();
      if (getComponentCount() > 0) {
        Component comp = getViewport().getView();
        if (comp instanceof c_awthelper.i_viewport) {
          c_awthelper.i_viewport viewport =(c_awthelper.i_viewport)comp;
          // Only positive components replace the defaults. For example, (0,20) keeps the default
          // horizontal step and scrolls 20 vertically. Views that are not viewports leave the bars
          // as they are.
          Point ds_inc = viewport.get_scroll_unit_increment();
          int act_h = im_default_unit_h, act_v = im_default_unit_v;
          if (ds_inc != null) {
            if (ds_inc.x > 0) act_h = ds_inc.x;
            if (ds_inc.y > 0) act_v = ds_inc.y;
          }
          getHorizontalScrollBar().setUnitIncrement(act_h);
          getVerticalScrollBar().setUnitIncrement(act_v);
        }
      }
    }

    /**
     * For variable views, a real size change invalidates the view, asks for its preferred size and
     * lays out again, so the scroll bars match the view's new size. Fixed views reshape only.
     */
    public void reshape(int x,int y,int w,int h)
    {
      if (!bo_variable_view) {
        super.reshape(x,y,w,h);
        return;
      }
      // Must be tested before super.reshape; afterwards the width and height already equal w and
      // h.
      boolean bo_resize = (getWidth() != w) || (getHeight() != h); // do tests before resize of the scrollpane
      super.reshape(x,y,w,h);
      if (!bo_resize) return;

      JViewport viewport = getViewport();
      if (viewport == null) return;
     
      Component comp = viewport.getView(); 
      if (comp == null) return;
      comp.invalidate();
        
      // The preferred size is requested after invalidation, so the layout pass below sees the
      // newly computed view size.
      comp.preferredSize();
      doLayout();
    } 
  }

  /**
   * A null inner border yields the padding alone. Otherwise the padding becomes the outer part,
   * around the component's own border.
   */
  private Border compound_border(Border inner,Border outer)
  {
    if (inner == null) return outer;
    return BorderFactory.createCompoundBorder(outer,inner);
  }

 /**
  * Creates a desktop panel.
  */
  public i_desktoppanel create_desktop_panel(i_container parent,Object parent_peer,boolean bo_lw)
  { 
    // Lightweight mode uses the pane that supports a custom painter; heavyweight mode wraps a
    // plain non-opaque desktop pane.
    if (bo_lw) {
      return new c_desktoppanel(parent, new c_desktoppane_lw(),parent_peer);
    } else {
      return new c_desktoppanel(parent, new c_desktoppane_hw(new c_jdesktoppane()),parent_peer);
    }
  }    

 /**
  * Creates a button component.
  */
  public i_button create_button(i_container parent,Object parent_peer,String title)
  {
    // Enter is made to act like Space, which a JButton already binds to pressing it.
    JButton jbtn = new JButton(title);
    register_enter_action(jbtn);
    return new c_button(parent,jbtn,parent_peer);
  }    

 /**
  * Creates a button component hosting an image at given image path.
  */
  public i_button create_imagebutton(i_container parent,Object parent_peer,String image_path)
  {
    // The image is loaded only for a non-null path. If loading fails, an empty button is made.
    // Zero margins let the button fit tightly around the image.
    Image ds_image = image_path != null ? load_image(getClass(),image_path) : null;
    JButton jbtn = ds_image != null ? new JButton(new ImageIcon(ds_image)) : new JButton();
    jbtn.setMargin(new Insets(0,0,0,0)); // top left bottom right
    return new c_button(parent,jbtn,parent_peer);
  }    

 /**
  * Creates a label component that is usually hosting a single line of text.
  */
  public i_label create_label(i_container parent,Object parent_peer,String title,int hints)
  { 
    // Label padding sits outside the label's border. Hint bit 1 makes the label opaque; hint bit 2
    // gives it the empty icon.
    JLabel jlbl = new JLabel(title);
    jlbl.setBorder(compound_border(jlbl.getBorder(),ds_border_jlabel));
    if ((hints & 1) != 0) jlbl.setOpaque(true);
    if ((hints & 2) != 0) jlbl.setIcon(DSS_EMPTY_ICON);
    return new c_label(parent,jlbl,parent_peer);
  }    

  /**
   * This border can be returned by methods that create borders e.g. 
   * create_lowered_bevel border.
   * It can be used as argument to panel border setting operation.
   */
  public static class c_swing_border extends c_awthelper.ca_border
  {
    /**
     * Adapts a Swing border to the toolkit's border type. The Swing branch of create_panel unwraps
     * it again through get_border.
     */
    private final Border ds_border;

    public c_swing_border(Border border) {
      super(null);
      ds_border = border;
    }

    public Insets get_border_insets(Component c) {
      return ds_border.getBorderInsets(c);
    }

    public void paint_border(Component c, Graphics g, int x,int y,int w,int h) {
      ds_border.paintBorder(c,g,x,y,w,h);
    }

    public Border get_border() { return ds_border; }
  }

  /**
   * Creates a lowered bevel border for panels.
   */
  public Object create_lowered_bevel_border()
  {
    return new c_swing_border(BorderFactory.createLoweredBevelBorder());
  }

  /**
   * Creates keystroke shape recognised by methods in i_component and its pieces.
   * Ctrl / shift modifier flags are supposed to be
   * InputEvent.CTRL_MASK and InputEvent.SHIFT_MASK respectively.
   * VK codes should conform KeyEvent key codes.
   */
  public Object create_keystroke(int key_code,int modifiers)
  {
    // The superclass builds the shape array; slot 3 gets the Swing KeyStroke, which add_keystroke
    // reads back for Swing components.
    Object[] ao = (Object[])super.create_keystroke(key_code, modifiers);
    ao[3] = KeyStroke.getKeyStroke(key_code,modifiers);
    return ao;
  }

 /**
  * Creates empty panel ready to be used with layout.
  */
  public i_container create_panel(i_container parent,Object parent_peer,Object layout,Insets insets,int look_and_feel,boolean bo_auto_repaint,Object border)
  { 
    // Bit 1 of look_and_feel selects a heavyweight panel that takes insets and a toolkit border.
    // Otherwise a non-opaque Swing panel is used, and only a c_swing_border is applied to it;
    // other border objects are ignored.
    if ((look_and_feel & 1) != 0) {
      c_hwhelper.c_panel hw = new c_hwhelper.c_panel((LayoutManager)layout);
      if (insets != null) hw.set_insets(insets);
      if (border != null) hw.set_border((c_awthelper.ca_border)border);
      return new c_container(parent,hw,parent_peer,bo_auto_repaint);
    } else {
      c_jpanel ds_pnl = new c_jpanel((LayoutManager)layout,insets);
      if (border != null && border instanceof c_swing_border) {
        ds_pnl.setBorder(((c_swing_border)border).get_border());
      }
      ds_pnl.setOpaque(false);
      return new c_container(parent,ds_pnl,parent_peer,bo_auto_repaint);
    }
  }

  /**
   * Creates textfield.
   */
  public i_textfield create_textfield(i_container parent,Object parent_peer, int visible_chars,char password_char,int scrolling_policy)
  { 
    JTextField jtf;
    // A password character of 0 means a plain text field; any other character gives a password
    // field that echoes it.
    if (password_char == 0) {
      jtf = new JTextField(visible_chars);
    } else {
      JPasswordField jpf = new JPasswordField(visible_chars);
      jpf.setEchoChar(password_char);
      jtf = jpf;
    }
    jtf.setBorder(compound_border(jtf.getBorder(),ds_border_jtextfield));
    // Bit 1 of scrolling_policy becomes the boolean passed to the text field wrapper.
    return new c_textfield(parent,jtf,parent_peer,jtf,(scrolling_policy & 1) != 0);
  }

  /**
   * This is the actual panel when using swing scrollpane.
   */
  static class c_jpanel extends JPanel implements c_awthelper.i_viewport
  {
    /**
     * Fixed insets given at construction. getInsets hands out a copy, so callers that change it do
     * not alter the stored value. With null, Swing's own insets, which include the border, are
     * used.
     */
    private final Insets ds_insets;

    public c_jpanel() { ds_insets = null; }

    public c_jpanel(LayoutManager layout) { this(layout,null); }

    public c_jpanel(LayoutManager layout,Insets insets) {
      super(layout);
      ds_insets = insets;
    } 

    public Insets getInsets() {
      if (ds_insets != null) return (Insets)ds_insets.clone();
      return super.getInsets();
    }

    /**
     * Returns scroll unit increment for the component - or null if there is none.
     */
    public Point get_scroll_unit_increment()
    {
      // Forwards only when there is exactly one child that is itself a viewport. Two children, or
      // one plain child, give null, and the scroll pane then keeps its default steps.
      if (this.getComponentCount() != 1) return null;
      Component comp = this.getComponent(0);
      if (comp instanceof c_awthelper.i_viewport) {
        return ((c_awthelper.i_viewport)comp).get_scroll_unit_increment();
      }
      return null;
    } 
  }    


  /**
   * List that notifies a change of its last item when the content
   * was modified while it was painting.
   */
  static class c_jlist extends JList
  {
    /**
     * Counts modifications. paintComponent compares it before and after painting; a difference
     * means the model changed mid-paint, and the list then reports a change on its last row.
     */
    private int im_painting;

    private static class c_mymodel extends DefaultListModel
    {
      c_mymodel() { }
      /**
       * An empty list has last = -1 and fires nothing.
       */
      void revalidate() {
        int last = getSize() - 1;
        if (last >= 0) {
          fireContentsChanged(this,last,last);
        }
      }
    }

    public c_jlist(int selection_mode) { super(new c_mymodel()); setSelectionMode(selection_mode); }

    public synchronized void add_item(String item) {
      ((c_mymodel)getModel()).addElement(item);
      ++im_painting;
    }

    public synchronized void remove_all() {
      ((c_mymodel)getModel()).clear();
      ++im_painting;
    }

    /**
     * The counter is read under the lock before and after super.paintComponent. Any add or clear
     * in between makes the difference non-zero.
     */
    public void paintComponent(Graphics g)
    {
      int im_old;
      synchronized(this) {
        im_old = im_painting;
      }
      super.paintComponent(g);
      int im_new;  
      synchronized(this) {
        im_new = im_old - im_painting;
      }
      if (im_new != 0) {
        ((c_mymodel)getModel()).revalidate();
      }
    }
  }    

  /**
   * Creates a list inside a scroll pane.
   */
  public i_list create_list(i_container parent,Object parent_peer,int selection_mode)
  { 
    // The list loses its own border; the scroll pane carries a lowered bevel instead.
    c_jlist jls = new c_jlist(selection_mode);
    jls.setBorder(null);
    JScrollPane jscr = new JScrollPane(jls);
    jscr.setBorder(BorderFactory.createLoweredBevelBorder());
    return new c_list(parent,jscr,parent_peer,jls);
  }    

 /**
  * Creates progress bar.
  */
  public i_progressbar create_progressbar(i_container parent,Object parent_peer,int ims_min,int ims_max,int ordinate)
  { 
    // Orientation 0 gives a horizontal bar; any other value gives a vertical one.
    JProgressBar c_pbar = new JProgressBar(ordinate == 0 ? JProgressBar.HORIZONTAL : JProgressBar.VERTICAL,ims_min,ims_max);
    return new c_progressbar(parent,c_pbar,parent_peer);
  }    

 /**
  * Creates a tree node.
  */
  public i_treenode create_treenode()
  { 
    return new c_treenode();  
  }
  

  /**
   * Renders the text Swing computes for each node. Icons come from the node itself, falling back
   * to the default leaf, open or closed icon. Every value must be a c_treenode, or the casts below
   * throw.
   */
  static class c_tree_cell_renderer extends DefaultTreeCellRenderer
  {
   /**
    * Configures the renderer based on the passed in components.<p>
    * The value is set from messaging the tree with <code>convertValueToText</code>,
    * which ultimately invokes <code>toString</code> on <code>value</code>.
    * The foreground color is set based on the selection and the icon
    * is set based on on leaf and expanded.
    */

    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus) 
    {
      String stringValue = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);

      // hasFocus and selected are protected renderer fields that the superclass's painting reads
      // to draw focus and selection.
      this.hasFocus = hasFocus;
      setText(stringValue);
      if(selected)
          setForeground(getTextSelectionColor());
      else
          setForeground(getTextNonSelectionColor());

      // A disabled tree sets the disabled icon, with the same per-node choice and fallback as the
      // enabled branch.
      if (!tree.isEnabled()) {
        setEnabled(false);
        if(leaf) {
          setDisabledIcon(((c_treenode)value).get_fig_icon() != null ? ((c_treenode)value).get_fig_icon() : getLeafIcon());
        }
        else if(expanded) {
          setDisabledIcon(((c_treenode)value).get_open_icon() != null ? ((c_treenode)value).get_open_icon() : getOpenIcon());
        } else {
          setDisabledIcon(((c_treenode)value).get_closed_icon() != null ? ((c_treenode)value).get_closed_icon() : getClosedIcon());
        }
      } else {
        setEnabled(true);
        if(leaf) {
          setIcon(((c_treenode)value).get_fig_icon() != null ? ((c_treenode)value).get_fig_icon() : getLeafIcon());
        }
        else if(expanded) {
          setIcon(((c_treenode)value).get_open_icon() != null ? ((c_treenode)value).get_open_icon() : getOpenIcon());
        } else {
          setIcon(((c_treenode)value).get_closed_icon() != null ? ((c_treenode)value).get_closed_icon() : getClosedIcon());
        }
      }
      setComponentOrientation(tree.getComponentOrientation());
      this.selected = selected;
      return this;
    }
  }

  static class c_jtree extends JTree
  {
    /**
     * The model is built on the given root. Selection is limited to a single node, and node icons
     * are drawn by the custom renderer.
     */
    c_jtree(c_treenode tree_root) {
      super(new DefaultTreeModel(tree_root));
      DefaultTreeSelectionModel sel_model = new DefaultTreeSelectionModel();
      sel_model.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      setSelectionModel(sel_model); 
      setCellRenderer(new c_tree_cell_renderer());
    }
  }

 /**
  * Creates a tree.
  */
  public i_tree create_tree(i_container parent,Object parent_peer,i_treenode tree_root)
  { 
    // The root must be a c_treenode, as made by create_treenode; other node types fail the cast.
    c_jtree jtree = new c_jtree((c_treenode)tree_root);
    JScrollPane jscr = new JScrollPane(jtree);
    jscr.setBorder(BorderFactory.createLoweredBevelBorder());
    return new c_tree(parent,jscr,parent_peer,jtree);
  }    

  /**
   * Holds the given column names with no rows, and refuses editing of every cell.
   */
  static class c_tablemodel extends DefaultTableModel
  {
    c_tablemodel(String[] column_names) { super(column_names,0); }

    /**
     * Every cell is read-only, whatever its row or column.
     */
    public boolean isCellEditable(int row, int column) { return false; }
  }

  /**
   * Keeps ds_vecallcols, every column in user order including hidden ones. A hidden column has a
   * minimum width of 0 and is absent from Swing's model. "All" indexes count every column; Swing
   * indexes count only visible ones.
   */
  static class c_tablecolumnmodel extends DefaultTableColumnModel
  {
    private final Vector<TableColumn> ds_vecallcols;

    c_tablecolumnmodel(int ims_all_columns) {
      ds_vecallcols = new Vector<TableColumn>(ims_all_columns);
    }

    /**
     * Keeps the full list in step with Swing for columns added or removed by JTable itself.
     */
    public void addColumn(TableColumn cell)
    {
      super.addColumn(cell);
      ds_vecallcols.addElement(cell);
    } 

    public void removeColumn(TableColumn cell)
    {
      super.removeColumn(cell);
      ds_vecallcols.removeElement(cell);
    } 

    /**
     * Mirrors a visible-column move into the full list. Columns in between slide one place and
     * hidden ones stay. Example: all [A,B(hidden),C,D], move 0→2: C goes to slot 0, D to 2, A to
     * 3, giving [C,B,D,A] and Swing [C,D,A].
     */
    public void moveColumn(int old_index, int new_index)
    {
      // Moving a column onto itself changes nothing in the full list.
      if (old_index == new_index) {
        super.moveColumn(old_index,new_index);
        return;
      }
      TableColumn cell_old = getColumn(old_index);
      TableColumn cell_new = getColumn(new_index);
      int all_index_old = ds_vecallcols.indexOf(cell_old);
      int all_index_new = ds_vecallcols.indexOf(cell_new);
      int step = all_index_old < all_index_new ? 1 : -1;

      int write_index = all_index_old;      
      for (int i = all_index_old + step;i != all_index_new + step;i += step) {
        cell_new = ds_vecallcols.elementAt(i);
        if (cell_new.getMinWidth() == 0) continue;
        ds_vecallcols.setElementAt(cell_new,write_index);
        write_index = i;
      }
      ds_vecallcols.setElementAt(cell_old,all_index_new);
      super.moveColumn(old_index,new_index);
    }

    /**
     * Counts hidden columns too.
     */
    int get_all_count() { return ds_vecallcols.size(); }

    /**
     * Linear search in full-list order, comparing with equals on the identifier, so identifiers
     * must be non-null. Returns -1 when nothing matches.
     */
    int find_column_index(String ident)
    {
      Vector<TableColumn> vec = ds_vecallcols;
      int ims_all = vec.size();
      for (int i = 0;i < ims_all;++i) {
        TableColumn tc = (TableColumn)vec.elementAt(i);
	if (tc.getIdentifier().equals(ident)) return i;
      }
      return -1;
    }

    /**
     * An unknown identifier, or a column already in the wanted state, changes nothing. Showing a
     * column counts the visible columns before it, appends it to Swing and moves it there.
     * Example: all [A,B(hidden),C]; show B: append gives [A,C,B], move 2→1 gives [A,B,C].
     */
    void set_column_visible(String ident,boolean bo_visible)
    {
      int index_all = find_column_index(ident);
      if (index_all < 0) return;
      TableColumn tc = (TableColumn)ds_vecallcols.elementAt(index_all);
      if ((tc.getMinWidth() != 0) == bo_visible) return; // no changes

      if (bo_visible) {
        int columns = getColumnCount();
	int wanted_columns = 0;
	for (int i = 0;i < index_all;++i) {
          TableColumn tc_all = (TableColumn)ds_vecallcols.elementAt(i);
          if (tc_all.getMinWidth() != 0) ++wanted_columns;
	}

        // A non-zero minimum width marks the column visible; super.addColumn is used so the full
        // list does not get it a second time.
        tc.setMinWidth(15);
        super.addColumn(tc);
	if (columns != wanted_columns) {
          super.moveColumn(columns,wanted_columns);
        }
      } else {
        // A minimum width of 0 is the hidden marker; the column is removed from Swing only,
        // keeping its place in the full list.
        tc.setMinWidth(0);
        super.removeColumn(tc);
      }
    }

    /**
     * Fills identifiers and widths in full-list order, stopping at the shortest of the list and
     * the two arrays, and returns how many were written. Identifiers must be Strings.
     */
    int get_column_sizes(String[] sbo,int[] iao)
    {
      Vector<TableColumn> vec = ds_vecallcols;
      int ims_sizes = vec.size();
      if (ims_sizes > iao.length) ims_sizes = iao.length;
      if (ims_sizes > sbo.length) ims_sizes = sbo.length;
      for (int i = 0;i < ims_sizes;++i) {
        TableColumn tc = (TableColumn)vec.elementAt(i);
        sbo[i] = (String)tc.getIdentifier();
        iao[i] = tc.getWidth();
      }
      return ims_sizes;
    }

    /**
     * Moves a column in the full list. If it is visible, its Swing position is the number of
     * visible columns before its new index. Example: all [A,B,C(hidden),D], move 0→3 gives
     * [B,C,D,A]; two visible columns precede A, so Swing moves 0→2.
     */
    void set_column_index(int index_old,int index_new)
    {
      Vector<TableColumn> vec = ds_vecallcols;
      TableColumn tc = (TableColumn)vec.elementAt(index_old);
      vec.removeElementAt(index_old);
      vec.insertElementAt(tc,index_new);
      if (tc.getMinWidth() == 0) return;

      int index_old_swing = getColumnIndex(tc.getIdentifier());
      int index_new_swing = 0;
      for (int i = 0;i < index_new;++i) {
        TableColumn tc2 = (TableColumn)vec.elementAt(i);
        if (tc2.getMinWidth() != 0) ++index_new_swing;
      }

      if (index_old_swing != index_new_swing) {
        super.moveColumn(index_old_swing,index_new_swing);
      }
    }

    /**
     * Index is in full-list order. Both preferred and current width are set, so the width applies
     * now and survives layouts based on the preferred width.
     */
    void set_column_width(int index,int width)
    {
      TableColumn tc = (TableColumn)ds_vecallcols.elementAt(index);
      tc.setPreferredWidth(width);
      tc.setWidth(width);
    }
  }

  /**
   * Tab and Shift+Tab become focus traversal keys for the table, so they move focus out of it
   * instead of to the next cell.
   */
  private static void register_tab_focus(JComponent jcomp)
  {
    c_tools12 tools = (c_tools12)c_tools.get_tools();
    tools.register_focus_traversal_key(jcomp,KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0));
    tools.register_focus_traversal_key(jcomp,KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,KeyStroke.getKeyStroke(KeyEvent.VK_TAB,InputEvent.SHIFT_MASK));
  }

 /**
  * Creates a table (spreadsheet).
  */
  public i_table create_table(i_container parent,Object parent_peer,String[] columns,int count_of_visible_rows,int table_flags,java.awt.Dimension default_size)
  { 
    // JTable creates its columns from the model through addColumn, so the full column list is
    // filled from the start.
    c_tablemodel model = new c_tablemodel(columns);
    JTable cmp = new JTable(model, new c_tablecolumnmodel(columns.length));
    cmp.setAutoCreateColumnsFromModel(true);
    // The table's border is moved to the scroll pane below.
    Border border = cmp.getBorder();
    cmp.setBorder(null);
    cmp.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    cmp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    cmp.setColumnSelectionAllowed(false);
    // Flag bit 1 shows the grid. Without it, cells also get zero spacing, so no gap is left where
    // lines would be.
    cmp.setShowGrid((table_flags & 1) != 0);

    if ((table_flags & 1) == 0) cmp.setIntercellSpacing(new Dimension());
    // -1 asks for the default of 16 visible rows.
    if (count_of_visible_rows == -1) {
      count_of_visible_rows = 16;
    }

    JScrollPane jscr = new JScrollPane(cmp);
    jscr.setBorder(border);
    // The scroll bar width comes from the look and feel, or 16 if it has none. Example: the
    // default 175x125 with width 16 gives a preferred size of 192x125.
    int ims_vsb_width = UIManager.getInt("ScrollBar.width");
    if (ims_vsb_width <= 0) ims_vsb_width = 16;
    if (default_size == null) default_size = new Dimension(175,125);
    jscr.setPreferredSize(new Dimension(default_size.width + ims_vsb_width + 1,default_size.height));

    register_tab_focus(cmp);
    return new c_table(parent,jscr,parent_peer,cmp,count_of_visible_rows);
  }    

 /**
  * Creates constraints object.
  */
  public Object create_gridbag_constraints(int col, int row,
                                           int width, int height,
                                           double weight_x, double weight_y,
                                           int anchor, int fill,
                                           java.awt.Insets insets, int padx, int pady)
  { 
    // Null insets fall back to the shared default insets.
    return new java.awt.GridBagConstraints(col, row, width, height, weight_x, weight_y, 
                                           anchor, fill, 
                                           insets==null ? DS_INSETS_DEFAULT : insets, padx, pady);
  }

 /**
  * Creates a group box (frame) with a border with caption.
  */
  public i_container create_groupbox(i_container parent,Object parent_peer,Object layout,String title,int width,int height)
  { 
    // Same as the full variant with auto repaint off.
    return create_groupbox(parent,parent_peer,layout,title,width,height,false);
  }

 /**
  * Creates a group box (frame) with a border with caption.
  */
  public i_container create_groupbox(i_container parent,Object parent_peer,Object layout,String title,int width,int height,boolean bo_auto_repaint)
  { 
    // Width and height are padding inside the titled border, reduced by the smaller of its
    // left/right or top/bottom insets and clamped at 0. Example: width 10 with side insets 2 gives
    // 8 on each side. An extra empty border is added only if any padding remains.
    JLayeredPane grb = new JLayeredPane();
    grb.setLayout((LayoutManager)layout);
    TitledBorder titled_border = BorderFactory.createTitledBorder(title);
    Insets os_insets = titled_border.getBorderInsets(grb);
    width -= Math.min(os_insets.left,os_insets.right);
    if (width < 0) width = 0;

    height -= Math.min(os_insets.top,os_insets.bottom);
    if (height < 0) height = 0;
    Border border = titled_border;
    if ((width > 0) || (height > 0))
      border = new CompoundBorder(border,new EmptyBorder(height,width,height,width)); //top lef bottom right
    grb.setBorder(border);

    return new c_container(parent,grb,parent_peer,bo_auto_repaint);
  }

 /**
  * Creates a tab item in tabbed panel.
  */
  public i_container create_tabitem(i_tabpanel owner,String title,Object layout,Insets insets)
  { 
    // Same as the full variant with auto repaint off.
    return create_tabitem(owner,title,layout,insets,false);
  }

 /**
  * Creates a tab item in tabbed panel.
  */
  public i_container create_tabitem(i_tabpanel owner,String title,Object layout,Insets insets,boolean bo_auto_repaint)
  { 
    // The tab content is a lightweight panel; the title goes to the container wrapper in place of
    // a peer.
    c_lwhelper.c_panel pnl = new c_lwhelper.c_panel((LayoutManager)layout);
    if (insets != null) pnl.set_insets(insets);
    return new c_container(owner,pnl,title,bo_auto_repaint);
  }

 /**
  * Creates a tabbed panel control.
  */
  public i_tabpanel create_tabpanel(i_container parent,Object parent_peer,int styles)
  { 
    // Bit 2 of styles scrolls the tab row instead of wrapping it over several lines; tabs sit at
    // the top.
    int scroll_type = JTabbedPane.WRAP_TAB_LAYOUT;
    c_tools12 tools = (c_tools12)c_tools.get_tools();
    if ((styles & 2) != 0) {
      scroll_type = JTabbedPane.SCROLL_TAB_LAYOUT;
    }
    JTabbedPane jtp = tools.create_jtabbed_pane(JTabbedPane.TOP,scroll_type);
    return new c_tabpane(parent,jtp,parent_peer);
  }    

 /**
  * Creates a check-box item.
  */
  public i_checkbox create_checkbox(i_container parent,Object parent_peer,String title,boolean bo_state)
  { 
    // Non-opaque so the parent's background shows around the box and text.
    JCheckBox jcb = new JCheckBox(title, bo_state);
    jcb.setOpaque(false);
    return new c_checkbox(parent,jcb,parent_peer);
  }

 /**
  * Creates a combo box item.
  */
  public i_choice create_choice(i_container parent,Object parent_peer,boolean bo_editable)
  { 
    // Checks the parent's own peer. If an AWT Panel lies between it and its window, or no window
    // is found, the combo uses a heavyweight popup.
    JComboBox jcb = new JComboBox();
    Object parent_comp = parent.get_peer(); 
    if (!is_lighweight_popup_possible((Container)parent_comp)) {
      jcb.setLightWeightPopupEnabled(false);
    }
    jcb.setEditable(bo_editable);
    return new c_choice(parent,jcb,parent_peer);
  }

 /**
  * Creates radio button for radio group.
  */    
  public i_checkbox create_radiobutton(i_container parent,Object parent_peer,String title,Object peer_grp,boolean bo_state)
  { 
    // The group may be null; the radio button then stands alone and is not made exclusive with
    // others.
    ButtonGroup rbgrp = (ButtonGroup)peer_grp;
    JRadioButton jrb = new JRadioButton(title,bo_state);
    jrb.setOpaque(false);
    if (rbgrp != null) rbgrp.add(jrb);
    return new c_checkbox(parent,jrb,parent_peer);
  }

 /**
  * Creates radio button group.
  */
  public Object create_radiobutton_group()
  {
    return new ButtonGroup();
  }

 /**
  * Creates a wrap-label component.
  */
  public i_label create_wraplabel(i_container parent,Object parent_peer,String text,int default_v_size,int default_h_size,int terminator)
  { 
    // Gets the same padding as plain labels so both kinds line up.
    c_wraplabel_swing cwl = new c_wraplabel_swing(text,default_v_size,default_h_size,terminator); 
    cwl.set_insets(ds_insets_wraplabel);
    return new c_label(parent,cwl,parent_peer);
  }

  /**
   * A text area whose part in focus traversal is fixed at construction.
   */
  private static class c_textarea extends JTextArea
  {
    private final boolean bo_focusable;
    c_textarea(int rows,int columns,boolean bo_focusable) {
      super(rows, columns);
      this.bo_focusable = bo_focusable;
    } 
    
    /**
     * Reports whether the textarea takes part in focus traversal.
     */
    public boolean isFocusTraversable() { return bo_focusable; }
  }

 /**
  * Creates textarea ready to be used with layout.
  * ims_type is same as awt TextArea().
  */
  public i_textfield create_textarea(i_container parent,Object parent_peer,int rows_visible,int columns,int ims_type,int textarea_flags)
  { 
    // Flag bit 1 set makes the area non-focusable; clear keeps it in focus traversal.
    c_textarea jta = new c_textarea(rows_visible, columns,(textarea_flags & 1) == 0);

    // Type 3 uses no scroll pane: the bevel border goes straight on the area. Type 0 always shows
    // both scroll bars; other types show them only as needed.
    if (ims_type == 3) {
      jta.setBorder(BorderFactory.createLoweredBevelBorder());      
      return new c_textfield(parent, jta, parent_peer, jta, false);
    } else {

      int vsb_policy = ims_type == 0 ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
      int hsb_policy = ims_type == 0 ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;

      jta.setBorder(null);
      // A fixed view, so reshape does not recompute the area's size on resize.
      c_jscrollpane jscr = new c_jscrollpane(jta, vsb_policy, hsb_policy,false);
      jscr.setBorder(BorderFactory.createLoweredBevelBorder());
      return new c_textfield(parent, jscr, parent_peer, jta, false);
    }    
  }
    
 /**
  * Set up default menu bar for the main window.
  */
  public i_menucontainer create_menubar(i_frame owner_frame)
  { 
    // The owner frame's peer must be a JFrame; the new menu bar is installed on it right away.
    JFrame frame = (JFrame)owner_frame.get_peer();

    JMenuBar menubar = new JMenuBar();
    frame.setJMenuBar(menubar);
    return new c_menucontainer(menubar);
  } 
   
 /**
  * Creates a popup menu for given component.
  */
  public i_menucontainer create_popup_menu(int popup_flags)
  { 
    // Flag bit 2 uses the superclass popup. Otherwise a Swing popup is made, and flag bit 1 forces
    // it to be heavyweight.
    if ((popup_flags & 2) != 0) {
      return super.create_popup_menu(popup_flags);
    }
    JPopupMenu jpmn = new JPopupMenu();
    if ((popup_flags & 1) != 0) jpmn.setLightWeightPopupEnabled(false);
    return new c_menucontainer(jpmn);
  } 

 /**
  * Shows popup menu.
  */
  public void popup_menu_show(i_menucontainer menu,MouseEvent evt) 
  { 
    // AWT menu containers go to the superclass; Swing popups open at the mouse point relative to
    // the event's source component.
    if (menu instanceof hob.awt.tkawt.c_menucontainer) { super.popup_menu_show(menu,evt); return; }
    ((JPopupMenu)menu.get_peer()).show(evt.getComponent(),evt.getX(),evt.getY());
  } 

 /**
  * Shows popup menu.
  */
  public void popup_menu_show(i_menucontainer menu,i_component comp,int x,int y) 
  { 
    // A component that is not a Container is replaced by its parent, with its position added.
    // Example: a component at (30,40) and a point (5,5) show the menu at (35,45). The popup gets
    // no invoker and is added to that container before show.
    if (menu instanceof hob.awt.tkawt.c_menucontainer) { super.popup_menu_show(menu,comp,x,y); return; }

    JPopupMenu jpopup = (JPopupMenu)menu.get_peer();
    Component jcomp = (Component)comp.get_peer();
    if (!(jcomp instanceof Container)) {
      x += jcomp.getX();
      y += jcomp.getY();
      jcomp = jcomp.getParent();
    }
    jpopup.setInvoker(null);
    ((Container)jcomp).add(jpopup);

    jpopup.show(jcomp,x,y);
  } 

 /**
  * Creates a menu.
  */ 
  public i_menucontainer create_menu(i_menucontainer parent,String name)
  { 
    // AWT menu containers go to the superclass; otherwise the menu is added straight to the Swing
    // peer, which may be a menu bar, popup or menu.
    if (parent instanceof hob.awt.tkawt.c_menucontainer) return super.create_menu(parent, name);
    JComponent cparent = (JComponent)parent.get_peer();
    JMenu jmn = new JMenu(name);
    cparent.add(jmn);                        
    return new c_menucontainer(jmn);
  } 
    
 /**
  * Creates a menu item.
  */  
  public i_menuitem create_menuitem(i_menucontainer parent,String label)
  {
    // The item is added to the Swing peer of the parent menu container, or made by the superclass
    // for AWT parents.
    if (parent instanceof hob.awt.tkawt.c_menucontainer) return super.create_menuitem(parent, label);
    JComponent cparent = (JComponent)parent.get_peer();
    JMenuItem jmi = new JMenuItem(label);
    cparent.add(jmi);
    return new c_menuitem(jmi);
  }
    
 /**
  * Creates a menu item with a check-box next to it.
  */  
  public i_menucheckbox create_menu_checkbox(i_menucontainer parent,String label,boolean bo_state)
  { 
    // The check item starts in the given state and is added to the Swing peer of its parent.
    if (parent instanceof hob.awt.tkawt.c_menucontainer) return super.create_menu_checkbox(parent, label, bo_state);
    JComponent cparent = (JComponent)parent.get_peer();
    JCheckBoxMenuItem jmi = new JCheckBoxMenuItem(label,bo_state);
    cparent.add(jmi);
    return new c_menucheckbox(jmi);
  }    
    
 /**
  * Shows modal file dialog.
  */
  public File show_file_dialog(i_component parent,String title,File initially_selected_path,String[] accepted_extensions,String description,boolean bo_save)
  { 
    // A filter is set only when extensions are given. The initial path must be non-null: a
    // directory becomes the starting folder; otherwise its parent folder opens with the path
    // preselected. Returns the chosen file on approval and null otherwise.
    JFileChooser cfile_dialog = new JFileChooser();
    cfile_dialog.setDialogType(bo_save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
    if (accepted_extensions != null) {
      c_tools12.c_simplefilter filter = new c_tools12.c_simplefilter(accepted_extensions,3);
      filter.set_description(description);
      cfile_dialog.setFileFilter(filter);
    }
    if (initially_selected_path.isDirectory()) {
      cfile_dialog.setCurrentDirectory(initially_selected_path);
    } else {
      cfile_dialog.setCurrentDirectory(new File(c_iotools.get_parent_path(initially_selected_path.getPath(),".")));
      cfile_dialog.setSelectedFile(initially_selected_path);		
    }
    cfile_dialog.setDialogTitle(title);
    // Passing null as approve text keeps the chooser's own button text for an open or save dialog.
    if (cfile_dialog.showDialog((Component)parent.get_peer(),null) == JFileChooser.APPROVE_OPTION) {
      return cfile_dialog.getSelectedFile();
    } else {
      return null;
    }
  }

  /**
   * Copies the actions bound to Space press and Space release onto Enter press and release, while
   * the component has focus. If a Space binding is missing, that half is skipped.
   */
  private static void register_enter_action(JComponent jcomp)
  {
    ActionListener action_listener = jcomp.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0,false));
    if (action_listener != null) {
      jcomp.registerKeyboardAction(action_listener,KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,false),JComponent.WHEN_FOCUSED);
    }
    action_listener = jcomp.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0,true));
    if (action_listener != null) {
      jcomp.registerKeyboardAction(action_listener,KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,true),JComponent.WHEN_FOCUSED);
    }
  }

  /**
   * Adds new keystroke in specific context to given component.
   */
  protected void add_keystroke(Component jcomp,int context,Object keystroke_shape,Object identifier)
  { 
    // Swing components get the KeyStroke stored in slot 3 of the shape by create_keystroke; any
    // other component is passed to the superclass.
    if (jcomp instanceof JComponent) {
      JComponent jcomp2 = (JComponent)jcomp;
      Object[] ao = (Object[])keystroke_shape;
      KeyStroke keystroke = (KeyStroke)ao[3];
      ((c_tools12)c_tools.get_tools()).put_keystroke(jcomp2,context,keystroke,identifier);
      return;
    } else {
      super.add_keystroke(jcomp,context,keystroke_shape,identifier);
    }
  }


  /**
   * Sets an action listener to be call on given keystroke.
   */
  protected void add_keystroke_action(Component c,Object keystroke,ActionListener al,String vector_identifier)
  { 
    // Swing components bind the action in their action map through the shared tools; other
    // components fall back to the superclass.
    if (c instanceof JComponent) {
      JComponent jc2 = (JComponent)c;
      ((c_tools12)c_tools.get_tools()).put_action(jc2,keystroke,al,vector_identifier);
    } else {
      super.add_keystroke_action(c,keystroke,al,vector_identifier);
    }
  }

}
