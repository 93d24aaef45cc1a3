// Stand-in for hob.tools.HashtableResourceBundle (outside code that can't be had here): a
// ResourceBundle whose subclass fills the table once through put.
package hob.tools;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public abstract class HashtableResourceBundle extends ResourceBundle
{
  private Hashtable<String, Object> dsc_table;

  protected abstract void getContents();

  protected void put(String strp_key, Object dsp_value)
  {
    dsc_table.put(strp_key, dsp_value);
  }

  private synchronized Hashtable<String, Object> m_table()
  {
    if (dsc_table == null)
    {
      dsc_table = new Hashtable<>();
      getContents();
    }
    return dsc_table;
  }

  @Override
  protected Object handleGetObject(String strp_key)
  {
    return m_table().get(strp_key);
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return Collections.enumeration(m_table().keySet());
  }
}
