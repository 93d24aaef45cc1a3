package hob.print;

import hob.tools.i_callback;

import java.io.File;

/**
 * Creates the printers: the easy printer, which interprets PCL, and the LPD and raw-port printers,
 * which pass a job's bytes on unchanged.
 */
public interface i_printer_factory
{
  i_printer m_create_easy_printer(i_printer_listener ds_listener, i_callback ds_callback, Object ds_cbparam, File ds_tmpdir);

  i_printer m_create_lpd_printer(i_printer_listener ds_listener);

  i_printer m_create_ip_printer(i_printer_listener ds_listener);
}
