/*
 * Builds a packet in which a random MAC key and cipher key are RSA-encrypted under a receiver's
 * public key, the payload is encrypted under the cipher key with RC4 or AES-CBC, and a MAC
 * computed by hmac.GenHMAC is appended. The three m_create_* factories produce the Object[]
 * descriptors that m_create_secure_packet reads. Each descriptor holds an Integer type tag at
 * index 0 followed by its key material, so the factories run first and their results are passed
 * in. No state is kept between calls.
 */
package hob.cuc.sec;

import hob.cuc.c_databuffer;
import hob.cuc.c_datahelper;
import hob.cuc.c_datawriter;
import hob.cuc.dsd_hob_error;
import hob.ssl.aes;
import hob.ssl.hmac;
import hob.ssl.l2w;
import hob.ssl.lnum32;
import hob.ssl.r3;
import hob.ssl.r4;
import hob.ssl.r6;

public class c_hobsecpacket
{
  /**
   * Type tags are stored as Integer at index 0 of the descriptor arrays and are also written into
   * the packet header, so changing a value changes the bytes sent.
   */
  public static final int KEY_EXCHANGE_RSA = 0;

  public static final int MAC_HMAC_SHA_256 = 0;

  /**
   * An RC4 descriptor has no factory here; it is read as {CIPHER_RC4, key buffer} with no IV
   * entry.
   */
  public static final int CIPHER_RC4 = 0;
  public static final int CIPHER_AES_CBC = 1;

  /**
   * Fills a new array of p_length bytes from c_crypto's random source and wraps all of it; a
   * length of 0 gives an empty buffer.
   */
  private static c_databuffer m_create_random(int p_length)
  {
    byte[] l_data = new byte[p_length];
    c_crypto.get_random_bytes(l_data, 0, l_data.length);
    return new c_databuffer(l_data, 0, l_data.length);
  }

  /**
   * Returns {CIPHER_AES_CBC, random key, random 16-byte IV}; the key length is later divided by 4
   * for the AES calls, so 16 or 32 bytes become 4 or 8.
   */
  public static Object[] m_create_aes_cbc_cipher_data(int p_key_length)
  {
    return new Object[]
           { new Integer(CIPHER_AES_CBC), m_create_random(p_key_length),
            m_create_random(16)};
  }

  /**
   * Returns {MAC_HMAC_SHA_256, random key}; the same key is RSA-encrypted into the packet and used
   * to compute its trailing MAC.
   */
  public static Object[] m_create_hmac_sha_256_data(int p_key_length)
  {
    byte[] l_data = new byte[p_key_length];
    c_crypto.get_random_bytes(l_data, 0, l_data.length);
    return new Object[]
           { new Integer(MAC_HMAC_SHA_256),
            new c_databuffer(l_data, 0, l_data.length), };
  }

  /**
   * Converts both byte buffers with lnum32.L1Z, throwing dsd_hob_error on any nonzero errno, and
   * stores the modulus in field b and the exponent in field c of an r3, returned as
   * {KEY_EXCHANGE_RSA, r3}.
   */
  public static Object[] m_create_rsa_public(c_databuffer p_modulus,
      c_databuffer p_exponent)
  {
    l2w l_rsa_l2w_modulus = new l2w();
    int l_errno = lnum32.L1Z(l_rsa_l2w_modulus, p_modulus.get_data(), p_modulus.get_start(),
                             p_modulus.get_length());

    if (l_errno != 0)
      throw new dsd_hob_error("failed to deserialize L2W - errno "
                              + l_errno);

    l2w l_rsa_l2w_exp = new l2w();
    l_errno = lnum32.L1Z(l_rsa_l2w_exp, p_exponent.get_data(), p_exponent.get_start(),
                         p_exponent.get_length());

    if (l_errno != 0)
      throw new dsd_hob_error("failed to deserialize L2W - errno "
                              + l_errno);

    r3 l_rsa_public_key_mem = new r3();
    l_rsa_public_key_mem.b = l_rsa_l2w_modulus;
    l_rsa_public_key_mem.c = l_rsa_l2w_exp;

    return new Object[]
           { new Integer(KEY_EXCHANGE_RSA), l_rsa_public_key_mem };
  }

  /**
   * Nested switches check all three type tags before the writer is created, so an unsupported tag
   * throws IllegalArgumentException before any buffer is allocated. p_key_data[1] must be the r3
   * built by m_create_rsa_public. The writer's start is set to p_offset, and the returned buffer
   * and the MAC both begin there, so the reserved prefix is left for the caller.
   */
  public static c_databuffer m_create_secure_packet(int p_offset,
      c_databuffer p_data, Object[] p_mac_data, Object[] p_key_data,
      Object[] p_cipher_data, c_databuffer p_raw_data)
  {
    /* Packet layout (after p_offset reserved bytes):
       key exchange type, p_data,
       MAC type, MAC key length,
       cipher type, cipher key length, [AES IV],
       RSA encrypted MAC key and cipher key,
       raw data length, encrypted raw data,
       HMAC over all of the above
    */

    int l_key_exchange_type = ((Integer) p_key_data[0]).intValue();
    switch (l_key_exchange_type)
    {
      case KEY_EXCHANGE_RSA:
      {
        int l_mac_type = ((Integer) p_mac_data[0]).intValue();
        switch (l_mac_type)
        {
          case MAC_HMAC_SHA_256:
          {
            // Five bytes are reserved for the MAC key length field, and 32 for the MAC that
            // GenHMAC writes at the end.
            int l_mac_key_header_size = 5;
            c_databuffer l_mac_key = (c_databuffer) p_mac_data[1];
            int l_mac_size = 32;

            int l_cipher_type = ((Integer) p_cipher_data[0]).intValue();
            int l_cipher_header_size;
            c_databuffer l_cipher_key;
            c_databuffer l_cipher_iv;
            int l_encrypted_data_size;
            switch (l_cipher_type)
            {
              case CIPHER_RC4:
                l_cipher_header_size = 5;
                l_cipher_key = (c_databuffer) p_cipher_data[1];
                l_cipher_iv = c_databuffer.DSS_EMPTY;
                // RC4 works byte for byte, so the ciphertext is exactly as long as the raw data
                // and no IV is sent.
                l_encrypted_data_size = p_raw_data.get_length();
                break;

              // Key comes from index 1 and IV from index 2. Worked rounding: 20 raw bytes give (20
              // + 15) >>> 4 << 4 = 32, 32 give 32 and 0 give 0. The added bytes are zeros, and the
              // true length written later separates them from the data.
              case CIPHER_AES_CBC:
                l_cipher_key = (c_databuffer) p_cipher_data[1];
                l_cipher_iv = (c_databuffer) p_cipher_data[2];
                l_cipher_header_size = 5 + l_cipher_iv.get_length();
                // round up to the AES block size
                l_encrypted_data_size = p_raw_data.get_length() + 15 >>> 4 << 4;
                break;

              default:
                throw new IllegalArgumentException("unsupported cipher " + l_cipher_type);
            }

            // MAC key and cipher key are sent RSA encrypted
            c_datawriter l_keys = new c_datawriter(l_mac_key.get_length()
                                                   + l_cipher_key.get_length());
            // MAC key first, then cipher key, so both go through one RSA pass; the two key lengths
            // written in the header are what divide them.
            l_keys.write(l_mac_key.get_data(), l_mac_key.get_start(),
                         l_mac_key.get_end());
            l_keys.write(l_cipher_key.get_data(), l_cipher_key.get_start(),
                         l_cipher_key.get_end());
            l_keys.mark_end();

            r3 l_rsa_public_key_mem = (r3) p_key_data[1];
            // Each RSA block takes at most R6C(key) - 11 plain bytes, and R6C(key) output bytes
            // are allowed per block. Example: if R6C returns 128 and the keys total 48 bytes (32 +
            // 16), one block fills a 128-byte buffer; 300 bytes would need ceil(300 / 117) = 3
            // blocks and 384 bytes.
            int l_rsa_plain_block_size = r6.R6C(l_rsa_public_key_mem) - 11;
            byte[] l_encrypted_buffer = new byte[(l_keys.get_length() + l_rsa_plain_block_size - 1)
                                                 / l_rsa_plain_block_size
                                                 * (l_rsa_plain_block_size + 11)];
            int l_ks_start = l_keys.get_start();
            int l_ks_end = l_keys.get_end();
            int l_encrypted_offset = 0;
            while (l_ks_start < l_ks_end)
            {
              int l_rsa_plain_block = l_ks_end - l_ks_start;
              if (l_rsa_plain_block > l_rsa_plain_block_size)
                l_rsa_plain_block = l_rsa_plain_block_size;

              // This is an in/out value: it passes the space left and receives the bytes actually
              // produced. Those bytes advance l_encrypted_offset, and only that many are copied
              // into the packet, not the whole buffer.
              int[] l_rsa_encrypted_block_size = new int[]
                                                 { l_encrypted_buffer.length - l_encrypted_offset };
              int l_errno = r6.R6E(l_keys.get_data(), l_ks_start, l_rsa_plain_block,
                                   l_encrypted_buffer, l_encrypted_offset,
                                   l_rsa_encrypted_block_size, l_rsa_public_key_mem,
                                   1);
              if (l_errno != 0)
                throw new dsd_hob_error("RSA encrypt failed - errno "
                                        + l_errno);
              l_ks_start += l_rsa_plain_block;
              l_encrypted_offset += l_rsa_encrypted_block_size[0];
            }

            // Capacity is the reserved prefix, each encoded number budgeted at 5 bytes, the caller
            // data, the RSA output, the padded ciphertext and the 32-byte MAC.
            c_datawriter l_packet = new c_datawriter(p_offset + 10 + p_data.get_length()
                                                     + 5 + l_mac_key_header_size
                                                     + 5 + l_cipher_header_size
                                                     + 5 + l_encrypted_offset
                                                     + 5 + l_encrypted_data_size
                                                     + l_mac_size);
            l_packet.set_start_and_seek(p_offset);
            l_packet.write_hasn1_uint32_be(l_key_exchange_type);
            l_packet.write(p_data.get_data(), p_data.get_start(),
                           p_data.get_length());
            l_packet.write_hasn1_uint32_be(l_mac_type);
            switch (l_mac_type)
            {
              case MAC_HMAC_SHA_256:
                l_packet.write_hasn1_uint32_be(l_mac_key.get_length());
                l_packet.write_hasn1_uint32_be(l_cipher_type);
                switch (l_cipher_type)
                {
                  case CIPHER_RC4:
                    l_packet.write_hasn1_uint32_be(l_cipher_key.get_length());
                    break;

                  case CIPHER_AES_CBC:
                    l_packet.write_hasn1_uint32_be(l_cipher_key.get_length());
                    l_packet.write(l_cipher_iv.get_data(), l_cipher_iv.get_start(),
                                   l_cipher_iv.get_length());
                    break;

                  default:
                    throw new IllegalArgumentException("unsupported cipher " + l_cipher_type);
                }

                // The RSA output length as produced, followed by exactly that many bytes.
                l_packet.write_hasn1_uint32_be(l_encrypted_offset);
                l_packet.write(l_encrypted_buffer, 0, l_encrypted_offset);

                // The unpadded raw length is written, not l_encrypted_data_size, so under AES it
                // is smaller than the ciphertext that follows whenever padding was added.
                l_packet.write_hasn1_uint32_be(p_raw_data.get_length());
                switch (l_cipher_type)
                {
                  case CIPHER_RC4:
                  {
                    // RC4 writes its output directly into the packet array at the current
                    // position, so the writer is advanced with skip instead of write.
                    byte[] l_rc4_state = new byte[258];
                    r4.R4A(l_rc4_state, l_cipher_key.get_data(), l_cipher_key.get_start(),
                           l_cipher_key.get_length());
                    r4.R4B(p_raw_data.get_data(), p_raw_data.get_start(),
                           p_raw_data.get_length(), l_packet.get_data(),
                           l_packet.get_pos(), l_rc4_state);
                    l_packet.skip(p_raw_data.get_length());
                    break;
                  }

                  case CIPHER_AES_CBC:
                  {
                    // A 16-byte key gives 4, a schedule of (4 + 6) * 4 + 4 = 44 ints and 10 as
                    // AEC's round argument; a 32-byte key gives 8, 60 ints and 14.
                    int l_aes_key_size = l_cipher_key.get_length() / 4;
                    int[] l_aes_schedules = new int[(l_aes_key_size + 6) * 4 + 4];
                    int l_errno = aes.AEA(l_cipher_key.get_data(),
                                          l_cipher_key.get_start(), l_aes_key_size,
                                          l_aes_schedules);
                    if (l_errno != 0)
                      throw new dsd_hob_error("GenAESEncryptKeys failed " + l_errno);

                    // The raw data is zero-padded into a new array with System.arraycopy and
                    // enciphered there in place, l_encrypted_data_size / 16 blocks. The last
                    // argument 0 selects enciphering, where the reply decoder passes 1 to
                    // decipher. p_raw_data itself is left as it was.
                    byte[] l_iv = c_datahelper.subarray(l_cipher_iv.get_data(),
                                                        l_cipher_iv.get_start(),
                                                        l_cipher_iv.get_length());
                    // zero padded copy of the raw data
                    byte[] l_buffer = new byte[l_encrypted_data_size];
                    System.arraycopy(p_raw_data.get_data(), p_raw_data.get_start(),
                                     l_buffer, 0, p_raw_data.get_length());
                    aes.AEC(l_buffer, 0, l_buffer, 0, l_aes_schedules,
                            l_encrypted_data_size >>> 4, l_iv, 0,
                            l_aes_key_size + 6, 0);
                    l_packet.write(l_buffer, 0, l_encrypted_data_size);
                    break;
                  }

                  default:
                    throw new IllegalArgumentException("unsupported cipher " + l_cipher_type);
                }

                // Ending the data here makes get_length() run from the packet start to the end of
                // the ciphertext. The MAC is then written just past that end at get_pos(), and the
                // end is moved again to include it.
                l_packet.mark_end();

                switch (l_mac_type)
                {
                  case MAC_HMAC_SHA_256:
                  {
                    int[] l_mac_length = new int[]
                                         { l_mac_size };
                    // l_mac_length passes the 32 reserved bytes and returns the real MAC length,
                    // which is what skip advances by.
                    int l_errno = hmac.GenHMAC(l_mac_key.get_data(),
                                               l_mac_key.get_start(), l_mac_key.get_length(),
                                               l_packet.get_data(), l_packet.get_start(),
                                               l_packet.get_length(), 3, l_packet.get_data(),
                                               l_packet.get_pos(), l_mac_length);
                    if (l_errno != 0)
                      throw new dsd_hob_error("GenHMAC failed " + l_errno);
                    l_packet.skip(l_mac_length[0]);
                    l_packet.mark_end();
                    return new c_databuffer(l_packet.get_data(),
                                            l_packet.get_start(), l_packet.get_end());
                  }

                  default:
                    throw new IllegalArgumentException("unsupported mac type " + l_mac_type);
                }

              default:
                throw new IllegalArgumentException("unsupported mac type " + l_mac_type);
            }
          }

          default:
            throw new IllegalArgumentException("unsupported mac type " + l_mac_type);
        }
      }

      default:
        throw new IllegalArgumentException("unsupported key exchange type " + l_key_exchange_type);
    }
  }
}
