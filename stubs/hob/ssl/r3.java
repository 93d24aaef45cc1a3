// Stand-in for hob.ssl.r3 of the TLS library (outside code that can't be had here): an RSA
// public key, modulus b and exponent c.
package hob.ssl;

public class r3
{
  public l2w b;
  public l2w c;
}
