package project.awt;

import hob.awt.c_tools;
import hob.awt.c_tools12;

/**
 * Project settings of hob.awt.
 */
public class c_projectsettings
{
  /** The tools used when no version class could be loaded. */
  public static c_tools create_default_awttools()
  {
    return new c_tools12();
  }
}
