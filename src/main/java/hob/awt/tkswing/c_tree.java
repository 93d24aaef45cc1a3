/*
 * Adapts a JTree, passed together with a scroll pane that serves as the component peer, to the
 * toolkit tree interface. Selection is read and set through TreePaths, and the last element of
 * each path is taken as a c_treenode. Swing selection events become AWT ItemEvents with this
 * object as source. Will-expand and will-collapse notifications go to registered expansion
 * listeners along with the affected node. Enabling needs two flag bits, one from the control and
 * one from its container, and is applied to both the scroll pane and the tree. Key and focus
 * listeners are attached to both the base component and the tree.
 */
package hob.awt.tkswing;

import hob.awt.i_container;
import hob.awt.i_tree;
import hob.awt.i_treenode;
import hob.awt.tkawt.c_component;

import java.awt.AWTEventMulticaster;
import java.awt.ItemSelectable;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class c_tree extends c_component implements i_tree, ItemSelectable,
       TreeSelectionListener, TreeWillExpandListener 
{
  /**
   * Holds selection and expansion state; separate from ds_cmppeer, which is the scroll pane.
   */
  private c_toolkit_swing.c_jtree  ds_tree;
  /**
   * Multicaster chain; non-null exactly while this object is registered as a
   * TreeSelectionListener.
   */
  private ItemListener      ds_itemlistener;
  
  //+ i_tree
  private Vector<i_tree_expansion_listener> ds_tree_expansion_listener; 

  /** Creates a new instance of c_tree */
  public c_tree(i_container i_cnt_container, JScrollPane ds_frame,
                Object ds_userdata, 
                c_toolkit_swing.c_jtree ds_jtree)
  {
    super(i_cnt_container, ds_frame, ds_userdata);

    
    // Vector methods are synchronized. The expansion callbacks also copy the Vector under its
    // lock, so a listener added during dispatch does not disturb the iteration.
    ds_tree_expansion_listener = new Vector<i_tree_expansion_listener>();
    
    ds_tree = ds_jtree;
  }

  public Object get_tree()
   { return ds_tree; }
   
  public i_treenode get_selected()
   {
     TreePath i_tree_path;
     Object[] a_elements;
     
     i_tree_path = ds_tree.getSelectionPath();
     // With no selection, a one-element array holding null makes the last-element lookup return
     // null instead of failing.
     a_elements = (i_tree_path == null) ? new Object[] { null } :
       i_tree_path.getPath();
     // The cast requires every path end to be a c_treenode.
     return (c_treenode) a_elements[a_elements.length - 1];
   }

  public void set_selected(i_treenode i_node)
   {
     TreePath i_tree_path;
     
     // The node must be a c_treenode; its getPath gives the root-to-node chain.
     i_tree_path =  new TreePath(((c_treenode) i_node).getPath());
     ds_tree.setSelectionPath(i_tree_path);
     // The newly selected node is also scrolled into view.
     ds_tree.scrollPathToVisible(i_tree_path);
   }
  //-
  
  public void add_item_listener(ItemListener i_itemlistener)
   {
     if (i_itemlistener == null)
       return;
     // The first listener registers for Swing selection events; later ones only extend the chain.
     if (ds_itemlistener == null)
       ds_tree.addTreeSelectionListener(this);
     this.ds_itemlistener = 
       AWTEventMulticaster.add(this.ds_itemlistener, i_itemlistener);
   }

  /**
   * Matches because valueChanged builds every ItemEvent with this as source.
   */
  public boolean is_event_source(ItemEvent i_itemevent)
   { return (i_itemevent.getSource() == this); }
  
  public void remove_item_listener(ItemListener i_itemlistener)
   {
     if (i_itemlistener == null)
       return;
     this.ds_itemlistener = AWTEventMulticaster.remove(this.ds_itemlistener, 
                                                       i_itemlistener);
     // Detaches from the tree once no item listeners remain.
     if (this.ds_itemlistener == null)
       ds_tree.removeTreeSelectionListener(this);
   }

  //+ TreeSelectionListener
  public void valueChanged(TreeSelectionEvent i_tree_sel_event)
   {
     TreePath i_tree_path;
     ItemEvent i_itemev;
     
     if (ds_itemlistener != null)
      {
        // A null new lead path means the selection was cleared, so DESELECTED is reported. The
        // item is always null, and listeners read the selection themselves.
        i_tree_path = i_tree_sel_event.getNewLeadSelectionPath();
        i_itemev = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, null,
                                 (i_tree_path != null) ? ItemEvent.SELECTED : 
                                  ItemEvent.DESELECTED);
        ds_itemlistener.itemStateChanged(i_itemev);
      }
   }
  //-
  
  //+ ItemSelectable
  public void addItemListener(ItemListener i_l)
   { add_item_listener(i_l); }
  
  /**
   * Returns null when nothing is selected; otherwise the last node of each selected path, in the
   * order the tree returns them.
   */
  public Object[] getSelectedObjects()
   {
     TreePath[] a_tree_paths;
     c_treenode[] a_selected_objects;
     Object[] a_elements;
     
     a_tree_paths = ds_tree.getSelectionPaths();
     if (a_tree_paths == null)
       return null;
     a_selected_objects = new c_treenode[a_tree_paths.length];
     for (int i = 0; i < a_tree_paths.length; i++)
      {
        a_elements = a_tree_paths[i].getPath();
        a_selected_objects[i] = 
          (c_treenode) a_elements[a_elements.length - 1];
      }
     return a_selected_objects;
   }
  
  public void removeItemListener(ItemListener i_l)
   { remove_item_listener(i_l); }
  //-
  
  // bit 2: enabled by the control itself, bit 4: enabled by its container
  public void set_enabled(boolean bo_enabled)
   {
     im_flags = (bo_enabled) ? (im_flags | 2) : 
       (im_flags & ~2);
     m_update_enabled_peer();
   }
  
  public void set_enabled_by_parent(boolean bo_enabled)
   {
     im_flags = (bo_enabled) ? (im_flags | 4) : 
       (im_flags & ~4);
     m_update_enabled_peer();
   }
  
  private void m_update_enabled_peer()
   {
     boolean bo_enabled;
     
     // Both bits must be set: flags holding only 2 leave the control disabled until its container
     // also sets 4.
     bo_enabled =
       ((im_flags & 2) != 0) &&
       ((im_flags & 4) != 0);
     ds_cmppeer.setEnabled(bo_enabled);
     
     // Also applied to the tree, because disabling a Swing container does not disable its
     // children.
     ds_tree.setEnabled(bo_enabled);
   }
  
  //+ i_tree
  public void add_tree_expansion_listener(i_tree_expansion_listener i_listener)
   {
     if (i_listener == null)
       return;
     // The tree listener is registered once, when the first expansion listener arrives.
     if (ds_tree_expansion_listener.size() == 0)
       ds_tree.addTreeWillExpandListener(this);
     // Duplicates are ignored, so each listener is notified at most once per event.
     if (ds_tree_expansion_listener.indexOf(i_listener) == - 1)
       ds_tree_expansion_listener.addElement(i_listener);
   }
  //-
  
  public void add_key_listener(KeyListener i_keylistener)
   { 
     // Registered on both the base component and the tree, so events from either reach the
     // listener.
     super.add_key_listener(i_keylistener);
     ds_tree.addKeyListener(i_keylistener);
   }
  
  public void add_focus_listener(FocusListener i_focuslistener)
   { 
     super.add_focus_listener(i_focuslistener);
     ds_tree.addFocusListener(i_focuslistener);
   }
  
  //+ TreeWillExpandListener
  public void treeWillCollapse(TreeExpansionEvent i_ev)
   throws ExpandVetoException
   { 
     Object[] a_listener;
     Object[] a_elements;
     
     synchronized(ds_tree_expansion_listener)
      {
        // Copy taken under the Vector's lock; the listeners are then called without holding it.
        a_listener = new Object[ds_tree_expansion_listener.size()];
        ds_tree_expansion_listener.copyInto(a_listener);
      }
     for (int i = 0; i < a_listener.length; i++)
      {
        // A null event path gives a null node.
        a_elements = (i_ev.getPath() == null) ? new Object[] { null } :
          i_ev.getPath().getPath();
        ((i_tree_expansion_listener) a_listener[i]).
          m_tree_collapsed(this, (c_treenode) a_elements[a_elements.length - 1]);
      }  
   }
  
  /**
   * Mirrors treeWillCollapse. Listeners run before the tree actually expands, since JTree calls
   * this first.
   */
  public void treeWillExpand(TreeExpansionEvent i_ev)
   throws ExpandVetoException
   {
     Object[] a_listener;
     Object[] a_elements;
     
     synchronized(ds_tree_expansion_listener)
      {
        a_listener = new Object[ds_tree_expansion_listener.size()];
        ds_tree_expansion_listener.copyInto(a_listener);
      }
     for (int i = 0; i < a_listener.length; i++)
      {
        a_elements = (i_ev.getPath() == null) ? new Object[] { null } :
          i_ev.getPath().getPath();
        ((i_tree_expansion_listener) a_listener[i]).
          m_tree_expanded(this, (c_treenode) a_elements[a_elements.length - 1]);
      }  
   }
  //-
}
