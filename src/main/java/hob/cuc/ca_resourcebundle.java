/*
 * Lets subclasses fill the hashtable-backed resource bundle through a protected xput that forwards
 * to put.
 */
package hob.cuc;

import hob.tools.HashtableResourceBundle;

public abstract class ca_resourcebundle
  extends HashtableResourceBundle
{
  protected void xput(String str_key,Object ds_value)
  {
    this.put(str_key,ds_value);
  }
}
