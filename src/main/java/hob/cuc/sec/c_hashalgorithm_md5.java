/*
 * Keeps its hash state in a 24-int array handed to each m5 call and reports type 1. Both finals
 * clear boc_ready, so hash_update throws until one of the hash_init methods runs.
 */
package hob.cuc.sec;

import hob.ssl.m5;

/**
 * MD5 hash algorithm wrapper.
 */
public class c_hashalgorithm_md5
 implements i_hashalgorithm
{
  private final int[] imr_md5;
  private boolean boc_ready;

  /**
   * c'tor.
   */
  public c_hashalgorithm_md5()
  {
    // Starts with a zeroed array; c_crypto.build_hash calls hash_init before any update.
    this(new int[24]);
  }

  private c_hashalgorithm_md5(
   int[] imr_md5)
  {
    super();

    this.imr_md5 = imr_md5;
    this.boc_ready = true;
  }

  public i_hashalgorithm hash_new()
  {
    return new c_hashalgorithm_md5();
  }

  public int hash_get_type()
  {
    return 1;
  }

  public Object hash_get_state()
  {
    // Returns a copy, so later updates leave the snapshot as taken; hash_init(Object) copies its
    // 24 ints back.
    return imr_md5.clone();
  }

  public void hash_init()
  {
    m5.M5I(imr_md5);
    boc_ready = true;
  }

  public void hash_init(
   Object ds_state)
  {
    System.arraycopy((int[])ds_state, 0, imr_md5, 0, 24);
    boc_ready = true;
  }

  public void hash_update(
   byte[] byr_data,
   int im_offset,
   int im_len)
  {
    if (!boc_ready)
      throw new IllegalStateException("MD5-digest has invalid state");

    m5.M5U(imr_md5, byr_data, im_offset, im_len);
  }

  public byte[] hash_final()
  {
    byte[] byr_dig;

    byr_dig = new byte[16];
    m5.M5F(imr_md5, byr_dig, 0);

    boc_ready = false;

    return byr_dig;
  }

  public void hash_final(
   byte[] byr_target,
   int im_offset)
  {
    m5.M5F(imr_md5, byr_target, im_offset);

    boc_ready = false;
  }
}
