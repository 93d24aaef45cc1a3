/*
 * Holds a key together with a replaceable value, for use in hashed and sorted collections. Compare
 * flags chosen per pair decide what counts for equality: bit 1 compares keys, bit 2 compares
 * values, and pairs with different flags never match. Hashing uses the key alone, and ordering
 * casts the key to Comparable, so both need a non-null key, and ordering also needs a Comparable
 * key type.
 */
package hob.cuc;

public class c_keyvalue_pair<K,V> implements Comparable<c_keyvalue_pair<K,V>>
{
  private final int imc_compare_flags;

  private final K ds_objkey;
  private V ds_objvalue;


  //---------------------------------------------------------------------------
  public
  c_keyvalue_pair (K i_objkey,
                   V i_objvalue,
                   int imu_compare_flags)
  //---------------------------------------------------------------------------
  {
    ds_objkey=i_objkey;
    ds_objvalue=i_objvalue;
    imc_compare_flags=imu_compare_flags;
  }


  //---------------------------------------------------------------------------
  public
  c_keyvalue_pair (K i_objkey,
                   V i_objvalue)
  //---------------------------------------------------------------------------
  {
    // The default flags 3 compare both key and value.
    this (i_objkey,i_objvalue,3);
  }


  //---------------------------------------------------------------------------
  public
  c_keyvalue_pair (c_keyvalue_pair <K, V> ir_objkeyvalue)
  //---------------------------------------------------------------------------
  {
    // The copy takes key and value but not the source's flags, so it always ends up with flags 3.
    this (ir_objkeyvalue.get_key (),
          ir_objkeyvalue.get_value ()
         );
  }

              //=====================================================
              // public functions
              //=====================================================
              //-------------------------------------------------------------------------
              public
  K get_key ()
              //-------------------------------------------------------------------------
              {
                return ds_objkey;
              }

              //-------------------------------------------------------------------------
              public
  V get_value ()
              //-------------------------------------------------------------------------
              {
                return ds_objvalue;
              }

              //-------------------------------------------------------------------------
              public
  void set_value (V i_objvalue)
              //-------------------------------------------------------------------------
              {
                ds_objvalue=i_objvalue;
              }

              //=====================================================
              // public overwritten functions
              //=====================================================
              //-------------------------------------------------------------------------
              @Override
              public
  int hashCode ()
              //-------------------------------------------------------------------------
              {
                int rc;
                // Only the key feeds the hash, so changing the value through set_value leaves the
                // hash unchanged.
                rc=ds_objkey.hashCode ();
                return rc;
              }
              //-------------------------------------------------------------------------
              @Override
              public
  boolean equals (Object i_o)
              //-------------------------------------------------------------------------
              {
                if (!(i_o instanceof c_keyvalue_pair))
                  return false;
                c_keyvalue_pair l_ipmc_ds_objkeyvalue=(c_keyvalue_pair)i_o;
                // Pairs built with different flags are unequal even when key and value match;
                // flags 1 and 3 on identical contents give false.
                if (imc_compare_flags!=l_ipmc_ds_objkeyvalue.imc_compare_flags)
                  return false;
      // Fields are compared through c_datahelper.equal. With flags 0 both checks are skipped, so
      // any two flag-0 pairs are equal.
      if ((imc_compare_flags&1)!=0)
                if (!c_datahelper.equal (ds_objkey,l_ipmc_ds_objkeyvalue.get_key ())
                   )
                  return false;
      if ((imc_compare_flags&2)!=0)
                if (!c_datahelper.equal (ds_objvalue,l_ipmc_ds_objkeyvalue.get_value ())
                   )
                  return false;
                return true;
              }

              //-------------------------------------------------------------------------
              @Override
              public
  int compareTo (c_keyvalue_pair <K, V> ir_objkeyvalue)
              //-------------------------------------------------------------------------
              {
                int rc;
                // Raw cast: a key type that does not implement Comparable throws
                // ClassCastException here, and values play no part in the ordering.
                rc=((Comparable)ds_objkey).compareTo (ir_objkeyvalue.get_key ());
                return rc;
              }

} //end of c_keyvalue_pair
