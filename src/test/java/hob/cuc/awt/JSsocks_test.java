/*
 * Tests the JSsocks SOCKS handshake and its line cutter cut_string, the c_treedirdlg directory
 * chooser, and the file-backed c_filemapped_bufimage. Handshakes run against c_socks_server, a
 * loopback thread that serves one connection. It speaks SOCKS 4, or SOCKS 5 with username and
 * password login, and records each request in ds_seen. The SOCKS 5 test passes no credentials, so
 * the login dialog appears; m_answer_login finds it by its title, fills the fields and presses OK
 * from a background thread. A TemporaryFolder rule supplies the directories and the image file.
 */
package hob.cuc.awt;

import static org.junit.Assert.*;

import hob.awt.i_treenode;
import hob.awt.i_window;
import hob.awt.tkswing.c_toolkit_swing;
import hob.cuc.c_const;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.image.*;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SOCKS login with its dialogs, the directory chooser and the file-backed image. */
public class JSsocks_test
{
  /**
   * Creates a fresh folder for each test and removes it afterwards.
   */
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  /** A loopback SOCKS server that records what it was sent; bo_accept decides the login. */
  private static class c_socks_server extends Thread
  {
    final ServerSocket ds_srv;
    final boolean bo_accept;
    /**
     * Written on the server thread and read by the test only after m_handshake has joined that
     * thread.
     */
    final List<String> ds_seen = new ArrayList<>();
    c_socks_server(boolean bop_accept) throws IOException
    {
      // Port 0 picks any free port, and a backlog of 1 suffices for the single connection.
      ds_srv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      bo_accept = bop_accept;
      // The socket is already bound when the thread starts, so a client can connect at once.
      start();
    }
    /**
     * Reads exactly im_len bytes as UTF-8, for the length-prefixed SOCKS 5 fields.
     */
    private static String m_str(DataInputStream in, int im_len) throws IOException
    {
      byte[] byr = new byte[im_len];
      in.readFully(byr);
      return new String(byr, "UTF-8");
    }
    /**
     * Reads up to a zero byte, which ends the SOCKS 4 user id and host; end of stream (-1) also
     * stops it.
     */
    private static String m_zstr(DataInputStream in) throws IOException
    {
      ByteArrayOutputStream ds_b = new ByteArrayOutputStream();
      for (int b; (b = in.read()) > 0; ) ds_b.write(b);
      return ds_b.toString("UTF-8");
    }
    public void run()
    {
      try (Socket s = ds_srv.accept())
      {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // A first byte of 4 means SOCKS 4; any other value is handled as SOCKS 5.
        int im_ver = in.read();
        if (im_ver == 4)
        {
          // The command byte is skipped, and the four address bytes are read but not checked. The
          // user id and the host name follow as zero-terminated strings.
          in.read();
          int im_port = in.readUnsignedShort();
          byte[] byr_ip = new byte[4];
          in.readFully(byr_ip);
          ds_seen.add("socks4 " + im_port + " " + m_zstr(in) + " " + m_zstr(in));
          // Reply code 90 grants the request.
          out.write(new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 });
          return;
        }
        // The offered methods are read and ignored; the reply always picks method 2, username and
        // password.
        byte[] byr_methods = new byte[in.read()];
        in.readFully(byr_methods);
        out.write(new byte[] { 5, 2 });
        // The sub-negotiation version byte is skipped; user and password each come with a one-byte
        // length.
        in.read();
        String str_user = m_str(in, in.read());
        String str_pw = m_str(in, in.read());
        ds_seen.add("login " + str_user + " " + str_pw);
        // Status 0 accepts the login and 1 refuses it. After a refusal the server ends without
        // reading a connect request.
        out.write(new byte[] { 1, (byte) (bo_accept ? 0 : 1) });
        if (!bo_accept) return;
        // Version, command and reserved bytes are skipped, and the address is read as a
        // length-prefixed name.
        in.readFully(new byte[3]);
        int im_atyp = in.read();
        String str_host = m_str(in, in.read());
        int im_port = in.readUnsignedShort();
        ds_seen.add("connect " + im_atyp + " " + str_host + " " + im_port);
        out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 80 });
      }
      catch (IOException e)
      {
        // Errors are recorded, so they show up in the ds_seen assertions.
        ds_seen.add("error " + e);
      }
    }
  }

  /**
   * Connects to the server and runs the handshake against it. Then it waits up to 5 s for the
   * server thread, so ds_seen is complete before the caller reads it.
   */
  private static int m_handshake(c_socks_server ds_server, String str_user, String str_pw, int im_mode) throws Exception
  {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ds_server.ds_srv.getLocalPort()))
    {
      int im_rc = JSsocks.doSocksHandshaking(s.getInputStream(), s.getOutputStream(), str_user, str_pw, new Frame(),
        "target.example", 8080, im_mode, null, new Hashtable<String, String>());
      ds_server.join(5000);
      return im_rc;
    }
  }

  /**
   * Volatile because the answering thread writes it and the test thread reads it.
   */
  private static volatile Dimension ds_login_size;

  /** Waits for the login dialog, notes its size, types user and password and presses OK. */
  private static void m_answer_login(String str_user, String str_pw)
  {
    new Thread(() -> {
      for (int i = 0; i < 100; i++)
      {
        for (Window ds_w : Window.getWindows())
          if (ds_w instanceof Dialog && ds_w.isShowing() && c_const.STR_SOCKSLOGIN_BRTITLE.equals(((Dialog) ds_w).getTitle()))
          {
            try
            {
              // The pause lets the dialog settle before its size is noted and its fields are
              // filled.
              Thread.sleep(300);
              ds_login_size = ds_w.getSize();
              EventQueue.invokeAndWait(() -> {
                List<TextField> ds_fields = new ArrayList<>();
                Button ds_ok = null;
                for (Component c : m_all((Container) ds_w))
                {
                  // Only editable text fields are collected; in component order, the first takes
                  // the user and the second the password.
                  if (c instanceof TextField && ((TextField) c).isEditable()) ds_fields.add((TextField) c);
                  if (c instanceof Button && c_const.STR_DIALOG_OK.equals(((Button) c).getLabel())) ds_ok = (Button) c;
                }
                ds_fields.get(0).setText(str_user);
                ds_fields.get(1).setText(str_pw);
                // OK is pressed by dispatching an ActionEvent to the button with its own command.
                ds_ok.dispatchEvent(new ActionEvent(ds_ok, ActionEvent.ACTION_PERFORMED, ds_ok.getActionCommand()));
              });
            }
            catch (Exception e) { }
            return;
          }
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    }).start();
  }

  /**
   * Lists every descendant depth-first, each parent before its children.
   */
  static List<Component> m_all(Container ds_c)
  {
    List<Component> ds_res = new ArrayList<>();
    for (Component ds_child : ds_c.getComponents())
    {
      ds_res.add(ds_child);
      if (ds_child instanceof Container) ds_res.addAll(m_all((Container) ds_child));
    }
    return ds_res;
  }

  @Test
  public void m_socks5_login_through_the_dialog() throws Exception
  {
    // The dialog title and the button labels are matched through c_const strings, after init_txt
    // has run.
    c_const.init_txt();
    c_socks_server ds_server = new c_socks_server(true);
    m_answer_login("alice", "s3cret");
    // Mode 1 with no user or password makes the handshake ask through the dialog; the target host
    // is sent as address type 3.
    assertEquals(0, m_handshake(ds_server, null, null, 1));
    assertEquals(java.util.Arrays.asList("login alice s3cret", "connect 3 target.example 8080"), ds_server.ds_seen);
    // packed to its preferred size, not 1 x 1
    assertTrue(ds_login_size.toString(), ds_login_size.width > 100 && ds_login_size.height > 100);
    // a refused password gives the refusal code
    ds_server = new c_socks_server(false);
    m_answer_login("alice", "wrong");
    assertEquals(5, m_handshake(ds_server, null, null, 1));
    // The server stopped after the refused login, so no connect request was recorded.
    assertEquals(java.util.Arrays.asList("login alice wrong"), ds_server.ds_seen);
  }

  @Test
  public void m_socks4_connect() throws Exception
  {
    c_socks_server ds_server = new c_socks_server(true);
    // Mode 0 uses SOCKS 4: the user is sent as the user id, followed by the host name.
    assertEquals(0, m_handshake(ds_server, "bob", null, 0));
    assertEquals(java.util.Arrays.asList("socks4 8080 bob target.example"), ds_server.ds_seen);
  }

  @Test
  public void m_cut_string()
  {
    // Width 5: the text breaks at the space, and the space itself is dropped.
    assertArrayEquals(new String[] { "aaa", "bbb" }, JSsocks.cut_string("aaa bbb", 5));
    // no space in the window: a forced break keeps every character
    assertArrayEquals(new String[] { "abcde", "fghij", "k" }, JSsocks.cut_string("abcdefghijk", 5));
    // Each CRLF ends a line, so the empty line between the two pairs becomes an empty string.
    assertArrayEquals(new String[] { "ab", "", "cd" }, JSsocks.cut_string("ab\r\n\r\ncd", 5));
  }

  @Test
  public void m_directory_chooser() throws Exception
  {
    // Canonical form, because the checks below compare canonical files.
    File ds_base = ds_tmp.getRoot().getCanonicalFile();
    File ds_a = new File(ds_base, "usr");
    // The sibling "usr" shares its name's prefix with "usr2", and the selection must still land on
    // usr2/x.
    File ds_a2x = new File(ds_base, "usr2/x");
    ds_a.mkdirs();
    ds_a2x.mkdirs();
    Frame ds_main = new Frame("main");
    c_toolkit_swing ds_tk = new c_toolkit_swing(ds_main, null, false);
    final List<Integer> ds_actions = new ArrayList<>();
    final c_treedirdlg[] ds_dlg = new c_treedirdlg[1];
    final i_window[] ds_win = new i_window[1];
    try
    {
      SwingUtilities.invokeAndWait(() -> {
        ds_win[0] = ds_tk.create_window(ds_tk.get_root(), 1, "dirs", null);
        // The callback records each action code and returns true; usr2/x is passed as the starting
        // directory.
        ds_dlg[0] = new c_treedirdlg(ds_win[0], BorderLayout.CENTER, (a, u) -> { ds_actions.add(a); return true; }, "ud", ds_a2x, false, true);
        ds_win[0].pack();
        ds_win[0].set_visible(true);
      });
      // Right after creation, both the tree selection and get_directory point at the starting
      // directory.
      i_treenode ds_sel = ds_dlg[0].ds_dirtree.get_selected();
      assertEquals(ds_a2x, ((File) ds_sel.get_userdata()).getCanonicalFile());
      assertEquals(ds_a2x, ds_dlg[0].get_directory().getCanonicalFile());
      SwingUtilities.invokeAndWait(() -> {
        // OK and then Cancel are clicked in one event-thread task, recording 0 and then -1.
        for (Component c : m_all((Container) ds_win[0].get_peer()))
          if (c instanceof JButton && c_const.STR_DIALOG_OK.equals(((JButton) c).getText())) ((JButton) c).doClick();
        for (Component c : m_all((Container) ds_win[0].get_peer()))
          if (c instanceof JButton && c_const.STR_DIALOG_CANCEL.equals(((JButton) c).getText())) ((JButton) c).doClick();
      });
      assertEquals(java.util.Arrays.asList(0, -1), ds_actions);
    }
    finally
    {
      // The null check covers the case where the window was never created.
      SwingUtilities.invokeAndWait(() -> { if (ds_win[0] != null) ds_win[0].dispose(0); });
      ds_main.dispose();
    }
  }

  @Test
  public void m_file_mapped_image() throws Exception
  {
    File ds_file = new File(ds_tmp.getRoot(), "img.bin");
    DirectColorModel ds_cm = (DirectColorModel) ColorModel.getRGBdefault();
    // 20x10 int pixels; the backing file holds 4 bytes per pixel, so it is 800 bytes long.
    c_filemapped_bufimage.DataBufferSubClass ds_buf = new c_filemapped_bufimage.DataBufferSubClass(20 * 10, ds_file, true);
    SampleModel ds_sm = ds_cm.createCompatibleSampleModel(20, 10);
    c_filemapped_bufimage ds_img = new c_filemapped_bufimage(ds_cm,
      new c_filemapped_bufimage.MyWritableRaster(ds_sm, ds_buf, new Point()), false, null);
    assertEquals(800, ds_file.length());
    Graphics2D g = ds_img.createGraphics();
    g.setColor(Color.red);
    g.fillRect(2, 3, 5, 4);
    g.dispose();
    assertEquals(0xffff0000, ds_img.getRGB(2, 3));
    assertEquals(0xffff0000, ds_img.getRGB(6, 6));
    // The 5x4 block at (2,3) covers x 2..6 and y 3..6, so (7,6) stays 0.
    assertEquals(0, ds_img.getRGB(7, 6));
    ds_img.flush();
    // flush deletes the backing file.
    assertFalse(ds_file.exists());
  }
}
