package hob.cuc;

import java.io.IOException;
import java.io.OutputStream;

// data reader that is continuous (reads sequentially)
public class c_datareader
{

  private ca_bufferin ds_bufin; //source stream - is null when reading from memory
  private byte[] byr_buf;
  private int im_off;
  private int im_end;
  private int im_abs_pos;
  private int im_cur_start;


  static public class c_buffer
  {
    protected byte[] byr_temp;
    protected byte[] byr_data;
    protected int im_start;
    protected int im_end;

    final public byte[] get_data() { return byr_data; }
    final public int get_start() { return im_start; }
    final public int get_length() { return im_end - im_start; }
  }


  static public int read_uint16_le( byte[] r_data, int im_off, int im_end )
  {
    if( im_off + 2 > im_end )
      throw new dsd_hob_error( "Invalid data" );
    return( (r_data[ im_off++ ] & 0xff) | ((r_data[ im_off++ ] & 0xff) << 8) );
  }


  static public int read_uint16_be( byte[] r_data, int im_off, int im_end )
  {
    if( im_off + 2 > im_end )
      throw new dsd_hob_error( "Invalid data" );
    return( ((r_data[ im_off++ ] & 0xff) << 8) | (r_data[ im_off++ ] & 0xff) );
  }


  static public int read_uint32_le( byte[] r_data, int im_off, int im_end )
  {
    if( im_off + 4 > im_end )
      throw new dsd_hob_error( "Invalid data" );
    int im_value = ((r_data[ im_off++ ] & 0xff)
      | ((r_data[ im_off++ ] & 0xff) << 8)
      | ((r_data[ im_off++ ] & 0xff) << 16)
      | ((r_data[ im_off++ ] & 0xff) << 24));
    return( im_value );
  }


  static public int read_uint32_be( byte[] r_data, int im_off, int im_end )
  {
    if( im_off + 4 > im_end )
      throw new dsd_hob_error( "Invalid data" );
    int im_value = (((r_data[ im_off++ ] & 0xff) << 24)
      | ((r_data[ im_off++ ] & 0xff) << 16)
      | ((r_data[ im_off++ ] & 0xff) << 8)
      | (r_data[ im_off++ ] & 0xff));
    return( im_value );
  }


  static public long read_uint64_le( byte[] r_data, int im_off, int im_end )
  {
    long in_low = read_uint32_le( r_data, im_off, im_end );
    long in_high = read_uint32_le( r_data, im_off + 4, im_end );
    long in_value = (in_low & 0xFFFFFFFFL) | (in_high << 32);
    return( in_value );
  }


  static public long read_uint64_be( byte[] r_data, int im_off, int im_end )
  {
    long in_high = read_uint32_be( r_data, im_off, im_end );
    long in_low = read_uint32_be( r_data, im_off + 4, im_end );
    long in_value = (in_high << 32) | (in_low & 0xFFFFFFFFL);
    return( in_value );
  }


  static public int read_hasn1_uint32_le( byte[] r_data, int im_off, int im_end, int[] imr_out )
  {
    int im_value = 0;
    int im_shift = 0;
    int im_offset0 = im_off;
    while( im_off < im_end )
    {
      byte b_val = r_data[ im_off++ ];
      im_value |= (b_val & 0x7f) << im_shift;
      if( b_val >= 0 )
      {
        imr_out[ 0 ] = im_value;
        return( im_off - im_offset0 );
      }
      im_shift += 7;
    }
    throw new dsd_hob_error( "Invalid data" );
  }


  static public int read_hasn1_uint64_le( byte[] r_data, int im_off, int im_end, long[] inr_out )
  {
    long in_value = 0;
    int im_shift = 0;
    int im_offset0 = im_off;
    while( im_off < im_end )
    {
      byte b_val = r_data[ im_off++ ];
      in_value |= (long) (b_val & 0x7f) << im_shift;
      if( b_val >= 0 )
      {
        inr_out[ 0 ] = in_value;
        return( im_off - im_offset0 );
      }
      im_shift += 7;
    }
    throw new dsd_hob_error( "Invalid data" );
  }


  static public String read_utf16_string( byte[] r_data, int im_off, int im_end, int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    if( im_off + (im_len << 1) > im_end )
      throw new dsd_hob_error( "Invalid data" );
    for( ; im_len > 0; --im_len )
    {
      int im_c = (r_data[ im_off++ ] & 0xff) | ((r_data[ im_off++ ] & 0xff) << 8);
      ds_str.append( (char) im_c );
    }
    return( ds_str.toString() );
  }


  static public String read_zero_terminated_utf16_string( byte[] r_data, int im_off, int im_end, int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    if( im_off + (im_len << 1) > im_end )
      throw new dsd_hob_error( "Invalid data" );
    while( --im_len >= 0 )
    {
      int im_c = (r_data[ im_off++ ] & 0xff) | ((r_data[ im_off++ ] & 0xff) << 8);
      if( im_c == 0 )
        break;
      ds_str.append( (char) im_c );
    }
    return( ds_str.toString() );
  }


  static public String read_utf32_string( byte[] r_data, int im_off, int im_end, int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    if( im_off + (im_len << 2) > im_end )
      throw new dsd_hob_error( "Invalid data" );
    for( ; im_len > 0; --im_len )
    {
      int im_c = (r_data[ im_off++ ] & 0xff) | ((r_data[ im_off++ ] & 0xff) << 8)
        | ((r_data[ im_off++ ] & 0xff) << 16) | ((r_data[ im_off++ ] & 0xff) << 24);
      if( im_c > 0xffff && im_c <= 0x10ffff )
      {
        im_c -= 0x10000;
        ds_str.append( (char) (0xd800 | (im_c >> 10)) );
        im_c = 0xdc00 | (im_c & 0x3ff);
      }
      ds_str.append( (char) im_c );
    }
    return( ds_str.toString() );
  }


  static public char read_utf8_char( byte[] r_data, int im_off, int im_end )
  {
    byte b_val = r_data[ im_off++ ];
    if( b_val >= 0 )
      return( (char) b_val );
    char c_val = (char) b_val;
    if( im_off < im_end && ((b_val = r_data[ im_off++ ]) < 0) && ((b_val & 0x40) == 0) )
    {
      if( (c_val & 0x20) == 0 )
        return( (char) (((c_val & 0x1f) << 6) | (b_val & 0x3f)) );
      c_val = (char) (((c_val & 0xf) << 6) | (b_val & 0x3f));
      if( im_off < im_end && ((b_val = r_data[ im_off++ ]) < 0) && ((b_val & 0x40) == 0) )
        return( (char) ((c_val << 6) | (b_val & 0x3f)) );
    }
    throw new dsd_hob_error( "error in UTF-8 input" );
  }


  static public String read_utf8_string( byte[] r_data, int im_off, int im_end )
  {
    StringBuffer ds_str = new StringBuffer( im_end - im_off );
    while( im_off < im_end )
    {
      byte b_val = r_data[ im_off++ ];
      if( b_val >= 0 )
        ds_str.append( (char) b_val );
      else
      {
        char c_val = (char) b_val;
        if( im_off >= im_end || ((b_val = r_data[ im_off++ ]) >= 0) || ((b_val & 0x40) != 0) )
          throw new dsd_hob_error( "error in UTF-8 input" );
        if( (c_val & 0x20) == 0 )
        {
          ds_str.append( (char) (((c_val & 0x1f) << 6) | (b_val & 0x3f)) );
          continue;
        }
        c_val = (char) (((c_val & 0xf) << 6) | (b_val & 0x3f));
        if( im_off >= im_end || ((b_val = r_data[ im_off++ ]) >= 0) || ((b_val & 0x40) != 0) )
          throw new dsd_hob_error( "error in UTF-8 input" );
        ds_str.append( (char) ((c_val << 6) | (b_val & 0x3f)) );
      }
    }
    return( ds_str.toString() );
  }


  static public String read_singlebyte_string( byte[] r_data, int im_off, int im_end, int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    if( im_off + im_len > im_end )
      throw new dsd_hob_error( "Invalid data" );
    for( ; im_len > 0; --im_len )
    {
      int im_c = r_data[ im_off++ ] & 0xff;
      ds_str.append( (char) im_c );
    }
    return( ds_str.toString() );
  }


  public c_datareader( ca_bufferin ds_bufin )
  {
    this.ds_bufin = ds_bufin;
  }


  public c_datareader( byte[] byr_buf, int im_off, int im_end )
  {
    this.byr_buf = byr_buf;
    this.im_off = im_off;
    this.im_end = im_end;
    im_cur_start = im_off;
  }


  // create a datareader for reading a subsequence of an existing data reader
  // (which is skipped!!!)
  public c_datareader( c_datareader cl_r, int im_len )
  {
    if( cl_r.ds_bufin == null )
    {
      byr_buf = cl_r.byr_buf;
      im_off = cl_r.im_off;
      im_end = im_off + im_len;
      im_cur_start = im_off;
      cl_r.skip( im_len );
    }
    else
    {
      byte[] byr_temp = new byte[ im_len ];
      cl_r.read( byr_temp, 0, im_len );
      byr_buf = byr_temp;
      im_off = 0;
      im_end = im_len;
      im_cur_start = 0;
    }
  }


  int get_cur()
  {
    return( im_off );
  }


  byte[] get_buffer()
  {
    return( byr_buf );
  }


  void set_buffer( byte[] byr_buf,
    int im_cur_start, int im_end )
  {
    im_abs_pos += im_off - this.im_cur_start;
    this.im_cur_start = im_cur_start;
    this.byr_buf = byr_buf;
    this.im_off = im_cur_start;
    this.im_end = im_end;
  }


  /**
  Read at least im_size bytes or fail (if end of data has been reached).
  */
  private void provide( int im_size, boolean b_no_exception )
  {
    if( ds_bufin == null )
      throw new dsd_hob_error( "read out of bounds" );
    if( b_no_exception || ds_bufin.has_more( this ) )
      ds_bufin.provide( this, im_end - im_off, im_size );
    else
      throw new dsd_hob_error( "read out of bounds" );
  }


  private void provide( int im_size )
  {
    provide( im_size, false );
  }


  public void close()
  {
    if( ds_bufin != null )
      ds_bufin.dispose();
    byr_buf = null;
  }


  public int get_rest()
  {
    int im_rest = im_end - im_off;
    if( ds_bufin != null )
      im_rest += ds_bufin.get_total_rest();
    return( im_rest );
  }


  public int get_position()
  {
    return( im_abs_pos + (im_off - im_cur_start) );
  }


  public boolean has_more()
  {
    return( (im_off < im_end) || (ds_bufin != null && ds_bufin.has_more( this )) );
  }


  public int get_available()
  {
    int im_rest = im_end - im_off;
    if( ds_bufin != null )
      im_rest += ds_bufin.get_available_rest();
    return( im_rest );
  }


  /**
  Skips bytes.
  @param im_len The number of bytes to skip.
  */
  public void skip( int im_len )
  {
    if( im_len <= 0 )
      return;
    for(;;)
    {
      int im_rest = im_end - im_off;
      if( im_rest != 0 )
      {
        if( im_rest >= im_len ) //enough?
        {
          im_off += im_len;
          return;
        }
        im_off += im_rest;
        im_len -= im_rest;
      }
      provide( 1 );
    }
  }


  /**
  Skips forward to the given position.
  @param im_pos The target position.
  */
  public void seek( int im_pos )
    throws IllegalArgumentException
  {
    im_pos -= get_position();
    if( im_pos < 0 )
      throw new IllegalArgumentException( "bad position" );
    skip( im_pos );
  }


  public void abs_seek( int im_pos )
    throws IllegalArgumentException
  {
    if( im_pos < im_abs_pos )
      throw new IllegalArgumentException( "bad position" );
    im_pos -= im_abs_pos;
    im_pos += im_cur_start; //convert to index
    int im_delta = im_pos - im_off;
    if( im_delta <= 0 )
      im_off = im_pos; //rewind within the buffer
    else
      skip( im_delta );
  }


  public byte read_byte()
  {
    if( im_off == im_end )
      provide( 1 );
    return( byr_buf[ im_off++ ] );
  }


  public char read_char_le()
  {
    int im_off = this.im_off;
    if( im_off + 2 > im_end )
    {
      provide( 2 );
      im_off = this.im_off;
    }
    byte[] byr_buf = this.byr_buf;
    this.im_off += 2;
    char c_value = (char) ((byr_buf[ im_off ] & 0xff) | ((byr_buf[ im_off + 1 ] & 0xff) << 8));
    return( c_value );
  }


  public short read_short_le()
  {
    if( im_off + 2 > im_end )
      provide( 2 );
    byte[] byr_buf = this.byr_buf;
    int im_off = this.im_off;
    this.im_off += 2;
    int im_value = ((byr_buf[ im_off ] & 0xff) | ((byr_buf[ im_off + 1 ] & 0xff) << 8));
    return( (short) im_value );
  }


  public int read_uint8()
  {
    if( im_off >= im_end )
      provide( 1 );
    return( byr_buf[ im_off++ ] & 0xff );
  }


  public int read_uint16_le()
  {
    int im_off = this.im_off;
    if( this.im_off + 2 > im_end )
    {
      provide( 2 );
      im_off = this.im_off;
    }
    byte[] byr_buf = this.byr_buf;
    this.im_off += 2;
    int im_value = (byr_buf[ im_off ] & 0xff) | ((byr_buf[ im_off + 1 ] & 0xff) << 8);
    return( im_value );
  }


  public int read_uint16_be()
  {
    int im_off = this.im_off;
    if( this.im_off + 2 > im_end )
    {
      provide( 2 );
      im_off = this.im_off;
    }
    byte[] byr_buf = this.byr_buf;
    this.im_off += 2;
    int im_value = ((byr_buf[ im_off ] & 0xff) << 8) | (byr_buf[ im_off + 1 ] & 0xff);
    return( im_value );
  }


  public int read_uint32_le()
  {
    int im_off = this.im_off;
    if( im_off + 4 > im_end )
    {
      provide( 4 );
      im_off = this.im_off;
    }
    byte[] byr_buf = this.byr_buf;
    this.im_off += 4;
    int im_value = ((byr_buf[ im_off ] & 0xff)
      | ((byr_buf[ im_off + 1 ] & 0xff) << 8)
      | ((byr_buf[ im_off + 2 ] & 0xff) << 16)
      | ((byr_buf[ im_off + 3 ] & 0xff) << 24));
    return( im_value );
  }


  public int read_uint32_be()
  {
    int im_off = this.im_off;
    if( im_off + 4 > im_end )
    {
      provide( 4 );
      im_off = this.im_off;
    }
    byte[] byr_buf = this.byr_buf;
    this.im_off += 4;
    int im_value = (((byr_buf[ im_off ] & 0xff) << 24)
      | ((byr_buf[ im_off + 1 ] & 0xff) << 16)
      | ((byr_buf[ im_off + 2 ] & 0xff) << 8)
      | (byr_buf[ im_off + 3 ] & 0xff));
    return( im_value );
  }


  public long read_uint64_le()
  {
    int im_off = this.im_off;
    if( im_off + 8 > im_end )
    {
      provide( 8 );
      im_off = this.im_off;
    }
    byte[] byr_buf = this.byr_buf;
    this.im_off += 8;
    long in_low = ((byr_buf[ im_off ] & 0xff)
      | ((byr_buf[ im_off + 1 ] & 0xff) << 8)
      | ((byr_buf[ im_off + 2 ] & 0xff) << 16)
      | ((byr_buf[ im_off + 3 ] & 0xff) << 24));
    long in_high = ((byr_buf[ im_off + 4 ] & 0xff)
      | ((byr_buf[ im_off + 5 ] & 0xff) << 8)
      | ((byr_buf[ im_off + 6 ] & 0xff) << 16)
      | (byr_buf[ im_off + 7 ] << 24));
    long in_value = (in_low & 0xFFFFFFFFL) | (in_high << 32);
    return( in_value );
  }


  //decode an unsigned int value stored in hasn1 format
  public int read_hasn1_uint32_be()
  {
    byte b_val;
    int im_value = 0;
    byte[] byr_buf = this.byr_buf;
    for( ; ; )
    {
      if( im_off >= im_end )
      {
        provide( 1 );
        byr_buf = this.byr_buf;
      }
      b_val = byr_buf[ im_off++ ];
      if( b_val >= 0 )
        break;
      im_value = (im_value << 7) | (b_val & 0x7f);
    }
    im_value = (im_value << 7) | b_val;
    return( im_value );
  }


  /**
  Read hasn1 uint32_t value that includes its length.
  */
  public int read_inclusive_hasn1_uint32_be()
  {
    int im_old_pos = get_position();
    int im_value = read_hasn1_uint32_be();
    im_value -= get_position() - im_old_pos; //without the length of the encoded value
    return( im_value );
  }


  public int read_asn1_sequence()
  {
    int im_type = read_uint8();
    if( im_type != 0x30 ) //sequence?
      throw new dsd_hob_error( "invalid ASN1 type 0x" + Integer.toHexString( im_type ) );
    int im_value = read_asn1_length();
    return( im_value );
  }


  public int read_asn1_octet_string()
  {
    int im_type = read_uint8();
    if( im_type != 0x04 ) //octet string?
      throw new dsd_hob_error( "invalid ASN1 type 0x" + Integer.toHexString( im_type ) );
    int im_value = read_asn1_length();
    return( im_value );
  }


  public int read_asn1_integer()
  {
    if( im_off >= im_end )
      provide( 1 );
    if( byr_buf[ im_off++ ] != 2 ) //integer?
      throw new dsd_hob_error( "Invalid ASN1 type" );
    if( im_off >= im_end )
      provide( 1 );
    int im_len = byr_buf[ im_off++ ] & 0xff;
    if( im_off + im_len > im_end )
      provide( im_len );
    int im_value = 0;
    switch( im_len )
    {
    case 1:
      im_value = byr_buf[ im_off++ ] & 0xff;
      break;
    case 2:
      im_value = ((byr_buf[ im_off++ ] & 0xff) << 8) | (byr_buf[ im_off++ ] & 0xff);
      break;
    case 3:
      im_value = ((byr_buf[ im_off++ ] & 0xff) << 16) | ((byr_buf[ im_off++ ] & 0xff) << 8) | (byr_buf[ im_off++ ] & 0xff);
      break;
    case 4:
      im_value = ((byr_buf[ im_off++ ] & 0xff) << 24) | ((byr_buf[ im_off++ ] & 0xff) << 16)
        | ((byr_buf[ im_off++ ] & 0xff) << 8) | (byr_buf[ im_off++ ] & 0xff);
      break;
    default:
      throw new dsd_hob_error( "Unsupported ASN.1 integer size " + im_len );
    }
    return( im_value );
  }


  /**
  Read the value of the ASN.1 length property.
  */
  public int read_asn1_length()
  {
    int im_value = 0;
    if( im_off >= im_end )
      provide( 1 );
    byte b_val = byr_buf[ im_off++ ];
    if( b_val >= 0 )
      im_value = b_val & 0xff;
    else
    {
      int im_len = b_val & 0x7f;
      if( im_off + im_len > im_end )
        provide( im_len );
      switch( im_len )
      {
      case 1:
        im_value = byr_buf[ im_off++ ] & 0xff;
        break;
      case 2:
        im_value = ((byr_buf[ im_off++ ] & 0xff) << 8) | (byr_buf[ im_off++ ] & 0xff);
        break;
      case 3:
        im_value = ((byr_buf[ im_off++ ] & 0xff) << 16) | ((byr_buf[ im_off++ ] & 0xff) << 8) | (byr_buf[ im_off++ ] & 0xff);
        break;
      case 4:
        im_value = ((byr_buf[ im_off++ ] & 0xff) << 24) | ((byr_buf[ im_off++ ] & 0xff) << 16)
          | ((byr_buf[ im_off++ ] & 0xff) << 8) | (byr_buf[ im_off++ ] & 0xff);
        break;
      default:
        throw new dsd_hob_error( "Unsupported ASN.1 len " + im_len );
      }
    }
    return( im_value );
  }


  /**
  Read and store bytes into the parameter array.
  @param r_buffer The data is stored into this byte array.
  @param im_index The start where the data is stored in the byte array.
  @param im_len The number of bytes to read.
  */
  public void read( byte[] r_buffer, int im_index, int im_len )
  {
    if( im_len <= 0 )
      return;
    for(;;)
    {
      int im_rest = im_end - im_off;
      if( im_rest != 0 )
      {
        if( im_rest > im_len ) //enough?
          im_rest = im_len;
        System.arraycopy( byr_buf, im_off, r_buffer, im_index, im_rest );
        im_off += im_rest;
        im_index += im_rest;
        im_len -= im_rest;
        if( im_len == 0 )
          return;
      }
      provide( 1 );
    }
  }


  public boolean read( c_buffer cl_buf, int im_off, int im_len )
  {
    //enough data available/try to copy as few as possible
    int im_rest = im_end - this.im_off;
    if( im_rest == 0 )
      provide( 1 );
    im_rest = im_end - this.im_off;
    if( ((im_len < 0) || (im_rest >= im_len)) && (this.im_off >= im_off) )  //only when beginning of data is coming. the start offset must increase
    {
      cl_buf.byr_data = byr_buf;
      cl_buf.im_start = this.im_off;
      cl_buf.im_end = im_end;
      return( false );
    }
    byte[] byr_temp = cl_buf.byr_temp;
    im_len += im_off;
    if( byr_temp == null || im_len > byr_temp.length )
    {
      byr_temp = new byte[ im_len ];
      cl_buf.byr_temp = byr_temp;
    }
    read( byr_temp, im_off, im_len -= im_off );
    cl_buf.byr_data = byr_temp;
    cl_buf.im_start = im_off;
    cl_buf.im_end = im_off + im_len;
    return( true );
  }


  /**
  Read UTF-16 string.
  */
  public String read_utf16_string( int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    for( ; im_len > 0; --im_len )
      ds_str.append( read_char_le() );
    return( ds_str.toString() );
  }


  /**
  Read null-terminated UTF-16 string.
  */
  public String read_zero_terminated_utf16_string( int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    while( --im_len >= 0 )
    {
      char c_ch = read_char_le();
      if( c_ch == 0 )
        break;
      ds_str.append( c_ch );
    }
    return( ds_str.toString() );
  }


  /**
  Read (directly converted without characterencoding) byte array into a string.
  */
  public String read_singlebyte_string( int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    while( --im_len >= 0 )
      ds_str.append( (char) read_uint8() );
    return( ds_str.toString() );
  }


  /**
  Read null-terminated (directly converted without characterencoding) byte array into a string.
  */
  public String read_zero_terminated_singlebyte_string( int im_len )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    while( --im_len >= 0 )
    {
      char c_ch = (char) read_uint8();
      if( c_ch == 0 )
        break;
      ds_str.append( c_ch );
    }
    return( ds_str.toString() );
  }


  /**
  Read UTF-8 string.
  @param b_zero_terminated true if should end at a zero marker.
  */
  private String read_utf8_string( int im_len, boolean b_zero_terminated )
  {
    StringBuffer ds_str = new StringBuffer( im_len );
    while( --im_len >= 0 )
    {
      byte b_val = read_byte();
      if( b_val >= 0 )
      {
        if( b_zero_terminated && (b_val == 0) )
          break;
        ds_str.append( (char) b_val );
        continue;
      }
      char c_val = (char) b_val;
      --im_len;
      if( (im_len >= 0) && ((b_val = read_byte()) < 0) && ((b_val & 0x40) == 0) )
      {
        if( (c_val & 0x20) == 0 )
        {
          ds_str.append( (char) (((c_val & 0x1f) << 6) | (b_val & 0x3f)) );
          continue;
        }
        //3-byte input
        c_val = (char) (((c_val & 0xf) << 6) | (b_val & 0x3f));
        --im_len;
        if( (im_len < 0) || ((b_val = read_byte()) >= 0) || ((b_val & 0x40) != 0) )
          throw new dsd_hob_error( "error in UTF-8 input" );
        ds_str.append( (char) ((c_val << 6) | (b_val & 0x3f)) );
        continue;
      }
      throw new dsd_hob_error( "error in UTF-8 input" );
    }
    return( ds_str.toString() );
  }


  public String read_utf8_string( int im_len )
  {
    String ds_str = read_utf8_string( im_len, false );
    return( ds_str );
  }


  public String read_zero_terminated_utf8_string( int im_len )
  {
    String ds_str = read_utf8_string( im_len, true );
    return( ds_str );
  }


  public String read_hasn1_prefix_utf8_string()
  {
    int im_len = read_hasn1_uint32_be();
    String ds_str = read_utf8_string( im_len, false );
    return( ds_str );
  }


  public String read_guid()
  {
    int im_v1 = read_uint32_le();
    int im_v2 = read_uint16_le();
    int im_v3 = read_uint16_le();
    int im_v4 = read_uint16_be();
    int im_v5 = read_uint32_be();
    int im_v6 = read_uint16_be();
    String ds_str = c_datahelper.to_hex_string( im_v1, 8 ) + "-"
      + c_datahelper.to_hex_string( im_v2, 4 ) + "-"
      + c_datahelper.to_hex_string( im_v3, 4 ) + "-"
      + c_datahelper.to_hex_string( im_v4, 4 ) + "-"
      + c_datahelper.to_hex_string( im_v5, 8 )
      + c_datahelper.to_hex_string( im_v6, 4 );
    return( ds_str );
  }


  /**
  Read im_len bytes and write them to the stream.
  */
  public void write_to( OutputStream stream, int im_len )
    throws IOException
  {
    if( im_len <= 0 )
      return;
    for(;;)
    {
      int im_rest = im_end - im_off;
      if( im_rest != 0 )
      {
        if( im_rest > im_len )
          im_rest = im_len;
        c_datahelper_sys.write_to( stream, byr_buf, im_off, im_rest );
        im_off += im_rest;
        im_len -= im_rest;
        if( im_len == 0 )
          return; //all written
      }
      if( ds_bufin == null )
        throw new dsd_hob_error( "read out of bounds" );
      ds_bufin.write_to( this, stream, im_len );
      im_abs_pos += im_len;
      return;
    }
  }


  public void copy( int im_off, int im_len, OutputStream _stream )
    throws IOException
  {
    if( im_len <= 0 ) //nothing to write?
      return;
    c_buffer cl_buf = new c_buffer();
    int im_end = im_off + im_len;
    int im_abs_pos1 = get_position();
    boolean b_delta = read( cl_buf, 0, im_end );
    OutputStream stream = _stream;
    byte[] byr_data = cl_buf.get_data();
    int im_index = cl_buf.get_start();
    int im_remain = cl_buf.get_length();
    c_datahelper_sys.write_to( stream, byr_data, im_index + im_off, im_len );
    if( !b_delta )
      return;
    im_off = this.im_off;
    int im_delta_len = this.im_end - im_off;
    if( im_delta_len > 0 )
    {
      //append the rest of the current buffer
      byte[] byr_new = new byte[ im_remain + im_delta_len ];
      System.arraycopy( byr_data, im_index, byr_new, 0, im_remain );
      System.arraycopy( byr_buf, im_off, byr_new, im_remain, im_delta_len );
      byr_data = byr_new;
      im_index = 0;
      im_remain += im_delta_len;
    }
    byr_buf = byr_data; //use this buffer as the reading buffer
    this.im_off = im_index;
    this.im_end = im_remain;
    im_abs_pos = im_abs_pos1;
    im_cur_start = im_index;
  }


}
