// Stand-in for hob.ssl.CF of the TLS library (outside code that can't be had here): the TLS
// configuration source, filled by the caller through its setters.
package hob.ssl;

import hob.ssl.sec_unit.Certificate_policy;
import hob.ssl.sec_unit.Cipher_list;
import hob.ssl.sec_unit.Policy_action;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CF
{
  public final Map<Certificate_policy, Policy_action> dsc_policies = new EnumMap<>(Certificate_policy.class);
  public Cipher_list dsc_ciphers = new Cipher_list();
  public List<String> dsc_protocols = new ArrayList<>();
  public List<String> dsc_signature_algorithms = new ArrayList<>();
  public int imc_timeout;
  public boolean boc_external_store;

  public void m_set_certificate_policy(Certificate_policy dsp_policy, Policy_action dsp_action)
  {
    dsc_policies.put(dsp_policy, dsp_action);
  }

  public void m_set_protocols(List<String> dsp_protocols) { dsc_protocols = dsp_protocols; }

  public void m_set_signature_algorithms(List<String> dsp_algorithms) { dsc_signature_algorithms = dsp_algorithms; }

  public void m_set_timeout(int imp_timeout) { imc_timeout = imp_timeout; }

  public void m_set_use_external_store(boolean bop_external) { boc_external_store = bop_external; }
}
