/*
 * Keeps its hash state in a 24-int array handed to each m4 call and reports type 3. Both finals
 * clear boc_ready, so hash_update throws until hash_init runs again.
 */
package hob.cuc.sec;

import hob.comm.m4;

/**
 * MD4 hash algorithm wrapper.
 */
public class c_hashalgorithm_md4
 implements i_hashalgorithm
{
  private final int[] imr_md4;
  private boolean boc_ready;

  /**
   * c'tor.
   */
  public c_hashalgorithm_md4()
  {
    // The array starts zeroed; callers run hash_init before updating, as c_crypto.build_hash does.
    this(new int[24]);
  }

  private c_hashalgorithm_md4(
   int[] imr_md4)
  {
    super();

    this.imr_md4 = imr_md4;
    this.boc_ready = true;
  }

  public i_hashalgorithm hash_new()
  {
    return new c_hashalgorithm_md4();
  }

  public int hash_get_type()
  {
    return 3;
  }

  public Object hash_get_state()
  {
    return imr_md4.clone();
  }

  public void hash_init()
  {
    m4.M4I(imr_md4);
    boc_ready = true;
  }

  public void hash_init(
   Object ds_state)
  {
    // Copies 24 ints from an int[] snapshot taken by hash_get_state into the array, which is final
    // and never replaced.
    System.arraycopy((int[])ds_state, 0, imr_md4, 0, 24);
    boc_ready = true;
  }

  public void hash_update(
   byte[] byr_data,
   int im_offset,
   int im_len)
  {
    if (!boc_ready)
      throw new IllegalStateException("MD4-digest has invalid state");

    m4.M4U(imr_md4, byr_data, im_offset, im_len);
  }

  public byte[] hash_final()
  {
    byte[] byr_dig;

    byr_dig = new byte[16];
    m4.M4F(imr_md4, byr_dig, 0);

    boc_ready = false;

    return byr_dig;
  }

  public void hash_final(
   byte[] byr_target,
   int im_offset)
  {
    m4.M4F(imr_md4, byr_target, im_offset);

    boc_ready = false;
  }
}
