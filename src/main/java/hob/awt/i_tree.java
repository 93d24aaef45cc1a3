package hob.awt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * interface represents a tree that holds rootnode
 */
public interface i_tree extends i_component
{
	// callback to tell node was expanded or collapsed
	public interface i_tree_expansion_listener
	{
		/**
		 * Both callbacks receive the tree as well as the node, so one listener can serve several
		 * trees and tell them apart.
		 */
		public void m_tree_expanded(i_tree ds_tree, i_treenode ds_node);
		public void m_tree_collapsed(i_tree ds_tree, i_treenode ds_node);
	}

	// add a tree expansion-listener
	public void add_tree_expansion_listener(i_tree_expansion_listener ds_listener);

	// get tree to draw on
	public Object get_tree();

	// get the selected node
	public i_treenode get_selected();

	// set the selected node
	public void set_selected(i_treenode node);

	// add a change listener
	public void add_item_listener(ItemListener ds_listener);

	// if event is send by tree
	public boolean is_event_source(ItemEvent ds_ie);
}
