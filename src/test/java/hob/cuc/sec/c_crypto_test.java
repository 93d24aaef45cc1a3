/*
 * Checks the MD4, MD5, SHA-1 and SHA-256 classes against known digests, each time hashing part of
 * the input and finishing on a copy built from the saved state. It then checks that c_crypto maps
 * hash type numbers to the same digests and rejects an unknown type, and that the random generator
 * writes only the requested range and gives different bytes on successive calls.
 */
package hob.cuc.sec;

import static org.junit.Assert.*;

import hob.cuc.c_datahelper;
import org.junit.Test;

/** The digests against their published test vectors, and the random generator. */
public class c_crypto_test
{
  /**
   * The digest is right only if hash_get_state also carries the bytes still buffered below a full
   * block. STR_LONG is 80 bytes: split 63 leaves 63 bytes buffered, split 64 ends on a block
   * boundary, and split 55 cuts the 56-byte SHA input one byte short.
   */
  private static String m_hash(i_hashalgorithm ds_alg, String str_in, int im_split)
  {
    byte[] byr = str_in.getBytes();
    ds_alg.hash_init();
    ds_alg.hash_update(byr, 0, im_split);
    // the state can be copied and continued
    i_hashalgorithm ds_copy = ds_alg.hash_new();
    ds_copy.hash_init(ds_alg.hash_get_state());
    ds_copy.hash_update(byr, im_split, byr.length - im_split);
    // The hex is lowercased before comparing, so the check does not depend on the case
    // to_hex_string uses.
    return c_datahelper.to_hex_string(ds_copy.hash_final()).toLowerCase();
  }

  private static final String STR_LONG = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";

  @Test
  public void m_digest_vectors()
  {
    // RFC 1320
    assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", m_hash(new c_hashalgorithm_md4(), "", 0));
    assertEquals("a448017aaf21d8525fc10ae87aa6729d", m_hash(new c_hashalgorithm_md4(), "abc", 1));
    assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", m_hash(new c_hashalgorithm_md4(), STR_LONG, 63));
    // RFC 1321
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", m_hash(new c_hashalgorithm_md5(), "", 0));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", m_hash(new c_hashalgorithm_md5(), "abc", 2));
    assertEquals("57edf4a22be3c955ac49da2e2107b67a", m_hash(new c_hashalgorithm_md5(), STR_LONG, 64));
    // FIPS 180
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", m_hash(new c_hashalgorithm_sha1(), "abc", 1));
    assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
      m_hash(new c_hashalgorithm_sha1(), "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq", 55));
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", m_hash(new c_hashalgorithm_sha2(), "abc", 3));
    assertEquals("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1",
      m_hash(new c_hashalgorithm_sha2(), "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq", 20));
    // c_crypto picks an implementation for each type
    byte[] byr = "abc".getBytes();
    // Type 3 gives the MD4 result for "abc" and type 4 the SHA-256 result.
    assertEquals("a448017aaf21d8525fc10ae87aa6729d", c_datahelper.to_hex_string(c_crypto.build_hash(3, byr, 0, 3)).toLowerCase());
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      c_datahelper.to_hex_string(c_crypto.build_hash(4, byr, 0, 3)).toLowerCase());
    // Type 9 has no name and throws IllegalArgumentException.
    try { c_crypto.get_hash_algorithm_name(9); fail(); } catch (IllegalArgumentException e) { }
  }

  @Test
  public void m_random_bytes()
  {
    c_crypto.seed_random_generator("test", 1);
    byte[] byr1 = new byte[40];
    byte[] byr2 = new byte[40];
    // 32 bytes from offset 4 fill indices 4 to 35; indices 36 to 39 must stay zero, and 0 to 3 are
    // not checked.
    c_crypto.get_random_bytes(byr1, 4, 32);
    c_crypto.get_random_bytes(byr2, 4, 32);
    assertFalse(java.util.Arrays.equals(byr1, byr2));
    for (int i = 36; i < 40; i++) assertEquals(0, byr1[i]);
  }
}
