/*
 * Builds a directory picker: a path text field above a folder tree, with optional OK, Cancel and
 * Help buttons that report to an observer. Each tree node carries its File as user data and is
 * filled lazily: a new folder node gets an empty placeholder child so it can be expanded.
 * Expanding a node, pressing F5 on it, or resolving a path rereads that level from disk through
 * fill_dirnode, which merges the sorted listing into the existing children. Selecting a node
 * copies its path into the text field, an action in the field walks the tree to the typed path,
 * and get_directory returns whatever the field holds.
 */
package hob.cuc.awt;

import hob.awt.ca_toolkit;
import hob.awt.i_button;
import hob.awt.i_container;
import hob.awt.i_textfield;
import hob.awt.i_tree;
import hob.awt.i_treenode;
import hob.awt.i_window;
import hob.cuc.c_const;
import hob.cuc.c_iotools;
import hob.cuc.c_system;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Comparator;
import java.util.Enumeration;

public class c_treedirdlg implements i_tree.i_tree_expansion_listener, ActionListener, ItemListener, KeyListener {

 private Image          ds_imgfolderopen;
 private Image          ds_imgfolderclosed;
 private Image          ds_imgdrive;

 /**
  * Tree root; on Windows it stands for the machine, lists drives and carries no File, otherwise it
  * holds the file system root as its File.
  */
 private i_treenode   ds_root;
 public  i_tree       ds_dirtree;

 private i_window.i_observer   ds_observer;
 private Object       ds_userdata;

 /**
  * Holds the chosen path; get_directory reads it back, so it is the dialog's result.
  */
 private i_textfield  ds_txtpath;


 public c_treedirdlg(i_container p_parent, Object p_pane_data, i_window.i_observer p_observer, Object p_userdata, File p_directory, boolean p_with_help, boolean p_with_buttons) {
  ds_observer= p_observer;
  ds_userdata= p_userdata;
  c_const.init_txt();
  // A missing or non-directory start falls back to the working directory, made canonical (or
  // absolute) so its path can match the absolute paths of tree nodes.
  if (p_directory==null || !p_directory.isDirectory()) {
   p_directory= new File(".");
  }
  p_directory= c_iotools.get_tools().get_canonical_or_absolute_file(p_directory);

  ca_toolkit        v_toolkit=        p_parent.get_toolkit();

  ds_imgfolderopen=   v_toolkit.load_image("/hob/cuc/awt/folderopen.png");
  ds_imgfolderclosed= v_toolkit.load_image("/hob/cuc/awt/folderclosed.png");
  ds_imgdrive=        v_toolkit.load_image("/hob/cuc/awt/harddisk.png");

  i_container v_pane= v_toolkit.create_panel(p_parent,p_pane_data,
          v_toolkit.create_gridbag_layout(),new Insets(10,10,10,10),0);

   v_toolkit.create_label(v_pane,v_toolkit.create_gridbag_constraints(0,0,0,1,0,0,
           GridBagConstraints.WEST,GridBagConstraints.NONE),c_const.STR_DIRDLG_PATH);


  i_textfield   v_txtpath= v_toolkit.create_textfield(v_pane,v_toolkit.create_gridbag_constraints(0,1,0,1,0,0,
                GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,0)),20,1);
                v_txtpath.add_action_listener(this);
  i_treenode    v_root= v_toolkit.create_treenode();
  i_tree        v_tree= v_toolkit.create_tree(v_pane,v_toolkit.create_gridbag_constraints(0,3,1,1,1,1,
                GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH),v_root);
  ds_txtpath= v_txtpath;
  ds_root= v_root;
  ds_dirtree= v_tree;
  // Fills the first level before any listener is added, so building it fires no expansion
  // callbacks.
  read_root();

  if (p_with_buttons) {
   i_container v_panebutton= v_toolkit.create_buttonpane(v_pane,v_toolkit.create_gridbag_constraints(0,4,0,0,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(10,0,0,0)),3);
   // The command letters O, C and H are what actionPerformed maps to observer codes 0, -1 and 1.
   i_button      v_btok= v_toolkit.create_button(v_panebutton,null,c_const.STR_DIALOG_OK);     v_btok.set_action_command("O");
   i_button      v_btcancel= v_toolkit.create_button(v_panebutton,null,c_const.STR_DIALOG_CANCEL); v_btcancel.set_action_command("C");
   i_button      v_bthelp= null;
   if (p_with_help) {
    v_bthelp= v_toolkit.create_button(v_panebutton,null,c_const.STR_DIALOG_HELP);    v_bthelp.set_action_command("H");
   }
   v_btok.add_action_listener(this);
   v_btcancel.add_action_listener(this);
   if (v_bthelp!=null) v_bthelp.add_action_listener(this);
  }

  v_tree.add_item_listener(this);
  v_tree.add_key_listener(this);
  v_tree.add_tree_expansion_listener(this);


  v_txtpath.set_text(p_directory.getAbsolutePath());
  // Rebuilds the tree along the start path and returns the deepest matching node, which is then
  // expanded and selected; that selection also sets the text field through itemStateChanged.
  v_root= m_resolve_path(ds_root,p_directory.getAbsolutePath());
  v_root.m_expand(v_tree,true);
  ds_dirtree.set_selected(v_root);
 }


 private void read_root() {
  i_treenode ds_root= this.ds_root;
  i_tree ds_dirtree= this.ds_dirtree;
  ca_toolkit v_toolkit= ds_dirtree.get_toolkit();
  File[] v_files= c_iotools.get_tools().list_roots();
  if (v_files!=null) {
   if (c_system.is_os_windows()) {
    ds_root.set_title(c_const.STR_DIRDLG_WINFSROOT);
    Image v_imgworkstation= v_toolkit.load_image("/hob/cuc/awt/workstation1.png");
    ds_root.set_fig_icon(v_imgworkstation);
    ds_root.set_closed_icon(v_imgworkstation);
    ds_root.set_open_icon(v_imgworkstation);
    // Drives are titled with their full path because a drive root has no usable name.
    fill_dirnode(ds_root,v_files,true,ds_imgdrive,ds_imgdrive,ds_imgdrive);
   } else {
    // Without Windows only the first listed root is shown and becomes the root node itself.
    ds_root.set_title(v_files[0].getName());
    ds_root.set_fig_icon(ds_imgfolderclosed);
    ds_root.set_closed_icon(ds_imgfolderclosed);
    ds_root.set_open_icon(ds_imgfolderopen);
    ds_root.set_userdata(v_files[0]);
    ds_root.m_update_view(ds_dirtree);
    read_dir(ds_root);
   }
  } else {
   // No root list came back, so fixed roots are used instead.
   if (c_system.is_os_windows()) {
    // one entry per drive letter A..Z
    v_files= new File['Z'-'A'+1];
    int j= 0;
    for (char ci= 'A'; ci<='Z'; ci++) {
      v_files[j++]= new File(ci+":");
    }
    ds_root.set_title("root");
    Image v_imgworkstation= v_toolkit.load_image("/hob/cuc/awt/workstation1.png");
    ds_root.set_fig_icon(v_imgworkstation);
    ds_root.set_closed_icon(v_imgworkstation);
    ds_root.set_open_icon(v_imgworkstation);
    fill_dirnode(ds_root,v_files,true,ds_imgdrive,ds_imgdrive,ds_imgdrive);
   } else {
    File v_root= new File("/");
    ds_root.set_title(v_root.getName());
    ds_root.set_fig_icon(ds_imgfolderclosed);
    ds_root.set_closed_icon(ds_imgfolderclosed);
    ds_root.set_open_icon(ds_imgfolderopen);
    ds_root.set_userdata(v_root);
    ds_root.m_update_view(ds_dirtree);
    read_dir(ds_root);
   }
  }
  ds_root.m_update_view(ds_dirtree);
 }

 /**
  *@param p_dir  a directory.
  */

 private void read_dir(i_treenode p_dir) {
  File v_dir= (File)p_dir.get_userdata();
  // A directory that no longer exists loses its node; otherwise only its subdirectories, as chosen
  // by the attribute filter, become children.
  if (v_dir.isDirectory()) {
   fill_dirnode(p_dir,c_iotools.get_tools().list_files(v_dir,new c_iotools.c_fileattributefilter(1)),false,ds_imgfolderclosed,ds_imgfolderclosed,ds_imgfolderopen);
  } else {
   p_dir.get_parent().m_remove_child(ds_dirtree,p_dir);
  }
 }


 /**
  * Merges the sorted listing into p_node's children in one pass, with i as the index of the next
  * child to match. Children that sort before the current directory, or that carry no File (such as
  * the placeholder), are removed. An equal child is kept with its subtree, and a missing one is
  * inserted at i. For example, children [a, c] and listing [b] drop a, insert b before c, and the
  * trailing loop then drops c.
  */
 private void fill_dirnode(i_treenode p_node, File[] p_content, boolean p_full_path, Image p_dsfignormal, Image p_dsfigclosed, Image p_dsfigopen) {
  i_tree ds_dirtree= this.ds_dirtree;
  ca_toolkit v_toolkit= ds_dirtree.get_toolkit();
  Comparator v_comparator= c_iotools.DSS_FILE_COMPARABLE_COMPARATOR;
  c_iotools.get_tools().sort(p_content,v_comparator);
  int i= 0;
  int v_length= 0;
  for (int j = 0; j<p_content.length; j++) {
   File v_file= p_content[j];
   // Plain files are skipped and do not advance i.
   if (v_file.isDirectory()) {
    i_treenode  v_existing_child= null;
    File        v_existing_dir= null;
    if (p_node.get_childcount()>i) {
     v_existing_child= p_node.get_child_at(i);
     v_existing_dir= (File)v_existing_child.get_userdata();
     while (v_existing_dir==null || v_comparator.compare(v_existing_dir,v_file)<0) {
      p_node.m_remove_child(ds_dirtree,v_existing_child);
      if (p_node.get_childcount()==i) {
       v_existing_dir= null;
       break;
      }
      v_existing_child= p_node.get_child_at(i);
      v_existing_dir= (File)v_existing_child.get_userdata();
     }
    }
    int v_cmp= (v_existing_dir==null? 1: v_comparator.compare(v_existing_dir,v_file));
    // A kept child whose placeholder was consumed gets a new one so it can still be expanded.
    if (v_cmp==0 && v_existing_child!=null && v_existing_child.get_childcount()==0) {
     v_existing_child.m_add_child(ds_dirtree,(i_treenode)(v_toolkit.create_treenode()));
     v_existing_child.m_expand(ds_dirtree,false);
    } else if (v_cmp!=0) {
     i_treenode v_node= (i_treenode)(v_toolkit.create_treenode());
     // The empty child makes the new node expandable; its first expansion calls read_dir, which
     // removes it because it has no File.
     v_node.m_add_child((i_treenode)(v_toolkit.create_treenode()));
     v_node.set_fig_icon(p_dsfignormal);
     v_node.set_closed_icon(p_dsfigclosed);
     v_node.set_open_icon(p_dsfigopen);
     v_node.set_userdata(v_file);
     String v_title= null;
     if (p_full_path) {
      v_title= v_file.getPath();
      // Drive paths such as C:\ end in a separator, which is cut off for the title.
      if (v_title.endsWith(File.separator)) v_title= v_title.substring(0, v_title.length()-1);
     } else {
      v_title= v_file.getName();
     }
     v_node.set_title(v_title);
     p_node.m_insert_child(ds_dirtree,v_node,i);
    }
    i++;
   }
  }
  // v_length stays 0, so this removes every child from index i on, which are entries no longer on
  // disk.
  while (v_length<p_node.get_childcount()-i) {
   p_node.m_remove_child(ds_dirtree,p_node.get_child_at(i));
  }
 }



 private i_treenode m_resolve_path(i_treenode p_node, String p_path) {
  // Each level is reread before descending, so the tree reflects the disk. Descent follows the
  // first child whose absolute path is the wanted path or a folder above it. The deepest such
  // node is returned.
  if (p_node!=ds_root) read_dir(p_node);
  else read_root();
  Enumeration v_enum= p_node.get_children();
  while (v_enum.hasMoreElements()) {
   i_treenode v_node= (i_treenode)v_enum.nextElement();
   File v_dir= (File)v_node.get_userdata();
   String v_abs= v_dir.getAbsolutePath();
   // Adding the separator keeps /home/u from matching a wanted path of /home/user; it is skipped
   // when the path already ends in one, as drive roots do.
   if (p_path.equals(v_abs) || p_path.startsWith(v_abs.endsWith(File.separator) ? v_abs : v_abs+File.separator))
    return m_resolve_path(v_node,p_path);
  }
  return p_node;
 }


  /**
   * The text field's command text is taken as the path to resolve. The command is then also
   * checked for the button letters, so the observer gets 0 for OK, -1 for Cancel and 1 for Help.
   */
  public void actionPerformed(ActionEvent event) {
   if (ds_txtpath.is_event_source(event)) {
    i_treenode v_node=  m_resolve_path(ds_root,event.getActionCommand());
    v_node.m_expand(ds_dirtree,true);
    ds_dirtree.set_selected(v_node);
   }
   String v_cmd= event.getActionCommand();
   if ("O".equals(v_cmd)) ds_observer.window_action(0, ds_userdata);
   else if ("C".equals(v_cmd)) ds_observer.window_action(-1, ds_userdata);
   else if ("H".equals(v_cmd)) ds_observer.window_action(1, ds_userdata);
  }



 /**
  * Reflects the last tree selection or typed text, and is not checked to be a directory.
  */
 public File get_directory() {
  return new File(ds_txtpath.get_text());
 }


 @Override
 public void m_tree_collapsed     (i_tree p_tree, i_treenode p_source) {
 }

 @Override
 public void m_tree_expanded      (i_tree p_tree, i_treenode p_source) {
  if (p_source==ds_root) {
   read_root();
  } else {
   read_dir(p_source);
  }
 }

 public void keyPressed(KeyEvent event) {
 }

 public void keyReleased(KeyEvent event) {
  // F5 with no modifiers rereads only the selected node's level.
  if (event.getKeyCode() == KeyEvent.VK_F5 && event.getModifiers() == 0) {
   i_treenode v_node= ds_dirtree.get_selected();
   if (v_node==ds_root) {
    read_root();
   } else if (v_node!=null) {
    read_dir(v_node);
   }
  }
 }

 public void keyTyped(KeyEvent event) {
 }


 public void itemStateChanged(ItemEvent event) {
  if (ds_dirtree.is_event_source(event)) {
   i_treenode v_dir= ds_dirtree.get_selected();
   // The Windows root has no File, so selecting it leaves the text field unchanged.
   if (v_dir!=null && !(c_system.is_os_windows() && v_dir==ds_root) ) {
    ds_txtpath.set_text(((File)v_dir.get_userdata()).getPath());
   }
  }
 }

}
