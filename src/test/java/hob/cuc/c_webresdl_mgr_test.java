/*
 * Builds a version-2 XML catalog that lists one JNI library and several resources, each pointing
 * at a zip with its size and SHA-256 hash, and loads it into c_webresdl_mgr. Tests check which
 * keys the manager accepts for the catalog's os/arch attributes, alias lookup, the older version-1
 * layout and rejection of a foreign root element. Other tests install entries downloaded from an
 * in-process HTTP server or from a file URL. Each zip is extracted into a directory named after
 * its hash, and a hash mismatch is refused. The zip fields shared by the helpers are rebuilt by
 * every m_catalog call, so the tests call it before serving files.
 */
package hob.cuc;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import hob.cuc.sec.c_crypto;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web-resource and JNI-library catalog: parsing, download, checks and extraction. */
public class c_webresdl_mgr_test
{
  /**
   * Gives each test a fresh directory, which is deleted after the test.
   */
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  /**
   * The arguments alternate an entry name with its text content; an odd count makes strr_entries[i
   * + 1] throw.
   */
  private static byte[] m_zip(String... strr_entries) throws IOException
  {
    ByteArrayOutputStream ds_out = new ByteArrayOutputStream();
    try (ZipOutputStream ds_zip = new ZipOutputStream(ds_out))
    {
      for (int i = 0; i < strr_entries.length; i += 2)
      {
        ds_zip.putNextEntry(new ZipEntry(strr_entries[i]));
        ds_zip.write(strr_entries[i + 1].getBytes());
        ds_zip.closeEntry();
      }
    }
    return ds_out.toByteArray();
  }

  /**
   * The expected install directory is built from this same hex string, so its form has to match
   * the one the manager uses for directory names.
   */
  private static String m_sha256(byte[] byr) throws Exception
  {
    return c_datahelper.to_hex_string(MessageDigest.getInstance("SHA-256").digest(byr));
  }

  /**
   * resource.size always comes from byr_zip, even when str_hash was computed from other bytes;
   * this lets the badhash entry announce a valid size with a wrong hash.
   */
  private static String m_entry(String str_tag, String str_attrs, String str_key, byte[] byr_zip, String str_hash, String str_zip, String str_extra) throws Exception
  {
    return "<" + str_tag + " " + str_attrs + "><key>" + str_key + "</key>"
      + "<resource.hash algo=\"sha2\">" + str_hash + "</resource.hash>"
      + "<resource.zip>" + str_zip + "</resource.zip><resource.size>" + byr_zip.length + "</resource.size>"
      + str_extra + "</" + str_tag + ">";
  }

  /**
   * Each m_catalog call sets both fields, and the HTTP handler reads them at request time, so it
   * serves the zips whose hashes went into the most recent catalog.
   */
  private byte[] byr_lib_zip, byr_data_zip;

  private String m_catalog() throws Exception
  {
    byr_lib_zip = m_zip("lib/libfake.so", "not a library");
    byr_data_zip = m_zip("data/readme.txt", "hello", "data/sub/more.txt", "more");
    // badhash carries the hash of one zero byte, so its download can never match; winonly is
    // restricted to win/x86; data-alias maps to the data key for any os and arch.
    return "<?xml version=\"1.0\"?><webres version=\"2\"><libraries>"
      + m_entry("library", "os=\"linux\" arch=\"any\"", "fakelib", byr_lib_zip, m_sha256(byr_lib_zip), "lib.zip", "<jnilib>lib/libfake.so</jnilib>")
      + "</libraries><resources>"
      + m_entry("resource", "os=\"linux\" arch=\"any\"", "data", byr_data_zip, m_sha256(byr_data_zip), "data.zip", "")
      + m_entry("resource", "os=\"any\" arch=\"any\"", "badhash", byr_data_zip, m_sha256(new byte[1]), "data.zip", "")
      + m_entry("resource", "os=\"win\" arch=\"x86\"", "winonly", byr_data_zip, m_sha256(byr_data_zip), "data.zip", "")
      + "</resources><aliases><alias os=\"any\" arch=\"any\"><key>data</key><value>data-alias</value></alias></aliases></webres>";
  }

  /**
   * The "web" segment sits between the base URL and resources/, as the server context
   * /base/web/resources/ shows. Hash type 4 is the one c_crypto_test shows giving SHA-256 digests,
   * and the last argument is null.
   */
  private c_webresdl_mgr m_manager(URL url_base, File ds_install) throws Exception
  {
    c_webresdl_mgr ds_mgr = new c_webresdl_mgr(url_base, "web", ds_install, c_crypto.create_hash_algorithm(4), null);
    ds_mgr.m_parse_resource_info_xml(new ByteArrayInputStream(m_catalog().getBytes()));
    return ds_mgr;
  }

  @Test
  public void m_parse_catalogs()
  {
    try
    {
      // A null base URL is enough here because this test only parses and queries, and never
      // downloads.
      c_webresdl_mgr ds_mgr = m_manager(null, ds_tmp.getRoot());
      assertEquals(0, ds_mgr.m_is_already_loaded("fakelib"));
      assertEquals(0, ds_mgr.m_is_already_loaded("data"));
      assertEquals(0, ds_mgr.m_is_already_loaded("data-alias"));
      // The assertions treat linux and any entries as known (0) and the win-only entry as not
      // (-1).
      assertEquals(-1, ds_mgr.m_is_already_loaded("winonly"));
      // version 1: nested os/arch/key elements
      c_webresdl_mgr ds_v1 = new c_webresdl_mgr(null, "web", ds_tmp.getRoot(), c_crypto.create_hash_algorithm(4), null);
      // The version-1 layout has no version attribute; os and key are element names tagged with
      // type="os" and type="key", and the hash sits in resource.hash.sha2.
      ds_v1.m_parse_resource_info_xml(new ByteArrayInputStream((
        "<webres><libraries><linux type=\"os\"><old type=\"key\"><file>libold.so</file>"
        + "<resource.hash.sha2>00</resource.hash.sha2></old></linux>"
        + "<win type=\"os\"><winold type=\"key\"><file>old.dll</file></winold></win></libraries></webres>").getBytes()));
      assertEquals(0, ds_v1.m_is_already_loaded("old"));
      assertEquals(-1, ds_v1.m_is_already_loaded("winold"));
      // A root element other than webres is rejected, with a message containing "wrong root
      // section".
      try { ds_v1.m_parse_resource_info_xml(new ByteArrayInputStream("<other version=\"2\"/>".getBytes())); fail(); }
      catch (Exception e) { assertTrue(e.getMessage().contains("wrong root section")); }
    }
    catch (Exception e)
    {
      // Turns any checked exception into a test failure, since this method declares none.
      throw new AssertionError(e);
    }
  }

  @Test
  public void m_install_over_http() throws Exception
  {
    m_catalog();
    // Port 0 lets the system pick a free loopback port, which is read back at the line that builds
    // the URL.
    HttpServer ds_srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    ds_srv.createContext("/base/web/resources/", ex -> {
      // Any path not ending in lib.zip gets the data zip, so the badhash and winonly downloads
      // also receive it.
      byte[] byr = ex.getRequestURI().getPath().endsWith("lib.zip") ? byr_lib_zip : byr_data_zip;
      ex.sendResponseHeaders(200, byr.length);
      ex.getResponseBody().write(byr);
      ex.close();
    });
    ds_srv.start();
    try
    {
      File ds_install = ds_tmp.newFolder("install");
      c_webresdl_mgr ds_mgr = m_manager(new URL("http://127.0.0.1:" + ds_srv.getAddress().getPort() + "/base/"), ds_install);
      // The returned directory is resources/<sha256 of the zip> under the install folder, with
      // entry paths such as data/sub kept.
      String str_dir = ds_mgr.m_install_resource("data", null);
      assertEquals(new File(new File(ds_install, "resources"), m_sha256(byr_data_zip)).getAbsolutePath(), str_dir);
      assertEquals("hello", new String(Files.readAllBytes(new File(str_dir, "data/readme.txt").toPath())));
      assertEquals("more", new String(Files.readAllBytes(new File(str_dir, "data/sub/more.txt").toPath())));
      assertEquals(str_dir, ds_mgr.m_get_installed_resource_dir("data"));
      // a zip whose hash does not match is refused and leaves nothing
      try { ds_mgr.m_install_resource("badhash", null); fail(); } catch (IOException e) { }
      assertNull(ds_mgr.m_get_installed_resource_dir("badhash"));
      assertFalse(new File(new File(ds_install, "resources"), m_sha256(new byte[1])).exists());
      // the JNI library: installed, but loading it fails because it is no library
      String str_lib = ds_mgr.m_install_jnilib("fakelib", null, false);
      assertEquals(new File(new File(new File(ds_install, "resources"), m_sha256(byr_lib_zip)), "lib" + File.separator + "libfake.so").getAbsolutePath(), str_lib);
      assertTrue(new File(str_lib).isFile());
      // The file holds plain text, so loading it fails with UnsatisfiedLinkError, and the
      // library's status still reads 0 afterwards.
      try { ds_mgr.install_and_load_library("fakelib", null, false); fail(); } catch (UnsatisfiedLinkError e) { }
      assertEquals(0, ds_mgr.m_is_already_loaded("fakelib"));
      // An entry for another platform gives null rather than an exception.
      assertNull(ds_mgr.m_install_resource("winonly", null));
    }
    finally
    {
      ds_srv.stop(0);
    }
  }

  @Test
  public void m_install_from_file_url() throws Exception
  {
    m_catalog();
    File ds_web = ds_tmp.newFolder("site", "web", "resources");
    Files.write(new File(ds_web, "data.zip").toPath(), byr_data_zip);
    File ds_install = ds_tmp.newFolder("install2");
    // With a file URL as base, data-alias resolves to data, and the zip is read from
    // site/web/resources/data.zip.
    c_webresdl_mgr ds_mgr = m_manager(ds_tmp.getRoot().toURI().resolve("site/").toURL(), ds_install);
    String str_dir = ds_mgr.m_install_resource("data-alias", null);
    assertEquals("hello", new String(Files.readAllBytes(new File(str_dir, "data/readme.txt").toPath())));
  }
}
