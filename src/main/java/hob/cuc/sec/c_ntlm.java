package hob.cuc.sec;

import hob.cuc.c_bytearrayoutputstream;
import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;
import hob.cuc.dsd_hob_error;
import hob.ssl.hd;
import hob.ssl.r4;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

// see also:
// [MS-NLMP]: NT LAN Manager (NTLM) Authentication Protocol


/**
 * c_ntlm
 * <br>1) call gss_init_sec_context() to create the negotiate message
 * <br>2) feed the challenge into gss_init_sec_context() to create the authenticate message
 * <br>3) use gss_get_mic() and gss_verify_mic() (or gss_wrap() and gss_unwrap()) to sign and verify messages after authentication.
 */
public class c_ntlm
     implements i_gssapi
{


private static long IL_MILLISECONDS_BETWEEN_1970_AND_1601 = 11644473600000L;


/**
 * c_ntlm
 * @param str_user_name  valid string
 * @param str_password  valid string
 * @param str_domain_name  valid string
 * @param str_workstation  valid string
 * @param im_integrity_level  number
 * @param byr_guid_machineid  optional GUID to distinguish equal users on multiple machines (32 bytes)
 */
public c_ntlm( String str_user_name, String str_password, String str_domain_name, String str_workstation, int im_integrity_level, byte[] byr_guid_machineid )
{
 this.str_user_name        = str_user_name;
 this.str_password         = str_password;
 this.str_domain_name      = c_datahelper.to_upper(c_datahelper.valid_string(str_domain_name));
 this.str_workstation      = c_datahelper.to_upper(c_datahelper.valid_string(str_workstation));
 this.im_integrity_level   = im_integrity_level;

 if( byr_guid_machineid != null )
 if( byr_guid_machineid.length != 32 ) throw new IllegalArgumentException( "invalid GUID" );
 this.byr_guid_machineid   = byr_guid_machineid;
} // c_ntlm



final private String str_user_name;
final private String str_password;
final private String str_domain_name;
final private String str_workstation;
final private int    im_integrity_level;

final private byte[] byr_guid_machineid;   // optional GUID to distinguish equal users on multiple machines


private int im_context_state;

private int im_ntlm_version;

private int im_ntlm_neg_flags;

private byte[] byr_client_signing_key;
private byte[] byr_server_signing_key;

private byte[] byr_client_handle;
private byte[] byr_server_handle;

private int im_client_seqnum;
private int im_server_seqnum;

private byte[] byr_cached_negotiate_msg;
private byte[] byr_cached_challenge_msg;

private String strc_server_domain_name;


/**
 * m_get_server_domain_name
 */
public String m_get_server_domain_name()
{
 return strc_server_domain_name;
} // m_get_server_domain_name



@Override
public int gss_init_sec_context( c_datareader oc_datareader_input, int im_token_inlen, c_datawriter oc_datawriter, int im_pos )
       throws IOException
{
 switch( im_context_state )
 {
  case 0:
   im_ntlm_version  = 2;
   im_ntlm_neg_flags = ntlm_negotiate_message( oc_datawriter, im_pos, null, null, im_ntlm_version );
   oc_datawriter.mark_end();
   byr_cached_negotiate_msg = c_datahelper.subarray( oc_datawriter.get_data(), oc_datawriter.get_start(), oc_datawriter.get_length() );
   im_context_state = 1;
   return 0;

  case 1:
   {
    c_datareader oc_datareader = oc_datareader_input;

    int im_start_pos = oc_datareader.get_position();
    c_bytearrayoutputstream oc = new c_bytearrayoutputstream( im_token_inlen );
    oc_datareader.copy( 0, im_token_inlen, oc );
    byr_cached_challenge_msg = c_datahelper.cut( oc.get_buffer(), im_token_inlen );

    String strc_tag = oc_datareader.read_singlebyte_string( 8 );
    if( !strc_tag.equals( "NTLMSSP\u0000" ) ) throw new dsd_hob_error( "unsupported MechType "+strc_tag );

    int im_type = oc_datareader.read_uint32_le();
    if( im_type != 2 ) throw new dsd_hob_error( "invalid message type 0x"+Integer.toHexString(im_type) );

    int im_targetname_len = oc_datareader.read_uint16_le();

    oc_datareader.skip( 2 );

    int im_targetname_ref_offset = oc_datareader.read_uint32_le();
    int im_ntlm_neg_flags_inbox  = oc_datareader.read_uint32_le();
    im_ntlm_neg_flags &= im_ntlm_neg_flags_inbox;

    byte[] byr_serverchallenge = new byte[ 8 ];
    oc_datareader.read( byr_serverchallenge, 0, 8 );

    oc_datareader.skip( 8 );

    int im_targetinfo_len     = oc_datareader.read_uint16_le();
    oc_datareader.skip( 2 );
    int im_targetinfo_ref_offset = oc_datareader.read_uint32_le();

    oc_datareader.skip( 8 );

    // length of the fixed header, the payload offsets are relative to the message start
    int im_header_len = oc_datareader.get_position() - im_start_pos;

    im_targetname_ref_offset -= im_header_len;

    if( im_token_inlen < im_header_len ) throw new dsd_hob_error( "invalid challenge message length "+im_token_inlen );

    byte[] byr_tmp = new byte[ im_token_inlen - im_header_len ];
    oc_datareader.read( byr_tmp, 0, byr_tmp.length );
    oc_datareader = new c_datareader( byr_tmp, 0, byr_tmp.length );

    if( im_targetname_len > 0 )
    {
     if( im_targetname_ref_offset < 0 || im_targetname_ref_offset > byr_tmp.length - im_targetname_len )
      throw new dsd_hob_error( "invalid target name offset "+im_targetname_ref_offset );
     oc_datareader.abs_seek( im_targetname_ref_offset );
     String strc_targetname;
     if( (im_ntlm_neg_flags_inbox&_NTLMSSP_NEGOTIATE_UNICODE) != 0 )
      strc_targetname = oc_datareader.read_utf16_string( im_targetname_len >> 1 );
     else
     {
      strc_targetname = oc_datareader.read_singlebyte_string( im_targetname_len );
     }
    }

    long il_timestamp           = -1;
    int im_flags_ref_offset     = -1;
    int im_newav_end_ref_offset = -1;

    if( im_targetinfo_len > 0 )
    {
     im_targetinfo_ref_offset -= im_header_len;
     if( im_targetinfo_ref_offset < 0 || im_targetinfo_ref_offset > byr_tmp.length - im_targetinfo_len )
      throw new dsd_hob_error( "invalid target info offset "+im_targetinfo_ref_offset );
     oc_datareader.abs_seek( im_targetinfo_ref_offset );

     int im_targetinfo_endoffset = oc_datareader.get_position() + im_targetinfo_len;

     newav_loop:
     while( oc_datareader.get_position() < im_targetinfo_endoffset )
     {
      int im_att_id       = oc_datareader.read_uint16_le();
      int im_att_len      = oc_datareader.read_uint16_le();
      int im_att_endoffset= oc_datareader.get_position() + im_att_len;
      if( im_att_endoffset > im_targetinfo_endoffset )
       throw new dsd_hob_error( "invalid AV pair length "+im_att_len );

      switch( im_att_id )
      {
       case _MsvAvEOL:
	im_newav_end_ref_offset = oc_datareader.get_position() - im_targetinfo_ref_offset - 4;
        break newav_loop;

       case _MsvAvNbComputerName:
        {
         String strc_NbComputerName = oc_datareader.read_utf16_string( im_att_len >> 1 );
        }
        break;

       case _MsvAvNbDomainName:
	strc_server_domain_name = oc_datareader.read_utf16_string( im_att_len >> 1 );
        break;

       case _MsvAvDnsComputerName:
        {
         String strc_DnsComputerName = oc_datareader.read_utf16_string( im_att_len >> 1 );
        }
        break;

       case _MsvAvDnsDomainName:
        {
         String strc_DnsDomainName = oc_datareader.read_utf16_string( im_att_len >> 1 );
        }
	break;

       case _MsvAvDnsTreeName:
        {
         String strc_DnsTreeName = oc_datareader.read_utf16_string( im_att_len >> 1 );
        }
        break;

       case _MsvAvTimestamp:
        il_timestamp = oc_datareader.read_uint64_le();
        break;

       case _MsvAvFlags:
        if( im_att_len < 4 ) throw new dsd_hob_error( "invalid MsvAvFlags length "+im_att_len );
        im_flags_ref_offset = oc_datareader.get_position() - im_targetinfo_ref_offset;
	int im_flags = oc_datareader.read_uint32_le();
        break;
      }

      oc_datareader.seek( im_att_endoffset );
     } // while
    } // if

    ntlm_authenticate_message( oc_datawriter, im_pos, str_workstation, str_user_name, str_password, str_domain_name, byr_serverchallenge
                             , byr_tmp, im_targetinfo_ref_offset, im_targetinfo_len, il_timestamp, im_flags_ref_offset, im_newav_end_ref_offset );
    oc_datawriter.mark_end();

    im_context_state = 2;
    return 3;
   }

  default: throw new dsd_hob_error( "context already initialized" );
 }
} // gss_init_sec_context




@Override
public void gss_wrap( byte[] byr_unwrapped_message, int im_offset, int im_length, c_datawriter oc_datawriter, int im_pos )
{
 init_output_token( oc_datawriter, im_pos, im_length + 16 );

 // seal message
 r4.R4B( byr_unwrapped_message, im_offset, im_length, oc_datawriter.get_data(), im_pos + 16, byr_client_handle );

 byte[] byr_signature = gss_get_mic( byr_unwrapped_message, im_offset, im_length );
 System.arraycopy( byr_signature, 0, oc_datawriter.get_data(), im_pos, 16 );
 oc_datawriter.set_end_and_seek( im_pos + 16 + im_length );
} // gss_wrap



@Override
public boolean gss_unwrap( byte[] byr_wrapped_message, int im_offset, int im_length, c_datawriter oc_datawriter, int im_pos )
{
 int im_wrapped_offset = im_offset + 16;
 im_length -= 16;

 init_output_token( oc_datawriter, im_pos, im_length );

 r4.R4B( byr_wrapped_message, im_wrapped_offset, im_length, oc_datawriter.get_data(), im_pos, byr_server_handle );
 oc_datawriter.set_end_and_seek( im_pos + im_length );
 byte[] byr_unwrapped_message = oc_datawriter.get_data();

 return gss_verify_mic( byr_unwrapped_message, im_pos, im_length, byr_wrapped_message, im_offset, 16 );
} // gss_unwrap



public byte[] gss_get_mic( byte[] byr_unwrapped_message, int im_offset, int im_length )
{
 if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 )
  return MAC( im_ntlm_version, byr_client_handle, byr_client_signing_key, im_client_seqnum++, byr_unwrapped_message, im_offset, im_length );
 else
  return MAC_v0( byr_client_handle, im_client_seqnum++, byr_unwrapped_message, im_offset, im_length );
}



public boolean gss_verify_mic( byte[] byr_unwrapped_message, int im_offset, int im_length, byte[] byr_verify_signature, int im_verify_signature_offset, int im_verify_signature_length )
{
 byte[] byr_signature;
 if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 )
  byr_signature = MAC( im_ntlm_version, byr_server_handle, byr_server_signing_key, im_server_seqnum++, byr_unwrapped_message, im_offset, im_length );
 else
  byr_signature = MAC_v0( byr_server_handle, im_server_seqnum++, byr_unwrapped_message, im_offset, im_length );
 return c_datahelper.compare( byr_signature, 0, byr_verify_signature, im_verify_signature_offset, im_verify_signature_length ) == -1;
} // gss_verify_mic




private final static int _NTLMSSP_NEGOTIATE_56               = 0x80000000;
private final static int _NTLMSSP_NEGOTIATE_KEY_EXCH         = 0x40000000;
private final static int _NTLMSSP_NEGOTIATE_128              = 0x20000000;
private final static int _NTLMSSP_SEAL_KEY_128               = 0x20000000;

private final static int _NTLMSSP_NEGOTIATE_VERSION          = 0x02000000;

private final static int _NTLMSSP_REQUEST_NON_NT_SESSION_KEY = 0x00400000;
private final static int _NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY
                                                             = 0x00080000;
private final static int _NTLMSSP_TARGET_TYPE_SERVER         = 0x00020000;
private final static int _NTLMSSP_NEGOTIATE_ALWAYS_SIGN      = 0x00008000;

private final static int _NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED
                                                             = 0x00002000;
private final static int _NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED
                                                             = 0x00001000;
private final static int _NTLMSSP_NEGOTIATE_NTLM             = 0x00000200;
private final static int _NTLMSSP_NEGOTIATE_LM_KEY           = 0x00000080;
private final static int _NTLMSSP_NEGOTIATE_SEAL             = 0x00000020;
private final static int _NTLMSSP_NEGOTIATE_SIGN             = 0x00000010;
private final static int _NTLMSSP_REQUEST_TARGET             = 0x00000004;
private final static int _NTLMSSP_NEGOTIATE_OEM              = 0x00000002;
private final static int _NTLMSSP_NEGOTIATE_UNICODE          = 0x00000001;

private final static int _MsvAvEOL                           = 0x00;
private final static int _MsvAvNbComputerName                = 0x01;
private final static int _MsvAvNbDomainName                  = 0x02;
private final static int _MsvAvDnsComputerName               = 0x03;
private final static int _MsvAvDnsDomainName                 = 0x04;
private final static int _MsvAvDnsTreeName                   = 0x05;
private final static int _MsvAvTimestamp                     = 0x07;
private final static int _MsvAvFlags                         = 0x06;

private final static int _MsvAvFlags_MIC                     = 0x00000002;   // MIC field is provided



private static int ntlm_negotiate_message( c_datawriter oc_datagram, int im_pos, String strc_domain_name, String strc_workstation, int im_version ) throws UnsupportedEncodingException
{
 int im_flags = 0
              | _NTLMSSP_NEGOTIATE_56
              | _NTLMSSP_NEGOTIATE_KEY_EXCH
              | _NTLMSSP_NEGOTIATE_128
              | _NTLMSSP_NEGOTIATE_VERSION
              | _NTLMSSP_TARGET_TYPE_SERVER
              | _NTLMSSP_NEGOTIATE_ALWAYS_SIGN
              | _NTLMSSP_NEGOTIATE_NTLM
              | _NTLMSSP_NEGOTIATE_SEAL
              | _NTLMSSP_NEGOTIATE_SIGN
              | _NTLMSSP_NEGOTIATE_OEM
              | _NTLMSSP_NEGOTIATE_UNICODE;

 switch( im_version )
 {
  case 2: im_flags |= _NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY;
 }

 im_flags |= _NTLMSSP_NEGOTIATE_LM_KEY | _NTLMSSP_REQUEST_TARGET;
 im_flags &= ~ (_NTLMSSP_NEGOTIATE_VERSION);

 int im_payload_offset = 32;
 int im_domain_len     = 0;
 int im_workstation_len= 0;
 int im_strc_domain_offset = im_payload_offset;

 if( strc_domain_name != null )
 {
  im_domain_len   = strc_domain_name.length();
  im_payload_offset += im_domain_len;
  im_flags          |= _NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED;
 }

 int im_workstation_offset = im_payload_offset;

 if( strc_workstation != null )
 {
  im_workstation_len = strc_workstation.length();
  im_payload_offset += im_domain_len;
  im_flags          |= _NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED;
 }

 init_output_token( oc_datagram, im_pos, 40+im_domain_len+im_workstation_len );

 oc_datagram.write_ascii_string( "NTLMSSP\u0000" );

 oc_datagram.write_uint32_le( 1 );
 oc_datagram.write_uint32_le( im_flags );

 oc_datagram.write_uint16_le(  im_domain_len );
 oc_datagram.write_uint16_le(  im_domain_len );
 oc_datagram.write_uint32_le(  im_strc_domain_offset );

 oc_datagram.write_uint16_le(  im_workstation_len );
 oc_datagram.write_uint16_le(  im_workstation_len );
 oc_datagram.write_uint32_le(  im_workstation_offset );

 // VERSION ( 8 bytes ) - Contains extra structure that is only present
 // when the MESSAGE_TYPE is 0x00000001 and the _NTLMSSP_NEGOTIATE_VERSION flag is set in NegotiateFlags.
 oc_datagram.write_uint64_le( 0 );

 if( strc_domain_name != null )  oc_datagram.write( strc_domain_name.getBytes( "Cp437" ) );
 if( strc_workstation != null )  oc_datagram.write( strc_workstation.getBytes( "Cp437" ) );

 return im_flags;
} // ntlm_negotiate_message



public void ntlm_authenticate_message( c_datawriter oc_datawriter, int im_pos, String strc_workstation, String strc_user_name, String strc_password, String strc_domain_name, byte[] byr_server_challenge, byte[] byr_newav, int im_newav_offset, int im_newav_len, long il_timestamp, int im_newav_flags_offset, int im_newav_end_offset ) throws UnsupportedEncodingException
{
 byte[] byr_sess_enc_key = null;
 int im_payload_offset = 0;
 int im_ntlm_neg_flags = this.im_ntlm_neg_flags;
 int im_mic_len        = 0;

 switch( im_ntlm_version )
 {
  case 2:
   {
    byte[] byr_ntowf_v2 = NTOWFv2( strc_domain_name, strc_user_name, strc_password );
    byte[] byr_response_key = byr_ntowf_v2;

    int im_av_mods_len = 0;
    if( il_timestamp != -1 )
    {
     im_mic_len = 16;     // Message Integrity Check (MIC)

     if( im_newav_flags_offset < 0 ) im_av_mods_len += 8;
    }

    byte[] byr_guid_machine = byr_guid_machineid;
    if( byr_guid_machine != null )
     im_av_mods_len += 52;

    byte[] byr_temp = new byte[ 28 + im_newav_len + im_av_mods_len + 4 ];
    {
     int p = 0;

     int im_blobsignature = 0x00000101;
     c_datawriter.write_uint32_le( byr_temp, p, im_blobsignature ); p += 4;

     int im_reserved      = 0x00000000;
     c_datawriter.write_uint32_le( byr_temp, p, im_reserved );      p += 4;

     if( il_timestamp == -1 )
     {
      il_timestamp = get_nanos_since_1601();
     }

     c_datawriter.write_uint64_le( byr_temp, p, il_timestamp );     p += 8;

     RANDOM( byr_temp, p, 8 );     p += 8;

     c_datawriter.write_uint32_le( byr_temp, p, 0 );                p += 4;

     int im_newav_pos = p;   // start of the AV pairs

     if( im_newav_len > 0 )
     {
      System.arraycopy( byr_newav, im_newav_offset, byr_temp, im_newav_pos, im_newav_len );
     }

     p = im_newav_pos + im_newav_end_offset;

     if( im_mic_len > 0 )
     {
      if( im_newav_flags_offset < 0 )
      {
       // shift the remaining AV pairs to make room for the added ones
       int im_src  = p;
       int im_dest = p + im_av_mods_len;
       int im_len  = im_newav_len - im_newav_end_offset;
       System.arraycopy( byr_temp, im_src, byr_temp, im_dest, im_len );

       // AvId MsvAvFlags
       c_datawriter.write_uint16_le( byr_temp, p, _MsvAvFlags );  p += 2;
       // AvLen
       c_datawriter.write_uint16_le( byr_temp, p,   4 );  p += 2;
       int im_mic_flags  = _MsvAvFlags_MIC;
       c_datawriter.write_uint32_le( byr_temp, p, im_mic_flags );
       p += 4;
      }
      else
      {
       int im_mic_flags  = c_datareader.read_uint32_le( byr_temp, im_newav_pos+im_newav_flags_offset, im_newav_pos+im_newav_len );
       im_mic_flags |= _MsvAvFlags_MIC;
       c_datawriter.write_uint32_le( byr_temp, im_newav_pos+im_newav_flags_offset, im_mic_flags );
      }
     }

     if( byr_guid_machine != null )
     {
      c_datawriter.write_uint16_le( byr_temp, p,  8 );  p += 2;   // AvId = MsvAvSingleHost
      c_datawriter.write_uint16_le( byr_temp, p, 48 );  p += 2;   // AvLen
      c_datawriter.write_uint32_le( byr_temp, p, 48 );  p += 4;   // length of following items
      c_datawriter.write_uint32_le( byr_temp, p,  0 );  p += 4;
      c_datawriter.write_uint32_le( byr_temp, p, im_integrity_level >= 0 ? 1 : 0 );  p += 4;   // isIntegrityAccess?
      c_datawriter.write_uint32_le( byr_temp, p, im_integrity_level );  p += 4;   // IntegrityLevel

      System.arraycopy( byr_guid_machine, 0, byr_temp, p, byr_guid_machine.length );
      p += byr_guid_machine.length;
     }

     c_datawriter.write_uint32_le( byr_temp, im_newav_pos + im_newav_len + im_av_mods_len, 0 );  // AvId = MsvAvEOL, AvLen = 0
    }

    byte[] byr_proof = HMAC_MD5( byr_ntowf_v2, c_datahelper.concat( byr_server_challenge, byr_temp ) );

    byte[] byr_nt_response    = c_datahelper.concat(             byr_proof,  byr_temp  );

    byte[] byr_sess_base_key = HMAC_MD5( byr_ntowf_v2, byr_proof );

    byte[] byr_lm_challenge = new byte[ byr_server_challenge.length + 8 ];
    System.arraycopy( byr_server_challenge, 0, byr_lm_challenge, 0, byr_server_challenge.length );
    RANDOM( byr_lm_challenge, byr_server_challenge.length, 8 );
    byte[] byr_sess_enc = HMAC_MD5( byr_response_key, byr_lm_challenge );

    byte[] byr_sess_enc2   = new byte[ byr_sess_enc.length + 8 ];
    System.arraycopy( byr_sess_enc, 0, byr_sess_enc2, 0, byr_sess_enc.length );
    System.arraycopy( byr_lm_challenge, byr_server_challenge.length, byr_sess_enc2, byr_sess_enc.length, 8 );
    byr_sess_enc = byr_sess_enc2;

    byr_sess_base_key = KXKEY( byr_sess_base_key, byr_sess_enc, im_ntlm_neg_flags, byr_response_key );

    byte[] byr_sess_key;
    if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_KEY_EXCH) != 0 )
    {
     byr_sess_key = new byte[ 16 ];
     RANDOM( byr_sess_key, 0, byr_sess_key.length );
     byr_sess_enc_key = RC4K( byr_sess_base_key, byr_sess_key );
    }
    else
    {
     byr_sess_key = byr_sess_base_key;
    }

    this.byr_client_signing_key = SIGNKEY( im_ntlm_neg_flags, byr_sess_key, "session key to client-to-server signing key magic constant" );
    this.byr_server_signing_key = SIGNKEY( im_ntlm_neg_flags, byr_sess_key, "session key to server-to-client signing key magic constant" );
    byte[]   byr_client_handle  = SEALKEY( im_ntlm_neg_flags, byr_sess_key, "session key to client-to-server sealing key magic constant" );
    byte[]   byr_server_handle  = SEALKEY( im_ntlm_neg_flags, byr_sess_key, "session key to server-to-client sealing key magic constant" );

    this.byr_client_handle = byr_client_handle = RC4Init( byr_client_handle );
    this.byr_server_handle = byr_server_handle = RC4Init( byr_server_handle );

    {
     int im_factor = (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_UNICODE) != 0  ?  2  :  1;
     int im_participants_len = byr_sess_enc.length;
     int im_user_nt_response_len = byr_nt_response.length;
     int im_domain_name_len = strc_domain_name.length();  im_domain_name_len *= im_factor;
     int im_user_name_len   = strc_user_name.length();    im_user_name_len   *= im_factor;
     int im_workstation_len = strc_workstation.length();  im_workstation_len *= im_factor;
     int im_session_key_len = byr_sess_enc_key != null  ?  byr_sess_enc_key.length  :  0;

     init_output_token( oc_datawriter, im_pos, 72 + im_mic_len + im_participants_len + im_user_nt_response_len + im_domain_name_len + im_user_name_len + im_workstation_len + im_session_key_len );

     oc_datawriter.write_ascii_string( "NTLMSSP\u0000" );
     oc_datawriter.write_uint32_le( 3 );

     oc_datawriter.write_uint16_le( im_participants_len );
     oc_datawriter.write_uint16_le( im_participants_len );
     oc_datawriter.write_uint32_le( im_payload_offset = 72 + im_mic_len );  // offset to payload

     oc_datawriter.write_uint16_le( im_user_nt_response_len );
     oc_datawriter.write_uint16_le( im_user_nt_response_len );
     oc_datawriter.write_uint32_le( im_payload_offset += im_participants_len );  // offset to payload

     oc_datawriter.write_uint16_le( im_domain_name_len );
     oc_datawriter.write_uint16_le( im_domain_name_len );
     oc_datawriter.write_uint32_le( im_payload_offset += im_user_nt_response_len );  // offset to payload

     oc_datawriter.write_uint16_le( im_user_name_len );
     oc_datawriter.write_uint16_le( im_user_name_len );
     oc_datawriter.write_uint32_le( im_payload_offset += im_domain_name_len );  // offset to payload

     oc_datawriter.write_uint16_le( im_workstation_len );
     oc_datawriter.write_uint16_le( im_workstation_len );
     oc_datawriter.write_uint32_le( im_payload_offset += im_user_name_len );  // offset to payload

     oc_datawriter.write_uint16_le( im_session_key_len );
     oc_datawriter.write_uint16_le( im_session_key_len );
     oc_datawriter.write_uint32_le( im_payload_offset += im_workstation_len );  // offset to payload

     im_payload_offset += im_session_key_len;

     oc_datawriter.write_uint32_le(  im_ntlm_neg_flags );

     if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_VERSION) != 0 )
      throw new dsd_hob_error( "NTLMSSP_NEGOTIATE_VERSION not implemented" );

     oc_datawriter.write_zero( 8 );  // VERSION

     int im_MIC_pos = oc_datawriter.get_pos();
     if( im_mic_len > 0 ) oc_datawriter.write_zero( im_mic_len );

     oc_datawriter.write(         byr_sess_enc );
     oc_datawriter.write(         byr_nt_response );

     if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_UNICODE) != 0 )
     {
      oc_datawriter.write_utf16_string( strc_domain_name  );
      oc_datawriter.write_utf16_string( strc_user_name);
      oc_datawriter.write_utf16_string( strc_workstation );
     }
     else
     {
      oc_datawriter.write( strc_domain_name.getBytes(  "Cp437" ) );
      oc_datawriter.write( strc_user_name.getBytes(    "Cp437" ) );
      oc_datawriter.write( strc_workstation.getBytes(  "Cp437" ) );
     }

     if( byr_sess_enc_key != null )
      oc_datawriter.write( byr_sess_enc_key );

     if( im_mic_len > 0 )
     {
      byte[] byr_memtoHMAC = new byte[128];
      i_hashalgorithm oc_md5 = c_crypto.create_hash_algorithm( 1 );   // MD5
      HMACT64_init( byr_memtoHMAC, oc_md5, byr_sess_key, 0, byr_sess_key.length );
      HMACT64_update( oc_md5, byr_cached_negotiate_msg );
      HMACT64_update( oc_md5, byr_cached_challenge_msg );
      HMACT64_update( oc_md5, oc_datawriter.get_data(), oc_datawriter.get_start(), oc_datawriter.get_pos()-oc_datawriter.get_start() );
      HMACT64_final(  byr_memtoHMAC, oc_md5, oc_datawriter.get_data(), im_MIC_pos );
     }
    }
   }
   break;

  default: throw new dsd_hob_error( "not implemented" );
 }
} // ntlm_authenticate_message



private static void init_output_token( c_datawriter oc_datawriter, int im_pos, int im_len ) // prepare for sequential write at 'im_pos'
{
 oc_datawriter.ensure_capacity( im_pos + im_len );
 oc_datawriter.set_start_and_seek( im_pos );
} // init_output_token



public static void DES_crypt( byte in[], int in_off, byte out[], int out_off, int schedule[], int im_blocks, int im_mode )
{
 int m;
 int[] oc = new int[2];
 for( ; im_blocks > 0 ; im_blocks-- )
 {
  oc[0] = ((in[in_off+3]&0xff)<<24) | ((in[in_off+2]&0xff)<<16 ) | ((in[in_off+1]&0xff)<<8 ) | (in[in_off+0]&0xff); in_off += 4;
  oc[1] = ((in[in_off+3]&0xff)<<24) | ((in[in_off+2]&0xff)<<16 ) | ((in[in_off+1]&0xff)<<8 ) | (in[in_off+0]&0xff); in_off += 4;
  hd.HDA( oc, schedule, im_mode );
  m = oc[0];
  out[out_off+0] = (byte)(m&0xff); out[out_off+1] = (byte)((m>>8)&0xff); out[out_off+2] = (byte)((m>>16)&0xff); out[out_off+3] = (byte)((m>>24)&0xff); out_off+=4;
  m = oc[1];
  out[out_off+0] = (byte)(m&0xff); out[out_off+1] = (byte)((m>>8)&0xff); out[out_off+2] = (byte)((m>>16)&0xff); out[out_off+3] = (byte)((m>>24)&0xff); out_off+=4;
 }
 oc[1] = 0;
 oc[0] = 0;
} // DES_crypt




private static void HMACT64_init( byte[] byr_memtoHMAC, i_hashalgorithm oc_digestalgo, byte[] byr_secret, int im_secretoffset, int im_secretlen )
{
 int im_iterations_maxbuffer = 64;   // MD5 default
 int im_secretreducelen      = Math.min( im_secretlen, im_iterations_maxbuffer );
 for( int im_index = 0; im_index < im_secretreducelen; im_index++, im_secretoffset++ )
 {
  byr_memtoHMAC[                       0 + im_index ] = (byte)(0x36 ^ byr_secret[ im_secretoffset ]);
  byr_memtoHMAC[ im_iterations_maxbuffer + im_index ] = (byte)(0x5c ^ byr_secret[ im_secretoffset ]);
 }
 for( int im_index = im_secretreducelen; im_index < im_iterations_maxbuffer; im_index++ )
 {
  byr_memtoHMAC[                       0 + im_index ] = 0x36;
  byr_memtoHMAC[ im_iterations_maxbuffer + im_index ] = 0x5c;
 }

 oc_digestalgo.hash_init();
 oc_digestalgo.hash_update( byr_memtoHMAC, 0, im_iterations_maxbuffer );
} // HMACT64_init


private static void HMACT64_update( i_hashalgorithm oc_digestalgo, byte[] byr_part, int im_offset, int im_len )
{
 oc_digestalgo.hash_update( byr_part, im_offset, im_len );
} // HMACT64_update


private static void HMACT64_update( i_hashalgorithm oc_digestalgo, byte[] byr_part )
{
 oc_digestalgo.hash_update( byr_part, 0, byr_part.length );
} // HMACT64_update


private static void HMACT64_final( byte[] byr_memtoHMAC, i_hashalgorithm oc_digestalgo, byte[] byr_target, int im_targetoffset )
{
 int im_iterations_maxbuffer = 64;   // MD5 default
 oc_digestalgo.hash_final( byr_target, im_targetoffset );

 oc_digestalgo.hash_init();
 oc_digestalgo.hash_update( byr_memtoHMAC, im_iterations_maxbuffer, im_iterations_maxbuffer );
 oc_digestalgo.hash_update( byr_target, im_targetoffset, 16 );
 oc_digestalgo.hash_final( byr_target, im_targetoffset );
} // HMACT64_final




private static byte[] NTOWFv2( String strc_user_domain, String strc_user_name, String strc_password )
{
 byte[] byr_pass2ucs   = c_datahelper.string_to_utf16( strc_password  );
 byte[] byr_ntowf_v1   = MD4( byr_pass2ucs, 0, byr_pass2ucs.length );

 byte[] byr_id2ucs = c_datahelper.concat( c_datahelper.string_to_utf16( c_datahelper.to_upper(strc_user_name) ), c_datahelper.string_to_utf16( strc_user_domain ) );

 byte[] byr_HMAC = HMAC_MD5( byr_ntowf_v1, byr_id2ucs, 0, byr_id2ucs.length );
 return byr_HMAC;
} // NTOWFv2




private static byte[] MD4( byte[] byr_input, int im_offset, int im_len )
{
 i_hashalgorithm oc_digestalgo = c_crypto.create_hash_algorithm( 3 );   // MD4
 oc_digestalgo.hash_init();
 oc_digestalgo.hash_update( byr_input, im_offset, im_len );
 byte[] byr_md4 = oc_digestalgo.hash_final();
 return byr_md4;
} // MD4




private static byte[] HMAC_MD5( byte[] byr_secret, byte[] byr_input, int im_offset, int im_len )
{
 byte[] byr_memtoHMAC         = new byte[128];
 i_hashalgorithm oc_digestalgo = c_crypto.create_hash_algorithm( 1 );   // MD5
 HMACT64_init(   byr_memtoHMAC, oc_digestalgo, byr_secret, 0, byr_secret.length );
 HMACT64_update( oc_digestalgo, byr_input, 0, byr_input.length );

 byte[] byr_target = new byte[16];   // MD5 digest bytes
 HMACT64_final( byr_memtoHMAC, oc_digestalgo, byr_target, 0 );
 return byr_target;
} // HMAC_MD5

private static byte[] HMAC_MD5( byte[] byr_secret, byte[] byr_input )
{
 return HMAC_MD5( byr_secret, byr_input, 0, byr_input.length );
} // HMAC_MD5




private static byte[] DES( byte[] byr_key, int im_keyoffset, byte[] byr_ntlm, int im_ntlmoffset )
{
 byte[] byr_des_key = new byte[8];

 byr_des_key[0] = (byte)( ( (byr_key[im_keyoffset+0]       )>>>1)<<1);
 byr_des_key[1] = (byte)( ( (byr_key[im_keyoffset+0] & 0x01)<<6 | ((byr_key[im_keyoffset+1]&0xff)>>>2) )<<1);
 byr_des_key[2] = (byte)( ( (byr_key[im_keyoffset+1] & 0x03)<<5 | ((byr_key[im_keyoffset+2]&0xff)>>>3) )<<1);
 byr_des_key[3] = (byte)( ( (byr_key[im_keyoffset+2] & 0x07)<<4 | ((byr_key[im_keyoffset+3]&0xff)>>>4) )<<1);
 byr_des_key[4] = (byte)( ( (byr_key[im_keyoffset+3] & 0x0f)<<3 | ((byr_key[im_keyoffset+4]&0xff)>>>5) )<<1);
 byr_des_key[5] = (byte)( ( (byr_key[im_keyoffset+4] & 0x1f)<<2 | ((byr_key[im_keyoffset+5]&0xff)>>>6) )<<1);
 byr_des_key[6] = (byte)( ( (byr_key[im_keyoffset+5] & 0x3f)<<1 | ((byr_key[im_keyoffset+6]&0xff)>>>7) )<<1);
 byr_des_key[7] = (byte)( ( (byr_key[im_keyoffset+6] & 0x7f)    )<<1);

 int[] inttmp;
 inttmp = new int[32];
 int error = hd.HDB( byr_des_key, 0, inttmp, 0 );
 if( error != 0 ) throw new dsd_hob_error( "DES initialization failed "+error );

 byte[] byr_out = new byte[8];
 DES_crypt( byr_ntlm, im_ntlmoffset, byr_out, 0, inttmp, 1, 0 );
 return byr_out;
} // DES




private static byte[] KXKEY( byte[] byr_KeyExchangeKey, byte[] byr_sess_base_key, int im_ntlm_neg_flags, byte[] byr_response_key )
{
 if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 )
  return byr_KeyExchangeKey;
 else
  if( (im_ntlm_neg_flags&_NTLMSSP_NEGOTIATE_LM_KEY) != 0 )
  {
   byte[] byr_des_key = { 0, (byte)0xbd, (byte)0xbd, (byte)0xbd, (byte)0xbd, (byte)0xbd, (byte)0xbd };
   byr_des_key[0] = byr_KeyExchangeKey[7];
   return c_datahelper.concat(   DES( byr_KeyExchangeKey, 0, byr_sess_base_key, 0     )
                             ,   DES( byr_des_key       , 0, byr_sess_base_key, 0     )
                             );
  }
  else
   if( (im_ntlm_neg_flags&_NTLMSSP_REQUEST_NON_NT_SESSION_KEY) != 0 )
   {
    byte[] byr_KeyExchangeKey2 = new byte[16];
    System.arraycopy( byr_response_key, 0, byr_KeyExchangeKey2, 0, 8 );
    return byr_KeyExchangeKey2;
   }
   else return byr_KeyExchangeKey;
} // KXKEY




private static byte[] RC4Init( byte[] byr_key )
{
 byte[] byr_rc4_state = new byte[258];
 r4.R4A( byr_rc4_state, byr_key, 0, byr_key.length );
 return byr_rc4_state;
} // RC4Init


private static byte[] RC4K( byte[] byr_key, byte[] byr_input, int im_offset, int im_len )
{
 byte byr_handle[] = RC4Init( byr_key );
 byte[] byr_clear  = new byte[ im_len ];
 r4.R4B( byr_input, im_offset, im_len, byr_clear, 0, byr_handle );
 return byr_clear;
} // RC4K

private static byte[] RC4K( byte[] byr_key, byte[] byr_input )
{
 return RC4K( byr_key, byr_input, 0, byr_input.length );
} // RC4K




private static void RANDOM( byte[] byr_dest_rand, int im_offset, int im_len )
{
 c_crypto.get_random_bytes( byr_dest_rand, im_offset, im_len );
} // RANDOM




private static byte[] SIGNKEY( int im_flags, byte[] byr_session_key, String strc_mode_trailor )
{
 if( (im_flags&_NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 )
 {
  i_hashalgorithm oc_digestalgo = c_crypto.create_hash_algorithm( 1 );   // MD5

  oc_digestalgo.hash_init();
  oc_digestalgo.hash_update( byr_session_key, 0, byr_session_key.length );

  byte[] byr_mode = new byte[ strc_mode_trailor.length() + 1 ];
  c_datawriter.write_ascii_string( byr_mode, 0, strc_mode_trailor );

  oc_digestalgo.hash_update( byr_mode, 0, byr_mode.length );
  byte[] byr_signing_key = oc_digestalgo.hash_final();

  return byr_signing_key;
 }
 else return null;
} // SIGNKEY




private static byte[] SEALKEY( int im_flags, byte[] byr_session_key, String strc_mode_trailor )
{
 byte[] byr_sealing_key;
 if( (im_flags&_NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0 )
 {
  int im_sealkeysize;
  if(       (im_flags&_NTLMSSP_SEAL_KEY_128   ) !=0 ) im_sealkeysize = 16;
  else
   if(      (im_flags&_NTLMSSP_NEGOTIATE_56   ) !=0 ) im_sealkeysize =  7;
   else                                                im_sealkeysize =  5;

  /* NTLM2: key = MD5(first bytes of SessionKey+MagicKey)            */

  i_hashalgorithm oc_digestalgo = c_crypto.create_hash_algorithm( 1 );   // MD5

  oc_digestalgo.hash_init();
  oc_digestalgo.hash_update( byr_session_key, 0, im_sealkeysize );

  byte[] byr_mode = new byte[ strc_mode_trailor.length() + 1 ];
  c_datawriter.write_ascii_string( byr_mode, 0, strc_mode_trailor );
  oc_digestalgo.hash_update( byr_mode, 0, byr_mode.length );
  byr_sealing_key = oc_digestalgo.hash_final();
 }
 else
 {
  byr_sealing_key = new byte[8];

  /* NTLM1: if flags >> NEGOTIATE_56: key = first 7 byte of SessionKey+0xa0
                                else: key = first 5 byte of SessionKey+0xe538b0 */
  if( (im_flags&_NTLMSSP_NEGOTIATE_56) != 0 )
  {
   System.arraycopy( byr_session_key, 0, byr_sealing_key, 0, 7 );
   byr_sealing_key[7] = (byte)0xa0;
  }
  else
  {
   System.arraycopy( byr_session_key, 0, byr_sealing_key, 0, 5 );
   byr_sealing_key[5] = (byte)0xe5;
   byr_sealing_key[6] = (byte)0x38;
   byr_sealing_key[7] = (byte)0xb0;
  }
 }
 return byr_sealing_key;
} // SEALKEY


private static long get_nanos_since_1601()   // in units of 100 nanoseconds
{
 return (System.currentTimeMillis()+IL_MILLISECONDS_BETWEEN_1970_AND_1601) * 10000L;
} // get_nanos_since_1601




private static byte[] MAC_v0( byte[] byr_client_handle, int im_client_seqnum, byte[] byr_unwrapped_message, int im_offset, int im_length )
{
 byte[] byr_checksum_and_message = new byte[16];

 c_datawriter.write_uint32_le( byr_checksum_and_message, 0,  1 );    // version always 1

 RANDOM( byr_checksum_and_message, 4, 4 );  c_datawriter.write_uint32_le( byr_checksum_and_message, 12,  im_client_seqnum);

 CRC32 oc_crc = new CRC32();
 oc_crc.update(                  byr_checksum_and_message, 12, 4   );
 oc_crc.update(                  byr_unwrapped_message, im_offset, im_length );
 c_datawriter.write_uint32_le( byr_checksum_and_message, 8, (int)oc_crc.getValue() );

 r4.R4B( byr_checksum_and_message, 4, 8+4, byr_checksum_and_message, 4, byr_client_handle );
 return byr_checksum_and_message;
} // MAC_v0




private static byte[] MAC_v1( byte[] byr_client_handle, byte[] byr_client_signing_key, int im_client_seqnum, byte[] byr_unwrapped_message, int im_offset, int im_length )
{
 byte[] byr_checksum_and_message = new byte[16];

 c_datawriter.write_uint32_le( byr_checksum_and_message, 0,  1 );            // version always 1
 c_datawriter.write_uint32_le( byr_checksum_and_message, 4,  0 );            // RandomPad
 c_datawriter.write_uint32_le( byr_checksum_and_message, 12, im_client_seqnum );

 CRC32 oc_crc = new CRC32();
 oc_crc.update( byr_client_signing_key );
 oc_crc.update( byr_checksum_and_message, 12, 4 );
 oc_crc.update( byr_checksum_and_message,  4, 4 );
 oc_crc.update( byr_unwrapped_message, im_offset, im_length );
 c_datawriter.write_uint32_le( byr_checksum_and_message, 8, (int)oc_crc.getValue() );
 c_datawriter.write_uint32_le( byr_checksum_and_message, 12, 0 );

 r4.R4B( byr_checksum_and_message, 4, 8+4, byr_checksum_and_message, 4, byr_client_handle );

 int im_seqnum = c_datareader.read_uint32_le( byr_checksum_and_message, 12, 16 );
     im_seqnum = im_seqnum ^ im_client_seqnum;
 c_datawriter.write_uint32_le( byr_checksum_and_message, 12, im_seqnum );

 return byr_checksum_and_message;
} // MAC_v1




private static byte[] MAC_v2( byte[] byr_client_handle, byte[] byr_client_signing_key, int im_client_seqnum, byte[] byr_unwrapped_message, int im_offset, int im_length )
{
 byte[] byr_checksum_and_message = new byte[16];
 c_datawriter.write_uint32_le( byr_checksum_and_message, 0,  1 );            // version always 1

 byte[] byr_memtoHMAC = new byte[128];
 i_hashalgorithm oc_digestalgo = c_crypto.create_hash_algorithm( 1 );   // MD5
 HMACT64_init( byr_memtoHMAC, oc_digestalgo, byr_client_signing_key, 0, byr_client_signing_key.length );

 c_datawriter.write_uint32_le( byr_checksum_and_message, 12, im_client_seqnum );
 HMACT64_update( oc_digestalgo, byr_checksum_and_message, 12, 4 );
 HMACT64_update( oc_digestalgo, byr_unwrapped_message, im_offset, im_length );

 byte[] byr_target = new byte[16];   // MD5 digest bytes
 HMACT64_final( byr_memtoHMAC, oc_digestalgo, byr_target, 0 );

 r4.R4B( byr_target, 0, 8, byr_checksum_and_message, 4, byr_client_handle );
 return byr_checksum_and_message;
} // MAC_v2




private static byte[] MAC( int im_ntlm_version, byte[] byr_client_handle, byte[] byr_client_signing_key, int im_client_seqnum, byte[] byr_unwrapped_message, int im_offset, int im_length )
                                    // MAC() is used for both clientside and serverside MessageIntegrityCheck
{
 if( im_ntlm_version == 2 )
  return MAC_v2( byr_client_handle, byr_client_signing_key, im_client_seqnum, byr_unwrapped_message, im_offset, im_length );
 else
  return MAC_v1( byr_client_handle, byr_client_signing_key, im_client_seqnum, byr_unwrapped_message, im_offset, im_length );
} // MAC



} // end c_ntlm
