// Stand-in for hob.ssl.sec_unit.Policy_action of the TLS library (outside code that can't be had
// here).
package hob.ssl.sec_unit;

public enum Policy_action
{
  ACCEPT, REJECT, PROMPT
}
