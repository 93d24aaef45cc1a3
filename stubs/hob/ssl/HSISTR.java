// Stand-in for hob.ssl.HSISTR of the TLS library (outside code that can't be had here): the TLS
// init structure, a configuration and a certificate store.
package hob.ssl;

import hob.ssl.sec_unit.Certificate_store;

public class HSISTR
{
  public final CF dsc_config;
  public final Certificate_store dsc_cert_store;

  public HSISTR(CF dsp_config, Certificate_store dsp_cert_store)
  {
    dsc_config = dsp_config;
    dsc_cert_store = dsp_cert_store;
  }

  public HSISTR m_shallow_clone()
  {
    return new HSISTR(dsc_config, dsc_cert_store);
  }
}
