/*
 * Implements ca_xmlobject over a tree of c_xmlnode_hob. Every key passed in or returned is a
 * c_xmlnode_hob, cast without checks. A value is a child element whose name is the value's name
 * and whose text is the value. ds_root is null until init_with_xml or init_new has run, so one of
 * them must come first. Path lookups go through find_node_by_path, which can create missing nodes
 * on the way.
 */
package hob.cuc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * ca_xmlobject over c_xmlnode_hob. Keys are elements; a value is a child element and its text.
 */
public class c_xmlobject_hob extends ca_xmlobject
{
  private c_xmlnode_hob ds_root;

  public c_xmlobject_hob()
  {
  }

  public void init_with_xml(InputStream dsp_in)
    throws IOException,ParseException
  {
    // The whole stream is read into memory; an empty stream gives an empty root without a name.
    ds_root = c_xmlnode_hob.parse_xml_file(c_iotools.read_complete(dsp_in), true);
  }

  /** A new document with this root; each bookmark path is created below it, typed by datatypes. */
  public void init_new(String str_rootname,String[] strr_bookmarks,String[] strr_datatypes)
  {
    ds_root = new c_xmlnode_hob(str_rootname);
    // With null bookmarks, only the root is created.
    for (int im_i = 0; strr_bookmarks != null && im_i < strr_bookmarks.length; im_i++)
    {
      String[] strr_path = c_datahelper.split_string(strr_bookmarks[im_i], '/');
      // "a/b/c" creates a, then b under a, then c under b. Existing nodes are reused, so bookmarks
      // with a common prefix share one branch.
      c_xmlnode_hob ds_node = find_node_by_path(ds_root, strr_path, strr_path.length, true);
      if (strr_datatypes != null && im_i < strr_datatypes.length && strr_datatypes[im_i] != null)
        ds_node.set_attribute("type", strr_datatypes[im_i]);
    }
  }

  public c_xmlnode_hob get_root_node()
  {
    return ds_root;
  }

  public Object get_root_key()
  {
    return ds_root;
  }

  /**
   * Walks the first im_stoplevel names of the path from ds_start. A missing node is created when
   * bo_create is set; otherwise null is returned.
   */
  public static c_xmlnode_hob find_node_by_path(c_xmlnode_hob ds_start,String[] strr_path,int im_stoplevel,boolean bo_create)
  {
    c_xmlnode_hob ds_node = ds_start;
    // Only the first im_stoplevel names are walked: 2 on {"a","b","c"} stops at b. It must not
    // exceed the path length.
    for (int im_i = 0; im_i < im_stoplevel; im_i++)
    {
      // Takes the first child of that name; a later child with the same name is never reached this
      // way.
      c_xmlnode_hob ds_child = ds_node.get_childnode(strr_path[im_i]);
      if (ds_child == null)
      {
        if (!bo_create)
          return null;
        // A created node is appended after the existing children.
        ds_child = new c_xmlnode_hob(strr_path[im_i]);
        ds_node.add_node(ds_child);
      }
      ds_node = ds_child;
    }
    return ds_node;
  }

  public Object find_key(Object ds_currentkey,String strr_path[],int im_stoplevel,boolean bog_create)
  {
    return find_node_by_path((c_xmlnode_hob) ds_currentkey, strr_path, im_stoplevel, bog_create);
  }

  public String[] read_values(Object ds_key)
  {
    c_xmlnode_hob ds_node = (c_xmlnode_hob) ds_key;
    String[] strr_values = new String[ds_node.count_nodes()];
    for (int im_i = 0; im_i < strr_values.length; im_i++)
      strr_values[im_i] = ds_node.get_childnode_at(im_i).get_data();
    return strr_values;
  }

  public Object create_subkey(Object ds_currentkey,String str_key)
  {
    // Always appends a new child, even when one of that name exists; set_value updates the
    // existing one instead.
    c_xmlnode_hob ds_node = new c_xmlnode_hob(str_key);
    ((c_xmlnode_hob) ds_currentkey).add_node(ds_node);
    return ds_node;
  }

  public Object create_value(Object ds_currentkey,String str_subvalue,String str_value)
  {
    c_xmlnode_hob ds_node = (c_xmlnode_hob) create_subkey(ds_currentkey, str_subvalue);
    ds_node.set_data(str_value);
    return ds_node;
  }

  public String get_keyname(Object ds_currentkey)
  {
    return ((c_xmlnode_hob) ds_currentkey).get_name();
  }

  public Object[] get_subkeys(Object ds_currentkey)
  {
    c_xmlnode_hob ds_node = (c_xmlnode_hob) ds_currentkey;
    Object[] dsr_keys = new Object[ds_node.count_nodes()];
    for (int im_i = 0; im_i < dsr_keys.length; im_i++)
      dsr_keys[im_i] = ds_node.get_childnode_at(im_i);
    return dsr_keys;
  }

  public boolean has_value_text(Object ds_currentkey)
  {
    // Whitespace-only text counts as text.
    return ((c_xmlnode_hob) ds_currentkey).get_data().length() != 0;
  }

  public String get_value_key(Object ds_currentkey)
  {
    return get_keyname(ds_currentkey);
  }

  public String get_value_text(Object ds_currentkey)
  {
    return ((c_xmlnode_hob) ds_currentkey).get_data();
  }

  public Object set_value(Object ds_currentkey,String str_subvalue,String str_value)
  {
    c_xmlnode_hob ds_node = ((c_xmlnode_hob) ds_currentkey).get_childnode(str_subvalue);
    // Updates the first child of that name, or appends a new one when there is none.
    if (ds_node == null)
      return create_value(ds_currentkey, str_subvalue, str_value);
    ds_node.set_data(str_value);
    return ds_node;
  }

  public String get_value(Object ds_currentkey,String str_subvalue)
    throws ParseException
  {
    c_xmlnode_hob ds_node = ((c_xmlnode_hob) ds_currentkey).get_childnode(str_subvalue);
    if (ds_node == null)
      throw new ParseException("value not found: " + str_subvalue, 0);
    return ds_node.get_data();
  }

  public String get_value(Object ds_currentkey,String str_subvalue,String str_value)
  {
    c_xmlnode_hob ds_node = ((c_xmlnode_hob) ds_currentkey).get_childnode(str_subvalue);
    // str_value is the default returned when the child is missing.
    return (ds_node == null) ? str_value : ds_node.get_data();
  }

  public String to_string()
    throws IOException
  {
    // Serialises from level 0 to UTF-8, declaration included, and decodes the bytes back into a
    // String.
    return new String(ds_root.to_byte_array(0), StandardCharsets.UTF_8);
  }
}
