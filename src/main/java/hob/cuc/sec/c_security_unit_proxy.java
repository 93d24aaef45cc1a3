/*
 * Wraps a security unit so that its TLS configuration can carry certificate-policy overrides,
 * while every other setting still comes from the underlying configuration. The constructor hands a
 * shallow clone of the given configuration to the base class. It then wraps the base class's
 * configuration in an inner proxy that copies its policy map. Overrides arrive either as a map or
 * as comma-separated key/value text that is parsed into enum values, and they are merged into that
 * copy. m_get_config returns the proxy, so callers see the merged policies.
 */
package hob.cuc.sec;

import hob.cuc.c_datahelper;
import hob.cuc.c_mutableoptions;
import hob.ssl.CF;
import hob.ssl.HSISTR;
import hob.ssl.encode.Encoder_process_exception;
import hob.ssl.sec_unit.Certificate_policy;
import hob.ssl.sec_unit.Cipher_list;
import hob.ssl.sec_unit.Policy_action;
import hob.ssl.sec_unit.Security_parse_exception;
import hob.ssl.sec_unit.Security_unit;
import hob.ssl.sec_unit.Tls_legacy_configuration;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_security_unit_proxy extends Security_unit
{

  /**
   * Delegates the cipher list, protocols, timeout, signature algorithms and external-store flag to
   * the wrapped configuration, but answers certificate policies from its own map.
   */
  private static class c_tls_configuration_proxy extends Tls_legacy_configuration
  {
    private Tls_legacy_configuration dsc_peer;

    /**
     * Read-only view returned by m_get_certificate_policies, rebuilt by m_commit_policies after
     * each change to dsc_policies.
     */
    private Map<Certificate_policy, Policy_action> dsc_policies_unmodifieable;

    /**
     * Working copy that overrides are written into; the EnumMap keeps one action per policy, so a
     * later override replaces an earlier one.
     */
    private Map<Certificate_policy, Policy_action> dsc_policies;

    public c_tls_configuration_proxy(Tls_legacy_configuration p_config) throws Security_parse_exception
    {
        // The base is built from a fresh CF, not the peer's data; the getters overridden below
        // read from dsc_peer or the local map instead.
        super(new CF());
        dsc_peer = p_config;
        // Copying keeps overrides out of the peer's map; if the peer returns an empty map that is
        // not itself an EnumMap, the EnumMap copy constructor throws IllegalArgumentException.
        dsc_policies = new EnumMap<Certificate_policy, Policy_action>( p_config.m_get_certificate_policies() );
        m_commit_policies();
    }

    private void m_commit_policies()
    {
      dsc_policies_unmodifieable = Collections.unmodifiableMap( dsc_policies );
    }

    public void m_override_policies( final Map<Certificate_policy, Policy_action> p_policies_overriec )
    {
      // A null override map leaves the policies unchanged.
      if ( null == p_policies_overriec )
        return;
      // Policies absent from the override keep their current action; present ones replace it.
      for ( Map.Entry<Certificate_policy, Policy_action> dsl_cursor : p_policies_overriec.entrySet() )
        dsc_policies.put( dsl_cursor.getKey(), dsl_cursor.getValue() );
      m_commit_policies();
    }

    @Override
    public Map<Certificate_policy, Policy_action> m_get_certificate_policies()
    {
      return dsc_policies_unmodifieable;
    }

    @Override
    public Cipher_list m_get_cipher_list()
    {
      return dsc_peer.m_get_cipher_list();
    }

    @Override
    public List<String> m_get_protocols()
    {
      return dsc_peer.m_get_protocols();
    }

    @Override
    public int m_get_timeout()
    {
      return dsc_peer.m_get_timeout();
    }

    @Override
    public List<String> m_get_signature_algorithms()
    {
      return dsc_peer.m_get_signature_algorithms();
    }

    @Override
    public boolean m_use_external_store()
    {
      return dsc_peer.m_use_external_store();
    }
  }


  private c_tls_configuration_proxy dsc_configuration;

  public c_security_unit_proxy(final HSISTR p_config) throws Encoder_process_exception, Security_parse_exception
  {
    super( p_config.m_shallow_clone() );
    // super.m_get_config() is called explicitly because this class's own override returns
    // dsc_configuration, which is still null at this point.
    this.dsc_configuration = new c_tls_configuration_proxy( super.m_get_config() );
  }

  /**
   * Matches the exact, case-sensitive constant name; any other text throws
   * IllegalArgumentException, and a null argument throws NullPointerException.
   */
  public static Certificate_policy m_parse_certificate_policy( final String p_policy )
  {
    if ( p_policy.equals( "CERTIFICATE_REVOKED" ) )
      return Certificate_policy.CERTIFICATE_REVOKED;
    if ( p_policy.equals( "VALIDITY_FORTHCOMING" ) )
      return Certificate_policy.VALIDITY_FORTHCOMING;
    if ( p_policy.equals( "END_CERT_EXPIRED" ) )
      return Certificate_policy.END_CERT_EXPIRED;
    if ( p_policy.equals( "INTERMEDIATE_EXPIRED" ) )
      return Certificate_policy.INTERMEDIATE_EXPIRED;
    if ( p_policy.equals( "ROOT_EXPIRED" ) )
      return Certificate_policy.ROOT_EXPIRED;
    if ( p_policy.equals( "OCSP_UNAVAILABLE" ) )
      return Certificate_policy.OCSP_UNAVAILABLE;
    if ( p_policy.equals( "NO_TRUSTED_ROOT" ) )
      return Certificate_policy.NO_TRUSTED_ROOT;
    if ( p_policy.equals( "END_CERT_NAME_MISMATCH" ) )
      return Certificate_policy.END_CERT_NAME_MISMATCH;
    throw new IllegalArgumentException( "Unknown policy: " + p_policy );
  }

  /**
   * Only the lower-case words accept, reject and prompt are recognised; anything else throws
   * IllegalArgumentException.
   */
  public static Policy_action m_parse_policy_action( final String p_action )
  {
    if ( p_action.equals( "accept" ) )
      return Policy_action.ACCEPT;
    if ( p_action.equals( "reject" ) )
      return Policy_action.REJECT;
    if ( p_action.equals( "prompt" ) )
      return Policy_action.PROMPT;
    throw new IllegalArgumentException( "Unknown policy action: " + p_action );
  }

  /**
   * Splits p_spec on commas, collects the key/value pairs into options, and converts each key and
   * value with the two parsers above; a single unknown name fails the whole call.
   */
  public static Map<Certificate_policy, Policy_action> m_parse_policies( final String p_spec )
  {
    c_mutableoptions dsl_kvp = new c_mutableoptions( 32 );
    c_datahelper.parse_key_value_pairs( c_datahelper.split_string( p_spec, ',' ), dsl_kvp, 0 );
    // A HashMap is enough here, because the proxy copies the entries into its own EnumMap when
    // they are applied.
    Map<Certificate_policy, Policy_action> dsl_result = new HashMap<Certificate_policy, Policy_action>();
    for ( String dsl_cursor : dsl_kvp.get_keys() )
      dsl_result.put( m_parse_certificate_policy( dsl_cursor ), m_parse_policy_action( dsl_kvp.get( dsl_cursor ) ) );
    return dsl_result;
  }

  public void m_override_policies( final Map<Certificate_policy, Policy_action> p_policies_overriec )
  {
    this.dsc_configuration.m_override_policies( p_policies_overriec );
  }

  /**
   * Text form of m_override_policies: parses p_spec, then merges the result.
   */
  public void m_overrice_policies( final String p_spec )
  {
    this.m_override_policies( m_parse_policies( p_spec ) );
  }

  /**
   * Returns the proxy rather than the base's configuration, so callers get the merged policy map.
   */
  @Override
  public Tls_legacy_configuration m_get_config()
  {
    return this.dsc_configuration;
  }

}

// EOF
