// Stand-in for hob.ssl.sec_unit.Tls_legacy_configuration of the TLS library (outside code that
// can't be had here): the TLS settings read from a CF.
package hob.ssl.sec_unit;

import hob.ssl.CF;
import java.util.List;
import java.util.Map;

public class Tls_legacy_configuration
{
  private final CF dsc_cf;

  public Tls_legacy_configuration(CF dsp_cf) throws Security_parse_exception
  {
    dsc_cf = dsp_cf;
  }

  public Map<Certificate_policy, Policy_action> m_get_certificate_policies() { return dsc_cf.dsc_policies; }

  public Cipher_list m_get_cipher_list() { return dsc_cf.dsc_ciphers; }

  public List<String> m_get_protocols() { return dsc_cf.dsc_protocols; }

  public List<String> m_get_signature_algorithms() { return dsc_cf.dsc_signature_algorithms; }

  public int m_get_timeout() { return dsc_cf.imc_timeout; }

  public boolean m_use_external_store() { return dsc_cf.boc_external_store; }
}
