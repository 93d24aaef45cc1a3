package hob.cuc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** c_datawriter writes what c_datareader reads back, from memory, a stream and a buffer queue. */
public class c_datawriter_test
{
  private static final String STR_TEXT = "a\u00e4\u20ac\u0000z";

  private static c_datawriter m_write_sample()
  {
    c_datawriter dw = new c_datawriter(2);
    dw.write_uint8(0xfe);
    dw.write_uint16_le(0xbeef);
    dw.write_uint32_le(0x12345678);
    dw.write_uint64_le(0x8877665544332211L);
    dw.write_hasn1_uint32_be(0);
    dw.write_hasn1_uint32_be(300);
    dw.write_hasn1_uint32_be(-1);
    dw.write_hasn1_prefix_utf8_string(STR_TEXT);
    dw.write_utf16_string(STR_TEXT);
    dw.write_ascii_string("OK");
    dw.write_zero(3);
    dw.write(new byte[] { 9, 8, 7 }, 1, 2);
    dw.mark_end();
    return dw;
  }

  private static void m_check_sample(c_datareader dr)
  {
    assertEquals(0xfe, dr.read_uint8());
    assertEquals(0xbeef, dr.read_uint16_le());
    assertEquals(0x12345678, dr.read_uint32_le());
    assertEquals(0x8877665544332211L, dr.read_uint64_le());
    assertEquals(0, dr.read_hasn1_uint32_be());
    assertEquals(300, dr.read_hasn1_uint32_be());
    assertEquals(-1, dr.read_hasn1_uint32_be());
    assertEquals(STR_TEXT, dr.read_hasn1_prefix_utf8_string());
    assertEquals(STR_TEXT, dr.read_utf16_string(STR_TEXT.length()));
    assertEquals("OK", dr.read_singlebyte_string(2));
    assertEquals(0, dr.read_uint8() | dr.read_uint8() | dr.read_uint8());
    assertEquals(8, dr.read_uint8());
    assertEquals(7, dr.read_uint8());
    assertFalse(dr.has_more());
  }

  private static byte[] m_sample_bytes()
  {
    c_datawriter dw = m_write_sample();
    return c_datahelper.subarray(dw.get_data(), dw.get_start(), dw.get_length());
  }

  @Test
  public void m_instance_round_trip_from_memory()
  {
    byte[] byr = m_sample_bytes();
    m_check_sample(new c_datareader(byr, 0, byr.length));
  }

  @Test
  public void m_static_writers_match_static_readers()
  {
    byte[] byr = new byte[32];
    assertEquals(2, c_datawriter.write_uint16_be(byr, 0, 0xa1b2));
    assertEquals(0xa1b2, c_datareader.read_uint16_be(byr, 0, 2));
    c_datawriter.write_uint32_be(byr, 2, 0xcafebabe);
    assertEquals(0xcafebabe, c_datareader.read_uint32_be(byr, 2, 6));
    c_datawriter.write_uint32_le(byr, 6, -2);
    assertEquals(-2, c_datareader.read_uint32_le(byr, 6, 10));
    int iml = c_datawriter.write_utf8_string(byr, 10, STR_TEXT);
    assertEquals(c_datawriter.get_utf8_string_length(STR_TEXT), iml);
    assertEquals(STR_TEXT, c_datareader.read_utf8_string(byr, 10, 10 + iml));
    // the hasn1 length rule: 7 bits a byte, at most 5
    int[] imr_values = { 0, 127, 128, 16383, 16384, Integer.MAX_VALUE, -1 };
    int[] imr_lengths = { 1, 1, 2, 2, 3, 5, 5 };
    for (int i = 0; i < imr_values.length; i++)
    {
      assertEquals(imr_lengths[i], c_datawriter.get_hasn1_uint32_length(imr_values[i]));
      assertEquals(imr_lengths[i], c_datawriter.write_hasn1_uint32_be(byr, 0, imr_values[i]));
      assertEquals(imr_values[i], new c_datareader(byr, 0, imr_lengths[i]).read_hasn1_uint32_be());
      // prepend puts the same bytes so that they end at the offset
      byte[] byr2 = new byte[8];
      assertEquals(imr_lengths[i], c_datawriter.prepend_hasn1_uint32_be(byr2, 8, imr_values[i]));
      assertArrayEquals(c_datahelper.subarray(byr, 0, imr_lengths[i]),
        c_datahelper.subarray(byr2, 8 - imr_lengths[i], imr_lengths[i]));
    }
  }

  @Test
  public void m_buffer_grows_and_keeps_start()
  {
    c_datawriter dw = new c_datawriter(0);
    dw.set_start_and_seek(4);
    dw.write_utf8_string("hello");
    int iml_pos = dw.get_pos();
    dw.skip(2);
    dw.write_uint8(1);
    dw.mark_end();
    assertEquals(4, dw.get_start());
    assertEquals(8, dw.get_length());
    assertEquals(12, dw.get_end());
    assertEquals("hello", c_datareader.read_utf8_string(dw.get_data(), 4, iml_pos));
    dw.init(new byte[4], 1, 3);
    assertEquals(2, dw.get_length());
    dw.set_end_and_seek(1);
    assertEquals(0, dw.get_length());
  }

  @Test
  public void m_bad_data_throws()
  {
    byte[] byr = { (byte) 0xc3 };
    try { c_datareader.read_utf8_string(byr, 0, 1); fail(); } catch (dsd_hob_error e) { }
    try { new c_datareader(new byte[] { (byte) 0x81 }, 0, 1).read_hasn1_uint32_be(); fail(); }
    catch (dsd_hob_error e) { }
    try { new c_datareader(new byte[3], 0, 3).read_uint32_le(); fail(); } catch (dsd_hob_error e) { }
    try { c_datareader.read_uint16_le(byr, 0, 1); fail(); } catch (dsd_hob_error e) { }
  }

  /** A stream that hands out at most imc_step bytes a read and never reports them available. */
  private static class c_slow_stream extends ByteArrayInputStream
  {
    private final int imc_step;
    c_slow_stream(byte[] byr, int imp_step) { super(byr); imc_step = imp_step; }
    @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, imc_step)); }
    @Override public synchronized int available() { return 0; }
  }

  @Test
  public void m_stream_with_short_reads()
  {
    byte[] byr = m_sample_bytes();
    for (int im_step = 1; im_step <= 3; im_step++)
      m_check_sample(new c_datareader(new c_bufferinstream(new c_slow_stream(byr, im_step), 3)));
    c_datareader dr = new c_datareader(new c_bufferinstream(new c_slow_stream(new byte[3], 1), 8));
    try { dr.read_uint32_le(); fail(); } catch (dsd_hob_error e) { }
  }

  @Test
  public void m_stream_rest_and_write_to() throws Exception
  {
    byte[] byr = m_sample_bytes();
    c_datareader dr = new c_datareader(new c_bufferinstream(new ByteArrayInputStream(byr), 4));
    dr.read_uint8();
    assertEquals(byr.length - 1, dr.get_rest());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    dr.write_to(out, byr.length - 1);
    assertArrayEquals(c_datahelper.subarray(byr, 1, byr.length - 1), out.toByteArray());
    assertFalse(dr.has_more());
  }

  private static class c_receiver implements ca_bufferinqueue.i_buffer_receiver
  {
    final List<byte[]> dsc_done = new ArrayList<>();
    public synchronized void buffer_processed(byte[] b, int issue, int len, int flags) { dsc_done.add(b); }
    public void queue_disposed(ca_bufferinqueue q) { }
  }

  @Test
  public void m_buffer_queue_round_trip()
  {
    byte[] byr = m_sample_bytes();
    c_receiver ds_rcv = new c_receiver();
    c_bufferinqueue_blocking ds_queue = new c_bufferinqueue_blocking(ds_rcv, Integer.MAX_VALUE);
    // pieces of 1 to 4 bytes, so values span buffers
    int im_pushed = 0;
    for (int im_off = 0, im_n = 1; im_off < byr.length; im_off += im_n, im_n = im_n % 4 + 1, im_pushed++)
    {
      int im_len = Math.min(im_n, byr.length - im_off);
      ds_queue.push(c_datahelper.subarray(byr, im_off, im_len), 0, im_len, 0);
    }
    ds_queue.mark_eof();
    m_check_sample(new c_datareader(ds_queue));
    // every buffer is handed back, also one that exactly completes a read
    ds_queue.m_abort();
    assertEquals(im_pushed, ds_rcv.dsc_done.size());
  }

  @Test
  public void m_buffer_queue_write_to_ends_data() throws Exception
  {
    c_bufferinqueue_blocking ds_queue = new c_bufferinqueue_blocking(new c_receiver(), 10);
    ds_queue.push(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0, 10, 0);
    c_datareader dr = new c_datareader(ds_queue);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    dr.write_to(out, 4);
    assertEquals(4, out.size());
    assertEquals(4, dr.read_uint8());
    dr.skip(5);
    assertFalse(dr.has_more());
    try { dr.read_uint8(); fail(); } catch (dsd_hob_error e) { }
  }

  @Test
  public void m_buffer_queue_dispose_releases_each_buffer_once() throws Exception
  {
    c_receiver ds_rcv = new c_receiver();
    final c_bufferinqueue_blocking ds_queue = new c_bufferinqueue_blocking(ds_rcv, Integer.MAX_VALUE);
    ds_queue.push(new byte[8], 0, 8, 0);
    c_datareader dr = new c_datareader(ds_queue);
    dr.read_uint32_le();
    dr.read_uint32_le();
    Thread ds_abort = new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } ds_queue.m_abort(); });
    ds_abort.start();
    try { dr.read_uint32_le(); fail(); } catch (dsd_hob_error e) { }
    ds_abort.join();
    assertEquals(1, ds_rcv.dsc_done.size());
  }

  @Test
  public void m_bitreader()
  {
    byte[] byr = { (byte) 0xa5, (byte) 0x0f };
    c_bitreader br = new c_bitreader(byr, 3, 14);
    try
    {
      // bits 3..13 of 1010 0101 0000 1111
      assertEquals(0x5, br.get_bits(5));
      assertEquals(0x03, br.get_bits(6));
      br.get_bit();
      fail();
    }
    catch (java.text.ParseException e)
    {
      assertEquals(14, e.getErrorOffset());
    }
  }

  @Test
  public void m_idmap_reuses_freed_ids()
  {
    c_idmap<String> ds_map = new c_idmap<>(2, false);
    int im_a = ds_map.put("a");
    int im_b = ds_map.put("b");
    assertEquals("b", ds_map.free(im_b));
    assertEquals("x", ds_map.get(im_b, "x"));
    try { ds_map.get(im_b); fail(); } catch (ArrayIndexOutOfBoundsException e) { }
    assertEquals(im_b, ds_map.put("c"));
    assertEquals("a", ds_map.free(im_a));
    assertEquals("c", ds_map.get(im_b));
    assertEquals(im_a, ds_map.put("d"));
    c_idmap<String> ds_full = new c_idmap<>(1, false);
    for (int i = 0; i < 8; i++) ds_full.put("v");
    assertEquals(-1, ds_full.put("w"));
    c_idmap<String> ds_grow = new c_idmap<>(1);
    for (int i = 0; i < 9; i++) assertEquals(i, ds_grow.put("v" + i));
    assertEquals("v8", ds_grow.get(8));
  }
}
