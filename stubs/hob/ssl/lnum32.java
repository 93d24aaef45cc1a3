// Stand-in for hob.ssl.lnum32 of the TLS library (outside code that can't be had here): loads
// big numbers.
package hob.ssl;

import java.math.BigInteger;

public class lnum32
{
  /** Loads an unsigned big-endian number; 0 on success. */
  public static int L1Z(l2w dsp_num, byte[] byrp_data, int imp_off, int imp_len)
  {
    if (dsp_num == null || byrp_data == null || imp_off < 0 || imp_len < 0 || imp_off + imp_len > byrp_data.length)
      return -1;
    byte[] byrl = new byte[imp_len];
    System.arraycopy(byrp_data, imp_off, byrl, 0, imp_len);
    dsp_num.ds_value = new BigInteger(1, byrl);
    return 0;
  }
}
