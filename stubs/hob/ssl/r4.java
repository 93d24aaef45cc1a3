// Stand-in for hob.ssl.r4 of the TLS library (outside code that can't be had here): RC4, with
// the whole state (S-box, i, j) in the caller's byte[258].
package hob.ssl;

public class r4
{
  /** Key setup. */
  public static void R4A(byte[] byrp_state, byte[] byrp_key, int imp_off, int imp_len)
  {
    for (int i = 0; i < 256; i++)
      byrp_state[i] = (byte) i;
    int j = 0;
    for (int i = 0; i < 256; i++)
    {
      j = (j + (byrp_state[i] & 0xff) + (byrp_key[imp_off + i % imp_len] & 0xff)) & 0xff;
      byte b = byrp_state[i];
      byrp_state[i] = byrp_state[j];
      byrp_state[j] = b;
    }
    byrp_state[256] = 0;
    byrp_state[257] = 0;
  }

  /** Encrypts (or decrypts) imp_len bytes; in place is allowed. */
  public static void R4B(byte[] byrp_in, int imp_inoff, int imp_len, byte[] byrp_out, int imp_outoff, byte[] byrp_state)
  {
    int i = byrp_state[256] & 0xff, j = byrp_state[257] & 0xff;
    for (int k = 0; k < imp_len; k++)
    {
      i = (i + 1) & 0xff;
      j = (j + (byrp_state[i] & 0xff)) & 0xff;
      byte b = byrp_state[i];
      byrp_state[i] = byrp_state[j];
      byrp_state[j] = b;
      byrp_out[imp_outoff + k] = (byte) (byrp_in[imp_inoff + k] ^ byrp_state[(byrp_state[i] + byrp_state[j]) & 0xff]);
    }
    byrp_state[256] = (byte) i;
    byrp_state[257] = (byte) j;
  }
}
