package hob.cuc.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_system;
import hob.cuc.i_jnisystem;
import hob.cuc.i_resource_provider;

import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;

/** Wrapper for the native AWT-Java library supporting Unix
 *    related and X11 specific functions that are unsupported by AWT. */
public class JSLinJni implements i_jnisystem
{
   /** Return instance upon successful initialisation, otherwise null. */
   public static JSLinJni create(i_resource_provider resource_provider)
   {
      // The lock makes sure only one thread tries to load the library. The outcome is kept in
      // ims_loadstate, so a failed load is never retried in this JVM.
      synchronized(JSLinJni.class)
      {
         if (ims_loadstate == 0) {
            try {
               if (!resource_provider.m_install_and_load_jnilib("hob.comm.jnisyslin")) {
                  ims_loadstate = -1; return null;
               }
               // Set only after the library loaded. Later calls skip loading and go straight to
               // construction.
               ims_loadstate = 1;
            } catch (Throwable ex) {
               // Runs before the failure is recorded. The lines below are reached only if this
               // call returns.
               c_datahelper.rethrow_system_critical(ex);
               ims_loadstate = -1;
               System.err.println(
                       "Unable to load class hob.cuc.JSLinJni. Reason: "+ex);
               return null;
            }
         }
         // Covers a failure recorded by an earlier call as well as this one.
         if (ims_loadstate < 0) return null;
      }

      // Built outside the lock. Every successful call returns a new instance with its own support
      // flags.
      return new JSLinJni();
   }




    @SuppressWarnings("AccessingNonPublicClassMember")
   private JSLinJni()
    {
       // locate the Java-AWT extension library
       File jawt_extension_lib = c_system.get_jawt_extension_path();
       String jawt_path = null;

       // If the extension file is missing, jawt_path stays null and get_support_flags is queried
       // without a path.
       if (jawt_extension_lib != null && jawt_extension_lib.exists())
          jawt_path = jawt_extension_lib.getAbsolutePath(); // use absolute path

       if (jawt_path == null) System.out.println(
              "Warning: Unable to locate Java-AWT extension ("+
              jawt_extension_lib+")");

       Toolkit.getDefaultToolkit(); // initialise toolkit
       // Fixed for the life of the instance. Bit value 1 enables the Xlib queries and bit value 2
       // enables the AWT window calls.
       im_support_flags = get_support_flags(jawt_path);
    }




    // support query
    public boolean is_xlib_supported()
                            { return (im_support_flags&1) != 0; }
    /**
     * extXSetWindowOverrideRedirect checks this before it touches the native window.
     */
    public boolean is_jawt_supported()
                            { return (im_support_flags&2) != 0; }


    @Override
    public String getEnvironmentValue(String name)
                      { return getenv(name); }



    // ****  X11 related methods

    // open a display, passing 0 as display name
    public long xopen_display()
                              { return XOpenDisplay(0); }
    /**
     * display_id should come from xopen_display and must not be used after this call.
     */
    public void xclose_display(long display_id)
                        { XCloseDisplay(display_id); }
    public int xkeycode_to_keysym(
          long display, int keycode, int idx) // KeySym or NoSymbol
          { return XKeycodeToKeysym(display, keycode, idx); }
    public int xkeysym_to_keycode(long display, int keysym)
                        { return XKeysymToKeycode(display, keysym); }
    public int xkeysym_to_keycode_v2(long display, int keysym, int modifiers)
                        { return XKeycodeToKeysymV2(display, keysym, modifiers); }

    public int xdefault_screen(long display)
                                 { return XDefaultScreen(display); }
    /**
     * screen_id is usually the value returned by xdefault_screen for the same display.
     */
    public long xroot_window(long display, int screen_id)
                        { return XRootWindow(display, screen_id); }

    /** Returns current modifiers. */
    // extension function for system specific modifier checks
    public int get_key_state(long display, long window_id)
                        { return extXGetKeyState(display, window_id); }

    /** Locks the specified modifiers, returns true upon success. */
    public boolean xkb_lock_modifiers (long display, int device_id,
                           int affect_mask, int values_mask)
    { return XkbLockModifiers(display, device_id, affect_mask, values_mask); }


    
    /** Fills dp_map with the pointer button mapping and returns the
      * result of the native call. */
    public int xget_pointer_mapping(long display, byte dp_map[])
                        { return XGetPointerMapping(display, dp_map); }



    /* querry keymap and return modifier masks:
     *   [0]:Shift  [1]:Ctrl  [2]:Alt  [3]:Mode_switch/AltGraph  [4]:Meta
     *   [5]:Capslock  [6]:Shift_Lock  [7]:Num  [8]:Scroll */
    public int[] get_key_state_modifiers(long display_id)
    {
       // [0] to [5] left and right versions (shift, ctrl, alt)
       int sptr[] = new int[] { xkeysym_to_keycode(display_id, 0xFFE1),
          xkeysym_to_keycode(display_id, 0xFFE2),
          xkeysym_to_keycode(display_id, 0xFFE3),
          xkeysym_to_keycode(display_id, 0xFFE4),
          xkeysym_to_keycode(display_id, 0xFFE9),
          xkeysym_to_keycode(display_id, 0xFFEA),
          // [6] to [9] mode_switch, iso_level3_shift, left and right meta
          xkeysym_to_keycode(display_id, 0xFF7E),
          xkeysym_to_keycode(display_id, 0xFE03),
          xkeysym_to_keycode(display_id, 0xFFE7),
          xkeysym_to_keycode(display_id, 0xFFE8),
          // [10] to [13] capslock, shift_lock, num, scroll
          xkeysym_to_keycode(display_id, 0xFFE5),
          xkeysym_to_keycode(display_id, 0xFFE6),
          xkeysym_to_keycode(display_id, 0xFF7F),
          xkeysym_to_keycode(display_id, 0xFF14) };
      
      // locate modifiersmask
      if (extXGetModifiers(display_id, sptr, sptr.length) < 0) return null;
      
      // combine keycodes to masks
      int masks[] = new int[9];
      // Left and right variants are ORed, so each mask matches either key. The lock keys have one
      // keysym each and are copied as they are. The order of masks must match the [0]..[8] layout
      // documented above.
      masks[0] = sptr[0] | sptr[1]; // shift
      masks[1] = sptr[2] | sptr[3]; // ctrl
      masks[2] = sptr[4] | sptr[5]; // alt
      masks[3] = sptr[6] | sptr[7]; // altgr
      masks[4] = sptr[8] | sptr[9]; // meta
      masks[5] = sptr[10]; // capslock
      masks[6] = sptr[11]; // shift_lock
      masks[7] = sptr[12]; // num
      masks[8] = sptr[13]; // scroll
      return masks;
    }


    // ******* additional xlib functions

    /** Sets the override redirect flag of the given window. Returns false if the
      * Java-AWT extension is not supported, otherwise the result of the native call. */
      public boolean extXSetWindowOverrideRedirect(Window jaw_window, boolean enabled)
      {
         // Returns false without a native call, so false can also mean the extension is
         // unsupported.
         if (!is_jawt_supported()) return false;
            else return XSetWindowOverrideRedirect(jaw_window, enabled);
      }


    // ***************** various background work

    private static native int get_support_flags(String locate_jawt_path);
    private static native String getenv(String of_value);


    // ******************* linux x11 background work

    /** 0: not tried yet, positive: loaded, negative: loading failed. */
    private static int ims_loadstate;
    /** Bit 1: xlib is supported, bit 2: awt-x11 functions are supported. */
    private final int im_support_flags;

    /**
     * Passing 0 selects the default display.
     */
    private static native long XOpenDisplay(long pc_display_handle_or_0_4_default);
    private static native void XCloseDisplay(long ps_display_id);

    private static native int XKeycodeToKeysym(long ps_display_id, int pi_keycode, int pi_keychar);
    private static native int XKeysymToKeycode(long ps_display_id, int pi_keysym);
    private static native int XKeycodeToKeysymV2(long ps_display_id, int pi_keysym, int pi_modifiers);

    private static native int XDefaultScreen(long ps_display_id);
    private static native long XRootWindow(long ps_display_id, int pi_screen_id);

    private static native int extXGetKeyState(long ps_display_id, long pl_window_id); // extension function
       /**
        * max is the length of ps_modifiers, the number of entries the native side may use.
        */
       private static native int extXGetModifiers(long ps_display_id, int ps_modifiers[], int max);
    private static native boolean XkbLockModifiers(
          long ps_display_id, int pi_device_id, int pi_affect_mask, int pi_values_mask);

    // fills the buffer with the pointer button mapping
    private static native int XGetPointerMapping(long display_id, byte[] reference_buf_p);


    // *****************************  awt background work

    /* sets the override redirect flag of the native window behind the AWT window */
    private static native boolean XSetWindowOverrideRedirect(Window jaw_window, boolean new_state);




   // ::::::   100% DUPLICATED IN BOTH   ::::::

   private static native String n_get_cwd();

   private static native void n_change_directory(String ps_path);


       /**
        * Reads the HOSTNAME environment variable through getenv rather than querying the system.
        */
       @Override public String getComputerName()
	        { return getEnvironmentValue("HOSTNAME"); }

       @Override public String getCurrentWorkingDirectory()
	        { return n_get_cwd(); }

       @Override public void changeDirectory(String ps_path)
	        { n_change_directory(ps_path); }

}
