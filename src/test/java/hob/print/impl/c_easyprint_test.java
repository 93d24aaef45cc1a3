package hob.print.impl;

import static org.junit.Assert.*;

import hob.print.i_printer;
import hob.print.impl.awt.c_easyprint_j2;
import hob.print.impl.awt.c_easyprint_j2ao;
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
   * plain rows), a black and a 50 % shaded rectangle; form feed. Page 2: one text line, and
   * rectangles with cross-hatch 2 (vertical lines) and 5 (grid). Page 3: a white fill inside a
   * black rectangle.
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
    ds_out.writeBytes(esc("~*rB~*p300x1400Y~*c600a150b0P~*p1200x1400Y~*c50g2P\f~*p300x300YPAGE TWO\r\n~*p300x600Y~*c320a160b2g3P~*p800x600Y~*c5g3P\f~*p300x300Y~*c300a200b0P~*p400x350Y~*c100a100b1P~E").getBytes(StandardCharsets.ISO_8859_1));
    return ds_out.toByteArray();
  }

  /**
   * Page 1's inked boxes at 30 dpi (x1, y1, x2, y2; y counts from the top margin of 150): the two
   * text rows, the image, the black and the shaded rectangle. Page 2: its text row and hatches.
   * Page 3: the black rectangle.
   */
  static final int[][] IMRR_PAGE1 = { { 30, 40, 45, 46 }, { 30, 72, 81, 86 }, { 30, 115, 82, 124 }, { 30, 155, 91, 170 }, { 120, 155, 181, 170 } };
  static final int[][] IMRR_PAGE2 = { { 30, 33, 124, 46 }, { 30, 75, 62, 91 }, { 80, 75, 112, 91 } };
  static final int[][] IMRR_PAGE3 = { { 30, 45, 60, 65 } };

  /** Waits for the PDF that cups-pdf writes for the titled job. */
  static File m_pdf(String str_title) throws Exception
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
    return ds_pdf;
  }

  /** Renders the PDF's pages with pdftoppm and the given options (resolution, crop). */
  static List<BufferedImage> m_render(File ds_pdf, File ds_dir, String... strr_options) throws Exception
  {
    File ds_out = File.createTempFile("page", "", ds_dir);
    List<String> ds_cmd = new ArrayList<>(List.of("pdftoppm", "-png"));
    ds_cmd.addAll(List.of(strr_options));
    ds_cmd.addAll(List.of(ds_pdf.getPath(), ds_out.getPath()));
    assertEquals(0, new ProcessBuilder(ds_cmd).inheritIO().start().waitFor());
    List<BufferedImage> ds_pages = new ArrayList<>();
    File[] dsr_png = ds_dir.listFiles((d, n) -> n.startsWith(ds_out.getName() + "-") && n.endsWith(".png"));
    Arrays.sort(dsr_png);
    for (File ds_f : dsr_png) ds_pages.add(ImageIO.read(ds_f));
    return ds_pages;
  }

  /** The 300 dpi area of page 2 holds a line of ink across it (a hatch line): a column, or a row. */
  static boolean m_full_line(File ds_pdf, File ds_dir, int x, int y, int w, int h, boolean bo_row) throws Exception
  {
    BufferedImage ds_img = m_render(ds_pdf, ds_dir, "-f", "2", "-l", "2", "-r", "300", "-x", "" + x, "-y", "" + y, "-W", "" + w, "-H", "" + h).get(0);
    for (int im_line = 0; im_line < (bo_row ? h : w); im_line++)
    {
      int im_i = 0;
      while (im_i < (bo_row ? w : h) && (bo_row ? m_ink(ds_img, im_i, im_line) : m_ink(ds_img, im_line, im_i))) im_i++;
      if (im_i == (bo_row ? w : h)) return true;
    }
    return false;
  }

  static boolean m_ink(BufferedImage ds_img, int x, int y)
  {
    int rgb = ds_img.getRGB(x, y);
    return ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 750;
  }

  /** A quarter (or 1/box[4]) of every box is ink; no ink outside the boxes, widened by 2. */
  static void m_check(BufferedImage ds_img, int[][] imrr_boxes)
  {
    for (int[] imr : imrr_boxes)
    {
      int im_ink = 0;
      for (int y = imr[1]; y < imr[3]; y++) for (int x = imr[0]; x < imr[2]; x++) if (m_ink(ds_img, x, y)) im_ink++;
      assertTrue("no ink in " + Arrays.toString(imr), im_ink > (imr[2] - imr[0]) * (imr[3] - imr[1]) / (imr.length > 4 ? imr[4] : 4));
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

  /** Prints the job as the titled document and checks its pages; the white fill leaves paper. */
  static void m_print_and_check(i_printer ds_p, c_rawprint_test.c_listener ds_l, String str_title, File ds_dir) throws Exception
  {
    ds_p.m_set_option(49, str_title);
    assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(ds_p, ds_l, m_job(), 10));
    File ds_pdf = m_pdf(str_title);
    List<BufferedImage> ds_pages = m_render(ds_pdf, ds_dir, "-r", "30");
    assertEquals(3, ds_pages.size());
    m_check(ds_pages.get(0), IMRR_PAGE1);
    m_check(ds_pages.get(1), IMRR_PAGE2);
    m_check(ds_pages.get(2), IMRR_PAGE3);
    for (int y = 51; y < 59; y++) for (int x = 41; x < 49; x++) assertFalse("ink in the white fill at " + x + "," + y, m_ink(ds_pages.get(2), x, y));
    assertTrue(m_full_line(ds_pdf, ds_dir, 300, 752, 320, 156, false));
    assertTrue(m_full_line(ds_pdf, ds_dir, 800, 752, 320, 156, false));
    assertTrue(m_full_line(ds_pdf, ds_dir, 805, 752, 310, 156, true));
    ds_pdf.delete();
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

  /** Direct RGB by pixel with 5, 6 and 5 bits gives c_easyprint_j2 a 16-bit page buffer; a black raster block prints. */
  @Test
  public void m_j2_16_bit_page() throws Exception
  {
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    i_printer ds_p = new c_easyprint(ds_l, new c_easyprint_j2(), new c_gui(), "param");
    String str_title = "ep_j2_16_" + System.nanoTime();
    ds_p.m_set_option(49, str_title);
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    w(ds_job, "~E~*v6W");
    ds_job.writeBytes(new byte[] { 0, 3, 8, 5, 6, 5 });
    w(ds_job, "~*t75R~*r64S~*p300x300Y~*r1A");
    for (int i = 0; i < 20; i++) { w(ds_job, "~*b192W"); ds_job.writeBytes(new byte[192]); }
    w(ds_job, "~*rB~E");
    assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(ds_p, ds_l, ds_job.toByteArray(), 10));
    File ds_pdf = m_pdf(str_title);
    List<BufferedImage> ds_pages = m_render(ds_pdf, ds_tmp.getRoot(), "-r", "30");
    ds_pdf.delete();
    m_check(ds_pages.get(0), new int[][] { { 30, 45, 56, 53 } });
  }

  /** c_easyprint_j2ao draws raster, shading and hatches into its own page buffer. */
  @Test
  public void m_j2ao_renderer() throws Exception
  {
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    m_print_and_check(new c_easyprint(ds_l, new c_easyprint_j2ao(), new c_gui(), "param"), ds_l, "ep_j2ao_" + System.nanoTime(), ds_tmp.getRoot());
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

  /** The printer set with option 3 doesn't exist: the caller's print box is asked and cancels. */
  @Test
  public void m_print_box_cancel() throws Exception
  {
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    c_gui ds_gui = new c_gui();
    ds_gui.im_choice = -1;
    i_printer ds_p = new dsd_printer_factory().m_create_easy_printer(ds_l, ds_gui, "param", null);
    ds_p.m_set_option(3, "nosuch");
    assertEquals(List.of("0:0:o", "1:0:w1", "1:-1073741536:w2", "2:0:c"), c_rawprint_test.m_print(ds_p, ds_l, m_job(), 10));
    int im_box = ds_gui.ds_calls.indexOf("ShowPrintBox:param");
    assertEquals("[PDF]", ds_gui.ds_calls.get(im_box + 1));
  }

  /** Records the interpreter's calls. */
  static class c_recorder extends ca_easyprint_impl
  {
    final List<String> ds_calls = new ArrayList<>();
    public int m_startprint(int m, String s, String p, c_easyprint_mpe e, int x, int y, boolean c, String t) { ds_calls.add("start " + s + " " + x + "x" + y + " " + t); return 0; }
    public int m_start_page() { ds_calls.add("page"); return 0; }
    public int m_end_page() { ds_calls.add("end"); return 0; }
    public int m_close() { ds_calls.add("close"); return 0; }
    public boolean m_update_mpe(c_easyprint_mpe e, int x, int y, boolean c) { ds_calls.add("update " + x + "x" + y); return true; }
    public void m_setcurrentcolor() { }
    public void initColorMode(boolean b) { }
    public void m_drawsoftfontchar(byte[] g, int x, int y, int w, int h, int a, int b) { ds_calls.add("soft@" + x + "," + y + " " + w + "x" + h); }
    public int m_drawresidentchar(String s, int x, int y) { ds_calls.add(s + "@" + x + "," + y); return 20; }
    public void m_printpicline(byte[] r, int x, int y, int n, int row, boolean v)
    {
      StringBuilder ds_hex = new StringBuilder();
      for (byte b : r) ds_hex.append(String.format("%02x", b));
      ds_calls.add("row " + ds_hex + " " + x + "," + y + " " + n + " #" + row + " /" + img_max_xdpi);
    }
    public void m_printpicline(int[] r, int x, int y, int n, int row, boolean v)
    {
      StringBuilder ds_hex = new StringBuilder();
      for (int i : r) ds_hex.append(String.format(" %06x", i));
      ds_calls.add("irow" + ds_hex + " " + n + " /" + img_bits_1 + "," + img_bits_2);
    }
    public void m_fillrect(int t, int id, int y, int x, int h, int w, int rx, int ry) { ds_calls.add("fill " + t + " " + id + " " + x + "," + y + " " + w + "x" + h); }
    public void m_fillrect(byte[] p, int pw, int ph, int y, int x, int h, int w, int rx, int ry, boolean o) { }
    public int m_updateresidentfont(int t, int h, byte w, byte s, boolean p, int d) { ds_calls.add("font " + t + " " + h + " " + w + " " + s + " " + p); return 25; }
    public void m_beep() { }
    public boolean is_hpgl_supported() { return true; }
    public void m_set_color(int rgb) { ds_calls.add(String.format("color %06x", rgb)); }
    public void m_set_stroke(c_easyprint_mpe e)
    {
      ds_calls.add("stroke " + Math.round(dsg_parent.m_hpgl2_get_pen_width()) + " " + (e.bo_gl2_solid_line ? "solid" : "" + Math.round(dsg_parent.m_hpgl2_get_line_pattern_length())));
    }
    public void m_path_create(int w) { ds_calls.add("path " + w); }
    public void m_path_move_to(int x, int y) { ds_calls.add("m " + x + "," + y); }
    public void m_path_line_to(int x, int y) { ds_calls.add("l " + x + "," + y); }
    public void m_path_close() { ds_calls.add("close path"); }
    public void m_path_draw(c_easyprint_mpe e) { ds_calls.add("draw"); }
    public void m_path_fill(c_easyprint_mpe e, int x, int y) { ds_calls.add("fill " + e.im_gl2_fill_type + " " + x + "," + y); }
  }

  /** The renderer calls for a job written in two parts, split after im_split bytes. */
  static List<String> m_record(String str_job, int im_split) throws Exception
  {
    c_recorder ds_r = new c_recorder();
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(new c_easyprint(ds_l, ds_r, null, null), ds_l, esc(str_job).getBytes(StandardCharsets.ISO_8859_1), im_split));
    return ds_r.ds_calls;
  }

  /**
   * Control codes and cursor commands at 300 dpi: HMI 30 (10 pitch), VMI 50, the first baseline at
   * the top margin 150 plus 3/4 of a line; SO and SI switch to the secondary font and back.
   */
  @Test
  public void m_text_and_cursor() throws Exception
  {
    assertEquals(List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page",
        "A@0,187", "B@30,187", "C@30,187", "D@240,187", "E@0,237", "F@90,287", "G@130,282", "H@300,282",
        "font 3 12 0 0 true", "J@330,282", "font 3 12 3 0 false", "K@350,282", "L@380,282", "font 3 12 0 0 true", "M@410,282", "end", "close"),
        m_record("AB\bC\tD\r\nE~&a2R~&a3CF~*p+10x-5YG~&a720HH~(s1PJ~)s3B\u000eKL\u000fM", 0));
  }

  /**
   * Raster rows in compression 0, 1 and 2 and a skipped row; each split of the job into two writes
   * gives the same calls. The end moves the cursor below the rows (2 device pixels each at 150 dpi).
   */
  @Test
  public void m_raster_rows() throws Exception
  {
    String str_job = "~*t150R~*r1A~*r16S~*b0M~*b2W\u00f0\u000f~*b1M~*b2W\u0001\u00aa~*b2M~*b3W\u0001\u0012\u0034~*b2W\u00ff\u0055~*b1Y~*b1W\u0000~*rBX";
    List<String> ds_expected = List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page",
        "row f00f 0,187 16 #0 /150", "row aaaa 0,187 16 #1 /150", "row 1234 0,187 16 #2 /150", "row 5555 0,187 16 #3 /150",
        "row 0000 0,187 16 #5 /150", "X@0,199", "end", "close");
    for (int im_split = 0; im_split <= str_job.length(); im_split++) assertEquals("split " + im_split, ds_expected, m_record(str_job, im_split));
  }

  /**
   * Pages: a form feed ejects even an empty page, a new orientation or size ejects a marked page
   * and goes to the renderer between pages, and ESC E ejects only a marked page. Rectangles are
   * filled at the cursor; a bad cross-hatch id draws nothing, shading is capped at 100. An
   * unknown command's data is skipped.
   */
  @Test
  public void m_pages_and_fills() throws Exception
  {
    assertEquals(List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page", "end",
        "page", "fill 0 0 0,187 100x50", "fill 3 6 0,187 100x50", "end", "update 3508x2480", "page", "fill 2 100 0,187 13x50",
        "end", "font 3 12 0 0 false", "font 3 12 0 0 false", "update 2550x3300", "page", "Z@0,187", "end", "close"),
        m_record("\f~*c100a50b0P~*c6g3P~*c7g3P~&l1O~*c30h120V~*c150g2P~E~E~&l2A~&f5WabcdeZ", 0));
  }

  static void w(ByteArrayOutputStream ds_out, String str) { ds_out.writeBytes(esc(str).getBytes(StandardCharsets.ISO_8859_1)); }

  /** A soft-font character: class 1 (uncompressed), w by h all set, top offset h, advance in dots. */
  static byte[] m_glyph(int w, int h, int im_advance)
  {
    byte[] byr = new byte[16 + (w + 7) / 8 * h];
    byte[] byr_desc = { 4, 0, 14, 1, 0, 0, 0, 0, 0, (byte) h, 0, (byte) w, 0, (byte) h, (byte) (im_advance * 4 >> 8), (byte) (im_advance * 4) };
    System.arraycopy(byr_desc, 0, byr, 0, 16);
    Arrays.fill(byr, 16, byr.length, (byte) 0xff);
    return byr;
  }

  /** A proportional soft font, ID 5, 10 pitch and 12 point at 300 dpi, with 'A' (40 wide) and 'B' (16 wide). */
  static void m_soft_font(ByteArrayOutputStream ds_out, int im_header_length)
  {
    byte[] byr_header = new byte[64];
    byr_header[1] = 64;
    byr_header[13] = 1;
    byr_header[17] = 120;
    byr_header[19] = (byte) 200;
    w(ds_out, "~*c5D~)s" + im_header_length + "W");
    ds_out.write(byr_header, 0, im_header_length);
    byte[] byr_a = m_glyph(40, 60, 50), byr_b = m_glyph(16, 60, 30);
    w(ds_out, "~*c65E~(s" + byr_a.length + "W");
    ds_out.writeBytes(byr_a);
    w(ds_out, "~*c66E~(s" + byr_b.length + "W");
    ds_out.writeBytes(byr_b);
  }

  /** Prints a one-page job through the factory's easy printer; returns the page at 30 dpi. */
  BufferedImage m_print_page(ByteArrayOutputStream ds_job, String str_title) throws Exception
  {
    c_rawprint_test.c_listener ds_l = new c_rawprint_test.c_listener();
    i_printer ds_p = new dsd_printer_factory().m_create_easy_printer(ds_l, new c_gui(), null, null);
    ds_p.m_set_option(49, str_title + System.nanoTime());
    assertEquals(c_rawprint_test.DS_ALL_OK, c_rawprint_test.m_print(ds_p, ds_l, ds_job.toByteArray(), 10));
    File ds_pdf = m_pdf(str_title);
    List<BufferedImage> ds_pages = m_render(ds_pdf, ds_tmp.getRoot(), "-r", "30");
    ds_pdf.delete();
    assertEquals(1, ds_pages.size());
    return ds_pages.get(0);
  }

  /** "ABBA" in a downloaded font (glyphs 60 high above the baseline), then text in a resident font. */
  @Test
  public void m_soft_font_job() throws Exception
  {
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    w(ds_job, "~E");
    m_soft_font(ds_job, 64);
    w(ds_job, "~(5X~*p300x300YABBA~(s0p10h12v0s0b3T~*p300x600YTEXT~E");
    m_check(m_print_page(ds_job, "ep_font_"), new int[][] { { 30, 39, 45, 45 }, { 30, 71, 42, 76 } });
  }

  /** A soft-font character and a picture line that run past the page's right edge are cut there. */
  @Test
  public void m_page_edge() throws Exception
  {
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    w(ds_job, "~E~&l26A");
    m_soft_font(ds_job, 64);
    w(ds_job, "~(5X~*p2440x300YA~*t75R~*r128S~*p2300x600Y~*r1A");
    byte[] byr_row = new byte[16];
    Arrays.fill(byr_row, (byte) 0xff);
    for (int i = 0; i < 10; i++) { w(ds_job, "~*b16W"); ds_job.writeBytes(byr_row); }
    w(ds_job, "~*rB~E");
    m_check(m_print_page(ds_job, "ep_edge_"), new int[][] { { 244, 39, 248, 45 }, { 230, 74, 248, 79 } });
  }

  /** 'r' > 'g' and 'b' (and so on) by more than 80 at a 30 dpi pixel. */
  static String m_colour(BufferedImage ds_img, int x, int y)
  {
    int rgb = ds_img.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
    return r > g + 80 && r > b + 80 ? "red" : g > r + 80 && g > b + 80 ? "green" : b > r + 80 && b > g + 80 ? "blue" : r + g + b > 750 ? "white" : "other";
  }

  /** RGB direct by pixel, 8 bits each: a red and a blue raster block, and text in palette colour 1 set to green. */
  @Test
  public void m_colour_job() throws Exception
  {
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    w(ds_job, "~E~*v6W");
    ds_job.writeBytes(new byte[] { 0, 3, 8, 8, 8, 8 });
    w(ds_job, "~*t75R~*r64S~*p300x300Y~*r1A");
    byte[] byr_red = new byte[192], byr_blue = new byte[192];
    for (int i = 0; i < 64; i++) { byr_red[i * 3] = (byte) 0xff; byr_blue[i * 3 + 2] = (byte) 0xff; }
    for (int i = 0; i < 20; i++) { w(ds_job, "~*b192W"); ds_job.writeBytes(i < 10 ? byr_red : byr_blue); }
    w(ds_job, "~*rB~*v0a160b0c1I~*v1S~*p300x700YGREEN~E");
    BufferedImage ds_page = m_print_page(ds_job, "ep_colour_");
    m_check(ds_page, new int[][] { { 30, 45, 56, 53 }, { 30, 80, 45, 85 } });
    assertEquals("red", m_colour(ds_page, 40, 46));
    assertEquals("blue", m_colour(ds_page, 40, 51));
    int im_green = 0;
    for (int x = 30; x < 45; x++)
    {
      for (int y = 80; y < 85; y++)
      {
        int rgb = ds_page.getRGB(x, y);
        if ((rgb >> 8 & 0xff) > Math.max(rgb >> 16 & 0xff, rgb & 0xff) + 30) im_green++;
      }
    }
    assertTrue(im_green > 5);
  }

  /**
   * HP-GL/2 with the RGB palette's pens 1 (red) and 2 (green): a line, a circle and a filled
   * polygon rectangle; back in PCL, black text. The plotter origin is the lower left of the
   * picture frame, 1016 units an inch.
   */
  @Test
  public void m_hpgl2_job() throws Exception
  {
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    w(ds_job, "~E~*r3U~%0BIN;SP1;PW0.5;PU1016,7000;PD3048,7000;SP2;PU5000,6000;CI500;SP1;PM0;PU1016,4000;PD3048,4000,3048,5000,1016,5000,1016,4000;PM2;FP;LBskipped\u0003~%0A~*p1200x2300YAFTER~E");
    BufferedImage ds_page = m_print_page(ds_job, "ep_hpgl_");
    m_check(ds_page, new int[][] { { 30, 128, 91, 130 }, { 133, 143, 164, 174, 12 }, { 30, 188, 91, 218 }, { 120, 241, 136, 246 } });
    assertEquals("red", m_colour(ds_page, 60, 129));
    assertEquals("green", m_colour(ds_page, 148, 144));
    assertEquals("white", m_colour(ds_page, 148, 158));
    assertEquals("red", m_colour(ds_page, 60, 200));
    assertEquals("other", m_colour(ds_page, 123, 244));
  }

  /** A font header cut short is refused: its characters are dropped and text stays resident. */
  @Test
  public void m_soft_font_cut_short() throws Exception
  {
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    m_soft_font(ds_job, 20);
    w(ds_job, "~(5XAB");
    assertEquals(List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page", "A@0,187", "B@30,187", "end", "close"),
        m_record(ds_job.toString(StandardCharsets.ISO_8859_1), 0));
  }

  /**
   * Soft fonts: proportional advance from each character; deleting a character (ESC *c3F) leaves
   * no glyph and no advance, deleting the font (ESC *c2F) brings back the resident font.
   */
  @Test
  public void m_soft_font_calls() throws Exception
  {
    ByteArrayOutputStream ds_job = new ByteArrayOutputStream();
    m_soft_font(ds_job, 64);
    w(ds_job, "~(5XAB~*c66E~*c3FBA~*c2FC");
    assertEquals(List.of("font 3 12 0 0 false", "font 3 12 0 0 false", "start null 2480x3508 easy print", "page",
        "soft@0,127 40x60", "soft@50,127 16x60", "soft@80,127 40x60", "C@130,187", "end", "close"),
        m_record(ds_job.toString(StandardCharsets.ISO_8859_1), 0));
  }

  /** Colour raster rows: three planes of the simple RGB palette, and direct RGB by plane. */
  @Test
  public void m_colour_rows() throws Exception
  {
    assertEquals(List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page",
        "irow ff0000 00ff00 0000ff 3 /3,8", "irow 000004 000002 000001 000007 4 /1,1", "end", "close"),
        m_record("~*r3U~*r3S~*b1V\u0080~*b1V\u0040~*b1W\u0020~*v6W\u0000\u0002\u0001\u0001\u0001\u0001~*r4S~*b1V\u0090~*b1V\u0050~*b1W\u0030", 0));
  }

  /**
   * HP-GL/2 syntax and coordinates: user units scaled 0..100 onto P1-P2 (the picture frame,
   * 2480 by 3208 pixels below the top margin); comments, encoded polylines, labels and unknown
   * mnemonics are skipped; pen width and line pattern in device pixels. Any split of the job into
   * two writes gives the same calls.
   */
  @Test
  public void m_hpgl2_calls() throws Exception
  {
    String str_job = "~%0BIN;SC0,100,0,100;PW0.5;LT2,10,1;PU10,10 PD 20,10;CO\"x;\";XX1,2;PE<=abc;LBa;b\u0003PD30,10;PR;PU0,-10;RR10,10;~%0AZ";
    List<String> ds_expected = List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page",
        "color 000000", "stroke 6 118", "path 1", "m 248,3037", "l 496,3037", "draw",
        "color 000000", "stroke 6 118", "path 1", "m 496,3037", "l 744,3037", "draw",
        "color 000000", "stroke 6 118", "path 1", "m 744,3358", "l 992,3358", "l 992,3037", "l 744,3037", "close path", "fill 1 0,3358",
        "Z@0,187", "end", "close");
    for (int im_split = 0; im_split <= str_job.length(); im_split += 3) assertEquals("split " + im_split, ds_expected, m_record(str_job, im_split));
    // a stroke after an edged polygon draws only its own line
    assertEquals(List.of("font 3 12 0 0 false", "start null 2480x3508 easy print", "page",
        "color 000000", "stroke 4 solid", "path 1", "m 0,3358", "l 248,3358", "l 248,3037", "close path", "draw",
        "color 000000", "stroke 4 solid", "path 1", "m 248,3037", "l 496,2716", "draw", "end", "close"),
        m_record("~%0BIN;SC0,100,0,100;PU0,0;PM0;PD10,0,10,10;PM2;EP;PD20,20;~%0A", 0));
  }
}
