/*
 * Writes several trace records through a c_tracer subclass with a settable clock into a memory
 * buffer, then parses the bytes back with c_datareader in the order they were written. Each record
 * is checked field by field: its type byte, a length in hasn1 form, and the payload, which can
 * hold a signed time delta, an id or a string. Because the clock is moved backwards between
 * records, the test also checks that deltas are taken from the previous timestamp and can be
 * negative.
 */
package hob.cuc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** c_tracer's records read back with c_datareader. */
public class c_tracer_test
{
  /**
   * Replaces get_time with the il_now field so every time delta is predictable; il_now starts at
   * 1000, so the first timed record carries a delta of 1000.
   */
  private static class c_clock_tracer extends c_tracer
  {
    long il_now = 1000;
    c_clock_tracer(ByteArrayOutputStream ds_out) { super(ds_out); }
    @Override protected long get_time() { return il_now; }
  }

  /**
   * Reads one hasn1 value per character until im_len bytes are used up; the length counts bytes,
   * not characters, so a character whose value takes several bytes still ends the loop exactly at
   * im_end.
   */
  private static String m_read_hasn1_string(c_datareader dr, int im_len)
  {
    StringBuilder ds_sb = new StringBuilder();
    int im_end = dr.get_position() + im_len;
    while (dr.get_position() < im_end)
      ds_sb.append((char) dr.read_hasn1_uint32_be());
    return ds_sb.toString();
  }

  /**
   * Decodes a little-endian base-128 signed value: each byte adds its low 7 bits, bit 0x80 means
   * another byte follows, and bit 0x40 of the last byte is the sign. For -100 the bytes 0x9C 0x7F
   * give 28 + (127 << 7) = 16284, and the sign fill makes that 16284 - 16384 = -100.
   */
  private static long m_read_hasn1_sint64_le(c_datareader dr)
  {
    long il = 0;
    int im_shift = 0;
    int im_b;
    do
    {
      im_b = dr.read_uint8();
      il |= (long) (im_b & 0x7f) << im_shift;
      im_shift += 7;
    }
    while ((im_b & 0x80) != 0);
    // Java masks a long shift count to 6 bits, so -1L << 64 would be -1L and would set every bit;
    // the guard skips sign fill once all 64 bits have been read.
    if ((im_b & 0x40) != 0 && im_shift < 64)
      il |= -1L << im_shift;
    return il;
  }

  @Test
  public void m_records_read_back()
  {
    ByteArrayOutputStream ds_out = new ByteArrayOutputStream();
    c_clock_tracer ds_tr = new c_clock_tracer(ds_out);
    // A key/value pair comes back as two records, type 0 holding the key and type 1 holding the
    // value.
    ds_tr.print_info("key", "v\u00e4\u20ac");
    ds_tr.packet_written(new byte[] { 1, 2, 3 }, 0, 3);
    // Moving the clock back from 1000 to 900 makes the next record's delta 900 - 1000 = -100.
    ds_tr.il_now = 900;
    ds_tr.extra_data(77, new byte[] { 9 }, 0, 1);
    int im_id = ds_tr.create_key("conn");
    ds_tr.print_info("arr", new int[] { 5, 300 }, 0, 2);
    ds_tr.close_key(im_id, "conn");
    byte[] byr = ds_out.toByteArray();
    c_datareader dr = new c_datareader(byr, 0, byr.length);
    assertEquals("hobtrace", dr.read_singlebyte_string(8));
    // The four bytes after the tag are skipped without being checked.
    dr.skip(4);
    assertEquals(0, dr.read_uint8());
    assertEquals("key", m_read_hasn1_string(dr, dr.read_hasn1_uint32_be()));
    assertEquals(1, dr.read_uint8());
    assertEquals("v\u00e4\u20ac", m_read_hasn1_string(dr, dr.read_hasn1_uint32_be()));
    // packet: length covers the time delta and the data
    assertEquals(4, dr.read_uint8());
    int im_len = dr.read_hasn1_uint32_be();
    int im_start = dr.get_position();
    assertEquals(1000, m_read_hasn1_sint64_le(dr));
    // The record length minus the 3 data bytes must equal the bytes the delta used, which is two
    // for 1000 (0xE8 0x07).
    assertEquals(im_len - 3, dr.get_position() - im_start);
    assertEquals(1, dr.read_uint8());
    // Skips the data bytes 2 and 3, which remain after the first byte has been checked.
    dr.skip(2);
    // extra data: a negative delta, the id and the data
    assertEquals(5, dr.read_uint8());
    // The record length is read only to move past it.
    dr.read_hasn1_uint32_be();
    assertEquals(-100, m_read_hasn1_sint64_le(dr));
    // The extra-data id is a fixed 4-byte little-endian field, unlike the hasn1 fields around it.
    assertEquals(77, dr.read_uint32_le());
    assertEquals(9, dr.read_uint8());
    // key string: id, then the string
    assertEquals(8, dr.read_uint8());
    im_len = dr.read_hasn1_uint32_be();
    assertEquals(im_id, dr.read_hasn1_uint32_be());
    // The length covers the id and the string, so subtracting 1 assumes that the id took a single
    // hasn1 byte.
    assertEquals("conn", m_read_hasn1_string(dr, im_len - 1));
    assertEquals(0, dr.read_uint8());
    assertEquals("arr", m_read_hasn1_string(dr, dr.read_hasn1_uint32_be()));
    assertEquals(6, dr.read_uint8());
    // The array record length is 4: one byte for the count 2, one for 5, and two for 300.
    assertEquals(4, dr.read_hasn1_uint32_be());
    assertEquals(2, dr.read_hasn1_uint32_be());
    assertEquals(5, dr.read_hasn1_uint32_be());
    assertEquals(300, dr.read_hasn1_uint32_be());
    // close key: type, length of the id, the id
    assertEquals(9, dr.read_uint8());
    assertEquals(1, dr.read_hasn1_uint32_be());
    assertEquals(im_id, dr.read_hasn1_uint32_be());
    // After the close record the buffer is fully consumed; closing the same id again is expected
    // to throw ArrayIndexOutOfBoundsException.
    assertFalse(dr.has_more());
    try { ds_tr.close_key(im_id, "conn"); fail(); } catch (ArrayIndexOutOfBoundsException e) { }
  }
}
