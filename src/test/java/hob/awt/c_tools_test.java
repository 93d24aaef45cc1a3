/*
 * Tests c_tools, as returned by c_tools.get_tools(), against a live AWT display, along with the
 * layouts, string scaling and image filter nested in c_awthelper and the colour-model helpers of
 * c_awttools. Each test builds its own inputs and checks the results against AWT's own answers or
 * against numbers worked by hand. Several tests open frames or ask the toolkit for the screen
 * size, so they need a real display. Two private helpers are shared: m_laid_out sizes a Panel and
 * lays it out, and m_grab pulls a producer's pixels into a BufferedImage for per-pixel checks.
 */
package hob.awt;

import static org.junit.Assert.*;

import hob.cuc.c_colormodel;
import java.awt.*;
import java.awt.image.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** c_tools on the display, the layouts, validators and image filter of c_awthelper, and c_awttools. */
public class c_tools_test
{
  /**
   * Checks the pure rectangle arithmetic first and the live screen queries after it.
   */
  @Test
  public void m_screen_geometry()
  {
    c_tools ds_tools = c_tools.get_tools();
    // create_default_awttools falls back to c_tools12, so this name check asserts that the
    // c_tools17 class was actually loaded.
    assertEquals("c_tools17", ds_tools.getClass().getSimpleName());
    // Two 5x5 squares that touch side by side merge into one 10x5 rectangle.
    assertEquals(new Rectangle(0, 0, 10, 5), c_tools.get_largest_combined(new Rectangle(0, 0, 5, 5), new Rectangle(5, 0, 5, 5)));
    // A 2x2 square far away from the 9x9 one is not joined, so the result is the 9x9 rectangle
    // alone.
    assertEquals(new Rectangle(0, 0, 9, 9), c_tools.get_largest_combined(new Rectangle(0, 0, 9, 9), new Rectangle(20, 20, 2, 2)));
    // A 40 px bottom inset on a 1920x1080 screen leaves 1080 - 40 = 1040 px of height for windows.
    assertEquals(new Rectangle(0, 0, 1920, 1040), c_tools.m_calc_maximum_window_bounds(new Rectangle(0, 0, 1920, 1080), new Insets(0, 0, 40, 0)));
    // With null insets the result is null, not the unreduced bounds.
    assertNull(c_tools.m_calc_maximum_window_bounds(new Rectangle(0, 0, 10, 10), null));
    c_tools.dsd_screen_layout_info ds_sli = ds_tools.m_get_screen_info();
    Rectangle ds_screen = ds_tools.get_default_screen();
    // The default screen must have the same size as the toolkit's screen size.
    assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), ds_screen.getSize());
    assertEquals(0, c_tools.get_matching_screen_number(new Rectangle(10, 10, 100, 100), ds_sli));
    // centred over the parent, and kept on the screen
    assertEquals(new Point(150, 150), ds_tools.get_child_position(new Rectangle(100, 100, 200, 200), new Dimension(100, 100)));
    // The parent spans x from W-50 to W+50, so its centre is at W, where W is the screen width.
    // Centring the 300 px child there gives x = W-150, which is clamped to W-300 so the child's
    // right edge meets the screen edge. Centring vertically gives y = 50-100 = -50, which is
    // clamped to 0.
    Point ds_p = ds_tools.get_child_position(new Rectangle(ds_screen.width - 50, 0, 100, 100), new Dimension(300, 200));
    assertEquals(ds_screen.width - 300, ds_p.x);
    assertEquals(0, ds_p.y);
  }

  /**
   * Posted runnables must run on the event dispatch thread and receive their int and Object
   * arguments. A timed post must fire, and a cancel must stop it. Synchronous execution must
   * return the lambda's result or wrap what it throws.
   */
  @Test
  public void m_event_thread_work() throws Exception
  {
    c_tools ds_tools = c_tools.get_tools();
    // The latch lets the test thread wait for the posted work, and the one-element array carries
    // the check made on the event thread out of the lambda.
    final CountDownLatch ds_ran = new CountDownLatch(1);
    final boolean[] bor_edt = new boolean[1];
    ds_tools.m_post_runnable_event((f, o) -> { bor_edt[0] = EventQueue.isDispatchThread() && f == 3 && "x".equals(o); ds_ran.countDown(); }, 3, "x");
    assertTrue(ds_ran.await(5, TimeUnit.SECONDS));
    assertTrue(bor_edt[0]);
    final CountDownLatch ds_timed = new CountDownLatch(1);
    ds_tools.m_post_timed_runnable_event(50, (f, o) -> ds_timed.countDown(), 0, null);
    assertTrue(ds_timed.await(5, TimeUnit.SECONDS));
    final boolean[] bor_cancelled_ran = new boolean[1];
    // The 300 ms delay is cancelled at once, and the 500 ms sleep below outlasts it, so a cancel
    // that did not take would have set the flag.
    Object ds_handle = ds_tools.m_post_timed_runnable_event(300, (f, o) -> bor_cancelled_ran[0] = true, 0, null);
    ds_tools.m_cancel_timed_runnable_event(ds_handle);
    // Cancelling the same handle a second time must not throw.
    ds_tools.m_cancel_timed_runnable_event(ds_handle);
    Thread.sleep(500);
    assertFalse(bor_cancelled_ran[0]);
    // The three arguments reach the lambda in order and its return value comes back; the trailing
    // "true" shows it ran on the dispatch thread.
    assertEquals("a-b-true", ds_tools.m_execute_on_event_thread((a, b, c) -> a + "-" + b + "-" + EventQueue.isDispatchThread(), "a", "b", null));
    // An exception thrown inside the work comes back wrapped in InvocationTargetException, with
    // the original exception as its cause.
    try { ds_tools.m_execute_on_event_thread((a, b, c) -> { throw new IllegalStateException("no"); }, null, null, null); fail(); }
    catch (java.lang.reflect.InvocationTargetException e) { assertEquals("no", e.getCause().getMessage()); }
  }

  @Test
  public void m_lock_keys_cursor_and_window_state() throws Exception
  {
    c_tools ds_tools = c_tools.get_tools();
    // read through AWT: the read flags are set for the keys asked for
    int im_states = ds_tools.get_locking_key_states(3);
    // Argument 3 asks for two keys, so both read-flag bits in 0x30000 must be set; only those bits
    // are compared.
    assertEquals(0x30000, im_states & 0x30000);
    // A 32x32 ARGB image that is fully transparent except for one opaque black pixel at index 0.
    int[] imr = new int[32 * 32];
    imr[0] = 0xff000000;
    Cursor ds_cursor = ds_tools.create_custom_cursor(32, 32, 1, 2, imr, ColorModel.getRGBdefault());
    assertNotNull(ds_cursor);
    assertEquals(Cursor.CUSTOM_CURSOR, ds_cursor.getType());
    Frame ds_frame = new Frame("state");
    try
    {
      ds_frame.setBounds(10, 10, 200, 100);
      ds_frame.setVisible(true);
      assertEquals(Frame.NORMAL, ds_tools.get_extended_state(ds_frame));
      // set_extended_state reports true, and the frame's own getExtendedState then reads
      // ICONIFIED.
      assertTrue(ds_tools.set_extended_state(ds_frame, Frame.ICONIFIED));
      assertEquals(Frame.ICONIFIED, ds_frame.getExtendedState());
    }
    finally
    {
      // Disposing in finally closes the frame even when an assertion above fails.
      ds_frame.dispose();
    }
  }

  /**
   * Each of the three native wrapper factories must return null, rather than throw, when given a
   * provider that finds no resources and loads libraries with System.loadLibrary.
   */
  @Test
  public void m_native_libraries_absent()
  {
    hob.cuc.i_resource_provider ds_none = new hob.cuc.i_resource_provider()
    {
      // No resource and no resource path is ever found.
      public String provide_resource(String n, boolean o) { return null; }
      public boolean m_install_and_load_jnilib(String n) { System.loadLibrary(n); return true; }
      public String m_get_resource_path(String n) { return null; }
    };
    assertNull(hob.cuc.awt.JSLinJni.create(ds_none));
    assertNull(hob.cuc.awt.c_winjni.create(ds_none));
    assertNull(hob.cuc.awt.c_macjni.create(ds_none));
  }

  /**
   * Adds each component with the constraint at the same index, or with null when the array is
   * null. It then sizes the panel and calls doLayout directly, so the bounds are set without a
   * peer or a visible window. dsr_constraints must be at least as long as dsr_comps.
   */
  private static Panel m_laid_out(LayoutManager ds_layout, int im_w, int im_h, Object[] dsr_constraints, Component... dsr_comps)
  {
    Panel ds_panel = new Panel(ds_layout);
    for (int i = 0; i < dsr_comps.length; i++)
      ds_panel.add(dsr_comps[i], dsr_constraints == null ? null : dsr_constraints[i]);
    ds_panel.setSize(im_w, im_h);
    ds_panel.doLayout();
    return ds_panel;
  }

  /**
   * Preferred and minimum sizes are set equal, so the result does not depend on which one a layout
   * uses.
   */
  private static Component m_comp(int im_w, int im_h)
  {
    Canvas ds_c = new Canvas();
    ds_c.setPreferredSize(new Dimension(im_w, im_h));
    ds_c.setMinimumSize(new Dimension(im_w, im_h));
    return ds_c;
  }

  @Test
  public void m_layouts()
  {
    Component ds_c = m_comp(40, 20);
    m_laid_out(new c_awthelper.c_center_layout(), 200, 100, null, ds_c);
    // Centred in 200x100, the 40x20 component lands at ((200-40)/2, (100-20)/2) = (80, 40).
    assertEquals(new Rectangle(80, 40, 40, 20), ds_c.getBounds());
    Component ds_b1 = m_comp(50, 20), ds_b2 = m_comp(30, 20);
    // Both buttons share one row, and the second starts at least 10 px after the end of the first.
    m_laid_out(new c_awthelper.c_button_layout(36, 10, false), 200, 40, null, ds_b1, ds_b2);
    assertEquals(ds_b1.getY(), ds_b2.getY());
    assertTrue(ds_b2.getX() >= ds_b1.getX() + ds_b1.getWidth() + 10);
    // a fixed 50 px column and a resizable one whose preferred width is 0
    c_awthelper.c_grid_layout.c_bank[] ds_cols = { new c_awthelper.c_grid_layout.c_bank(0, 0, 0), new c_awthelper.c_grid_layout.c_bank(1, 0, 0) };
    c_awthelper.c_grid_layout.c_bank[] ds_rows = { new c_awthelper.c_grid_layout.c_bank(0, 0, 0) };
    Component ds_fixed = m_comp(50, 20), ds_rest = m_comp(0, 20);
    // Both cells use the flag value 0x40.
    m_laid_out(new c_awthelper.c_grid_layout(ds_cols, ds_rows), 300, 20,
      new Object[] { new c_awthelper.c_grid_layout.c_constraints(0, 0, 0x40), new c_awthelper.c_grid_layout.c_constraints(1, 0, 0x40) },
      ds_fixed, ds_rest);
    // The fixed column takes exactly its component's 50 px starting at 0, so the resizable column
    // starts at x 50.
    assertEquals(50, ds_fixed.getWidth());
    assertEquals(0, ds_fixed.getX());
    assertEquals(50, ds_rest.getX());
  }

  @Test
  public void m_scale_string()
  {
    FontMetrics ds_fm = new Canvas().getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    String str = "abcdefghijklmnopqrstuvwxyz";
    // The bound is the width of ten letters plus "..." plus 2 px of slack. In a monospaced font an
    // eleventh character would exceed it, so exactly ten letters are kept.
    int im_bound = ds_fm.stringWidth("abcdefghij...") + 2;
    Dimension ds_out = new Dimension();
    String str_res = c_awthelper.scale_string(str, "...", ds_fm, ds_fm.stringWidth(str), im_bound, ds_out);
    assertEquals("abcdefghij...", str_res);
    // ds_out receives the pixel width of the string that was returned.
    assertEquals(ds_fm.stringWidth("abcdefghij..."), ds_out.width);
  }

  @Test
  public void m_gray_filter_row_by_row()
  {
    // a producer that delivers one row at a time, clipped to rows 1 and 2
    int[] imr = new int[4 * 4];
    // Pixel i gets red i*16 (at most 240, so it fits in 8 bits) and no green or blue. Every pixel
    // is therefore distinct, and pixel 0 is opaque black.
    for (int i = 0; i < imr.length; i++) imr[i] = 0xff000000 | (i * 16) << 16;
    ImageProducer ds_src = new ImageProducer()
    {
      // Production starts inside addConsumer, so the pixels are delivered synchronously on the
      // calling thread.
      public void addConsumer(ImageConsumer ic) { startProduction(ic); }
      public boolean isConsumer(ImageConsumer ic) { return false; }
      public void removeConsumer(ImageConsumer ic) { }
      public void requestTopDownLeftRightResend(ImageConsumer ic) { }
      public void startProduction(ImageConsumer ic)
      {
        ic.setDimensions(4, 4);
        ic.setColorModel(ColorModel.getRGBdefault());
        // Each call delivers a single row: height 1, offset y*4 and scansize 4.
        for (int y = 0; y < 4; y++) ic.setPixels(0, y, 4, 1, ColorModel.getRGBdefault(), imr, y * 4, 4);
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
      }
    };
    c_awthelper.c_image_filter ds_filter = new c_awthelper.c_image_filter(ds_src, new c_awthelper.c_imageop_gray());
    // The background clip covers the whole 4x4 source, and the foreground clip selects the 2x2
    // block at (1,1).
    ds_filter.set_bg_clip(new Rectangle(0, 0, 4, 4));
    ds_filter.set_fg_clip(new Rectangle(1, 1, 2, 2));
    // The 2x2 grab matches the size of the foreground clip.
    BufferedImage ds_img = m_grab(ds_filter, 2, 2);
    // each pixel is the grey of the source pixel one row and one column further in
    int[] imr_expected = imr.clone();
    // The expected values come from applying the same gray operation directly to a copy of the
    // full source array.
    new c_awthelper.c_imageop_gray().convert(imr_expected, 0, imr_expected.length);
    // black stays opaque black
    assertEquals(0xff000000, imr_expected[0]);
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 2; x++)
      {
        int im_px = ds_img.getRGB(x, y);
        // Output (x,y) maps to source index (y+1)*4+x+1, so output (0,0) is source pixel 5. Alpha
        // is masked off and only the RGB bits are compared.
        assertEquals(Integer.toHexString(im_px), imr_expected[(y + 1) * 4 + x + 1] & 0xffffff, im_px & 0xffffff);
        // A gray pixel has red equal to blue.
        assertEquals((im_px >> 16) & 0xff, im_px & 0xff);
      }
  }

  /**
   * Fails the test if the grab does not finish within 5 s or is interrupted; the failure message
   * carries the grabber's status.
   */
  private static BufferedImage m_grab(ImageProducer ds_prod, int im_w, int im_h)
  {
    int[] imr = new int[im_w * im_h];
    PixelGrabber ds_pg = new PixelGrabber(ds_prod, 0, 0, im_w, im_h, imr, 0, im_w);
    try { assertTrue("grab " + ds_pg.getStatus(), ds_pg.grabPixels(5000)); } catch (InterruptedException e) { fail(); }
    BufferedImage ds_img = new BufferedImage(im_w, im_h, BufferedImage.TYPE_INT_ARGB);
    ds_img.setRGB(0, 0, im_w, im_h, imr, 0, im_w);
    return ds_img;
  }

  @Test
  public void m_awttools_component_models()
  {
    ColorModel ds_cm3 = c_awttools.create_color_model(new c_colormodel(24, 0xff0000, 0xff00, 0xff, 0, 0), 2);
    // The alpha mask is 0, so the model has only three components.
    assertEquals(3, ds_cm3.getNumComponents());
    // components are stored in reverse order: blue, green, red
    BufferedImage ds_img = c_awttools.create_buffered_image(ds_cm3, new byte[] { 1, 2, 3, 4, 5, 6 }, 2, 1);
    // Six bytes make two 3-byte pixels; the second pixel reads bytes 4, 5 and 6 the same way,
    // giving 0x060504.
    assertEquals(0x030201, ds_img.getRGB(0, 0) & 0xffffff);
    assertEquals(0x060504, ds_img.getRGB(1, 0) & 0xffffff);
    ColorModel ds_cm4 = c_awttools.create_color_model(new c_colormodel(32, 0xff0000, 0xff00, 0xff, 0xff000000, 0), 5);
    assertEquals(4, ds_cm4.getNumComponents());
    // alpha, blue, green, red
    ds_img = c_awttools.create_buffered_image(ds_cm4, new byte[] { -1, 1, 2, 3, -1, 4, 5, 6 }, 2, 1);
    // The byte -1 is 0xff, so alpha is fully opaque and getRGB returns 0xff030201.
    assertEquals(0xff030201, ds_img.getRGB(0, 0));
    assertEquals(0xff060504, ds_img.getRGB(1, 0));
    // get_buffer_type reports 5, the same value that was passed to create_color_model.
    assertEquals(5, c_awttools.get_buffer_type(ds_cm4));
  }
}
