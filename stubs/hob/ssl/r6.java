// Stand-in for hob.ssl.r6 of the TLS library (outside code that can't be had here): RSA
// public-key encryption with PKCS #1 v1.5 type-2 padding, on javax.crypto.
package hob.ssl;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

public class r6
{
  /** The modulus length in bytes. */
  public static int R6C(r3 dsp_key)
  {
    return (dsp_key.b.ds_value.bitLength() + 7) / 8;
  }

  /** Encrypts one block; imrp_outlen is the capacity going in and the length coming out. 0 on success. */
  public static int R6E(byte[] byrp_in, int imp_off, int imp_len, byte[] byrp_out, int imp_outoff,
                        int[] imrp_outlen, r3 dsp_key, int imp_mode)
  {
    int iml_size = R6C(dsp_key);
    if (imrp_outlen[0] < iml_size)
      return -2;
    if (imp_len > iml_size - 11)
      return -3;
    try
    {
      PublicKey dsl_key = KeyFactory.getInstance("RSA").generatePublic(
        new RSAPublicKeySpec(dsp_key.b.ds_value, dsp_key.c.ds_value));
      Cipher dsl_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      dsl_rsa.init(Cipher.ENCRYPT_MODE, dsl_key);
      imrp_outlen[0] = dsl_rsa.doFinal(byrp_in, imp_off, imp_len, byrp_out, imp_outoff);
      return 0;
    }
    catch (Exception dsl_ex)
    {
      return -1;
    }
  }
}
