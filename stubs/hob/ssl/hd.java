// Stand-in for hob.ssl.hd of the TLS library (outside code that can't be had here): single DES
// on javax.crypto. The "key schedule" holds the 8 key bytes in its first two words; parity bits
// are not checked.
package hob.ssl;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class hd
{
  public static int HDB(byte[] byrp_key, int imp_off, int[] imrp_ks, int imp_ksoff)
  {
    for (int i = 0; i < 2; i++)
      imrp_ks[imp_ksoff + i] = ((byrp_key[imp_off + 4 * i] & 0xff) << 24) | ((byrp_key[imp_off + 4 * i + 1] & 0xff) << 16)
        | ((byrp_key[imp_off + 4 * i + 2] & 0xff) << 8) | (byrp_key[imp_off + 4 * i + 3] & 0xff);
    return 0;
  }

  /** One block, loaded as two little-endian words; mode 0 encrypts. */
  public static void HDA(int[] imrp_block, int[] imrp_ks, int imp_mode)
  {
    byte[] byrl_key = new byte[8];
    byte[] byrl_block = new byte[8];
    for (int i = 0; i < 8; i++)
    {
      byrl_key[i] = (byte) (imrp_ks[i >> 2] >>> (24 - 8 * (i & 3)));
      byrl_block[i] = (byte) (imrp_block[i >> 2] >>> (8 * (i & 3)));
    }
    try
    {
      Cipher dsl_des = Cipher.getInstance("DES/ECB/NoPadding");
      dsl_des.init(imp_mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(byrl_key, "DES"));
      byrl_block = dsl_des.doFinal(byrl_block);
    }
    catch (Exception dsl_ex)
    {
      throw new IllegalStateException(dsl_ex);
    }
    for (int i = 0; i < 2; i++)
      imrp_block[i] = (byrl_block[4 * i] & 0xff) | ((byrl_block[4 * i + 1] & 0xff) << 8)
        | ((byrl_block[4 * i + 2] & 0xff) << 16) | ((byrl_block[4 * i + 3] & 0xff) << 24);
  }
}
