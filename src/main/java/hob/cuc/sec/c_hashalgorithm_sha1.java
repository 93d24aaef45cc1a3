/*
 * Keeps its hash state in a 24-int array handed to each s1 call and reports type 2, the ID that
 * c_crypto maps to sha1. Both finals clear boc_ready, so updating again needs a hash_init call
 * first.
 */
package hob.cuc.sec;

import hob.ssl.s1;

/**
 * SHA1 hash algorithm wrapper.
 */
public class c_hashalgorithm_sha1
 implements i_hashalgorithm
{
  private final int[] imr_sha1;
  private boolean boc_ready;

  /**
   * c'tor.
   */
  public c_hashalgorithm_sha1()
  {
    this(new int[24]);
  }

  private c_hashalgorithm_sha1(
   int[] imr_sha1)
  {
    super();

    this.imr_sha1 = imr_sha1;
    this.boc_ready = true;
  }

  public i_hashalgorithm hash_new()
  {
    return new c_hashalgorithm_sha1();
  }

  public int hash_get_type()
  {
    return 2;
  }

  public Object hash_get_state()
  {
    return imr_sha1.clone();
  }

  public void hash_init()
  {
    s1.S1I(imr_sha1);
    boc_ready = true;
  }

  public void hash_init(
   Object ds_state)
  {
    // Restores a snapshot from hash_get_state by copying 24 ints into the existing final array.
    System.arraycopy((int[])ds_state, 0, imr_sha1, 0, 24);
    boc_ready = true;
  }

  public void hash_update(
   byte[] byr_data,
   int im_offset,
   int im_len)
  {
    if (!boc_ready)
      throw new IllegalStateException("SHA1-digest has invalid state");

    s1.S1U(imr_sha1, byr_data, im_offset, im_len);
  }

  public byte[] hash_final()
  {
    byte[] byr_dig;

    // The digest is 20 bytes here; the (target, offset) form writes into the caller's buffer
    // instead.
    byr_dig = new byte[20];
    s1.S1F(imr_sha1, byr_dig, 0);

    boc_ready = false;

    return byr_dig;
  }

  public void hash_final(
   byte[] byr_target,
   int im_offset)
  {
    s1.S1F(imr_sha1, byr_target, im_offset);

    boc_ready = false;
  }
}
