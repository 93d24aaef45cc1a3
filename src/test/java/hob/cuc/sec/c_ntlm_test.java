package hob.cuc.sec;

import static org.junit.Assert.*;

import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;
import hob.cuc.dsd_hob_error;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.Test;

/** The NTLMv2 client against a challenge built here, checked independently after MS-NLMP. */
public class c_ntlm_test
{
  private static final byte[] BYR_SERVER_CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };
  private static final long IL_TIMESTAMP = 0x01d9000011112222L;
  private static final int FLAGS_ESS = 0xe2888235; // 56,KEY_EXCH,128,TARGET_INFO,ESS,ALWAYS_SIGN,NTLM,SEAL,SIGN,REQUEST_TARGET,UNICODE

  private static byte[] m_utf16(String str) { return str.getBytes(StandardCharsets.UTF_16LE); }

  private static byte[] m_hmac_md5(byte[] byr_key, byte[]... byrr_data) throws Exception
  {
    Mac ds_mac = Mac.getInstance("HmacMD5");
    ds_mac.init(new SecretKeySpec(byr_key, "HmacMD5"));
    for (byte[] byr : byrr_data) ds_mac.update(byr);
    return ds_mac.doFinal();
  }

  private static byte[] m_md4(byte[] byr)
  {
    MD4Digest ds_md4 = new MD4Digest();
    ds_md4.update(byr, 0, byr.length);
    byte[] byr_out = new byte[16];
    ds_md4.doFinal(byr_out, 0);
    return byr_out;
  }

  private static void m_av(ByteArrayOutputStream ds_out, int im_id, byte[] byr)
  {
    ds_out.write(im_id); ds_out.write(im_id >> 8);
    ds_out.write(byr.length); ds_out.write(byr.length >> 8);
    ds_out.write(byr, 0, byr.length);
  }

  /** A CHALLENGE message: 56-byte header, target name, target info. */
  static byte[] m_challenge(int im_flags)
  {
    ByteArrayOutputStream ds_info = new ByteArrayOutputStream();
    m_av(ds_info, 2, m_utf16("DOM"));
    m_av(ds_info, 1, m_utf16("SRV"));
    byte[] byr_ts = new byte[8];
    c_datawriter.write_uint64_le(byr_ts, 0, IL_TIMESTAMP);
    m_av(ds_info, 7, byr_ts);
    m_av(ds_info, 0, new byte[0]);
    byte[] byr_name = m_utf16("DOM");
    byte[] byr_info = ds_info.toByteArray();
    byte[] byr = new byte[56 + byr_name.length + byr_info.length];
    c_datawriter.write_ascii_string(byr, 0, "NTLMSSP\u0000");
    c_datawriter.write_uint32_le(byr, 8, 2);
    c_datawriter.write_uint16_le(byr, 12, byr_name.length);
    c_datawriter.write_uint16_le(byr, 14, byr_name.length);
    c_datawriter.write_uint32_le(byr, 16, 56);
    c_datawriter.write_uint32_le(byr, 20, im_flags);
    System.arraycopy(BYR_SERVER_CHALLENGE, 0, byr, 24, 8);
    c_datawriter.write_uint16_le(byr, 40, byr_info.length);
    c_datawriter.write_uint16_le(byr, 42, byr_info.length);
    c_datawriter.write_uint32_le(byr, 44, 56 + byr_name.length);
    System.arraycopy(byr_name, 0, byr, 56, byr_name.length);
    System.arraycopy(byr_info, 0, byr, 56 + byr_name.length, byr_info.length);
    return byr;
  }

  private static byte[] m_field(byte[] byr_msg, int im_fieldpos)
  {
    int im_len = c_datareader.read_uint16_le(byr_msg, im_fieldpos, byr_msg.length);
    int im_off = c_datareader.read_uint32_le(byr_msg, im_fieldpos + 4, byr_msg.length);
    return Arrays.copyOfRange(byr_msg, im_off, im_off + im_len);
  }

  private static byte[] m_bytes(c_datawriter dw)
  {
    return Arrays.copyOfRange(dw.get_data(), dw.get_start(), dw.get_end());
  }

  static byte[] m_rc4(byte[] byr_key, byte[] byr) throws Exception
  {
    Cipher ds_rc4 = Cipher.getInstance("RC4");
    ds_rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byr_key, "RC4"));
    return ds_rc4.doFinal(byr);
  }

  private static byte[] m_md5(byte[] byr_a, String str_magic) throws Exception
  {
    MessageDigest ds_md5 = MessageDigest.getInstance("MD5");
    ds_md5.update(byr_a);
    ds_md5.update((str_magic + "\u0000").getBytes(StandardCharsets.US_ASCII));
    return ds_md5.digest();
  }

  @Test
  public void m_negotiate_authenticate_and_messages() throws Exception
  {
    c_ntlm ds_ntlm = new c_ntlm("User", "Passw0rd", "dom", "ws1", -1, null);
    c_datawriter ds_w = new c_datawriter(0);
    assertEquals(0, ds_ntlm.gss_init_sec_context(null, 0, ds_w, 0));
    byte[] byr_neg = m_bytes(ds_w);
    assertEquals("NTLMSSP\u0000", c_datareader.read_singlebyte_string(byr_neg, 0, byr_neg.length, 8));
    assertEquals(1, c_datareader.read_uint32_le(byr_neg, 8, 12));
    int im_negflags = c_datareader.read_uint32_le(byr_neg, 12, 16);
    assertEquals(0x80201, im_negflags & 0x80201); // UNICODE, NTLM, ESS
    byte[] byr_chal = m_challenge(FLAGS_ESS);
    ds_w = new c_datawriter(0);
    assertEquals(3, ds_ntlm.gss_init_sec_context(new c_datareader(byr_chal, 0, byr_chal.length), byr_chal.length, ds_w, 0));
    byte[] byr_auth = m_bytes(ds_w);
    assertEquals(3, c_datareader.read_uint32_le(byr_auth, 8, 12));
    assertEquals("DOM", new String(m_field(byr_auth, 28), StandardCharsets.UTF_16LE));
    assertEquals("User", new String(m_field(byr_auth, 36), StandardCharsets.UTF_16LE));
    assertEquals("WS1", new String(m_field(byr_auth, 44), StandardCharsets.UTF_16LE));
    // NTLMv2 response
    byte[] byr_key = m_hmac_md5(m_md4(m_utf16("Passw0rd")), m_utf16("USER" + "DOM"));
    byte[] byr_nt = m_field(byr_auth, 20);
    byte[] byr_proof = Arrays.copyOf(byr_nt, 16);
    byte[] byr_temp = Arrays.copyOfRange(byr_nt, 16, byr_nt.length);
    assertEquals(0x0101, c_datareader.read_uint16_le(byr_temp, 0, 2));
    assertEquals(IL_TIMESTAMP, c_datareader.read_uint64_le(byr_temp, 8, 16));
    assertArrayEquals(m_hmac_md5(byr_key, BYR_SERVER_CHALLENGE, byr_temp), byr_proof);
    // LMv2 response
    byte[] byr_lm = m_field(byr_auth, 12);
    assertArrayEquals(m_hmac_md5(byr_key, BYR_SERVER_CHALLENGE, Arrays.copyOfRange(byr_lm, 16, 24)), Arrays.copyOf(byr_lm, 16));
    // the exported session key and the MIC
    byte[] byr_base = m_hmac_md5(byr_key, byr_proof);
    byte[] byr_session = m_rc4(byr_base, m_field(byr_auth, 52));
    byte[] byr_mic = Arrays.copyOfRange(byr_auth, 72, 88);
    byte[] byr_zeroed = byr_auth.clone();
    Arrays.fill(byr_zeroed, 72, 88, (byte) 0);
    assertArrayEquals(m_hmac_md5(byr_session, byr_neg, byr_chal, byr_zeroed), byr_mic);
    // the server side of sealing and signing, computed here
    Cipher ds_srv_seal = Cipher.getInstance("RC4");
    ds_srv_seal.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m_md5(byr_session, "session key to server-to-client sealing key magic constant"), "RC4"));
    byte[] byr_srv_sign = m_md5(byr_session, "session key to server-to-client signing key magic constant");
    Cipher ds_cli_seal = Cipher.getInstance("RC4");
    ds_cli_seal.init(Cipher.DECRYPT_MODE, new SecretKeySpec(m_md5(byr_session, "session key to client-to-server sealing key magic constant"), "RC4"));
    byte[] byr_cli_sign = m_md5(byr_session, "session key to client-to-server signing key magic constant");
    // client wraps, the server unseals and checks the signature
    byte[] byr_msg = "hello server".getBytes();
    ds_w = new c_datawriter(0);
    ds_ntlm.gss_wrap(byr_msg, 0, byr_msg.length, ds_w, 0);
    byte[] byr_wrapped = m_bytes(ds_w);
    assertArrayEquals(byr_msg, ds_cli_seal.update(Arrays.copyOfRange(byr_wrapped, 16, byr_wrapped.length)));
    byte[] byr_seq0 = new byte[4];
    assertArrayEquals(ds_cli_seal.update(Arrays.copyOf(m_hmac_md5(byr_cli_sign, byr_seq0, byr_msg), 8)), Arrays.copyOfRange(byr_wrapped, 4, 12));
    // the server wraps, the client unwraps
    byte[] byr_reply = "hello client".getBytes();
    byte[] byr_sealed = ds_srv_seal.update(byr_reply);
    byte[] byr_sig = new byte[16];
    c_datawriter.write_uint32_le(byr_sig, 0, 1);
    System.arraycopy(ds_srv_seal.update(Arrays.copyOf(m_hmac_md5(byr_srv_sign, byr_seq0, byr_reply), 8)), 0, byr_sig, 4, 8);
    byte[] byr_in = new byte[16 + byr_sealed.length];
    System.arraycopy(byr_sig, 0, byr_in, 0, 16);
    System.arraycopy(byr_sealed, 0, byr_in, 16, byr_sealed.length);
    ds_w = new c_datawriter(0);
    assertTrue(ds_ntlm.gss_unwrap(byr_in, 0, byr_in.length, ds_w, 0));
    assertArrayEquals(byr_reply, m_bytes(ds_w));
    // a signed (not sealed) message from the server, and a forged one
    byte[] byr_msg2 = "second".getBytes();
    byte[] byr_seq1 = { 1, 0, 0, 0 };
    byte[] byr_sig2 = new byte[16];
    c_datawriter.write_uint32_le(byr_sig2, 0, 1);
    System.arraycopy(ds_srv_seal.update(Arrays.copyOf(m_hmac_md5(byr_srv_sign, byr_seq1, byr_msg2), 8)), 0, byr_sig2, 4, 8);
    c_datawriter.write_uint32_le(byr_sig2, 12, 1);
    assertTrue(ds_ntlm.gss_verify_mic(byr_msg2, 0, byr_msg2.length, byr_sig2, 0, 16));
    assertFalse(ds_ntlm.gss_verify_mic(byr_msg2, 0, byr_msg2.length, byr_sig2, 0, 16));
  }

  @Test
  public void m_without_extended_session_security() throws Exception
  {
    c_ntlm ds_ntlm = new c_ntlm("User", "Passw0rd", "dom", "ws1", -1, null);
    ds_ntlm.gss_init_sec_context(null, 0, new c_datawriter(0), 0);
    byte[] byr_chal = m_challenge(FLAGS_ESS & ~0x80000 | 0x80);  // no ESS, LM_KEY
    c_datawriter ds_w = new c_datawriter(0);
    assertEquals(3, ds_ntlm.gss_init_sec_context(new c_datareader(byr_chal, 0, byr_chal.length), byr_chal.length, ds_w, 0));
    byte[] byr_msg = "msg".getBytes();
    assertEquals(16, ds_ntlm.gss_get_mic(byr_msg, 0, byr_msg.length).length);
    assertFalse(ds_ntlm.gss_verify_mic(byr_msg, 0, byr_msg.length, new byte[16], 0, 16));
  }

  @Test
  public void m_malformed_challenge_is_refused() throws Exception
  {
    byte[] byr_chal = m_challenge(FLAGS_ESS);
    byte[] byr_bad_type = byr_chal.clone();
    byr_bad_type[8] = 3;
    byte[] byr_bad_offset = byr_chal.clone();
    c_datawriter.write_uint32_le(byr_bad_offset, 44, 5000);
    byte[] byr_bad_tag = byr_chal.clone();
    byr_bad_tag[0] = 'X';
    for (byte[] byr : new byte[][] { byr_bad_type, byr_bad_offset, byr_bad_tag, Arrays.copyOf(byr_chal, 40) })
    {
      c_ntlm ds_ntlm = new c_ntlm("User", "Passw0rd", "dom", "ws1", -1, null);
      ds_ntlm.gss_init_sec_context(null, 0, new c_datawriter(0), 0);
      try { ds_ntlm.gss_init_sec_context(new c_datareader(byr, 0, byr.length), byr.length, new c_datawriter(0), 0); fail(); }
      catch (dsd_hob_error e) { }
    }
  }
}
