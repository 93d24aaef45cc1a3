// Stand-in for hob.tools.logging.Log (outside code that can't be had here): a log on
// java.util.logging. Levels 1000/900/800/500 are SEVERE/WARNING/INFO/FINE.
package hob.tools.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
  public static final Log ds_log = new Log();

  private static Logger m_logger(String strp_name)
  {
    return Logger.getLogger(strp_name == null ? "" : strp_name);
  }

  public void m_log(String strp_name, int imp_level, String strp_msg, Object dsp_param, Throwable dsp_thrown)
  {
    Logger dsl_logger = m_logger(strp_name);
    if (dsp_thrown != null)
      dsl_logger.log(Level.parse(Integer.toString(imp_level)), strp_msg, dsp_thrown);
    else
      dsl_logger.log(Level.parse(Integer.toString(imp_level)), strp_msg, dsp_param);
  }

  public boolean m_is_loggable(String strp_name, int imp_level)
  {
    return m_logger(strp_name).isLoggable(Level.parse(Integer.toString(imp_level)));
  }
}
