/*
 * Performs one encrypted request and reply. secure_request reads an RSA modulus and exponent,
 * offered cipher suites and a random from the options, picks one suite, and generates a fresh key
 * (plus IV for AES). It sends that material RSA-encrypted and hex-encoded in the URL query. The
 * key and IV used on the reply are derived from the sent values and the option random by
 * make_key_128to256. request_data fetches the reply, which secure_request checks, decrypts,
 * verifies by hash and length, and decompresses into the returned stream.
 */
package hob.cuc.sec;

import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;
import hob.cuc.c_iotools;
import hob.cuc.c_options;
import hob.cuc.dsd_hob_error;
import hob.ssl.aes;
import hob.ssl.l2w;
import hob.ssl.lnum32;
import hob.ssl.r3;
import hob.ssl.r4;
import hob.ssl.r6;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Performs an encrypted request to a URL and returns the decrypted reply.
 */
public class c_hobsecrequest
{
  /**
   * Read only in three-byte windows at offsets 0 to 3 by make_key_128to256, giving each of its
   * four hashes a different prefix.
   */
  private static final byte[] BYRR_MAGIC =
    { 'H', 'O', 'B', 'B', 'O', 'H' };

  /**
   * Compression names this class can undo; only those also listed in the cm option are offered in
   * the request.
   */
  private static final String[] STRR_SUPPORTED_COMPRESSIONS =
      { "gzip", "zlib", "raw" };

  /**
   * Suite names accepted from the cs option; each has its own branch in secure_request that sets
   * the key size and, for AES, the IV.
   */
  private static final String[] STRR_SUPPORTED_CS =
      { "RC4-128", "AES-128", "RC4-256", "AES-256" };

  /**
   * Opens the URL without caches and returns the whole body. It rejects a non-200 HTTP status and
   * any content type other than exactly application/x-hob-secrequest, so a type carrying a charset
   * parameter also fails. Non-HTTP connections skip the status check but not the type check.
   */
  private static byte[] request_data(String p_url) throws IOException
  {
    URLConnection l_url_con;
    {
      URL l_url = new URL(p_url);
      l_url_con = l_url.openConnection();
      l_url_con.setUseCaches(false);
    }

    String l_content_type = l_url_con.getHeaderField("content-type");
    if (l_url_con instanceof HttpURLConnection)
    {
      int l_response_code = ((HttpURLConnection) l_url_con).getResponseCode();
      if (l_response_code != HttpURLConnection.HTTP_OK)
        throw new IOException("request failed (HTTP-"
                              + l_response_code + ")");
    }

    if (!"application/x-hob-secrequest".equals(l_content_type))
      throw new IOException("wrong content type '" + l_content_type
                            + "'");

    return c_iotools.read_complete_and_close(l_url_con.getInputStream());
  }

  /**
   * Four digests alternate hash algorithms 1 and 2, each over a different BYRR_MAGIC window plus
   * the key and random or their bitwise complements in varied order. All four are XORed into
   * p_dest: the first two aligned to its start, the last two using their final bytes aligned to
   * its end. The key is then XORed over the start and the complemented, swapped random over the
   * end. p_dest is XORed rather than overwritten, and each caller passes a newly allocated array.
   */
  private static void make_key_128to256(byte[] p_key, byte[] p_random,
      byte[] p_dest)
  {
    final int KEY_SIZE = p_key.length;
    final int RND_SIZE = p_random.length;
    final int NEW_SIZE = p_dest.length;

    byte[] l_not_key = new byte[KEY_SIZE];
    c_datahelper.not(p_key, 0, l_not_key, 0, KEY_SIZE);

    byte[] l_not_random = new byte[RND_SIZE];
    c_datahelper.not(p_random, 0, l_not_random, 0, RND_SIZE);

    i_hashalgorithm l_hash_1 = c_crypto.create_hash_algorithm(1);
    i_hashalgorithm l_hash_2 = c_crypto.create_hash_algorithm(2);

    l_hash_1.hash_init();
    l_hash_1.hash_update(BYRR_MAGIC, 0, 3);
    l_hash_1.hash_update(l_not_key, 0, KEY_SIZE);
    l_hash_1.hash_update(p_random, 0, RND_SIZE);
    byte[] l_digest_0 = l_hash_1.hash_final();
    int DIGEST_0_SIZE = l_digest_0.length;

    l_hash_2.hash_init();
    l_hash_2.hash_update(BYRR_MAGIC, 1, 3);
    l_hash_2.hash_update(p_random, 0, RND_SIZE);
    l_hash_2.hash_update(p_key, 0, KEY_SIZE);
    byte[] l_digest_1 = l_hash_2.hash_final();
    int DIGEST_1_SIZE = l_digest_1.length;

    l_hash_1.hash_init();
    l_hash_1.hash_update(BYRR_MAGIC, 2, 3);
    l_hash_1.hash_update(p_random, 0, RND_SIZE);
    l_hash_1.hash_update(p_key, 0, KEY_SIZE);
    byte[] l_digest_2 = l_hash_1.hash_final();
    int DIGEST_2_SIZE = l_digest_2.length;

    l_hash_2.hash_init();
    l_hash_2.hash_update(BYRR_MAGIC, 3, 3);
    l_hash_2.hash_update(p_key, 0, KEY_SIZE);
    l_hash_2.hash_update(l_not_random, 0, RND_SIZE);
    byte[] l_digest_3 = l_hash_2.hash_final();
    int DIGEST_3_SIZE = l_digest_3.length;

    // Worked case: with a 32-byte p_dest and 20-byte digests, digests 0 and 1 cover bytes 0 to 19
    // and digests 2 and 3 cover bytes 12 to 31. With a 16-byte p_dest, each digest gives 16 bytes,
    // the last two taking digest bytes 4 to 19.
    int l_copy_digest_0 = Math.min(NEW_SIZE, DIGEST_0_SIZE);
    int l_copy_digest_1 = Math.min(NEW_SIZE, DIGEST_1_SIZE);
    int l_copy_digest_2 = Math.min(NEW_SIZE, DIGEST_2_SIZE);
    int l_copy_digest_3 = Math.min(NEW_SIZE, DIGEST_3_SIZE);

    c_datahelper.xor(p_dest, 0, l_digest_0, 0, l_copy_digest_0, p_dest, 0);
    c_datahelper.xor(p_dest, 0, l_digest_1, 0, l_copy_digest_1, p_dest, 0);
    c_datahelper.xor(
        p_dest,
        NEW_SIZE - l_copy_digest_2,
        l_digest_2,
        DIGEST_2_SIZE - l_copy_digest_2,
        l_copy_digest_2,
        p_dest,
        NEW_SIZE - l_copy_digest_2);
    c_datahelper.xor(
        p_dest,
        NEW_SIZE - l_copy_digest_3,
        l_digest_3,
        DIGEST_3_SIZE - l_copy_digest_3,
        l_copy_digest_3,
        p_dest,
        NEW_SIZE - l_copy_digest_3);

    c_datahelper.xor(p_dest, 0, p_key, 0, Math.min(NEW_SIZE, KEY_SIZE), p_dest,
                     0);
    // Only as many random bytes as p_dest holds are used, taken from the random's end so that its
    // tail lines up with the end of p_dest.
    int l_copy_random = Math.min(NEW_SIZE, RND_SIZE);
    c_datahelper.swap(l_not_random, 0, RND_SIZE);
    c_datahelper.xor(p_dest,
                     NEW_SIZE - l_copy_random,
                     l_not_random,
                     RND_SIZE - l_copy_random,
                     l_copy_random,
                     p_dest,
                     NEW_SIZE - l_copy_random);
  }

  /**
   * Options mod, exp and rand are prefixed hex strings, and cs is a colon-separated suite list; a
   * missing one raises IllegalArgumentException. cm defaults to gzip:zlib:raw. Transport errors
   * and failed reply checks raise IOException. The returned stream spans only the verified,
   * decompressed payload.
   */
  public static InputStream secure_request(URL p_url, c_options p_options) throws IOException
  {
    c_crypto.seed_random_generator(
        "", c_hobsecrequest.class.hashCode());

    String l_option_mod = p_options.get("mod");
    if (l_option_mod == null)
      throw new IllegalArgumentException("no RSA modulus specified");
    byte[] l_option_mod_bytes = c_datahelper.read_prefixed_hexstring(l_option_mod);

    String l_option_exp = p_options.get("exp");
    if (l_option_exp == null)
      throw new IllegalArgumentException("no RSA exponent specified");
    byte[] l_option_exp_bytes = c_datahelper.read_prefixed_hexstring(l_option_exp);

    String l_option_cs = p_options.get("cs");
    if (l_option_cs == null)
      throw new IllegalArgumentException("no cipher suites specified");

    String l_option_rand = p_options.get("rand");
    if (l_option_rand == null)
      throw new IllegalArgumentException("no random specified");
    byte[] l_option_rand_bytes = c_datahelper.read_prefixed_hexstring(l_option_rand);

    String[] l_cs = c_datahelper.split_string(l_option_cs, ':');
    c_datahelper.trim(l_cs);
    // A zero count means no offered suite is supported; otherwise l_cs[0] is taken as the chosen
    // suite, which is sent and must come back unchanged in the reply.
    if (c_datahelper.intersection(l_cs, STRR_SUPPORTED_CS, l_cs, 1) == 0)
      throw new IllegalArgumentException("no cipher suite supported");
    String l_cs_s = l_cs[0];

    String l_cm_s = p_options.get("cm", "gzip:zlib:raw");
    String[] l_cm = c_datahelper.split_string(l_cm_s, ':');
    c_datahelper.trim(l_cm);

    String[] l_cm_a = new String[STRR_SUPPORTED_COMPRESSIONS.length];
    // l_cm_a_size names are sent. If none overlap, a count of 0 goes out, and the reply is still
    // accepted only if it names gzip, zlib or raw.
    int l_cm_a_size = c_datahelper.intersection(
        STRR_SUPPORTED_COMPRESSIONS, l_cm, l_cm_a);

    l2w l_rsa_l2w_modulus = new l2w();
    int l_errno = lnum32.L1Z(l_rsa_l2w_modulus, l_option_mod_bytes, 0,
                             l_option_mod_bytes.length);
    if (l_errno != 0)
      throw new IllegalArgumentException(
          "failed to deserialize L2W - errno " + l_errno);

    l2w l_rsa_l2w_exp = new l2w();
    l_errno = lnum32.L1Z(l_rsa_l2w_exp, l_option_exp_bytes, 0,
                         l_option_exp_bytes.length);
    if (l_errno != 0)
      throw new IllegalArgumentException(
          "failed to deserialize L2W - errno " + l_errno);

    // Request layout: ASCII tag, version 0x100 little-endian, compression count and names, suite
    // name, hash name, then a 20-byte hash slot followed by the random key, plus the IV for AES.
    c_datawriter l_packet = new c_datawriter(544);

    l_packet.set_start_and_seek(0);

    l_packet.write_ascii_string("hobsecreqQ");
    l_packet.write_uint16_le(0x100);
    l_packet.write_hasn1_uint32_be(l_cm_a_size);
    for (int l_idx_c = 0; l_idx_c < l_cm_a_size; l_idx_c++)
      l_packet.write_hasn1_prefix_utf8_string(l_cm_a[l_idx_c]);
    l_packet.write_hasn1_prefix_utf8_string(l_cs_s);
    l_packet.write_hasn1_prefix_utf8_string("SHA-1");

    // The slot is filled only after the key bytes are written; the slot and everything after it
    // are what get RSA-encrypted.
    final int l_sha1_blob_start = l_packet.get_pos();
    final int SHA1_SIZE = 20;
    l_packet.skip(SHA1_SIZE);
    final int l_sha1_blob_end = l_packet.get_pos();

    final byte[] l_cipher_key;
    final byte[] l_cipher_iv;
    // Set only in the AES branches: the schedule array length, the key length in 32-bit words (16
    // / 4 = 4 or 32 / 4 = 8), and AEC's round argument, which is the word count plus 6 (10 or 14).
    final int[] l_aes_keys = new int[3];
    if (l_cs_s.equals("RC4-128"))
    {
      byte[] l_key = new byte[16];
      c_crypto.get_random_bytes(l_key, 0, l_key.length);
      // The random key itself goes into the packet. The key used on the reply is the one
      // make_key_128to256 derives from it and the option random.
      l_packet.write(l_key);
      l_cipher_key = new byte[16];
      make_key_128to256(l_key, l_option_rand_bytes, l_cipher_key);
      l_cipher_iv = null;
    }
    else if (l_cs_s.equals("RC4-256"))
    {
      byte[] l_key = new byte[32];
      c_crypto.get_random_bytes(l_key, 0, l_key.length);
      l_packet.write(l_key);
      l_cipher_key = new byte[32];
      make_key_128to256(l_key, l_option_rand_bytes, l_cipher_key);
      l_cipher_iv = null;
    }
    else if (l_cs_s.equals("AES-128"))
    {
      l_errno = aes.AE0();
      if (l_errno != 0)
        throw new dsd_hob_error("AES init failed - errno " + l_errno);

      byte[] l_key = new byte[16];
      c_crypto.get_random_bytes(l_key, 0, l_key.length);
      byte[] l_iv = new byte[16];
      c_crypto.get_random_bytes(l_iv, 0, l_iv.length);
      l_packet.write(l_key);
      l_packet.write(l_iv);
      l_cipher_key = new byte[16];
      make_key_128to256(l_key, l_option_rand_bytes, l_cipher_key);
      l_cipher_iv = new byte[16];
      // Complementing the random in place gives the IV derivation a different input from the key
      // derivation; the array stays complemented afterwards but is not read again.
      c_datahelper.not(l_option_rand_bytes, 0, l_option_rand_bytes, 0,
                       l_option_rand_bytes.length);
      make_key_128to256(l_iv, l_option_rand_bytes, l_cipher_iv);

      l_aes_keys[0] = 176;
      l_aes_keys[1] = 4;
      l_aes_keys[2] = 10;
    }
    else if (l_cs_s.equals("AES-256"))
    {
      l_errno = aes.AE0();
      if (l_errno != 0)
        throw new dsd_hob_error("AES init failed - errno " + l_errno);

      byte[] l_key = new byte[32];
      c_crypto.get_random_bytes(l_key, 0, l_key.length);
      byte[] l_iv = new byte[16];
      c_crypto.get_random_bytes(l_iv, 0, l_iv.length);
      l_packet.write(l_key);
      l_packet.write(l_iv);
      l_cipher_key = new byte[32];
      make_key_128to256(l_key, l_option_rand_bytes, l_cipher_key);
      l_cipher_iv = new byte[16];
      c_datahelper.not(l_option_rand_bytes, 0, l_option_rand_bytes, 0,
                       l_option_rand_bytes.length);
      make_key_128to256(l_iv, l_option_rand_bytes, l_cipher_iv);

      l_aes_keys[0] = 240;
      l_aes_keys[1] = 8;
      l_aes_keys[2] = 14;
    }
    else
      throw new IllegalStateException("bad cipher state");

    l_packet.mark_end();

    // The hash covers the packet from its start to the slot and from the slot's end to the packet
    // end, skipping the slot itself. Its digest is then written into the slot.
    i_hashalgorithm l_sha1 = c_crypto.create_hash_algorithm(2);
    l_sha1.hash_init();
    int l_packet_start_pos_lh = l_packet.get_start();
    l_sha1.hash_update(l_packet.get_data(), l_packet_start_pos_lh,
      l_sha1_blob_start - l_packet_start_pos_lh);
    l_sha1.hash_update(l_packet.get_data(), l_sha1_blob_end, 
      l_packet.get_end() - l_sha1_blob_end);
    l_sha1.hash_final(l_packet.get_data(), l_sha1_blob_start);

    // Only the hash and key (and IV) are RSA-encrypted: 20 + 16 = 36 bytes for RC4-128, up to 20 +
    // 32 + 16 = 68 for AES-256. The buffer is eight times that, and l_encrypted_buffer_size
    // returns the bytes produced.
    int l_data_size_lh = l_packet.get_end() - l_sha1_blob_start;

    byte[] l_encrypted_buffer = new byte[l_data_size_lh * 8];

    r3 l_rsa_public_key_mem = new r3();
    l_rsa_public_key_mem.b = l_rsa_l2w_modulus;
    l_rsa_public_key_mem.c = l_rsa_l2w_exp;

    int[] l_encrypted_buffer_size = new int[]
                                    { l_encrypted_buffer.length };
    l_errno = r6.R6E(l_packet.get_data(), l_sha1_blob_start, l_data_size_lh,
                     l_encrypted_buffer, 0, l_encrypted_buffer_size,
                     l_rsa_public_key_mem, 1);
    if (l_errno != 0)
      throw new dsd_hob_error("RSA encrypt failed - errno " + l_errno);

    // Rewinding to the slot lets the length-prefixed ciphertext overwrite the plain hash and key
    // in the packet.
    l_packet.seek(l_sha1_blob_start);

    l_packet.write_hasn1_uint32_be(l_encrypted_buffer_size[0]);
    l_packet.write(l_encrypted_buffer, 0, l_encrypted_buffer_size[0]);

    l_packet.mark_end();

    c_iotools l_iotools = c_iotools.get_tools();

    String l_query = l_iotools.url_get_query(p_url);

    // The request becomes one more query parameter, joined with '?' when the URL has no query and
    // '&' otherwise, as hobdata=0x followed by the packet's hex bytes.
    String l_url_string = p_url.toString() + (l_query == null ? '?' : '&');

    String l_hobsecreqq_data = "hobdata=0x"
                               + c_datahelper.to_hex_string(l_packet.get_data(),
                                                            l_packet.get_start(), l_packet.get_length());

    // run query
    byte[] l_query_result = request_data(l_url_string + l_hobsecreqq_data);

    // Reply layout: ASCII tag, version, compression name, suite name, hash name, final size, data
    // size, then a length-prefixed encrypted block holding a 20-byte hash and the data, plus
    // padding under AES.
    c_datareader l_reader = new c_datareader(l_query_result, 0, l_query_result.length);
    String l_version_str = l_reader.read_singlebyte_string(10);
    if (!l_version_str.equals("hobsecreqR"))
      throw new IOException("invalid reply");
    int l_version = l_reader.read_uint16_le();
    if (l_version != 0x100)
      throw new IOException("unsupported version");

    String l_cm_r = l_reader.read_hasn1_prefix_utf8_string();
    String l_cs_r = l_reader.read_hasn1_prefix_utf8_string();
    if (!l_cs_r.equals(l_cs_s))
      throw new IOException("wrong cipher");

    String l_sc_r = l_reader.read_hasn1_prefix_utf8_string();
    if (!l_sc_r.equals("SHA-1"))
      throw new IOException("wrong hash algorithm");

    int l_out_size = l_reader.read_hasn1_uint32_be();
    int l_in_size = l_reader.read_hasn1_uint32_be();

    // This position is kept because the reply hash covers every byte before the payload length
    // field.
    int l_in_psize_pos = l_reader.get_position();
    int l_in_psize = l_reader.read_hasn1_uint32_be();
    int l_in_pstart = l_reader.get_position();
    int l_in_pend = l_in_pstart + l_in_psize;

    // Skips the reader past the payload; l_in_pstart and l_in_pend keep its bounds for in-place
    // decryption.
    l_reader.seek(l_in_pend);

    // Decryption happens in place in l_query_result, so the hash and data are read at the same
    // offsets afterwards.
    if (l_cs_r.equals("RC4-128") || l_cs_r.equals("RC4-256"))
    {
      byte[] l_rc4_state = new byte[258];
      r4.R4A(l_rc4_state, l_cipher_key, 0, l_cipher_key.length);
      r4.R4B(l_query_result, l_in_pstart, l_in_psize, l_query_result,
             l_in_pstart, l_rc4_state);
    }
    else if (l_cs_r.equals("AES-128") || l_cs_r.equals("AES-256"))
    {
      int[] l_aes_schedules = new int[l_aes_keys[0]];
      l_errno = aes.AEB(l_cipher_key, 0, l_aes_keys[1], l_aes_schedules);
      if (l_errno != 0)
        throw new dsd_hob_error("AES key gen failed - errno " + l_errno);
      aes.AEC(l_query_result, l_in_pstart, l_query_result, l_in_pstart,
              l_aes_schedules, (l_in_psize / 16), l_cipher_iv, 0,
              l_aes_keys[2], /* decipher */1);
      // The last decrypted byte is the pad count to drop. For example, a 64-byte block ending in 4
      // leaves 60 bytes: 20 hash bytes and 40 data bytes.
      l_in_psize -= l_query_result[l_in_pend - 1] & 0xff;
    }
    else
      throw new IllegalStateException("bad cipher state");

    // The check hash covers the header up to the payload length field plus l_in_size data bytes
    // after the 20 stored hash bytes. The stored hash is accepted only when compare returns -1,
    // and the payload length minus padding and hash must equal l_in_size.
    l_sha1.hash_init();
    l_sha1.hash_update(l_query_result, 0, l_in_psize_pos);
    int l_data_start = l_in_pstart + SHA1_SIZE;
    l_in_psize -= SHA1_SIZE;
    l_sha1.hash_update(l_query_result, l_data_start, l_in_size);

    byte[] l_new_hash = l_sha1.hash_final();

    int l_compare_hash = c_datahelper.compare(l_new_hash, 0, l_query_result, l_in_pstart,
                                       SHA1_SIZE);

    if (l_compare_hash != -1)
      throw new IOException("invalid hash");
    if (l_in_psize != l_in_size)
      throw new IOException("invalid data");

    byte[] l_ultimate_data;
    int l_ultimate_data_start;
    int l_ultimate_data_length;
    // raw returns a view on the reply array itself, while gzip and zlib inflate into a new array.
    // Inflater(true) reads deflate data without a zlib header or checksum.
    if (l_cm_r.equals("raw"))
    {
      l_ultimate_data = l_query_result;
      l_ultimate_data_start = l_data_start;
      l_ultimate_data_length = l_in_size;
    }
    else if (l_cm_r.equals("gzip"))
    {
      l_ultimate_data = c_iotools.read_complete_and_close(new GZIPInputStream(new ByteArrayInputStream(l_query_result,
                                                                                                       l_data_start, l_in_size)));
      l_ultimate_data_start = 0;
      l_ultimate_data_length = l_ultimate_data.length;
    }
    else if (l_cm_r.equals("zlib"))
    {
      l_ultimate_data = c_iotools.read_complete_and_close(new InflaterInputStream(new ByteArrayInputStream(l_query_result,
                                                                                                            l_data_start, l_in_size),
                                                                                   new Inflater(true)));
      l_ultimate_data_start = 0;
      l_ultimate_data_length = l_ultimate_data.length;
    }
    else
      throw new IllegalStateException(
          "unsupported compression");

    // The payload's final length must equal the size declared in the reply header.
    if (l_ultimate_data_length != l_out_size)
      throw new IOException("invalid data");

    return new ByteArrayInputStream(l_ultimate_data, l_ultimate_data_start,
                                    l_ultimate_data_length);
  }
}
