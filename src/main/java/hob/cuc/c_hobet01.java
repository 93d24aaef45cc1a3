/*
 * Builds the binary HAS hob ET 01 packet and the field payloads that go into it. The small static
 * builders each encode one field into a right-sized byte array and return it as a c_databuffer.
 * Names, addresses and other identifying values are either limited in length or replaced by a
 * salted SHA-2 hash before encoding. m_auto_create_hobet01_packet collects the optional fields the
 * caller supplies, detects the OS and CPU architecture, and hands everything to m_create_hobet01,
 * which writes the header and every field. m_create_hobet01_secure_packet then wraps a finished
 * packet with HMAC-SHA-256 and AES-CBC parameters.
 */
package hob.cuc;

import hob.cuc.sec.c_hashalgorithm_sha2;
import hob.cuc.sec.c_hobsecpacket;

/**
 * HAS hob ET 01 packet
 *
 * Header: HASN1 4, HASN1 field count.
 * Every field is written as HASN1 ID, HASN1 length, data.
 *
 * ID:
 *   0: timestamp
 *   1: first use timestamp
 *   2: public key
 *   3: product-info
 *   4: license-info
 *   5: operating-system-info
 *   6: architecture-info
 *   7: client-ineta-info
 *   8: client-macaddress-info
 *   9: server-ineta-info
 *  10: username-info
 *  11: workstation-info
 *  12: device-model-info
 *  13: alternative-os-info
 */
public class c_hobet01
{
  /**
   * Salt that m_anonymize_data feeds into the hash before the caller's bytes. It is built once at
   * class load and shared by every call, so the same input always produces the same digest within
   * a run.
   */
  private static final byte[] BYRS_RANDOM = c_datahelper.string_to_bytes("", 512);

  // create db connection info
  public static c_databuffer m_create_db_info( int /*enum*/ /*type*/ m_type, int m_count )
  {
    // Reserves five bytes per HASN1 value, the most the code allows for one 32-bit number. idx
    // counts the bytes actually written, so the returned buffer can be shorter than the array.
    byte[] bytes = new byte[2*5];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_type );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_count );
    return new c_databuffer( bytes, 0, idx );
  }

  public static c_databuffer m_create_jwt41_db_info( int m_count )
  {
    // Fixes the database type to 2 for this variant, so only the count varies.
    return m_create_db_info( 2, m_count );
  }

  // create timestamp (seconds since 2000-01-01)
  public static int m_create_timestamp( long timestamp )
  {
    // Subtracts the millisecond offset of 2000-01-01 from the Unix epoch. Example: 946684805500
    // becomes 5500, then 5 after the division. Any time before 2000 is clamped to 0 rather than
    // going negative.
    timestamp -= 946684800000L;
    if ( timestamp < 0 )
    {
      timestamp = 0;
    }
    // Integer division drops the sub-second part before the value is narrowed to int.
    timestamp /= 1000;
    return (int) timestamp;
  }

  // create product info
  public static c_databuffer m_create_hob_product_info( int /*enum*/ /*product*/ m_product, int m_version )
  {
    byte[] bytes = new byte[2*5];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_product );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_version );
    return new c_databuffer( bytes, 0, idx );
  }

  // create license info
  public static c_databuffer m_create_license_info( String m_user, String m_organisation, int m_version, int /*enum*/ /*type*/ m_type, int m_quantity, String m_license_id )
  {
    // Limits each string with cut before measuring it: 16 for user and organisation, 32 for the
    // licence id. This keeps the UTF-8 lengths, and therefore the array size, bounded.
    String user = c_datahelper.cut( m_user, 16 );
    String organisation = c_datahelper.cut( m_organisation, 16 );
    String license_id = c_datahelper.cut( m_license_id, 32 );

    final int size_user = c_datawriter.get_utf8_string_length( user );
    final int size_organisation = c_datawriter.get_utf8_string_length( organisation );
    final int size_license_id = c_datawriter.get_utf8_string_length( license_id );
    // Six HASN1 numbers (three length prefixes plus version, type and quantity) at five bytes
    // each, plus the raw UTF-8 bytes of the three strings.
    byte[] bytes = new byte[(1+1+1+1+1+1)*5 + size_user + size_organisation + size_license_id];

    int idx = 0;
    // Each string is written as a HASN1 byte length followed by its UTF-8 bytes, so a reader can
    // skip it without a terminator.
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_user );
    idx += c_datawriter.write_utf8_string( bytes, idx, user );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_organisation );
    idx += c_datawriter.write_utf8_string( bytes, idx, organisation );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_version );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_type );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_quantity );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_license_id );
    idx += c_datawriter.write_utf8_string( bytes, idx, license_id );
    return new c_databuffer( bytes, 0, idx );
  }

  // create windows OS info
  public static c_databuffer m_create_windows_os_info( int m_major, int m_minor, int m_build, int /*enum*/ /*platform*/ m_platform )
  {
    // Room for one OS-kind tag, three version numbers and the platform value, each a HASN1 number.
    byte[] bytes = new byte[(1+3+1)*5];
    int idx = 0;
    // The leading number tags the OS kind. In this file Windows uses 0, macOS 1, Linux 2, other
    // systems 5 and FreeBSD 6; a reader must branch on it before parsing the rest.
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, 0 );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_major );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_minor );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_build );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_platform );
    return new c_databuffer( bytes, 0, idx );
  }

  // create MacOS info
  public static c_databuffer m_create_macosx_os_info( int m_major, int m_minor, int m_patch )
  {
    // Tag plus major, minor and patch, four HASN1 numbers in all.
    byte[] bytes = new byte[4*5];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, 1 );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_major );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_minor );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_patch );
    return new c_databuffer( bytes, 0, idx );
  }

  // linux os info
  public static c_databuffer m_create_linux_os_info( String m_type, String m_dist )
  {
    String type = c_datahelper.cut( m_type, 32 );
    String dist = c_datahelper.cut( m_dist, 32 );

    final int size_type = c_datawriter.get_utf8_string_length( type );
    final int size_dist = c_datawriter.get_utf8_string_length( dist );
    // Tag plus two length prefixes as HASN1 numbers, then both strings' UTF-8 bytes. The FreeBSD
    // and other-OS builders below use the same layout with a different tag.
    byte[] bytes = new byte[(1+1+1)*5 + size_type + size_dist];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, 2 );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_type );
    idx += c_datawriter.write_utf8_string( bytes, idx, type );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_dist );
    idx += c_datawriter.write_utf8_string( bytes, idx, dist );
    return new c_databuffer( bytes, 0, idx );
  }

  // freebsd os info
  public static c_databuffer m_create_freebsd_os_info( String m_type, String m_dist )
  {
    String type = c_datahelper.cut( m_type, 32 );
    String dist = c_datahelper.cut( m_dist, 32 );

    final int size_type = c_datawriter.get_utf8_string_length( type );
    final int size_dist = c_datawriter.get_utf8_string_length( dist );
    byte[] bytes = new byte[(1+1+1)*5 + size_type + size_dist];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, 6 );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_type );
    idx += c_datawriter.write_utf8_string( bytes, idx, type );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_dist );
    idx += c_datawriter.write_utf8_string( bytes, idx, dist );
    return new c_databuffer( bytes, 0, idx );
  }

  // other os info
  public static c_databuffer m_create_other_os_info( String m_type, String m_dist )
  {
    // This variant limits both strings to 16 with cut instead of the 32 used for Linux and
    // FreeBSD.
    String type = c_datahelper.cut( m_type, 16 );
    String dist = c_datahelper.cut( m_dist, 16 );

    final int size_type = c_datawriter.get_utf8_string_length( type );
    final int size_dist = c_datawriter.get_utf8_string_length( dist );
    byte[] bytes = new byte[(1+1+1)*5 + size_type + size_dist];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, 5 );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_type );
    idx += c_datawriter.write_utf8_string( bytes, idx, type );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_dist );
    idx += c_datawriter.write_utf8_string( bytes, idx, dist );

    return new c_databuffer( bytes, 0, idx );
  }

  // os info
  public static c_databuffer m_auto_create_os_info()
  {
    // An empty string stands in when os.version is not set, so the builders below never receive
    // null from this property.
    String version = System.getProperty( "os.version", "" );
    if ( c_system.is_os_windows() )
    {
      // The packed version number is unpacked bytewise. For example, 0x0A0F0200 gives major 10 and
      // minor 15. Build is always sent as 0, and platform is 2 for NT-based Windows, otherwise 1.
      int version_num = c_system.version_string2int( version );
      return m_create_windows_os_info( ( version_num >> 24 ) & 0xff,
                                       ( version_num >> 16 ) & 0xff,
                                       0,
                                       c_system.is_os_windows_nt_based() ? 2
                                                                         : 1 );
    }
    if ( c_system.is_os_mac() )
    {
      int version_num = c_system.version_string2int( version );
      // Uses the top three bytes of the packed version. For example, 0x0A0F0200 gives 10, 15 and
      // 2.
      return m_create_macosx_os_info( ( version_num >> 24 ) & 0xff,
                                      ( version_num >> 16 ) & 0xff,
                                      ( version_num >>  8 ) & 0xff );
    }
    if ( c_system.is_os_linux() )
    {
      // Linux sends the raw os.version string as the type with an empty distribution, while
      // FreeBSD below puts the version in the distribution slot instead.
      return m_create_linux_os_info( version,
                                     "" );
    }
    if ( c_system.is_os_freebsd() )
    {
      return m_create_freebsd_os_info( "",
                                       version );
    }
    // Any OS not matched above is reported with its os.name and os.version.
    return m_create_other_os_info( System.getProperty( "os.name", "" ),
                                   version );
  }

  // arch info
  public static c_databuffer m_create_arch_info( int /*enum*/ /*arch*/ m_arch )
  {
    // A single HASN1 number carries the architecture code.
    byte[] bytes = new byte[1*5];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_arch );
    return new c_databuffer( bytes, 0, idx );
  }

  // arch info
  public static c_databuffer m_auto_create_arch_info()
  {
    // Checks run in order and the first match wins. Reordering them changes which code a machine
    // that satisfies several checks reports, and 0 means no check matched.
    if ( c_system.is_arch_x86() ) { return m_create_arch_info( 1 ); }
    if ( c_system.is_arch_x64() ) { return m_create_arch_info( 2 ); }
    if ( c_system.is_arch_sparc() ) { return m_create_arch_info( 3 ); }
    if ( c_system.is_arch_sparc64() ) { return m_create_arch_info( 4 ); }
    if ( c_system.is_arch_ppc() ) { return m_create_arch_info( 5 ); }
    if ( c_system.is_arch_ppc64() ) { return m_create_arch_info( 6 ); }
    if ( c_system.is_arch_parisc() ) { return m_create_arch_info( 7 ); }
    if ( c_system.is_arch_ppc64() ) { return m_create_arch_info( 8 ); }
    if ( c_system.is_arch_arm() ) { return m_create_arch_info( 9 ); }
    if ( c_system.is_arch_arm64v8() ) { return m_create_arch_info( 10 ); }
    if ( c_system.is_arch_ia64() ) { return m_create_arch_info( 11 ); }
    return m_create_arch_info( 0 );
  }

  // anonymize data by hashing with salt
  private static c_databuffer m_anonymize_data( byte[] data, int idx, int size, int max_out_size )
  {
    // A fresh hash object per call keeps calls independent. The digest covers the salt followed by
    // the selected slice of data.
    c_hashalgorithm_sha2 hash = new c_hashalgorithm_sha2();
    hash.hash_init();
    hash.hash_update( BYRS_RANDOM, 0, BYRS_RANDOM.length );
    hash.hash_update( data, idx, size );
    byte[] digest = hash.hash_final();
    // Keeps at most max_out_size digest bytes and never more than the digest length. A request
    // larger than the digest therefore yields the whole digest, not padding.
    return new c_databuffer( digest, 0, Math.min( digest.length, max_out_size ) );
  }

  // anonymize string by hashing with salt
  private static String m_anonymize_string( String data, int max_out_size )
  {
    // The string is encoded to UTF-8 first, and the byte count returned by write_utf8_string is
    // used as the hash input size.
    byte[] temp_data = new byte[c_datawriter.get_utf8_string_length( data )];
    // hash bytes needed for max_out_size base64 characters
    c_databuffer result = m_anonymize_data( temp_data, 0, c_datawriter.write_utf8_string( temp_data, 0, data ), ( max_out_size * 8 * 3 / 4 + 7 ) / 8 );
    // Base64 of the truncated digest. For max_out_size 32: (32*8*3/4+7)/8 = (192+7)/8 = 24 bytes,
    // which is exactly 32 base64 characters.
    String str = c_datahelper.write_base64_string( result.get_data(), result.get_start(), result.get_length() );
    // Trims any excess characters when the byte count's base64 form runs longer than max_out_size,
    // so the result never exceeds the limit.
    if ( str.length() > max_out_size )
    {
      return str.substring( 0, max_out_size );
    }
    return str;
  }

  // client INETA info
  public static c_databuffer m_create_client_ineta_info( byte[] m_data )
  {
    m_anonymize_data( m_data, 0, m_data.length, m_data.length );

    // hash address; nb: keep size
    return m_anonymize_data( m_data, 0, m_data.length, m_data.length );
  }

  // client MACADDRESS info
  public static c_databuffer m_create_client_macaddress_info( byte[] m_data )
  {
    // MAC-address is privacy-sensitive: hash address; nb: keep size
    return m_anonymize_data( m_data, 0, m_data.length, m_data.length );
  }

  // server INETA info
  public static c_databuffer m_create_server_ineta_info( String m_string )
  {
    // Unlike the username and workstation, the server address is not hashed; it is only limited to
    // 32 with cut.
    return m_create_string_info( c_datahelper.cut( m_string, 32 ) );
  }

  // string info
  private static c_databuffer m_create_string_info( String m_string )
  {
    // Writes the bare UTF-8 bytes with no length prefix. The packet writer supplies the length in
    // the field header.
    byte[] bytes = new byte[c_datawriter.get_utf8_string_length( m_string )];
    int idx = 0;
    idx += c_datawriter.write_utf8_string( bytes, idx, m_string );
    return new c_databuffer( bytes, 0, idx );
  }

  // username info
  public static c_databuffer m_create_username_info( String m_username )
  {
    // Sends only a 32-character salted-hash string, so the username itself never enters the
    // packet.
    return m_create_string_info( m_anonymize_string( m_username, 32 ) );
  }

  // workstation info
  public static c_databuffer m_create_workstation_info( String m_workstation )
  {
    // Same salted-hash treatment as the username, with the same 32-character result.
    return m_create_string_info( m_anonymize_string( m_workstation, 32 ) );
  }

  // device model info
  public static c_databuffer m_create_device_model_info( String m_model )
  {
    // The device model is sent in plain text, limited to 32 with cut.
    return m_create_string_info( c_datahelper.cut( m_model, 32 ) );
  }

  // gate info
  public static c_databuffer m_create_gate_info( int /*enum*/ /*service*/ m_service, String m_name )
  {
    String name = c_datahelper.cut( m_name, 32 );
    int size_name = c_datawriter.get_utf8_string_length( name );
    // Two HASN1 numbers (service and name length) plus the name's UTF-8 bytes.
    byte[] bytes = new byte[2*5 + size_name];
    int idx = 0;
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, m_service );
    idx += c_datawriter.write_hasn1_uint32_be( bytes, idx, size_name );
    idx += c_datawriter.write_utf8_string( bytes, idx, name );
    return new c_databuffer( bytes, 0, idx );
  }

  // create packet
  public static c_databuffer m_create_hobet01( int m_timestamp, int m_first_use_timestamp,
                                                byte[] /* WARNING: not copied */m_pub_key, c_databuffer m_product, c_databuffer m_os, c_databuffer m_arch,
                                                int m_count, int [] /* WARNING: not copied */m_field_ids,
                                                c_databuffer [] /* WARNING: elements not copied */m_field_datas )
  {
    // Copies the first m_count references into a new array of exactly that length. m_field_datas
    // must hold at least m_count entries, otherwise the loop throws
    // ArrayIndexOutOfBoundsException; the buffers themselves are shared, not copied.
    c_databuffer[] field_datas = new c_databuffer[m_count];
    for ( int field_idx = 0; field_idx < m_count; ++field_idx )
    {
      field_datas[field_idx] = m_field_datas[field_idx];
    }

    return m_create_hobet01_impl( m_timestamp, m_first_use_timestamp, m_pub_key, m_product, m_os, m_arch, m_count, m_field_ids, field_datas );
  }

  // create packet
  private static c_databuffer m_create_hobet01_impl( int m_timestamp, int m_first_use_timestamp,
                                                     byte[] /* WARNING: not copied */m_pub_key, c_databuffer m_product, c_databuffer m_os, c_databuffer m_arch,
                                                     int m_count, int [] /* WARNING: not copied */m_field_ids,
                                                     c_databuffer [] /* WARNING: elements not copied */m_field_datas )
  {
    // Six fields are always present: timestamp, first use, public key, product, OS and
    // architecture. Optional fields, including licence id 4, follow after them.
    int hasn1_field_count = 6 + m_count;

    // Upper bound for the writer: 10 for the header, 10 per field for ID plus length, 8 for the
    // two 4-byte timestamps, plus all payloads. Example: no optional fields, a 32-byte key,
    // product 4, OS 10 and arch 1 give 10+60+8+47 = 125.
    int data_size = 2*5 + hasn1_field_count*2*5 + 4 + 4 + m_pub_key.length + m_product.get_length() + m_os.get_length() + m_arch.get_length();
    for ( int idx = 0; idx < m_count; ++idx )
    {
      data_size += m_field_datas[idx].get_length();
    }

    //-----------------------------------------------------------------
    // write packet
    //-----------------------------------------------------------------

    c_datawriter writer = new c_datawriter( data_size );

    // header
    writer.write_hasn1_uint32_be( 4 );
    // The count written here must equal the number of fields that follow, or a reader will
    // misparse the stream.
    writer.write_hasn1_uint32_be( hasn1_field_count );

    // field 0: timestamp
    writer.write_hasn1_uint32_be( 0 );
    // Declares a 4-byte payload. Unlike the HASN1 numbers around it, the timestamp value itself is
    // written little-endian.
    writer.write_hasn1_uint32_be( 4 );
    writer.write_uint32_le( m_timestamp );

    // field 1: first use timestamp
    writer.write_hasn1_uint32_be( 1 );
    writer.write_hasn1_uint32_be( 4 );
    writer.write_uint32_le( m_first_use_timestamp );

    // field 2: public key
    writer.write_hasn1_uint32_be( 2 );
    writer.write_hasn1_uint32_be( m_pub_key.length );
    // Writes the whole public key array, matching the length written just before it.
    writer.write( m_pub_key );

    // field 3: product
    writer.write_hasn1_uint32_be( 3 );
    writer.write_hasn1_uint32_be( m_product.get_length() );
    writer.write( m_product.get_data(), m_product.get_start(), m_product.get_length() );

    // field 5: os
    writer.write_hasn1_uint32_be( 5 );
    writer.write_hasn1_uint32_be( m_os.get_length() );
    writer.write( m_os.get_data(), m_os.get_start(), m_os.get_length() );

    // field 6: arch
    writer.write_hasn1_uint32_be( 6 );
    writer.write_hasn1_uint32_be( m_arch.get_length() );
    writer.write( m_arch.get_data(), m_arch.get_start(), m_arch.get_length() );

    // optional fields
    for ( int s = 0; s < m_count; ++s )
    {
      c_databuffer field_data = m_field_datas[s];

      // Each optional field uses the same ID, length, data layout as the fixed fields. Its length
      // comes from the buffer, not from the array.
      writer.write_hasn1_uint32_be( m_field_ids[s] );
      writer.write_hasn1_uint32_be( field_data.get_length() );
      writer.write( field_data.get_data(), field_data.get_start(), field_data.get_length() );
    }
    // Marks the actual end of the written data. The returned buffer spans only the written bytes,
    // which can be fewer than the data_size estimate.
    writer.mark_end();
    return new c_databuffer( writer.get_data(), writer.get_start(), writer.get_end() );
  }

  // create HAS hob ET 01 packet
  public static c_databuffer m_auto_create_hobet01_packet( long m_current_time, long m_activation_time,
                                                           byte[] /* WARNING: not copied */m_pub_key, c_databuffer /*WARNING: not-copied*/ m_product,
                                                           String[] m_license_info, // nb: null if no license
                                                           byte[] m_client_ineta, // nb: null if not available
                                                           byte[] m_client_macaddress, // nb: null if not available
                                                           String m_server_ineta, // nb: null if not available
                                                           String m_username, // nb: null if not available
                                                           String m_workstation, // nb: null if not available
                                                           String m_device_model, // nb: null if not available
                                                           c_databuffer /*WARNING: not-copied*/ m_alternative_os_info ) // nb: null if not available
  {
    // Nine slots, although at most eight optional fields (IDs 7 to 13 plus licence 4) can be
    // added, so the array cannot overflow. component_count tracks how many are filled.
    int component_count = 0;
    int[] component_ids = new int[9];
    c_databuffer[] component_datas = new c_databuffer[9];
    if ( m_client_ineta != null )
    {
      component_ids[component_count] = 7;
      component_datas[component_count++] = m_create_client_ineta_info( m_client_ineta );
    }
    if ( m_client_macaddress != null )
    {
      component_ids[component_count] = 8;
      component_datas[component_count++] = m_create_client_macaddress_info( m_client_macaddress );
    }
    if ( m_server_ineta != null )
    {
      component_ids[component_count] = 9;
      component_datas[component_count++] = m_create_server_ineta_info( m_server_ineta );
    }
    if ( m_username != null )
    {
      component_ids[component_count] = 10;
      component_datas[component_count++] = m_create_username_info( m_username );
    }
    if ( m_workstation != null )
    {
      component_ids[component_count] = 11;
      component_datas[component_count++] = m_create_workstation_info( m_workstation );
    }
    if ( m_device_model != null )
    {
      component_ids[component_count] = 12;
      component_datas[component_count++] = m_create_device_model_info( m_device_model );
    }
    if ( m_alternative_os_info != null )
    {
      component_ids[component_count] = 13;
      // The alternative OS buffer is passed through as given, without any encoding here.
      component_datas[component_count++] = m_alternative_os_info;
    }
    if ( m_license_info != null )
    {
      // Uses indices 0, 1, 2, 4, 5 and 7 of the licence array and ignores 3 and 6. The array needs
      // at least eight entries, and non-numeric text at 2, 4 or 5 makes parseInt throw
      // NumberFormatException.
      c_databuffer temp_license_info = m_create_license_info( m_license_info[0], m_license_info[1], Integer.parseInt( m_license_info[2] ), Integer.parseInt( m_license_info[4] ), Integer.parseInt( m_license_info[5] ), m_license_info[7] );
      // The licence field is appended last, so in the packet it follows the other optional fields
      // despite its lower ID.
      component_ids[component_count] = 4;
      component_datas[component_count++] = temp_license_info;
    }
    // Both inputs are milliseconds since the Unix epoch and become seconds since 2000.
    int timestamp = m_create_timestamp( m_current_time );
    int first_use_timestamp = m_create_timestamp( m_activation_time );
    // OS and architecture are detected from the running JVM, never taken from the caller.
    c_databuffer os = m_auto_create_os_info();
    c_databuffer arch = m_auto_create_arch_info();
    return m_create_hobet01( timestamp, first_use_timestamp, m_pub_key, m_product, os, arch, component_count, component_ids, component_datas );
  }

  /**
   * Wraps an encoded packet into a secure packet using the given public key objects, HMAC-SHA-256
   * data and AES-CBC cipher data, each created with 32.
   */
  public static c_databuffer m_create_hobet01_secure_packet( c_databuffer m_packet,
                                                             Object[] m_pub_key,
                                                             c_databuffer m_authenticated_bootstrap_request_data )
  {
    byte[] temp_authenticated_bootstrap_request_data = "".getBytes();
    // The length of temp_authenticated_bootstrap_request_data is passed as the first argument. The
    // same length is used below to step back from the result's start.
    c_databuffer result = c_hobsecpacket.m_create_secure_packet( temp_authenticated_bootstrap_request_data.length, m_packet,
                                                                 c_hobsecpacket.m_create_hmac_sha_256_data( 32 ),
                                                                 m_pub_key,
                                                                 c_hobsecpacket.m_create_aes_cbc_cipher_data( 32 ),
                                                                 m_authenticated_bootstrap_request_data );
    // Computes the index just before the result's start where the temp bytes are placed.
    int authenticated_bootstrap_request_data_start_idx = result.get_start() - temp_authenticated_bootstrap_request_data.length;
    // Copies the temp bytes into the returned array directly before the result data. That area
    // must already exist inside the array, or arraycopy throws IndexOutOfBoundsException.
    System.arraycopy( temp_authenticated_bootstrap_request_data, 0,
                      result.get_data(), result.get_start() - temp_authenticated_bootstrap_request_data.length, temp_authenticated_bootstrap_request_data.length );
    // The returned buffer starts at the earlier index, so it covers the copied prefix plus the
    // whole secure packet up to the result's end.
    return new c_databuffer( result.get_data(), authenticated_bootstrap_request_data_start_idx, result.get_end() );
  }
}
