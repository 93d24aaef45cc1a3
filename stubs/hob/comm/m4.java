// Stand-in for hob.comm.m4 (outside code that can't be had here): MD4 (RFC 1320) with its whole
// state in the caller's int[24].
package hob.comm;

import hob.ssl.mdbase;

public class m4
{
  private static final mdbase.i_block DS_BLOCK = m4::block;

  private static final int[] S = { 3, 7, 11, 19, 3, 5, 9, 13, 3, 9, 11, 15 };
  private static final int[] X2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
  private static final int[] X3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };

  public static void M4I(int[] imrp_state)
  {
    mdbase.init(imrp_state, new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 });
  }

  public static void M4U(int[] imrp_state, byte[] byrp_data, int imp_off, int imp_len)
  {
    mdbase.update(imrp_state, 4, true, DS_BLOCK, byrp_data, imp_off, imp_len);
  }

  public static void M4F(int[] imrp_state, byte[] byrp_out, int imp_off)
  {
    mdbase.finish(imrp_state, 4, true, DS_BLOCK, byrp_out, imp_off);
  }

  private static void block(int[] st, int imp_w)
  {
    int a = st[0], b = st[1], c = st[2], d = st[3];
    for (int i = 0; i < 48; i++)
    {
      int r = i >> 4, f, x, k;
      if (r == 0) { f = (b & c) | (~b & d); x = i; k = 0; }
      else if (r == 1) { f = (b & c) | (b & d) | (c & d); x = X2[i & 15]; k = 0x5a827999; }
      else { f = b ^ c ^ d; x = X3[i & 15]; k = 0x6ed9eba1; }
      int t = Integer.rotateLeft(a + f + st[imp_w + x] + k, S[(r << 2) | (i & 3)]);
      a = d; d = c; c = b; b = t;
    }
    st[0] += a; st[1] += b; st[2] += c; st[3] += d;
  }
}
