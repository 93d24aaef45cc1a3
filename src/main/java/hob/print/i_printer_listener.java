package hob.print;

/**
 * Receives the results of a printer's calls.
 */
public interface i_printer_listener
{
  /**
   * @param im_code 0 open, 1 write, 2 close
   * @param im_result 0 or the error number
   */
  void m_printer_state_changed(int im_code, int im_result, Object ds_user);
}
