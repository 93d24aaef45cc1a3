package hob.print;

/**
 * A printer that takes a job's bytes. Open, write and close are answered through the printer's
 * i_printer_listener, in call order.
 */
public interface i_printer
{
  void m_open(Object ds_user);

  void m_write(byte[] byr_buffer, int im_offset, int im_length, Object ds_user);

  void m_close(Object ds_user);

  void m_set_option(int im_code, Object ds_value);
}
