// Stand-in for hob.ssl.sec_unit.Certificate_store of the TLS library (outside code that can't be
// had here): the issuer, end and root certificates the caller stores.
package hob.ssl.sec_unit;

import java.util.ArrayList;
import java.util.List;

public class Certificate_store
{
  private final List<Certificate_container> dsc_issuers = new ArrayList<>();
  private final List<Certificate_container> dsc_end_certs = new ArrayList<>();
  private final List<Certificate_container> dsc_roots = new ArrayList<>();

  public List<Certificate_container> m_get_issuers() { return dsc_issuers; }

  public List<Certificate_container> m_get_end_certs() { return dsc_end_certs; }

  public List<Certificate_container> m_get_roots() { return dsc_roots; }
}
