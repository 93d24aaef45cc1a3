/*
 * Tests c_logger over two backends: the default one, which prints lines through an i_print_writer,
 * and c_logger_ea, which hands records to java.util.logging. The first test checks that set_level
 * decides which calls are printed. The second installs a capturing handler on a named JUL logger
 * and checks the level, message and throwable of each forwarded record.
 */
package hob.logging;

import static org.junit.Assert.*;

import hob.cuc.i_print_writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

/** c_logger over the default impl with levels, and over c_logger_ea into java.util.logging. */
public class c_logger_test
{
  @Test
  public void m_default_levels()
  {
    final List<String> ds_lines = new ArrayList<>();
    // The anonymous writer only collects lines, so the test can count what each level lets
    // through.
    c_logger ds_log = new c_logger(new c_logger_default("t.default", new i_print_writer() { public void println(String s) { ds_lines.add(s); } }));
    ds_log.error("C", "m", "boom");
    ds_log.debug("C", "m", "hidden");
    assertFalse(ds_log.is_debug_enabled());
    // Only "boom" and "shown" get through: debug is off at the start, level 4 shows it, and level
    // 0 drops even errors.
    ds_log.set_level(4);
    ds_log.debug("C", "m", "shown");
    ds_log.set_level(0);
    ds_log.error("C", "m", "silent");
    assertEquals(2, ds_lines.size());
    assertTrue(ds_lines.get(0), ds_lines.get(0).contains("C.m: boom"));
    assertTrue(ds_lines.get(1), ds_lines.get(1).contains("shown"));
  }

  @Test
  public void m_ea_forwards_to_java_logging()
  {
    final List<LogRecord> ds_records = new ArrayList<>();
    Logger ds_jul = Logger.getLogger("t.ea");
    // Detaching parent handlers keeps records out of the console, so ds_records holds exactly what
    // this logger published.
    ds_jul.setUseParentHandlers(false);
    ds_jul.addHandler(new Handler() {
      public void publish(LogRecord r) { ds_records.add(r); }
      public void flush() { }
      public void close() { }
    });
    // At INFO, the debug call, which arrives as FINE, is dropped, so only the warning is recorded.
    ds_jul.setLevel(Level.INFO);
    c_logger ds_log = new c_logger(new c_logger_ea("t.ea"));
    ds_log.warning("C", "m", "warn", new RuntimeException("x"));
    ds_log.debug("C", "m", "fine");
    assertEquals(1, ds_records.size());
    assertEquals(Level.WARNING, ds_records.get(0).getLevel());
    assertTrue(ds_records.get(0).getMessage().contains("warn"));
    assertEquals("x", ds_records.get(0).getThrown().getMessage());
    // the enabled checks ask the global (root) level
    Logger ds_root = Logger.getLogger("");
    Level ds_old = ds_root.getLevel();
    // Both loggers must allow FINE for debug to be enabled and published; the finally restores
    // only the root level.
    ds_root.setLevel(Level.FINE);
    ds_jul.setLevel(Level.FINE);
    try
    {
      assertTrue(ds_log.is_debug_enabled());
      ds_log.debug("C", "m", "fine");
      assertEquals(Level.FINE, ds_records.get(1).getLevel());
    }
    finally
    {
      ds_root.setLevel(ds_old);
    }
  }
}
