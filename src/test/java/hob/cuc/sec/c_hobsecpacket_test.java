/*
 * Builds secure packets with c_hobsecpacket using RSA key exchange, HMAC-SHA-256 and either
 * AES-CBC (16- and 32-byte keys) or RC4. m_open then takes each packet apart with the JDK: it
 * reads the hasn1 header fields, RSA-decrypts the concatenated MAC and cipher keys, checks the
 * 32-byte MAC at the end, decrypts the body and trims it to the stated raw length. A cipher id the
 * builder does not know is expected to be rejected.
 */
package hob.cuc.sec;

import static org.junit.Assert.*;

import hob.cuc.c_databuffer;
import hob.cuc.c_datareader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** The secure packet, decrypted and verified here with the JDK. */
public class c_hobsecpacket_test
{
  private static final byte[] BYR_HEADER = "hdr".getBytes();
  /**
   * The payload spans several AES blocks, so the CBC path covers more than one block.
   */
  private static final byte[] BYR_RAW = "the payload of the secure packet, longer than one block".getBytes();

  /**
   * The reader stops 32 bytes before the end, so the trailing HMAC-SHA-256 value is never parsed
   * as data. The packet data begins at offset 4, the value passed as the first argument of
   * m_create_secure_packet.
   */
  private static byte[] m_open(c_databuffer ds_packet, KeyPair ds_keys, int im_cipher) throws Exception
  {
    byte[] byr = ds_packet.get_data();
    int im_start = ds_packet.get_start();
    assertEquals(4, im_start);
    int im_end = ds_packet.get_end();
    c_datareader dr = new c_datareader(byr, im_start, im_end - 32);
    assertEquals(c_hobsecpacket.KEY_EXCHANGE_RSA, dr.read_hasn1_uint32_be());
    byte[] byr_hdr = new byte[BYR_HEADER.length];
    dr.read(byr_hdr, 0, byr_hdr.length);
    assertArrayEquals(BYR_HEADER, byr_hdr);
    assertEquals(c_hobsecpacket.MAC_HMAC_SHA_256, dr.read_hasn1_uint32_be());
    int im_mac_key_len = dr.read_hasn1_uint32_be();
    assertEquals(im_cipher, dr.read_hasn1_uint32_be());
    int im_cipher_key_len = dr.read_hasn1_uint32_be();
    byte[] byr_iv = new byte[16];
    // Only AES-CBC carries a 16-byte IV; for RC4 byr_iv stays zero and is not used.
    if (im_cipher == c_hobsecpacket.CIPHER_AES_CBC) dr.read(byr_iv, 0, 16);
    byte[] byr_rsa = new byte[dr.read_hasn1_uint32_be()];
    dr.read(byr_rsa, 0, byr_rsa.length);
    Cipher ds_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    ds_rsa.init(Cipher.DECRYPT_MODE, ds_keys.getPrivate());
    // The RSA block is the MAC key followed by the cipher key, with the two lengths taken from the
    // header fields read above.
    byte[] byr_keys = ds_rsa.doFinal(byr_rsa);
    assertEquals(im_mac_key_len + im_cipher_key_len, byr_keys.length);
    byte[] byr_mac_key = Arrays.copyOf(byr_keys, im_mac_key_len);
    byte[] byr_cipher_key = Arrays.copyOfRange(byr_keys, im_mac_key_len, byr_keys.length);
    int im_raw_len = dr.read_hasn1_uint32_be();
    // Whatever is left before the MAC is ciphertext.
    byte[] byr_enc = new byte[dr.get_rest()];
    dr.read(byr_enc, 0, byr_enc.length);
    // the MAC over everything before it
    Mac ds_mac = Mac.getInstance("HmacSHA256");
    ds_mac.init(new SecretKeySpec(byr_mac_key, "HmacSHA256"));
    // The MAC covers every byte from the packet start up to the MAC itself, including the header
    // fields and the ciphertext.
    ds_mac.update(byr, im_start, im_end - 32 - im_start);
    assertArrayEquals(ds_mac.doFinal(), Arrays.copyOfRange(byr, im_end - 32, im_end));
    byte[] byr_plain;
    if (im_cipher == c_hobsecpacket.CIPHER_AES_CBC)
    {
      // NoPadding takes the whole blocks as they are; any bytes beyond im_raw_len are dropped by
      // the copy at the end.
      Cipher ds_aes = Cipher.getInstance("AES/CBC/NoPadding");
      ds_aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(byr_cipher_key, "AES"), new IvParameterSpec(byr_iv));
      byr_plain = ds_aes.doFinal(byr_enc);
    }
    else
      byr_plain = c_ntlm_test.m_rc4(byr_cipher_key, byr_enc);
    return Arrays.copyOf(byr_plain, im_raw_len);
  }

  @Test
  public void m_rsa_aes_and_rc4_with_hmac() throws Exception
  {
    KeyPair ds_keys = c_hobcryptfile_test.m_rsa();
    RSAPublicKey ds_pub = (RSAPublicKey) ds_keys.getPublic();
    // The public key is passed as unsigned modulus and exponent bytes, produced by the helper in
    // c_hobcryptfile_test.
    Object[] ds_key_data = c_hobsecpacket.m_create_rsa_public(new c_databuffer(c_hobcryptfile_test.m_unsigned(ds_pub.getModulus())),
      new c_databuffer(c_hobcryptfile_test.m_unsigned(ds_pub.getPublicExponent())));
    for (int im_key_len : new int[] { 16, 32 })
    {
      Object[] ds_cipher = c_hobsecpacket.m_create_aes_cbc_cipher_data(im_key_len);
      c_databuffer ds_packet = c_hobsecpacket.m_create_secure_packet(4, new c_databuffer(BYR_HEADER),
        c_hobsecpacket.m_create_hmac_sha_256_data(32), ds_key_data, ds_cipher, new c_databuffer(BYR_RAW));
      assertArrayEquals(BYR_RAW, m_open(ds_packet, ds_keys, c_hobsecpacket.CIPHER_AES_CBC));
    }
    // For RC4 the caller supplies the key directly as { cipher id, key buffer } instead of a
    // generated cipher description.
    byte[] byr_rc4_key = new byte[16];
    new java.security.SecureRandom().nextBytes(byr_rc4_key);
    c_databuffer ds_packet = c_hobsecpacket.m_create_secure_packet(4, new c_databuffer(BYR_HEADER),
      c_hobsecpacket.m_create_hmac_sha_256_data(32), ds_key_data,
      new Object[] { c_hobsecpacket.CIPHER_RC4, new c_databuffer(byr_rc4_key) }, new c_databuffer(BYR_RAW));
    assertArrayEquals(BYR_RAW, m_open(ds_packet, ds_keys, c_hobsecpacket.CIPHER_RC4));
    // Cipher id 7 is expected to throw IllegalArgumentException; the offset is 0 here because the
    // call never gets to build the packet.
    try { c_hobsecpacket.m_create_secure_packet(0, new c_databuffer(BYR_HEADER), c_hobsecpacket.m_create_hmac_sha_256_data(32),
      ds_key_data, new Object[] { 7, new c_databuffer(byr_rc4_key) }, new c_databuffer(BYR_RAW)); fail(); }
    catch (IllegalArgumentException e) { }
  }
}
