// Part of the stand-in for the digests of the TLS library hob.ssl (outside code that can't be
// had here): the block buffering that s1, m5, s2 and hob.comm.m4 share. The whole state lives in
// the caller's int[]: the hash words, the byte count (two ints), then the 64-byte block as 16
// words in the digest's byte order.
package hob.ssl;

public final class mdbase
{
  public interface i_block
  {
    void block(int[] imrp_state, int imp_words);
  }

  private mdbase() {}

  public static void init(int[] imrp_state, int[] imrp_iv)
  {
    java.util.Arrays.fill(imrp_state, 0);
    System.arraycopy(imrp_iv, 0, imrp_state, 0, imrp_iv.length);
  }

  public static void update(int[] imrp_state, int imp_hash, boolean bop_le, i_block dsp_block,
                            byte[] byrp_data, int imp_off, int imp_len)
  {
    long ill_count = (imrp_state[imp_hash] & 0xffffffffL) | ((long) imrp_state[imp_hash + 1] << 32);
    int iml_words = imp_hash + 2;
    for (int iml_i = 0; iml_i < imp_len; iml_i++)
    {
      int iml_pos = (int) ill_count & 63;
      int iml_shift = bop_le ? (iml_pos & 3) << 3 : 24 - ((iml_pos & 3) << 3);
      int iml_idx = iml_words + (iml_pos >> 2);
      imrp_state[iml_idx] = (imrp_state[iml_idx] & ~(0xff << iml_shift))
        | ((byrp_data[imp_off + iml_i] & 0xff) << iml_shift);
      if ((++ill_count & 63) == 0)
        dsp_block.block(imrp_state, iml_words);
    }
    imrp_state[imp_hash] = (int) ill_count;
    imrp_state[imp_hash + 1] = (int) (ill_count >>> 32);
  }

  public static void finish(int[] imrp_state, int imp_hash, boolean bop_le, i_block dsp_block,
                            byte[] byrp_out, int imp_off)
  {
    long ill_bits = ((imrp_state[imp_hash] & 0xffffffffL) | ((long) imrp_state[imp_hash + 1] << 32)) << 3;
    int iml_pos = (int) (ill_bits >>> 3) & 63;
    byte[] byrl_pad = new byte[(iml_pos < 56 ? 64 : 128) - iml_pos];
    byrl_pad[0] = (byte) 0x80;
    for (int iml_i = 0; iml_i < 8; iml_i++)
      byrl_pad[byrl_pad.length - 8 + (bop_le ? iml_i : 7 - iml_i)] = (byte) (ill_bits >>> (iml_i << 3));
    update(imrp_state, imp_hash, bop_le, dsp_block, byrl_pad, 0, byrl_pad.length);
    for (int iml_i = 0; iml_i < imp_hash * 4; iml_i++)
    {
      int iml_shift = bop_le ? (iml_i & 3) << 3 : 24 - ((iml_i & 3) << 3);
      byrp_out[imp_off + iml_i] = (byte) (imrp_state[iml_i >> 2] >>> iml_shift);
    }
  }
}
