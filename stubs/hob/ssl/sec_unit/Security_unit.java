// Stand-in for hob.ssl.sec_unit.Security_unit of the TLS library (outside code that can't be had
// here): the configuration and certificate store of a TLS session.
package hob.ssl.sec_unit;

import hob.ssl.HSISTR;

public class Security_unit
{
  private final Tls_legacy_configuration dsc_config;
  private final Certificate_store dsc_cert_store;

  public Security_unit(HSISTR dsp_init) throws Security_parse_exception
  {
    dsc_config = new Tls_legacy_configuration(dsp_init.dsc_config);
    dsc_cert_store = dsp_init.dsc_cert_store;
  }

  public Tls_legacy_configuration m_get_config() { return dsc_config; }

  public Certificate_store m_get_cert_store() { return dsc_cert_store; }
}
