/*
 * Implements a registry whose keys and values live in one XML tree, read at construction either
 * from a local file or, when a URL is given, from a gzip stream at that URL. Each key is an XML
 * element: a child whose type attribute is missing or "K" is a subkey, and any other type marks a
 * value whose text holds its data. Mutations edit the tree in memory and mark it with set_flush,
 * and flush then writes the whole tree out again. A writable open takes a lock file beside the XML
 * file. A static table shared by all instances, together with wait/notifyAll on that table, lets a
 * failed open retry for about two seconds while another instance closes the same file.
 */
package hob.cuc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class c_registry_xml extends ca_registry
  {
  /**
   * Maps an XML file to its {lastModified, length} as recorded when an open gave up. The
   * constructor compares against it, waits on it and locks on it; close removes writable entries
   * and wakes waiters.
   */
  final static Hashtable<File,long[]> dss_htregfiles = new Hashtable<File,long[]>();



  /**
   * Key backed by one XML element. The position lookups return indexes into the element's full
   * child list, which holds both keys and values, so delete_subnode_at uses those same indexes.
   */
  private static class c_key_xml extends ca_key
  {
  private c_xmlnode_hob ds_xmlkeynode;
  
  c_key_xml(c_key_xml par,c_xmlnode_hob xmlkeynode,String key_name)
   {
   super(par,key_name);
   ds_xmlkeynode = xmlkeynode;
   }
   
  final c_xmlnode_hob get_xmlnode()
   {
   return ds_xmlkeynode;
   }
  final String get_name_xmlnode()
   {
   return ds_xmlkeynode.get_name();
   }

  /**
   * Collects only the subkey children and decodes each element name back to the caller's key name,
   * so the list holds names as originally given.
   */
  final String[] get_subkeynames()
   {
   c_xmlnode_hob xmldir = ds_xmlkeynode;
   int num_nodes = xmldir.count_nodes();
   c_xmlnode_hob akt;
   ArrayList<String> subkeys = new ArrayList<String>();
   
   for(int i=0;i<num_nodes;i++)
    {
    akt = xmldir.get_childnode_at(i);
    if (is_subkey(akt))
     {
     subkeys.add( c_registry_xml.convert_element_name_from_xml(akt.get_name(),0) );
     }
    
    }
   return c_datahelper.to_string_array(subkeys); 
   }
  
  /**
   * Returns null when no value child has this encoded name; a subkey element of the same name is
   * never returned.
   */
  c_xmlnode_hob get_subvaluenode(String nameofvaluenode)
   {
   int pos = get_subvaluenode_pos(nameofvaluenode);
   if (pos<0) return null;
   
   return get_subnode_at(pos);
   }
   
  /**
   * is_value and is_subkey split every child into exactly one of the two groups, because a null
   * type counts as a subkey.
   */
  private static boolean is_value(c_xmlnode_hob subnode)
   {
   String value = subnode.get_attributes_value("type");
   return value!=null && !value.equals("K");
   }
  
  private static boolean is_subkey(c_xmlnode_hob subnode)
   {
   String value = subnode.get_attributes_value("type");
   return value==null || value.equals("K");
   }   
  
  public boolean has_values()
   {
   c_xmlnode_hob xmldir = ds_xmlkeynode;
   int num_nodes = xmldir.count_nodes();
   c_xmlnode_hob akt;
   
   for(int i=0;i<num_nodes;i++)
    {
    akt = xmldir.get_childnode_at(i);
    if ( is_value(akt) ) return true;
    }
   return false;
   }

  public boolean has_subkeys()
   {
   c_xmlnode_hob xmldir = ds_xmlkeynode;
   int num_nodes = xmldir.count_nodes();
   c_xmlnode_hob akt;
   
   for(int i=0;i<num_nodes;i++)
    {
    akt = xmldir.get_childnode_at(i);
    if ( is_subkey(akt) ) return true;
    }
   return false;
   }

     
  
  /**
   * Linear scan that returns the first child matching both the encoded name and the subkey test,
   * or -1 when none matches.
   */
  int get_subkeynode_pos(String subkeyname)
   {
   c_xmlnode_hob xmldir = ds_xmlkeynode;
   int num_nodes = xmldir.count_nodes();
   c_xmlnode_hob akt;
   
   for(int i=0;i<num_nodes;i++)
    {
    akt = xmldir.get_childnode_at(i);
    
    if ( subkeyname.equals( akt.get_name() )
       &&
       is_subkey(akt)
        ) return i;
    }
   return -1;
   }

  /**
   * Same scan as get_subkeynode_pos, but a match must pass the value test, so a key and a value
   * may share one element name.
   */
  int get_subvaluenode_pos(String subvaluename)
   {
   c_xmlnode_hob xmldir = ds_xmlkeynode;
   int num_nodes = xmldir.count_nodes();
   c_xmlnode_hob akt;
   
   for(int i=0;i<num_nodes;i++)
    {
    akt = xmldir.get_childnode_at(i);
    
    if ( subvaluename.equals( akt.get_name() )
       &&
       is_value(akt)
        ) return i;
    }
   return -1;
   }


  c_xmlnode_hob get_subnode_at(int subnodeidx)
   {
   return ds_xmlkeynode.get_childnode_at(subnodeidx);
   }

  c_xmlnode_hob get_subkeynode(String nameofsubkey)
   {
   int pos = get_subkeynode_pos(nameofsubkey);
   if (pos<0) return null;

   return get_subnode_at(pos);
   }



  void delete_subnode_at(int pos)
   {
   ds_xmlkeynode.delete_node_at(pos);
   }
  
  void add_subvaluenode(c_xmlnode_hob newnode)
   {
   ds_xmlkeynode.add_node(newnode);
   }
   
  
  } // end private class c_key_xml







/**
 * Root element of the parsed document; every key node is a descendant of it and flush serialises
 * it whole.
 */
private c_xmlnode_hob ds_xmlroot;
private c_key_xml ds_rootkey;

/**
 * Local file target; it is also the key of dss_htregfiles and the base name for the lock and temp
 * files.
 */
private File ds_xmlfile;
/**
 * When non-null, data is read from and flushed to this URL as gzip.
 */
private URL ds_url_xml;
                               
// the lock file stuff
private RandomAccessFile ds_rafile;
/**
 * Path of the lock file, that is, the XML file's absolute path plus ".lock"; it is deleted when
 * the lock is released.
 */
private File ds_lockfile;
/**
 * Lock handle from create_file_lock; null means no write lock is held.
 */
private Object ds_foslock;

private int im_version_nr_major;
private int im_version_nr_minor;

/**
 * Any failure to lock, including FileNotFoundException, yields false, which the constructor turns
 * into an "already opened with write access" error.
 */
private boolean can_open_to_write()
 {
 try
  { 
  ds_lockfile = new File(ds_xmlfile.getAbsolutePath()+".lock");
  ds_foslock = c_iotools.get_tools().create_file_lock(ds_lockfile,".renamed",-1);
  if (ds_foslock==null) return false;
  return true;
  }
 catch(FileNotFoundException e) {}
 catch (IOException e)
  { e.printStackTrace();  }
 return false;
 }

/**
 * Parses "major.minor", for example "1.2" gives major 1 and minor 2. Only major 1 is accepted, so
 * later code can rely on major being 1. A part that is not a number throws NumberFormatException
 * from Integer.parseInt.
 */
private void set_version(String version)
         throws c_registry_critical_exception
 {
 if (version==null || version.length()==0) throw new IllegalArgumentException();

 int dot = version.indexOf('.');
 if (dot < 0) throw new IllegalArgumentException("version string ('"+version+"') is invalid!"); 

 im_version_nr_major = Integer.parseInt( version.substring(0,dot) );
 im_version_nr_minor = Integer.parseInt( version.substring(dot+1) );
 
 switch(im_version_nr_major)
  {
  case 0:
   throw new c_registry_critical_exception("the file version is at this position 0.X");
   
  case 1:
   break;
  
  default:
   throw new c_registry_critical_exception("the file version is to high for the current c_registry_xml class");
  }
 }

/**
 * Opens and parses the registry and then fixes the eight root paths. Any exception leaves through
 * the finally block, which calls close() to release the lock file and the random access file.
 */
public c_registry_xml(File xmlfile,URL url_xml,int open_flags,int local_user0_machine1,String app_name)
          throws IOException,
                 ca_registry_exception,InterruptedException
 {
 super(open_flags);
 if (open_flags == 0) throw new c_registry_critical_exception("No access right flag!");
 if (open_flags != flags_remove_viewflags_unsupported(open_flags,false)) throw new c_registry_light_exception("c_registry_xml don't support the IM_FLAG_VIEW_* flags.");
 // The parent directory must be writable even for read-only opens, since flush writes its temp
 // file there.
 File path = new File(xmlfile.getParent());
 if (!path.canWrite()) throw new c_registry_light_exception("no write access to "+path); 
 ds_xmlfile = xmlfile;
 ds_url_xml = url_xml;
 // defaults for files without a version header
 im_version_nr_major = 1;
 im_version_nr_minor = 0;

 // Root keys are opened lazily by get_root_key and cached in this array, indexed the same way as
 // strr_root_paths.
 dsr_root_keys = new c_key_xml[IM_NUM_ROOT_KEYS];
 strr_root_paths = new String[IM_NUM_ROOT_KEYS];


 c_iotools tools = c_iotools.get_tools();
 // Deadline for retrying a blocked open: 2000 ms from now on the tools' interval clock.
 long stop_time = tools.get_interval_time_ms()+2000;
 boolean closed_success = false;
 try
  {
  byte[] xmlbytes;
  
  // The whole open sequence runs under the table's monitor; wait(100) below releases the monitor
  // so another instance's close() can get in and call notifyAll.
  synchronized (dss_htregfiles)
   {
   long[] lastmodifile = dss_htregfiles.get(xmlfile);
   
   while (true)
    {
    // FileNotFoundException is caught first and rethrown, so a missing file fails at once instead
    // of entering the retry path meant for other IOExceptions.
    try
     {
     String file_mode = "r";
     
     // The file is opened "rw" only after the lock file is held; read-only opens take no lock.
     boolean bo_can_write = can_write();
     if (bo_can_write)
      {
      if (!can_open_to_write())
       {
       throw new c_registry_critical_exception("Couldn't not open this xml file because it is already opened with write access!");
       }
      
      file_mode="rw";
      }

     if (url_xml!=null)
      {
      URLConnection url_conn = url_xml.openConnection();
      try
       {
       // The URL content is always treated as gzip, matching the GZIPOutputStream that flush uses.
       InputStream my_in = new GZIPInputStream(url_conn.getInputStream());
       xmlbytes = c_iotools.read_complete(my_in);
       }
      catch(FileNotFoundException e)
       {
       // A missing URL resource is allowed only for writable opens; the empty byte array then
       // gives a tree with no children, and the header gets written below.
       if (!bo_can_write) throw e;
       xmlbytes = new byte[0];
       }
      // the local file is optional when the data comes from an URL
      try
       { ds_rafile = new RandomAccessFile(xmlfile,file_mode); }
      catch(FileNotFoundException e)
       { }
      }
     else
      {
      // In local mode the RandomAccessFile stays open for the registry's lifetime after being
      // read, and close() closes it.
      ds_rafile = new RandomAccessFile(xmlfile,file_mode);
      xmlbytes = c_iotools.read_complete(ds_rafile);
      }
     }
    catch(FileNotFoundException e)
     { throw e; }
    catch(IOException e)
     {
     // The file handle and lock are released before waiting, so each retry reacquires them from
     // scratch.
     if (ds_rafile!=null)
      {
      ds_rafile.close();
      ds_rafile = null;
      }
     if (ds_foslock!=null)
      {
      tools.release_file_lock(ds_foslock);
      ds_lockfile.delete();
      ds_foslock = null;
      }
     if (!xmlfile.exists()) throw e; 
     check_state:
      {
      // If the table's recorded state still matches the file's modification time and length, the
      // loop skips the retry and fails at once with "already opened".
      if (lastmodifile!=null)
       {
       // the unchanged file is still reported as opened
       if (xmlfile.lastModified() == lastmodifile[0]
           &&
           xmlfile.length()==lastmodifile[1]
         ) break check_state;
       lastmodifile = null;
       }
      // Within the 2 s window, waits up to 100 ms, or until a close() calls notifyAll, then
      // restarts the loop.
      if (tools.get_interval_time_ms() <= stop_time)
       {
       dss_htregfiles.wait(100);
       // open again
       continue;
       }
      // After the deadline, records the file's current state so a later open of the unchanged file
      // fails without waiting.
      long[] file_state = new long[2];
      file_state[0] = xmlfile.lastModified();
      file_state[1] = xmlfile.length();
      dss_htregfiles.put(xmlfile,file_state);
      }
     throw new c_registry_critical_exception("the XML file is already opened");
     }
    break;
    }
    
   } // end synchronized(dss_htregfiles)
  
  try
   {
   // The second argument to parse_xml_file is passed as true; an invalid document becomes a
   // critical registry exception.
   ds_xmlroot = c_xmlnode_hob.parse_xml_file(xmlbytes,true);
   }
  catch (ParseException e)
   { throw new c_registry_critical_exception("corrupted XML file "+
                                             e.getMessage()); }
  // kontrollieren wir, ob es korrekte Version ist
  String xml_root_name = ds_xmlroot.get_name();
  // The root element is renamed to "registry" for every tree, while the original name kept in
  // xml_root_name is checked below only when the tree has children.
  ds_xmlroot.set_name("registry");
  
  ds_rootkey = new c_key_xml(null,ds_xmlroot,"");
  ds_rootkey.set_access_right(open_flags);
   
   // A childless tree is a new registry: a writable open adds a header with version
   // STR_API_VERSION, and a read-only open is refused.
   if (ds_xmlroot.count_nodes()==0)
    {
    if (can_write())
     {
     // the file is empty, so we need to write out the XML header stuff
     
     set_version(STR_API_VERSION);
     
     // Gets the "header" element under the root, where the version value is stored as an "S" typed
     // child.
     c_xmlnode_hob header = c_xmlobject_hob.find_node_by_path(ds_xmlroot, new String[]{"header"},1,
                                                              true);

     // object, that represents the value
     c_xmlnode_hob value_version = new c_xmlnode_hob("version");
     value_version.set_attribute("type", "S");
     value_version.set_data(STR_API_VERSION);
     // create the entry in the XML structure
     header.add_node(value_version); 

     // Marks the tree dirty so the next flush writes out the new header.
     set_flush();
     }
    else throw new c_registry_light_exception("The XML registry file is empty! Will break because it is opened with read access right.");
    }
   else
    {
    if (!xml_root_name.equals("registry")) throw new c_registry_critical_exception("Invalid XML root element ('"+xml_root_name+"')");

    // version bestimmen
    c_xmlnode_hob header = ds_xmlroot.get_childnode("header");
    // A missing header or version element keeps the 1.0 defaults, which selects the older root
    // path layout below.
    if(header!=null)
     {
     c_xmlnode_hob value_version = header.get_childnode("version");
     if(value_version!=null)
      {
      String att_type_val = value_version.get_attributes_value("type");  
      // The version node must carry type "S", the same attribute that set_value writes for
      // strings.
      if (att_type_val==null || !att_type_val.equals("S")) throw new c_registry_critical_exception("XML file version value invalid! Details: No attribute found");
      String version = value_version.get_data();
      set_version(version);
      }
     }
    }

   
   String software_path;
  // Since the major number is always 1 at this point, this picks the newer "local/..." layout for
  // minor 2 and up (new files get 1.2) and the older STRR_ROOT_KEYS layout for 1.0 and 1.1.
  if (im_version_nr_major>=1 && im_version_nr_minor>1)
   {
   String local_user;

   // Zero selects the single shared "local/user" branch; any other value selects a branch under
   // "local/users" named by the account name.
   if (local_user0_machine1==0)
    {
    // local
    local_user = "local/user";
    }
   else
    {
    String username = c_system.get_user_name();
    local_user = "local/users/"+username;
    }
   
   
   software_path = local_user+'/'+"Software"+'/'+"HOBSoftware";
   strr_root_paths[0]="local/machine/SOFTWARE/Classes";
   strr_root_paths[1]="local/machine/SYSTEM/CurrentControlSet/Hardware Profiles/Current";
   strr_root_paths[2]=local_user;
   strr_root_paths[3]="local/machine";
   strr_root_paths[4]="local/users";
   strr_root_paths[5]="local/machine/SOFTWARE/HOBSoftware";
   }
  else
   {
   software_path = "HOB";
   strr_root_paths[0]=STRR_ROOT_KEYS[0];
   strr_root_paths[1]=STRR_ROOT_KEYS[1];
   strr_root_paths[2]=STRR_ROOT_KEYS[2];
   strr_root_paths[3]=STRR_ROOT_KEYS[3];
   strr_root_paths[4]=STRR_ROOT_KEYS[4];
   strr_root_paths[5]=STRR_ROOT_KEYS[5];
   }
  strr_root_paths[6]=software_path;
  // Index 7 is the application's own key, for example "local/user/Software/HOBSoftware/myapp" in
  // the newer layout or "HOB/myapp" in the older one.
  strr_root_paths[7]=software_path+'/'+app_name;
  // Set only after every step above has passed, so the finally block closes on any earlier
  // exception.
  closed_success = true;
    
  } // end try
 finally
  {
  if (!closed_success) // there was an exception
   close();
  }   

 }



/**
 * Walks or builds the path one component at a time under root. Each component is encoded with
 * convert_element_name_for_xml, while the key object keeps the caller's raw name.
 */
protected ca_key intern_open_key(ca_key root,String[] pathes,int dwFlags)
          throws ca_registry_exception
 {
  // alle Flags invalidiert, welche nur fuer winretbuild sinn machen!
 dwFlags = flags_remove_viewflags_unsupported(dwFlags,true);
 
 
 c_key_xml curkey = (c_key_xml) root;

 int key_access_right = curkey.get_access_right();
 
 // Flag bits: 2 asks for write, 4 for create, 0x10 together with create makes an existing last
 // component an error, and 8 together with write empties the final key.
 boolean create = (dwFlags & 4)==4; // create flag
 boolean write = (dwFlags & 2)==2;  // write flag
 // Only the starting key's rights are checked; a read-only key can't be used to create or open
 // children for writing.
 if (!curkey.can_write() && (write||create)) throw new c_registry_light_exception("access denied");

 c_xmlnode_hob xmldir = ((c_key_xml)root).get_xmlnode();
 
 int pathes_len = pathes.length;
 for(int i=0;i<pathes_len;i++)
  {
  boolean last = (i==pathes_len-1);
  String name = pathes[i];
  
  String hveletname = c_registry_xml.convert_element_name_for_xml(name);
  
  // The lookup runs on curkey while the insert goes to xmldir; both refer to the same element,
  // because the two are advanced together below.
  c_xmlnode_hob val = curkey.get_subkeynode(hveletname);

  // Without the create flag, a missing component returns null and the tree is left untouched.
  if (val==null)
   {
   if (!create) return null;
   val = new c_xmlnode_hob(hveletname);
   xmldir.add_node( val );
   set_flush();
   }
  else if ((dwFlags & 0x10)!=0 && last && create) throw new c_registry_light_exception("the key exists already");
  
  xmldir = val;
  // Intermediate keys inherit the starting key's access right, and only the last key gets the
  // requested bits (dwFlags & 3).
  curkey = new c_key_xml(curkey,val,name);

  // the last key gets the requested read/write rights
  if (last) curkey.set_access_right(dwFlags & 3);
  else
   curkey.set_access_right(key_access_right);
  }

 // overwrite together with write clears the key
 if ((dwFlags & 0xa)==0xa)
  {
  // Removes every child of the final key, both subkeys and values.
  xmldir.delete_all_nodes();
  set_flush();
  }

 return curkey;
 }

/**
 * Reads the value named valuename (encoded for XML) and converts its text by the type attribute,
 * which is always present because get_subvaluenode only matches typed nodes.
 */
protected ca_registry.c_value get_existing_value(ca_registry.ca_key subkey,String valuename)
                 throws ca_registry_exception
 {
 String hveletname = convert_element_name_for_xml(valuename);
 
 c_xmlnode_hob valnode = ((c_key_xml)subkey).get_subvaluenode(hveletname);
 if (valnode==null) return null;

 String type_string = valnode.get_attributes_value("type");
 c_value val;
 byte[] datablock;
 try
  {
  
  // get_type throws IllegalArgumentException for an unknown type string, and it propagates
  // unchanged, since only NumberFormatException is caught below.
  switch (get_type(type_string))
   {
   case 0: return new c_value(0,null); // none
   
   case 1: // block
    datablock = c_datahelper.read_hexstring(valnode.get_data());
    return new c_value(1,datablock,0,datablock.length);
    
   
   case 2: return new c_value(2,Integer.valueOf(valnode.get_data())); // int
   
   case 3: // long
    Object o = Long.valueOf(valnode.get_data());
    val = new c_value(3,o);
    break;   
    
   case 4: // string
   // Expand strings ("Se") are returned with type 4, so a caller reading one back can't tell it
   // from a plain string.
   case 5: // expand string
     {
     String str = c_datahelper.m_compress(valnode.get_data());
     return new c_value(4, str, 0, str.length());
     }
    
   case 6: // string array
    // The array is stored as one comma-joined text, matching array_to_string in set_value.
    String[] str_array = c_datahelper.split_string(valnode.get_data(),',');
    return new c_value(6,str_array);    
    
   default: throw new c_registry_light_exception("Unknown value type!");
   } // end switch
  }
 catch(NumberFormatException e)
  { throw new c_registry_light_exception("The value '"+valuename+"' has no data."); }
 // Only the long case breaks out of the switch instead of returning directly.
 return val;
 }


public boolean delete_value(ca_key curkey,String name)
       throws ca_registry_exception
 {
 c_key_xml subkey = (c_key_xml)curkey;
 subkey.assert_write_access();
 
 String hveletname = convert_element_name_for_xml(name);
 
 // Matches value nodes only; a subkey with the same name is neither found nor deleted, and false
 // is returned.
 int pos = subkey.get_subvaluenode_pos(hveletname);
 if (pos < 0) return false;
 subkey.delete_subnode_at(pos);
 set_flush(); 
 return true;
 }

protected boolean delete_key(ca_key curkey)
          throws c_registry_light_exception
 {
 c_key_xml xmlnode = (c_key_xml)curkey;
 xmlnode.assert_write_access();
 
 c_key_xml parkey = (c_key_xml) xmlnode.get_parent();
 // Looks the key up in its parent by the stored XML element name, which is already encoded, so no
 // conversion is needed here.
 int pos = parkey.get_subkeynode_pos(xmlnode.get_name_xmlnode());
 if (pos<0) return false;
 
 parkey.delete_subnode_at(pos);
 set_flush(); 
 return true;
 }

/**
 * Writes or replaces one value. set_flush is called when the stored text differs from the old text
 * or when the node is new; a change of type attribute alone doesn't call it.
 */
public void set_value(ca_key curkey,String name,c_value val)
            throws ca_registry_exception
 {
 c_key_xml subkey = (c_key_xml)curkey;
 subkey.assert_write_access();

 String hveletname = convert_element_name_for_xml(name);

 c_xmlnode_hob valnode = subkey.get_subvaluenode(hveletname);
 
 // New value nodes are appended after all existing children once their data has been filled in.
 boolean add_at_end = false;
 if (valnode==null)
  {
  valnode = new c_xmlnode_hob(hveletname);
  add_at_end = true;
  }

 String old_data = valnode.get_data(); 

 switch(val.get_type())
  {
  case 0: // none
   if (!old_data.equals("")) set_flush();
   valnode.set_attribute("type","None");
   valnode.set_data("");
   break;
   
  case 1: // block
    {
    valnode.set_attribute("type","B");
    
    // An end below zero means "up to the end of the array"; start and end select the slice that is
    // hex encoded.
    int end = val.get_end();
    if (end<0) end = ((byte[]) val.get_data()).length;
    
    String new_data_block_string = c_datahelper.to_hex_string((byte[]) val.get_data(),val.get_start(),end);

    if (!old_data.equals(new_data_block_string)) set_flush();
    valnode.set_data(new_data_block_string);
    }
   break;  
   
  case 2: // int
   if (!old_data.equals( val.get_data().toString() ) ) set_flush();
   valnode.set_attribute("type","I");
   valnode.set_data( val.get_data().toString() );
   break;

  case 3: // long
    {
    String value_data_new = val.get_data().toString();
    if (!old_data.equals(value_data_new)) set_flush();
    valnode.set_attribute("type","L");
    valnode.set_data( value_data_new );
    break;
    }

  case 4: // string
    {
    valnode.set_attribute("type","S");

    String vcs = (String) val.get_data();
    
    // Same rule for strings: end below zero takes the substring from start to the string's end.
    int end = val.get_end();
    if (end<0) end = vcs.length();
    
    String new_str = vcs.substring(val.get_start(),end);
    if (!old_data.equals(new_str) ) set_flush();
    valnode.set_data(new_str);
    }
   break;

  case 5: // expand string
    {
    valnode.set_attribute("type","Se");

    String vcs = (String) val.get_data();

    int end = val.get_end();
    if (end<0) end = vcs.length();
    
    String new_str = vcs.substring(val.get_start(),end);
    if (!old_data.equals(new_str) ) set_flush();
    valnode.set_data(new_str);
    }
   break;

  case 6: // string array
   if (!old_data.equals(val.get_data()) ) set_flush();

   valnode.set_attribute("type","S[");
   valnode.set_data( c_datahelper.array_to_string((String[]) val.get_data(),',') );
   break;

  default: throw new c_registry_critical_exception("Value type unsupported!");
  } // end switch

 // Appending is a structural change, so it always marks the tree dirty, even though the data
 // checks above compared against a new node.
 if (add_at_end)
  {
  subkey.add_subvaluenode(valnode);
  set_flush();
  }

 }  // end set_value()


/**
 * Releases the write lock and deletes the lock file, then closes the data file. The finally block
 * always wakes constructors waiting on the table and, for writable opens, drops the file's table
 * entry.
 */
public void close()
           throws java.io.IOException
 {
 synchronized (dss_htregfiles)
  {
  try
   {
   if (ds_foslock!=null)
    {
    c_iotools.get_tools().release_file_lock(ds_foslock);
    ds_lockfile.delete();
    }
   if (ds_rafile!=null)
    ds_rafile.close();
   }
  finally
   {
   if (can_write()) dss_htregfiles.remove(ds_xmlfile);
   dss_htregfiles.notifyAll();
   }
  } // end synchinised(locks)
 }

/**
 * Does nothing unless set_flush has marked the tree dirty, and throws if the registry was opened
 * read-only.
 */
public void flush()
           throws java.io.IOException
 {
 if (!bog_flush) return ;
 
 if (!can_write()) throw new c_registry_critical_exception("Can't write, because the XML file is opened with read access.");
 
 byte[] bytes = ds_xmlroot.to_byte_array(0);
 
 // With a URL, the serialized tree is uploaded gzip compressed, and the local file is then
 // replaced by an empty byte array.
 if (ds_url_xml!=null)
  {
  OutputStream os= new GZIPOutputStream(c_iotools.write_url(ds_url_xml,"application/gzip-compressed"));
  try
   {
   os.write(bytes);
   }
  finally
   { os.close(); }
  bytes = new byte[0];
  }
 
 // Writes to a ".tmp" sibling first and then moves it onto the XML file, so the target is only
 // replaced once the write has finished.
 File tmpfile = new File(ds_xmlfile.getPath()+".tmp");
 FileOutputStream os2 = new FileOutputStream(tmpfile);
 try
  {
  os2.write(bytes);
  os2.close();
  
  c_iotools.move_to(tmpfile,ds_xmlfile);
  }
 finally
  { os2.close(); }
 }

/**
 * Keys hold no resources of their own here, so closing one needs no work.
 */
public void close_key(ca_key subkey)
 {
 }


/**
 * Opens the root key at index root_value through open_key with the registry's access right, then
 * caches it. Later calls return the same key object.
 */
public ca_key get_root_key(int root_value)
          throws ca_registry_exception
 {
 ca_key akt_key = dsr_root_keys[root_value];
 if (akt_key!=null) return akt_key; // fast procedure

 String key_value = strr_root_paths[root_value];

 c_key_xml mykey;
 try
  {
  mykey = (c_key_xml) open_key(ds_rootkey,key_value,im_access_right);
  }
 catch(c_registry_light_exception e)
  {
  throw new c_registry_light_exception("Can't opet the root key '"+STRR_ROOT_KEYS[root_value]+"'. Maybe don't exist and no IM_FLAG_CREATE | IM_FLAG_WRITE flag given.");
  }
  
 // The key keeps the public root name from STRR_ROOT_KEYS even when the path it opened is a
 // "local/..." path.
 mykey.set_name(STRR_ROOT_KEYS[root_value]);
 mykey.set_root_key_path(key_value);
 dsr_root_keys[root_value] = mykey;
 return mykey;
 }



/**
 * Maps a stored type attribute to the type number used by c_value; it is the inverse of the
 * attribute strings that set_value writes.
 */
private static int get_type(Object type_name)
                   throws IllegalArgumentException
 {
 if (type_name.equals("I")) return 2;
 else
 if (type_name.equals("S")) return 4;
 else
 if (type_name.equals("B")) return 1;
 else
 if (type_name.equals("S[")) return 6;
 else
 if (type_name.equals("L")) return 3;
 else
 if (type_name.equals("Se")) return 5;
 else
 if (type_name.equals("None")) return 0;

 throw new IllegalArgumentException("Unknown value type '"+type_name+"'.");
 }


public String[] get_key_names(ca_key key)
                throws ca_registry_exception
  {
  c_key_xml mykey = (c_key_xml) key;
  String[] ret = mykey.get_subkeynames();
  return ret;
  }

 
protected boolean has_subkeys(ca_key key)
  {
  c_key_xml mykey = (c_key_xml) key;
  return mykey.has_subkeys();
  }

protected boolean has_values(ca_key key)
  {
  c_key_xml mykey = (c_key_xml) key;
  return mykey.has_values();
  }


/**
 * The XOR clears the 0x70000 bits provided flags_get_all() includes them, and it would set them
 * otherwise.
 */
public int flags_get_supported()
 {
 // all flags without the view flags
 return ca_registry.flags_get_all() ^ 0x70000;
 }

public boolean flags_are_viewflags_supported()
 { return false; }
  
  


private final static int IM_API_VERSION_MAJOR=1;
private final static int IM_API_VERSION_MINOR=2;

/**
 * Evaluates to "1.2"; this string is written into the header of new files.
 */
public final static String STR_API_VERSION = "" + IM_API_VERSION_MAJOR + "." + IM_API_VERSION_MINOR;
  

/**
 * Each character not allowed in an XML name becomes "_-_" plus its hex code, two digits for
 * characters up to 0xff, as convert_element_name_from_xml reads them. For example, "a b" gives
 * "a_-_20b", "a\tb" gives "a_-_09b" and "1a" gives "_-_31a". The "_" that starts a literal "_-_"
 * is encoded too. The first character uses the stricter first-character rule.
 */
public static String convert_element_name_for_xml(String element_name)
 {
 // An empty name maps to an empty name, and convert_element_name_from_xml does the same for empty
 // input.
 if (element_name.length()==0) return "";
 StringBuffer sb = new StringBuffer();

 // first char
 char c = element_name.charAt(0);
 String xml_version = "1.0";
  if (c_xmlnode_hob.is_valid_name_firstchar(c,xml_version) && !element_name.startsWith("_-_"))
   sb.append(c);
  else
   {
   sb.append("_-_");
   sb.append(c<0x10?"0":"").append(Integer.toString(c,16));
   }
 // akt char 
 int len = element_name.length();
  for(int i=1;i<len;i++)
   {
   c = element_name.charAt(i);
   // A literal "_-_" in the input has its leading "_" encoded, so the decoder never mistakes it
   // for an escape.
   if (c_xmlnode_hob.is_valid_name_char(c,xml_version) && !element_name.startsWith("_-_",i))
    sb.append(c);
   else
    {
    sb.append("_-_");
    sb.append(c<0x10?"0":"").append(Integer.toString(c,16));
    }
   }
 return sb.toString();
 }

 
/**
 * Decodes one "_-_hh" escape per call, searching only from startoffset, and then recurses past the
 * decoded character. For example, "_-_5f-_x" decodes the leading escape to "_", giving "_-_x", and
 * the next call starts at offset 1, so the "_" it produced is not read again as the start of an
 * escape.
 */
public static String convert_element_name_from_xml(String element_name,int startoffset)
 {
 if (element_name.length()==0) return "";
 
 String compare_str = element_name.substring(startoffset);
 int pos = compare_str.indexOf("_-_");
 // No escape remains after startoffset, so the name is returned as it stands.
 if (pos<0) return element_name; 

 
 StringBuffer sb = new StringBuffer();
 sb.append(element_name.substring(0,startoffset+pos)); // bis zum _
 int pos2 = pos+"_-_".length();
 // Exactly two hex digits follow the escape, which matches the zero-padded two-digit codes the
 // encoder writes for characters up to 0xff.
 String code = compare_str.substring(pos+"_-_".length(),pos2+2);
 
 sb.append( (char) Integer.parseInt(code,16));
 sb.append(compare_str.substring(pos2+2,compare_str.length()));

 // The new offset is the index just after the decoded character, for example 2 after decoding
 // "a_-_20b" to "a b".
 return convert_element_name_from_xml(sb.toString(),startoffset+pos+1);
 }


}
