/*
 * Stores typed values in c_registry_xml, closes it, reopens it and checks that they come back,
 * both for a local file and for a copy uploaded to a small HTTP server. It also covers deleting
 * values and keys, element-name escaping, errors on bad files and path access through
 * c_xmlobject_hob. The shared helpers write one fixed set of values and check the same set, so the
 * calls with the mode 7, then reopen with 1, always come in pairs. Each reopen runs against the
 * data written by the previous flush and close.
 */
package hob.cuc;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The registry kept in an XML file or at a URL, and ca_xmlobject over c_xmlobject_hob. */
public class c_registry_xml_test
{
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  /**
   * Values with 0 and 0xfe bytes check that binary data survives the text file.
   */
  private static final byte[] BYR_BIN = { 0, 1, (byte) 0xfe, 0x7f };
  /**
   * The key holds a space, a tab and the literal "_-_" sequence, which the element-name escaping
   * itself uses, so it must be escaped as well.
   */
  private static final String STR_ODD_KEY = "we ird\tkey_-_zz";

  private static void m_write_values(ca_registry ds_reg) throws Exception
  {
    // Opening "a/b" with 7 creates both levels where they are missing.
    ca_registry.ca_key ds_k = ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 7);
    ds_reg.set_value_binary(ds_k, "bin", BYR_BIN, 0, BYR_BIN.length);
    ds_reg.set_value_uint32(ds_k, "num", 42);
    ds_reg.set_value_boolean(ds_k, "flag", true);
    // The accented letter and the characters <, > and & must survive XML escaping.
    ds_reg.set_value_string_utf16(ds_k, "str", "h\u00e9 <x> & y");
    ds_reg.set_value(ds_k, "arr", new ca_registry.c_value(6, new String[] { "x", "y" }));
    ca_registry.ca_key ds_odd = ds_reg.open_key(ds_reg.get_root_key(7), "a/" + STR_ODD_KEY, 7);
    ds_reg.set_value_string_utf16(ds_odd, "v 1", "odd");
  }

  private static void m_check_values(ca_registry ds_reg) throws Exception
  {
    ca_registry.ca_key ds_k = ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 1);
    assertArrayEquals(BYR_BIN, ds_reg.get_value_binary(ds_k, "bin"));
    assertEquals(42, ds_reg.get_value_uint32(ds_k, "num"));
    assertTrue(ds_reg.get_value_boolean(ds_k, "flag", false));
    assertEquals("h\u00e9 <x> & y", ds_reg.get_value_string_utf16(ds_k, "str", null));
    assertArrayEquals(new String[] { "x", "y" }, ds_reg.get_value_string_utf16_array(ds_k, "arr"));
    ca_registry.ca_key ds_a = ds_reg.open_key(ds_reg.get_root_key(7), "a", 1);
    // The child names come back in the order the keys were created.
    assertEquals(java.util.Arrays.asList("b", STR_ODD_KEY), java.util.Arrays.asList(ds_reg.get_key_names(ds_a)));
    assertEquals("odd", ds_reg.get_value_string_utf16(ds_reg.open_key(ds_a, STR_ODD_KEY, 1), "v 1", null));
  }

  @Test
  public void m_file_registry() throws Exception
  {
    File ds_file = new File(ds_tmp.getRoot(), "reg.xml");
    c_registry_xml ds_reg = new c_registry_xml(ds_file, null, 7, 0, "app");
    m_write_values(ds_reg);
    // flush comes before close so the values reach the file the next instance reads.
    ds_reg.flush();
    ds_reg.close();
    ds_reg = new c_registry_xml(ds_file, null, 1, 0, "app");
    m_check_values(ds_reg);
    // An instance created with 1 refuses an open_key with 7.
    try { ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 7); fail(); } catch (ca_registry.c_registry_light_exception e) { }
    ds_reg.close();
    // delete a value and a key
    ds_reg = new c_registry_xml(ds_file, null, 3, 0, "app");
    ca_registry.ca_key ds_k = ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 3);
    assertTrue(ds_reg.delete_value(ds_k, "num"));
    // The value is already gone, so the second delete reports false.
    assertFalse(ds_reg.delete_value(ds_k, "num"));
    ca_registry.ca_key ds_a = ds_reg.open_key(ds_reg.get_root_key(7), "a", 3);
    // With 0 the call throws for this key, which holds a value; with 0x100 it removes it and
    // returns true.
    try { ds_reg.delete_key(ds_a, STR_ODD_KEY, 0); fail(); } catch (ca_registry.c_registry_light_exception e) { }
    assertTrue(ds_reg.delete_key(ds_a, STR_ODD_KEY, 0x100));
    ds_reg.flush();
    ds_reg.close();
    ds_reg = new c_registry_xml(ds_file, null, 1, 0, "app");
    ds_k = ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 1);
    // "num" was deleted, so the given default 7 comes back.
    assertEquals(7, ds_reg.get_value_uint32(ds_k, "num", 7));
    assertArrayEquals(BYR_BIN, ds_reg.get_value_binary(ds_k, "bin"));
    assertArrayEquals(new String[] { "b" }, ds_reg.get_key_names(ds_reg.open_key(ds_reg.get_root_key(7), "a", 1)));
    ds_reg.close();
    // a value set to the none type is the only change, and it is written
    ds_reg = new c_registry_xml(ds_file, null, 3, 0, "app");
    ds_reg.set_value(ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 3), "bin", new ca_registry.c_value(0, null));
    ds_reg.flush();
    ds_reg.close();
    ds_reg = new c_registry_xml(ds_file, null, 1, 0, "app");
    assertNull(ds_reg.get_value_binary(ds_reg.open_key(ds_reg.get_root_key(7), "a/b", 1), "bin"));
    ds_reg.close();
  }

  @Test
  public void m_element_names_round_trip()
  {
    // Covers a space, a tab, a leading digit, the literal escape marker, non-ASCII letters and
    // "?".
    for (String str : new String[] { "a b", "a\tb", "1a", "_-_zz", "x_-_y", "\u00e4\u20ac?" })
    {
      String str_xml = c_registry_xml.convert_element_name_for_xml(str);
      for (int i = 0; i < str_xml.length(); i++)
        assertTrue(str_xml, i == 0 ? c_xmlnode_hob.is_valid_name_firstchar(str_xml.charAt(i), "1.0") : c_xmlnode_hob.is_valid_name_char(str_xml.charAt(i), "1.0"));
      assertEquals(str, c_registry_xml.convert_element_name_from_xml(str_xml, 0));
    }
    // A tab becomes "_-_" followed by its two hex digits, 09.
    assertEquals("a_-_09b", c_registry_xml.convert_element_name_for_xml("a\tb"));
  }

  @Test
  public void m_read_only_open_fails() throws Exception
  {
    File ds_missing = new File(ds_tmp.getRoot(), "missing.xml");
    // A missing file throws FileNotFoundException, an empty one a light exception, and a wrong
    // root element or truncated XML a critical one with its own message.
    try { new c_registry_xml(ds_missing, null, 1, 0, "app"); fail(); } catch (FileNotFoundException e) { }
    File ds_empty = ds_tmp.newFile("empty.xml");
    try { new c_registry_xml(ds_empty, null, 1, 0, "app"); fail(); } catch (ca_registry.c_registry_light_exception e) { }
    File ds_other = ds_tmp.newFile("other.xml");
    Files.write(ds_other.toPath(), "<other><header/></other>".getBytes());
    try { new c_registry_xml(ds_other, null, 1, 0, "app"); fail(); }
    catch (ca_registry.c_registry_critical_exception e) { assertTrue(e.getMessage(), e.getMessage().contains("Invalid XML root element ('other')")); }
    File ds_bad = ds_tmp.newFile("bad.xml");
    Files.write(ds_bad.toPath(), "<registry><a>".getBytes());
    try { new c_registry_xml(ds_bad, null, 1, 0, "app"); fail(); }
    catch (ca_registry.c_registry_critical_exception e) { assertTrue(e.getMessage().startsWith("corrupted XML file")); }
  }

  @Test
  public void m_url_registry() throws Exception
  {
    // A one-slot array lets the handler lambda store the uploaded body.
    final byte[][] byrr_stored = { null };
    HttpServer ds_srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // PUT stores the body and answers 204; a GET before any PUT gets 404, later GETs get the
    // stored bytes with 200.
    ds_srv.createContext("/reg", ex -> {
      if (ex.getRequestMethod().equals("PUT"))
      {
        byrr_stored[0] = c_iotools.read_complete(ex.getRequestBody());
        ex.sendResponseHeaders(204, -1);
      }
      else if (byrr_stored[0] == null)
        ex.sendResponseHeaders(404, -1);
      else
      {
        ex.sendResponseHeaders(200, byrr_stored[0].length);
        ex.getResponseBody().write(byrr_stored[0]);
      }
      ex.close();
    });
    ds_srv.start();
    try
    {
      URL url = new URL("http://127.0.0.1:" + ds_srv.getAddress().getPort() + "/reg");
      File ds_file = new File(ds_tmp.getRoot(), "local.xml");
      c_registry_xml ds_reg = new c_registry_xml(ds_file, url, 7, 0, "app");
      m_write_values(ds_reg);
      ds_reg.flush();
      ds_reg.close();
      // Polls up to 50 times at 100 ms, about 5 seconds, in case the upload has not yet arrived.
      for (int i = 0; i < 50 && byrr_stored[0] == null; i++) Thread.sleep(100);
      // The uploaded body is gzip compressed XML.
      String str_xml = new String(c_iotools.read_complete(new GZIPInputStream(new ByteArrayInputStream(byrr_stored[0]))), StandardCharsets.UTF_8);
      assertTrue(str_xml, str_xml.contains("<registry>"));
      // The local file is left empty, so the reopen below must take its data from the URL.
      assertEquals(0, ds_file.length());
      ds_reg = new c_registry_xml(ds_file, url, 1, 0, "app");
      m_check_values(ds_reg);
      ds_reg.close();
    }
    finally
    {
      ds_srv.stop(0);
    }
  }

  @Test
  public void m_xmlobject_paths() throws Exception
  {
    c_xmlobject_hob ds_obj = new c_xmlobject_hob();
    ds_obj.init_with_xml(new ByteArrayInputStream(
      "<cfg><net><proxy>p1</proxy><port>8080</port></net><list><i>a</i><i>b</i></list></cfg>".getBytes()));
    assertEquals("p1", ds_obj.read_value("net/proxy"));
    assertEquals("8080", ds_obj.read_value("net/port"));
    assertArrayEquals(new String[] { "a", "b" }, ds_obj.read_values("list"));
    // A missing path throws ParseException from read_value, while find_key with false returns
    // null.
    try { ds_obj.read_value("nothing/here"); fail(); } catch (java.text.ParseException e) { }
    assertNull(ds_obj.find_key("net/none", false));
    // write_value creates the missing elements along the path; the "&" checks escaping on output.
    ds_obj.write_value("new/deep/val", "v&1");
    ds_obj.write_value("net/port", "9090");
    assertEquals("v&1", ds_obj.read_value("new/deep/val"));
    assertEquals("deep", ds_obj.get_keyname(ds_obj.find_key("new/deep", false)));
    // written out and read back
    c_xmlobject_hob ds_back = new c_xmlobject_hob();
    ds_back.init_with_xml(new ByteArrayInputStream(ds_obj.to_string().getBytes(StandardCharsets.UTF_8)));
    assertEquals("9090", ds_back.read_value("net/port"));
    assertEquals("v&1", ds_back.read_value("new/deep/val"));
    // The root has three children: net, list and the newly created new.
    assertEquals(3, ds_back.get_subkeys(ds_back.get_root_key()).length);
  }
}
