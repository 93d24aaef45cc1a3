package hob.print.impl;

import static org.junit.Assert.*;

import hob.print.i_printer;
import hob.print.impl.awt.c_easyprint_j2;
import hob.print.impl.awt.c_easyprint_j2v2;
import hob.tools.i_callback;
import java.awt.Frame;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The easy printer: PCL jobs made here are printed through the default CUPS PDF printer; the PDF
 * pages, rendered to PNG at 30 dpi (a tenth of the job's 300 dpi), show ink where the job put it.
 */
public class c_easyprint_test
{
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  private static Frame ds_frame;

  @BeforeClass
  public static void m_show() throws Exception
  {
    ds_frame = new Frame("easy print");
    ds_frame.add(new Label("printing"));
    ds_frame.setSize(200, 100);
    ds_frame.setVisible(true);
  }

  @AfterClass
  public static void m_hide()
  {
    ds_frame.dispose();
  }

  /** The caller's callback: no resource provider, the frame as AWT component; logs the calls. */
  static class c_gui implements i_callback
  {
    final List<String> ds_calls = new ArrayList<>();
    int im_choice = 0;
    public Object callback(Object a, Object b, Object c)
    {
      ds_calls.add(a + ":" + c);
      if ("GetAWTComponent".equals(a)) return ds_frame;
      if ("ShowPrintBox".equals(a))
      {
        ds_calls.add(Arrays.toString((String[]) ((Object[]) b)[0]));
        return im_choice;
      }
      return null;
    }
  }

  static String esc(String str) { return str.replace("~", "\u001b"); }

  /**
   * Page 1: text in Courier and in a large bold proportional font, a raster image (PackBits and
   * plain rows), a black and a 50 % shaded rectangle; form feed. Page 2: one text line.
   */
  static byte[] m_job()
  {
    ByteArrayOutputStream ds_out = new ByteArrayOutputStream();
    ds_out.writeBytes(esc("~E~&l26A~&l0O~(s0p10h12v0s0b3T~*p300x300YHELLO~(s1p36v3b4148T~*p300x700YWorld").getBytes(StandardCharsets.ISO_8859_1));
    // raster at 75 dpi: 128 pixels (512 device pixels) wide, 20 rows (80 device pixels) high
    ds_out.writeBytes(esc("~*t75R~*r128S~*p300x1000Y~*r1A~*b2M").getBytes(StandardCharsets.ISO_8859_1));
    for (int i = 0; i < 10; i++) ds_out.writeBytes(new byte[] { 0x1b, '*', 'b', '2', 'W', (byte) -15, (byte) 0xff });
    ds_out.writeBytes(esc("~*b0M").getBytes(StandardCharsets.ISO_8859_1));
    byte[] byr_row = new byte[16];
    Arrays.fill(byr_row, (byte) 0xff);
    for (int i = 0; i < 10; i++) { ds_out.writeBytes(esc("~*b16W").getBytes(StandardCharsets.ISO_8859_1)); ds_out.writeBytes(byr_row); }
    ds_out.writeBytes(esc("~*rB~*p300x1400Y~*c600a150b0P~*p1200x1400Y~*c50g2P\f~*p300x300YPAGE TWO\r\n~E").getBytes(StandardCharsets.ISO_8859_1));
    return ds_out.toByteArray();
  }

  /**
   * Page 1's inked boxes at 30 dpi (x1, y1, x2, y2; y counts from the top margin of 150): the two
   * text rows, the image, the black and the shaded rectangle. Page 2: its text row.
   */
  static final int[][] IMRR_PAGE1 = { { 30, 40, 45, 46 }, { 30, 72, 81, 86 }, { 30, 115, 82, 124 }, { 30, 155, 91, 170 }, { 120, 155, 181, 170 } };
  static final int[][] IMRR_PAGE2 = { { 30, 33, 124, 46 } };

  /** Waits for the PDF that cups-pdf writes for the titled job and renders its pages. */
  static List<BufferedImage> m_pdf_pages(String str_title, File ds_dir) throws Exception
  {
    File ds_pdfdir = new File(System.getProperty("user.home"), "PDF");
    File ds_pdf = null;
    for (int i = 0; i < 120 && ds_pdf == null; i++)
    {
      File[] dsr = ds_pdfdir.listFiles((d, n) -> n.startsWith(str_title) && n.endsWith(".pdf"));
      if (dsr != null && dsr.length == 1 && dsr[0].length() > 0) { Thread.sleep(1000); ds_pdf = dsr[0]; }
      else Thread.sleep(500);
    }
    assertNotNull("no PDF for " + str_title, ds_pdf);
    File ds_png = new File(ds_dir, "page");
    assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "30", "-png", ds_pdf.getPath(), ds_png.getPath()).inheritIO().start().waitFor());
    List<BufferedImage> ds_pages = new ArrayList<>();
    File[] dsr_png = ds_dir.listFiles((d, n) -> n.startsWith("page") && n.endsWith(".png"));
    Arrays.sort(dsr_png);
    for (File ds_f : dsr_png) ds_pages.add(ImageIO.read(ds_f));
    ds_pdf.delete();
    return ds_pages;
  }

  static boolean m_ink(BufferedImage ds_img, int x, int y)
  {
    int rgb = ds_img.getRGB(x, y);
    return ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 750;
  }

  /** A quarter of every box is ink; no ink outside the boxes, widened by 2. */
  static void m_check(BufferedImage ds_img, int[][] imrr_boxes)
  {
    for (int[] imr : imrr_boxes)
    {
      int im_ink = 0;
      for (int y = imr[1]; y < imr[3]; y++) for (int x = imr[0]; x < imr[2]; x++) if (m_ink(ds_img, x, y)) im_ink++;
      assertTrue("no ink in " + Arrays.toString(imr), im_ink > (imr[2] - imr[0]) * (imr[3] - imr[1]) / 4);
    }
    for (int y = 0; y < ds_img.getHeight(); y++)
    {
      for (int x = 0; x < ds_img.getWidth(); x++)
      {
        boolean bo_in = false;
        for (int[] imr : imrr_boxes) bo_in |= x >= imr[0] - 2 && x < imr[2] + 2 && y >= imr[1] - 2 && y < imr[3] + 2;
        assertTrue("ink at " + x + "," + y, bo_in || !m_ink(ds_img, x, y));
      }
    }
  }

  /** Prints the job as the titled document and checks both pages. */
  static void m_print_and_check(i_printer ds_p, c_rawprint_test.c_listener ds_l, String str_title, File ds_dir) throws Exception
  {
    ds_p.m_set_option(49, str_title);
    assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(ds_p, ds_l, m_job(), 10));
    List<BufferedImage> ds_pages = m_pdf_pages(str_title, ds_dir);
    assertEquals(2, ds_pages.size());
    m_check(ds_pages.get(0), IMRR_PAGE1);
    m_check(ds_pages.get(1), IMRR_PAGE2);
  }

  @Test
  public void m_factory_easy_printer() throws Exception
  {
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    c_gui ds_gui = new c_gui();
    i_printer ds_p = new dsd_printer_factory().m_create_easy_printer(ds_l, ds_gui, "param", ds_tmp.getRoot());
    m_print_and_check(ds_p, ds_l, "ep_j2v2_" + System.nanoTime(), ds_tmp.getRoot());
    assertEquals("GetResourceProvider:null", ds_gui.ds_calls.get(0));
    assertTrue(ds_gui.ds_calls.contains("GetAWTComponent:param"));
  }

  @Test
  public void m_j2_renderer() throws Exception
  {
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    m_print_and_check(new c_easyprint(ds_l, new c_easyprint_j2(), new c_gui(), "param"), ds_l, "ep_j2_" + System.nanoTime(), ds_tmp.getRoot());
  }

  /** Without the native libraries, JIPrt can't be created and the factory gives c_easyprint_j2v2. */
  @Test
  public void m_native_fallback() throws Exception
  {
    hob.cuc.i_resource_provider ds_none = new hob.cuc.i_resource_provider()
    {
      public String provide_resource(String n, boolean o) { return null; }
      public boolean m_install_and_load_jnilib(String n) { System.loadLibrary(n); return true; }
      public String m_get_resource_path(String n) { return null; }
    };
    assertNull(JIPrt.create(ds_none));
    i_printer ds_p = new dsd_printer_factory().m_create_easy_printer(new c_rawprint_test.c_listener(), (a, b, c) -> ds_none, null, null);
    java.lang.reflect.Field ds_f = c_easyprint.class.getDeclaredField("dsc_impl");
    ds_f.setAccessible(true);
    assertEquals(c_easyprint_j2v2.class, ds_f.get(ds_p).getClass());
  }

  /** The factory's LPD and raw-port printers pass the job on unchanged. */
  @Test
  public void m_factory_raw_printers() throws Exception
  {
    byte[] byr_job = m_job();
    c_rawprint_test.c_lpd_server ds_lpd = new c_rawprint_test.c_lpd_server("q", 1);
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    i_printer ds_p = new dsd_printer_factory().m_create_lpd_printer(ds_l);
    ds_p.m_set_option(42, "127.0.0.1");
    ds_p.m_set_option(44, ds_lpd.ds_srv.getLocalPort());
    ds_p.m_set_option(43, "q");
    ds_p.m_set_option(45, 1);
    assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(ds_p, ds_l, byr_job, 10));
    ds_lpd.join(10000);
    assertArrayEquals(byr_job, ds_lpd.byr_data);
    try (ServerSocket ds_raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      final byte[][] byrr_got = new byte[1][];
      Thread ds_t = new Thread(() -> { try (Socket s = ds_raw.accept()) { byrr_got[0] = s.getInputStream().readAllBytes(); } catch (Exception e) { } });
      ds_t.start();
      ds_p = new dsd_printer_factory().m_create_ip_printer(ds_l);
      ds_p.m_set_option(42, "127.0.0.1");
      ds_p.m_set_option(44, ds_raw.getLocalPort());
      assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(ds_p, ds_l, byr_job, 10));
      ds_t.join(10000);
      assertArrayEquals(byr_job, byrr_got[0]);
    }
  }
}
