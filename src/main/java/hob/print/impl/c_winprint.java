/*
 * Prints through native Windows printer calls reached via c_winjni, in one of two modes chosen by
 * option 65537. In escape mode, open gets a printer handle from OpenPrinterEsc, each write is
 * passed to the printer at once, and close ends the job. In XPS mode, open opens the printer and a
 * writable native stream, writes append to that stream, and close hands the whole stream to
 * PrintNativeXps before closing the printer. The handle and stream fields link the three steps.
 */
package hob.print.impl;

import hob.cuc.awt.c_winjni;
import hob.print.i_printer_listener;
import hob.tools.HOBException;

public class c_winprint extends ca_printer
{
    private final c_winjni ds_hobjni;
    
    public c_winprint (i_printer_listener DSC_PRINTER_LISTENER,
                       c_winjni DSC_HOBJNI)
    {
        super (DSC_PRINTER_LISTENER);
        
        ds_hobjni = DSC_HOBJNI;
        
        // XPS mode is off and the printer name is empty until options change them; the port stays
        // null unless option 22 is given.
        boc_xps_mode = false;
        str_printer_name = "";
        str_document_name = "HOBLink Print";
    }
    
    /**
     * Options 3, 22, 49 and 65537 set the name, port, document name and mode; other codes are
     * ignored, so settings must be made before open.
     */
    public void m_set_option (int imm_opt, Object DSL_val)
    {
        switch (imm_opt)
        {
            case 3 :
                str_printer_name = (String) DSL_val;
                break;
                
            case 22 :
                str_printer_port = (String) DSL_val;
                break;
                
            case 49 :
                str_document_name = (String) DSL_val;
                break;
                
            case 65537 :
                boc_xps_mode = (Boolean) DSL_val;
                break;
            
        } // end of switch
    }

    
    /**
     * Zero and negative values pass through unchanged; a positive code keeps its low 16 bits and
     * gains 0x70000 and the sign bit, so 5 becomes 0x80070005.
     */
    private static int m_hresult_from_win32 (int imm_win32)
    {
        return (imm_win32 <= 0) ? imm_win32 : ((int) ((imm_win32 & 0x0000FFFF) | 0x70000 | 0x80000000));
    }
    
    @Override
    protected void m_async_open (Object umm_userdata)
    {
        String strl_printerport = str_printer_port;
    	int[] irl_winerror;
    	long[] hprinter;
    	
        try
        {
        	if (boc_xps_mode)
        	{
        		// One-element arrays serve as out parameters for the handle and the error code.
        		hprinter = new long[1];
	            irl_winerror = new int[1];
	            
    	        if (ds_hobjni.openPrinter(str_printer_name, hprinter, irl_winerror) == false)
        	    {
            	    m_open_done (m_hresult_from_win32 (irl_winerror[0]), umm_userdata);
                	return;
	            }
    	        il_hprinter = hprinter[0];
        		ill_istream = ds_hobjni.m_istream_create (true);	// writable
        	}
        	else
        	{
        		il_hprinter = ds_hobjni.OpenPrinterEsc (str_printer_name, strl_printerport, str_document_name);
        	}
            		
            m_open_done (0, umm_userdata);
        }
        catch (HOBException DSL_EXCEPT)
        {
            System.err.println ("Native Open failed: "+DSL_EXCEPT);
            // Only what was obtained is released, so a failure after the printer opened does not
            // leave the handle open.
            if (ill_istream != 0) ds_hobjni.m_istream_release (ill_istream);
            if (boc_xps_mode && il_hprinter != 0)
            {
                try { ds_hobjni.closePrinter (il_hprinter, null); } catch (Exception ill_ex) { }
                il_hprinter = 0;
            }
            m_open_done  (-2147467259, umm_userdata);
        }
    }
    
    
    /**
     * Declared after the methods; set by the options and by open, and read by write and close.
     */
    private boolean boc_xps_mode;
    private String str_printer_port;
    private String str_printer_name;
    private String str_document_name;
    private long il_hprinter;
    private long ill_istream;
    
    @Override
    protected void m_async_write (byte[] byrr_buffer, int imm_offset, int imm_length,
                                  Object umm_userdata)
    {
        try
        {
        	if (boc_xps_mode)
        	{
        		ds_hobjni.m_istream_write (ill_istream, byrr_buffer, imm_offset, imm_length);
        	}
        	else
        	{
        		ds_hobjni.PrintNativeEsc (il_hprinter, byrr_buffer, imm_offset, imm_length);
        	}
        	
            m_write_done (0, umm_userdata);
        }
        catch (Exception ill_ex)
        {
            System.err.println ("Error 802: "+ill_ex);
            m_write_done  (-2147467259, umm_userdata);
        }
    }
    
    @Override
    protected void m_async_close (Object umm_userdata)
    {
        // Close failures are logged and reported to the listener.
        int iml_status = 0;
        try
        {
        	if (boc_xps_mode)
        	{
        		if (ill_istream != 0)
        		{
        			// In XPS mode nothing is printed until close, when the stream filled by all
        			// the writes is submitted in one call.
        			ds_hobjni.PrintNativeXps (str_printer_name,
        					                  str_document_name,
        					                  ill_istream);
        		}
        		
        		if (il_hprinter != 0) ds_hobjni.closePrinter (il_hprinter, null);
        	}
        	else
        	{
        		if (il_hprinter != 0) ds_hobjni.ClosePrinterEsc (il_hprinter);
        	}
        }
        catch (Exception ill_ex)
        {
            System.err.println ("Error 803: "+ill_ex);
            iml_status = -2147467259;
        }
        
        m_close_done (iml_status, umm_userdata);
    }
}
