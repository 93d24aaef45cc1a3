/*
 * Tree node for a Swing tree model that carries a title, three optional icons and a text color
 * besides its user object. Structure changes come in pairs: a plain version edits only the child
 * list, and a version taking the owning tree also notifies its DefaultTreeModel so the JTree
 * updates. The tree-taking methods require get_tree() to return a JTree whose model is a
 * DefaultTreeModel. Icons and color are only stored and returned here; m_update_view asks the
 * model to redraw this node.
 */
package hob.awt.tkswing;

import hob.awt.i_tree;
import hob.awt.i_treenode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class c_treenode extends DefaultMutableTreeNode 
  implements i_treenode
{
  private String str_title;
  private Icon   ds_figicon;
  private Icon   ds_openicon;
  private Icon   ds_closedicon;

  //+ i_treenode
  private Color ds_color_text;
  
  public i_treenode get_child_at(int i_idx)
   {
     // The cast requires every child to be a c_treenode.
     return (c_treenode) getChildAt(i_idx);
   }
  
  public int get_childcount()
   {
     return getChildCount();
   }
  
  public Enumeration get_children()
   {
     return children();
   }
  
  public int get_index(i_treenode i_treenode)
   {
     return getIndex((c_treenode) i_treenode);
   }
  
  public i_treenode get_parent()
   {
     return (c_treenode) getParent();
   }
  //-
  

  //+ i_treenode
  public Object get_userdata()
   { return getUserObject(); }
  
  public void m_add_child(i_tree i_p_tree, 
                          i_treenode i_child)
   {
     // The child is appended first, so get_index finds its real position for the insertion notice.
     m_add_child(i_child);
     ((DefaultTreeModel) ((JTree) i_p_tree.get_tree()).
      getModel()).nodesWereInserted(this, 
       new int[]{ get_index(i_child) });
   }
   
  public void m_add_child(i_treenode i_child)
   { add((c_treenode) i_child); }
     
  public void m_insert_child(i_tree i_tree, i_treenode i_child, 
                             int i_index)
   {
     // Inserts first; the index must lie in 0..child count, or DefaultMutableTreeNode throws.
     m_insert_child(i_child, i_index);
     
     JScrollPane ds_scrollp;
     Dimension ds_new_dim;
     
     // keep the scroll pane's preferred size across the insertion
     ds_scrollp = (JScrollPane) ((JTree) i_tree.get_tree()).
       getParent().getParent();
     // The scroll pane is reached as the tree's grandparent, viewport then scroll pane. Its size
     // is read before the model notice so it can be restored afterwards.
     ds_new_dim = ds_scrollp.getPreferredSize();
     
     ((DefaultTreeModel) ((JTree) i_tree.get_tree()).
     getModel()).nodesWereInserted(this, new int[]{ i_index });
     ds_scrollp.setPreferredSize(ds_new_dim);
   }
   
  public void m_insert_child(i_treenode i_child, int i_index)
   {
     insert((c_treenode) i_child, i_index);
   }
   
  public void m_expand(i_tree i_tree, boolean bo_expand)
   {
     // Goes through the JTree, so a c_tree listening for expansion receives treeWillExpand or
     // treeWillCollapse first.
     if (bo_expand)
       ((JTree) i_tree.get_tree()).expandPath(new TreePath(getPath()));
     else
       ((JTree) i_tree.get_tree()).collapsePath(new TreePath(getPath()));
   }
   
  public void m_remove_child(i_tree i_p_tree,
                             i_treenode i_child)
   {
     int[] a_indices;
     Object[] a_removed;
     
     // Index and node are captured before removal, because the index no longer exists afterwards.
     a_indices = new int[]{ get_index(i_child) };
     a_removed = new Object[]{ i_child };
     m_remove_child(i_child);
     ((DefaultTreeModel)
      ((JTree) i_p_tree.get_tree()).getModel()).
       nodesWereRemoved(this, a_indices, a_removed);
   }
   
  public void m_remove_child(i_treenode i_child)
   { 
    remove((c_treenode) i_child);
   }
  //-
  
  public void set_userdata(Object i_userdata)
   {
     setUserObject(i_userdata);
   }
  
  public String toString()
   {
     // The title wins. Without one, the user object's text is used, and with both null the result
     // is null.
     return ((str_title == null) && (get_userdata() != null)) ? 
       get_userdata().toString() : str_title;
   }

  //+ i_treenode
  public void set_title(String i_str_title)
   {
     // Null becomes "", which also stops toString from falling back to the user object.
     str_title = (i_str_title == null) ? "" : i_str_title;
   }
  
  public void set_closed_icon(Image i_img_closed_icon)
   {
     // Null is ignored, so these setters cannot clear an icon once it is set.
     if (i_img_closed_icon != null)
       ds_closedicon = new ImageIcon(i_img_closed_icon);
   }
  
  public void set_fig_icon(Image i_img_fig_icon)
   {
     if (i_img_fig_icon != null)
       ds_figicon = new ImageIcon(i_img_fig_icon);
   }
  
  public void set_open_icon(Image i_img_open_icon)
   {
     if (i_img_open_icon != null)
       ds_openicon = new ImageIcon(i_img_open_icon);
   }
  //-

  public Icon get_closed_icon()
   {
     return ds_closedicon;
   }
  
  public Icon get_fig_icon()
   {
     return ds_figicon;
   }

  public Icon get_open_icon()
   {
     return ds_openicon;
   }

  public void m_update_view(i_tree i_p_tree)
   {
     ((DefaultTreeModel) ((JTree) i_p_tree.get_tree()).
     getModel()).nodeChanged(this);
   }

  public void set_text_color(Color ds_color)
   {
     ds_color_text = ds_color;
   }
  
  public void set_text_color(Color ds_color, 
   i_tree i_p_tree)
   {
     // Stores the color, then has the model redraw this node.
     set_text_color(ds_color);
     m_update_view(i_p_tree);
   }
}
