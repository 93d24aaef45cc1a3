// Stand-in for hob.ssl.hmac of the TLS library (outside code that can't be had here): HMAC on
// javax.crypto; algorithm 3 is SHA-256.
package hob.ssl;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class hmac
{
  /** imrp_outlen is the capacity going in and the length coming out. 0 on success. */
  public static int GenHMAC(byte[] byrp_key, int imp_keyoff, int imp_keylen, byte[] byrp_data, int imp_off, int imp_len,
                            int imp_alg, byte[] byrp_out, int imp_outoff, int[] imrp_outlen)
  {
    if (imp_alg != 3)
      return -1;
    try
    {
      Mac dsl_mac = Mac.getInstance("HmacSHA256");
      dsl_mac.init(new SecretKeySpec(byrp_key, imp_keyoff, imp_keylen, "HmacSHA256"));
      dsl_mac.update(byrp_data, imp_off, imp_len);
      if (imrp_outlen[0] < dsl_mac.getMacLength())
        return -2;
      imrp_outlen[0] = dsl_mac.getMacLength();
      dsl_mac.doFinal(byrp_out, imp_outoff);
      return 0;
    }
    catch (Exception dsl_ex)
    {
      return -1;
    }
  }
}
