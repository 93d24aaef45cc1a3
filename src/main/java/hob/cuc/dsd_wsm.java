/*
 * Wraps a native session library through JNI and exposes each native session as a pair of blocking
 * Java streams plus GUI callbacks. The outer object loads the library once per process, creates a
 * native context with n_init and counts references to it, so the context is cleaned up only after
 * its own release and every session's close. A session registers a native event with the selector,
 * and the selector delivers signals to m_fdselector_event. That handler updates the input stream's
 * available count and the output stream's suspend flag, and forwards login, server-selection,
 * connect and close requests to an i_session_events callback. Stream reads, writes and closes hand
 * an Object array to the selector through m_invoke_async, then block on the stream's own monitor
 * until workthread_run stores a result in slot 0 or an error text in slot 1; slot 2 names the
 * object to notify, and slots 3 to 5 hold buffer, offset and length.
 */
package hob.cuc;

import hob.threads.i_workthread_runnable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.IDN;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Holds the native context handle returned by n_init, the selector that runs every asynchronous
 * action, and the reference count that decides when n_clean_up runs; its own workthread_run
 * creates sessions on the selector side for m_async_create_session.
 */
public class
dsd_wsm
	implements i_workthread_runnable
{
	/**
	 * Debug hook with an empty body, so every message string the callers build is discarded;
	 * password setters pass "(***)" instead of the value.
	 */
	@SuppressWarnings("unused")
	static void
	PRINTDBG(String pat) { }

	/*==========================================================================*\
	|  public static class dsd_wsminputstream
	\*==========================================================================*/
	public static class
	dsd_wsminputstream
		extends InputStream
			implements i_workthread_runnable
	{
		/*----------------------------------------------------------------------*\
		|                                Attributes                              |
		\*----------------------------------------------------------------------*/
		private final dsd_fdselector // my i_workthread interface
									dsc_fdselector;

		/**
		 * Session whose native handle and read buffer this stream uses; once that handle is zero,
		 * the read action reports "socket closed" and close() throws.
		 */
		private final dsd_session dsc_session;

		/*
		|  number of bytes available to read
		*/
		private int imc_available;

		/*
		|  now we prohibit any data reception (e.g. because the session has failed)
		*/
		private boolean boc_closed;

		/*
		|  EOF has been reached
		*/
		private boolean boc_eof;

		/**
		 * Error text kept once the read action or close() has reported it; while it is set, a read
		 * that finds nothing available throws it again instead of waiting.
		 */
		private String strc_error;

		/*----------------------------------------------------------------------*\
		|                              Methods
		\*----------------------------------------------------------------------*/
		/*
		|  c'tor
		*/
		public
		dsd_wsminputstream(dsd_fdselector pdsl_fdselector, dsd_session pdsl_session)
		{
			// Only stores the two references; no native call is made until the first read or
			// close.
			PRINTDBG("("+pdsl_fdselector+", "+pdsl_session+")");
			this.dsc_fdselector = pdsl_fdselector;
			this.dsc_session = pdsl_session;
		}

		private boolean
		m_is_connection_reset()
		{
			return false;
		}
		
		@Override
		public int
		read() throws IOException
		{
			// Reads one byte through the array version; a negative count becomes -1, and a byte
			// such as 0xF0 is returned as 240 rather than -16 because of the 0xFF mask.
			PRINTDBG("()");
			byte[] data_buffer = new byte[1];
			int iml_read = read(data_buffer, 0, 1);
			if (iml_read < 0) return -1;
			return data_buffer[0] & 0xFF;
		}
		
		@Override
		public synchronized int
		read(byte[] data_buffer, int offset, int length) throws IOException
		{
			// Blocks the caller until the read action has copied data, using this stream's monitor
			// both for the wait and for the worker's notifyAll, so the result stores and the
			// decrement of imc_available happen under the lock read() holds between waits.
			PRINTDBG("("+data_buffer+", "+offset+", "+length+")");
			// Argument checks come first, so a zero length returns 0 even after EOF or close.
			if (data_buffer == null)
			{
				throw new NullPointerException();
			}
			else if (offset < 0 || length < 0)
			{
				throw new IndexOutOfBoundsException();
			}
			else if (length == 0) // nothing to read
			{
				PRINTDBG("() > must not read anything");
				return 0;
			}
			else if (m_is_connection_reset())
			{
				throw new SocketException("Connection reset");
			}
			else if (this.boc_eof)
			{
				// Once a read has returned -1, every later read with a nonzero length throws here
				// rather than repeating -1.
				throw new SocketException("Socket closed");
			}
			// Waits for m_set_available or m_session_closed to notify; the loop ends as soon as
			// bytes are reported or the session is closed, and in the closed case the read action
			// still runs, yielding -1 from the session or an error when the handle is already
			// zero.
			while (this.imc_available <= 0 && !this.boc_closed) // zero available bytes only possible if closed
			{
				// A stored error ends the wait at once; this check is reached only while nothing
				// is available.
				if (this.strc_error != null)
				{
					throw new IOException(this.strc_error);
				}
				try
				{
					PRINTDBG("() > while(this.imc_available <= 0) > this.boc_closed = "+this.boc_closed+" > going to wait");
					if (this.boc_closed == true)
					{
						this.boc_eof = true;
						break;
					}
					else
					{
						wait();
					}
					PRINTDBG("() > while(this.imc_available <= 0) > wait done");
					// Closure seen after waking ends the wait even with zero bytes available; the
					// read action that follows decides between EOF and an error.
					if (this.boc_closed == true)
					{
						/*
						|  "normal" EOF
						*/
						PRINTDBG("() > while(this.imc_available <= 0) > boc_closed 2! > GOING TO BREAK");
						break;
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException("thread interrupted");
				}
			} // while(this.imc_available <= 0)
			// Slots 0 and 1 stay null until the worker fills them; slot 2 is this stream, the
			// monitor the worker notifies, and slots 3 to 5 carry the caller's buffer, offset and
			// length, boxed for the Object array.
			Object[] dsrl_args = new Object[6];
			dsrl_args[2] = this;

			dsrl_args[3] = data_buffer;
			dsrl_args[4] = offset;
			dsrl_args[5] = length;
			PRINTDBG("() > going to call m_invoke_async(IM_ACTION_READ)");
			// Action 0 is the read action of this class's workthread_run; a false return from the
			// selector becomes an IOException without any wait.
			if (this.dsc_fdselector.m_invoke_async(this, 0, dsrl_args) == false)
			{
				throw new IOException("m_invoke_async has failed");
			}
			// The result slot is checked before the error slot: when the session reports -1 the
			// worker fills both, so the caller gets -1 and boc_eof is set. A result of 0 is
			// returned as is when the session is still open and nothing was copied.
			for (;;)
			{
				Integer iorl_result = (Integer )dsrl_args[0];
				if (iorl_result != null)
				{
					int iml_return = (int )iorl_result;
					PRINTDBG("() > return = '"+iml_return+"'");
					if (iml_return < 0)
					{
						this.boc_eof = true;
					}
					return iml_return;
				}
				String strl_exception = (String )dsrl_args[1];
				if (strl_exception != null)
				{
					this.strc_error = strl_exception;
					throw new IOException(strl_exception);
				}
				// An interrupt here is only printed and the loop keeps waiting for the worker's
				// result, unlike the first wait loop, which throws InterruptedIOException.
				try
				{
					PRINTDBG("() > going to wait");
					wait();
					PRINTDBG("() > after wait");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public synchronized int
		available() throws IOException
		{
			PRINTDBG("()");
			// Reports the count last set by m_set_available minus the bytes the read action has
			// copied since; no native query is made.
			return this.imc_available;
		}
		
		/*
		|  notification by session object
		*/
		public synchronized void
		m_set_available(int imp_available)
		{
			// Replaces rather than adds: the session passes the full length buffered natively, so
			// reports of 500 and then 800 mean 800 bytes, not 1300. notifyAll wakes readers
			// blocked in the first wait loop of read().
			PRINTDBG("("+imp_available+")");
			this.imc_available = imp_available;
			PRINTDBG("() >>>>> notifyAll()");
			notifyAll();
		}
		
		@Override
		public void
		workthread_run(int pim_action, Object opp_args)
		{
			// Runs the actions queued by read() and close() on the selector side; results go into
			// the caller's array and the caller is woken under its own monitor.
			PRINTDBG("("+pim_action+", "+opp_args+")");
			switch (pim_action)
			{
			case 0: /* IM_ACTION_READ */
				{
					PRINTDBG("() > IM_ACTION_READ:");
					Object[] dsrl_args = (Object[] )opp_args;
					byte[] data_buffer = (byte[] )((byte[] )dsrl_args[3]);
					int offset = (int )dsrl_args[4];
					int length = (int )dsrl_args[5];
					Object oprl_caller  = dsrl_args[2];
					// A zero handle means m_close has already run; the reader gets only the error
					// text and no result, so read() throws IOException "socket closed".
					if (this.dsc_session.m_get_native_handle() == 0)
					{
						dsrl_args[1] = "socket closed";
						/*
						|  notify caller that read() has been aborted due to socket closed
						*/
						synchronized(oprl_caller)
						{
							PRINTDBG("() > iml_handle == 0 > notifyAll()");
							oprl_caller.notifyAll();
						}
						return;
					}
					// m_get_read_data returns the copied count, -1 once the session has been
					// marked closed and nothing was copied, or 0 otherwise; on -1 the native errno
					// is also put into the error slot.
					int iml_return = this.dsc_session.m_get_read_data(data_buffer, offset, length);
					if (iml_return < 0)
					{
						int iml_errno = this.dsc_session.m_get_errno();
						dsrl_args[1] = "socket connection failed "+
																																iml_errno;
					}
					PRINTDBG("() > read: in="+length+" ret="+iml_return);
					// The result and the available decrement are published inside the caller's
					// monitor, so read() cannot see one update without the other; with 800
					// available and 300 copied, available becomes 500.
					synchronized(oprl_caller)
					{
						dsrl_args[0] = iml_return;
						if (iml_return >= 0)
						{
							PRINTDBG("() > dsrl_args[IM_IDX_RESULT] = "+iml_return);
							/*
							|  available decreases by the number of bytes read
							*/
							this.imc_available -= iml_return;
						}
						PRINTDBG("() > notifyAll()");
						oprl_caller.notifyAll();
					}
					PRINTDBG("() > this.imc_available = "+this.imc_available);
					// Flow control: while native receiving is suspended and the session is still
					// open, receiving resumes once the unread backlog falls below half the read
					// limit. With a limit of 65536, 40000 left keeps it suspended, while 30000
					// (below 32768) calls m_receive_continue.
					if (iml_return >= 0)
					{
						if (this.dsc_session.m_is_receive_suspended() == true)
						{
							if (this.dsc_session.m_is_session_closed() == false)
							{
								PRINTDBG("() > session not closed!");
								if (this.imc_available < this.dsc_session.m_get_read_limit() / 2)
								{
									PRINTDBG("() > GOING TO CALL M_RECEIVE_CONTINUE");
									int iml_result = this.dsc_session.m_receive_continue();
									PRINTDBG("():"+" iml_result="+iml_result);
								}
							}
						}
					}
				}
				break;
			// Resumes native receiving without the backlog test applied after a read.
			case 1: /* IM_ACTION_CONTINUE */
				{
					PRINTDBG("() > IM_ACTION_CONTINUE:");
					this.dsc_session.m_receive_continue();
				}
				break;
			case 2: /* IM_ACTION_CLOSE */
				{
					PRINTDBG("() > IM_ACTION_CLOSE:");
					PRINTDBG("() > IM_ACTION_CLOSE: going to call dsc_session.m_close()");
					// Closes the whole session, not only the input side, so the output stream's
					// close() afterwards finds a zero handle and throws "already closed".
					this.dsc_session.m_close();
					Object[] dsrl_args = (Object[] )opp_args;
					/*
					|  result 0 lets close() return
					*/
					dsrl_args[0] = 0;
					PRINTDBG("() > IM_ACTION_CLOSE: going to set 0 to dsrl_args[IM_IDX_RESULT] (dsrl_args[IM_IDX_RESULT] = "+dsrl_args[0]+")");
					// close() waits on this stream, so it is notified after the 0 result is
					// stored.
					Object oprl_caller  = dsrl_args[2];
					synchronized(oprl_caller)
					{
						oprl_caller.notifyAll();
					}
				}
				break;
			default:
				{
					PRINTDBG("() > unknown action "+pim_action);
				}
				break;
			} // switch (pim_action)
			PRINTDBG("() > end");
		}
		
		public synchronized void
		m_session_closed()
		{
			PRINTDBG("()");
			// Called by the session when it closes; marks the stream closed and wakes every
			// blocked reader so the first wait loop of read() ends.
			this.boc_closed = true;
			PRINTDBG("() > this.strc_error = "+this.strc_error+", this.boc_closed = "+this.boc_closed);
			notifyAll();
		}
		
		@Override
		public synchronized void
		close() throws IOException
		{
			PRINTDBG("() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			PRINTDBG("()");
			PRINTDBG("() > test > this.imc_available = "+this.imc_available);
			// A zero handle means the session was already closed by either stream's close, by
			// m_close or by m_async_close, so a second close throws instead of returning quietly.
			if (this.dsc_session.m_get_native_handle() == 0)
			{
				PRINTDBG("() > throw new IOException(already closed)");
				throw new IOException("already closed");
			}
			// Three slots suffice here: result, error text and the stream to notify; action 2 is
			// the close action of workthread_run.
			Object[] dsrl_args = new Object[3];
			dsrl_args[2] = this;
			PRINTDBG("() > going to invoke async IM_ACTION_CLOSE");
			if (this.dsc_fdselector.m_invoke_async(this, 2, dsrl_args) == false)
			{
				throw new IOException("m_invoke_async has failed");
			}
			// The worker stores 0 as the result after closing, which ends this loop; each wait
			// releases this stream's monitor so the worker can synchronize on it.
			while (dsrl_args[0] == null) // repeat until the close action has finished
			{
				String strl_exception = (String )dsrl_args[1];
				if (strl_exception != null)
				{
					PRINTDBG("() > going to set the strl_exception to "+strl_exception);
					this.strc_error = strl_exception;
					throw new IOException(strl_exception);
				}
				try
				{
					PRINTDBG("() > before wait()");
					wait();
					PRINTDBG("() > after wait()");
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			// m_close has already set this through m_session_closed; the store keeps the flag true
			// whichever path closed the session.
			this.boc_closed = true;
			PRINTDBG("() > done!");
		}
		
	} // class dsd_wsminputstream
	
	/*==========================================================================*\
	|  public static class dsd_wsmoutputstream
	\*==========================================================================*/
	public static class
	dsd_wsmoutputstream
		extends OutputStream
			implements i_workthread_runnable
	{
		/*----------------------------------------------------------------------*\
		|                                Attributes                              |
		\*----------------------------------------------------------------------*/
		/*
		|  from c'tor
		*/
		private final dsd_fdselector dsc_fdselector;

		/**
		 * Session whose native handle n_send_data writes to; its close event and m_close reach
		 * this stream through m_session_closed.
		 */
		private final dsd_session dsc_session;

		/**
		 * Set by close() and by m_session_closed; once true, write() throws and the write action
		 * skips the native send.
		 */
		private boolean boc_closed;
		/**
		 * Mirrors the native send-blocked state that the session's event handler passes to
		 * m_suspend; while true, writers wait before queuing a send.
		 */
		private boolean boc_suspended;
		/**
		 * Set only when close() reports an error text; a writer waiting for resumption then throws
		 * it.
		 */
		private String strc_error;

		/*----------------------------------------------------------------------*\
		|                              Methods
		\*----------------------------------------------------------------------*/
		/*
		|  c'tor
		*/
		public
		dsd_wsmoutputstream(dsd_fdselector pdsl_fdselector, dsd_session pdsl_session)
		{
			PRINTDBG("("+pdsl_fdselector+", "+pdsl_session+")");
			this.dsc_fdselector = pdsl_fdselector;
			this.dsc_session = pdsl_session;
		}

		@Override
		public void
		write(int im_b) throws IOException
		{
			PRINTDBG("("+im_b+")");
			// Sends the low 8 bits of the int as a one-element array, so 0x1FF goes out as 0xFF.
			write(new byte[] { (byte )im_b }, 0, 1);
		}
		
		@Override
		public void
		write(byte[] dsp_buffer) throws IOException
		{
			PRINTDBG("("+dsp_buffer+")");
			// Passes the whole array; a null array fails on the length access before the checks of
			// the three-argument form.
			write(dsp_buffer, 0, dsp_buffer.length);
		}
		
		@Override
		public void
		write(byte[] dsp_buffer, int imp_start, int imp_length) throws IOException
		{
			
			PRINTDBG("("+dsp_buffer+", "+imp_start+", "+imp_length+")");
			// Argument checks run before any state test, so a zero length returns even on a closed
			// stream; the sum test catches int overflow, e.g. start 2147483000 plus length 1000
			// wraps negative and is rejected.
			if (dsp_buffer == null)
			{
				throw new NullPointerException();
			}
			else if (imp_start < 0 || imp_length < 0 || imp_start + imp_length < 0)
			{
				throw new IndexOutOfBoundsException();
			}
			else if (imp_length == 0) // nothing to write
			{
				PRINTDBG("() > must not write anything");
				return;
			}
			else if (this.boc_closed == true)
			{
				// This test runs outside the monitor; the suspend loop tests closure again under
				// the monitor.
				throw new IOException("output stream is closed");
			}
			// Every wait below releases this monitor, which the write action and m_suspend must
			// hold to store results and notify.
			synchronized(this)
			{
				for (;;) // LBL_SEND_AGAIN
				{
					// Loops until sending resumes; closure or a stored error ends the wait with an
					// IOException, an interrupt with InterruptedIOException.
					for (;;)
					{
						if (this.boc_suspended == false) break;
						/*
						|  this means: the send buffer is full, so wait
						|  until sending has been resumed.
						*/
						if (this.strc_error != null) throw new IOException(this.strc_error);
						if (this.boc_closed == true) throw new IOException("output stream is closed");
						try
						{
							PRINTDBG("() > while(boc_suspended) > going to wait");
							wait();
							PRINTDBG("() > while(boc_suspended) > wait done");
						}
						catch (InterruptedException e)
						{
							InterruptedIOException e2 = new InterruptedIOException("thread interrupted");
							throw e2;
						}
					} // for (;;)
					int iml_sent_now;
					// Same slot layout as the input stream: result, error text, the stream to
					// notify, then buffer, current start and remaining length.
					Object[] dsrl_args = new Object[6];
					dsrl_args[2] = this;
					
					dsrl_args[3] = dsp_buffer;
					dsrl_args[4] = imp_start;
					dsrl_args[5] = imp_length;
					PRINTDBG("() > m_invoke_async(IM_ACTION_WRITE)");
					// Action 0 is the write action of this class's workthread_run, which stores
					// the count it sent in slot 0.
					this.dsc_fdselector.m_invoke_async(this, 0, dsrl_args);
					for (;;)
					{
						Integer iorl_result = (Integer )dsrl_args[0];
						if (iorl_result != null)
						{
							PRINTDBG("() > dsrl_args[IM_IDX_RESULT] != null > return");
							// The write action stores an error text only together with a negative
							// count, so the text is tested before the count is used.
							if (dsrl_args[1] != null)
							{
								PRINTDBG("() > dsrl_args[IM_IDX_EXCEPTION] != null > throw Exception");
								throw new IOException((String )dsrl_args[1]);
							}
							// Partial sends loop back: writing 1000 bytes from start 0 when the
							// native side takes 600 sets start to 600 and length to 400, then
							// checks suspension again and queues another action for the rest.
							iml_sent_now = (int )iorl_result;
							imp_start += iml_sent_now;
							imp_length -= iml_sent_now;
							if (imp_length > 0)
							{
								PRINTDBG("() > dsrl_args[IM_IDX_RESULT] != null > continue LBL_SEND_AGAIN");
								break; // goto LBL_SEND_AGAIN;
							}
							// Returns only once the remaining length reaches zero.
							return;
						} // if (iorl_result != null)
						try
						{
							PRINTDBG("() > going to wait");
							wait();
							PRINTDBG("() > after wait");
						}
						catch (InterruptedException e)
						{
							InterruptedIOException e2 = new InterruptedIOException("thread interrupted");
							throw e2;
						}
					} // for (;;)
				} // LBL_SEND_AGAIN
			} // synchronized(this)
		}
		
		public synchronized void
		m_suspend(boolean pbo_value)
		{
			PRINTDBG("("+pbo_value+")");
			// A repeated value is ignored, so a send-blocked event that reports the current state
			// wakes nobody.
			if (this.boc_suspended == pbo_value)
			{
				PRINTDBG("() > nothing to do");
				return;
			}
			boolean bol_old = this.boc_suspended;
			this.boc_suspended = pbo_value;
			// Only the change from suspended to running wakes waiters; entering suspension needs
			// no notify because writers test the flag before each send.
			if (bol_old == true)
			{
				PRINTDBG("() > going to notifyAll");
				notifyAll();
			}
			else
			{
				PRINTDBG("() > must NOT notifyAll");
			}
		}

		public synchronized void
		m_session_closed()
		{
			PRINTDBG("()");
			// Called when the session closes; writers blocked in the suspend loop wake and throw
			// "output stream is closed".
			this.boc_closed = true;
			PRINTDBG("() > this.strc_error = "+this.strc_error+", this.boc_closed = "+this.boc_closed);
			notifyAll();
		}
		
		@Override
		public synchronized void
		close() throws IOException
		{
			PRINTDBG("()");
			// As with the input stream, a zero handle after any close makes this throw "already
			// closed".
			if (this.dsc_session.m_get_native_handle() == 0)
			{
				PRINTDBG("() > throw new IOException(already closed)");
				throw new IOException("already closed");
			}
			Object[] dsrl_args = new Object[3];
			dsrl_args[2] = this;
			PRINTDBG("() > going to invoke async IM_ACTION_CLOSE");
			// Action 1 is the close action in this class, whereas the input stream uses 2.
			if (this.dsc_fdselector.m_invoke_async(this, 1, dsrl_args) == false)
			{
				throw new IOException("m_invoke_async has failed");
			}
			while (dsrl_args[0] == null) // repeat until the close action has finished
			{
				String strl_exception = (String )dsrl_args[1];
				if (strl_exception != null)
				{
					PRINTDBG("() > going to set the strl_exception to "+strl_exception);
					this.strc_error = strl_exception;
					throw new IOException(strl_exception);
				}
				try
				{
					PRINTDBG("() > before wait()");
					wait();
					PRINTDBG("() > after wait()");
				} catch (InterruptedException e) {
					InterruptedIOException e2 = new InterruptedIOException("thread interrupted");
					throw e2;
				}
			}
			// Marks the stream closed once the native session is gone; m_close has already woken
			// waiting writers.
			this.boc_closed = true;
			PRINTDBG("() > done!");
		}
		
		/*
		|  workthread callback
		*/
		@Override
		public void
		workthread_run(int pim_action, Object opp_args)
		{
			PRINTDBG("("+pim_action+", "+opp_args+")");
			PRINTDBG("() > GOING TO SEND DATA!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			switch (pim_action)
			{
			case 0: /* IM_ACTION_WRITE */
				{
					Object[] dsrl_args = (Object[] )opp_args;
					byte[] data_buffer = (byte[] )dsrl_args[3];
					int offset = (int )dsrl_args[4];
					int length = (int )dsrl_args[5];
					dsd_wsmoutputstream dsl_stream = (dsd_wsmoutputstream )dsrl_args[2];
					PRINTDBG("() > IM_ACTION_WRITE");
					// -1 stands for "not sent" when the stream is already closed, which makes
					// write() throw "socket closed".
					int iml_send = -1;
					if (this.boc_closed == false) // if it is closed we do not want to access handle!
					{
						long ill_handle = this.dsc_session.m_get_native_handle();
						PRINTDBG("() > IM_ACTION_WRITE > going to call n_send_data()");
						// The return of n_send_data is taken as the number of bytes accepted, the
						// amount write() advances by; a negative value reports failure.
						iml_send = dsd_session.n_send_data(ill_handle, data_buffer, offset, length);
						PRINTDBG("() > IM_ACTION_WRITE done!");
					}
					// Result and error text are stored inside the stream's monitor before
					// notifyAll, so write() sees both together.
					synchronized(dsl_stream)
					{
						PRINTDBG("() > iml_send = "+iml_send);
						if (iml_send < 0)
						{
							PRINTDBG("() > iml_send < 0 > going to set the exception text");
							dsrl_args[1] = "socket closed";
						}
						dsrl_args[0] = new Integer(iml_send);
						dsl_stream.notifyAll();
					}
				}
				break;
			case 1: /* IM_ACTION_CLOSE */
				{
					PRINTDBG("() > IM_ACTION_CLOSE:");
					PRINTDBG("() > IM_ACTION_CLOSE: going to call dsc_session.m_close()");
					// Closes the whole session, input side included, through dsd_session.m_close.
					this.dsc_session.m_close();
					Object[] dsrl_args = (Object[] )opp_args;
					/*
					|  result 0 lets close() return
					*/
					dsrl_args[0] = 0;
					PRINTDBG("() > IM_ACTION_CLOSE: going to set 0 to dsrl_args[IM_IDX_RESULT] (dsrl_args[IM_IDX_RESULT] = "+dsrl_args[0]+")");
					Object oprl_caller  = dsrl_args[2];
					synchronized(oprl_caller)
					{
						oprl_caller.notifyAll();
					}
				}
				break;
			default:
				{
					PRINTDBG("() > unknown action "+pim_action);
				}
				break;
			} // switch (pim_action)
			PRINTDBG("() > end");
		}
		
	} // class dsd_wsmoutputstream

	/*==========================================================================*\
	|                              		Creation
	\*==========================================================================*/
	public static dsd_wsm
	create(i_resource_provider pcp_provider, dsd_fdselector pdsp_selector)
	throws IOException, GeneralSecurityException
	{
		synchronized(dsd_wsm.class)
		{
			// ims_loadstate records loading of the native library for the whole process: 0 not yet
			// tried, 1 loaded, -1 failed. A call tries loading only while the state is 0; after a
			// recorded failure, calls return null without trying again.
			if (ims_loadstate == 0)
			{
				try
				{
					boolean boc_success = pcp_provider.m_install_and_load_jnilib(
																															"hob.cuc.jnisyswsm");
					if (boc_success == false)
					{
						ims_loadstate = -1;
						return null;
					}
				} catch (Throwable e2) {
					// When rethrow_system_critical returns, the failure is recorded, reported on
					// standard error, and null is returned as for an unsuccessful load.
					c_datahelper.rethrow_system_critical(e2);
					ims_loadstate = -1;
					System.err.println("Unable to load class hob.cuc.dsd_wsm. Reason: "+e2);
					return null;
				}
				// Set under the class-level lock after a successful load, so concurrent callers do
				// not load the library twice.
				ims_loadstate = 1;
			}
			else if (ims_loadstate < 0)
			{
				return null;
			}
		} // synchronized(dsd_wsm.class)
		/*
		|  this class' resource
		*/
		String strl_base = pcp_provider.m_get_resource_path("hob.sec.hlsecbundle");
		// Each call creates a new instance with its own native context, though the library is
		// loaded once; the provider's resource path becomes the base passed to n_init.
		dsd_wsm secl_instance = new dsd_wsm(pdsp_selector, strl_base);
		return secl_instance;
	}

	/**
	 * n_init returns the native context handle, 0 meaning failure; n_clean_up releases it and is
	 * reached only through m_release_context.
	 */
	private native static long
	n_init(long ipp_uctx, String strp_hail_base)
	;

	private native static String
	n_get_ssl_version()
	;

	private native static
	boolean n_clean_up(long ipp_handle)
	;

	/*==========================================================================*\
	|                              Attributes
	\*==========================================================================*/
	/*
	|  given in c'tor
	*/
	private final dsd_fdselector dsc_fd_selector;

	/*
	|  process-wide
	*/
	private static int ims_loadstate;

	/*
	|  reference counting native handle
	*/
	private long   ilc_wsm_handle;
	/**
	 * Starts at 1 for this object's own reference; each registered session adds one and gives it
	 * back in m_close, and the native context is cleaned up when the count reaches zero.
	 */
	private int    imc_refcount;
	/**
	 * Guards m_clean_up so the own reference is given back at most once, whether through an
	 * explicit call or finalize.
	 */
	private boolean boc_own_released;

	/*==========================================================================*\
	|                              Methods
	\*==========================================================================*/
	private	dsd_wsm(dsd_fdselector pdsp_fdselector, String strp_hail_base)
	throws IOException
	{
		PRINTDBG("("+pdsp_fdselector+", "+strp_hail_base+")");
		// The selector's native context is passed to n_init along with the base path.
		long ill_uctx = pdsp_fdselector.m_get_native_context();
		this.dsc_fd_selector = pdsp_fdselector;

		// A non-null base gets a trailing separator, so "res" becomes "res/" where the separator
		// is '/'; null reaches the native side unchanged.
		if (strp_hail_base != null)
		{
			strp_hail_base += File.separator;
		}
		long ill_wsm_handle = n_init(ill_uctx, strp_hail_base);
		// A zero handle means n_init failed, and the constructor throws so no instance exists
		// without a context.
		if (ill_wsm_handle == 0)
		{
			throw new IOException("n_init() failed with error "+ill_wsm_handle);
		}
		this.ilc_wsm_handle = ill_wsm_handle;
		this.imc_refcount = 1;

		PRINTDBG("() > this.ilc_wsm_handle = "+this.ilc_wsm_handle);
	}

	/*==========================================================================*\
	|  class dsd_session
	\*==========================================================================*/
	public static class
	dsd_session
		implements i_fdselector_cb, i_workthread_runnable
	{
		/*----------------------------------------------------------------------*\
		|                                Attributes                              |
		\*----------------------------------------------------------------------*/
		final dsd_wsm dsc_wsm;

		/*
		|  session name
		*/
		private final String strc_name;

		/*
		|  server list, fetched once from the native side
		*/
		private String[] strrc_server_entries;

		/**
		 * Receives every GUI request and every connect and close notice from m_fdselector_event.
		 */
		private final i_session_events dsc_session_interface;

		/**
		 * Both streams are created at the end of the constructor and told about closure by m_close
		 * and by the closed event.
		 */
		private dsd_wsmoutputstream dsc_os;
		private dsd_wsminputstream dsc_is;

		/**
		 * Selector key for the native event; m_close removes it again.
		 */
		private final dsd_fdselector.dsd_fdselection_key dsc_gui_io_key;

		/**
		 * Native event handle created in the constructor and closed in m_close after the native
		 * session.
		 */
		private final long ilc_gui_io_key_event;

		/**
		 * Zero means closed: m_close sets it to 0, and m_fdselector_event, the read action and
		 * both stream close methods test it before using the native session.
		 */
		private long ilc_native_handle;

		/*
		|  prohibit re-finalization
		*/
		private boolean boc_finalized;

		/**
		 * Set by the connected event and cleared by the closed event.
		 */
		private boolean boc_session_connected;

		/**
		 * Set only by the closed event; it makes m_get_read_data return -1 instead of 0 when
		 * nothing was copied.
		 */
		private boolean boc_session_closed;

		/**
		 * Which GUI request the fields below answer: 0 proxy login, 1 password change, 2 server
		 * selection, 3 VMWHV call, and -1 once m_opercomm_continue has consumed it.
		 */
		private int   imc_opercomm_state;
		/**
		 * Arrays handed to the GUI callback for filling; m_opercomm_continue reads them back, so
		 * the callback must fill them before the continue call.
		 */
		private String[] strrc_opercomm_result;
		private int[] imrc_opercomm_result;
		private c_databuffer[] dsrc_opercomm_vmwhv_xml_result;
		private int[] imrc_opercomm_vmwhv_status;
		/*----------------------------------------------------------------------*\
		|                            JNI methods
		\*----------------------------------------------------------------------*/
		private native static
		long n_register_session(long ipp_wsm, String strp_name, long ipp_event_gui_io)
		;

		/**
		 * Passes the three certificate and key buffers with their lengths to the native session;
		 * m_set_ssl_certificates returns its result unchanged.
		 */
		private static native
int n_set_ssl_certificates
(
 long ill_handle, byte[] chrp_cacerts, int inp_cacerts_len,
 byte[] chrp_miscerts, int inp_miscerts_num, int inp_miscerts_len,
 byte[] chrp_privkeys, int inp_privkeys_len
 )
;
		
		/**
		 * Copies buffered bytes into the array at in_offset, up to in_length; m_get_read_data
		 * turns its result into a count, 0 or -1.
		 */
		private native static
int n_get_read_data
(
 long wsp_handle,
 byte[] p9_data_buffer,
 int in_offset,
 int in_length
 )
;

		/**
		 * Returns the server names offered for selection; m_get_opercomm_server_list caches them
		 * on first use.
		 */
		private native static
		ArrayList<String> n_get_opercomm_server_list(long ipp_wsm_handle)
		;
		
		/**
		 * Generic property accessors: each setting or query in this class is one of these calls
		 * with a fixed type number, and the setters turn a false return into
		 * IllegalArgumentException.
		 */
		private native static
		boolean n_set_string_prop(long ill_handle, int inp_type, String strp_val)
		;
		
		private native static
		String n_get_string_prop(long ill_handle, int inp_type)
		;
		
		private native static
		boolean n_set_byte_prop(long ill_handle, int inp_type, byte[] ptl_val, int inp_start,int inp_length)
		;
		
		private native static
		byte[] n_get_byte_prop(long ill_handle, int inp_type)
		;
		
		private native static
		boolean n_set_int_prop(long ill_handle, int inp_type, int imp_val)
		;

		private native static
		int n_get_int_prop(long ill_handle, int inp_type)
		;

		/**
		 * Triggers a native operation by number; this class uses 5 to continue after a GUI request
		 * and 7 to resume receiving.
		 */
		private native static
		int n_wsm_call(long ill_handle, int inp_call)
		;

		/*----------------------------------------------------------------------*\
		|                                Methods
		\*----------------------------------------------------------------------*/
		public void
		m_set_opercomm_user(String strp_val)
		{
			PRINTDBG("("+strp_val+")");
			// String property 0 carries the user name that m_opercomm_continue sends after a login
			// request.
			if (n_set_string_prop(this.ilc_native_handle, 0, strp_val) == false)
			{
				throw new IllegalArgumentException("m_set_opercomm_user failed");
			}
		}

		public void
		m_set_opercomm_password(String strp_val)
		{
			// Password setters log a mask instead of the value.
			PRINTDBG("(***)");
			if (n_set_string_prop(this.ilc_native_handle, 1, strp_val) == false)
			{
				throw new IllegalArgumentException("m_set_opercomm_user failed");
			}
		}

		public void
		m_set_opercomm_new_password(String strp_val)
		{
			PRINTDBG("(***)");
			if (n_set_string_prop(this.ilc_native_handle, 2, strp_val) == false)
			{
				throw new IllegalArgumentException("m_set_opercomm_user failed");
			}
		}

		public void
		m_set_opercomm_server_entry(String strp_val)
		{
			PRINTDBG("("+strp_val+")");
			if (n_set_string_prop(this.ilc_native_handle, 3, strp_val) == false)
			{
				throw new IllegalArgumentException("m_set_opercomm_user failed");
			}
		}

		public void
		m_set_opercomm_vmwhv_data(c_databuffer dsp_data)
		{
			PRINTDBG("("+dsp_data+")");
			// Sends the buffer's used range (data, start, length) as byte property 2, the same
			// number m_get_opercomm_vmwhv_data reads.
			if (n_set_byte_prop(this.ilc_native_handle,
					2, dsp_data.get_data(), dsp_data.get_start(), dsp_data.get_length()) == false)
			{
				throw new IllegalArgumentException("m_set_opercomm_vmwhv_data failed");
			}
		}

		public void
		m_set_opercomm_vmwhv_result(int inp_val)
		{
			PRINTDBG("("+inp_val+")");
			// Int property 7 carries the status the VMWHV callback left in imrp_status[0].
			if (n_set_int_prop(this.ilc_native_handle, 7, inp_val) == false)
			{
				throw new IllegalArgumentException("m_set_opercomm_vmwhv_result failed");
			}
		}
		
		public void
		m_set_ntlm_domain(String strp_domain)
		{
			PRINTDBG("("+strp_domain+")");
			// NTLM domain, user and password use string properties 7, 8 and 9.
			if (n_set_string_prop(this.ilc_native_handle, 7, strp_domain) == false)
			{
				throw new IllegalArgumentException("m_set_ntlm_domain failed");
			}
		}

		public void
		m_set_ntlm_user(String strp_user)
		{
			PRINTDBG("("+strp_user+")");
			if (n_set_string_prop(this.ilc_native_handle, 8, strp_user) == false)
			{
				throw new IllegalArgumentException("m_set_ntlm_user failed");
			}
		}

		public void
		m_set_ntlm_password(String strp_password)
		{
			PRINTDBG("(***)");
			if (n_set_string_prop(this.ilc_native_handle, 9, strp_password) == false)
			{
				throw new IllegalArgumentException("m_set_ntlm_password failed");
			}
		}

		/**
		 * Package-private so the output stream's write action can send with the session's handle
		 * directly.
		 */
		static native
int n_send_data
(
 long ill_handle,
 byte[] p9_data_buffer,
 int ilp_offset,
 int ilp_length
 )
;

		private static native
		int n_start(long ill_handle)
		;

		private static native
		void n_close(long ill_handle)
		;

		/*----------------------------------------------------------------------*\
		|                                Public Methods
		\*----------------------------------------------------------------------*/
		dsd_session(dsd_wsm pdsp_wsm, String strp_name, i_session_events dsp_session_interface)
		throws IOException
		{
			// Order matters: the native event exists before registration, a failed registration
			// closes that event before throwing, and only a successful one takes a reference on
			// the outer context.
			PRINTDBG("("+pdsp_wsm+", "+strp_name+", "+dsp_session_interface+")");
			this.dsc_session_interface = dsp_session_interface;
			this.dsc_wsm = pdsp_wsm;
			this.strc_name = strp_name;

			long ill_wsm_handle = pdsp_wsm.m_get_native_handle();
			dsd_fdselector dsl_fdselector = pdsp_wsm.m_get_fdselector();

			long ill_event_gui = dsd_fdselector_native.n_create_event();
			PRINTDBG("() > > ill_event_gui = "+ill_event_gui);

			long ill_session_handle = n_register_session(ill_wsm_handle, strp_name, ill_event_gui);
			if (ill_session_handle == 0)
			{
				dsd_fdselector_native.n_close_event(ill_event_gui);
				throw new IOException("n_register_session() has failed");
			}

			this.ilc_native_handle = ill_session_handle;
			// The matching release is in m_close, which also sets the handle to zero.
			pdsp_wsm.m_aquire_context();

			// Registers the event with the selector with this session as callback, so
			// m_fdselector_event runs when the native side signals it.
			this.dsc_gui_io_key = dsl_fdselector.m_add_key(ill_event_gui,
																															1,
																															strp_name + " gui/io", this);
			this.ilc_gui_io_key_event = ill_event_gui;
			// On non-Windows systems the key also gets request flags 1.
			if (c_system.is_os_windows() == false)
			{
				dsl_fdselector.m_set_request_flags(this.dsc_gui_io_key, 1);
			}

			// Both streams use the outer object's selector for their actions.
			this.dsc_is = new dsd_wsminputstream(pdsp_wsm.m_get_fdselector(), this);
			this.dsc_os = new dsd_wsmoutputstream(pdsp_wsm.m_get_fdselector(), this);
		}

		/*
		|  methods for input stream
		*/
		int
		m_get_read_data(byte[] dsp_buffer, int ilp_offset, int ilp_length)
		{
			PRINTDBG("("+dsp_buffer+")");

			// Maps the native result: a positive count is returned as is; otherwise -1 once the
			// closed event has arrived, else 0. A native 0 before the close gives 0, the same 0
			// after it gives -1.
			int iml_result = n_get_read_data(this.ilc_native_handle,
																			 dsp_buffer, ilp_offset, ilp_length);
			if (iml_result > 0)
			{
				return iml_result;
			}
			else if (this.boc_session_closed == true)
			{
				PRINTDBG("() > boc_session_closed > return -1");
				return -1;
			}
			PRINTDBG("() > !boc_session_closed > return 0");
			return 0;
		}

		private int
		m_get_read_data_len()
		{
			PRINTDBG("()");
			// Int property 4 is the length of data buffered natively, which the read event passes
			// to m_set_available.
			int iml_result = n_get_int_prop(this.ilc_native_handle, 4);
			return iml_result;
		}

		boolean
		m_is_receive_suspended()
		{
			PRINTDBG("()");
			// Int property 9 is nonzero while native receiving is suspended; m_receive_continue
			// clears it.
			boolean bol_suspended = (int )n_get_int_prop(this.ilc_native_handle, 9) != 0;
			PRINTDBG("() > bol_suspended "+bol_suspended);
			return bol_suspended;
		}

		private boolean
		m_is_send_suspended()
		{
			PRINTDBG("()");
			// Int property 10 reports the send side; the send-blocked event copies it to the
			// output stream.
			int bol_suspended = (int )n_get_int_prop(this.ilc_native_handle, 10);
			return bol_suspended != 0;
		}

		boolean
		m_is_session_closed()
		{
			PRINTDBG("()");
			// Reflects only the closed event; m_close zeroes the handle but leaves this flag
			// unchanged.
			boolean bol_return = this.boc_session_closed;
			PRINTDBG("() > return "+bol_return);
			return bol_return;
		}

		private String
		m_get_opercomm_message()
		{
			PRINTDBG("()");
			// String property 6 is the message passed along with a GUI request.
			String strl_result = (String )n_get_string_prop(this.ilc_native_handle, 6);
			return strl_result;
		}

		private int
		m_get_event_flags()
		{
			PRINTDBG("()");
			// Int property 0 holds the event bits m_fdselector_event dispatches on.
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 0);
			return iml_result;
		}

		private int
		m_get_opercomm_tim()
		{
			PRINTDBG("()");
			// Int property 1 selects the kind of GUI request; int property 2 says what data it
			// asks for.
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 1);
			return iml_result;
		}

		private int
		m_get_opercomm_action_flags()
		{
			PRINTDBG("()");
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 2);
			return iml_result;
		}
		
		private boolean
		m_get_opercomm_new_password_needed()
		{
			PRINTDBG("()");
			// Int property 11 decides whether the password-change request adds GUI flag 0x08.
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 11);
			return iml_result != 0;
		}
		
		private String[]
		m_get_opercomm_server_list()
		{
			PRINTDBG("()");
			// Fetched once and cached; later requests reuse the same array, including any changes
			// a callback made to it.
			if (this.strrc_server_entries == null)
			{
				PRINTDBG("() > get entries from native side");
				ArrayList<String> strl_list = n_get_opercomm_server_list(this.ilc_native_handle);
				int iml_count = strl_list.size();
				this.strrc_server_entries = strl_list.toArray(new String[iml_count]);
			}
			return this.strrc_server_entries;
		}
		
		private c_databuffer
		m_get_opercomm_vmwhv_data()
		{
			PRINTDBG("()");
			// A null byte property gives null; otherwise the whole array is wrapped from offset 0.
			byte[] ptl_result = (byte[] )n_get_byte_prop(this.ilc_native_handle, 2);
			if (ptl_result == null)
			{
				return null;
			}
			c_databuffer dsl_buf = new c_databuffer(ptl_result, 0, ptl_result.length);
			return dsl_buf;
		}

		private int
		m_get_opercomm_vmwhv_data_length()
		{
			PRINTDBG("()");
			// Int property 7 is tested for a value above 0 to choose between passing data or null
			// to the callback.
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 7);
			return iml_result;
		}

		public int
		m_get_rdg_redirection_flags()
		{
			PRINTDBG("()");
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 13);
			return iml_result;
		}

		private int
		m_get_session_result()
		{
			PRINTDBG("()");
			// Int property 5 goes to the callback as the level on connect and as errno on close.
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 5);
			return iml_result;
		}

		public int
		m_get_ssl_error()
		{
			PRINTDBG("()");
			// Error queries: int 3 and string 13 for SSL errors, int 14 and string 12 for the
			// connection; the read action appends int 14 to its failure text.
			int iml_result = (int )n_get_int_prop(this.ilc_native_handle, 3);
			return iml_result;
		}

		public String
		m_get_ssl_errstr()
		{
			PRINTDBG("()");
			String strl_result = (String )n_get_string_prop(this.ilc_native_handle, 13);
			return strl_result;
		}
		
		public int
		m_get_errno()
		{
			PRINTDBG("()");
			int iml_errno = (int )n_get_int_prop(this.ilc_native_handle, 14);
			PRINTDBG("() > iml_errno = "+iml_errno);
			return iml_errno;
		}

		public String
		m_get_errstr()
		{
			PRINTDBG("()");
			String strl_result = (String )n_get_string_prop(this.ilc_native_handle, 12);
			return strl_result;
		}

		/*----------------------------------------------------------------------*\
		|  Methods
		\*----------------------------------------------------------------------*/
		public void
		m_set_session_type(int imp_type)
		{
			// Int property 0 sets the session type.
			PRINTDBG("("+imp_type+")");
			if (n_set_int_prop(this.ilc_native_handle, 0, imp_type) == false)
			{
				throw new IllegalArgumentException("m_set_session_type failed");
			}
		}
		
		public void
		m_set_socks_message
		(
		 String strp_username,  /* optional, omitted when null */
		 String strp_password,  /* optional, omitted when null */
		 String strp_language,  /* optional, omitted when null */
		 String strp_direct,
		 String strp_termsrv    /* optional, omitted when null */
		 )
		{
			PRINTDBG("("+strp_username+", ***, "+strp_language
																											+", "+strp_direct+", "+strp_termsrv+")");
			/*
			|  determine length (UTF-8 needs at most 3 bytes per char)
			*/
			int iml_length = 1
											+ 1 + 3 * strp_direct.length();
			// Worst-case size: at most 3 UTF-8 bytes per char, plus the version byte and a zero
			// byte, and for each present option its terminator and the length of its key prefix
			// (9, 7, 9, 7). For direct "ab" and language "en" only: 1 + 1 + 6 = 8, plus 1 + 9 + 6
			// = 16, plus the 6 fixed bytes below, gives 30.
			if (strp_language != null)
			{
				iml_length += 1 + (9 + 3 * strp_language.length());
			}
			if (strp_username != null)
			{
				iml_length += 1 + (7 + 3 * strp_username.length());
			}
			if (strp_password != null)
			{
				iml_length += 1 + (9 + 3 * strp_password.length());
			}
			if (strp_termsrv != null)
			{
				iml_length += 1 + (7 + 3 * strp_termsrv.length());
			}
			iml_length += 1 /* terminator after direct */
																	+ 1 /* final terminator */
																	+ 1 /* 0x03 */
																	+ 1 /* 0x00 pad byte */
																	+ 1 /* 0x83 */
																	+ 1 /* 0x84 */;
			/*
			|  construct message
			*/
			c_datawriter dsl_writer = new c_datawriter(iml_length);
			// Layout: version 5, a zero byte, direct, a zero, each present option as key=value
			// followed by a zero, a final zero, then 0x03, 0x00, 0x83, 0x84. strp_direct must not
			// be null; the other parts are left out when null.
			dsl_writer.write_uint8(0x05); // socks version 5
			dsl_writer.write_uint8(0x00);
			dsl_writer.write_utf8_string(strp_direct);
			
			dsl_writer.write_uint8(0x00); // constant (0x00 terminator)
			if (strp_language != null)
			{
				dsl_writer.write_utf8_string("language=" + strp_language);
				dsl_writer.write_uint8(0x00); // constant (0x00 terminator)
			}
			if (strp_username != null)
			{
				dsl_writer.write_utf8_string("userid=" + strp_username);
				dsl_writer.write_uint8(0x00); // constant (0x00 terminator)
			}
			if (strp_password != null)
			{
				dsl_writer.write_utf8_string("password=" + strp_password);
				dsl_writer.write_uint8(0x00); // constant (0x00 terminator)
			}
			if (strp_termsrv != null)
			{
				dsl_writer.write_utf8_string("server=" + strp_termsrv);
				dsl_writer.write_uint8(0x00); // constant (0x00 terminator)
			}
			// This extra zero ends the option list, so with no options two zeros follow direct.
			dsl_writer.write_uint8(0x00); // constant (0x00 terminator)

			dsl_writer.write_uint8(0x03); // SERVER_IFLAGS_E = 3
			dsl_writer.write_uint8(0x00); // constant pad byte
			dsl_writer.write_uint8(0x83); // SERVER_ICHANNELS_E
			dsl_writer.write_uint8(0x84); // SERVER_ICHANNELS_F
			dsl_writer.mark_end();
			// Stored as byte property 1 for the native side.
			if (n_set_byte_prop(this.ilc_native_handle, 1, dsl_writer.get_data(),
																											 dsl_writer.get_start(), dsl_writer.get_length()) == false)
			{
				throw new IllegalArgumentException("m_set_socks_message failed");
			}
		}

		public void
		m_set_proxies(int[] imrp_types, String[] strrp_hosts, int[] imrp_ports)
		{
			int iml_idx = 0;
			int iml_count = imrp_types.length;
			// Builds a count byte followed, for each proxy, by a type byte, a one-byte host
			// length, the ASCII host and the port as decimal text; the three arrays are read by
			// the same index and their count comes from imrp_types.length.
			c_datawriter dsl_writer = new c_datawriter(1 + (iml_count * 1 + 255 + 10));
			dsl_writer.write_uint8(iml_count);
			for (iml_idx = 0; iml_idx < iml_count; iml_idx++)
			{
				dsl_writer.write_uint8(imrp_types[iml_idx]);
				// IDN.toASCII turns an internationalized host into its ASCII form; the length byte
				// counts that form, not the original string.
				String strl_host = IDN.toASCII(strrp_hosts[iml_idx]);
				// A length above 255 cannot fit the one-byte field and is rejected.
				if (strl_host.length() > 255)
				{
					throw new IllegalArgumentException("maximum length exceeded for IDN "+strl_host);
				}
				dsl_writer.write_uint8(strl_host.length());
				dsl_writer.write_ascii_string(strl_host);
				// The port follows the host as plain digits with no length or separator, so port
				// 8080 adds the four bytes "8080".
				String strl_port = Integer.toString(imrp_ports[iml_idx]);
				dsl_writer.write_ascii_string(strl_port);
			}
			dsl_writer.mark_end();
			// Stored as byte property 0.
			if (n_set_byte_prop(this.ilc_native_handle, 0, dsl_writer.get_data(),
																											 dsl_writer.get_start(), dsl_writer.get_length()) == false)
			{
				throw new IllegalArgumentException("m_set_proxies failed");
			}
		}

		public void
		m_set_target_ineta(String strp_ineta)
		{
			PRINTDBG("("+strp_ineta+")");
			if (n_set_string_prop(this.ilc_native_handle, 4, strp_ineta) == false)
			{
				throw new IllegalArgumentException("m_set_target_ineta failed");
			}
		}

		public void
		m_set_target_port(int imp_port)
		{
			PRINTDBG("("+imp_port+")");
			if (n_set_int_prop(this.ilc_native_handle, 5, imp_port) == false)
			{
				throw new IllegalArgumentException("m_set_target_port failed");
			}
		}

		public void
		m_set_target_inetas(String[] strrp_ineta, int[] imrp_port)
		{
			StringBuilder dsl_builder = new StringBuilder();
			int iml_idx = 0;
			int iml_count = strrp_ineta.length;
			for (;;)
			{
				String strl_ineta = strrp_ineta[iml_idx];
				String strl_port = Integer.toString(imrp_port[iml_idx]);
				dsl_builder.append(strl_ineta);
				dsl_builder.append(':');
				dsl_builder.append(strl_port);
				iml_idx++;
				// Breaking before the append keeps a separator off the end.
				if (iml_idx == iml_count) break;
				dsl_builder.append(';');
			}
			// String property 5; the single-target setters use string property 4 and int property
			// 5.
			if (n_set_string_prop(this.ilc_native_handle, 5, dsl_builder.toString()) == false)
			{
				throw new IllegalArgumentException("m_set_target_inetas failed");
			}
		}

		public int
		m_set_ssl_certificates
		(
		 byte[] ptp_cacerts,    int ilp_cacerts_len,
		 byte[] ptp_miscerts,   int ilp_miscerts_num, int ilp_miscerts_len,
		 byte[] ptp_privkeyiks, int ilp_privkeyiks_len
		 )
		{
			PRINTDBG("("+this.ilc_native_handle+", "+ptp_cacerts+", "+ptp_miscerts
																												 +", "+ptp_privkeyiks+")");
			// The native result is returned unchanged rather than turned into an exception as the
			// setters do.
			int iml_result = n_set_ssl_certificates
			(this.ilc_native_handle, ptp_cacerts, ilp_cacerts_len, ptp_miscerts, ilp_miscerts_num,
				 ilp_miscerts_len, ptp_privkeyiks, ilp_privkeyiks_len);
			return iml_result;
		}

		public void
		m_set_wts_port(int imp_port)
		{
			PRINTDBG("("+imp_port+")");
			// WTS port and address are int property 6 and string property 10.
			if (n_set_int_prop(this.ilc_native_handle, 6, imp_port) == false)
			{
				throw new IllegalArgumentException("m_set_rdg_port failed");
			}
		}
		
		public void
		m_set_wts_ineta(String strp_ineta)
		{
			PRINTDBG("("+strp_ineta+")");
			if (n_set_string_prop(this.ilc_native_handle, 10, strp_ineta) == false)
			{
				throw new IllegalArgumentException("m_set_rdg_port failed");
			}
		}
		
		public int
		m_start()
		{
			PRINTDBG("()");
			// Runs on the caller's thread; m_async_start runs the same call through the selector.
			int iml_result = n_start(this.ilc_native_handle);
			return iml_result;
		}
		
		public int
		m_async_start()
		throws InvocationTargetException
		{
			PRINTDBG("()");
			// Slot 0 holds the array itself before dispatch; workthread_run fills the array
			// through c_iotools.async_return or async_exception, and the caller blocks in
			// c_iotools.async_wait and casts its result to Integer. m_async_close_no_wait,
			// m_async_opercomm_continue and m_async_create_session set up their arrays the same
			// way.
			Object[] dsrl_args = new Object[3];
			dsrl_args[0] = dsrl_args;
			this.dsc_wsm.m_get_fdselector().m_invoke_async(this, 0, dsrl_args);
			Integer dsl_result = (Integer )c_iotools.async_wait(dsrl_args);
			return dsl_result;
		}
		
		public void
		m_close()
		{
			PRINTDBG("()");
			// A zero handle means already closed, so repeated calls return at once.
			if (this.ilc_native_handle == 0L) return;
			dsd_fdselector dsl_fdselector = this.dsc_wsm.m_get_fdselector();
			try
			{
				// A key removal error is printed and closing goes on, so the native session is
				// still released.
				dsl_fdselector.m_remove_key(this.dsc_gui_io_key);
			}
			catch (IOException e)
			{
				e.printStackTrace(); // console
			}
			PRINTDBG("() >>>>>>>>>>>>>> going to call dsd_session.n_close()");
			// The handle is zeroed right after n_close, so m_fdselector_event, the read action and
			// both stream close methods treat the session as closed.
			dsd_session.n_close(this.ilc_native_handle);
			this.ilc_native_handle = 0L;
			// Gives back the reference taken in the constructor; the last release triggers
			// n_clean_up.
			this.dsc_wsm.m_release_context();
			PRINTDBG("() >>>>>>>>>>>>>> going to call n_close_event("+this.ilc_gui_io_key_event+")");
			// The event is closed after the key and the native session that used it.
			dsd_fdselector_native.n_close_event(this.ilc_gui_io_key_event);

			/*
			|  if the session is killed, the streams have to know
			*/
			if (this.dsc_is != null)
			{
				// Streams are told last, so blocked readers and writers wake after the native
				// session is gone.
				this.dsc_is.m_session_closed();
			}
			if (this.dsc_os != null)
			{
				this.dsc_os.m_session_closed();
			}
		}
		
		private Object[]
		m_async_close_no_wait()
		{
			PRINTDBG("()");
			// Queues action 2 and returns the array without waiting; finalize uses it directly and
			// m_async_close waits on it.
			Object[] dsrl_args = new Object[3];
			dsrl_args[0] = dsrl_args;
			this.dsc_wsm.m_get_fdselector().m_invoke_async(this, 2, dsrl_args);
			return dsrl_args;
		}
		
		public void
		m_async_close()
		throws InvocationTargetException
		{
			PRINTDBG("()");
			Object[] dsrl_args = m_async_close_no_wait();
			// Blocks until the close action has stored its result or exception.
			c_iotools.async_wait(dsrl_args);
		}
		
		public int
		m_opercomm_continue()
		{
			PRINTDBG("()");

			// The saved state is taken and reset to -1 before use, so each GUI request can be
			// continued once; a second call throws dsd_hob_error "bad opercomm state -1".
			int  iml_alloc   = this.imc_opercomm_state;
			this.imc_opercomm_state = -1;
			switch (iml_alloc)
			{
			// Password change: user, password and new password from slots 0 to 2 of the callback's
			// array, then native call 5.
			case 1:
				{
					String[] strrl_mixed = this.strrc_opercomm_result;
					this.m_set_opercomm_user(strrl_mixed[0]);
					this.m_set_opercomm_password(strrl_mixed[1]);
					this.m_set_opercomm_new_password(strrl_mixed[2]);
					int iml_err = n_wsm_call(this.ilc_native_handle, 5);
					return iml_err;
				}
			// Proxy login: only slots 0 and 1 are sent.
			case 0:
				{
					String[] strrl_mixed = this.strrc_opercomm_result;
					this.m_set_opercomm_user(strrl_mixed[0]);
					this.m_set_opercomm_password(strrl_mixed[1]);
					int iml_err = n_wsm_call(this.ilc_native_handle, 5);
					return iml_err;
				}
			case 2:
				{
					// Server selection: the callback's chosen index picks the entry, so index 1 in
					// {"a", "b"} sends "b".
					this.m_set_opercomm_server_entry(this.strrc_opercomm_result[this.imrc_opercomm_result[0]]);
					int iml_err = n_wsm_call(this.ilc_native_handle, 5);
					return iml_err;
				}
			// VMWHV call: the callback's XML buffer and status are sent.
			case 3:
				{
					c_databuffer[] dsrl_mixed = this.dsrc_opercomm_vmwhv_xml_result;
					int[] imrl_status = this.imrc_opercomm_vmwhv_status;
					this.m_set_opercomm_vmwhv_data(dsrl_mixed[0]);
					this.m_set_opercomm_vmwhv_result(imrl_status[0]);
					int iml_err = n_wsm_call(this.ilc_native_handle, 5);
					return iml_err;
				}
			} // switch
			throw new dsd_hob_error("bad opercomm state "+iml_alloc);
		}

		int
		m_receive_continue()
		{
			PRINTDBG("()");
			// Clears the receive-suspended property before asking the native side to resume with
			// call 7; a false return throws and skips the call.
			if (n_set_int_prop(this.ilc_native_handle, 9, 0) == false)
			{
				throw new IllegalArgumentException("m_set_receive_suspend failed");
			}
			return n_wsm_call(this.ilc_native_handle, 7);
		}

		public int
		m_get_read_limit()
		{
			PRINTDBG("()");
			// Int property 8; the read action resumes receiving once the backlog falls below half
			// of it.
			int iml_result = n_get_int_prop(this.ilc_native_handle, 8);
			PRINTDBG("() > iml_limit = "+iml_result);
			return iml_result;
		}

		public int
		m_async_opercomm_continue()
		throws InvocationTargetException
		{
			PRINTDBG("()");
			Object[] dsrl_args = new Object[3];
			dsrl_args[0] = dsrl_args;
			// Action 1 runs m_opercomm_continue on the selector side and returns its code.
			this.dsc_wsm.m_get_fdselector().m_invoke_async(this, 1, dsrl_args);
			Integer dsl_result = (Integer )c_iotools.async_wait(dsrl_args);
			return dsl_result;
		}

		long
		m_get_native_handle()
		{
			PRINTDBG("()");
			return this.ilc_native_handle;
		}
		
		@Override
		protected void
		finalize()
		throws Throwable
		{
			PRINTDBG("()");
			super.finalize();
			// Queues a close without waiting; boc_finalized keeps a repeated finalize from queuing
			// another.
			if (this.boc_finalized == false)
			{
				m_async_close_no_wait();
			}
			this.boc_finalized = true;
		}

		public dsd_wsmoutputstream
		m_get_outputstream()
		{
			PRINTDBG("()");
			// Returns the same stream objects for the whole life of the session.
			return this.dsc_os;
		}

		public java.io.InputStream
		m_get_inputstream()
		{
			PRINTDBG("()");
			return this.dsc_is;
		}

		/*
		|  gui thread
		*/
		@Override
		public void
		m_fdselector_event(dsd_fdselector.dsd_fdselection_key pdsp_key)
		throws IOException
		{
			PRINTDBG("("+pdsp_key+")");

			PRINTDBG(" GUI CALLBACK");
			// A zero handle turns late events into no-ops.
			if (this.ilc_native_handle == 0L)
			{
				/*
				|  e.g. from previous key events while the object was closed
				*/
				return;
			}

			/*----------------------------------------------------------------------*\
			|                       Dispatch Callback
			|
			\*----------------------------------------------------------------------*/
			int iml_flags = m_get_event_flags();
			// Flags are read once per event and each set bit is handled in turn: read 1, GUI
			// request 2, wait-connect 4, send-blocked 0x10, connected 8, closed 32; closed comes
			// last, so data and connect notices are delivered before it.
			if ((iml_flags & 1) != 0)  /* IM_EVENT_TYPE_READ */
			{
				PRINTDBG("() > case IM_EVENT_TYPE_READ");
				// Holds the input stream's monitor while querying the length, the same lock the
				// read action uses for the available count; a length of 0 or less leaves the count
				// unchanged.
				synchronized (this.dsc_is)
				{
					int iml_data_len = m_get_read_data_len();
					if (iml_data_len <= 0)
					{
						PRINTDBG("() > case IM_EVENT_TYPE_READ > iml_data_len == 0");
					}
					else
					{
						this.dsc_is.m_set_available(iml_data_len);
					}
				}
			}
			if ((iml_flags & 2) != 0)  /* IM_EVENT_TYPE_GUI_REQUEST */
			{
				PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST");
				// The loop repeats only when a password-change request asks for nothing: that case
				// continues natively and reads the next request, while every other case leaves
				// after one callback or none.
				again:
					for (;;)
					{
						int iml_tim = this.m_get_opercomm_tim();
						int iml_action = this.m_get_opercomm_action_flags();
						switch (iml_tim)
						{
						// -1 and the VMWHV connect and error kinds end handling without a
						// callback.
						case -1: /* nothing requested */
							break again; // for (;;)
						case 5: /* IM_TIM_OC1_VMWHV_ERROR */
							PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_TIM_OC1_VMWHV_ERROR");
							break again; // for (;;)
						case 4: /* IM_TIM_OC1_VMWHV_CONNECT */
							PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_TIM_OC1_VMWHV_CONNECT");
							break again; // for (;;)
						case 3: /* IM_TIM_OC1_VMWHV_CALL */
							{
								// Flag 0x40 asks for VMWHV XML; the state and result arrays are
								// stored before the callback so m_opercomm_continue can read them
								// afterwards.
								if ((iml_action & 0x40) != 0) /* IM_ACTION_FLAG_GUI_IN_XML_VMWHV */
								{
									PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST"
																		+" > IM_ACTION_FLAG_GUI_IN_XML_VMWHV");
									iml_action &= ~0x40;
									/*
									|  the results are kept until continue
									*/
									int[] imrl_status = new int[1];
									c_databuffer[] dsrl_xml = new c_databuffer[1];
									this.imc_opercomm_state = 3; // VMWHV
									this.imrc_opercomm_vmwhv_status = imrl_status;
									this.dsrc_opercomm_vmwhv_xml_result = dsrl_xml;
									// The callback gets 1 and the data when native data is
									// present, otherwise 0 and null.
									if (this.m_get_opercomm_vmwhv_data_length() > 0 )
									{
										c_databuffer dsl_data_in = this.m_get_opercomm_vmwhv_data();
										this.dsc_session_interface.m_gui_opercomm_vmwhv(this, 1, dsl_data_in,
																													imrl_status, dsrl_xml);
									}
									else
									{
										this.dsc_session_interface.m_gui_opercomm_vmwhv(this, 0, null,
																													imrl_status, dsrl_xml);
									}
								}
								// Any bit left after clearing the handled flags is unknown and
								// raises dsd_hob_error.
								if (iml_action != 0)
								{
									throw new dsd_hob_error("some action flags are unknown "+iml_action+"!");
								}
								break again; // for (;;)
							} // 3: /* IM_TIM_OC1_VMWHV_CALL */
						case 2: /* OC1_SELECT_LINEENTRY */
							{
								// Flag 0x10 asks for a server choice from the cached list; the
								// callback stores its index in imrl_result[0].
								if ((iml_action & 0x10) != 0)  /* IM_ACTION_FLAG_GUI_IN_SERVER_E */
								{
									PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST"+
																		" > IM_ACTION_FLAG_GUI_IN_SERVER_E");
									iml_action &= ~0x10;
									String strl_message = this.m_get_opercomm_message();
									PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST"+
																		" > IM_ACTION_FLAG_GUI_IN_SERVER_E > strl_message = "+strl_message);
									String[] strrl_result = this.m_get_opercomm_server_list();
									int[] imrl_result = new int[1];
									this.imc_opercomm_state = 2; // SELECT_LINEENTRY
									this.strrc_opercomm_result = strrl_result;
									this.imrc_opercomm_result = imrl_result;
									this.dsc_session_interface.m_gui_opercomm_select_server(this, strl_message,
																																					strrl_result, imrl_result);
								}
								if (iml_action != 0)
								{
									throw new dsd_hob_error("some action flags are unknown "+iml_action+"!");
								}
								break again; // for (;;)
							} // 2: /* OC1_SELECT_LINEENTRY */
						case 1: /* OC1_CHANGEPASSWORD */
							{
								// Mask 14 covers action bits 0x02, 0x04 and 0x08, mapped to GUI
								// flags 0x01, 0x02 and 0x04, and 0x08 also adds GUI flag 0x08 when
								// a new password is required. Action 0x0C with a required new
								// password gives 0x02 | 0x04 | 0x08 = 0x0E.
								if ((iml_action & 14) != 0)  /* 14 == OC1_CHANGEPASSWORD flags mask */
								{
									int iml_gui_flags = 0;
									if ((iml_action & 0x02) != 0)  /* IM_ACTION_FLAG_IN_USERID */
									{
										PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_ACTION_FLAG_IN_USERID");
										iml_gui_flags |= 0x01;
									}
									if ((iml_action & 0x04) != 0)  /* IM_ACTION_FLAG_GUI_IN_PASSWORD */
									{
										PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_ACTION_FLAG_GUI_IN_PASSWORD");
										iml_gui_flags |= 0x02;
									}
									if ((iml_action & 0x08) != 0)  /* IM_ACTION_FLAG_GUI_IN_NEW_PASSWORD */
									{
										PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_ACTION_FLAG_GUI_IN_NEW_PASSWORD");
										iml_gui_flags |= 0x04;
										if ( this.m_get_opercomm_new_password_needed() )
										{
											iml_gui_flags |= 0x08;
										}
									}
									iml_action &= ~14;
									String strl_message = this.m_get_opercomm_message();
									PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > strl_message = "+strl_message);
									String[] strrl_result = new String[4];
									this.imc_opercomm_state = 1; /* OC1_CHANGEPASSWORD */
									this.strrc_opercomm_result = strrl_result;
									this.dsc_session_interface.m_gui_opercomm_radius_login(this, strl_message,
																																							iml_gui_flags, strrl_result);
								} // 1: OC1_CHANGEPASSWORD" mask
								else
								{
									/*
									|  nothing to ask: continue natively and fetch the next request
									*/
									n_wsm_call(this.ilc_native_handle, 5);
									// Returns to the top of the loop to read the next request
									// after native call 5.
									continue again;
								}
								if (iml_action != 0)
								{
									throw new dsd_hob_error("some action flags are unknown "+iml_action+"!");
								}
								break again; // for (;;)
							} // 1: OC1_CHANGEPASSWORD
						case 0: /* proxy login */
							{
								// Action bits 2 and 4 map to GUI flags 0x01 and 0x02; the
								// remaining action bits are not checked in this case.
								int iml_gui_flags = 0;
								if ((iml_action & 2) != 0)  /* IM_ACTION_FLAG_IN_USERID */
								{
									PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_ACTION_FLAG_IN_USERID");
									iml_gui_flags |= 0x01;
								}
								if ((iml_action & 4) != 0)  /* IM_ACTION_FLAG_GUI_IN_PASSWORD */
								{
									PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > IM_ACTION_FLAG_GUI_IN_PASSWORD");
									iml_gui_flags |= 0x02;
								}
								iml_action &= ~6;
								String strl_message = this.m_get_opercomm_message();
								// Exactly this message adds GUI flag 0x10.
								if ( strl_message.equals("Proxy server refused authentication!") )
								{
									iml_gui_flags |= 0x10;
								}
								PRINTDBG("() > case IM_EVENT_TYPE_GUI_REQUEST > strl_message = "+strl_message);
								// State 0 makes m_opercomm_continue send user and password from
								// slots 0 and 1.
								this.imc_opercomm_state = 0; // httpproxy Login
								String[] strrl_result = new String[4];
								this.strrc_opercomm_result = strrl_result;
								this.dsc_session_interface.m_gui_opercomm_proxy_login(this, strl_message,
																																							iml_gui_flags, strrl_result);
								break again; // for (;;)
							} // 0: proxy login
						default:
						{
						throw new dsd_hob_error("unknown TIM "+iml_tim);
						}
						}
					} // again: for (;;)
			}

			// Only informs the callback; no session state changes.
			if ((iml_flags & 4) != 0) /* IM_EVENT_TYPE_WAIT_CONNECT */
			{
				PRINTDBG("() > IM_EVENT_TYPE_WAIT_CONNECT");
				this.dsc_session_interface.m_session_wait_connect(this);
			}

			// The current native send state is copied, so the same event both blocks and unblocks
			// writers.
			if ((iml_flags & 0x10) != 0)  /* IM_EVENT_TYPE_SEND_BLOCKED */
			{
				PRINTDBG("() > IM_EVENT_TYPE_SEND_BLOCKED");
				boolean bol_suspended = m_is_send_suspended();
				this.dsc_os.m_suspend(bol_suspended);
			}

			// Bit 8 marks the session connected and passes int property 5 as the level.
			if ((iml_flags & 8) != 0)
			{
				int iml_level = m_get_session_result();
				this.boc_session_connected = true;
				this.dsc_session_interface.m_session_connected(this, iml_level);
			}

			if ((iml_flags & 32) != 0)  /* IM_EVENT_TYPE_CLOSED */
			{
				PRINTDBG("() > case IM_EVENT_TYPE_CLOSED");
				PRINTDBG("() > case IM_EVENT_TYPE_SESSION > IM_ACTION_SESSION_CLOSED > iml_flags = "+iml_flags);

				// Int property 5 again, passed to the callback as errno; both flags change before
				// the streams and the callback are told.
				int errno = m_get_session_result();
				this.boc_session_closed = true;
				this.boc_session_connected = false;

				PRINTDBG("() > going to close the streams");
				// Streams are told before the callback, so readers and writers already see closure
				// when it runs.
				this.dsc_is.m_session_closed();
				this.dsc_os.m_session_closed();
				PRINTDBG("() > going to call m_session_closed(this, "+errno+")");
				this.dsc_session_interface.m_session_closed(this, errno);
			}
			PRINTDBG("() > done!");
		}

		@Override
		public void
		workthread_run(int pim_action, Object opp_args)
		{
			PRINTDBG("("+pim_action+", "+opp_args+")");
			// Selector-side actions: 0 start, 1 continue, 2 close; each stores a result or the
			// thrown exception in the caller's array, so a failure reaches the waiting thread
			// rather than the selector.
			switch (pim_action)
			{
			case 0: /* IM_ASYNC_START */
				{
					PRINTDBG("() > IM_ASYNC_START");
					Object[] dsrl_args = (Object[] )opp_args;
					try
					{
						int iml_result = this.m_start();
						c_iotools.async_return(dsrl_args, iml_result);
					}
					catch (Throwable e2)
					{
						c_iotools.async_exception(dsrl_args, e2);
					}
				}
				break;
			case 1: /* IM_ASYNC_CONTINUE */
				{
					PRINTDBG("() > IM_ASYNC_CONTINUE");
					Object[] dsrl_args = (Object[] )opp_args;
					try
					{
						int iml_err = this.m_opercomm_continue();
						c_iotools.async_return(dsrl_args, iml_err);
					}
					catch (Throwable e3)
					{
						c_iotools.async_exception(dsrl_args, e3);
					}
				}
				break;
			case 2: /* IM_ASYNC_CLOSE */
				{
					PRINTDBG("() > IM_ASYNC_CLOSE");
					Object[] dsrl_args = (Object[] )opp_args;
					try
					{
						this.m_close();
						// Boolean.TRUE only marks completion; m_async_close ignores the value.
						c_iotools.async_return(dsrl_args, Boolean.TRUE);
					}
					catch (Throwable e4)
					{
						c_iotools.async_exception(dsrl_args, e4);
					}
				}
				break;
			}
		}
	} // class dsd_session

	/*==========================================================================*\
	|  Resource Management
	\*==========================================================================*/
	synchronized void
	m_aquire_context()
	{
		// The session constructor calls this after a successful registration.
		this.imc_refcount ++;
	}
	
	synchronized void
	m_release_context()
	{
		// Decrements first and returns while other holders remain. With the own reference and two
		// sessions the count is 3; m_clean_up and two m_close calls bring it to 0, and only the
		// last of them calls n_clean_up.
		this.imc_refcount --;
		if (this.imc_refcount > 0) return;

		PRINTDBG("()");

		long ill_wsm_handle = this.ilc_wsm_handle;
		if (ill_wsm_handle == 0L)
		{
			PRINTDBG("() > native handle is invalid");
			return;
		}
		// The handle is zeroed before n_clean_up, so a release past zero finds 0 and returns.
		this.ilc_wsm_handle = 0L;

		n_clean_up(ill_wsm_handle);
	}
	public void
	m_clean_up()
	{
		PRINTDBG("()");
		synchronized (this)
		{
			// The flag is set under this object's monitor, the same one m_release_context takes,
			// so concurrent calls release the own reference once.
			if (this.boc_own_released) return;
			this.boc_own_released = true;
			m_release_context();
		}
	}
	protected void
	finalize() throws Throwable
	{
		PRINTDBG("()");
		super.finalize();
		// Finalization gives back the own reference like an explicit m_clean_up; sessions still
		// open keep the context alive.
		m_clean_up();
	}
	public dsd_session
	m_create_session(String strp_name, i_session_events dsp_session_interface)
	throws IOException
	{
		PRINTDBG("("+strp_name+", "+dsp_session_interface+")");
		// Runs on the caller's thread and passes on IOException from registration.
		dsd_session dsl_result = new dsd_session(this, strp_name, dsp_session_interface);
		return dsl_result;
	}
	
	public dsd_session
	m_async_create_session(String strp_name, i_session_events strp_session_interface)
	throws InvocationTargetException
	{
		PRINTDBG("("+strp_name+", "+strp_session_interface+")");
		Object[] dsrl_args = new Object[5];
		// Slots 3 and 4 carry the name and callback for action 0 of workthread_run.
		dsrl_args[0] = dsrl_args;
		dsrl_args[3] = strp_name;
		dsrl_args[4] = strp_session_interface;
		this.dsc_fd_selector.m_invoke_async(this, 0, dsrl_args);
		dsd_session dsl_tun = (dsd_session)c_iotools.async_wait(dsrl_args);
		return dsl_tun;
	}
	
	long
	m_get_native_handle()
	{
		PRINTDBG("() > this.ilc_wsm_handle = "+this.ilc_wsm_handle);
		// Becomes 0 once the last reference is released.
		return this.ilc_wsm_handle;
	}
	
	dsd_fdselector
	m_get_fdselector()
	{
		PRINTDBG("() > this.dsc_fd_selector = "+this.dsc_fd_selector);
		return this.dsc_fd_selector;
	}

	public String m_get_ssl_version()
	{
		PRINTDBG("()");
		// Static native query, independent of this instance's context.
		return n_get_ssl_version();
	}

	public void
	workthread_run(int pim_action, Object opp_args)
	{
		PRINTDBG("("+pim_action+", "+opp_args+")");
		// Action 0 runs m_create_session on the selector side and posts the session or the
		// exception into the caller's array.
		switch (pim_action)
		{
		case 0: /* create session */
			{
				Object[]  dsrl_args = (Object[] )opp_args;
				try
				{
					dsd_session dsl_tun = this.m_create_session((String )dsrl_args[3],
							(i_session_events )dsrl_args[4]);
					c_iotools.async_return(dsrl_args, dsl_tun);
				}
				catch (Throwable e4)
				{
					c_iotools.async_exception(dsrl_args, e4);
				}
			}
			break;
		}
	}

	/*
	|  session callbacks to the GUI
	*/
	public interface
	i_session_events
	{
		/**
		 * Proxy login request; imp_flgs bit 0x01 asks for the user, 0x02 for the password, and
		 * 0x10 marks a refused authentication. The callback writes the user to strrp_result[0] and
		 * the password to [1] before m_opercomm_continue is called.
		 */
		public void
		m_gui_opercomm_proxy_login(dsd_session psp_session, String strp_message, int imp_flgs,
																														String[] strrp_result)
		;

		/**
		 * Called when the wait-connect bit arrives, with no data.
		 */
		public void
		m_session_wait_connect(dsd_session dsp_session)
		;

		/**
		 * Password-change request; flags 0x01 user, 0x02 password, 0x04 new password, 0x08 new
		 * password required; results go to slots 0 to 2.
		 */
		public void
		m_gui_opercomm_radius_login(dsd_session psp_session, String strp_ctx, int imp_flgs,
																														String[] strrp_result)
		;

		/**
		 * Server choice; the chosen index goes to imrp_result[0] and indexes strrp_entries.
		 */
		public void
		m_gui_opercomm_select_server(dsd_session dsp_session, String strp_ctx,
														String[] strrp_entries, int[] imrp_result)
		;

		/**
		 * inp_xml_len is 1 when dsp_xml_data holds native data and 0 with null data, not a byte
		 * count; the callback fills imrp_status[0] and dsrp_result[0].
		 */
		public void
		m_gui_opercomm_vmwhv(dsd_session dsp_session, int inp_xml_len,
					c_databuffer dsp_xml_data, int[] imrp_status, c_databuffer[] dsrp_result)
		;

		/**
		 * imp_level is int property 5, read when the connected bit arrives.
		 */
		public void
		m_session_connected(dsd_session dsp_session, int imp_level)
		;

		/**
		 * errno is int property 5, read when the closed bit arrives; both of the session's streams
		 * are already marked closed by then.
		 */
		public void
		m_session_closed(dsd_session dsp_session, int errno)
		;

	} // interface i_session_events

} // class dsd_wsm
