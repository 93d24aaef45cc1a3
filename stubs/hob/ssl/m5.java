// Stand-in for hob.ssl.m5 of the TLS library (outside code that can't be had here): MD5
// (RFC 1321) with its whole state in the caller's int[24].
package hob.ssl;

public class m5
{
  private static final mdbase.i_block DS_BLOCK = m5::block;

  private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

  public static void M5I(int[] imrp_state)
  {
    mdbase.init(imrp_state, new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 });
  }

  public static void M5U(int[] imrp_state, byte[] byrp_data, int imp_off, int imp_len)
  {
    mdbase.update(imrp_state, 4, true, DS_BLOCK, byrp_data, imp_off, imp_len);
  }

  public static void M5F(int[] imrp_state, byte[] byrp_out, int imp_off)
  {
    mdbase.finish(imrp_state, 4, true, DS_BLOCK, byrp_out, imp_off);
  }

  private static void block(int[] st, int imp_w)
  {
    int a = st[0], b = st[1], c = st[2], d = st[3];
    for (int i = 0; i < 64; i++)
    {
      int f, g, r = i >> 4;
      if (r == 0) { f = (b & c) | (~b & d); g = i; }
      else if (r == 1) { f = (d & b) | (~d & c); g = (5 * i + 1) & 15; }
      else if (r == 2) { f = b ^ c ^ d; g = (3 * i + 5) & 15; }
      else { f = c ^ (b | ~d); g = (7 * i) & 15; }
      int k = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
      int t = d; d = c; c = b;
      b = b + Integer.rotateLeft(a + f + k + st[imp_w + g], S[(r << 2) | (i & 3)]);
      a = t;
    }
    st[0] += a; st[1] += b; st[2] += c; st[3] += d;
  }
}
