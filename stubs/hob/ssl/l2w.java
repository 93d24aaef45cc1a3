// Stand-in for hob.ssl.l2w of the TLS library (outside code that can't be had here): a big
// number holder.
package hob.ssl;

import java.math.BigInteger;

public class l2w
{
  BigInteger ds_value = BigInteger.ZERO;
}
