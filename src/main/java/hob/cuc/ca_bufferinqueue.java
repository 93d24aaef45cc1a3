package hob.cuc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Queue of filled buffers (used for reading).
 */
public abstract class ca_bufferinqueue extends ca_bufferin
{
  public interface i_buffer_receiver
  {
    void buffer_processed(byte[] pby_buffer, int pim_issue, int pim_length, int pim_user_flags);
    void queue_disposed(ca_bufferinqueue pa_queue);
  }

  public static class c_null_buffer_receiver implements i_buffer_receiver
  {
    public void buffer_processed(byte[] pby_buffer, int pim_issue, int pim_length, int pim_user_flags) { }
    public void queue_disposed(ca_bufferinqueue pa_queue) { }
  }

  public static final i_buffer_receiver DS_NULL_RECEIVER = new c_null_buffer_receiver();
  
  /**
   * Receiver of disposed buffers.
   */
  private final i_buffer_receiver ds_receiver;

  /**
   * Total length of the data.
   */
  private int im_total_len;
  
  /**
   * Pushed length count. Represents how much buffers were already added to the
   * queue. It is used to stop pushing if the final size is reached.
   */
  private int im_pushed_len;

  /**
   * Provided length count. Represents how much bytes was delivered to the
   * reader. Never exceeds im_pushed_len.
   */
  private int im_provided_len;
  
  /**
   * Linked list of disposable buffers.
   */
  private c_buffer ds_buffree;

  /**
   * Linked list of used buffers in process order.
   */
  private c_buffer ds_buffirst, ds_buflast;

  /**
   * Buffer currently used by the reader. Is not released until the next read,
   * because the reader could use it as static buffer via set_buffer.
   */
  private c_buffer ds_bufcur;

  private boolean bo_disposed;

  /**
   * Temporary byte array.
   */
  private byte[] byr_temporary;
  
  private Object ds_user_data;
  
  /**
   * Maximum of queued bytes. Zero or less means unlimited.
   */
  private int imc_max_queued_bytes;
  
  public ca_bufferinqueue(i_buffer_receiver pds_receiver, int pim_total)
  {
    ds_receiver = pds_receiver;
    im_total_len = pim_total;
    imc_max_queued_bytes = 0;
  }
  
  /**
   * Resets the counters and reopens a disposed queue. The free list is kept for reuse.
   */
  public void reset(int pim_total)
  {
    im_total_len = pim_total;
    im_pushed_len = 0;
    im_provided_len = 0;

    imc_max_queued_bytes = 0;
    
    bo_disposed = false;
  }
  
  /**
   * Sets an arbitrary object for this reader.
   */
  public void set_user_data(Object pds_user_data)
  {
    ds_user_data = pds_user_data;
  }
  
  /**
   * Set queued bytes maximum. Zero means unlimited.
   */
  public void m_set_queued_maximum(int pimc_max)
  {
    imc_max_queued_bytes = pimc_max;
  }
  
  /**
   * Return associate data set before.
   */
  public Object get_user_data()
  {
    return ds_user_data;
  }
  
  /**
   * Called before the next buffer will be pushed if the queued bytes together
   * with the new buffer exceed the maximum value set before. May be an
   * empty method, if no queued maximum value is used.
   */
  protected abstract void m_on_push_limit_reached();
  
  /**
   * Called when the reader has to wait for more data.
   */
  protected abstract void m_on_pull_limit_reached();
  
  /**
   * Called after data was provided to the reader if the queued bytes
   * don't exceed imc_max_queued_bytes.
   */
  protected abstract void m_on_push_continue();
  
  /**
   * Called after a buffer was added, the end of data was marked or the
   * queue was disposed.
   */
  protected abstract void m_on_pull_continue();
  
  /**
   * Add buffer.
   * @param pby_buffer1 is the buffer array.
   * @param pim_issue is the start position of data in the buffer.
   * @param pim_length is the length of data position in the buffer.
   * @param pim_user_flags is the user flag of the buffer.
   */
  public synchronized void push(byte[] pby_buffer1, int pim_issue, int pim_length, int pim_user_flags)
  {
    int im_times;

    final int im_pushed = im_pushed_len + pim_length;
    
    // A total of Integer.MAX_VALUE stands for an unknown length until mark_eof fixes it.
    if ((im_pushed) > im_total_len)
    {
      throw new dsd_hob_error("Too much data");
    }

    while (true)
    {
      // Checked again after every limit callback, so disposing during a wait hands the buffer
      // straight back to the receiver and still counts it as pushed.
      if (bo_disposed)
      {
        im_pushed_len = im_pushed;    
        ds_receiver.buffer_processed(pby_buffer1, pim_issue, pim_length, pim_user_flags);
        return;
      }
    
      im_times = imc_max_queued_bytes;
      // A limit of zero or less never blocks, and an empty queue takes any buffer. Otherwise queued
      // bytes plus this buffer must fit, so with a limit of 100 and 80 queued, a 30 byte push waits.
      if ((im_times <= 0) || (get_available_rest() == 0) || (get_available_rest() + pim_length) <= im_times)
      {
        break;
      }
      
      m_on_push_limit_reached();
    }
      
    
    c_buffer lds_buffer;
    if (ds_buffree != null)
    {
      lds_buffer = ds_buffree;
      ds_buffree = lds_buffer.ds_next;
      lds_buffer.ds_next = null;
    }
    else
    {
      lds_buffer = new c_buffer();
    }

    lds_buffer.byr_data = pby_buffer1;
    lds_buffer.im_start = pim_issue;
    lds_buffer.im_cur = pim_issue;
    lds_buffer.im_end = pim_issue + pim_length;
    lds_buffer.im_user_flags = pim_user_flags;
    
    if (ds_buffirst == null)
    {
      ds_buffirst = lds_buffer;
      ds_buflast = lds_buffer;
    }
    else
    {
      ds_buflast.ds_next = lds_buffer;
      ds_buflast = lds_buffer;
    }
    
    im_pushed_len = im_pushed;    
    
    m_on_pull_continue();
  }
  
  /**
   * End of file reached.
   */
  public synchronized void mark_eof()
  {
    // Fixes the total to what was pushed, so has_more and get_total_rest stop treating the length
    // as open.
    im_total_len = im_pushed_len;
    
    m_on_pull_continue();
  }
  
  /**
   * Buffer was processed. Notify the receiver and push the buffer
   * to the disposed list.
   */
  private void release_buffer(c_buffer pds_buffer)
  {
    ds_receiver.buffer_processed(pds_buffer.byr_data, pds_buffer.im_start, pds_buffer.im_end - pds_buffer.im_start,
      pds_buffer.im_user_flags);
    
    // Drops the reference to the caller's array before the node is recycled. Only the free list
    // update needs the lock.
    pds_buffer.byr_data = null;
    
    synchronized (this)
    {
      pds_buffer.ds_next = ds_buffree;
      ds_buffree = pds_buffer;
    }
  }
  
  /**
   * Provide data for the reader.
   */
  @Override
  void provide(c_datareader pds_reader, int pim_issue, int pim_length)
  {
    c_buffer lds_buffer;
    int im_temp_issue;
    byte[] lby_data;
    int im_issue;
    int im_remain;
    int im_temp_remain;
    
    im_temp_issue = 0;

    // Bytes still needed from the queue: pim_issue bytes are carried over from the reader's
    // current position, so 10 requested with 3 carried leaves 7.
    im_remain = pim_length - pim_issue;

    if (pim_issue != 0)
    {
      lby_data = byr_temporary;
      if ((lby_data == null) || (lby_data.length < pim_length))
      {
        lby_data = new byte[pim_length];
        byr_temporary = lby_data;
      }

      im_temp_remain = pim_issue;
      
      byte[] lby_org_data = pds_reader.get_buffer();
      int im_org_issue = pds_reader.get_cur();
      
      do
      {
        lby_data[im_temp_issue++] = lby_org_data[im_org_issue++];
      }
      while (--im_temp_remain != 0);
    }
    else
    {
      lby_data = null;
    }

    /**
     * Release the buffer the reader used before.
     */
    synchronized (this)
    {
      lds_buffer = ds_bufcur;
      // Release the previous buffer only after the carried bytes were copied, because they may still
      // live in that buffer's array.
      if (lds_buffer != null)
      {
        release_buffer(lds_buffer);
        ds_bufcur = null;
      }
    }
    
    do
    {
      synchronized (this)
      {
        lds_buffer = ds_buffirst;
        if (lds_buffer == null)
        {
          try
          {
            m_reader_wait();
          }
          catch (InterruptedException lds_exception)
          {
            lds_exception.printStackTrace();
          }

          // The loop condition is rechecked after waiting; an interrupt is only printed and the
          // wait is retried.
          continue;
        }
      }

      byte[] lby_next_data = lds_buffer.byr_data;
      im_issue = lds_buffer.im_cur;
      int lim_direct_end = lds_buffer.im_end;
      int im_end;
      // The head buffer holds more than is still needed, so it is not used up by this request.
      if ((im_issue + im_remain) < lim_direct_end)
      {
        // Nothing was copied yet, so the reader can use the queue buffer itself. The whole rest of
        // it counts as provided, and it stays in ds_bufcur until the next read.
        if (lby_data == null)
        {
          /**
           * Read data directly.
           */
          im_end = lim_direct_end;

          pds_reader.set_buffer(lby_next_data, im_issue, lim_direct_end);

          synchronized (ca_bufferinqueue.this)
          {
            ds_buffirst = lds_buffer.ds_next;
            m_data_provided(im_end - im_issue);
          }

          /**
           * Don't release the buffer, could be used by the reader.
           */
          ds_bufcur = lds_buffer;
          return;
        }
        else
        {
          // Copy only the missing bytes. The buffer stays at the head with im_cur advanced, and
          // im_remain becomes the copy's end index. With 3 still needed and im_cur 0, im_cur
          // becomes 3.
          im_remain += im_issue;
          lds_buffer.im_cur = im_remain;
          
          synchronized (this)
          {
            m_data_provided(im_remain - im_issue);
          }
        }
      }
      else
      {
        // The buffer is used up: copy up to its end and unlink it. For example, with 7 needed and
        // bytes 100..104 queued, 4 are copied and 3 are still needed.
        im_remain = lim_direct_end;
        
        synchronized (this)
        {
          ds_buffirst = lds_buffer.ds_next;
          m_data_provided(lim_direct_end - im_issue);
        }
      }
    
      if (im_issue < im_remain)
      {
        if (lby_data == null)
        {
          lby_data = byr_temporary;
          if ((lby_data == null) || (lby_data.length < pim_length))
          {
            lby_data = new byte[pim_length];
            byr_temporary = lby_data;
          }
        }

        lby_data[im_temp_issue++] = lby_next_data[im_issue++];

        while (im_issue < im_remain)
        {
          lby_data[im_temp_issue++] = lby_next_data[im_issue++];
        }
      }
      
      
      // Zero here means the request is complete. A partly copied buffer stays queued; a used-up
      // one is released.
      im_remain = pim_length - im_temp_issue;
      if (im_issue == lim_direct_end)
      {
        release_buffer(lds_buffer);
      }
    }
    while (im_remain != 0);

    pds_reader.set_buffer(lby_data, 0, im_temp_issue);

    // The reader now points at the temporary array, so no queue buffer must be kept for it.
    ds_bufcur = null;
  }

  private void m_reader_wait() throws InterruptedException
  {
    if (bo_disposed)
    {
      throw new dsd_hob_error("queue disposed");
    }

    m_on_pull_limit_reached();
  }
  
  private void m_data_provided(int pim_count)
  {
    int im_times;

    im_provided_len += pim_count;

    im_times = imc_max_queued_bytes;
    
    // Called under the lock. The push side is only signalled once the queued bytes are back at or
    // below the limit.
    if ((im_times > 0) && (get_available_rest() > im_times))
    {
      return;
    }

    m_on_push_continue();
  }
    
  /**
   * Unprovided difference of all queued buffers.
   */
  @Override
  synchronized int get_total_rest()
  {
    int im_count;
    
    // Blocks until the total is known. m_reader_wait throws once the queue is disposed, so this
    // loop ends that way too.
    while (im_total_len == Integer.MAX_VALUE)
    {
      try
      {
        m_reader_wait();
      }
      catch (InterruptedException lds_exception)
      {
        lds_exception.printStackTrace();
      }
    }
    
    im_count = im_total_len - im_provided_len;

    return im_count;
  }
    
  @Override
  synchronized boolean has_more(c_datareader pds_reader)
  {
    // An open length always reports more data.
    if (im_total_len == Integer.MAX_VALUE)
    {
      return true;
    }
    
    int im_count = im_total_len - im_provided_len;
    
    return im_count > 0;
  }

  @Override
  synchronized int get_available_rest()
  {
    return im_pushed_len - im_provided_len;
  }
  
	@Override
  void dispose()
  {
    c_buffer lds_buffer, lds_next_buffer;
    
    synchronized (this)
    {
      lds_buffer = ds_bufcur;
      if (lds_buffer != null)
      {
        release_buffer(lds_buffer);
        ds_bufcur = null;
      }
      
      // From now on pushes are handed back and reader waits throw.
      bo_disposed = true;
      
      lds_buffer = ds_buffirst;
      
      while (lds_buffer != null)
      {
        lds_next_buffer = lds_buffer.ds_next;
        
        release_buffer(lds_buffer);
        
        lds_buffer = lds_next_buffer;
      }
      
      ds_buffirst = null;
      ds_buflast = null;

      // Wakes a waiting reader so it can see the disposed state.
      m_on_pull_continue();
    }

    // Called after leaving the monitor.
    ds_receiver.queue_disposed(this);
  }  
	
  @Override
  void write_to(c_datareader pds_reader, OutputStream pds_out, int pim_count) throws IOException
  {
    c_buffer lds_buffer;
    
    // Rejects a write beyond the known total before any buffer is touched.
    if ((im_provided_len + pim_count) > im_total_len)
    {
      throw new dsd_hob_error("read out of bounds");
    }
    
    /**
     * Release the buffer array used by the reader.
     */
    synchronized (this)
    {
      lds_buffer = ds_bufcur;
      if (lds_buffer != null)
      {
        release_buffer(lds_buffer);
        ds_bufcur = null;
      }
    }
    
    while (pim_count > 0)
    {
      lds_buffer = ds_buffirst;
      
      /**
       * Take the first queued buffer or wait for one.
       */
      synchronized (this)
      {
        lds_buffer = ds_buffirst;
        if (lds_buffer == null)
        {
          /**
           * Wait for the next buffer, but don't decrement the
           * pim_count value.
           */
          try
          {
            m_reader_wait();
          }
          catch (InterruptedException lds_exception)
          {
            lds_exception.printStackTrace();
          }
          
          continue;
        }        
      }
      
      byte[] lby_data = lds_buffer.byr_data;
      int im_issue = lds_buffer.im_cur;
      int im_end = lds_buffer.im_end;
      
      int im_avail = im_end - im_issue;
      
      /**
       * Whole remaining claim covered.
       */
      if (im_avail > pim_count)
      {
        // The buffer holds more than needed: the rest is given to the reader, so it is unlinked
        // but kept in ds_bufcur instead of being released.
        pds_out.write(lby_data, im_issue, pim_count);
        
        int im_stop = im_issue + pim_count;
        
        /**
         * Don't release the buffer, reader could use it as buffer array.
         */
        lds_buffer.im_cur = im_stop;
        pds_reader.set_buffer(lby_data, im_stop, im_end);
        ds_bufcur = lds_buffer;
        
        synchronized (this)
        {
          ds_buffirst = lds_buffer.ds_next;

          m_data_provided(im_avail);
        }
        
        return;
      }
      
      pds_out.write(lby_data, im_issue, im_avail);
      pim_count -= im_avail;
      
      // A fully written buffer is returned to the receiver with its original range, not only the
      // written part.
      ds_receiver.buffer_processed(lby_data, lds_buffer.im_start, im_end - lds_buffer.im_start,
        lds_buffer.im_user_flags);
      lds_buffer.byr_data = null;

      /**
       * Add buffer to the disposable list.
       */
      synchronized (this)
      {
        ds_buffirst = lds_buffer.ds_next;
        
        lds_buffer.ds_next = ds_buffree;
        ds_buffree = lds_buffer;

        m_data_provided(im_avail);
      }
    }
  }

  /**
   * Stops processing and disposes the queue.
   */
  public void m_abort()
  {
    dispose();
  }
  
  public boolean m_is_closed()
  {
    return bo_disposed;
  }
  
  public boolean m_is_complete()
  {
    // Also true after mark_eof, because that sets the total to the pushed length.
    return im_pushed_len == im_total_len;
  }

  /**
   * One queued range. im_start is kept for the receiver callback, im_cur is the read position, and
   * im_end is exclusive.
   */
  private static class c_buffer
  {
    byte[] byr_data;
    int im_start;
    int im_cur;
    int im_end;
    int im_user_flags;
    c_buffer ds_next;
  }
}
