/*
 * Runs the client's secure request end to end against an in-process HTTP server on the loopback
 * address. The handler takes the hex request from the hobdata query parameter and passes it to
 * m_answer. m_answer parses the header, recovers the secret with the RSA private key and checks
 * its SHA-1 binding to the header. It then builds a reply whose body is compressed, hashed and
 * encrypted with keys derived by m_widen. The test loop steers the handler through the shared
 * strr_mode array (compression method, and whether to corrupt the check hash), so it must set that
 * array before each request.
 */
package hob.cuc.sec;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;
import hob.cuc.c_iotools;
import hob.cuc.c_mutableoptions;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** The secure request against a loopback server that holds the RSA private key. */
public class c_hobsecrequest_test
{
  private static final byte[] BYR_MAGIC = "HOBBOH".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] BYR_RAND = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 11, 12, 13, 14, 15, 16 };
  private static final String STR_BODY = "{\"answer\":42, \"text\":\"the decrypted reply body\"}";

  /**
   * Returns a new array holding the bitwise complement of each byte; the input is left unchanged.
   */
  private static byte[] m_not(byte[] byr)
  {
    byte[] byr_out = new byte[byr.length];
    for (int i = 0; i < byr.length; i++) byr_out[i] = (byte) ~byr[i];
    return byr_out;
  }

  /**
   * The digest covers the arrays concatenated in argument order, so swapping two arguments changes
   * the result.
   */
  private static byte[] m_digest(String str_alg, byte[]... byrr) throws Exception
  {
    MessageDigest ds_md = MessageDigest.getInstance(str_alg);
    for (byte[] byr : byrr) ds_md.update(byr);
    return ds_md.digest();
  }

  /**
   * XORs in place with no bounds checks of its own, so callers must keep both ranges inside their
   * arrays.
   */
  private static void m_xor(byte[] byr_dest, int im_off, byte[] byr_src, int im_srcoff, int im_len)
  {
    for (int i = 0; i < im_len; i++) byr_dest[im_off + i] ^= byr_src[im_srcoff + i];
  }

  /** The key widening both ends of the protocol share. */
  private static byte[] m_widen(byte[] byr_key, byte[] byr_rand, int im_size) throws Exception
  {
    // Four digests, each over a different three-byte window of BYR_MAGIC with key and rand in
    // varying order and complement, are XORed into the head (d0, d1) and the tail (d2, d3). For
    // im_size 16: d0 covers bytes 0-15, d1 its first 16 bytes over 0-15, d2 all of 0-15, and d3
    // its last 16 bytes over 0-15.
    byte[] byr = new byte[im_size];
    byte[] d0 = m_digest("MD5", Arrays.copyOfRange(BYR_MAGIC, 0, 3), m_not(byr_key), byr_rand);
    byte[] d1 = m_digest("SHA-1", Arrays.copyOfRange(BYR_MAGIC, 1, 4), byr_rand, byr_key);
    byte[] d2 = m_digest("MD5", Arrays.copyOfRange(BYR_MAGIC, 2, 5), byr_rand, byr_key);
    byte[] d3 = m_digest("SHA-1", Arrays.copyOfRange(BYR_MAGIC, 3, 6), byr_key, m_not(byr_rand));
    m_xor(byr, 0, d0, 0, Math.min(im_size, 16));
    m_xor(byr, 0, d1, 0, Math.min(im_size, 20));
    // For im_size 32, d2 lands on bytes 16-31 and d3 on 12-31, so the tail digests are aligned to
    // the end of the output rather than the start.
    int c2 = Math.min(im_size, 16), c3 = Math.min(im_size, 20);
    m_xor(byr, im_size - c2, d2, 16 - c2, c2);
    m_xor(byr, im_size - c3, d3, 20 - c3, c3);
    // Only min(im_size, key length) key bytes are mixed in; a longer key is cut off.
    m_xor(byr, 0, byr_key, 0, Math.min(im_size, byr_key.length));
    byte[] byr_rev = m_not(byr_rand);
    // Reverses the complemented rand in place; for an odd length the middle byte stays where it
    // is.
    for (int i = 0; i < byr_rev.length / 2; i++) { byte b = byr_rev[i]; byr_rev[i] = byr_rev[byr_rev.length - 1 - i]; byr_rev[byr_rev.length - 1 - i] = b; }
    int cr = Math.min(im_size, byr_rand.length);
    m_xor(byr, im_size - cr, byr_rev, byr_rev.length - cr, cr);
    return byr;
  }

  /** The server: reads the request, answers with the body compressed and encrypted. */
  private static byte[] m_answer(String str_hex, KeyPair ds_keys, String str_cm, boolean bo_bad_check) throws Exception
  {
    // The request is the ASCII tag, a 16-bit LE value, a counted list of compression names, the
    // cipher suite, the hash name, then the counted RSA block.
    byte[] byr_req = c_datahelper.read_prefixed_hexstring(str_hex);
    c_datareader dr = new c_datareader(byr_req, 0, byr_req.length);
    assertEquals("hobsecreqQ", dr.read_singlebyte_string(10));
    assertEquals(0x100, dr.read_uint16_le());
    // The offered compression names are skipped; the server picks its reply compression from
    // strr_mode instead.
    int im_cms = dr.read_hasn1_uint32_be();
    for (int i = 0; i < im_cms; i++) dr.read_hasn1_prefix_utf8_string();
    String str_cs = dr.read_hasn1_prefix_utf8_string();
    assertEquals("SHA-1", dr.read_hasn1_prefix_utf8_string());
    // Marks the end of the header, which the hash inside the RSA block covers.
    int im_head_end = dr.get_position();
    byte[] byr_rsa = new byte[dr.read_hasn1_uint32_be()];
    dr.read(byr_rsa, 0, byr_rsa.length);
    Cipher ds_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    ds_rsa.init(Cipher.DECRYPT_MODE, ds_keys.getPrivate());
    byte[] byr_plain = ds_rsa.doFinal(byr_rsa);
    // RSA plaintext layout: 20 bytes of SHA-1 over header plus secret, followed by the secret
    // itself.
    byte[] byr_secret = Arrays.copyOfRange(byr_plain, 20, byr_plain.length);
    assertArrayEquals(m_digest("SHA-1", Arrays.copyOf(byr_req, im_head_end), byr_secret), Arrays.copyOf(byr_plain, 20));
    boolean bo_aes = str_cs.startsWith("AES");
    // A suite ending in 256 gets a 32-byte key and any other gets 16, so RC4-128 and AES-128 both
    // use 16. AES additionally needs 16 further secret bytes for the IV.
    int im_keylen = str_cs.endsWith("256") ? 32 : 16;
    byte[] byr_key = m_widen(Arrays.copyOf(byr_secret, im_keylen), BYR_RAND, im_keylen);
    // the body, compressed
    byte[] byr_body = STR_BODY.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream ds_comp = new ByteArrayOutputStream();
    // "zlib" uses a Deflater with nowrap set, so it writes deflate data with no zlib header or
    // trailer. Any name other than gzip or zlib, such as "raw", sends the body uncompressed.
    if (str_cm.equals("gzip")) try (GZIPOutputStream o = new GZIPOutputStream(ds_comp)) { o.write(byr_body); }
    else if (str_cm.equals("zlib")) try (DeflaterOutputStream o = new DeflaterOutputStream(ds_comp, new Deflater(9, true))) { o.write(byr_body); }
    else ds_comp.write(byr_body);
    byte[] byr_data = ds_comp.toByteArray();
    c_datawriter dw = new c_datawriter(64);
    dw.write_ascii_string("hobsecreqR");
    dw.write_uint16_le(0x100);
    dw.write_hasn1_prefix_utf8_string(str_cm);
    dw.write_hasn1_prefix_utf8_string(str_cs);
    dw.write_hasn1_prefix_utf8_string("SHA-1");
    // The uncompressed length comes first, then the compressed length.
    dw.write_hasn1_uint32_be(byr_body.length);
    dw.write_hasn1_uint32_be(byr_data.length);
    // The check hash covers the reply header up to this point plus the compressed data; it
    // excludes the encrypted-length field written later.
    int im_check_end = dw.get_pos();
    byte[] byr_check = m_digest("SHA-1", Arrays.copyOf(dw.get_data(), im_check_end), byr_data);
    // Flipping one bit makes the client's check fail, which the bad-hash case expects as "invalid
    // hash".
    if (bo_bad_check) byr_check[0] ^= 1;
    byte[] byr_inner = c_datahelper.concat(byr_check, byr_data);
    byte[] byr_enc;
    if (bo_aes)
    {
      // Padding always adds 1 to 16 bytes, each holding the pad count. A 40-byte inner gets 8
      // bytes of value 8; a 48-byte inner gets a full block of 16s.
      int im_pad = 16 - byr_inner.length % 16;
      byte[] byr_padded = Arrays.copyOf(byr_inner, byr_inner.length + im_pad);
      Arrays.fill(byr_padded, byr_inner.length, byr_padded.length, (byte) im_pad);
      // The IV comes from the 16 secret bytes after the key, widened with the complemented rand so
      // it differs from the key derivation.
      byte[] byr_iv = m_widen(Arrays.copyOfRange(byr_secret, im_keylen, im_keylen + 16), m_not(BYR_RAND), 16);
      Cipher ds_aes = Cipher.getInstance("AES/CBC/NoPadding");
      ds_aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byr_key, "AES"), new IvParameterSpec(byr_iv));
      byr_enc = ds_aes.doFinal(byr_padded);
    }
    else
      byr_enc = c_ntlm_test.m_rc4(byr_key, byr_inner);
    dw.write_hasn1_uint32_be(byr_enc.length);
    dw.write(byr_enc);
    dw.mark_end();
    return Arrays.copyOf(dw.get_data(), dw.get_end());
  }

  @Test
  public void m_requests() throws Exception
  {
    final KeyPair ds_keys = c_hobcryptfile_test.m_rsa();
    final String[] strr_mode = { "gzip", "" };
    // Port 0 lets the OS pick a free port; the URL is built later from getAddress().
    HttpServer ds_srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    ds_srv.createContext("/sec", ex -> {
      try
      {
        String str_query = ex.getRequestURI().getRawQuery();
        // Takes everything after "hobdata=", so this only works while hobdata is the last query
        // parameter.
        String str_hex = str_query.substring(str_query.indexOf("hobdata=") + 8);
        byte[] byr = m_answer(str_hex, ds_keys, strr_mode[0], strr_mode[1].equals("bad"));
        ex.getResponseHeaders().set("Content-Type", "application/x-hob-secrequest");
        ex.sendResponseHeaders(200, byr.length);
        ex.getResponseBody().write(byr);
      }
      catch (Throwable e)
      {
        // Any failure, assertion errors included, becomes a 500. An error thrown in the handler
        // thread would not fail the test, but a 500 makes the client call fail instead.
        ex.sendResponseHeaders(500, -1);
      }
      ex.close();
    });
    ds_srv.start();
    try
    {
      URL url = new URL("http://127.0.0.1:" + ds_srv.getAddress().getPort() + "/sec?x=1");
      RSAPublicKey ds_pub = (RSAPublicKey) ds_keys.getPublic();
      // Each case pairs a cipher suite with the reply compression the handler will use.
      String[][] strrr_cases = { { "RC4-128", "gzip" }, { "RC4-256", "raw" }, { "AES-128", "zlib" }, { "AES-256", "gzip" } };
      for (String[] strr_case : strrr_cases)
      {
        strr_mode[0] = strr_case[1];
        c_mutableoptions ds_opt = new c_mutableoptions(8);
        ds_opt.set("mod", "0x" + c_datahelper.to_hex_string(c_hobcryptfile_test.m_unsigned(ds_pub.getModulus())));
        ds_opt.set("exp", "0x" + c_datahelper.to_hex_string(c_hobcryptfile_test.m_unsigned(ds_pub.getPublicExponent())));
        // The list is prefixed with DES-40, which the last case shows is refused when offered
        // alone.
        ds_opt.set("cs", "DES-40:" + strr_case[0]);
        // A fixed rand lets the server widen keys with the same BYR_RAND the client used.
        ds_opt.set("rand", "0x" + c_datahelper.to_hex_string(BYR_RAND));
        String str_reply = new String(c_iotools.read_complete(c_hobsecrequest.secure_request(url, ds_opt)), StandardCharsets.UTF_8);
        assertEquals(strr_case[0], STR_BODY, str_reply);
      }
      // From here on every reply carries a corrupted check hash.
      strr_mode[1] = "bad";
      c_mutableoptions ds_opt = new c_mutableoptions(8);
      ds_opt.set("mod", "0x" + c_datahelper.to_hex_string(c_hobcryptfile_test.m_unsigned(ds_pub.getModulus())));
      ds_opt.set("exp", "0x" + c_datahelper.to_hex_string(c_hobcryptfile_test.m_unsigned(ds_pub.getPublicExponent())));
      ds_opt.set("cs", "RC4-128");
      ds_opt.set("rand", "0x" + c_datahelper.to_hex_string(BYR_RAND));
      try { c_hobsecrequest.secure_request(url, ds_opt); fail(); } catch (IOException e) { assertEquals("invalid hash", e.getMessage()); }
      ds_opt.set("cs", "DES-40");
      // Offering only DES-40 must fail with IllegalArgumentException.
      try { c_hobsecrequest.secure_request(url, ds_opt); fail(); } catch (IllegalArgumentException e) { }
    }
    finally
    {
      ds_srv.stop(0);
    }
  }
}
