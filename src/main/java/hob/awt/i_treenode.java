package hob.awt;

import java.awt.Color;
import java.awt.Image;
import java.util.Enumeration;

/**
 * interface for a generic tree node that gives access to the whole querying abilities
 */
public interface i_treenode
{
	// add a child node
	public void m_add_child(i_tree ds_tree, i_treenode ds_node);
	/**
	 * Overload without a tree argument; the form above also passes the tree that shows this node.
	 */
	public void m_add_child(i_treenode ds_node);

	// insert a child node at a position
	public void m_insert_child(i_tree ds_tree, i_treenode ds_node, int im_pos);
	/**
	 * The position is an index among this node's children, as used by get_child_at.
	 */
	public void m_insert_child(i_treenode ds_node, int im_pos);

	// get all nodes added
	public Enumeration<i_treenode> get_children();

	// get child at index
	public i_treenode get_child_at(int im_pos);

	// get children count
	public int get_childcount();

	// get parent node
	public i_treenode get_parent();

	// remove child node
	public void m_remove_child(i_tree ds_tree, i_treenode ds_node);

	// set user-data
	public void set_userdata(Object ds_userdata);

	// get user-data
	public Object get_userdata();

	// expand/collapse node
	public void m_expand(i_tree ds_tree, boolean b_expand);

	// set the title in a tree node element
	public void set_title(String ts_title);

	// set node icon
	public void set_fig_icon(Image ds_icon);
	// set opened node icon
	public void set_open_icon(Image ds_icon);
	// set closed node icon
	public void set_closed_icon(Image ds_icon);

	// cause node and sub-nodes to update their view on a tree (changed title, icon)
	public void m_update_view(i_tree ds_owner_tree);

	// set a color for visualizing a text with a certain color
	public void set_text_color(Color ds_color, i_tree ds_tree);
	/**
	 * Overload without a tree argument; the form above also passes the tree whose view shows the
	 * node with this color.
	 */
	public void set_text_color(Color ds_color);
}
