// Stand-in for hob.ssl.aes of the TLS library (outside code that can't be had here): AES-CBC on
// javax.crypto. The "schedule" holds the key itself, big-endian in its first nk words; the
// round count (nk + 6) tells the key length back.
package hob.ssl;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class aes
{
  public static int AE0()
  {
    return 0;
  }

  /** Encrypt schedule from a key of imp_nk 32-bit words. */
  public static int AEA(byte[] byrp_key, int imp_off, int imp_nk, int[] imrp_schedule)
  {
    if (imp_nk != 4 && imp_nk != 6 && imp_nk != 8)
      return -1;
    for (int i = 0; i < imp_nk; i++)
      imrp_schedule[i] = ((byrp_key[imp_off + 4 * i] & 0xff) << 24) | ((byrp_key[imp_off + 4 * i + 1] & 0xff) << 16)
        | ((byrp_key[imp_off + 4 * i + 2] & 0xff) << 8) | (byrp_key[imp_off + 4 * i + 3] & 0xff);
    return 0;
  }

  /** Decrypt schedule. */
  public static int AEB(byte[] byrp_key, int imp_off, int imp_nk, int[] imrp_schedule)
  {
    return AEA(byrp_key, imp_off, imp_nk, imrp_schedule);
  }

  /** CBC over imp_blocks blocks; mode 0 encrypts, 1 decrypts. The IV array is left at the last cipher block. */
  public static int AEC(byte[] byrp_in, int imp_inoff, byte[] byrp_out, int imp_outoff, int[] imrp_schedule,
                        int imp_blocks, byte[] byrp_iv, int imp_ivoff, int imp_rounds, int imp_mode)
  {
    byte[] byrl_key = new byte[4 * (imp_rounds - 6)];
    for (int i = 0; i < byrl_key.length; i++)
      byrl_key[i] = (byte) (imrp_schedule[i >> 2] >>> (24 - 8 * (i & 3)));
    int iml_len = imp_blocks * 16;
    try
    {
      Cipher dsl_aes = Cipher.getInstance("AES/CBC/NoPadding");
      dsl_aes.init(imp_mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(byrl_key, "AES"),
        new IvParameterSpec(byrp_iv, imp_ivoff, 16));
      byte[] byrl_in = java.util.Arrays.copyOfRange(byrp_in, imp_inoff, imp_inoff + iml_len);
      byte[] byrl_out = dsl_aes.doFinal(byrl_in);
      System.arraycopy(byrl_out, 0, byrp_out, imp_outoff, iml_len);
      if (iml_len > 0)
        System.arraycopy(imp_mode == 0 ? byrl_out : byrl_in, iml_len - 16, byrp_iv, imp_ivoff, 16);
      return 0;
    }
    catch (Exception dsl_ex)
    {
      return -1;
    }
  }
}
