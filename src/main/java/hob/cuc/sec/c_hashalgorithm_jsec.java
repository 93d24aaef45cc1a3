/*
 * Adapts java.security.MessageDigest to i_hashalgorithm. The constructor maps type IDs 1 to 4 to
 * MD5, SHA-1, MD4 and SHA-256. An unknown ID, or a name no installed provider offers, raises
 * NoSuchAlgorithmException, which c_crypto.create_hash_algorithm catches to fall back to its own
 * classes. Snapshots are MessageDigest clones, and boc_ready blocks updates between a final call
 * and the next init.
 */
package hob.cuc.sec;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash algorithm wrapper for JSEC digest.
 */
public class c_hashalgorithm_jsec
 implements i_hashalgorithm
{
  private final int im_algorithm;
  /**
   * Byte count that hash_final(byte[], int) passes to digest(): 16, 20, 16 or 32, by type.
   */
  private final int im_digest_len;
  private MessageDigest ds_md;
  private boolean boc_ready;

  /**
   * c'tor.
   *
   * @param im_algorithm type ID
   * @throws NoSuchAlgorithmException wrong ID
   */
  public c_hashalgorithm_jsec(
   int im_algorithm)
   throws NoSuchAlgorithmException
  {
    String str_id;
    int im_digest_len;

    switch (im_algorithm)
    {
      case 1:
        str_id = "MD5";
        im_digest_len = 16;
        break;

      case 2:
        str_id = "SHA-1";
        im_digest_len = 20;
        break;

      case 3:
        str_id = "MD4";
        im_digest_len = 16;
        break;

      case 4:
        str_id = "SHA-256";
        im_digest_len = 32;
        break;

      default:
        throw new NoSuchAlgorithmException("unsupported algorithm");
    }

    this.ds_md = MessageDigest.getInstance(str_id);
    this.im_algorithm = im_algorithm;
    this.im_digest_len = im_digest_len;
    this.boc_ready = true;
  }

  private static MessageDigest clone_md(
   MessageDigest ds_md)
  {
    try
    {
      return (MessageDigest)ds_md.clone();
    }
    catch (CloneNotSupportedException ds_ex)
    {
      throw new IllegalStateException(ds_ex.getMessage());
    }
  }

  public i_hashalgorithm hash_new()
  {
    try
    {
      return new c_hashalgorithm_jsec(im_algorithm);
    }
    catch (NoSuchAlgorithmException ds_ex)
    {
      throw new IllegalStateException(ds_ex.getMessage());
    }
  }

  public int hash_get_type()
  {
    return im_algorithm;
  }

  public Object hash_get_state()
  {
    // Returns a clone, so later updates leave the snapshot unchanged; hash_init(Object) expects
    // exactly such an object.
    return clone_md(ds_md);
  }

  public void hash_init()
  {
    ds_md.reset();
    boc_ready = true;
  }

  public void hash_init(
   Object ds_state)
  {
    // Cloned again so one snapshot can be restored more than once.
    ds_md = clone_md((MessageDigest)ds_state);
    boc_ready = true;
  }

  public void hash_update(
   byte[] byr_data,
   int im_offset,
   int im_len)
  {
    if (!boc_ready)
      throw new IllegalStateException("digest has invalid state");

    ds_md.update(byr_data, im_offset, im_len);
  }

  public byte[] hash_final()
  {
    byte[] byrr_result;

    byrr_result = ds_md.digest();

    // digest() has already reset the MessageDigest; clearing the flag makes hash_update fail until
    // an init call.
    boc_ready = false;

    return byrr_result;
  }

  public void hash_final(
   byte[] byr_target,
   int im_offset)
  {
    try
    {
      ds_md.digest(byr_target, im_offset, im_digest_len);
    }
    catch (DigestException ds_ex)
    {
      throw new IllegalStateException(ds_ex.getMessage());
    }

    boc_ready = false;
  }
}
