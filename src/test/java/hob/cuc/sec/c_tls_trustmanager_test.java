/*
 * Builds a test CA, leaf certificates and RSA keys once per class, then drives c_tls_trustmanager
 * through certificate policies, trust remembered in XML registry files, a real loopback TLS
 * handshake, the JDK and user key stores, the hostname helpers and the policy proxy. Each check
 * gets a fresh manager from m_manager, which calls m_init_tls_session with the target host, a
 * registry factory and a decider before checkServerTrusted runs. The static block points user.home
 * at a new temp directory, so every registry and deployment store the tests write lands there.
 * That redirect has to happen before anything reads the home directory.
 */
package hob.cuc.sec;

import static org.junit.Assert.*;

import hob.cuc.c_mutableoptions;
import hob.cuc.c_registry_xml;
import hob.cuc.dsd_rfc_2253;
import hob.logging.c_logger;
import hob.logging.c_logger_default;
import hob.ssl.CF;
import hob.ssl.HSISTR;
import hob.ssl.sec_unit.*;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TLS trust manager with certificates made here, its policies, registry trust and a real handshake. */
public class c_tls_trustmanager_test
{
  /**
   * Milliseconds per day, used for validity offsets.
   */
  private static final long DAY = 86400000L;
  private static File dss_home;
  private static KeyPair dss_ca_keys, dss_leaf_keys, dss_other_keys;
  private static X509Certificate dss_ca, dss_leaf, dss_expired, dss_unknown_root_leaf;
  /**
   * Incremented for each certificate built, so serials stay distinct within a run.
   */
  private static int dss_serial = 1;

  /**
   * The nanoTime suffix gives each run its own directory, so registries from earlier runs cannot
   * pre-trust anything. The directory itself is created later by the tests through mkdirs.
   */
  static
  {
    // c_system reads the user home once; the deployment stores live below this one
    dss_home = new File(System.getProperty("java.io.tmpdir"), "tlshome" + System.nanoTime());
    System.setProperty("user.home", dss_home.getPath());
  }

  /**
   * il_from and il_to are millisecond offsets from now; -30 * DAY to -DAY yields a certificate
   * that has already expired. A CA gets critical basic constraints plus keyCertSign/cRLSign. Other
   * certificates get critical digitalSignature/keyEncipherment usage only when bo_key_usage is
   * set. SANs become non-critical DNS names. The issuer DN is only text; the signature uses
   * whatever key is passed.
   */
  static X509Certificate m_cert(String str_dn, PublicKey ds_pub, String str_issuer, PrivateKey ds_issuer_key, boolean bo_ca,
                                long il_from, long il_to, String[] strr_sans, boolean bo_key_usage) throws Exception
  {
    X509v3CertificateBuilder ds_b = new JcaX509v3CertificateBuilder(new X500Name(str_issuer), BigInteger.valueOf(dss_serial++),
      new Date(System.currentTimeMillis() + il_from), new Date(System.currentTimeMillis() + il_to), new X500Name(str_dn), ds_pub);
    if (bo_ca)
    {
      ds_b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
      ds_b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    }
    else if (bo_key_usage)
      ds_b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    if (strr_sans != null)
    {
      GeneralName[] ds_names = new GeneralName[strr_sans.length];
      for (int i = 0; i < ds_names.length; i++) ds_names[i] = new GeneralName(GeneralName.dNSName, strr_sans[i]);
      ds_b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(ds_names));
    }
    return new JcaX509CertificateConverter().getCertificate(ds_b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ds_issuer_key)));
  }

  /**
   * Runs once before all tests. The leaf, the expired certificate and the unknown-root leaf all
   * share dss_leaf_keys, so they differ only in validity, issuer and extensions.
   */
  @BeforeClass
  public static void m_make_certs() throws Exception
  {
    dss_ca_keys = c_hobcryptfile_test.m_rsa();
    dss_leaf_keys = c_hobcryptfile_test.m_rsa();
    dss_other_keys = c_hobcryptfile_test.m_rsa();
    // Self-signed: issuer equals subject, and the CA's own private key signs it.
    dss_ca = m_cert("CN=Test CA,O=Tests", dss_ca_keys.getPublic(), "CN=Test CA,O=Tests", dss_ca_keys.getPrivate(), true, -DAY, 365 * DAY, null, true);
    dss_leaf = m_cert("CN=localhost", dss_leaf_keys.getPublic(), "CN=Test CA,O=Tests", dss_ca_keys.getPrivate(), false, -DAY, 30 * DAY,
      new String[] { "localhost", "*.wild.example" }, true);
    dss_expired = m_cert("CN=localhost", dss_leaf_keys.getPublic(), "CN=Test CA,O=Tests", dss_ca_keys.getPrivate(), false, -30 * DAY, -DAY,
      new String[] { "localhost" }, true);
    // no KeyUsage extension: unrestricted
    dss_unknown_root_leaf = m_cert("CN=localhost", dss_leaf_keys.getPublic(), "CN=Other CA", dss_other_keys.getPrivate(), false, -DAY, 30 * DAY,
      new String[] { "localhost" }, false);
  }

  /**
   * Copies each map entry into a fresh CF; policies not in the map keep CF's defaults.
   */
  private static CF m_cf(Map<Certificate_policy, Policy_action> ds_policies)
  {
    CF ds_cf = new CF();
    for (Map.Entry<Certificate_policy, Policy_action> e : ds_policies.entrySet()) ds_cf.m_set_certificate_policy(e.getKey(), e.getValue());
    return ds_cf;
  }

  /**
   * The store's only root is the test CA, so chains from "Other CA" and JDK roots find no trusted
   * root here.
   */
  private static HSISTR m_init(Map<Certificate_policy, Policy_action> ds_policies)
  {
    Certificate_store ds_store = new Certificate_store();
    ds_store.m_get_roots().add(new Certificate_container(dss_ca));
    return new HSISTR(m_cf(ds_policies), ds_store);
  }

  private static final c_logger DS_LOG = new c_logger(new c_logger_default("tls", System.out));

  /**
   * The lambda receives a read-only flag and opens a new c_registry_xml on the same file each
   * time, so trust stored by one manager is seen by the next that uses that file.
   */
  private static c_tls_trustmanager.i_registry_manager m_registry(File ds_file)
  {
    return ro -> new c_registry_xml(ds_file, null, ro ? 1 : 7, 0, "app");
  }

  private static c_tls_trustmanager m_manager(Security_unit ds_unit, String str_target, File ds_reg, c_tls_trustmanager.i_certificate_decider ds_decider)
  {
    c_tls_trustmanager ds_tm = new c_tls_trustmanager(ds_unit, DS_LOG);
    ds_tm.m_init_tls_session(str_target, new c_mutableoptions(4), m_registry(ds_reg), ds_decider);
    return ds_tm;
  }

  /**
   * Fails the test whenever the manager consults the decider, proving that an outcome came from a
   * policy or the registry.
   */
  private static final c_tls_trustmanager.i_certificate_decider DS_NO_ASK = (t, p, c, h) -> { throw new AssertionError("asked: " + Arrays.toString(p)); };

  @Test
  public void m_policies_decide_each_problem() throws Exception
  {
    File ds_reg = new File(dss_home, "reg-policies.xml");
    dss_home.mkdirs();
    // Baseline: default policies, a valid leaf and a matching host pass without any prompt.
    m_manager(new Security_unit(m_init(new HashMap<>())), "localhost", ds_reg, DS_NO_ASK).checkServerTrusted(new X509Certificate[] { dss_leaf }, "RSA");
    // Each row pairs a policy with a chain and target that trigger that problem (foreign root,
    // expired leaf, name mismatch).
    Object[][] dsrr_cases = {
      { Certificate_policy.NO_TRUSTED_ROOT, dss_unknown_root_leaf, "localhost" },
      { Certificate_policy.END_CERT_EXPIRED, dss_expired, "localhost" },
      { Certificate_policy.END_CERT_NAME_MISMATCH, dss_leaf, "other.example" } };
    for (Object[] dsr_case : dsrr_cases)
    {
      Certificate_policy ds_policy = (Certificate_policy) dsr_case[0];
      X509Certificate[] dsr_chain = { (X509Certificate) dsr_case[1] };
      String str_target = (String) dsr_case[2];
      // ACCEPT lets the chain pass without asking.
      m_manager(new Security_unit(m_init(Map.of(ds_policy, Policy_action.ACCEPT))), str_target, ds_reg, DS_NO_ASK).checkServerTrusted(dsr_chain, "RSA");
      try { m_manager(new Security_unit(m_init(Map.of(ds_policy, Policy_action.REJECT))), str_target, ds_reg, DS_NO_ASK).checkServerTrusted(dsr_chain, "RSA"); fail(ds_policy.toString()); }
      catch (c_tls_trustmanager.dsd_certificate_reject_exception e) { }
      final List<String[]> ds_asked = new ArrayList<>();
      // PROMPT asks exactly once and lists a single problem; a decider return of 2 lets the check
      // pass.
      c_tls_trustmanager ds_tm = m_manager(new Security_unit(m_init(Map.of(ds_policy, Policy_action.PROMPT))), str_target, ds_reg,
        (t, p, c, h) -> { ds_asked.add(p); return 2; });
      ds_tm.checkServerTrusted(dsr_chain, "RSA");
      assertEquals(ds_policy.toString(), 1, ds_asked.size());
      assertEquals(1, ds_asked.get(0).length);
      // A decider return of 0 rejects the chain.
      try { m_manager(new Security_unit(m_init(Map.of(ds_policy, Policy_action.PROMPT))), str_target, ds_reg, (t, p, c, h) -> 0).checkServerTrusted(dsr_chain, "RSA"); fail(); }
      catch (c_tls_trustmanager.dsd_certificate_reject_exception e) { }
    }
  }

  @Test
  public void m_permanent_trust_is_remembered() throws Exception
  {
    File ds_reg = new File(dss_home, "reg-permanent.xml");
    dss_home.mkdirs();
    // A one-element array so the lambda can count calls.
    final int[] imr_asked = new int[1];
    Security_unit ds_unit = new Security_unit(m_init(new HashMap<>()));
    // Returning 1 stores the decision: the next manager on the same registry passes with
    // DS_NO_ASK, but another host is still asked.
    m_manager(ds_unit, "localhost", ds_reg, (t, p, c, h) -> { imr_asked[0]++; return 1; })
      .checkServerTrusted(new X509Certificate[] { dss_unknown_root_leaf }, "RSA");
    assertEquals(1, imr_asked[0]);
    // the next session trusts it from the registry
    m_manager(ds_unit, "localhost", ds_reg, DS_NO_ASK).checkServerTrusted(new X509Certificate[] { dss_unknown_root_leaf }, "RSA");
    // but not for another host
    try { m_manager(ds_unit, "other.example", ds_reg, (t, p, c, h) -> 0).checkServerTrusted(new X509Certificate[] { dss_unknown_root_leaf }, "RSA"); fail(); }
    catch (c_tls_trustmanager.dsd_certificate_reject_exception e) { }
  }

  @Test
  public void m_real_handshake() throws Exception
  {
    // An in-memory PKCS12 store gives the JDK server the leaf key and certificate.
    KeyStore ds_ks = KeyStore.getInstance("PKCS12");
    ds_ks.load(null, null);
    ds_ks.setKeyEntry("srv", dss_leaf_keys.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { dss_leaf });
    KeyManagerFactory ds_kmf = KeyManagerFactory.getInstance("SunX509");
    ds_kmf.init(ds_ks, "pw".toCharArray());
    SSLContext ds_srv_ctx = SSLContext.getInstance("TLS");
    ds_srv_ctx.init(ds_kmf.getKeyManagers(), null, null);
    File ds_reg = new File(dss_home, "reg-handshake.xml");
    dss_home.mkdirs();
    // localhost matches the leaf's SAN and completes the handshake; other.example hits the
    // name-mismatch REJECT and aborts it.
    for (String str_target : new String[] { "localhost", "other.example" })
    {
      try (SSLServerSocket ds_srv = (SSLServerSocket) ds_srv_ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
        // The server writes one byte and waits for one, so the client can confirm data flows.
        // Exceptions are swallowed because the rejected run breaks the connection.
        Thread ds_t = new Thread(() -> {
          try (SSLSocket s = (SSLSocket) ds_srv.accept()) { s.getOutputStream().write(42); s.getOutputStream().flush(); s.getInputStream().read(); }
          catch (Exception e) { }
        });
        ds_t.start();
        c_tls_trustmanager ds_tm = m_manager(new Security_unit(m_init(Map.of(Certificate_policy.END_CERT_NAME_MISMATCH, Policy_action.REJECT))),
          str_target, ds_reg, DS_NO_ASK);
        SSLContext ds_ctx = SSLContext.getInstance("TLS");
        ds_ctx.init(null, new TrustManager[] { ds_tm }, null);
        try (SSLSocket s = (SSLSocket) ds_ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), ds_srv.getLocalPort()))
        {
          s.startHandshake();
          assertEquals("localhost", str_target);
          assertEquals(42, s.getInputStream().read());
          s.getOutputStream().write(1);
        }
        catch (SSLHandshakeException e)
        {
          assertEquals("other.example", str_target);
          assertTrue(ds_tm.m_get_last_exception() instanceof c_tls_trustmanager.dsd_certificate_reject_exception);
        }
        // A bounded join so a stuck server thread cannot hang the test.
        ds_t.join(5000);
      }
    }
  }

  @Test
  public void m_load_trust_and_key_managers() throws Exception
  {
    // a root from the JDK's cacerts is trusted once the system store is loaded
    KeyStore ds_cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
    // Takes the first cacerts alias and treats it as a self-signed root.
    X509Certificate ds_jdk_root = (X509Certificate) ds_cacerts.getCertificate(ds_cacerts.aliases().nextElement());
    Security_unit ds_unit = new Security_unit(m_init(new HashMap<>()));
    c_tls_trustmanager ds_tm = m_manager(ds_unit, "x", new File(dss_home, "r.xml"), DS_NO_ASK);
    // Hostname checks are turned off because the target "x" matches no JDK root name.
    ds_tm.m_set_hostname_checks(false);
    // Before the system store is loaded, the only root is the test CA, so the JDK root is refused.
    try { ds_tm.checkServerTrusted(new X509Certificate[] { ds_jdk_root }, "RSA"); fail(); } catch (java.security.cert.CertificateException e) { }
    // Passed as a mutable ArrayList.
    ds_tm.m_load_trust_managers(new ArrayList<>(List.of("JavaSystem")));
    ds_tm.checkServerTrusted(new X509Certificate[] { ds_jdk_root }, "RSA");
    // the user's deployment key store file
    File ds_sec = new File(dss_home, ".java/deployment/security");
    ds_sec.mkdirs();
    // Creates an empty deployment.properties and writes trusted.clientcerts as a JKS store with an
    // empty password under deployment/security.
    new File(dss_home, ".java/deployment/deployment.properties").createNewFile();
    KeyStore ds_jks = KeyStore.getInstance("jks");
    ds_jks.load(null, null);
    ds_jks.setKeyEntry("client", dss_leaf_keys.getPrivate(), new char[0], new java.security.cert.Certificate[] { dss_leaf, dss_ca });
    try (FileOutputStream ds_out = new FileOutputStream(new File(ds_sec, "trusted.clientcerts"))) { ds_jks.store(ds_out, new char[0]); }
    // No key managers exist until m_load_key_managers runs.
    assertTrue(ds_tm.m_get_key_managers().isEmpty());
    ds_tm.m_load_key_managers(new ArrayList<>(List.of("JavaUser")));
    List<KeyManager> ds_kms = ds_tm.m_get_key_managers();
    assertEquals(1, ds_kms.size());
    assertEquals(dss_leaf, ((X509KeyManager) ds_kms.get(0)).getCertificateChain("client")[0]);
  }

  @Test
  public void m_name_helpers() throws Exception
  {
    // Matching ignores case. A wildcard stands for exactly one leftmost label, so it matches
    // neither the bare domain, nor two labels, nor a single-label suffix like "*.com", nor a
    // second wildcard.
    assertTrue(c_tls_trustmanager.m_verify_hostname("localhost", "LOCALHOST"));
    assertTrue(c_tls_trustmanager.m_verify_hostname("a.wild.example", "*.wild.example"));
    assertFalse(c_tls_trustmanager.m_verify_hostname("wild.example", "*.wild.example"));
    assertFalse(c_tls_trustmanager.m_verify_hostname("a.b.wild.example", "*.wild.example"));
    assertFalse(c_tls_trustmanager.m_verify_hostname("x.com", "*.com"));
    assertFalse(c_tls_trustmanager.m_verify_hostname("a.x.y", "*.*.y"));
    // Matches through the "*.wild.example" SAN; a null SAN collection never matches.
    assertTrue(c_tls_trustmanager.m_verify_alternative_names("b.wild.example", dss_leaf.getSubjectAlternativeNames()));
    assertFalse(c_tls_trustmanager.m_verify_alternative_names("other.example", dss_leaf.getSubjectAlternativeNames()));
    assertFalse(c_tls_trustmanager.m_verify_alternative_names("localhost", null));
    // The leaf's DNS SANs are returned; the CA has no SANs, so its CN is returned instead.
    assertEquals(new HashSet<>(List.of("localhost", "*.wild.example")), c_tls_trustmanager.m_get_all_subject_names(dss_leaf));
    assertEquals(new HashSet<>(List.of("Test CA")), c_tls_trustmanager.m_get_all_subject_names(dss_ca));
    // When several CNs are present, the last one is returned; a name with no CN throws.
    assertEquals("c", dsd_rfc_2253.m_get_common_name(new X500Principal("CN=a,O=b,CN=c")));
    try { dsd_rfc_2253.m_get_common_name(new X500Principal("O=b")); fail(); } catch (c_tls_trustmanager.dsd_no_common_name_exception e) { }
  }

  @Test
  public void m_security_unit_proxy() throws Exception
  {
    // The input is comma-separated NAME=action pairs with lower-case actions; an unknown name or
    // action throws IllegalArgumentException.
    Map<Certificate_policy, Policy_action> ds_map = c_security_unit_proxy.m_parse_policies("END_CERT_EXPIRED=accept,NO_TRUSTED_ROOT=reject");
    assertEquals(Map.of(Certificate_policy.END_CERT_EXPIRED, Policy_action.ACCEPT, Certificate_policy.NO_TRUSTED_ROOT, Policy_action.REJECT), ds_map);
    try { c_security_unit_proxy.m_parse_policies("NO_SUCH=accept"); fail(); } catch (IllegalArgumentException e) { }
    try { c_security_unit_proxy.m_parse_policies("NO_TRUSTED_ROOT=maybe"); fail(); } catch (IllegalArgumentException e) { }
    c_security_unit_proxy ds_proxy = new c_security_unit_proxy(m_init(Map.of(Certificate_policy.NO_TRUSTED_ROOT, Policy_action.REJECT)));
    File ds_reg = new File(dss_home, "reg-proxy.xml");
    dss_home.mkdirs();
    X509Certificate[] dsr_chain = { dss_unknown_root_leaf };
    try { m_manager(ds_proxy, "localhost", ds_reg, DS_NO_ASK).checkServerTrusted(dsr_chain, "RSA"); fail(); }
    catch (c_tls_trustmanager.dsd_certificate_reject_exception e) { }
    // The override applies to managers created afterwards, turning the earlier rejection into a
    // pass.
    ds_proxy.m_override_policies(c_security_unit_proxy.m_parse_policies("NO_TRUSTED_ROOT=accept"));
    m_manager(ds_proxy, "localhost", ds_reg, DS_NO_ASK).checkServerTrusted(dsr_chain, "RSA");
  }
}
