// Stand-in for hob.ssl.sec_unit.Cipher_list of the TLS library (outside code that can't be had
// here): the configured cipher suite names.
package hob.ssl.sec_unit;

import java.util.ArrayList;
import java.util.List;

public class Cipher_list
{
  public final List<String> dsc_names = new ArrayList<>();
}
