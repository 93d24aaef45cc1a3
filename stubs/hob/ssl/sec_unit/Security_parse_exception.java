// Stand-in for hob.ssl.sec_unit.Security_parse_exception of the TLS library (outside code that
// can't be had here).
package hob.ssl.sec_unit;

public class Security_parse_exception extends Exception
{
  public Security_parse_exception(String strp_msg) { super(strp_msg); }
}
