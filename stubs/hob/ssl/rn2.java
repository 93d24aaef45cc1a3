// Stand-in for hob.ssl.rn2 of the TLS library (outside code that can't be had here): the random
// generator, on the JDK's DRBG SecureRandom.
package hob.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class rn2
{
  private static SecureRandom dss_drbg;

  /** Returns 1 on success, -1 when no DRBG exists. */
  public static synchronized int SecDrbgInit()
  {
    if (dss_drbg != null)
      return 1;
    try
    {
      dss_drbg = SecureRandom.getInstance("DRBG");
    }
    catch (NoSuchAlgorithmException dsl_ex)
    {
      return -1;
    }
    return 1;
  }

  public static synchronized void CTR_DRBG_AddSeed256(byte[] byrp_seed)
  {
    SecDrbgInit();
    dss_drbg.setSeed(byrp_seed);
  }

  /** Returns 0 on success. */
  public static synchronized int SecDrbgRandBytes(byte[] byrp_out, int imp_off, int imp_len)
  {
    if (SecDrbgInit() <= 0)
      return -1;
    byte[] byrl_tmp = new byte[imp_len];
    dss_drbg.nextBytes(byrl_tmp);
    System.arraycopy(byrl_tmp, 0, byrp_out, imp_off, imp_len);
    return 0;
  }
}
