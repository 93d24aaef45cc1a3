/*
 * Tests three pieces of hob.threads: put_work hands each job to a thread other than the caller, a
 * dsd_workthread_queue runs its requests in order off the caller's thread and passes a target's
 * exception back inside an InvocationTargetException, and the system c_timer repeats a job a set
 * number of times or until close_job. Each test waits through latches, a drain, invoke-and-wait or
 * sleeps before checking what the jobs recorded.
 */
package hob.threads;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Work threads, the work-thread queue and the timer. */
public class c_workthreads_test
{
  @Test
  public void m_put_work_runs_on_another_thread() throws Exception
  {
    final CountDownLatch ds_done = new CountDownLatch(2);
    final List<String> ds_seen = Collections.synchronizedList(new ArrayList<>());
    final Thread ds_main = Thread.currentThread();
    // Each run records both arguments and whether it ran off the test thread, so "1:a:true" proves
    // the values arrived and the job was not run inline.
    i_workthread_runnable ds_job = (f, o) -> { ds_seen.add(f + ":" + o + ":" + (Thread.currentThread() != ds_main)); ds_done.countDown(); };
    c_workthreads.put_work(ds_job, 1, "a");
    c_workthreads.put_work(ds_job, 2, "b");
    // The check uses contains rather than positions, so the two jobs may finish in either order.
    assertTrue(ds_done.await(5, TimeUnit.SECONDS));
    assertTrue(ds_seen.contains("1:a:true"));
    assertTrue(ds_seen.contains("2:b:true"));
  }

  @Test
  public void m_queue_keeps_order_and_reports_failures() throws Exception
  {
    final List<Integer> ds_order = Collections.synchronizedList(new ArrayList<>());
    final Thread ds_main = Thread.currentThread();
    i_workthread_runnable ds_target = (f, o) -> {
      // Throwing on the test thread means a request run inline would be missing from the order
      // list.
      if (Thread.currentThread() == ds_main) throw new IllegalStateException("on caller");
      if (f < 0) throw new IllegalArgumentException("bad " + f);
      ds_order.add(f);
    };
    dsd_workthread_queue ds_queue = new dsd_workthread_queue(ds_target);
    for (int i = 0; i < 20; i++) ds_queue.m_add_request(i, null);
    // The drain must come before the comparison so that all 20 requests have run.
    ds_queue.m_drain();
    List<Integer> ds_expected = new ArrayList<>();
    for (int i = 0; i < 20; i++) ds_expected.add(i);
    assertEquals(ds_expected, ds_order);
    ds_queue.m_invoke_and_wait(ds_target, 20, null);
    // After invoke-and-wait returns, the 21st entry is already present.
    assertEquals(21, ds_order.size());
    // With f = -1 the target throws, and the caller gets the exception as the cause, message "bad
    // -1".
    try { ds_queue.m_invoke_and_wait(ds_target, -1, null); fail(); }
    catch (InvocationTargetException e) { assertEquals("bad -1", e.getCause().getMessage()); }
    assertFalse(ds_queue.m_is_dispatch_thread());
  }

  @Test
  public void m_timer_runs_iterations_and_stops_on_close() throws Exception
  {
    final CountDownLatch ds_three = new CountDownLatch(3);
    c_timer ds_timer = c_timer.get_system_timer();
    // With the arguments 20 and 3 and a latch of 3, the job must run three times, each time seeing
    // its user object "u".
    c_timer.c_timer_job ds_job = ds_timer.create_job(20, 3, (c_timer.c_timer_job j) -> { assertEquals("u", j.get_user()); ds_three.countDown(); }, "u");
    assertTrue(ds_three.await(5, TimeUnit.SECONDS));
    final int[] im_count = new int[1];
    // A count of -1 keeps the job running until close_job; the counter is guarded by the array's
    // lock because the timer thread updates it.
    c_timer.c_timer_job ds_endless = ds_timer.create_job(10, -1, () -> { synchronized (im_count) { im_count[0]++; } });
    Thread.sleep(200);
    ds_timer.close_job(ds_endless);
    int im_after_close;
    synchronized (im_count) { im_after_close = im_count[0]; }
    assertTrue(im_after_close > 2);
    Thread.sleep(100);
    // At most one more run is allowed after close, for a run already under way.
    synchronized (im_count) { assertTrue(im_count[0] <= im_after_close + 1); }
    ds_timer.close_job(ds_job);
  }
}
