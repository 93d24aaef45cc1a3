// Stand-in for hob.ssl.sec_unit.Certificate_policy of the TLS library (outside code that can't be
// had here): the certificate problems a policy decides on.
package hob.ssl.sec_unit;

public enum Certificate_policy
{
  CERTIFICATE_REVOKED, VALIDITY_FORTHCOMING, END_CERT_EXPIRED, INTERMEDIATE_EXPIRED, ROOT_EXPIRED,
  OCSP_UNAVAILABLE, NO_TRUSTED_ROOT, END_CERT_NAME_MISMATCH
}
