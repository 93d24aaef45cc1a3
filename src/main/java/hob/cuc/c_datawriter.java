/*
 * The static writers put values into a caller's array and never grow it, so the caller must size
 * the array; writing past its end throws ArrayIndexOutOfBoundsException. Each instance writer
 * first calls ensure_capacity for the bytes it needs, then calls the static writer of the same
 * name at im_pos and advances im_pos by the count it returns. The buffer and the start and end
 * marks come from c_datareader.c_buffer. Writing moves only im_pos, so mark_end or
 * set_end_and_seek must be called to record how far the data goes.
 */
package hob.cuc;

/**
 * Data writer, the writing twin of c_datareader. The static writers put a value at an offset of
 * an array and return the number of bytes written. An instance writes sequentially at its
 * position into a buffer that grows as needed; start and end mark the written data.
 */
public class c_datawriter extends c_datareader.c_buffer
{
  /**
   * Offset of the next byte to write in byr_data; it may run ahead of im_end until mark_end is
   * called.
   */
  private int im_pos;


  /**
   * Keeps only the low 16 bits of im_value: 0x1234 gives 34 12.
   */
  static public int write_uint16_le( byte[] r_data, int im_off, int im_value )
  {
    r_data[ im_off ] = (byte) im_value;
    r_data[ im_off + 1 ] = (byte) (im_value >>> 8);
    return( 2 );
  }


  /**
   * The same 16 bits, high byte first: 0x1234 gives 12 34.
   */
  static public int write_uint16_be( byte[] r_data, int im_off, int im_value )
  {
    r_data[ im_off ] = (byte) (im_value >>> 8);
    r_data[ im_off + 1 ] = (byte) im_value;
    return( 2 );
  }


  /**
   * Writes the low half at im_off and the high half at im_off + 2, so 0x11223344 gives 44 33 22
   * 11.
   */
  static public int write_uint32_le( byte[] r_data, int im_off, int im_value )
  {
    write_uint16_le( r_data, im_off, im_value );
    write_uint16_le( r_data, im_off + 2, im_value >>> 16 );
    return( 4 );
  }


  /**
   * Writes the high half first, so 0x11223344 gives 11 22 33 44.
   */
  static public int write_uint32_be( byte[] r_data, int im_off, int im_value )
  {
    write_uint16_be( r_data, im_off, im_value >>> 16 );
    write_uint16_be( r_data, im_off + 2, im_value );
    return( 4 );
  }


  /**
   * Writes the low 32 bits, then the high 32 bits, giving eight bytes with the least significant
   * first.
   */
  static public int write_uint64_le( byte[] r_data, int im_off, long in_value )
  {
    write_uint32_le( r_data, im_off, (int) in_value );
    write_uint32_le( r_data, im_off + 4, (int) (in_value >>> 32) );
    return( 8 );
  }


  // one byte per char, the low 8 bits
  static public int write_ascii_string( byte[] r_data, int im_off, String str_value )
  {
    int im_len = str_value.length();
    for( int im_i = 0; im_i < im_len; im_i++ )
      r_data[ im_off + im_i ] = (byte) str_value.charAt( im_i );
    return( im_len );
  }


  /**
   * Uses the same ranges as write_utf8_string, so the count is exactly what that method writes.
   * 'é' (0xE9) counts 2. Each char of a surrogate pair is at least 0x800, so a pair counts 6.
   */
  static public int get_utf8_string_length( String str_value )
  {
    int im_len = 0;
    for( int im_i = str_value.length() - 1; im_i >= 0; im_i-- )
    {
      char c_val = str_value.charAt( im_i );
      im_len += (c_val < 0x80) ? 1 : (c_val < 0x800) ? 2 : 3;
    }
    return( im_len );
  }


  // 1 to 3 bytes per char, as c_datareader decodes them
  static public int write_utf8_string( byte[] r_data, int im_off, String str_value )
  {
    int im_start = im_off;
    int im_len = str_value.length();
    for( int im_i = 0; im_i < im_len; im_i++ )
    {
      char c_val = str_value.charAt( im_i );
      if( c_val < 0x80 )
        r_data[ im_off++ ] = (byte) c_val;
      else
      {
        if( c_val < 0x800 )
          r_data[ im_off++ ] = (byte) (0xc0 | (c_val >> 6));
        else
        {
          // Example '€' (0x20AC): 0xE0 | 2 = E2, then 0x80 | 0x02 = 82, then the last byte below
          // gives AC.
          r_data[ im_off++ ] = (byte) (0xe0 | (c_val >> 12));
          r_data[ im_off++ ] = (byte) (0x80 | ((c_val >> 6) & 0x3f));
        }
        // Both multi-byte forms end with the low 6 bits: 'é' (0xE9) gives C3 A9.
        r_data[ im_off++ ] = (byte) (0x80 | (c_val & 0x3f));
      }
    }
    // Returns the number of bytes written, not the number of chars.
    return( im_off - im_start );
  }


  // UTF-16LE
  static public int write_utf16_string( byte[] r_data, int im_off, String str_value )
  {
    int im_len = str_value.length();
    for( int im_i = 0; im_i < im_len; im_i++ )
      write_uint16_le( r_data, im_off + (im_i << 1), str_value.charAt( im_i ) );
    return( im_len << 1 );
  }


  static public void write_zero( byte[] r_data, int im_off, int im_len )
  {
    java.util.Arrays.fill( r_data, im_off, im_off + im_len, (byte) 0 );
  }


  // unsigned value in base 128, most significant group first, high bit = more
  static public int get_hasn1_uint32_length( int im_value )
  {
    // Counts 7-bit groups. For 300, 300 >>> 7 = 2 gives a second group and 2 >>> 7 = 0 stops, so
    // the length is 2. The unsigned shift makes every negative int take 5 bytes.
    int im_len = 1;
    while( (im_value >>>= 7) != 0 )
      im_len++;
    return( im_len );
  }


  static public int write_hasn1_uint32_be( byte[] r_data, int im_off, int im_value )
  {
    int im_len = get_hasn1_uint32_length( im_value );
    // The length is known first, so the bytes can be written backwards from im_off + im_len and
    // end exactly there.
    prepend_hasn1_uint32_be( r_data, im_off + im_len, im_value );
    return( im_len );
  }


  // writes the value so that it ends at im_end
  static public int prepend_hasn1_uint32_be( byte[] r_data, int im_end, int im_value )
  {
    int im_off = im_end;
    // The last byte has its high bit clear and every byte before it has it set. For 300 this gives
    // 2C last, then 0x80 | 2 = 82 before it, so the result is 82 2C.
    r_data[ --im_off ] = (byte) (im_value & 0x7f);
    while( (im_value >>>= 7) != 0 )
      r_data[ --im_off ] = (byte) (0x80 | (im_value & 0x7f));
    return( im_end - im_off );
  }


  // signed value in base 128, least significant group first, high bit = more; bit 6 of the last
  // byte is the sign
  static public int get_hasn1_sint64_length( long in_value )
  {
    int im_len = 1;
    // Counts another group while the bits above bit 6 are neither all 0 nor all 1. 64 >> 6 = 1
    // gives length 2, and -64 >> 6 = -1 gives length 1. The arithmetic shift keeps the sign.
    while( (in_value >> 6) != 0 && (in_value >> 6) != -1 )
    {
      in_value >>= 7;
      im_len++;
    }
    return( im_len );
  }


  static public int write_hasn1_sint64_le( byte[] r_data, int im_off, long in_value )
  {
    int im_len = get_hasn1_sint64_length( in_value );
    for( int im_i = 1; im_i < im_len; im_i++ )
    {
      // 64 writes C0 first and then 00. -64 needs only the final byte, which is 40, with bit 6 set
      // for the sign.
      r_data[ im_off++ ] = (byte) (0x80 | (in_value & 0x7f));
      in_value >>= 7;
    }
    r_data[ im_off ] = (byte) (in_value & 0x7f);
    return( im_len );
  }


  // each char as a hasn1 uint32 value
  static public int get_hasn1_string_length( String str_value, int im_off, int im_len )
  {
    int im_size = 0;
    // Sums the encoded sizes of chars im_off to im_off + im_len - 1.
    for( int im_i = im_off; im_i < im_off + im_len; im_i++ )
      im_size += get_hasn1_uint32_length( str_value.charAt( im_i ) );
    return( im_size );
  }


  static public int write_hasn1_string( byte[] r_data, int im_off, char[] chr_value, int im_coff, int im_clen )
  {
    int im_start = im_off;
    for( int im_i = im_coff; im_i < im_coff + im_clen; im_i++ )
      im_off += write_hasn1_uint32_be( r_data, im_off, chr_value[ im_i ] );
    return( im_off - im_start );
  }


  public c_datawriter( int im_capacity )
  {
    // im_pos starts at 0.
    byr_data = new byte[ im_capacity ];
  }


  public void init( byte[] byr_buf )
  {
    init( byr_buf, 0, 0 );
  }


  public void init( byte[] byr_buf, int im_start, int im_end )
  {
    // The array is used in place, but ensure_capacity may later replace it with a larger copy.
    // After that, byr_data no longer refers to byr_buf.
    byr_data = byr_buf;
    this.im_start = im_start;
    this.im_end = im_end;
    im_pos = im_start;
  }


  public int get_pos() { return( im_pos ); }

  public int get_end() { return( im_end ); }

  /**
   * Writes alone never move im_end; this records the written length.
   */
  public void mark_end() { im_end = im_pos; }

  /**
   * Has no bounds check; the next write grows the buffer to cover the new position.
   */
  public void seek( int im_new_pos ) { im_pos = im_new_pos; }


  public void skip( int im_len )
  {
    // Reserves bytes without filling them, for example to write a length there later with a static
    // writer. A region added by growth holds zeros from copyOf.
    ensure_capacity( im_pos + im_len );
    im_pos += im_len;
  }


  public void set_start_and_seek( int im_new_pos )
  {
    im_start = im_new_pos;
    im_pos = im_new_pos;
  }


  public void set_end_and_seek( int im_new_pos )
  {
    im_end = im_new_pos;
    im_pos = im_new_pos;
  }


  public void ensure_capacity( int im_capacity )
  {
    if( im_capacity > byr_data.length )
      byr_data = java.util.Arrays.copyOf( byr_data, Math.max( im_capacity, byr_data.length << 1 ) );
  }


  public void write( byte[] byr_buf )
  {
    write( byr_buf, 0, byr_buf.length );
  }


  public void write( byte[] byr_buf, int im_off, int im_len )
  {
    ensure_capacity( im_pos + im_len );
    System.arraycopy( byr_buf, im_off, byr_data, im_pos, im_len );
    im_pos += im_len;
  }


  public void write_uint8( int im_value )
  {
    ensure_capacity( im_pos + 1 );
    byr_data[ im_pos++ ] = (byte) im_value;
  }


  public void write_uint16_le( int im_value )
  {
    ensure_capacity( im_pos + 2 );
    im_pos += write_uint16_le( byr_data, im_pos, im_value );
  }


  public void write_uint32_le( int im_value )
  {
    ensure_capacity( im_pos + 4 );
    im_pos += write_uint32_le( byr_data, im_pos, im_value );
  }


  public void write_uint64_le( long in_value )
  {
    ensure_capacity( im_pos + 8 );
    im_pos += write_uint64_le( byr_data, im_pos, in_value );
  }


  public void write_hasn1_uint32_be( int im_value )
  {
    // Five bytes hold the longest base-128 uint32, since 32 bits need five 7-bit groups.
    ensure_capacity( im_pos + 5 );
    im_pos += write_hasn1_uint32_be( byr_data, im_pos, im_value );
  }


  public void write_ascii_string( String str_value )
  {
    ensure_capacity( im_pos + str_value.length() );
    im_pos += write_ascii_string( byr_data, im_pos, str_value );
  }


  public void write_utf8_string( String str_value )
  {
    // Reserves the exact UTF-8 size, so the static writer cannot overrun.
    ensure_capacity( im_pos + get_utf8_string_length( str_value ) );
    im_pos += write_utf8_string( byr_data, im_pos, str_value );
  }


  public void write_utf16_string( String str_value )
  {
    ensure_capacity( im_pos + (str_value.length() << 1) );
    im_pos += write_utf16_string( byr_data, im_pos, str_value );
  }


  // the UTF-8 length as hasn1 uint32, then the UTF-8 bytes
  public void write_hasn1_prefix_utf8_string( String str_value )
  {
    // The prefix counts bytes, not chars: "é" gives 01 C3 A9.
    write_hasn1_uint32_be( get_utf8_string_length( str_value ) );
    write_utf8_string( str_value );
  }


  public void write_zero( int im_len )
  {
    ensure_capacity( im_pos + im_len );
    write_zero( byr_data, im_pos, im_len );
    im_pos += im_len;
  }
}
