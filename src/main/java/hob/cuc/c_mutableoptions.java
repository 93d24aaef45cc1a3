/*
 * Adds write access to the string option table held by c_options. Every typed setter turns its
 * value into a string and ends in set(String,String), where a null value removes the key instead
 * of storing it. Booleans become YES or NO, integers become decimal text, byte arrays become hex
 * text, and string arrays or lists become separator-joined text; a null array, list or byte array
 * removes the entry.
 */
package hob.cuc;

import java.util.Hashtable;
import java.util.List;

public class c_mutableoptions
  extends c_options
{
  //-------------------------------------------------------------------------
  public
  c_mutableoptions (int i_initialcapacity)
  //-------------------------------------------------------------------------
  {
    // Starts from an empty table with the given capacity.
    this (new Hashtable <String, String> (i_initialcapacity));
  }
  //-------------------------------------------------------------------------
  public
  c_mutableoptions (Hashtable <String, String> ir_hashtable)
  //-------------------------------------------------------------------------
  {
    super (ir_hashtable);
  }


                                     //=====================================
                                     //p u b l i c   f u n c t i o n s
                                     //=====================================

                                     //-------------------------------------
                                     public
  String set (String i_key, String i_value)
                                     //-------------------------------------
                                     {
                                       // Returns the previous value for the key, or null if there
                                       // was none; Hashtable rejects null values, which is why
                                       // null takes the remove branch.
                                       return i_value==null
                                                   ? get_hashtable ().remove (i_key)
                                                   : get_hashtable ().put (i_key, i_value);
                                     }

                                     //-------------------------------------
                                     public
  boolean set_and_check (String i_key, String i_value)
                                     //-------------------------------------
                                     {
                                       // True when the stored value changed: a previous "A" with a
                                       // new "A" gives false, and a previous null with a new "A"
                                       // gives true.
                                       return !c_datahelper.equal (i_value, set (i_key, i_value));
                                     }

                                     //-------------------------------------
                                     public
  void set (String i_key, int i_value)
                                     //-------------------------------------
                                     {
                                       set (i_key, Integer.toString (i_value));
                                     }

                                     //-------------------------------------
                                     public
  boolean set_int (String i_key, String i_string)
                                     //-------------------------------------
                                     {
                                       try
                                       {
                                         // Only text that parses as an int is stored. "12" is
                                         // stored and returns true, while "1.5" or null returns
                                         // false and leaves the existing entry untouched.
                                         Integer.parseInt (i_string);
                                         set (i_key, i_string);
                                         return true;
                                       }
                                       catch (NumberFormatException xco_err) { }
       return false;
     }

                                     //-------------------------------------
                                     public
  void set (String i_key, boolean i_value)
                                     //-------------------------------------
                                     {
                                       // YES is the text that readers such as the WSP_SOCKS_SILENT
                                       // check compare against, ignoring case.
                                       set (i_key, i_value ? "YES" : "NO");
                                     }

                                     //-------------------------------------
                                     public
  void set (String i_key, byte [] i_bytearray)
                                     //-------------------------------------
                                     {
                                       // The whole array is written as hex, and a null array
                                       // removes the key.
                                       set (i_key, i_bytearray != null
                                                     ? c_datahelper.to_hex_string (i_bytearray, 0, i_bytearray.length)
 : null
                                           );
                                     }

                  //-------------------------------------------------------------------------
                  public
  void set (String i_key, String [] ir_stringarray)
                  //-------------------------------------------------------------------------
                  {
                    // Comma is the default separator.
                    set (i_key, ir_stringarray, ',');
                  }
                  //------------------------------------------------------------------------------
  public void set (String i_key, String [] ir_stringarray, char i_sep)
                  //------------------------------------------------------------------------------
                  {
                    set (i_key, ir_stringarray != null
                                                  ? c_datahelper.array_to_string (ir_stringarray, i_sep)
       : null
                        );
                  }

                  //-------------------------------------------------------------------------
                  public
  void set (String i_key, List <String> ir_list)
                  //-------------------------------------------------------------------------
                  {
                    // Lists use the same comma joining as arrays.
                    set (i_key, ir_list != null ? c_datahelper.list_to_string (ir_list, ',') : null);
                  }


                  //-------------------------------------------------------------------------
                  public
  void remove (String i_key)
                  //-------------------------------------------------------------------------
                  {
                    // The cast selects the String overload; a bare null would match the String,
                    // byte[], String[] and List versions alike and would not compile.
                    set (i_key, (String)null);
                  }


                  //-------------------------------------------------------------------------
                  public
  void clear ()
                  //-------------------------------------------------------------------------
                  {
                    // Empties the table returned by get_hashtable, including entries not set
                    // through this class.
                    get_hashtable ().clear ();
                  }

} // c_mutableoptions
