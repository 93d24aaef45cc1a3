// Stand-in for hob.ssl.encode.Encoder_process_exception of the TLS library (outside code that
// can't be had here).
package hob.ssl.encode;

public class Encoder_process_exception extends Exception
{
  public Encoder_process_exception(String strp_msg) { super(strp_msg); }
}
