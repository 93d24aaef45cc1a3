/*
 * Exercises helper routines for text, hex, Base64, addresses and byte sizes, then the option
 * store, property expansion in c_system, localised texts in c_const, and the file, URL, socket and
 * async helpers of c_iotools. The last test walks a c_ipaddresslist in two nested loops until a
 * connect succeeds. Several tests change global state (default locale, system properties) and put
 * it back in finally blocks. Files and servers are created in a per-test temporary folder and on
 * loopback ports chosen by the system.
 */
package hob.cuc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** c_datahelper, the options, c_system, c_const and c_iotools. */
public class c_datahelper_test
{
  /**
   * JUnit creates and deletes this folder around each test, so file names need not be unique
   * across tests.
   */
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  @Test
  public void m_text_and_hex()
  {
    // The field index is zero based, so 1 picks the second field.
    assertEquals("b", c_datahelper.cut("a,b,c", ',', 1));
    assertEquals("x-y", c_datahelper.replace("x+y", "+", "-"));
    // Quotes group a field with a space in it and are removed from the result.
    assertArrayEquals(new String[] { "a", "b c", "d" }, c_datahelper.split_string("a,\"b c\",d", ','));
    assertEquals("a,b", c_datahelper.array_to_string(new String[] { "a", "b" }, ','));
    // The case of the hex digits is not fixed, so the result is lowered before comparing.
    assertEquals("00ff10", c_datahelper.to_hex_string(new byte[] { 0, -1, 16 }).toLowerCase());
    assertArrayEquals(new byte[] { 0, -1, 16 }, c_datahelper.read_hexstring("00FF10"));
    assertEquals(0x1a, c_datahelper.parse_multiformat_int("0x1a"));
    assertEquals(7, c_datahelper.parse_int("z", 7));
    // The umlaut takes two bytes in UTF-8, c3 a4.
    assertArrayEquals(new byte[] { 'h', (byte) 0xc3, (byte) 0xa4 }, c_datahelper.string_to_utf8("h\u00e4"));
    // The size comes from the lead byte alone: ASCII is 1, a 0xc3 lead is 2, a 0xe2 lead is 3.
    assertEquals(1, c_datahelper.get_utf8_char_size((byte) 'A'));
    assertEquals(2, c_datahelper.get_utf8_char_size((byte) 0xc3));
    assertEquals(3, c_datahelper.get_utf8_char_size((byte) 0xe2));
  }

  @Test
  public void m_rounded_units()
  {
    // Exactly 1024 stays in bytes instead of becoming 1 KB.
    assertEquals("1024 B", c_datahelper.get_rounded_bytes(1024, 3));
    // 3 << 30 is 3 GiB, 2 << 50 is 2 PiB and 2 << 60 is 2 EiB, which still fits in a long.
    assertTrue(c_datahelper.get_rounded_bytes(3L << 30, 3).endsWith(" GB"));
    assertTrue(c_datahelper.get_rounded_bytes(2L << 50, 3).endsWith(" PB"));
    assertTrue(c_datahelper.get_rounded_bytes(2L << 60, 3).endsWith(" EB"));
    // rounded once, and a carry into the integer part gives up a fractional digit
    Locale ds_old = Locale.getDefault();
    // Forces "." as the decimal separator so the expected strings do not depend on the machine
    // locale.
    Locale.setDefault(Locale.US);
    try
    {
      assertEquals("101 KB", c_datahelper.get_rounded_bytes(101 * 1024, 3));
      assertEquals("10.0 GB", c_datahelper.get_rounded_bytes(10L << 30, 3));
      // 10236 / 1024 is about 9.996; with three digits it rounds up to 10.0, not 10.00.
      assertEquals("10.0 KB", c_datahelper.get_rounded_bytes(10236, 3));
    }
    finally
    {
      Locale.setDefault(ds_old);
    }
  }

  @Test
  public void m_base64()
  {
    byte[] byr = { 1, 2, 3, 4, (byte) 0xff };
    String str = c_datahelper.write_base64_string(byr, 0, byr.length);
    // Five bytes make one full group of three and a group of two, hence one "=" pad.
    assertEquals("AQIDBP8=", str);
    assertArrayEquals(byr, c_datahelper.read_base64_string(str));
    // Offset 1 and length 2 encode only the bytes 2 and 3.
    assertArrayEquals(new byte[] { 2, 3 }, c_datahelper.read_base64_string(c_datahelper.write_base64_string(byr, 1, 2)));
    // "*" is outside the Base64 alphabet.
    try { c_datahelper.read_base64_string("A*=="); fail(); } catch (IllegalArgumentException e) { }
  }

  @Test
  public void m_addresses() throws Exception
  {
    assertArrayEquals(new byte[] { 10, 0, 0, (byte) 200 }, c_datahelper.parse_ipv4_address("10.0.0.200"));
    assertEquals("10.0.0.200", c_datahelper.ipv4_address_to_string(new byte[] { 10, 0, 0, (byte) 200 }, 0, 4));
    byte[] byr6 = c_datahelper.parse_ipv6_address("fe80::1");
    assertEquals(16, byr6.length);
    assertEquals((byte) 0xfe, byr6[0]);
    assertEquals(1, byr6[15]);
    assertArrayEquals(new byte[] { 0, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f }, c_datahelper.parse_mac_address("00:1b:2c:3d:4e:5f"));
    byte[] byr_guid = c_datahelper.parse_guid("01020304-0506-0708-090a-0b0c0d0e0f10");
    // The first three groups come out byte reversed and the last two as written, the usual binary
    // GUID layout; read_guid on the next line turns it back into the same text.
    assertArrayEquals(new byte[] { 4, 3, 2, 1, 6, 5, 8, 7, 9, 10, 11, 12, 13, 14, 15, 16 }, byr_guid);
    assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", new c_datareader(byr_guid, 0, 16).read_guid().toLowerCase());
    // 256 is outside the octet range and nine groups are one too many for IPv6; both throw
    // ParseException.
    try { c_datahelper.parse_ipv4_address("1.2.3.256"); fail(); } catch (ParseException e) { }
    try { c_datahelper.parse_ipv6_address("1:2:3:4:5:6:7:8:9"); fail(); } catch (ParseException e) { }
  }

  @Test
  public void m_options()
  {
    c_mutableoptions ds_opt = new c_mutableoptions(4);
    ds_opt.set("flag", true);
    ds_opt.set("num", 42);
    ds_opt.set("list", new String[] { "a", "b" });
    ds_opt.set("data", new byte[] { 1, 2 });
    assertFalse(ds_opt.set_int("bad", "x"));
    assertTrue(ds_opt.get_bool("flag", false));
    assertTrue(ds_opt.is_enabled("flag"));
    assertEquals(42, ds_opt.get_int("num", 0));
    // 42 lies above the upper bound 10 and comes back as 10.
    assertEquals(10, ds_opt.get_int_bounds("num", 5, 0, 10));
    assertArrayEquals(new String[] { "a", "b" }, ds_opt.get_array("list"));
    assertArrayEquals(new byte[] { 1, 2 }, ds_opt.get_data("data"));
    assertEquals("dflt", ds_opt.get("bad", "dflt"));
    ds_opt.remove("num");
    assertFalse(ds_opt.is_set("num"));
    assertTrue(c_options.is_no("no"));
    assertEquals(5, c_options.value_to_int("x", 5));
    Hashtable<String, String> ds_ht = new Hashtable<>();
    ds_opt.copy_to(ds_ht);
    // copy_to writes the boolean true as the text "YES".
    assertEquals("YES", ds_ht.get("flag"));
  }

  @Test
  public void m_system_expansion()
  {
    System.setProperty("HOBTEST_PROP", "v1");
    // %NAME% is replaced by the system property of that name.
    assertEquals("a-v1-b", c_system.replaceprop("a-%HOBTEST_PROP%-b", null));
    // After a colon comes a default used when the name is unset.
    assertEquals("x/dflt/y", c_system.replaceprop("x/%HOBTEST_NONE:dflt%/y", null));
    // A doubled percent sign yields one literal percent sign.
    assertEquals("100%", c_system.replaceprop("100%%", null));
    // With no system property named PATH, the environment variable's value is used.
    assertEquals(System.getenv("PATH"), c_system.replaceprop("%PATH%", null));
  }

  /** Loads c_const in a fresh class loader under the given default locale. */
  private static String m_ok_text(Locale dsp_locale) throws Exception
  {
    Locale ds_old = Locale.getDefault();
    Locale.setDefault(dsp_locale);
    URL url = c_const.class.getProtectionDomain().getCodeSource().getLocation();
    // The parent is the platform loader, not the test's loader, so c_const is loaded afresh from
    // its own code location and its static state sees the locale set above; the class already
    // loaded by the tests would keep its earlier texts.
    try (URLClassLoader ds_cl = new URLClassLoader(new URL[] { url }, ClassLoader.getPlatformClassLoader()))
    {
      Class<?> ds_class = ds_cl.loadClass("hob.cuc.c_const");
      // Reflection is needed because a class from another loader is a different type; init_txt
      // runs before the field is read.
      ds_class.getMethod("init_txt").invoke(null);
      return (String) ds_class.getField("STR_DIALOG_CANCEL").get(null);
    }
    finally
    {
      Locale.setDefault(ds_old);
    }
  }

  @Test
  public void m_const_texts_in_two_languages() throws Exception
  {
    assertEquals("Cancel", m_ok_text(Locale.ENGLISH));
    assertEquals("Abbrechen", m_ok_text(Locale.GERMANY));
    // no bundle for Italian: English
    assertEquals("Cancel", m_ok_text(Locale.ITALIAN));
  }

  @Test
  public void m_iotools_files() throws Exception
  {
    // On this runtime get_tools hands out the c_iotools18 subclass.
    assertEquals("c_iotools18", c_iotools.get_tools().getClass().getSimpleName());
    File ds_dir = ds_tmp.newFolder("d");
    File ds_src = new File(ds_dir, "a.txt");
    Files.write(ds_src.toPath(), "hello".getBytes());
    File ds_sub = new File(ds_dir, "sub");
    ds_sub.mkdir();
    File ds_dst = new File(ds_sub, "b.txt");
    c_iotools.copy_to(ds_src, ds_dst);
    assertEquals("hello", new String(Files.readAllBytes(ds_dst.toPath())));
    List<File> ds_found = new ArrayList<>();
    // The pattern matches only files one directory down, so a.txt at the top is skipped and only
    // sub/b.txt is found.
    assertTrue(c_iotools.find_files(ds_dir, "*/*.txt", ds_found));
    assertEquals(1, ds_found.size());
    // Canonical files are compared because the two may differ in path form.
    assertEquals(ds_dst.getCanonicalFile(), ds_found.get(0).getCanonicalFile());
    // file lock: a second holder of the lock file is refused while it is held (on Linux it may
    // be renamed away, so the check is that the lock can be taken again after release)
    File ds_lock = new File(ds_dir, "lock");
    Object ds_l1 = c_iotools.get_tools().create_file_lock(ds_lock, ".tmp", -1);
    assertNotNull(ds_l1);
    assertTrue(ds_lock.exists());
    c_iotools.get_tools().release_file_lock(ds_l1);
    // After the first lock is released, taking it again succeeds.
    Object ds_l2 = c_iotools.get_tools().create_file_lock(ds_lock, ".tmp", 100);
    assertNotNull(ds_l2);
    c_iotools.get_tools().release_file_lock(ds_l2);
  }

  @Test
  public void m_iotools_urls() throws Exception
  {
    c_iotools ds_tools = c_iotools.get_tools();
    File ds_file = new File(ds_tmp.getRoot(), "\u00fc b.txt");
    URL url = ds_tools.file_to_url(ds_file);
    // The space is escaped as %20 and the umlaut is kept as a character.
    assertTrue(url.toString(), url.getFile().endsWith("\u00fc%20b.txt"));
    assertEquals(ds_file.getAbsoluteFile(), ds_tools.url_to_file(url));
    assertEquals("/aAb", c_iotools.url_dequote_path("/a%41b"));
    assertEquals("/\u00fc", c_iotools.url_dequote_path("/%C3%BC"));
    // A truncated escape and a non-hex escape both give null instead of throwing.
    assertNull(c_iotools.url_dequote_path("/a%4"));
    assertNull(c_iotools.url_dequote_path("/a%zz"));
    URL url_base = new URL("http://localhost:81/x/y.html?q=1");
    // The relative part is appended after the whole base path, file name included, and the base
    // query is dropped.
    assertEquals("http://localhost:81/x/y.html/z/i.png?r", ds_tools.create_url(url_base, "z/i.png?r").toString());
    // A leading slash resolves against the host root.
    assertEquals("http://localhost:81/r.png", ds_tools.create_url_with_root(url_base, "/r.png").toString());
    assertEquals("http://o/p", ds_tools.create_url_partial(url_base, "http://o/p").toString());
  }

  @Test
  public void m_iotools_socket_and_async() throws Exception
  {
    // Port 0 lets the system pick a free port; binding to loopback keeps the test off the network.
    try (ServerSocket ds_srv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      Socket ds_s = c_iotools.get_tools().socket_connect(null, InetAddress.getLoopbackAddress(), ds_srv.getLocalPort(), 5000, 0);
      try (Socket ds_peer = ds_srv.accept())
      {
        ds_s.getOutputStream().write(7);
        assertEquals(7, ds_peer.getInputStream().read());
      }
      ds_s.close();
      int im_port = ds_srv.getLocalPort();
      ds_srv.close();
      // With the server closed, connecting to its old port is refused with an IOException.
      try { c_iotools.get_tools().socket_connect(null, InetAddress.getLoopbackAddress(), im_port, 5000, 0); fail(); }
      catch (java.io.IOException e) { }
    }
    final Object[] ds_ctx = new Object[3];
    // The context is a three-slot array holding itself in slot 0, set up before any async call.
    ds_ctx[0] = ds_ctx;
    // The result is delivered after 100 ms, so async_wait must block until it arrives.
    new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } c_iotools.async_return(ds_ctx, "done"); }).start();
    assertEquals("done", c_iotools.async_wait(ds_ctx));
    // A result has already been delivered, so a second return reports false.
    assertFalse(c_iotools.async_return(ds_ctx, "again"));
    Object[] ds_ctx2 = new Object[3];
    ds_ctx2[0] = ds_ctx2;
    c_iotools.async_exception(ds_ctx2, new IllegalStateException("x"));
    // An exception passed in is thrown from async_wait wrapped in InvocationTargetException, with
    // the original as its cause.
    try { c_iotools.async_wait(ds_ctx2); fail(); } catch (InvocationTargetException e) { assertEquals("x", e.getCause().getMessage()); }
  }

  @Test
  public void m_ipaddresslist_failover() throws Exception
  {
    ServerSocket ds_closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    int im_closed = ds_closed.getLocalPort();
    // Binding and closing gives a port on which nothing listens.
    ds_closed.close();
    try (ServerSocket ds_srv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      // The fixed seed makes the random order of entries the same on every run.
      c_ipaddresslist ds_list = new c_ipaddresslist(new Random(1));
      ds_list.add_address("127.0.0.1", im_closed);
      ds_list.add_address("127.0.0.1", ds_srv.getLocalPort());
      ds_list.start();
      Socket ds_s = null;
      int im_tries = 0;
      // The outer loop walks the list entries, the inner loop the resolved addresses of one entry,
      // and both stop at the first socket.
      while (ds_s == null && ds_list.next())
      {
        c_ipaddresslist.c_address ds_adr = ds_list.get_current();
        ds_adr.resolve();
        ds_adr.start();
        while (ds_s == null && ds_adr.next())
        {
          im_tries++;
          try { ds_s = c_iotools.get_tools().socket_connect(null, ds_adr.get_address(), ds_adr.get_port(), 5000, 0); }
          catch (java.io.IOException e) { }
        }
      }
      assertNotNull(ds_s);
      assertEquals(ds_srv.getLocalPort(), ds_s.getPort());
      // Two tries: with this seed the closed port is tried first and fails, then the open one
      // connects.
      assertEquals(2, im_tries);
      ds_s.close();
      // Both entries are used up, so the list has no next entry.
      assertFalse(ds_list.next());
    }
  }
}
