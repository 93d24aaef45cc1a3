// Stand-in for hob.tools.CHM (outside code that can't be had here): Base64, locale sorting and
// resource bundle lookup, on the JDK.
package hob.tools;

import java.text.Collator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CHM
{
  /** Base64 text to bytes. Returns 1 on success, -1 on bad input. The flags are not used. */
  public static int ConBTHe(byte[] byp_in, int imp_len, byte[][] byrp_out, int[] imrp_outlen, int imp_flags)
  {
    StringBuilder dsl_sb = new StringBuilder(imp_len);
    for (int iml_i = 0; iml_i < imp_len; iml_i++)
    {
      char chl = (char) (byp_in[iml_i] & 0xff);
      if (!Character.isWhitespace(chl))
        dsl_sb.append(chl);
    }
    try
    {
      byrp_out[0] = Base64.getDecoder().decode(dsl_sb.toString());
    }
    catch (IllegalArgumentException dsl_ex)
    {
      return -1;
    }
    imrp_outlen[0] = byrp_out[0].length;
    return 1;
  }

  /** Bytes to Base64 text (ASCII bytes). The flags are not used. */
  public static boolean ConHTBa(byte[] byp_in, int imp_len, byte[][] byrp_out, int[] imrp_outlen, int imp_flags)
  {
    byrp_out[0] = Base64.getEncoder().encode(Arrays.copyOf(byp_in, imp_len));
    imrp_outlen[0] = byrp_out[0].length;
    return true;
  }

  /** Sorts by the collation of the locale. */
  public static void sort(String[] strrp_array, Locale dsp_locale)
  {
    Arrays.sort(strrp_array, Collator.getInstance(dsp_locale == null ? Locale.getDefault() : dsp_locale));
  }

  /** The bundle of the locale's language; the English one where that language has none. */
  public static ResourceBundle getResourceBundle(String strp_name, Locale dsp_locale)
  {
    ResourceBundle.Control dsl_ctrl = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS);
    try
    {
      return ResourceBundle.getBundle(strp_name, dsp_locale == null ? Locale.getDefault() : dsp_locale, dsl_ctrl);
    }
    catch (MissingResourceException dsl_ex)
    {
      return ResourceBundle.getBundle(strp_name, Locale.ENGLISH, dsl_ctrl);
    }
  }
}
