/*
 * Runs a CredSSP handshake through native SSPI calls over a caller's streams, then encrypts and
 * decrypts application data through the established context. create loads the JNI library once and
 * builds an instance for the CREDSSP package. Callers then allocate SCHANNEL, optional SPNEGO and
 * CREDSSP credential structures, acquire a credentials handle, and drive
 * initialize_security_context until it returns 0, as do_credssp does. Native handles live in long
 * fields and arrays that close releases: the context first, then the credentials handle, then the
 * three structures. The inner stream classes move records through decrypt_message and
 * encrypt_message and close the whole instance when they are closed.
 */
package hob.cuc.sec;

import hob.cuc.c_bufferinstream;
import hob.cuc.c_const;
import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;
import hob.cuc.c_iotools;
import hob.cuc.dsd_hob_error;
import hob.cuc.i_resource_provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class c_sspi
{
	private static final String STR_C = "c_sspi";

	/**
	 * Set after the first successful library load, so later create calls skip loading.
	 */
	private static boolean bos_libloaded = false;

	public boolean m_is_support_credssp_ui_prompt()
	{
		return is_support_credssp_ui_prompt();
	}

	private static native boolean is_support_credssp_ui_prompt();

	/**
	 * Returns null when the library cannot be installed or loaded, so callers must check the
	 * result; a load failure is logged rather than thrown, except whatever rethrow_system_critical
	 * rethrows.
	 */
	public static c_sspi create(	final i_resource_provider p_resource_provider, 
									final String p_strPrincipal,
									final int p_package_id
								)
	{
		if (!bos_libloaded)
		{
			try
			{
				if ( !p_resource_provider.m_install_and_load_jnilib( "hob.cuc.sec.jnisspi" ) )
					return null;
				bos_libloaded = true;
			}
			catch (Throwable error)
			{
				c_datahelper.rethrow_system_critical( error );
				if (c_const.dss_log.is_error_enabled())
					c_const.dss_log.error( STR_C, "load", "could not load SSPI DLL", error );
				return null;
			}
		}
		
		return new c_sspi(p_strPrincipal, p_package_id);
	}
	
	/**
	 * Reads a type byte, a 16-bit big-endian version and a 16-bit length, then the body, and
	 * returns header plus body in one array. Any version other than 0x301 throws IOException. For
	 * example, header bytes 0x16 0x03 0x01 0x00 0x10 give a length of 16 and a 21-byte array.
	 */
	private static byte[] read_ssl_packet( c_datareader p_dreader ) throws IOException
    {
    	final int il_hstype = p_dreader.read_uint8();
		final int il_hsversion = p_dreader.read_uint16_be();
	    if ( il_hsversion != 0x301 )
	      throw new IOException( "invalid SSL version" );
        final int il_length = p_dreader.read_uint16_be();
    	byte[] btr_data = new byte[ 5 + il_length ];
    	btr_data[ 0 ] = (byte)il_hstype;
        c_datawriter.write_uint16_be( btr_data, 1, il_hsversion );
        c_datawriter.write_uint16_be( btr_data, 3, il_length );
        p_dreader.read( btr_data, 5, il_length );
        return btr_data; 
    }
	
	/**
	 * Runs only the credential steps of do_credssp and returns the acquire status, where a
	 * negative value means failure; the native handles are released before returning.
	 */
	public static int check_credssp_support( final c_sspi p_sspi )
	{
		p_sspi.alloc_schannel_cred( null, 0x80, 0, 0, 0, 0 );
		p_sspi.alloc_credssp_cred( 0x00000033 );
		final int error = p_sspi.aquire_credentials_handle( 2 );
		p_sspi.close();
		return error;
	}

    /**
     * Client side of the handshake: acquires outbound credentials, sends the first token, then
     * loops reading one record, feeding it to initialize_security_context and writing the output
     * until the status is 0. Negative statuses are returned, not thrown. On success
     * p_result_streams needs at least two slots: index 0 gets the decrypting input stream and
     * index 1 the encrypting output stream.
     */
    public static int do_credssp( 	final c_sspi p_sspi, 
									final InputStream p_ism, 
									final OutputStream p_osm,
									final Object[] p_result_streams,
									final String p_strHost,
									final X509TrustManager p_trustmanager,
									final int p_il_flags
								) throws IOException, IllegalStateException, CertificateException
	{
		// Handshake records are read through this buffered reader, while the final streams wrap
		// p_ism directly.
		final c_datareader dsl_dreader = new c_datareader( new c_bufferinstream( p_ism, 1024 ) );
		p_sspi.alloc_schannel_cred( null, 0x80, 0, 0, 0, 0 );
		p_sspi.alloc_credssp_cred( 0x00000033 );
		final int error = p_sspi.aquire_credentials_handle( 2/*SECPKG_CRED_OUTBOUND*/ );
		if ( is_status_error( error ) )
			return error;
		// The target name is the host prefixed with TERMSRV/; for example, host srv1 gives
		// TERMSRV/srv1.
		final String dsl_strTarget = "TERMSRV/" + p_strHost;
		final c_datawriter dsl_dwrite = new c_datawriter( 0 );
		// context request flags passed to InitializeSecurityContext
		int dsl_context_request_flags = 0xC109;
		// Bit 0 of p_il_flags clears bit 0 of the request flags, so 0xC109 becomes 0xC108.
		if(( p_il_flags & 1 ) != 0 )
			dsl_context_request_flags &= ~1;
		// The first call has no input token, and its output is the opening token, written before
		// any record is read.
		int status = p_sspi.initialize_security_context( dsl_strTarget, dsl_context_request_flags, 0, null, 0, dsl_dwrite, 0, p_trustmanager );
		if ( is_status_error( status ) )
			return status;
		p_osm.write( dsl_dwrite.get_data(), dsl_dwrite.get_start(), dsl_dwrite.get_length() );
		while (true)
		{
			final byte[] btr_data = read_ssl_packet( dsl_dreader );
    		// Each reply record is fed back with the same target and flags, and whatever output
    		// the step produced is written, even when it is empty.
    		status = p_sspi.initialize_security_context( dsl_strTarget, dsl_context_request_flags, 0, btr_data, btr_data.length, dsl_dwrite, 0, p_trustmanager );
    		if ( is_status_error( status ) )
    			return status;
    		p_osm.write( dsl_dwrite.get_data(), dsl_dwrite.get_start(), dsl_dwrite.get_length() );    																	
    		// Status 0 marks a completed context and ends the loop; non-negative non-zero statuses
    		// mean another round trip.
    		if ( status == 0 )
    			break;
		}
    	// A completed handshake during which no server chain was obtained and checked is refused
    	// with an exception, not a status.
    	if ( !p_sspi.boc_certificate_checked )
    		throw new c_tls_trustmanager.dsd_certificate_not_checked_exception( "The TLS certificate could not have been checked." );
    	p_result_streams[ 0 ] = p_sspi.create_input_stream( p_ism );
    	p_result_streams[ 1 ] = p_sspi.create_output_stream( p_osm );
		return status;
	}
	
	private final String str_principal;
	private String str_package;
	private long il_hschannel_cred;
	private long il_hspnego_cred;
	private long il_hcredssp_cred;
    /**
     * Credentials handle as two longs, null until aquire_credentials_handle succeeds.
     */
    private long[] ilr_hcredential;
    private long il_timestamp_expiry;
    /**
     * Context handle as two longs, created on the first successful handshake step and passed back
     * on each later call.
     */
    private long[] ilr_hcontext;
    /**
     * Set once the server chain passes the trust manager; only then does do_credssp hand out
     * streams.
     */
    private boolean boc_certificate_checked;

    /**
     * Only package id 0 is accepted and is mapped to CREDSSP; any other id throws
     * IllegalArgumentException.
     */
    private c_sspi( final String p_strPrincipal, final int p_package_id )
	{
    	this.boc_certificate_checked = false;
		this.str_principal = p_strPrincipal;
		switch ( p_package_id )
		{
		case 0:
			this.str_package = "CREDSSP";
			break;
		default:
	        throw new IllegalArgumentException( "unknown package " + p_package_id );
		}
	}

    public static boolean is_status_error( final int p_error )
    {
    	// Status codes are signed 32-bit values, so any code with the top bit set, such as
    	// 0x8009030C, is negative and counts as an error, while 0 and positive values do not.
    	return p_error < 0;
    }

    public static boolean is_logon_error( final int p_error )
    {
    	return ( p_error == 0x8009030C ) || // SEC_E_LOGON_DENIED
    		   ( p_error == 0x8009030E ) || // SEC_E_NO_CREDENTIALS
    		   ( p_error == 0x8009035F ) ||
    		   ( p_error == 0x8009035E ) ||
    		   ( p_error == 0xC000006D );   // STATUS_LOGON_FAILURE
    }

    @Override
	protected void finalize()
	{
		close();
	}
	
	/**
	 * Each handle is released only if set and is then cleared, so a second call does nothing; the
	 * context is deleted before the credentials handle it was built from.
	 */
	public void close()
	{
        if (ilr_hcontext != null)
        {
        	n_delete_security_context( ilr_hcontext );
			ilr_hcontext = null;
        }
		if (ilr_hcredential != null)
		{
			n_free_credentials_handle( ilr_hcredential );
			ilr_hcredential = null;
		}
		free_credssp_cred();
		free_spnego_cred();
		free_schannel_cred();
	}

	private void free_schannel_cred()
	{
		if ( il_hschannel_cred != 0 )
    	{
			n_free_schannel_cred( il_hschannel_cred );
    		il_hschannel_cred = 0;
    	}
	}
    
	public void free_credssp_cred()
	{
		if ( il_hcredssp_cred != 0 )
    	{
			n_free_credssp_cred( il_hcredssp_cred );
			il_hcredssp_cred = 0;
    	}
	}
    
    /**
     * Replaces any previous SCHANNEL structure; the native call gets no certificate contexts and
     * no root store, and a zero handle throws dsd_hob_error.
     */
    public void alloc_schannel_cred( final int[] p_paiCiphers, final int p_protocols, final int p_algMin, final int p_algMax, final int p_minKeyBits, final int p_maxKeyBits )
    {
    	free_schannel_cred();
    	il_hschannel_cred = n_alloc_schannel_cred( null, 0, p_paiCiphers, p_protocols, p_algMin, p_algMax, p_minKeyBits, p_maxKeyBits );
    	if ( il_hschannel_cred == 0 )
    		throw new dsd_hob_error( "failed to allocate SCHANNEL_CRED structure" );
    }

    private static native long n_alloc_schannel_cred( final long[] p_paCertContexts, final long p_rootStore, final int[] p_paiCiphers, final int p_protocols, final int p_algMin, final int p_algMax, final int p_minKeyBits, final int p_maxKeyBits );
    
    private static native void n_free_schannel_cred( final long p_hcred );

    private static native void n_query_remote_cert_chain( final long[] p_hctx, final byte[][] p_packetData );

    private static native String n_query_cipher_suite( final long[] p_hctx );

    /**
     * Replaces any previous SPNEGO structure; to be included in the CREDSSP structure it must be
     * set before alloc_credssp_cred, which reads il_hspnego_cred when it runs.
     */
    public void alloc_spnego_cred( final String strUsername, final String strDomain, final String strPassword )
    {
    	free_spnego_cred();
    	il_hspnego_cred = n_alloc_spnego_cred( strUsername, strDomain, strPassword );
    	if ( il_hspnego_cred == 0 )
    		throw new dsd_hob_error( "failed to allocate SPNEGO_CRED structure" );
    }
    
    public void free_spnego_cred()
    {
    	if ( il_hspnego_cred != 0 )
    	{
    		n_free_spnego_cred( il_hspnego_cred );
    		il_hspnego_cred = 0;
    	}
    }
    
    public boolean has_spnego_cred()
    {
    	return il_hspnego_cred != 0;
    }
    
    public byte[] serialize_spnego_cred()
    {
    	return n_serialize_spnego_cred( il_hspnego_cred );
    }
    
    /**
     * The current structure is freed first, so on failure no SPNEGO structure remains and
     * dsd_hob_error is thrown.
     */
    public void deserialize_spnego_cred( final byte[] btr_data )
    {
    	free_spnego_cred();
    	il_hspnego_cred = n_deserialize_spnego_cred( btr_data );
    	if ( il_hspnego_cred == 0 )
    		throw new dsd_hob_error( "failed to deserialize SPNEGO_CRED structure" );
    }

    private static native long n_alloc_spnego_cred( final String strUsername, final String strDomain, final String strPassword );

    private static native void n_free_spnego_cred( final long p_hcred );

    private static native byte[] n_serialize_spnego_cred( final long p_hcred );

    private static native long n_deserialize_spnego_cred( final byte[] btr_data );

    /**
     * Passes the current SPNEGO handle to the prompt; a zero result leaves it in place and returns
     * false, otherwise the old structure is freed and the returned one is kept.
     */
    public boolean show_credssp_ui_prompt( final long p_parent_window_handle, final String strTargetName, final String strUserHint, final int p_il_flags )
    {
    	final long il_hcred = n_show_credssp_ui_prompt( p_parent_window_handle, strTargetName, strUserHint, il_hspnego_cred, p_il_flags );
    	if ( il_hcred == 0 )
    		return false;
    	free_spnego_cred();
    	il_hspnego_cred = il_hcred;
    	return true;
    }

    private static native long n_show_credssp_ui_prompt( final long p_parent_window_handle, final String strTargetName, final String strUserHint, final long p_hcred, final int p_il_flags );

    /**
     * Combines the SCHANNEL and SPNEGO handles held at this moment, either of which may be 0.
     */
    public void alloc_credssp_cred( final int ulVersion )
    {
    	free_credssp_cred();
    	il_hcredssp_cred = n_alloc_credssp_cred( ulVersion, il_hschannel_cred, il_hspnego_cred );
    	if ( il_hcredssp_cred == 0 )
    		throw new dsd_hob_error( "failed to allocate CREDSSP_CRED structure" );
    }

    private static native long n_alloc_credssp_cred( final int ulVersion, final long p_hschannel_cred, final long p_hspnego_cred );

    private static native void n_free_credssp_cred( final long p_hcred );
	
	/**
	 * Allowed only while no handle is held, so a second call before close throws
	 * IllegalStateException. The native call fills three longs: two handle parts and an expiry. On
	 * a negative status nothing is stored and the status is returned.
	 */
	public int aquire_credentials_handle( final int p_credential_use ) throws IllegalStateException
	{
        if ( ilr_hcredential != null )
        	throw new IllegalStateException( "already initialized" );
        final long[] ilra_results = new long[ 3 ];
        final int dsl_result =
        		n_acquire_credentials_handle(	str_principal, str_package, 
        										p_credential_use, 0, il_hcredssp_cred, 
        										ilra_results
        									);
        if ( is_status_error( dsl_result ) )
        	return dsl_result;
        ilr_hcredential = new long[ 2 ];
        ilr_hcredential[ 0 ] = ilra_results[ 0 ];
        ilr_hcredential[ 1 ] = ilra_results[ 1 ];
        il_timestamp_expiry = ilra_results[ 2 ];
        // A fresh credentials handle starts without a context.
        ilr_hcontext = null;
        return dsl_result;
	}
	
	private static native int n_acquire_credentials_handle(	final String strPrincipal, 
															final String package_name, 
															final int ilCredentialsUse, 
															final long illogon_id, 
															final long pAuthData, 
															final long[] ilr_results
														);

	private static native int n_free_credentials_handle( final long[] p_hcred );
    
    /**
     * Takes the text between the first underscore and the following _WITH_; for example,
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gives ECDHE_RSA, which is passed to the trust manager
     * as its authType. A name without _WITH_ makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String m_parse_authtype(final String em)
    {
    	final int il_hstart = em.indexOf( '_' ) + 1;
    	return em.substring( il_hstart, em.indexOf( "_WITH_", il_hstart ) );
    }
	
	/**
	 * Runs one handshake step. The native call fills six longs: index 0 is the output offset, 1
	 * its length, and 2 and 3 the context handle. The writer's array is passed in a one-slot
	 * holder, and the output is read from packetData[0] because the native side may replace that
	 * array.
	 */
	private int initialize_security_context( 	final String strTargetName, 
												final int attrDesiredFlags,
												final int timestampExpiry,
												final byte[] pInput,
												final int cbInput,
												final c_datawriter p_output_buffer, 
												final int offset,
												final X509TrustManager p_trustmanager
											) throws IllegalStateException, CertificateException
	{
        if (ilr_hcredential == null)
        	throw new IllegalStateException( "no credentials handle" );
        final long[] ilra_results = new long[ 6 ];
        final byte[][] packetData = { p_output_buffer.get_data() };
        final int ilFinalStatus = n_initialize_security_context(	ilr_hcredential, 
        															ilr_hcontext, 
        															strTargetName, 
        															attrDesiredFlags, 
        															timestampExpiry,
        															pInput, 0, cbInput,
        															packetData,
        															offset, 
        															ilra_results
        														);
        
        if ( is_status_error( ilFinalStatus ) )
        	return ilFinalStatus;
        // The context handle is refreshed from every successful step, including the first, when
        // ilr_hcontext was still null.
        if ( ilr_hcontext == null )
        	ilr_hcontext = new long[ 2 ];
        ilr_hcontext[ 0 ] = ilra_results[ 2 ];
        ilr_hcontext[ 1 ] = ilra_results[ 3 ];

        final int ilcbOutLen = (int)ilra_results[ 1 ];
        final int ilOffset = (int)ilra_results[ 0 ];
        // After each successful step the server chain is queried until one step yields a non-empty
        // chain; it is then parsed as X.509 and checked with the negotiated cipher's auth type,
        // and a rejection from checkServerTrusted propagates.
        if ( !boc_certificate_checked )
        {
            final byte[][] pch = { null };
            n_query_remote_cert_chain( ilr_hcontext, pch );
            final byte[] vch = pch[ 0 ];
            if (( vch != null ) && ( vch.length > 0 ))
            {
                final CertificateFactory   csr  = CertificateFactory.getInstance( "X.509" );
                ByteArrayInputStream ism = new ByteArrayInputStream( vch );
                List<X509Certificate> vecCertificates = new ArrayList<X509Certificate>();
                for (Certificate  cc  : csr.generateCertificates( ism ))
                	vecCertificates.add( (X509Certificate)cc );
                final String em = m_parse_authtype( n_query_cipher_suite( ilr_hcontext ));
                p_trustmanager.checkServerTrusted( vecCertificates.toArray( new X509Certificate[vecCertificates.size()] ), em );
                boc_certificate_checked = true;
            }
        }
		// With no output, the writer is left empty at ilOffset; otherwise it covers the returned
		// bytes, so offset 0 and length 100 give the range 0 to 100.
		if (ilcbOutLen <= 0)
		{
			p_output_buffer.set_start_and_seek( ilOffset );
			p_output_buffer.mark_end();
		}
		else
			p_output_buffer.init( packetData[0], ilOffset, ilOffset + ilcbOutLen );
		return ilFinalStatus;
	}
	
	private static native int n_initialize_security_context(	final long[] ilr_hcred, 
																final long[] ilr_hctx,
																final String strTargetName, 
																final int p_attrDesiredFlags,
																final int timestampExpiry,
																final byte[] p_input, final int ilInOffset, final int cbInput,
																final byte[][] p_output, final int ilOutOffset,
																final long[] iloutputRegs
															);

	private static native int n_delete_security_context( final long[] ilr_hctx );
	
	/**
	 * Encrypts cbInput bytes into dout's array, or a replacement returned natively, and sets dout
	 * to the result from index 0. Unlike the handshake steps, a negative status throws IOException
	 * with the code in hex.
	 */
	public int encrypt_message( final byte[] input, final int offset, final int cbInput, final c_datawriter dout ) throws IOException
	{
        if (ilr_hcontext == null)
        	throw new IllegalStateException( "no context handle" );
        final byte[][] packetData = { dout.get_data() };
        final int[] resultLengths = new int[ 1 ];
        final int status = n_encrypt_message(	ilr_hcontext, 0, input, offset, cbInput, 0, packetData, resultLengths );
        
        if ( is_status_error( status ) )
            throw new IOException( "EncryptMessage failed with error 0x" + Integer.toHexString( status ));
		dout.init( packetData[0], 0, resultLengths[0] );
		return status;
	}
	
	private static native int n_encrypt_message(	final long[] ilr_hctx, 
													final int fQOP,
													final byte[] p_input, final int ilinOffset, final int cbInput,
													final int ilMessageSeqNo,
													final byte[][] p_output, final int[] p_resultLengths
												);

	private static native int n_decrypt_message(	final long[] ilr_hctx,
													final byte[] p_input, final int ilinOffset, final int cbInput,
													final int ilMessageSeqNo,
													final byte[][] p_output, final int[] p_resultLengths
												);
	/**
	 * Decrypts one whole record the same way, leaving dout to cover the bytes from index 0 to the
	 * length in the first result slot; a negative status throws IOException.
	 */
	public int decrypt_message( final byte[] input, final int offset, final int cbInput, final c_datawriter dout ) throws IOException
	{
        if (ilr_hcontext == null)
        	throw new IllegalStateException( "no context handle" );
        final byte[][] packetData = { dout.get_data() };
        final int[] resultLengths = new int[ 2 ];
        final int status = n_decrypt_message(	ilr_hcontext, input, offset, cbInput, 0, packetData, resultLengths );
        
        if (is_status_error( status ))
            throw new IOException( "DecryptMessage failed with error 0x" + Integer.toHexString( status ));
		dout.init( packetData[0], 0, resultLengths[0] );
		return status;
	}
	
	/**
	 * Decrypting input stream: reads one whole record from the raw stream, decrypts it into
	 * ds_dwout, and serves bytes from there until they run out.
	 */
	private class c_sspi_in extends InputStream
	{
		private final InputStream  ds_ism;
		private final c_datawriter ds_dwout;
		
		c_sspi_in( final InputStream p_ism ) 
		{
			ds_ism = p_ism;
			// Starts with a 1600-byte buffer; read_more swaps in a larger array when a record does
			// not fit.
			ds_dwout = new c_datawriter( 1600 );
		}
		
		/**
		 * Reads the 5-byte header, checks the version, grows the array if header plus body will
		 * not fit, reads the body after the header, and decrypts the whole record into the writer.
		 * For example, length 2000 gives xl 2005, larger than 1600, so a 2005-byte array is used
		 * with the header copied into it.
		 */
		private void read_more() throws IOException 
		{
			final c_datawriter dwout = ds_dwout;
			byte[] y = dwout.get_data();
			c_iotools.read_fully( ds_ism, y, 0, 5 );
			if ( c_datareader.read_uint16_be( y, 1, 5 ) != 0x301 )
				throw new dsd_hob_error( "invalid SSL version" );
		    final int inLen = c_datareader.read_uint16_be( y, 3, 5 );
		    final int xl = inLen + 5;
		    if ( xl > y.length )
		    {
		    	final byte ayNew[] = new byte[xl];
		    	System.arraycopy( y, 0, ayNew, 0, 5 );
		    	y = ayNew;
		    	dwout.init( y );
		    }
		    c_iotools.read_fully( ds_ism, y, 5, inLen );
		    decrypt_message( y, 0, xl, dwout );
		}
		
		@Override
		public int read() throws IOException 
		{
			final c_datawriter dwout = ds_dwout;
			// Keeps reading records until one yields plaintext.
			while ( dwout.get_length() == 0 )
				read_more();
			final int ilRead = dwout.get_start();
			final int xv = dwout.get_data()[ilRead] & 0xff;
			dwout.set_start_and_seek( ilRead + 1 );
			return xv;
		}

	    @Override
	    public int read( final byte[] p_output, final int p_offset, final int p_len ) throws IOException
	    {
	    	final c_datawriter dwout = ds_dwout;
		    while ( dwout.get_length() == 0 )
		    	read_more();
		    final int ilRead = dwout.get_start();
		    int cbToRead = dwout.get_length();
		    // Returns at most p_len bytes and never more than the current record has left, so one
		    // call never spans two records.
		    if ( cbToRead > p_len )
		    	cbToRead = p_len;
		    System.arraycopy( dwout.get_data(), ilRead, p_output, p_offset, cbToRead );
			dwout.set_start_and_seek( ilRead + cbToRead );
		    return cbToRead;
	    }

		/**
		 * Skips by reading into a scratch buffer of at most 1024 bytes per pass; for example, pos
		 * 2500 takes passes of at most 1024, 1024 and 452 bytes, and a short or empty read ends
		 * early with the count skipped so far.
		 */
		@Override
		public long skip( final long pos ) throws IOException
		{
			if (pos <= 0)
				return 0;
			final byte[] y = new byte[(pos >= 1024) ? 1024 : (int)pos];
			long posRead = pos;
			while (true)
			{
				final int cbRead = read( y, 0, (posRead >= 1024) ? 1024 : (int)posRead );
				if (cbRead <= 0)
					return pos - posRead;
				posRead -= cbRead;
				if (posRead <= 0)
					return pos;
			}
		}
	    
	    /**
	     * Reports bytes waiting on the raw encrypted stream, not decrypted bytes still held in
	     * ds_dwout.
	     */
	    @Override
	    public int available() throws IOException
		{
			return ds_ism.available();
		}

		@Override
		public void close() throws IOException
		{
			// The finally block releases the native handles even when closing the raw stream
			// throws; closing either stream ends the shared context for the other as well.
			try
			{
				ds_ism.close();
			}
			finally
			{
				c_sspi.this.close();
			}
		}

		@Override
		public void mark( int readlimit )
		{
			ds_ism.mark( readlimit );
		}

		@Override
		public void reset() throws IOException
		{
			ds_ism.reset();
		}

		@Override
		public boolean markSupported()
		{
			return ds_ism.markSupported();
		}
	}
	
	/**
	 * Encrypting output stream: each write call becomes one encrypted message sent straight to the
	 * raw stream.
	 */
	private class c_sspi_out extends OutputStream
	{
		private final OutputStream  ds_out;
		private final c_datawriter  ds_dwout;
		
		c_sspi_out( final OutputStream p_out )
		{
			ds_out = p_out;
			ds_dwout = new c_datawriter( 1600 );
		}
		
		@Override
		public void write(final int b) throws IOException 
		{
			// Each single byte is encrypted as its own one-byte message.
			write( new byte[] { (byte)b }, 0, 1 );
		}

		@Override
		public void write( final byte[] p_b, final int off, final int len ) throws IOException
		{
			final c_datawriter dwout = ds_dwout;
			c_sspi.this.encrypt_message( p_b, off, len, dwout );
			ds_out.write( dwout.get_data(), dwout.get_start(), dwout.get_length() );
		}
		
		@Override
		public void flush() throws IOException
		{
			ds_out.flush();
		}

		@Override
		public void close() throws IOException
		{
			try
			{
				ds_out.close();
			}
			finally
			{
				c_sspi.this.close();
			}
		}
	}
	
	public InputStream create_input_stream( final InputStream p_ism )
	{
		return new c_sspi_in( p_ism );
	}
	
	public OutputStream create_output_stream( final OutputStream p_osm )
	{
		return new c_sspi_out( p_osm );
	}
}

// EOF
