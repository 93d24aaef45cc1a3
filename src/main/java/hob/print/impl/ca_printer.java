/*
 * Base class for the printers: turns m_open, m_write and m_close into requests on a work thread
 * queue and runs each one through workthread_run, which calls the subclass's async step.
 * Subclasses report back through m_open_done, m_write_done and m_close_done. These update the open
 * flag and pass event code 0, 1 or 2, with the result, to the listener. Writes reach the subclass
 * only while the last open succeeded and no close has finished since.
 */
package hob.print.impl;

import hob.print.i_printer;
import hob.print.i_printer_listener;
import hob.threads.dsd_workthread_queue;
import hob.threads.i_workthread_runnable;

public abstract class ca_printer implements i_printer, i_workthread_runnable
{
    private final i_printer_listener dsc_printer_listener;
    
    private final static int CODE_OPEN = 0;
    private final static int CODE_WRITE = 1;
    private final static int CODE_CLOSE = 2;
    
    private final dsd_workthread_queue dsc_wtq;
    
    /**
     * Only m_open_done sets 1, and only on result 0; the start of an open and every close set it
     * back to 0.
     */
    private int imc_state; // closed==0, open==1
    private int count = 0;
    private int cnotnull = 0;
    
    protected ca_printer (i_printer_listener DSC_PRINTER_LISTENER)
    {
        dsc_printer_listener = DSC_PRINTER_LISTENER;
        dsc_wtq = new dsd_workthread_queue (this);
        imc_state = 0; // closed
    }
    
    protected void m_open_done (int imm_result,
    		                    Object umm_userdata)
    {
        // Any nonzero open result leaves the printer closed, so later writes are rejected without
        // reaching the subclass.
        imc_state = ((imm_result == 0) ? 1 : 0);
        
        dsc_printer_listener.m_printer_state_changed (0,
                                                      imm_result,
                                                      umm_userdata);
    }
    
    protected void m_write_done (int imm_result,
    		                     Object umm_userdata)
    {
        dsc_printer_listener.m_printer_state_changed (1,
                                                      imm_result,
                                                      umm_userdata);
    }
    
    protected void m_close_done (int imm_result,
    		                     Object umm_userdata)
    {
        imc_state = 0;
        
        dsc_printer_listener.m_printer_state_changed (2,
                                                      imm_result,
                                                      umm_userdata);
    }
    
    protected abstract void m_async_open (Object umm_userdata);
    
    protected abstract void m_async_write (byte[] byrr_buffer, 
                                           int imm_offset, 
                                           int imm_length, 
                                           Object umm_userdata);
    
    protected abstract void m_async_close (Object umm_userdata);
    
    
    public void m_write (byte[] byrr_buffer, 
                         int imm_offset, 
                         int imm_length, 
                         Object umm_userdata)
    {
        // The arguments travel in one array; offset and length are boxed here and unboxed in
        // workthread_run, and the fifth slot stays null.
        dsc_wtq.m_add_request (CODE_WRITE, new Object[] { byrr_buffer,
                                                          imm_offset,
                                                          imm_length,
                                                          umm_userdata,
                                                          null });
    }
    
    public void m_open (Object umm_userdata)
    {
        dsc_wtq.m_add_request (CODE_OPEN, umm_userdata);
    }
    
    public void m_close (Object umm_userdata)
    {
        dsc_wtq.m_add_request (CODE_CLOSE, umm_userdata);
    }
    
    public final void workthread_run (int imm_code, Object umm_userdata)
    {
        switch (imm_code)
        {
            case CODE_OPEN:
                // Clearing the flag first means writes queued behind a failed reopen are rejected,
                // even if an earlier open had succeeded.
                imc_state = 0;
                m_async_open (umm_userdata);
                break;
                
            case CODE_WRITE:
                {
                    Object[] dsl_params = (Object[]) umm_userdata;
                    
                    // A write rejected here still produces a write event, carrying the generic
                    // failure code and the caller's userdata from slot 3.
                    if (imc_state != 1)
                    {
                        // printer is closed
                        m_write_done (-2147467259, dsl_params[3]);
                    }
                    else
                    {
                        m_async_write ((byte[]) dsl_params[0], // byrr_buffer
                                       (Integer) dsl_params[1], // imm_offset
                                       (Integer) dsl_params[2], // imm_length
                                       dsl_params[3]); // userdata
                    }
                }
                break;
                
            case CODE_CLOSE:
                // Close runs even when the printer is not open, so each subclass must handle a
                // close without a prior open.
                m_async_close (umm_userdata);
                break;
                
        } // end of switch
    }
}
