// Stand-in for hob.ssl.s1 of the TLS library (outside code that can't be had here): SHA-1
// (FIPS 180-4) with its whole state in the caller's int[24].
package hob.ssl;

public class s1
{
  private static final mdbase.i_block DS_BLOCK = s1::block;

  public static void S1I(int[] imrp_state)
  {
    mdbase.init(imrp_state, new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0 });
  }

  public static void S1U(int[] imrp_state, byte[] byrp_data, int imp_off, int imp_len)
  {
    mdbase.update(imrp_state, 5, false, DS_BLOCK, byrp_data, imp_off, imp_len);
  }

  public static void S1F(int[] imrp_state, byte[] byrp_out, int imp_off)
  {
    mdbase.finish(imrp_state, 5, false, DS_BLOCK, byrp_out, imp_off);
  }

  private static void block(int[] st, int imp_w)
  {
    int[] w = new int[80];
    System.arraycopy(st, imp_w, w, 0, 16);
    for (int i = 16; i < 80; i++)
      w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    int a = st[0], b = st[1], c = st[2], d = st[3], e = st[4];
    for (int i = 0; i < 80; i++)
    {
      int f, k;
      if (i < 20) { f = (b & c) | (~b & d); k = 0x5a827999; }
      else if (i < 40) { f = b ^ c ^ d; k = 0x6ed9eba1; }
      else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8f1bbcdc; }
      else { f = b ^ c ^ d; k = 0xca62c1d6; }
      int t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
      e = d; d = c; c = Integer.rotateLeft(b, 30); b = a; a = t;
    }
    st[0] += a; st[1] += b; st[2] += c; st[3] += d; st[4] += e;
  }
}
