/*
 * Writes a file made of a plain header followed by whatever the caller writes through the returned
 * stream, with each of those bytes passed through r4.R4B keyed by the value make_password_key
 * returns. That key is built from a random 16-byte salt and the optional password and passphrase.
 * The salt and a 20-byte SHA-1 value of the same inputs are passed together through r6.R6E with
 * the given modulus and exponent, and the result is stored in the header beside the modulus. The
 * header is complete before the wrapper takes over the file stream.
 */
package hob.cuc.sec;

import hob.cuc.c_datawriter;
import hob.cuc.dsd_hob_error;
import hob.ssl.l2w;
import hob.ssl.lnum32;
import hob.ssl.r3;
import hob.ssl.r4;
import hob.ssl.r6;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * hob-crypt file.<br>
 * <br>
 * hob-crypt files contain encrypted streams to protect
 * binary contents from unauthorized access.
 */
public class c_hobcryptfile
{
  /**
   * create password key.
   *
   * @param byrr_salt salt
   * @param str_password password (optional)
   * @param str_passphrase same (optional)
   * @param byrr_password_out hashed pw out
   * @return key.
   */
  public static byte[] make_password_key(
   byte[] byrr_salt,
   String str_password,
   String str_passphrase,
   byte[] byrr_password_out)
  {
    i_hashalgorithm sds[];
    byte[] byrr_password, byrr_passphrase;
    int im_alg;

    sds = new i_hashalgorithm[2];

    // SHA1
    im_alg = 2;
    sds[0] = c_crypto.create_hash_algorithm(im_alg);
    sds[0].hash_init();

    byrr_password = null;
    byrr_passphrase = null;

    // Only the first 16 bytes of byrr_salt are hashed, so it must hold at least 16.
    sds[0].hash_update(byrr_salt, 0, 16);

    if (str_password != null)
    {
      // Sized at two bytes per char for write_utf16_string, so "ab" gives 4 bytes; an empty string
      // adds nothing to the hash but still counts as given.
      byrr_password = new byte[str_password.length() * 2];

      c_datawriter.write_utf16_string(byrr_password, 0, str_password);

      sds[0].hash_update(byrr_password, 0, byrr_password.length);
    }

    if (str_passphrase != null)
    {
      byrr_passphrase = new byte[str_passphrase.length() * 2];

      c_datawriter.write_utf16_string(byrr_passphrase, 0, str_passphrase);

      sds[0].hash_update(byrr_passphrase, 0, byrr_passphrase.length);
    }

    // The type-2 (SHA-1) digest, 20 bytes, is written to byrr_password_out at index 0, so that
    // array must have room for 20.
    sds[0].hash_final(byrr_password_out, 0);

    // With neither string given, the salt array itself is returned as the key, not a copy.
    if ((byrr_password == null) &&
        (byrr_passphrase == null))
    {
      return byrr_salt;
    }

    // MD5
    im_alg = 1;
    // Otherwise the key is the 16-byte type-1 (MD5) digest of the same salt, password and
    // passphrase bytes, in the same order.
    sds[1] = c_crypto.create_hash_algorithm(im_alg);
    sds[1].hash_init();


    sds[1].hash_update(byrr_salt, 0, 16);

    if (byrr_password != null)
      sds[1].hash_update(byrr_password, 0, byrr_password.length);

    if (byrr_passphrase != null)
      sds[1].hash_update(byrr_passphrase, 0, byrr_passphrase.length);

    return sds[1].hash_final();
  }

  /**
   * create RC4 super encryption using HOB-RSA.
   *
   * @param ds_file output file
   * @param str_name name, free of choice
   * @param byrr_rsa_modulus RSA public key modulus
   * @param byrr_rsa_exponent RSA public key exponent
   * @param str_password optional pw
   * @param str_passphrase optional pw 2
   * @return outputstream
   * @throws IOException on write error
   */
  public static OutputStream create_rsa_rc4_outputstream(
   File ds_file,
   String str_name,
   byte[] byrr_rsa_modulus,
   byte[] byrr_rsa_exponent,
   String str_password,
   String str_passphrase)
    throws IOException
  {
    // context.
    FileOutputStream ds_fos;
    DataOutputStream ds_os;
    l2w ds_bnm, ds_bnexp;
    r3 ds_public;
    int im_flag, im_ret;
    byte[] byrr_password, byrr_passphrase, byrr_rc4key, byrr_hashvalue,
     byrr_base, byrr_cry;
    int[] imrr_cry_l;
    OutputStream ds_osm;

    // init.
    ds_fos = new FileOutputStream(ds_file);
    // Stays false until the stream is returned, so the finally block closes the file if any step
    // before that throws.
    boolean bo_ok = false;
    try
    {
    // Header fields are written big-endian; writeBytes keeps only the low byte of each char, so
    // the tag takes 8 bytes.
    ds_os = new DataOutputStream(ds_fos);

    // write "hobcrypt"
    ds_os.writeBytes("hobcrypt");

    // write header
    ds_os.writeShort(1);
    ds_os.writeShort(1);
    ds_os.writeShort(1);

    // seed RNG
    c_crypto.seed_random_generator("", System.identityHashCode(byrr_rsa_modulus));

    // get random salt
    byrr_base = new byte[16];
    // The salt is drawn after seeding with the modulus array's identity hash as the unique value;
    // a failure throws dsd_hob_error and the file is closed.
    c_crypto.get_random_bytes(byrr_base, 0, 16);

    // make big nums
    ds_bnm = new l2w();
    // A nonzero return from L1Z, here or for the exponent, aborts with dsd_hob_error before
    // anything past the header prefix is written.
    im_ret = lnum32.L1Z(ds_bnm, byrr_rsa_modulus, 0, byrr_rsa_modulus.length);

    if (im_ret != 0)
      throw new dsd_hob_error("failed to deserialize L2W - errno " + im_ret);

    ds_bnexp = new l2w();
    im_ret = lnum32.L1Z(ds_bnexp,
     byrr_rsa_exponent, 0, byrr_rsa_exponent.length);

    if (im_ret != 0)
      throw new dsd_hob_error("failed to deserialize L2W - errno " + im_ret);

    // pw flags
    im_flag = 0;
    byrr_password = null;
    byrr_passphrase = null;

    if (str_password != null)
    {
      byrr_password = new byte[str_password.length() * 2];
      c_datawriter.write_utf16_string(byrr_password, 0, str_password);

      // Flag bit 1 marks a password and bit 2 a passphrase, so both give 3.
      im_flag |= 1;
    }

    if (str_passphrase != null)
    {
      byrr_passphrase = new byte[str_passphrase.length() * 2];
      c_datawriter.write_utf16_string(byrr_passphrase, 0, str_passphrase);

      im_flag |= 2;
    }

    // make password key
    byrr_hashvalue = new byte[20];

    byrr_rc4key = make_password_key(
     byrr_base, str_password, str_passphrase, byrr_hashvalue);

    // encrypt salt and hash value with RSA
    imrr_cry_l = new int[1];
    // Holds 288, the capacity of byrr_cry, when passed to R6E; whatever it holds after the call is
    // used as the encrypted length, both in the body length and in the file.
    imrr_cry_l[0] = 288;
    byrr_cry = new byte[imrr_cry_l[0]];

    // byrr_password is reused for a 36-byte block: salt in bytes 0 to 15, hash value in bytes 16
    // to 35.
    byrr_password = new byte[
     byrr_base.length + byrr_hashvalue.length];

    System.arraycopy(byrr_base, 0,
     byrr_password, 0, byrr_base.length);

    System.arraycopy(byrr_hashvalue, 0, byrr_password,
     byrr_base.length, byrr_hashvalue.length);

    ds_public = new r3();
    ds_public.b = ds_bnm;
    ds_public.c = ds_bnexp;

    im_ret = r6.R6E(byrr_password, 0,
     byrr_password.length, byrr_cry, 0, imrr_cry_l, ds_public,
     1);

    if (im_ret != 0)
    {
      throw new dsd_hob_error("RSA encrypt failed - errno " + im_ret);
    }

    // write body len
    im_ret =
     4 + // flags
     4 + 2 * str_name.length() +
     4 + byrr_rsa_modulus.length +
     4 + imrr_cry_l[0];

    // Body length covers flags, name, modulus and encrypted block with their 4-byte length fields,
    // but not the short and int after them; name "x", a 256-byte modulus and 256 encrypted bytes
    // give 4+4+2+4+256+4+256 = 530.
    ds_os.writeInt(im_ret);

    // write flags
    ds_os.writeInt(im_flag);

    // write name
    ds_os.writeInt(str_name.length());
    ds_os.writeChars(str_name);

    // write cry header
    ds_os.writeInt(byrr_rsa_modulus.length);
    ds_os.write(byrr_rsa_modulus);

    // write cry data
    ds_os.writeInt(imrr_cry_l[0]);
    ds_os.write(byrr_cry, 0, imrr_cry_l[0]);

    // write zero len entry
    ds_os.writeShort(0);

    // write trailing zero
    im_ret = 0;
    ds_os.writeInt(im_ret);

    // All header bytes go straight to ds_fos unencrypted; the wrapper writes to ds_fos as well, so
    // its output follows the header.
    ds_os.flush();

    // return rc4 wrapper
    ds_osm = new c_rc4_outputstream(ds_fos, byrr_rc4key);

    bo_ok = true;
    return ds_osm;
    }
    finally
    {
      if (!bo_ok)
      {
        try { ds_fos.close(); } catch (IOException e) { }
      }
    }
  }

  /**
   * Passes every written byte through r4.R4B with a 258-byte state set up once by R4A from the
   * key, then writes the result to the wrapped stream; flush and close are forwarded.
   */
  private static class c_rc4_outputstream
   extends OutputStream
  {
    private final OutputStream ds_osm;
    private final byte[] byr_state;
    private final byte[] byr_temp;

    c_rc4_outputstream(
     OutputStream ds_osm_init,
     byte[] byrr_state_init)
    {
      super();

      this.ds_osm = ds_osm_init;
      this.byr_state = new byte[258];
      this.byr_temp = new byte[1024];

      r4.R4A(
       this.byr_state, byrr_state_init, 0, byrr_state_init.length);
    }

    public void write(
     int im_arg)
      throws IOException
    {
      write(new byte[] { (byte)im_arg }, 0, 1);
    }

    public void write(
     byte[] byr_block,
     int im_init,
     int im_len)
      throws IOException
    {
      byte[] byrr_temp;
      int im_offs, im_len2, im_block_len;

      byrr_temp = this.byr_temp;
      im_block_len = byrr_temp.length;

      im_offs = im_init;
      im_len2 = im_len;

      // encrypt in chunks of the temp buffer size
      while (im_len2 > 0)
      {
        // Only the last chunk is shorter than 1024, so 2500 bytes go out as 1024, 1024 and 452.
        if (im_len2 < im_block_len)
          im_block_len = im_len2;

        r4.R4B(
         byr_block, im_offs,
         im_block_len, byrr_temp, 0, this.byr_state);

        ds_osm.write(byrr_temp, 0, im_block_len);

        im_offs += im_block_len;
        im_len2 -= im_block_len;
      }
    }

    public void flush()
      throws IOException
    {
      ds_osm.flush();
    }

    public void close()
      throws IOException
    {
      ds_osm.close();
    }
  }
}
