package hob.cuc.awt;

import hob.cuc.c_datahelper;
import hob.cuc.i_jnisystem;
import hob.cuc.i_resource_provider;

/** Access to macos library. */
public class c_macjni implements i_jnisystem
{
   /** Returns null in event of failure. */
   public static c_macjni create(i_resource_provider resource_provider)
   {
      // The lock makes sure only one thread tries to load the library. A failed load is remembered
      // and never retried.
      synchronized(c_macjni.class)
      {
         if (ims_loadstate == 0) {
            try {
               if (!resource_provider.m_install_and_load_jnilib("hob.comm.jnisysmac")) {
                  ims_loadstate = -1; return null;
               }
               ims_loadstate = 1;
            } catch (Throwable ex) {
               // Runs before the failure is recorded. The lines below are reached only if this
               // call returns.
               c_datahelper.rethrow_system_critical(ex);
               ims_loadstate = -1;
               System.err.println(
                       "Unable to load class hob.cuc.c_macjni. Reason: "+ex);
               return null;
            }
         }
         // Covers a failure recorded by an earlier call as well as this one.
         if (ims_loadstate < 0) return null;
      }
      
      // Every successful call returns a new instance. Instances keep no state of their own.
      return new c_macjni();
   }

   /** Constructor deactivated, create through static create instead. */
   private c_macjni() { }


   // ***** background functions

   private static native String n_get_kbd_layout(int ps[]);




   /**
    * Returns the current keyboard layout character mapping as reported by
    * the native library, which may also fill dp_storestate.
    * @see #n_get_kbd_layout(int[])
    */
   public String get_current_keyboard_layout(int dp_storestate[]) 
                        { return n_get_kbd_layout(dp_storestate); }


   @Override public String getEnvironmentValue(String of_value)
                     { return n_get_env(of_value); }
            private static native String n_get_env(String of_value);
   



   /* Sets the system UI mode and options through the native library. */
   public boolean set_system_ui_mode(int pi_mode, int pi_options)
                        { return n_set_system_ui_mode(pi_mode, pi_options); }
   private static native boolean n_set_system_ui_mode(int pi_mode, int pi_options);


   /** Returns the host uuid as reported by the native library. */
   public String get_host_uuid() { return n_get_host_uuid(); }
   private static native String n_get_host_uuid();




   // :::::  100% DUPLICATED IN BOTH-------

   private static native String n_get_cwd();
   private static native void n_change_directory(String ps_path);

       /**
        * Reads the HOSTNAME environment variable through n_get_env rather than querying the
        * system.
        */
       @Override public String getComputerName()
	        { return getEnvironmentValue("HOSTNAME"); }

       @Override public String getCurrentWorkingDirectory()
	        { return n_get_cwd(); }

       @Override public void changeDirectory(String ps_path)
	        { n_change_directory(ps_path); }




   // *****  static support

   /** 0: init, positive: loaded, negative: already tried and failed. */
   private static int ims_loadstate;
}
