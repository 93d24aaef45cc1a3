// Stand-in for hob.tools.PrnInfo (outside code that can't be had here): the network printer
// settings that c_lpdprint and c_ipprint read.
package hob.tools;

public class PrnInfo
{
  public byte[] ipAdr;
  public byte[] queue;
  public int ipPort;
  public int locIPPort;
  public int mode;
}
