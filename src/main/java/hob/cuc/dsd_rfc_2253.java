package hob.cuc;

import hob.cuc.sec.c_tls_trustmanager;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class dsd_rfc_2253 {
	public static String m_get_common_name(X500Principal adsp_principal) throws c_tls_trustmanager.dsd_no_common_name_exception{
		String sql_canonical_format_rfc2253 = adsp_principal.getName();
		LdapName dsl_ldap_name = null;
		InvalidNameException exc_invnam = null;
		try {
			// The canonical name is parsed into RDNs; a malformed string jumps to the catch.
			dsl_ldap_name = new LdapName(sql_canonical_format_rfc2253);
			// LdapName puts the rightmost component at index 0, so for "CN=a,O=b,CN=c" the loop
			// returns c.
			for (Rdn dsl_rdn : dsl_ldap_name.getRdns()) {
				String sql_type = dsl_rdn.getType();
				if (!sql_type.equalsIgnoreCase("CN")) {
					continue;
				}
				String sql_cn = (String)dsl_rdn.getValue();
				return sql_cn;
			}
		} catch (InvalidNameException exc_innam) {
			exc_invnam = exc_innam;
		}
		// Reached when no CN exists or parsing failed; the parse exception, if any, becomes the
		// cause.
		throw new c_tls_trustmanager.dsd_no_common_name_exception(adsp_principal.toString(), exc_invnam);
	}
}
