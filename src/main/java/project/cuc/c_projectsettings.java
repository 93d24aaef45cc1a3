package project.cuc;

import hob.cuc.c_iotools;
import hob.cuc.c_iotools12;

/**
 * Project settings of hob.cuc.
 */
public class c_projectsettings
{
  /** The tools used when no version class could be loaded. */
  public static c_iotools create_default_iotools()
  {
    return new c_iotools12();
  }
}
