/*
 * Keeps its hash state in a 27-int array, the same size c_crypto uses for its own s2 calls, and
 * reports type 4. Both finals clear boc_ready, so updating again needs a hash_init call first.
 */
package hob.cuc.sec;

import hob.ssl.s2;

/**
 * SHA2 hash algorithm wrapper.
 */
public class c_hashalgorithm_sha2
 implements i_hashalgorithm
{
  private final int[] imr_sha2;
  private boolean boc_ready;

  /**
   * c'tor.
   */
  public c_hashalgorithm_sha2()
  {
    this(new int[27]);
  }

  private c_hashalgorithm_sha2(
   int[] imr_sha2)
  {
    super();

    this.imr_sha2 = imr_sha2;
    this.boc_ready = true;
  }

  public i_hashalgorithm hash_new()
  {
    return new c_hashalgorithm_sha2();
  }

  public int hash_get_type()
  {
    return 4;
  }

  public Object hash_get_state()
  {
    return imr_sha2.clone();
  }

  public void hash_init()
  {
    s2.SHA256_Init(imr_sha2);
    boc_ready = true;
  }

  public void hash_init(
   Object ds_state)
  {
    // Copies 27 ints, so the snapshot must come from hash_get_state of this class, not from a
    // 24-int one.
    System.arraycopy((int[])ds_state, 0, imr_sha2, 0, 27);
    boc_ready = true;
  }

  public void hash_update(
   byte[] byr_data,
   int im_offset,
   int im_len)
  {
    if (!boc_ready)
      throw new IllegalStateException("SHA1-digest has invalid state");

    s2.SHA256_Update(imr_sha2, byr_data, im_offset, im_len);
  }

  public byte[] hash_final()
  {
    byte[] byr_dig;

    // The digest is 32 bytes; the other final writes it at the caller's offset.
    byr_dig = new byte[32];
    s2.SHA256_Final(imr_sha2, byr_dig, 0);

    boc_ready = false;

    return byr_dig;
  }

  public void hash_final(
   byte[] byr_target,
   int im_offset)
  {
    s2.SHA256_Final(imr_sha2, byr_target, im_offset);

    boc_ready = false;
  }
}
