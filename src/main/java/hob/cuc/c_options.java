/*
 * Wraps a string-to-string Hashtable of settings and reads entries back as strings, booleans,
 * integers, doubles, byte arrays or split lists. The static value_to_* helpers hold the conversion
 * rules. Each instance getter fetches the text through get(String) and hands it to those helpers
 * or to c_datahelper. When the key is absent or the text does not parse, it falls back to a
 * default given by the caller.
 */
package hob.cuc;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class c_options
{
/**
 * Held by reference and never copied here. Hashtable rejects null keys, so a null key passed to
 * any getter throws NullPointerException.
 */
private final Hashtable<String,String> ds_ht;
public static boolean is_yes(String value)
  {
    if (value==null) return false;
    return value.equalsIgnoreCase("YES");
  }

public static boolean is_no(String value)
  {
    if (value==null) return false;
    return value.equalsIgnoreCase("NO");
  }

/**
 * Only YES or NO, in any case, are recognised; text such as "true" or "1" yields def_val.
 */
public static boolean value_to_bool(String value, boolean def_val)
  {
    if (value==null) return def_val;
    if (is_yes(value)) return true;
    if (is_no(value)) return false;
    return def_val;
  }

public static int value_to_int(String value, int def_val)
  {
    if (value==null) return def_val;
    try
    {
      return c_datahelper.parse_multiformat_int(value);
    } catch (NumberFormatException ex)
    {
      return def_val;
    }
  }

/**
 * Needs a trailing percent sign: "75 %" becomes "75" after stripping and trimming and gives 75,
 * while a bare "75" gives def_val.
 */
public static int value_to_int_percent(String value, int def_val)
  {
    if (value==null) return def_val;
    if (!value.endsWith("%")) return def_val;
    String subval = value.substring(0,value.length()-1).trim();
    try
    {
      return c_datahelper.parse_multiformat_int(subval);
    } catch (NumberFormatException ex)
    {
      return def_val;
    }
  }

public static double value_to_double(String value, double def_val)
  {
    if (value==null) return def_val;
    try
    {
        return Double.parseDouble(value);
    } catch (NumberFormatException ex)
    {
      return def_val;
    }
  }

/**
 * Null matches only null; a non-null value compared against a null cmp_val is false.
 */
public static boolean m_compare_value(String value, String cmp_val)
  {
    if (value==null) return (cmp_val==null);
    return value.equalsIgnoreCase(cmp_val);
  }

public c_options(Hashtable<String,String> ds_ht)
  {
    this.ds_ht=ds_ht;
  }

protected Hashtable<String,String> get_hashtable()
  {
    return ds_ht;
  }

public String[] get_keys()
  {
    Set<String> ds_set=ds_ht.keySet();
    return ds_set.toArray(new String[ds_set.size()]);
  }

public void copy_to(Hashtable<String,String> target_ht)
  {
    String[] dsl_keys=get_keys();
    for(int index=0;index<dsl_keys.length;index++)
    {
        String cmps_value=get(dsl_keys[index]);
        // Hashtable.put throws on a null value, so a key whose lookup yields null is skipped.
        if (cmps_value==null) continue;
        target_ht.put(dsl_keys[index],cmps_value);
    }
  }

public String get(String key)
  {
    return ds_ht.get(key);
  }

public String get(String key, String def_string)
  {
    String get=get(key);
    if (get!=null) return get;
    return def_string;
  }

public String get_lower(String key, String def_string)
  {
    String get=get(key);
    if (get!=null) return c_datahelper.to_lower(get);
    return def_string;
  }

/**
 * Unlike get(key, def), empty text also counts as missing, but whitespace-only text is still
 * returned.
 */
public String get_not_empty(String key, String def_string)
  {
    String get=get(key);
    if (get==null||get.length()==0) return def_string;
    return get;
  }

public boolean is_enabled(String key)
  {
    String get=get(key);
    if (get==null) return false;
    return get.equalsIgnoreCase("YES");
  }

/**
 * An absent key, or any text besides YES or NO, leaves both is_enabled and is_disabled false, so
 * the two are not opposites.
 */
public boolean is_disabled(String key)
  {
    String get=get(key);
    if (get==null) return false;
    return get.equalsIgnoreCase("NO");
  }

public boolean get_bool(String key, boolean def_bool)
  {
    return value_to_bool(get(key),def_bool);
  }

public boolean is_set(String key)
  {
    String get=get(key);
    if (get==null||get.length()==0) return false;
    if (get.trim().length()==0) return false;
    return true;
  }

public boolean compare(String key, String cmp_value)
  {
    return m_compare_value(get(key),cmp_value);
  }

public int get_binary_prefix_int(String key, int def_val)
 {
    String get=get(key);
    if (get!=null)
    {
     try
      {
        return c_datahelper.parse_binary_prefix_int(get);
      } catch (NumberFormatException ex)
      {
        return def_val;
      }
    }
   return def_val;
  }

public int get_int(String key, int def_val)
  {
    return value_to_int(get(key),def_val);
  }

/**
 * A parsed value is clamped into [min_val, max_val], so "150" with bounds 0 and 100 gives 100;
 * def_val, used when the key is absent or unparsable, is not clamped.
 */
public int get_int_bounds(String key, int def_val, int min_val, int max_val)
  {
    int result;
    String get=get(key);
    if (get!=null)
    {
     try
      {
        result=c_datahelper.parse_multiformat_int(get);
        if (result<min_val) result=min_val;
        if (result>max_val) result=max_val;
        return result;
      } catch (NumberFormatException ex)
      {
        return def_val;
      }
    }
   return def_val;
  }

public double get_double(String key, double def_val)
  {
    return value_to_double(get(key),def_val);
  }

public byte[] get_data(String key)
  {
    String get=get(key);
    if (get==null) return null;
    return c_datahelper.read_hexstring(get);
  }

public String[] get_array(String key, char separator)
  {
    String value=get(key);
    if (value==null) return null;
    return c_datahelper.split_string(value,separator);
  }

public String[] get_array(String key)
  {
    return get_array(key,',');
  }

public String[] get_array(String key, String[] def_val)
  {
    String[] result=get_array(key);
    if (result==null) return def_val;
    return result;
  }

/**
 * Returns false and leaves result untouched when the key is absent; otherwise the comma-separated
 * parts go into result through c_datahelper.split_string.
 */
public boolean get_array_list(String key, List<String> result)
  {
    String value=get(key);
    if (value==null) return false;
    c_datahelper.split_string(value,',',result);
    return true;
  }
}
