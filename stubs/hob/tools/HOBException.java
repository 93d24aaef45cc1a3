// Stand-in for hob.tools.HOBException (outside code that can't be had here): a checked exception
// with an error code.
package hob.tools;

public class HOBException extends Exception
{
  private final int imc_code;

  public HOBException(int imp_code, String strp_msg)
  {
    this(imp_code, strp_msg, null);
  }

  public HOBException(int imp_code, String strp_msg, Throwable dsp_cause)
  {
    super(strp_msg, dsp_cause);
    imc_code = imp_code;
  }

  public int getCode() { return imc_code; }
}
