/*
 * Abstract XML tree access: subclasses supply the node handling, and this class turns
 * slash-separated paths into calls on it. write_value and read_value split a path, walk every
 * segment but the last with find_key, creating missing keys only when writing, and treat the last
 * segment as the name of a value on the key they reach. read_values and the string-path find_key
 * overloads instead walk the whole path to a key. Keys are untyped Objects that only the subclass
 * interprets.
 */
package hob.cuc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Abstract class XML access. You can read and set values.
 */
public abstract class ca_xmlobject
{

  public abstract void init_with_xml(InputStream dsp_in)
    throws IOException,ParseException;
  public abstract void init_new(String str_rootname,String[] strr_bookmarks,String[] strr_datatypes)
      throws UnsupportedEncodingException,ParseException;
  public abstract Object get_root_key();
  /**
   * For "a/b/c" the walk finds or creates a and then b, and the value named c is set on b.
   */
  public final void write_value(String str_path,String str_value)
  {
    final String[] strr_path = ca_xmlobject.split_path(str_path);
    // may throw an IndexOutOfBoundsException
    final int im_lastpathidx = strr_path.length-1;
    final Object ds_parentkey = this.find_key(this.get_root_key(),
      strr_path,im_lastpathidx,true);
    this.set_value(ds_parentkey,strr_path[im_lastpathidx],str_value);
  }
  public final String read_value(String str_path)
    throws ParseException
  {
    final String[] strr_path = ca_xmlobject.split_path(str_path);
    final int im_lastpathidx = strr_path.length-1;
    // Without creation a missing key gives null, which is reported as a ParseException at offset
    // 0.
    final Object ds_parentkey = this.find_key(this.get_root_key(),strr_path,
      im_lastpathidx,false);
    if (ds_parentkey == null)
      throw new ParseException("key not found",0);
    return this.get_value(ds_parentkey,strr_path[im_lastpathidx]);
  }
  /**
   * Shared zero-length result, so an empty path walks no segments and find_key stays at the
   * starting key.
   */
  private static final String[] STRR_EMPTY = new String[0];
  private static String[] split_path(String str_path)
  {
    return (str_path.length() == 0) ? STRR_EMPTY : c_datahelper.split_string(str_path,'/');
  }
  public final String[] read_values(String str_path)
    throws ParseException
  {
    // Walks all segments, so the last one names the key whose values are read, not a value.
    final Object ds_key = this.find_key(str_path,false);
    if (ds_key == null)
      throw new ParseException("key not found",0);
    return this.read_values(ds_key);
  }
  public abstract String[] read_values(Object ds_key);
  /**
  * @param str_path the path with slash ("/") as directory seperator (no backslash)
  * @param bog_create if true, then the given path will be created if it does not exist
  */
  public final Object find_key(Object ds_currentkey,String str_path
    ,boolean bog_create)
  {
    final String strr_path[] =
      ca_xmlobject.split_path(str_path);
    // A stop level equal to the segment count walks the full path.
    return this.find_key(ds_currentkey,strr_path,strr_path.length,bog_create);
  }
  public final Object find_key(String str_path,boolean bog_create)
  {
    return this.find_key(this.get_root_key(),str_path,bog_create);
  }
  /**
  * @param im_stoplevel the number of leading path-array entries to walk
  */
  public abstract Object find_key(Object ds_currentkey,String strr_path[],int im_stoplevel
    ,boolean bog_create);
  public abstract Object create_subkey(Object ds_currentkey,String str_key);
  public abstract Object create_value(Object ds_currentkey,String str_subvalue,String str_value);
  public abstract String get_keyname(Object ds_currentkey);
  public abstract Object[] get_subkeys(Object ds_currentkey);
  public abstract boolean has_value_text(Object ds_currentkey);
  public abstract String get_value_key(Object ds_currentkey);
  public abstract String get_value_text(Object ds_currentkey);
  public abstract Object set_value(Object ds_currentkey,String str_subvalue,String str_value);
  public abstract String get_value(Object ds_currentkey,String str_subvalue)
    throws ParseException;
  public abstract String get_value(Object ds_currentkey,String str_subvalue,String str_value);
  public abstract String to_string()
    throws IOException;
}
