/*
 * Writes a print job's bytes to a local file through the queued open, write and close steps of
 * ca_printer. Opening can ask the GUI callback for a target file, then checks that the file is
 * writable and creates the output stream, reporting one result code to the listener. Each write
 * goes straight to that stream, and close releases it. The stream field is shared across the three
 * steps, so writes depend on an earlier successful open.
 */
package hob.print.impl;

import hob.print.i_printer_listener;
import hob.tools.i_callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class c_fileprint extends ca_printer
{
    private final i_callback ds_guicallback;
    
    private final String strc_filename;
    private final boolean boc_show_gui;
    
    /**
     * Set by m_async_open and cleared by m_async_close; null means no file is open.
     */
    private FileOutputStream dsc_fileout;
    
    public c_fileprint (i_printer_listener DSC_PRINTER_LISTENER,
                        i_callback ds_guicallback,
                        String strc_filename,
                        boolean boc_show_gui)
    {
        super (DSC_PRINTER_LISTENER);

        this.ds_guicallback = ds_guicallback;
        this.strc_filename = strc_filename;
        this.boc_show_gui = boc_show_gui;
    }
    
    public void m_set_option (int imm_opt, Object omm_val)
    {
        // no options
    }

    @Override
    protected void m_async_open (Object umm_userdata)
    {
        // The configured name is the default; with the GUI enabled it is offered to the dialog and
        // replaced by the chosen path.
        String strl_filename = strc_filename;
        
        if (boc_show_gui)
        {
            try
            {
                // The "FileDialog" request returns the chosen File, or null when the user cancels;
                // any exception from the callback ends the open with the generic failure code.
                File dsl_filename = (File) ds_guicallback.callback ("FileDialog", strl_filename, null);  
                
                if (dsl_filename == null)
                {
                    // aborted by user
                    m_open_done (-1073741536, umm_userdata);
                    return;
                }
                
                strl_filename = dsl_filename.getPath();
            }
            catch (Exception DSL_EXCEPT)
            {
                m_open_done (-2147467259, umm_userdata);
                return;
            }
        }
        
        
        File dsl_file = new File (strl_filename);

        // An existing file that cannot be written is rejected here with its own code, before
        // FileOutputStream is asked to open it.
        if (dsl_file.exists())
        {
            if (dsl_file.canWrite() == false)
            {
                m_open_done (-2147024891, umm_userdata);
                return;
            }
        }
        
        try
        {
            dsc_fileout = new FileOutputStream (dsl_file);
        }
        catch (IOException dsl_e)
        {
            // When creating the stream fails, an existing parent directory with an unwritable file
            // gets the same code as above; any other cause, such as a missing parent, gets the
            // generic code.
            File dsl_fileparent = dsl_file.getParentFile();
            
            if (dsl_fileparent != null && dsl_fileparent.exists())
            {
                if (dsl_file.canWrite() == false)
                {
                    m_open_done (-2147024891, umm_userdata);
                    return;
                }                    
                
            }
            
            m_open_done (-2147467259, umm_userdata);
            return;
        }
        
        m_open_done (0, umm_userdata);
    }

    
    @Override
    protected void m_async_write (byte[] byrr_buffer, int imm_offset, int imm_length,
                                  Object umm_userdata)
    {
        try
        {
            dsc_fileout.write (byrr_buffer, imm_offset, imm_length);
            m_write_done (0, umm_userdata);
        }
        catch (IOException dsl_e)
        {
            m_write_done (-2147467259, umm_userdata);
        }
    }
    
    @Override
    protected void m_async_close (Object umm_userdata)
    {
        try
        {
            // Close errors are swallowed, so close always reports 0 to the listener, and the field
            // is cleared either way so the next open starts fresh.
            if (dsc_fileout != null) dsc_fileout.close();
        }
        catch (IOException dsl_e)
        {
            // just continue
        }
        
        dsc_fileout = null;
        
        m_close_done (0, umm_userdata);
    }
    
    
}
