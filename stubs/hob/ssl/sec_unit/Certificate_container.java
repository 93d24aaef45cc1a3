// Stand-in for hob.ssl.sec_unit.Certificate_container of the TLS library (outside code that can't
// be had here): one stored certificate.
package hob.ssl.sec_unit;

import java.security.cert.Certificate;

public class Certificate_container
{
  private final Certificate dsc_cert;

  public Certificate_container(Certificate dsp_cert) { dsc_cert = dsp_cert; }

  public Certificate m_get_certificate() { return dsc_cert; }
}
