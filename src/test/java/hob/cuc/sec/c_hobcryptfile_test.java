/*
 * Writes text through c_hobcryptfile's RSA/RC4 output stream, once with a password and once
 * without, and reopens each file with the JDK alone to check the format. m_open reads the header
 * fields in a fixed order: the tag, version, password flag, name, RSA modulus and an RSA-encrypted
 * block holding a salt and a SHA-1 check value. It then RC4-decrypts the rest under a key derived
 * from the salt and the password.
 */
package hob.cuc.sec;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The RSA/RC4 encrypted file, opened here with the private key. */
public class c_hobcryptfile_test
{
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  /**
   * 2048-bit key pair, also used by c_hobsecpacket_test.
   */
  static KeyPair m_rsa() throws Exception
  {
    KeyPairGenerator ds_gen = KeyPairGenerator.getInstance("RSA");
    ds_gen.initialize(2048);
    return ds_gen.generateKeyPair();
  }

  /**
   * toByteArray adds a leading zero byte when the top bit is set, to keep the value positive; a
   * 2048-bit modulus comes out as 257 bytes and is cut back to 256.
   */
  static byte[] m_unsigned(BigInteger ds_n)
  {
    byte[] byr = ds_n.toByteArray();
    return byr[0] == 0 ? Arrays.copyOfRange(byr, 1, byr.length) : byr;
  }

  /**
   * After the tag and version, two shorts and an int are skipped unchecked. The name is an int
   * count of UTF-16 chars, the modulus and the encrypted block are int-length byte fields, and a
   * zero short and a zero int come before the RC4 body.
   */
  private static String m_open(File ds_file, KeyPair ds_keys, String str_pw) throws Exception
  {
    try (DataInputStream in = new DataInputStream(new FileInputStream(ds_file)))
    {
      byte[] byr_tag = new byte[8];
      in.readFully(byr_tag);
      assertEquals("hobcrypt", new String(byr_tag, StandardCharsets.US_ASCII));
      assertEquals(1, in.readShort());
      in.readShort();
      in.readShort();
      in.readInt();
      assertEquals(str_pw == null ? 0 : 1, in.readInt());
      char[] chr_name = new char[in.readInt()];
      for (int i = 0; i < chr_name.length; i++) chr_name[i] = in.readChar();
      assertEquals("report", new String(chr_name));
      byte[] byr_mod = new byte[in.readInt()];
      in.readFully(byr_mod);
      assertEquals(((RSAPublicKey) ds_keys.getPublic()).getModulus(), new BigInteger(1, byr_mod));
      byte[] byr_cry = new byte[in.readInt()];
      in.readFully(byr_cry);
      assertEquals(0, in.readShort());
      assertEquals(0, in.readInt());
      Cipher ds_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      ds_rsa.init(Cipher.DECRYPT_MODE, ds_keys.getPrivate());
      byte[] byr_plain = ds_rsa.doFinal(byr_cry);
      // The decrypted block holds 16 salt bytes, then the 20-byte SHA-1 of salt plus password
      // (UTF-16LE, empty when there is none) at offsets 16 to 35.
      byte[] byr_salt = Arrays.copyOf(byr_plain, 16);
      byte[] byr_pw = str_pw == null ? new byte[0] : str_pw.getBytes(StandardCharsets.UTF_16LE);
      MessageDigest ds_sha1 = MessageDigest.getInstance("SHA-1");
      ds_sha1.update(byr_salt);
      ds_sha1.update(byr_pw);
      assertArrayEquals(ds_sha1.digest(), Arrays.copyOfRange(byr_plain, 16, 36));
      // Without a password the salt itself is the RC4 key; with one, the key is the 16-byte MD5 of
      // salt plus password.
      byte[] byr_key = byr_salt;
      if (str_pw != null)
      {
        MessageDigest ds_md5 = MessageDigest.getInstance("MD5");
        ds_md5.update(byr_salt);
        ds_md5.update(byr_pw);
        byr_key = ds_md5.digest();
      }
      // All bytes after the header are ciphertext, decrypted with c_ntlm_test.m_rc4 under that
      // key.
      return new String(c_ntlm_test.m_rc4(byr_key, in.readAllBytes()), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void m_write_and_open() throws Exception
  {
    KeyPair ds_keys = m_rsa();
    RSAPublicKey ds_pub = (RSAPublicKey) ds_keys.getPublic();
    StringBuilder ds_text = new StringBuilder();
    for (int i = 0; i < 300; i++) ds_text.append("line ").append(i).append('\n');
    // null exercises the path without a password, where the header flag is 0 and the key is the
    // salt.
    for (String str_pw : new String[] { "pa55", null })
    {
      File ds_file = new File(ds_tmp.getRoot(), "f" + (str_pw == null));
      // The key parts are passed as unsigned big-endian bytes, and the last argument is null.
      try (OutputStream ds_os = c_hobcryptfile.create_rsa_rc4_outputstream(ds_file, "report",
        m_unsigned(ds_pub.getModulus()), m_unsigned(ds_pub.getPublicExponent()), str_pw, null))
      {
        ds_os.write(ds_text.toString().getBytes(StandardCharsets.UTF_8));
      }
      assertEquals(ds_text.toString(), m_open(ds_file, ds_keys, str_pw));
    }
  }
}
