/*
 * Creates printer objects. LPD and raw IP printers are built directly. Easy printers get a native
 * implementation when both the Windows native helper and JIPrt can be created, and otherwise get
 * c_easyprint_j2v2 with the given temp directory. The resource provider that decides this comes
 * from the caller's callback.
 */
package hob.print.impl;

import hob.cuc.awt.c_winjni;
import hob.cuc.c_datahelper;
import hob.cuc.i_resource_provider;
import hob.print.i_printer;
import hob.print.i_printer_factory;
import hob.print.i_printer_listener;
import hob.print.impl.awt.c_easyprint_j2v2;
import hob.print.impl.sys.c_easyprint_native;
import hob.tools.i_callback;

import java.io.File;

public class dsd_printer_factory implements i_printer_factory
{
    private c_winjni dsc_winjni;
    
    /**
     * Caches the first helper created; with no cached helper and no provider it returns null,
     * which forces the fallback.
     */
    private c_winjni get_hobjni_win (i_resource_provider ds_reprov)
    {
        if (dsc_winjni != null) return dsc_winjni;
        if (ds_reprov == null) return null;
        
        dsc_winjni = c_winjni.create (ds_reprov);
        
        return dsc_winjni;
    }
    
    private ca_easyprint_impl m_get_easy_print_impl (i_resource_provider dsl_res_prov, File dsp_tmp_dir)
    {

        c_winjni dsl_hobjni_win = get_hobjni_win (dsl_res_prov);
        
        if (dsl_hobjni_win != null)
        {
            try
            {
                JIPrt ds_jiprt = JIPrt.create (dsl_res_prov);
                
                // A null JIPrt, or a throwable that rethrow_system_critical lets through, both end
                // in the fallback below.
                if (ds_jiprt != null) return new c_easyprint_native (ds_jiprt, dsl_hobjni_win);
            }
            catch (Throwable dsl_thr)
            {
                // something wrong.. try other
                c_datahelper.rethrow_system_critical (dsl_thr);
                
                
                // fall back to J2V2
            }
        }
        
        
        return new c_easyprint_j2v2 (dsp_tmp_dir);
        
    }
    
    public i_printer m_create_easy_printer (i_printer_listener DSC_PRINTER_LISTENER,
                                            i_callback dsc_callback,
                                            Object oml_cbparam,
                                            File dsp_tmpdir)
    {

        i_resource_provider ds_resp = null;
        
        try
        {
            // If the callback throws, the provider stays null and the easy printer is still built,
            // on the fallback path unless a helper was cached earlier.
            ds_resp = (i_resource_provider) dsc_callback.callback ("GetResourceProvider",
                                                                   null,
                                                                   null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // just continue
            
        }
        
        return new c_easyprint (DSC_PRINTER_LISTENER,
                                m_get_easy_print_impl (ds_resp, dsp_tmpdir),
                                dsc_callback,
                                oml_cbparam);
    }
    
    public i_printer m_create_lpd_printer (i_printer_listener DSC_PRINTER_LISTENER)
    {
        return new c_lpdprint (DSC_PRINTER_LISTENER);
    }
    
    public i_printer m_create_ip_printer (i_printer_listener dsc_listener)
    {
        return new c_ipprint (dsc_listener);
    }
}
