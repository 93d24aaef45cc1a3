/*
 * Defines the abstract registry that concrete backends extend: subclasses supply key opening,
 * enumeration, value storage, deletion and root keys, and this class builds the public API on top
 * of them. Paths use only '/' and are normalized into segment arrays before intern_open_key walks
 * them from a given root key. Convenience setters and getters open the sub key, act on it, then
 * close it in a finally block unless open_key handed back the root itself. Values travel as
 * c_value objects whose integer type fixes the Java class of their data. Failures split into light
 * exceptions, which delete_value turns into false, and critical ones; the defaulting getters
 * swallow both.
 */
package hob.cuc;

import java.io.IOException;

/**
Base class for all Registries!
*/
public abstract class ca_registry
{
  /**
   * Common IOException-derived base, so callers can catch every registry failure either as this
   * type or as a plain IOException.
   */
  public static abstract class ca_registry_exception
    extends IOException
  {
    public ca_registry_exception(String str_msg)
    {
      super(str_msg);
    }
  };
  /**
   * Severe failure; delete_value catches only the light kind, so this one propagates out of it.
   */
  public static class c_registry_critical_exception extends ca_registry_exception
  {
    public c_registry_critical_exception(String str_msg)
    {
      super(str_msg);
    }
  }
  /**
   * Recoverable failure such as a missing key, a missing value, a wrong value type or denied
   * access; delete_value and the defaulting getters turn it into false, null or the given default.
   */
  public static class c_registry_light_exception extends ca_registry_exception
  {
    public c_registry_light_exception(String str_msg)
    {
      super(str_msg);
    }
  }
  /**
   * Default access right for opens that are not given one; bit 2 marks it writable, as can_write
   * tests.
   */
  protected int im_access_right;
  protected boolean bog_flush = false;
  protected ca_key dsr_root_keys[];
  protected String strr_root_paths[];
  /**
   * Names of the root key kinds; IM_NUM_ROOT_KEYS follows the array length, which is 8 entries.
   */
  public static final String STRR_ROOT_KEYS[] =
    { "CLASSES_ROOT"
      ,"CURRENT_CONFIG"
      ,"CURRENT_USER"
      ,"LOCAL_MACHINE"
      ,"USERS"
      ,"LOCAL_MACHINE_COMPANY"
      ,"CURRENT_USER_COMPANY"
      ,"CURRENT_USER_PRODUCT"
    };
  public static final int IM_NUM_ROOT_KEYS = STRR_ROOT_KEYS.length;
  /**
   * Handle to one opened key: it keeps its parent link, its name, the path part used for it and
   * its own access right, which is independent of the registry default.
   */
  public static abstract class ca_key
  {
    // the parent key - if it is null, then we are at the root-level
    private ca_key ds_parent;
    // the name of the key
    private String str_name;
    // the path part of the key; equals the name unless set as root key path
    private String str_partpath;
    protected ca_key(ca_key keyparent, String str_key)
    {
      this.ds_parent = keyparent;
      this.set_name(str_key);
    }
    public final String get_name()
    {
      return this.str_name;
    }
    /**
     * Also resets the path part to the name, so a later set_name undoes any earlier
     * set_root_key_path; set_root_key_path has to be called after it.
     */
    public final void set_name(String str_name)
    {
      this.str_name = str_name;
      this.str_partpath = str_name;
    }
    public final String get_partpath()
    {
      return this.str_partpath;
    }
    /**
     * Root-level keys have no parent, either from construction or after remove_parent, and asking
     * one for its parent is a light failure.
     */
    public final ca_key get_parent()
      throws c_registry_light_exception
    {
      if (this.ds_parent == null)
        throw new c_registry_light_exception("The key '"+this.get_name()+"' has no parent key!");
      return this.ds_parent;
    }
    /**
     * Writable only when bit 2 of the key's own access right is set, e.g. 6 passes while 1 or 4
     * does not.
     */
    public boolean can_write()
    {
      return (this.get_access_right() & 2) == 2;
    }
    /**
     * Gives write methods a single check that raises a light 'access denied' failure instead of
     * returning false.
     */
    public final void assert_write_access()
      throws c_registry_light_exception
    {
      if (!this.can_write())
        throw new c_registry_light_exception("access denied");
    }
    // the access right of the key
    private int im_accessright_key;
    protected void set_access_right(int im_accessright_key)
    {
      this.im_accessright_key = im_accessright_key;
    }
    public int get_access_right()
    {
      return this.im_accessright_key;
    }
    /**
     * Marks this key as a root-key with the given path and drops its parent.
     */
    public void set_root_key_path(String str_partpath)
    {
      this.str_partpath = str_partpath;
      this.remove_parent();
    }
    public void remove_parent()
    {
      this.ds_parent = null;
    }
  };
  protected ca_registry(int im_access_right)
  {
    this.im_access_right = im_access_right;
  }
  public boolean can_write()
  {
    return (this.im_access_right&2) == 2;
  }

  public abstract int flags_get_supported();
  public abstract boolean flags_are_viewflags_supported();
  protected static int flags_get_all()
  {
    return 471839;
  }
  void set_flush()
  {
    this.bog_flush = true;
  }
  // splits by ONLY slash (/ not \).
  static String[] get_normalized_path_as_array(String str_path)
  {
    String strr_pathes[] = c_datahelper.split_string(str_path,'/');
    final int im_length = strr_pathes.length;
    int im_i = 0;
    // im_idx is the next free slot: each non-empty segment is moved forward into it, and empty
    // ones, as from doubled or outer slashes, are skipped, keeping the order. For ["", "a", "",
    // "b"] the loop puts a at 0 and b at 1, ends with im_idx 2, and the cut returns ["a","b"].
    int im_idx = 0;
    for (;im_i<im_length;im_i++)
    {
      if (strr_pathes[im_i].length() == 0)
        continue;
      if (im_i != im_idx)
        strr_pathes[im_idx] = strr_pathes[im_i];
      im_idx++;
    }
    return c_datahelper.cut(strr_pathes,im_idx);
  }
  /**
  * Appends the quoted name to the path.
  * @return the path unchanged if the name is empty, otherwise the path with the quoted name
  */
  public static String create_quoted_path(String str_path,String str_name)
  {
    // For path root and name x the result is root/"x".
    if (str_name.length() == 0)
      return str_path;
    return str_path+"/\""+str_name+'"';
  }

  /**
   * Normalizes the path and lets the backend walk it; a path with no non-empty segments returns
   * ds_root itself rather than a new key, which is why callers compare against ds_root before
   * closing. A null from the backend becomes a light failure.
   */
  public ca_key open_key(ca_key ds_root,String str_subkey,int im_access_right)
    throws ca_registry_exception
  {
    String strr_subkeys[] = ca_registry.get_normalized_path_as_array(str_subkey);
    if (strr_subkeys.length == 0)
      return ds_root;
    ca_key ds_ret = this.intern_open_key(ds_root,strr_subkeys,im_access_right);
    if (ds_ret == null)
      throw new c_registry_light_exception("no such child key - '"+str_subkey+"'");
    return ds_ret;
  }
  public ca_key open_key(ca_key ds_root,String str_subkey)
    throws ca_registry_exception
  {
    return this.open_key(ds_root,str_subkey,this.im_access_right);
  }
  /**
   * Backend hook that walks the segment array from ds_root; a null result means the key was not
   * found, which open_key reports as a failure and open_existing_key passes on.
   */
  protected abstract ca_key intern_open_key(ca_key ds_root,String str_subkey[],int im_access_right)
    throws ca_registry_exception;
  /**
   * Opens exactly one child name without normalization; used while walking names returned by
   * get_key_names.
   */
  private ca_key open_key_simple(ca_key ds_root,String str_subkey,int im_access_right)
    throws ca_registry_exception
  {
    return this.intern_open_key(ds_root,new String[] { str_subkey },im_access_right);
  }
  public ca_key open_existing_key(ca_key ds_root,String str_subkey,int im_access_right)
    throws ca_registry_exception
  {
    String strr_subkeys[] = ca_registry.get_normalized_path_as_array(str_subkey);
    if (strr_subkeys.length == 0)
      return ds_root;
    // never create; only open when existing
    im_access_right &= (~4);
    im_access_right |= 0x10;
    return this.intern_open_key(ds_root,strr_subkeys,im_access_right);
  }
  public ca_key open_existing_key(ca_key ds_root,String str_subkey)
    throws ca_registry_exception
  {
    return this.open_existing_key(ds_root,str_subkey,this.im_access_right);
  }

  public abstract String[] get_key_names(ca_key ds_key)
    throws ca_registry_exception;
  public abstract boolean delete_value(ca_key ds_root,String str_valuename)
    throws ca_registry_exception;
  /**
   * Opens the sub key with access right 2, the write bit, and deletes the value there; a light
   * failure on open or delete yields false while critical ones propagate. The finally closes only
   * a key actually opened here, never ds_root.
   */
  public boolean delete_value(ca_key ds_root,String str_subkey,String str_valuename)
    throws ca_registry_exception
  {
    ca_key ds_key = null;
    try
    {
      ds_key = this.open_key(ds_root,str_subkey,2);
      return this.delete_value(ds_key,str_valuename);
    }
    catch (c_registry_light_exception exc)
    {
      return false;
    }
    finally
    {
      if (ds_key != null && ds_root != ds_key)
        this.close_key(ds_key);
    }
  }
  protected abstract boolean delete_key(ca_key ds_key)
    throws ca_registry_exception;
  /**
   * @return true if the key existed and could be deleted (succeeded deletion)
   * @throws c_registry_light_exception if the key is not empty and im_flags does not tell us to delete it as well
   */
  public boolean delete_key(ca_key ds_root,String str_keyname,int im_flags)
    throws ca_registry_exception
  {
    // Uses the registry's default rights; a null means there is nothing to delete.
    ca_key ds_key = this.open_existing_key(ds_root,str_keyname);
    if (ds_key == null)
      return false;
    try
    {
      // Bit 0x200 in im_flags allows removing a key with subkeys and bit 0x100 one that holds
      // values anywhere below it; e.g. flags 0x200 alone still fail if a descendant holds a value,
      // because has_values_at_all searches the whole subtree.
      if (this.has_subkeys(ds_key) && (im_flags&0x200) != 512)
        throw new c_registry_light_exception("key is not empty");
      if (this.has_values_at_all(ds_key) && (im_flags&0x100) != 256)
        throw new c_registry_light_exception("key is not empty! has values inside.");
      return this.delete_key(ds_key);
    }
    finally
    {
      // Closes the opened key after a deletion or an exception, except when an empty name made it
      // ds_root.
      if (ds_root != ds_key)
        this.close_key(ds_key);
    }
  }

  /**
   * Typed value: the type code fixes the data class (0 none with null data, 1 byte[], 2 Integer, 3
   * Long, 4 and 5 String, 6 String[]), and start and end bound the part of the data to use, with
   * the two-argument constructor giving 0 and -1.
   */
  public static class c_value
  {
    private final int im_type;
    private final Object ds_objdata;
    private final int im_start,im_end;
    public c_value(
            int im_type
            ,Object ds_objdata
            ,int im_start,int im_end
    )
    {
      // Rejects mismatched data up front, so getters can cast get_data() by type without further
      // checks.
      switch (im_type)
      {
        case 0:
          if (ds_objdata != null)
            throw new IllegalArgumentException
                    ("Values with no type (IM_VALUE_TYPE_NONE) can't have any data!");
          break;
        case 1:
          if (!(ds_objdata instanceof byte[]))
            throw new IllegalArgumentException
                    ("Values data isn't an instance of byte[]!");
          break;
        case 2:
          if (!(ds_objdata instanceof Integer))
            throw new IllegalArgumentException
                    ("Values data isn't an instance of Integer!");
          break;
        case 3:
          if (!(ds_objdata instanceof Long))
            throw new IllegalArgumentException
                    ("Values data isn't an instance of Long!");
          break;
        case 4:
          if (!(ds_objdata instanceof String))
            throw new IllegalArgumentException
                    ("Values data isn't an instance of String!");
          break;
        case 5:
          if (!(ds_objdata instanceof String))
            throw new IllegalArgumentException
                    ("Values data isn't an instance of String (expand)!");
          break;
        case 6:
          if (!(ds_objdata instanceof String[]))
            throw new IllegalArgumentException
                    ("Values data isn't an instance of String[]!");
          // A one-element array holding null is rewritten to hold "" in the caller's own array, so
          // type 6 data stored this way never contains that lone null.
          if ((((String[])ds_objdata).length == 1)
                  && (((String[])ds_objdata)[0] == null))
            ((String[])ds_objdata)[0] = "";
          break;
        default:
          throw new IllegalArgumentException("Unknown value data type!");
      }
      this.im_type = im_type;
      this.ds_objdata = ds_objdata;
      this.im_start = im_start;
      this.im_end = im_end;
    }
    public c_value(int im_type,Object ds_objdata)
    {
      this(im_type,ds_objdata,0,-1);
    }
    public int get_type()
    {
      return this.im_type;
    }
    public Object get_data()
    {
      return this.ds_objdata;
    }
    public int get_start()
    {
      return this.im_start;
    }
    public int get_end()
    {
      return this.im_end;
    }
  }
  public abstract void set_value(ca_key ds_root,String str_valuename,c_value ds_value)
    throws ca_registry_exception;
  public void set_value(ca_key ds_root,String str_subkey
          ,String str_valuename,c_value ds_value)
    throws ca_registry_exception
  {
    // Uses access right 6, which includes the write bit 2 and also bit 4, the bit
    // open_existing_key clears.
    this.set_value(ds_root,str_subkey,6
            ,str_valuename,ds_value);
  }
  public void set_value(ca_key ds_root,String str_subkey
          ,int im_access_right
          ,String str_valuename,c_value ds_value)
    throws ca_registry_exception
  {
    // Whether opening may create the key or fails depends on im_access_right; the key is closed
    // afterwards unless the empty sub path made it ds_root.
    ca_key ds_key = this.open_key(ds_root,str_subkey,im_access_right);
    try
    {
      this.set_value(ds_key,str_valuename,ds_value);
    }
    finally
    {
      if (ds_root != ds_key)
        this.close_key(ds_key);
    }
  }
  /**
   * Returns a registry-root-key of this registry
   * @throws ca_registry_exception if the registry does not support the given root key
   */
  public abstract ca_key get_root_key(int im_key)
    throws ca_registry_exception;
  /**
   * Turns the backend's null for a missing value into a light failure; the defaulting getters call
   * get_existing_value directly instead.
   */
  public final c_value get_value(ca_key ds_root,String str_name)
    throws ca_registry_exception
  {
    c_value ds_value = this.get_existing_value(ds_root,str_name);
    if (ds_value == null)
      throw new c_registry_light_exception("no such value - '"+str_name+"'");
    return ds_value;
  }
  protected abstract c_value get_existing_value(ca_key ds_root,String str_name)
    throws ca_registry_exception;
  protected abstract boolean has_values(ca_key key)
          throws c_registry_critical_exception;
  /**
   * Depth-first search that returns true as soon as this key or any descendant holds a value. Each
   * child is opened by name with access right 1 and closed in the finally, even when the early
   * true return leaves the loop.
   */
  protected boolean has_values_at_all(ca_key key)
          throws ca_registry_exception
  {
    if (this.has_values(key))
      return true;
    if (!this.has_subkeys(key))
      return false;
    String strr_subkeys[] = this.get_key_names(key);
    for ( String strSubKey : strr_subkeys  )
    {
      ca_key key_child = this.open_key_simple(key,strSubKey,1);
      try
      {
        if (this.has_values_at_all(key_child))
          return true;
      }
      finally
      {
        this.close_key(key_child);
      }
    }
    return false;
  }
  protected abstract boolean has_subkeys(ca_key key)
          throws c_registry_critical_exception;
  /**
   * Returns default_array when the value is missing, is not type 1, or any registry exception
   * occurs.
   */
  public byte[] get_value_binary(ca_key ds_root,String str_name,
          byte[] default_array)
  {
    try
    {
      c_value ds_value = this.get_existing_value(ds_root,str_name);
      if (ds_value == null)
        return default_array;
      switch (ds_value.get_type())
      {
        case 1:
          return (byte[])ds_value.get_data();
        default:
          return default_array;
      }
    }
    catch (ca_registry_exception exc)
    {
      return default_array;
    }
  }
  /**
   * Opens the sub key with access right 1; failing to open gives the default, and the finally
   * closes the child unless it is the same object as key.
   */
  public byte[] get_value_binary(ca_key key,
          String str_subkey,
          String str_name,
          byte[] default_value)
  {
    ca_key key_child = null;
    try
    {
      key_child = this.open_key(key,str_subkey,1);
    }
    catch (ca_registry_exception exc)
    {
      return default_value;
    }
    try
    {
      return this.get_value_binary(key_child,str_name,default_value);
    }
    finally
    {
      if (key != key_child)
        this.close_key(key_child);
    }
  }
  /**
   * Only type 2 data counts; a type 3 Long, for instance, yields im_default.
   */
  public int get_value_uint32(ca_key ds_root,String str_name,
    int im_default)
  {
    try
    {
      c_value ds_value = this.get_existing_value(ds_root,str_name);
      if (ds_value == null)
        return im_default;
      switch (ds_value.get_type())
      {
      case 2:
        return ((Integer)ds_value.get_data()).intValue();
      default:
        return im_default;
      }
    }
    catch (ca_registry_exception exc)
    {
      return im_default;
    }
  }
  public int get_value_uint32(ca_key key,
    String str_subkey,
    String str_name,
    int im_default)
  {
    ca_key key_child = null;
    try
    {
      key_child = this.open_key(key,str_subkey,1);
    }
    catch (ca_registry_exception exc)
    {
      return im_default;
    }
    try
    {
      return this.get_value_uint32(key_child,str_name,im_default);
    }
    finally
    {
      if (key != key_child)
        this.close_key(key_child);
    }
  }

  /**
   * Only type 4 is read; type 5 strings and every other type give str_default.
   */
  public String get_value_string_utf16(ca_key ds_root,String str_name,
    String str_default)
  {
    try
    {
      c_value ds_value = this.get_existing_value(ds_root,str_name);
      if (ds_value == null)
        return str_default;
      switch (ds_value.get_type())
      {
        case 4:
          return ds_value.get_data().toString();
        default:
          return str_default;
      }
    }
    catch (ca_registry_exception exc)
    {
      return str_default;
    }
  }
  public String get_value_string_utf16(ca_key key,String str_subkey,
    String str_name,String str_default)
  {
    ca_key key_child = null;
    try
    {
      key_child = this.open_key(key,str_subkey,1);
    }
    catch (ca_registry_exception exc)
    {
      return str_default;
    }
    try
    {
      return this.get_value_string_utf16(key_child,str_name,str_default);
    }
    finally
    {
      if (key != key_child)
        this.close_key(key_child);
    }
  }
  /**
   * Unlike the defaulting getters, a missing value or a wrong type throws a light failure here.
   */
  public String[] get_value_string_utf16_array(ca_key ds_root,String str_name)
    throws ca_registry_exception
  {
    c_value ds_value = this.get_value(ds_root,str_name);
    switch (ds_value.get_type())
    {
    case 6:
      return (String[])ds_value.get_data();
    default:
      throw new c_registry_light_exception("Illegal value type");
    }
  }
  /**
   * Returns null when the sub key cannot be opened or the value is missing or of another type;
   * otherwise the array held by the c_value is returned.
   */
  public String[] get_value_string_utf16_array(ca_key key,String str_subkey,
    String str_name)
  {
    ca_key key_child = null;
    String[] strr_ret
      = null;
    try
    {
      key_child = this.open_key(key,str_subkey,1);
    }
    catch (ca_registry_exception exc)
    {
      return null;
    }
    try
    {
      return this.get_value_string_utf16_array(key_child,str_name);
    }
    catch (ca_registry_exception exc)
    {
      // a missing value or wrong type is not an error here; the method simply returns null
      return null;
    }
    finally
    {
      if (key != key_child)
        this.close_key(key_child);
    }
  }

  /**
   * Throwing counterpart of the defaulting uint32 getter.
   */
  public int get_value_uint32(ca_key ds_root,String str_name)
    throws ca_registry_exception
  {
    c_value ds_value = this.get_value(ds_root,str_name);
    switch (ds_value.get_type())
    {
    case 2:
      return ((Integer)ds_value.get_data()).intValue();
    default:
      throw new c_registry_light_exception("Illegal value type");
    }
  }

  /**
   * Maps the default to 1 or 0 and any non-zero stored number to true, e.g. a stored 5 reads as
   * true; a missing value falls back to 1 or 0 and so gives bog_default back.
   */
  public boolean get_value_boolean(ca_key ds_root,String str_name,
      boolean bog_default)
  {
    return this.get_value_uint32(ds_root,str_name,bog_default?1:0) != 0;
  }
  public boolean get_value_boolean(ca_key key,
    String str_subkey,
    String str_name,
    boolean bog_default)
  {
    return this.get_value_uint32(key,str_subkey,str_name,bog_default?1:0) != 0;
  }
  /**
   * Opens with the registry's default rights rather than 1, and returns null on any failure.
   */
  public byte[] get_value_binary(ca_key ds_root,String str_subkey,String str_name)
  {
    ca_key ds_key = null;
    try
    {
      ds_key = this.open_key(ds_root,str_subkey);
    }
    catch (ca_registry_exception exc)
    {
      return null;
    }
    try
    {
      return this.get_value_binary(ds_key,str_name);
    }
    finally
    {
      if (ds_root != ds_key)
        this.close_key(ds_key);
    }
  }
  /**
   * Null stands for a missing value, a wrong type and a registry exception alike.
   */
  public byte[] get_value_binary(ca_key ds_root,String str_name)
  {
    try
    {
      c_value ds_value = this.get_existing_value(ds_root,str_name);
      if (ds_value == null)
        return null;
      switch (ds_value.get_type())
      {
      case 1:
        return (byte[])ds_value.get_data();
      default:
        return null;
      }
    }
    catch (ca_registry_exception exc)
    {
      return null;
    }
  }
  /**
   * Stored as a type 2 Integer, matching what the uint32 getters read.
   */
  public void set_value_uint32(ca_key ds_root,String str_name,int im_value)
    throws ca_registry_exception
  {
    this.set_value(ds_root,str_name,new c_value(2,new Integer(im_value)));
  }
  /**
   * true is written as 1 and false as 0, so get_value_boolean reads it back unchanged.
   */
  public void set_value_boolean(ca_key ds_root,String str_name,boolean bog_value)
    throws ca_registry_exception
  {
    this.set_value_uint32(ds_root,str_name,bog_value?1:0);
  }
  /**
   * The c_value gets start im_ofs and end im_ofs+im_length, e.g. offset 4 and length 10 give 4 and
   * 14.
   */
  public void set_value_binary(ca_key ds_root,String str_subkey,String str_name,byte fraw_data[],int im_ofs,int im_length)
    throws ca_registry_exception
  {
    this.set_value(ds_root,str_subkey,str_name,new c_value(1,fraw_data,im_ofs,im_ofs+im_length));
  }
  public void set_value_binary(ca_key ds_root,String str_name,byte fraw_data[],int im_ofs,int im_length)
    throws ca_registry_exception
  {
    this.set_value(ds_root,str_name,new c_value(1,fraw_data,im_ofs,im_ofs+im_length));
  }
  public void set_value_string_utf16(ca_key ds_root,String str_subkey,int im_access_right,
    String str_name,String str_value)
      throws ca_registry_exception
  {
    this.set_value(ds_root,str_subkey,im_access_right,str_name,new c_value(4,str_value));
  }
  public void set_value_string_utf16(ca_key ds_root,String str_name,
    String str_value)
      throws ca_registry_exception
  {
    this.set_value(ds_root,str_name,new c_value(4,str_value));
  }
  public void set_value_string_utf16_array(ca_key ds_root,String str_subkey,
          int im_access_right,
          String str_name,
          String strr_value[])
      throws ca_registry_exception
  {
    this.set_value(ds_root,str_subkey,im_access_right,str_name,new c_value(6,strr_value));
  }

  public abstract void flush()
    throws IOException;
  public abstract void close()
    throws IOException;
  /**
   * Keeps only the bits in flags_get_supported; e.g. flags 0x3 with support 0x1 return 0x1 and,
   * when debugging, print a notice about the dropped bit.
   */
  protected int flags_remove_viewflags_unsupported(int im_flags,boolean bog_debug)
  {
    int im_ret = im_flags & (this.flags_get_supported());
    if (bog_debug && (im_ret != im_flags))
      System.out.println("INFO: ca_registry > given some flags which are not supported. They will be ignored!");
    return im_ret;
  }
  public abstract void close_key(ca_key ds_key);
  /**
   * Closes the registry without letting any Throwable escape; a failure only goes to the error
   * log, and only when that log is enabled.
   */
  public void dispose()
  {
    try
    {
      this.close();
    }
    catch (Throwable thr_dum)
    {
      if (c_const.dss_log.is_error_enabled())
        c_const.dss_log.error("ca_registry","dispose","failed to close registry"
          ,thr_dum);
    }
  }
}
