package hob.print.impl;

import static org.junit.Assert.*;

import hob.print.i_printer;
import hob.print.i_printer_listener;
import hob.tools.PrnInfo;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The raw printers: file, LPD queue and raw TCP port, with results through the listener. */
public class c_rawprint_test
{
  @Rule public TemporaryFolder ds_tmp = new TemporaryFolder();

  private static final byte[] BYR_JOB = "\u001bE Hello printer\r\n\f".getBytes(StandardCharsets.ISO_8859_1);

  /** Collects "code:result:user" in arrival order. */
  static class c_listener implements i_printer_listener
  {
    final LinkedBlockingQueue<String> ds_results = new LinkedBlockingQueue<>();
    public void m_printer_state_changed(int im_code, int im_result, Object ds_user) { ds_results.add(im_code + ":" + im_result + ":" + ds_user); }
    String m_next(long il_seconds) throws InterruptedException
    {
      String str = ds_results.poll(il_seconds, TimeUnit.SECONDS);
      assertNotNull("no result", str);
      return str;
    }
  }

  /** Open, the job in two writes, close; returns the results. */
  static List<String> m_print(i_printer ds_printer, c_listener ds_listener) throws InterruptedException
  {
    return m_print(ds_printer, ds_listener, BYR_JOB, 5);
  }

  /** The same with a job split after im_split bytes. */
  static List<String> m_print(i_printer ds_printer, c_listener ds_listener, byte[] byr_job, int im_split) throws InterruptedException
  {
    ds_printer.m_open("o");
    ds_printer.m_write(byr_job, 0, im_split, "w1");
    ds_printer.m_write(byr_job, im_split, byr_job.length - im_split, "w2");
    ds_printer.m_close("c");
    List<String> ds_res = new ArrayList<>();
    for (int i = 0; i < 4; i++) ds_res.add(ds_listener.m_next(120));
    return ds_res;
  }

  static final List<String> DS_ALL_OK = List.of("0:0:o", "1:0:w1", "1:0:w2", "2:0:c");

  @Test
  public void m_file_printing() throws Exception
  {
    File ds_file = new File(ds_tmp.getRoot(), "job.prn");
    c_listener ds_l = new c_listener();
    assertEquals(DS_ALL_OK, m_print(new c_fileprint(ds_l, null, ds_file.getPath(), false), ds_l));
    assertArrayEquals(BYR_JOB, Files.readAllBytes(ds_file.toPath()));
    // the name from the caller's dialog callback
    File ds_chosen = new File(ds_tmp.getRoot(), "chosen.prn");
    final List<Object> ds_asked = new ArrayList<>();
    assertEquals(DS_ALL_OK, m_print(new c_fileprint(ds_l, (a, b, c) -> { ds_asked.add(a); ds_asked.add(b); return ds_chosen; }, "start.prn", true), ds_l));
    assertEquals(List.of("FileDialog", "start.prn"), ds_asked);
    assertArrayEquals(BYR_JOB, Files.readAllBytes(ds_chosen.toPath()));
    // cancelled in the dialog; then writes are refused
    c_fileprint ds_cancel = new c_fileprint(ds_l, (a, b, c) -> null, "x.prn", true);
    ds_cancel.m_open("o");
    ds_cancel.m_write(BYR_JOB, 0, 1, "w");
    assertEquals("0:-1073741536:o", ds_l.m_next(10));
    assertEquals("1:-2147467259:w", ds_l.m_next(10));
    // an existing read-only file
    File ds_ro = ds_tmp.newFile("ro.prn");
    ds_ro.setWritable(false);
    boolean bo_immutable = ds_ro.canWrite() && new ProcessBuilder("chattr", "+i", ds_ro.getPath()).start().waitFor() == 0;
    try
    {
      assertFalse(ds_ro.canWrite());
      new c_fileprint(ds_l, null, ds_ro.getPath(), false).m_open("o");
      assertEquals("0:-2147024891:o", ds_l.m_next(10));
    }
    finally
    {
      if (bo_immutable) new ProcessBuilder("chattr", "-i", ds_ro.getPath()).start().waitFor();
    }
  }

  /** A loopback LPD receiver for one job; records the commands and the data file. */
  static class c_lpd_server extends Thread
  {
    final ServerSocket ds_srv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    final String str_queue;
    final int im_mode;
    String str_control, str_data_cmd;
    byte[] byr_data;
    int im_peer_port;
    c_lpd_server(String strp_queue, int imp_mode) throws IOException { str_queue = strp_queue; im_mode = imp_mode; start(); }
    private static String m_line(InputStream in) throws IOException
    {
      ByteArrayOutputStream ds_b = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != '\n'; ) { if (b < 0) throw new EOFException(); ds_b.write(b); }
      return ds_b.toString("ISO-8859-1");
    }
    public void run()
    {
      try (Socket s = ds_srv.accept())
      {
        im_peer_port = s.getPort();
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String str_cmd = m_line(in);
        boolean bo_ok = str_cmd.equals("\u0002" + str_queue);
        out.write(bo_ok ? 0 : 1);
        if (!bo_ok) return;
        String str_cf = m_line(in);
        assertTrue(str_cf, str_cf.matches("\u0002\\d+ cfA001HOB-CLIENT"));
        out.write(0);
        byte[] byr_cf = new byte[Integer.parseInt(str_cf.substring(1, str_cf.indexOf(' '))) + 1];
        in.readFully(byr_cf);
        str_control = new String(byr_cf, 0, byr_cf.length - 1, "ISO-8859-1");
        out.write(0);
        str_data_cmd = m_line(in);
        out.write(0);
        if (im_mode == 0)
        {
          byte[] byr = new byte[Integer.parseInt(str_data_cmd.substring(1, str_data_cmd.indexOf(' '))) + 1];
          in.readFully(byr);
          assertEquals(0, byr[byr.length - 1]);
          byr_data = java.util.Arrays.copyOf(byr, byr.length - 1);
          out.write(0);
        }
        else
        {
          byte[] byr = in.readAllBytes();
          assertEquals(0, byr[byr.length - 1]);
          byr_data = java.util.Arrays.copyOf(byr, byr.length - 1);
        }
      }
      catch (IOException e) { }
    }
  }

  private static int m_free_port() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  @Test
  public void m_lpd_and_raw_port_printing() throws Exception
  {
    // a raw-port printer with nothing listening: the open gives up after its retries
    c_listener ds_dead_l = new c_listener();
    c_ipprint ds_dead = new c_ipprint(ds_dead_l);
    ds_dead.m_set_option(42, "127.0.0.1");
    ds_dead.m_set_option(44, m_free_port());
    ds_dead.m_open("dead");
    ds_dead.m_write(BYR_JOB, 0, 1, "dead-w");
    ds_dead.m_close("dead-c");
    for (int im_mode = 0; im_mode <= 1; im_mode++)
    {
      c_lpd_server ds_srv = new c_lpd_server("lp1", im_mode);
      c_listener ds_l = new c_listener();
      c_lpdprint ds_lpd = new c_lpdprint(ds_l);
      ds_lpd.m_set_option(42, "127.0.0.1");
      ds_lpd.m_set_option(44, ds_srv.ds_srv.getLocalPort());
      ds_lpd.m_set_option(43, "lp1");
      ds_lpd.m_set_option(45, im_mode);
      int im_local = m_free_port();
      ds_lpd.m_set_option(41, im_local);
      assertEquals(DS_ALL_OK, m_print(ds_lpd, ds_l));
      ds_srv.join(10000);
      assertEquals(im_local, ds_srv.im_peer_port);
      assertEquals("PHOB-USER\nldfA001HOB-CLIENT\nUdfA001HOB-CLIENT\nHHOB-CLIENT\n", ds_srv.str_control);
      assertEquals("\u0003" + (im_mode == 0 ? BYR_JOB.length : 0) + " dfA001HOB-CLIENT", ds_srv.str_data_cmd);
      assertArrayEquals(BYR_JOB, ds_srv.byr_data);
    }
    // the same through a PrnInfo, to a queue the receiver refuses
    c_lpd_server ds_refuse = new c_lpd_server("lp1", 0);
    c_listener ds_l = new c_listener();
    c_lpdprint ds_lpd = new c_lpdprint(ds_l);
    PrnInfo ds_info = new PrnInfo();
    ds_info.ipAdr = "127.0.0.1".getBytes();
    ds_info.queue = "nosuch".getBytes();
    ds_info.ipPort = ds_refuse.ds_srv.getLocalPort();
    ds_lpd.m_set_option(48, ds_info);
    ds_lpd.m_open("o");
    assertEquals("0:-2147467259:o", ds_l.m_next(10));
    // raw port: exactly the job's bytes arrive
    try (ServerSocket ds_raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      final byte[][] byrr_got = new byte[1][];
      Thread ds_t = new Thread(() -> { try (Socket s = ds_raw.accept()) { byrr_got[0] = s.getInputStream().readAllBytes(); } catch (IOException e) { } });
      ds_t.start();
      c_ipprint ds_ip = new c_ipprint(ds_l);
      PrnInfo ds_raw_info = new PrnInfo();
      ds_raw_info.ipAdr = "127.0.0.1".getBytes();
      ds_raw_info.ipPort = ds_raw.getLocalPort();
      ds_ip.m_set_option(48, ds_raw_info);
      // a write before open is refused
      ds_ip.m_write(BYR_JOB, 0, 1, "early");
      assertEquals("1:-2147467259:early", ds_l.m_next(10));
      assertEquals(DS_ALL_OK, m_print(ds_ip, ds_l));
      ds_t.join(10000);
      assertArrayEquals(BYR_JOB, byrr_got[0]);
    }
    // the dead printer: open failed, the write was refused, the close still reported
    assertEquals("0:-2147467259:dead", ds_dead_l.m_next(330));
    assertEquals("1:-2147467259:dead-w", ds_dead_l.m_next(10));
    assertEquals("2:0:dead-c", ds_dead_l.m_next(10));
  }
}
