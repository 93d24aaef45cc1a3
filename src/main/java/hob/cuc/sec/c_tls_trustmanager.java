/*
 * Decides during a TLS handshake whether a server's certificate chain is accepted, acting as an
 * X509TrustManager. m_init_tls_session must be called before any handshake to supply the target
 * names, the shared options, the registry manager and the user decider. m_load_trust_managers and
 * m_load_key_managers fill the factory lists from the configured store names. checkServerTrusted
 * first looks up the end certificate's SHA-1 hash in the session options and the registry of
 * trusted hosts, then checks host names, tries the extra trust managers and otherwise walks the
 * chain against the Security_unit certificate store. Each failure is accepted, rejected or
 * collected by the configured policy, and collected problems go to the user decider, whose answer
 * may store the host permanently.
 */
package hob.cuc.sec;

import hob.cuc.c_const;
import hob.cuc.c_datahelper;
import hob.cuc.c_mutableoptions;
import hob.cuc.c_system;
import hob.cuc.ca_registry;
import hob.cuc.dsd_rfc_2253;
import hob.logging.i_logger;
import hob.ssl.sec_unit.Certificate_container;
import hob.ssl.sec_unit.Certificate_policy;
import hob.ssl.sec_unit.Certificate_store;
import hob.ssl.sec_unit.Policy_action;
import hob.ssl.sec_unit.Security_unit;
import hob.ssl.sec_unit.Tls_legacy_configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * Defines the policy, how the connection decides, if a server is a trusted host
 * or not. This is executed during the SSL handshake and uses all certificates
 * build from the service provider, the operating system and the HOBurst
 * configuration.
 * </p>
 */
	public class c_tls_trustmanager
		implements X509TrustManager
	{
	/**
	 * <p>
	 * Simple gui for asking the user.
	 * </p>
	 */
		public interface i_certificate_decider
		{
			/**
			 * Receives the comma-joined targets, the collected problem texts, the end certificate
			 * and its SHA-1 hash; m_handle_user_decision reads the result as 1 for accept
			 * permanently, 2 for accept for this session only, and any other value as a rejection.
			 */
			int m_decide(String str_target, String[] strrc_problems, X509Certificate dsp_certificate, byte[] byrc_hash);
		}

	/**
	 * <p>
	 * This is a handle to the trust store.
	 * </p>
	 */
		public interface i_registry_manager
		{
			/**
			 * Called with true for the lookup in m_is_trusted_host and with false before saving a
			 * host; in both uses the caller disposes the returned registry in a finally block.
			 */
			ca_registry open(boolean boc_readonly)
				throws ca_registry.ca_registry_exception, IOException, InterruptedException;
		}

	    /**
	     * The trust and key manager lists start empty and are only filled by the m_load_ methods,
	     * so without those calls m_check_additional_trustmanagers finds nothing and every chain is
	     * checked by the own chain walk.
	     */
	    public c_tls_trustmanager(Security_unit dsp_sec_unit, i_logger dsp_logger)
		{
			// the problem texts come from c_const
			c_const.init_txt();
			dsc_sec_unit = dsp_sec_unit;
				dsc_logger = dsp_logger;
				ds_trustmanagers = new ArrayList<>();
				ds_keymanagers = new ArrayList<>();
		}

	    public void m_init_tls_session(String str_target,
									   c_mutableoptions dsp_options,
									   i_registry_manager registry_mgr,
									   i_certificate_decider dsp_cert_decider)
	    {
			// Wraps the single target into a one-element array so that all later checks work on a
			// target list.
			m_init_tls_session(new String[] { str_target }, dsp_options, registry_mgr, dsp_cert_decider);
		}

		public void m_init_tls_session(String[] strrc_targets,
		                               c_mutableoptions dsp_options,
									   i_registry_manager dsp_registry_mgr,
									   i_certificate_decider dsp_cert_decider)
	    {
			// A null or empty list becomes a single empty target, so loops over targets still run
			// once; an empty target is never found as a trusted host and never matches a
			// certificate name.
			if ((strrc_targets == null) || (strrc_targets.length == 0))
			strrc_targets = new String[] { "" };

		// These four fields are read during checkServerTrusted; calling the handshake check before
		// this method leaves them null.
		dsc_options = dsp_options;
		this.strrc_targets = strrc_targets;
			dsc_registry_mgr = dsp_registry_mgr;
			dsc_certificate_decider = dsp_cert_decider;
		}

		public void m_set_hostname_checks(boolean dsp_do_hostname_checks)
		{
			// When false, the host name step in checkServerTrusted_aux is skipped entirely, so a
			// name mismatch is neither a policy action nor a user problem.
			boc_do_hostname_checks = dsp_do_hostname_checks;
		}

		// without the KeyUsage extension the key is unrestricted (RFC 5280)
		private static boolean m_key_usage(X509Certificate dsp_cert, int im_bit)
		{
			// The returned array is indexed by the KeyUsage bit number; a certificate without the
			// extension passes every bit test.
			boolean[] bor_usage = dsp_cert.getKeyUsage();
			return bor_usage == null || bor_usage[im_bit];
		}

		private static boolean m_key_usage_ca(X509Certificate dsp_cert)
		{
			// Bit 5 of KeyUsage is keyCertSign, required for every chain element above the end
			// certificate.
			return m_key_usage(dsp_cert, 5);
		}

		private static boolean m_key_usage_tls_server(X509Certificate dsp_cert)
		{
			// Bit 2 of KeyUsage is keyEncipherment, which the end certificate must carry or the
			// handshake check throws.
			return m_key_usage(dsp_cert, 2);
		}

		private static boolean m_match_hostname_wildcard(String str_hostname, String str_common_name)
		{
			if (str_hostname == null)
			return false;
	
			if (str_hostname.equalsIgnoreCase(str_common_name) == true)
			return true;
	
			// Only a wildcard as the whole first label is supported; a pattern such as
			// w*.example.com fails here.
			if (str_common_name.startsWith("*.") == false)
			return false;
	
		String sub = str_common_name.substring(1);
	
			// reject something like *.*
			if (sub.contains("*") == true)
			return false;
	
			// reject something like *.com only 2 labels
			if (sub.indexOf(".") < 0)
			return false;
	
			// The second dot must exist after position 0, so *.com gives sub .com without a
			// further dot and is refused, while *.example.com passes.
			if (sub.indexOf(".", 1) < 0)
			return false;
	
		// The wildcard stands for exactly one label: a.b.example.com cuts to .b.example.com, which
		// does not equal .example.com, and a host without any dot fails.
		int pos = str_hostname.indexOf('.');
	
			if (pos < 0)
			return false;
	
			return sub.equalsIgnoreCase(str_hostname.substring(pos)) ? true : false;
		}

		private static boolean m_verify_hostnames(String[] strrc_hostnames, X509Certificate dsp_cert)
		{
			// Succeeds as soon as any one target matches the certificate; a parsing failure for
			// one target just moves on to the next.
			for (String str : strrc_hostnames)
			try
			{
				if (m_verify_hostname(str, dsp_cert) == false)
				continue;
	
			return true;
			}
			catch (CertificateParsingException dsp_ctx)
			{}
	
			return false;
		}

		/**
		 * Public entry for comparing a name against one common name or pattern, with the same
		 * exact or single-label wildcard rules.
		 */
		public static boolean m_verify_hostname(String str_hostname, String str_common_name_refid_pattern)
		{
			return m_match_hostname_wildcard(str_hostname, str_common_name_refid_pattern);
		}

		public static boolean m_verify_alternative_names(String str_hostname, Collection<List<?>> alt_names)
		{
			// Only entries of GeneralName type 2 (DNS name) and 7 (IP address) are compared; each
			// entry is a list whose first item is the type and second the value.
			if (alt_names == null)
			return false;
	
			for (List entry : alt_names)
			{
			Integer id = (Integer) entry.get(0);
	
				if ((id != 2) && (id != 7))
				continue;
	
				if (m_match_hostname_wildcard(str_hostname, (String) entry.get(1)) == true)
				return true;
			}
	
			return false;
		}

		public static Collection<String> m_get_all_subject_names(X509Certificate dsp_cert)
	    throws CertificateParsingException, dsd_no_common_name_exception
		{
			// Collects the names shown in the mismatch message; a set removes duplicate names.
			HashSet<String> hs_alt_names = new HashSet<String>();
	
		Collection<List<?>> alt_names = dsp_cert.getSubjectAlternativeNames();
	
			// The same rule as host name checking applies: when alternative names are present the
			// subject common name is not listed at all.
			if (alt_names != null)
			{
				for (List entry : alt_names)
				{
				Integer id = (Integer) entry.get(0);
		
					if ((id != 2) && (id != 7))
					continue;
		
					hs_alt_names.add((String) entry.get(1));
				}
			}
			else
			hs_alt_names.add(dsd_rfc_2253.m_get_common_name(dsp_cert.getSubjectX500Principal()));
	
			return hs_alt_names;
		}

		private static boolean m_verify_hostname(String str_hostname, X509Certificate dsp_cert)
		throws CertificateParsingException
		{
		Collection<List<?>> alt_names = dsp_cert.getSubjectAlternativeNames();
	
			// Alternative names take precedence: if the extension exists, only its DNS and IP
			// entries count, even if none of them is a DNS name.
			if (alt_names != null)
			return m_verify_alternative_names(str_hostname, alt_names);
	
			try
			{
			// A subject without a common name yields false instead of an exception, so such
			// certificates simply fail the name check.
			String common_name = dsd_rfc_2253.m_get_common_name(dsp_cert.getSubjectX500Principal());
	
				return m_verify_hostname(str_hostname, common_name);
			}
			catch (dsd_no_common_name_exception dsp_ctx)
			{
				return false;
			}
		}

	/**
	 * <p>
	 * Returns the issuer certificates of the certificate store.
	 * </p>
	 */
	    @Override
	    public X509Certificate[] getAcceptedIssuers()
	    {
			// The array follows the order of the certificate store's issuer list, one entry per
			// container.
			List<Certificate_container> issuers = dsc_sec_unit.m_get_cert_store().m_get_issuers();
			X509Certificate[] target = new X509Certificate[issuers.size()];

		int i = 0;

			for (Certificate_container dst_issuer : issuers)
			{
				target[i] = (X509Certificate) dst_issuer.m_get_certificate();
				i++;
			}

			return target;
	    }

	/**
	 * <p>
	 * Client certificates are not supported in this usage and so a certificate exception will
	 * be raised.
	 * </p>
	 */
	    @Override
	    public void checkClientTrusted(X509Certificate[] dsrp_certificate_chain, String str_authtype)
	    throws CertificateException
		{
	    	// Any client chain is refused, so this trust manager can only be used on the client
	    	// side of a connection.
	    	throw new CertificateException("not supported");
		}

		private boolean m_check_additional_trustmanagers(X509Certificate[] dsrp_certificate_chain, String str_authtype)
		{
			// Factories are tried in the order m_load_trust_managers added them; the first X509
			// trust manager that accepts the chain ends the search with true.
			for (int i = 0, iLen = ds_trustmanagers.size(); i < iLen; i++)
			{
			TrustManagerFactory mgr_factory = ds_trustmanagers.get(i);
	
				for (TrustManager mgr : mgr_factory.getTrustManagers())
				{
					if ((mgr instanceof X509TrustManager) == false)
					continue;

				X509TrustManager xmgr = (X509TrustManager) mgr;

					try
					{
						xmgr.checkServerTrusted(dsrp_certificate_chain, str_authtype);
						dsc_logger.debug(STR_C, "checkServerTrusted", "trust manager " + i + " succeeded");
	
						return true;
					}
					catch (CertificateException dsp_ctx)
					{
						// A refusal by one manager is only logged at debug level so that the
						// remaining managers still get a chance.
						dsc_logger.debug(STR_C, "checkServerTrusted", "trust manager " + i + " failed", dsp_ctx);
					}
		    		catch (RuntimeException dsp_ctx)
		    		{
						dsc_logger.debug(STR_C, "checkServerTrusted", "trust manager " + i + " failed", dsp_ctx);
		    		}
	    		}
			}
	
			return false;
		}

		public CertificateException m_get_last_exception()
		{
			// Holds the exception of the most recent checkServerTrusted call, or null if that call
			// succeeded.
			return dsc_last_exception;
		}

	/**
	 * <p>
	 * Checks if the target of the connection is a trusted host. The certificate may be
	 * trusted by the configured stores or it can be accepted per dialogue with the user.
	 * </p>
	 */
	    @Override
	    public void checkServerTrusted(X509Certificate[] dsrp_certificate_chain, String str_authtype)
	    throws CertificateException
		{
	    	try
	    	{
	    		// Cleared first so a successful handshake does not report the failure of an
	    		// earlier one.
	    		dsc_last_exception = null;
				checkServerTrusted_aux(dsrp_certificate_chain, str_authtype);
	    	}
	    	catch (CertificateException dsp_ctx)
	    	{
	    		// Kept before rethrowing so callers can inspect the reason after the TLS layer has
	    		// wrapped or replaced the exception.
	    		dsc_last_exception = dsp_ctx;
	    		throw dsp_ctx;
	    	}
		}

		private void checkServerTrusted_aux(X509Certificate[] dsrp_certificate_chain, String str_authtype)
		throws CertificateException
		{
			if (dsc_logger.is_debug_enabled())
			{
				dsc_logger.debug(STR_C, "checkServerTrusted", "authentication type " + str_authtype);

				for (X509Certificate dsp_chain : dsrp_certificate_chain)
				{
			    	dsc_logger.debug(STR_C, "checkServerTrusted", "cert " + dsp_chain.getSubjectX500Principal().getName());
				}
			}

			if ((dsrp_certificate_chain == null) || (dsrp_certificate_chain.length == 0))
			throw new IllegalArgumentException("No certificate in chain");

		// Only the end certificate's hash identifies a trusted host; the rest of the chain is not
		// part of the stored identity.
		X509Certificate dsp_certificate = dsrp_certificate_chain[0];
		byte[] hash;

			try
			{
				// SHA-1 of the DER encoding; the same 20-byte value is compared with the session
				// option, stored in the registry and passed to the decider.
				hash = MessageDigest.getInstance("SHA1").digest(dsp_certificate.getEncoded());
			}
			catch (NoSuchAlgorithmException dsp_ctx)
			{
				throw new RuntimeException(dsp_ctx);
			}

			// A host already accepted for this target and hash returns at once, so none of the
			// name, key usage, validity or root checks below run.
			for (String str_target : strrc_targets)
			if (m_is_trusted_host(str_target, hash) == true)
			return;

		// A set, so identical problem texts from several chain elements (such as two path length
		// violations) reach the user only once.
		HashSet<String> hs_problems = new HashSet<String>();

			if ((boc_do_hostname_checks == true) && (m_verify_hostnames(strrc_targets, dsp_certificate) == false))
			{
			String str_alt_names = c_datahelper.list_to_string(m_get_all_subject_names(dsp_certificate), ',', -1);
			String str_problem = c_datahelper.printf(c_const.STR_SSLCERT_MSG_CN_INVALID,
				c_datahelper.array_to_string(strrc_targets, ','), str_alt_names);

				// Policy ACCEPT ignores the mismatch, REJECT throws at once, and otherwise the
				// text is collected for the user decision.
				m_do_policy_action(hs_problems, dsc_sec_unit.m_get_config().m_get_certificate_policies(),
					Certificate_policy.END_CERT_NAME_MISMATCH, str_problem);
			}

			// If any extra trust manager accepts the chain, the own chain walk is skipped, but
			// problems already collected for the host name still go to the user.
			if (m_check_additional_trustmanagers(dsrp_certificate_chain, str_authtype) == false)
			{
			boolean boc_trusted_root_cert = false;
			Map<Certificate_policy, Policy_action> mp_policies = dsc_sec_unit.m_get_config().m_get_certificate_policies();

					// Walks the chain from the end certificate upward; a self-signed certificate
					// found in the matching store breaks the walk because it is taken as the trust
					// anchor.
					for (int i = 0, iLen = dsrp_certificate_chain.length; i < iLen; i++)
					{
					X509Certificate dsp_cert = dsrp_certificate_chain[i];
		
						if (i == 0)
						{
							// A wrong key usage throws without consulting the policy or the user,
							// unlike validity and root problems.
							if (m_key_usage_tls_server(dsp_cert) == false)
							throw new dsd_certificate_key_usage_exception(c_const.STR_SSLCERT_MSG_KEY_USAGE_NO_SERVER);
		
						// Index 0 means any path length constraint on the end certificate never
						// sets bit 8.
						int brc_validity = m_validate_cert(dsp_cert, 0);
		
							if ((brc_validity & 1) != 0)
							m_do_policy_action(hs_problems, mp_policies, Certificate_policy.VALIDITY_FORTHCOMING,
								c_const.STR_SSLCERT_MSG_END_CERT_NOT_YET_VALID);
		
							if ((brc_validity & 2) != 0)
							m_do_policy_action(hs_problems, mp_policies, Certificate_policy.END_CERT_EXPIRED,
								c_const.STR_SSLCERT_MSG_END_CERT_EXPIRED_OR_INVALID);
		
							if ((brc_validity & 4) != 0)
							m_do_policy_action(hs_problems, mp_policies, Certificate_policy.CERTIFICATE_REVOKED,
								c_const.STR_SSLCERT_MSG_END_CERT_REVOKED);
		
								// A self-signed end certificate is accepted as its own root when
								// it sits among the stored end certificates or issuers; otherwise
								// a missing trusted root is reported, and either way the later
								// root search is skipped.
								if (m_cert_is_self_signed(dsp_cert) == true)
								{
								Certificate_store dst_cert_store = dsc_sec_unit.m_get_cert_store();

									boc_trusted_root_cert = true;

									if ((m_cert_is_in_store(dsp_cert, dst_cert_store.m_get_end_certs()) == false) &&
										(m_cert_is_in_store(dsp_cert, dst_cert_store.m_get_issuers()) == false))
									m_do_policy_action(hs_problems, mp_policies, Certificate_policy.NO_TRUSTED_ROOT,
										c_const.STR_SSLCERT_MSG_NO_TRUSTED_ROOT);
									else
									break; // a stored self signed certificate ends the chain check
								}
			
							// The remaining checks below concern issuer certificates only, so the
							// end certificate skips them.
							continue;
						}
		
						// Checks that the previous chain element verifies with this element's
						// public key, so each certificate must have signed the one below it; a
						// broken link throws regardless of policy.
						if (m_cert_is_signed_by(dsrp_certificate_chain[i], dsrp_certificate_chain[i - 1]) == false)
						throw new dsd_certificate_verification_exception(c_const.STR_SSLCERT_MSG_SIGNATURE_BROKEN);

						if (m_key_usage_ca(dsp_cert) == false)
						throw new dsd_certificate_key_usage_exception(c_const.STR_SSLCERT_MSG_KEY_USAGE_NO_CA);

					int brc_validity = m_validate_cert(dsp_cert, i);
		
						if ((brc_validity & 1) != 0)
						m_do_policy_action(hs_problems, mp_policies, Certificate_policy.VALIDITY_FORTHCOMING,
							c_const.STR_SSLCERT_MSG_CHAIN_CERT_NOT_YET_VALID);
		
						if ((brc_validity & 2) != 0)
						m_do_policy_action(hs_problems, mp_policies, Certificate_policy.INTERMEDIATE_EXPIRED,
							c_const.STR_SSLCERT_MSG_CHAIN_CERT_EXPIRED_OR_INVALID);
	
						if ((brc_validity & 4) != 0)
						m_do_policy_action(hs_problems, mp_policies, Certificate_policy.CERTIFICATE_REVOKED,
							c_const.STR_SSLCERT_MSG_CHAIN_CERT_REVOKED);
	
						// A path length violation is added directly and is not subject to any
						// configured policy.
						if ((brc_validity & 8) != 0)
						hs_problems.add(c_const.STR_SSLCERT_MSG_PATH_LEN_VIOLATION);
	
							// A self-signed intermediate is only looked up among the issuers, not
							// among the end certificates as for index 0.
							if (m_cert_is_self_signed(dsp_cert) == true)
							{
							Certificate_store dst_cert_store = dsc_sec_unit.m_get_cert_store();

								boc_trusted_root_cert = true;

								if (m_cert_is_in_store(dsp_cert, dst_cert_store.m_get_issuers()) == false)
								m_do_policy_action(hs_problems, mp_policies, Certificate_policy.NO_TRUSTED_ROOT,
									c_const.STR_SSLCERT_MSG_NO_TRUSTED_ROOT);
								else
								break; // a stored self signed certificate ends the chain check
							}
					}
		
					// Reaching here means no chain element was self-signed, which is the
					// precondition m_search_trusted_root checks before searching the stored roots.
					if (boc_trusted_root_cert == false)
					{
					X509Certificate dsp_cert = m_search_trusted_root(dsrp_certificate_chain, dsc_sec_unit.m_get_cert_store().m_get_roots());
		
						if (dsp_cert == null)
						m_do_policy_action(hs_problems, mp_policies, Certificate_policy.NO_TRUSTED_ROOT,
							c_const.STR_SSLCERT_MSG_NO_TRUSTED_ROOT);
						else
						{
						// The root sits one position above the last chain element, so the chain
						// length is its index for the path length test.
						int brc_validity = m_validate_cert(dsp_cert, dsrp_certificate_chain.length);
		
							if ((brc_validity & 1) != 0)
							m_do_policy_action(hs_problems, mp_policies, Certificate_policy.VALIDITY_FORTHCOMING,
									c_const.STR_SSLCERT_MSG_ROOT_CERT_NOT_YET_VALID);
		
							if ((brc_validity & 2) != 0)
							m_do_policy_action(hs_problems, mp_policies, Certificate_policy.ROOT_EXPIRED,
									c_const.STR_SSLCERT_MSG_ROOT_CERT_EXPIRED_OR_INVALID);
		
							if ((brc_validity & 8) != 0)
							hs_problems.add(c_const.STR_SSLCERT_MSG_PATH_LEN_VIOLATION);
						}
					}
			}

			// An empty problem set means every failure was either absent or accepted by policy,
			// and the chain is trusted without asking.
			if (hs_problems.size() == 0)
			return;

		String[] strrc_problems = hs_problems.toArray(new String[hs_problems.size()]);

			try
			{
			String target_list = c_datahelper.array_to_string(strrc_targets, ',');
			// Only the first target is used for storing and for the session identifier, while the
			// decider sees all targets joined by commas.
			int ref_return = dsc_certificate_decider.m_decide(target_list, strrc_problems, dsp_certificate, hash);
			
				m_handle_user_decision(ref_return, strrc_targets[0], hash, dsc_registry_mgr, dsc_options);
			}
			catch (ca_registry.ca_registry_exception dsp_ctx)
			{
				// Failures while opening or writing the registry are logged rather than rethrown.
				dsc_logger.error(STR_C, "checkServerTrusted", "ask user failed", dsp_ctx);
			}
			catch (IOException dsp_ctx)
			{
				dsc_logger.error(STR_C, "checkServerTrusted", "ask user failed", dsp_ctx);
			}
			catch (InterruptedException dsp_ctx)
			{
				dsc_logger.error(STR_C, "checkServerTrusted", "ask user failed", dsp_ctx);
			}
		}

		public void m_handle_user_decision(int ref_return, String str_target, byte[] hash,
										   i_registry_manager dsp_registry_mgr, c_mutableoptions dsp_options)
		throws dsd_certificate_reject_exception, ca_registry.ca_registry_exception, IOException, InterruptedException
		{
			// A rejection throws before the option below is set, so only accepted certificates are
			// remembered for the session.
			switch (ref_return)
			{
				// accepted for this session only
				case 2:
				break;

				// accepted permanently
				case 1:
				{
				// Opened writable only for a permanent acceptance; dispose runs in finally even if
				// saving fails.
				ca_registry dst_registry = dsp_registry_mgr.open(false);

					try
					{
						m_save_trusted_host(dst_registry, str_target, hash);
					}
					finally
					{
						if (dst_registry != null)
						dst_registry.dispose();
					}

				break;
				}

				default:
				throw new dsd_certificate_reject_exception("certificate not accepted by user");
			}

			// Records the accepted target and hash in the shared options, which m_is_trusted_host
			// compares against on later handshakes using the same options.
			dsp_options.set("_ssl_trusted_cert", build_identifier(str_target, hash));
		}

		private static void m_do_policy_action(Set<String> dsrr_problems, Map<Certificate_policy, Policy_action> mp_policies,
			                                   Certificate_policy dse_failure, String str_problem)
		throws dsd_certificate_reject_exception
		{
		// A missing policy entry, or any action other than ACCEPT and REJECT, leaves the decision
		// to the user by collecting the problem text.
		Policy_action d_policy = mp_policies.get(dse_failure);

			if (d_policy != null)
			{
				if (d_policy.equals(Policy_action.ACCEPT) == true)
				return;

				// The problem text is embedded into the reject message, and the thrown exception
				// aborts the whole check without asking the user.
				if (d_policy.equals(Policy_action.REJECT) == true)
				throw new dsd_certificate_reject_exception(c_datahelper.printf(c_const.STR_SSLCERT_MSG_CERT_POLICY_REJECT, str_problem));
			}

			dsrr_problems.add(str_problem);
		}

	    /**
	     * Raised for a REJECT policy or a user refusal; as a CertificateException it leaves
	     * checkServerTrusted and makes the TLS layer abort the handshake.
	     */
	    public static class dsd_certificate_reject_exception
	    	extends CertificateException
		{
	    	public dsd_certificate_reject_exception(String str_reason)
			{
				super(str_reason);
			}
		}

	    public static class dsd_certificate_not_checked_exception
	    	extends CertificateException
		{
	    	public dsd_certificate_not_checked_exception(String str_reason)
			{
				super(str_reason);
			}
		}

	    /**
	     * Carries the cause from reading the subject's common name; callers either turn it into a
	     * failed name match or pass it on.
	     */
	    public static class dsd_no_common_name_exception
	    	extends CertificateException
		{
	    	public dsd_no_common_name_exception(String str_reason, Throwable dsp_cause)
			{
				super(str_reason, dsp_cause);
			}
		}

	    public static class dsd_certificate_verification_exception
	    	extends CertificateException
		{
	    	public dsd_certificate_verification_exception(String str_reason)
			{
				super(str_reason);
			}
		}

	    public static class dsd_certificate_key_usage_exception
	    	extends CertificateException
		{
	    	public dsd_certificate_key_usage_exception(String str_reason)
			{
				super(str_reason);
			}
		}

		// result bits: 1 not yet valid, 2 expired, 8 path length violated
		private static int m_validate_cert(X509Certificate dsp_cert, int chain_index)
		{
			// The current time is read once per call, so both validity bounds are compared with
			// the same instant.
			int rc = 0;
		Date dsp_now = new Date();

			if (dsp_now.before(dsp_cert.getNotBefore()) == true)
			rc = 1;

			if (dsp_now.after(dsp_cert.getNotAfter()) == true)
			rc |= 2;

		// getBasicConstraints returns -1 for a non-CA certificate and Integer.MAX_VALUE for an
		// unlimited path, and neither is tested; for example chain index 3 with path length 1
		// gives 1 < 2 and sets bit 8, while index 2 gives 1 < 1, false.
		int path_len = dsp_cert.getBasicConstraints();

			if ((path_len != -1) && (path_len != Integer.MAX_VALUE))
			if (path_len < (chain_index - 1))
			rc |= 8;

			return rc;
		}

		private static boolean m_cert_is_signed_by(X509Certificate dsp_child, X509Certificate dsp_parent)
		{
			try
			{
				// Succeeds when dsp_parent's signature verifies with dsp_child's public key, so
				// the first argument is the signer; each checked failure of verify maps to false.
				dsp_parent.verify(dsp_child.getPublicKey());
			}
			catch (InvalidKeyException dsp_ctx)
			{
				return false;
			}
			catch (CertificateException dsp_ctx)
			{
				return false;
			}
			catch (NoSuchAlgorithmException dsp_ctx)
			{
				return false;
			}
			catch (NoSuchProviderException dsp_ctx)
			{
				return false;
			}
			catch (SignatureException dsp_ctx)
			{
				return false;
			}

			return true;
		}

		private static boolean m_cert_is_self_signed(X509Certificate dsp_cert)
		{
			// Passing the certificate as both arguments checks that it verifies with its own
			// public key.
			return m_cert_is_signed_by(dsp_cert, dsp_cert);
		}

		private static X509Certificate m_search_trusted_root(X509Certificate[] dsrp_certs, List<Certificate_container> dsrr_roots)
		throws CertificateException
		{
			// if there is a self signed certificate in the chain, the chain is the root. so no root found here
			if (m_cert_is_self_signed(dsrp_certs[dsrp_certs.length - 1]) == true)
			throw new IllegalArgumentException("There is a self signed certificate in the chain.");

			for (Certificate_container dsp_container : dsrr_roots)
			{
			X509Certificate dsp_cert = (X509Certificate) dsp_container.m_get_certificate();
	
	
				// Returns the first stored root that signed the top chain element and is itself
				// self-signed, in the order of the root list; null means no such root.
				if (m_cert_is_signed_by(dsp_cert, dsrp_certs[dsrp_certs.length - 1]) == true)
				if (m_cert_is_self_signed(dsp_cert) == true)
				return dsp_cert;
			}

			return null;
		}

		private static boolean m_cert_is_in_store(X509Certificate dsp_cert, List<Certificate_container> dsrr_roots)
		{
			for (Certificate_container dsp_container : dsrr_roots)
			{
			X509Certificate dsp_cmp = (X509Certificate) dsp_container.m_get_certificate();

				// Certificate equality compares the encoded forms, so only an identical
				// certificate counts as stored.
				if (dsp_cmp.equals(dsp_cert) == true)
				return true;
			}

			return false;
		}

		private void m_save_trusted_host(ca_registry dsp_registry, String str_target, byte[] hash)
		{
			try
			{
			// The target is quoted into a key path below the trusted hosts key, giving one subkey
			// per target name that m_is_trusted_host later finds by name.
			ca_registry.ca_key key_rfc = dsp_registry.open_key(dsp_registry.get_root_key(6),
				ca_registry.create_quoted_path("Secure/Certificates/TrustedHosts", str_target));

				// Overwrites any hash stored earlier for the same target, so only the latest
				// accepted certificate is trusted for it.
				dsp_registry.set_value_binary(key_rfc, "SHA1Hash", hash, 0, hash.length);
				dsp_registry.close_key(key_rfc);
				dsp_registry.flush();
			}
			catch (ca_registry.c_registry_light_exception dsp_ctx)
			{
			}
			catch (Exception dsp_ctx)
			{ 
				dsc_logger.error(STR_C, "m_save_trusted_host", "failed to save trusted host", dsp_ctx);
			}
		}

		private static String build_identifier(String str_target, byte[] hash)
		{
			// Joins the target and the hexadecimal hash with a comma, the format written to and
			// compared in the _ssl_trusted_cert option.
			return c_datahelper.array_to_string(new String[] { str_target, c_datahelper.to_hex_string(hash) } , ',');
		}

		private boolean m_is_trusted_host(String str_target, byte[] hash)
		{
			// Without a real target or hash there is nothing to look up, which covers the empty
			// default target from m_init_tls_session.
			if ((str_target == null) || (str_target.equals("") == true) || (hash == null))
			return false;

			// this may happen within a session
		String str_trusted_cert = dsc_options.get("_ssl_trusted_cert");

			// The session option is checked before the registry so a host accepted for this
			// session only is trusted again without any registry access.
			if ((str_trusted_cert != null) && str_trusted_cert.equals(build_identifier(str_target, hash)))
			return true;

		ca_registry dst_rgst = null;
		
			try
			{
				// Opened read-only; the finally block disposes it on every path, including the
				// early return on a match.
				dst_rgst = dsc_registry_mgr.open(true);

			ca_registry.ca_key dsp_current = dst_rgst.open_key(dst_rgst.get_root_key(6), 
			   "Secure/Certificates/TrustedHosts");

				// Scans all subkey names for an exact, case-sensitive match with the target and
				// then compares the stored SHA1Hash byte for byte.
				for (String str_key_name : dst_rgst.get_key_names(dsp_current))
				{
					if (str_key_name.equals(str_target) == false)
					continue;

				byte[] byrc_hash = dst_rgst.get_value_binary(dsp_current, str_key_name, "SHA1Hash", null);

				if ((byrc_hash == null) || (c_datahelper.equal(hash, byrc_hash) == false))
				continue;

					dst_rgst.close_key(dsp_current);
				return true;
				}

				dst_rgst.close_key(dsp_current);
			}
			catch (ca_registry.c_registry_light_exception dsp_ctx)
			{
				// This registry exception is treated as not trusted without logging, while other
				// failures are logged and also yield false.
				return false;
			}
			catch (Exception dsp_ctx)
			{ 
				dsc_logger.error(STR_C, "is_trusted_host", "failed to read trusted root certificates", dsp_ctx);

				return false;
			}
			finally
			{
				if (dst_rgst != null)
				dst_rgst.dispose();
			}

			return false;
		}

		public void m_load_trust_managers(ArrayList<String> dsrp_sslcertstores)
		{
		// The configured signature algorithms decide below whether the Windows provider gets the
		// SHA1withRSA mapping.
		Tls_legacy_configuration cfg = dsc_sec_unit.m_get_config();
		List<String> strrp_signature_algorithms = cfg.m_get_signature_algorithms();
		KeyStore keyStore;

			// Each name adds at most one factory, except JavaUser which may add one per deployment
			// directory; the resulting order is the order in which
			// m_check_additional_trustmanagers tries them.
			for (String str_store : dsrp_sslcertstores)
			{
				if (str_store.equalsIgnoreCase("HOB") == true)
				{
					try
					{
					Certificate_store ds_cert_store = dsc_sec_unit.m_get_cert_store();

						// An in-memory key store is filled from the store's issuers; the alias is
						// the issuer's distinguished name, so certificates with the same issuer
						// name replace one another.
						keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						keyStore.load(null);

						for (Certificate_container dsp_container : (List<Certificate_container>) (List) ds_cert_store.m_get_issuers())
						{
						Certificate cert = dsp_container.m_get_certificate();

							keyStore.setCertificateEntry(((X509Certificate) cert).getIssuerX500Principal().getName(), cert);
						}

						if (dsc_logger.is_debug_enabled())
						for (String str_protocol : cfg.m_get_protocols())
						dsc_logger.debug(STR_C, "m_load_trust_managers", "HOB-protocol " + str_protocol);
					}
					catch (GeneralSecurityException dsp_ctx)
					{
						dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);
	
						continue;
					}
		            catch (IOException dsp_ctx)
					{
						dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);
	
						continue;
					}
				}
				else if (str_store.equalsIgnoreCase("JavaSystem") == true)
				{
					// A null key store makes TrustManagerFactory.init fall back to the runtime's
					// default trust store.
					keyStore = null;
				}
				else if (str_store.equalsIgnoreCase("JavaUser") == true)
				{
				ArrayList<File> dsr_deployhomes = new ArrayList<File>();

					// JavaUser adds its factories inside this branch and skips the shared tail,
					// because each deployment directory brings its own trust store.
					m_get_deploy_home(dsr_deployhomes);

					for (File dsp_file : dsr_deployhomes)
					{
						try
						{
						TrustManagerFactory mgr_factory = m_load_deployment_trust_manager(dsp_file);
			                
			                if (mgr_factory != null)
			                {
			                	ds_trustmanagers.add(mgr_factory);

			                	if (dsc_logger.is_debug_enabled())
			                	m_print_factory(ds_trustmanagers.size() - 1, str_store, mgr_factory);
			                }

			                // Skips the error log below, which is reached only when loading the
			                // directory threw.
			                continue;
						}
						catch (GeneralSecurityException dsp_ctx)
						{
							dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);
						}
			            catch (IOException dsp_ctx)
						{
							dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);
						}

						dsc_logger.error(STR_C, "Keystore", "Deployment directory is " + dsp_file);
					}

					continue;
				}
				else
				{
				Provider prv_provider = null;

					// Windows stores are skipped silently on other systems or when the SunMSCAPI
					// provider is missing.
					if (str_store.equals("Windows-ROOT") || str_store.equals("Windows-MY"))
					{
						if (c_system.is_os_windows() == false)
						continue;

						prv_provider = Security.getProvider("SunMSCAPI");

						if (prv_provider == null)
						continue;

						if (strrp_signature_algorithms.contains("SHA1withRSA") == true)
						{
							// Registers the provider's SHA1withRSA signature class only when
							// SHA1withRSA is among the configured signature algorithms.
							prv_provider.setProperty
							(
								"Signature.SHA1withRSA",
								"sun.security.mscapi.RSASignature$SHA1"
							);
						}
					}

					// The keychain is only tried on macOS; any other name falls through to a
					// generic KeyStore lookup of that type.
					if (str_store.equals("KeychainStore") == true)
					if (c_system.is_os_mac() == false)
					continue;
					
					try
					{
						if (prv_provider != null)
						keyStore = KeyStore.getInstance(str_store, prv_provider);
						else
						keyStore = KeyStore.getInstance(str_store);

						// System-backed stores need no stream or password; a failure here logs and
						// skips this store.
						keyStore.load(null, null);
					}
					catch (GeneralSecurityException dsp_ctx)
					{
						dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);

						continue;
					}
		            catch (IOException dsp_ctx)
					{
						dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);

						continue;
					}
				}

				try
				{
				// All store kinds except JavaUser share this tail; a factory that fails to
				// initialize is logged and not added.
				TrustManagerFactory trust_factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

	                trust_factory.init(keyStore);
	                ds_trustmanagers.add(trust_factory);

                	if (dsc_logger.is_debug_enabled())
                	m_print_factory(ds_trustmanagers.size() - 1, str_store, trust_factory);
				}
				catch (GeneralSecurityException dsp_ctx)
				{
					dsc_logger.error(STR_C, "Keystore", "Failed build to trust manager for key store '" + str_store + "'", dsp_ctx);
				}
			}

			// deployment directory is logged in case of failing to open a keystore
		}

		private void m_print_factory(int i, String str_store, TrustManagerFactory mgr_factory)
		{
	    	// Debug output only: lists each X509 trust manager's accepted issuers by subject name.
	    	dsc_logger.debug(STR_C, "m_print_factory", "Trust manager factory " + i + " - " + str_store);

			for (TrustManager mgr : mgr_factory.getTrustManagers())
			{
				if ((mgr instanceof X509TrustManager) == false)
				continue;
				
				
			X509Certificate[] certs = ((X509TrustManager) mgr).getAcceptedIssuers();
			
				dsc_logger.debug(STR_C, "m_print_factory", "issuers count " + certs.length);
				
				for (X509Certificate dsp_cert : certs)
				dsc_logger.debug(STR_C, "m_print_factory", "Subject-DN: " + dsp_cert.getSubjectX500Principal().getName());
			}
		}

		private void m_print_factory(int i, String str_store, KeyManagerFactory mgr_factory)
		{
	    	dsc_logger.debug(STR_C, "m_print_factory", "Key manager factory " + i + " - " + str_store);

			// Debug output only, using each key manager's own string form.
			for (KeyManager mgr : mgr_factory.getKeyManagers())
			dsc_logger.debug(STR_C, "m_print_factory", mgr.toString());
		}

		public void m_load_key_managers(ArrayList<String> dsrp_sslcertstores)
		{
			// Only the JavaUser name yields key managers; all other store names are ignored here.
			for (String str_store : dsrp_sslcertstores)
			{
				if (str_store.equalsIgnoreCase("JavaUser") == true)
				{
				ArrayList<File> dsr_deployhomes = new ArrayList<File>();

					m_get_deploy_home(dsr_deployhomes);

					for (File dsp_file : dsr_deployhomes)
					{
						try
						{
						KeyManagerFactory mgr_factory = m_load_deployment_key_manager(dsp_file);
			            
			                if (mgr_factory != null)
			                {
			                	ds_keymanagers.add(mgr_factory);

			                	if (dsc_logger.is_debug_enabled())
			                	m_print_factory(ds_keymanagers.size() - 1, str_store, mgr_factory);
			                }

			                // Like the trust manager loading, the deployment directory is logged
			                // only when loading threw.
			                continue;
						}
						catch (GeneralSecurityException dsp_ctx)
						{
							dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);
						}
			            catch (IOException dsp_ctx)
						{
							dsc_logger.error(STR_C, "Keystore", "Failed to load key store '" + str_store + "'", dsp_ctx);
						}

						dsc_logger.error(STR_C, "Keystore", "Deployment directory is " + dsp_file);
					}
				}
			}
		}

		public List<KeyManager> m_get_key_managers()
		{
		// Flattens all factories in load order into one list, empty when nothing was loaded.
		ArrayList<KeyManager> tgt = new ArrayList<KeyManager>();

			for (KeyManagerFactory src_factory : ds_keymanagers)
			{
				tgt.addAll(Arrays.asList(src_factory.getKeyManagers()));
			}

			return tgt;
		}

		private static TrustManagerFactory m_load_deployment_trust_manager(File dsp_deployhome)
		throws KeyStoreException, GeneralSecurityException, IOException
		{
		KeyStore keyStore;

			try
			{
			// A missing deployment.properties returns null through the catch below, meaning the
			// directory holds no usable user trust store.
			File file = new File(dsp_deployhome, "deployment.properties");
			FileInputStream stream = new FileInputStream(file);
			Properties props = new Properties();

				props.load(stream);
				keyStore = m_load_keystore(dsp_deployhome, props);

				if (keyStore == null)
				return null;

				// An empty key store also yields null so no factory without any certificate is
				// added.
				if (keyStore.size() <= 0)
				return null;
			}
			catch (FileNotFoundException dsp_ctx)
			{
				return null;
			}

		TrustManagerFactory trust_factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			trust_factory.init(keyStore);

			return trust_factory;
		}

		private static KeyManagerFactory m_load_deployment_key_manager(File dsp_deployhome)
		throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException
		{
		// Client keys come from one JKS file named by a deployment property or defaulting to
		// trusted.clientcerts in the security subdirectory.
		KeyManagerFactory dst_factory = KeyManagerFactory.getInstance("SunX509");

		File dir = new File(dsp_deployhome, "security");
		KeyStore jks = KeyStore.getInstance("jks");
		Properties props = new Properties();
		File file = new File(dsp_deployhome, "deployment.properties");
		FileInputStream stream;

			try
			{
				stream = new FileInputStream(file);
			}
			catch (FileNotFoundException dsp_ctx)
			{
				return null;
			}

	        try
	        {
	            props.load(stream);
	        }
	        finally
	        {
	            // The properties stream is closed in finally, and a failure to close it is
	            // ignored.
	            try
	            {
	                stream.close();
	            }
	            catch (IOException dsp_ctx)
	            {
	            }
	        }

	    file = m_get_jks_file(dir, props, "deployment.user.security.trusted.clientcerts", "trusted.clientcerts");

	    int used_jks = 0;

			used_jks += m_load_jks(jks, file);

			// A missing client certificate file yields null, so no key manager factory is added.
			if (used_jks <= 0)
			return null;

			// Initialized with an empty password, so only keys stored with an empty password can
			// be recovered.
			dst_factory.init(jks, new char[0]);

			return dst_factory;
		}

		private static void m_get_deploy_home(List<File> dsrr_result)
		{
		// Without a user home no directory is added and JavaUser contributes nothing.
		String zero = c_system.get_user_home();

			if (zero == null)
			return;

			// Windows and macOS each yield at most one directory; any other system may yield two,
			// the IcedTea-Web one first.
			if (c_system.is_os_windows() == true)
			{
			File dir = new File(zero, "AppData\\LocalLow\\Sun\\Java\\Deployment");

				if (dir.isDirectory() == true)
				dsrr_result.add(dir);

				return;
			}

			if (c_system.is_os_mac() == true)
			{
			File dir = new File(zero, "Library/Application Support/Oracle/Java/Deployment");

				if (dir.isDirectory() == true)
				dsrr_result.add(dir);

				return;
			}

		File dir = new File(zero, ".config/icedtea-web");

			if (dir.isDirectory() == true)
			dsrr_result.add(dir);

			dir = new File(zero, ".java/deployment");

			if (dir.isDirectory() == true)
			dsrr_result.add(dir);
		}

		private static File m_get_jks_file(File dsp_dir, Properties dsp_props, String str_name, String dsp_alternative)
		{
		// A property value is used as a full path; otherwise the default name lies in the given
		// directory, for example a missing trusted.certs property gives security/trusted.certs
		// below the deployment home.
		String file_name = dsp_props.getProperty(str_name);

			if (file_name == null)
			file_name = dsp_dir + File.separator + dsp_alternative;

			return new File(file_name);
		}

		private static int m_load_jks(KeyStore jks, File dsp_file)
		throws IOException, NoSuchAlgorithmException, CertificateException
		{
		FileInputStream stream;

			try
			{
				// A missing file counts 0 instead of failing, so callers can sum how many files
				// were found.
				stream = new FileInputStream(dsp_file);
			}
			catch (FileNotFoundException dsp_ctx)
			{
				return 0;
			}

			// A null password loads the store without an integrity check; other load errors
			// propagate to the caller.
			jks.load(stream, (char[]) null);

			return 1;
		}

		private static KeyStore m_load_keystore(File dsp_deployhome, Properties props)
		throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
		{
		File dir = new File(dsp_deployhome, "security");
		KeyStore jks = KeyStore.getInstance("jks");
		int used_jks = 0;

			// Up to four user trust files are tried in this order, each counting 1 when present.
			used_jks += m_load_jks(jks, m_get_jks_file(dir, props, "deployment.user.security.trusted.cacerts", "trusted.cacerts"));
			used_jks += m_load_jks(jks, m_get_jks_file(dir, props, "deployment.user.security.trusted.jssecacerts", "trusted.jssecacerts"));
			used_jks += m_load_jks(jks, m_get_jks_file(dir, props, "deployment.user.security.trusted.certs", "trusted.certs"));
			used_jks += m_load_jks(jks, m_get_jks_file(dir, props, "deployment.user.security.trusted.jssecerts", "trusted.jssecerts"));

			// Returns null when none of the four files exists.
			if (used_jks <= 0)
			return null;

			return jks;
		}
			
	    /**
	     * Component tag passed as the first argument of every log call.
	     */
	    private static String STR_C = "TLS_TRUSTMGR";
	    private Security_unit dsc_sec_unit;
		/**
		 * Shared with the caller, which keeps the _ssl_trusted_cert entry between handshakes.
		 */
		private c_mutableoptions dsc_options;
		private i_registry_manager dsc_registry_mgr;
	    private i_logger dsc_logger;
	    /**
	     * Filled only by m_load_trust_managers; the order is the order in which the managers are
	     * tried.
	     */
	    private final ArrayList<TrustManagerFactory> ds_trustmanagers;
		private final ArrayList<KeyManagerFactory> ds_keymanagers;
		/**
		 * Never empty after m_init_tls_session; the first entry names the host stored on
		 * acceptance.
		 */
		private String[] strrc_targets;
		private i_certificate_decider dsc_certificate_decider;
		/**
		 * Host name checks are on unless m_set_hostname_checks turns them off.
		 */
		private boolean boc_do_hostname_checks = true;
		private CertificateException dsc_last_exception = null;
	}
