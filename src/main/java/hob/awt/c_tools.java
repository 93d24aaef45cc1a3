package hob.awt;

import hob.cuc.awt.JSLinJni;
import hob.cuc.awt.c_winjni;
import hob.cuc.c_datahelper;
import hob.cuc.c_datahelper_sys;
import hob.cuc.c_system;
import hob.cuc.dsd_hob_error;
import hob.cuc.i_async_callback;
import hob.logging.c_logger;
import hob.threads.c_timer;
import hob.threads.i_workthread_runnable;
import hob.tools.i_callback;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;

import project.awt.c_projectsettings;

/**
Collection of additional helpers for the system provided by AWT.
*/
public class c_tools
                             implements i_event_loop
  {
/**
Extended state API.
*/
  public static interface i_extended_state
    {
    public boolean set_extended_state(Window ds_window,int im_new_state);
    }
/**
Fixed screen area rectangles. Not implemented yet.
*/
  private static final Rectangle DSR_FAKED_SCREENS[] = null;
/**
Fixed screen area insets. Not implemented yet.
*/
  private static final Insets DSR_FAKED_SCREEN_INSETS[] = null;
  private static String STR_C="c_tools";
  /**
   * Must stay declared above dss_tools: static fields initialize in text order, and init_tools
   * logs through dss_log when a load fails.
   */
  static final c_logger dss_log=c_logger.get_logger("hob.awt");
/**
The instance used for the running JVM.
*/
  private static final c_tools dss_tools = init_tools();
/**
Supported feature flags (0x20 extended state, 0x20000/0x40000 native support).
*/
  private int im_support_flags;
/**
Whether the extended state was supported from construction.
*/
  private final boolean bo_support_ext_state;
/**
Component.getPeer() if available, otherwise null.
*/
  private final Method dsc_mtd_get_peer;
/**
The Component.peer field, used when getPeer() is not available.
*/
  private final Field dsc_fld_peer;
  private i_extended_state ds_extstate;
  private c_winjni ds_hobjni;
  private JSLinJni ds_linjni;
  private static c_tools load(String str_class)
    {
    try
      {
      // The class needs an accessible no-argument constructor. Any failure yields null, so
      // init_tools falls back to the next candidate.
      return (c_tools)c_datahelper_sys.load_class("hob.awt",str_class).newInstance();
      }
    catch(Throwable ds_cr_ex) { c_datahelper.rethrow_system_critical(ds_cr_ex);
                                if (dss_log.is_error_enabled())
                                  dss_log.error(STR_C,"load","failed to instantiate hob.awt."+str_class,
                                                ds_cr_ex);
                              }
    return null;
    }
  private static c_tools init_tools()
    {
    c_system.init();
    c_tools ds_tools;
    // The newest variant is tried first. Each step is taken only when the JVM is new enough and
    // the class could be instantiated; the project default is the last resort.
    if (c_system.is_jvm_version_ge17())
      {
      ds_tools=load("c_tools17");
      if (ds_tools!=null) return ds_tools;
      }
    if (c_system.is_jvm_version_ge16())
      {
      ds_tools=load("c_tools16");
      if (ds_tools!=null) return ds_tools;
      }
    return c_projectsettings.create_default_awttools();
    }
/**
Return the used instance.
*/
  public static c_tools get_tools() { return dss_tools; }
/**
Return the largest rectanlge combined fron the 2 given rectangles.
*/
  public static Rectangle get_largest_combined(Rectangle ds_a,Rectangle ds_b)
    {
    Rectangle ds_all=ds_a.union(ds_b);
    // When the two sizes add up to less than the union on either axis, the rectangles share no
    // rows or no columns. No combined rectangle exists then, so the larger one is returned, ds_a
    // on equal area.
    if ((ds_a.width+ds_b.width<ds_all.width) || (ds_a.height+ds_b.height<ds_all.height))
      //Simply return the largest
      return (ds_a.width*ds_a.height)>=(ds_b.width*ds_b.height) ? ds_a : ds_b;
    //Compare the full-width and the full-height overlap stripes
    int ix_l=ds_all.x;
    int ix_r=ds_all.x+ds_all.width;
    int iy_t=Math.max(ds_a.y,ds_b.y);
    int iy_b=Math.min(ds_a.y+ds_a.height,ds_b.y+ds_b.height);
    int im_size_h=(ix_r-ix_l)*(iy_b-iy_t);
    int ix_l2=Math.max(ds_a.x,ds_b.x);
    int ix_r2=Math.min(ds_a.x+ds_a.width,ds_b.x+ds_b.width);
    int iy_t2=ds_all.y;
    int iy_b2=ds_all.y+ds_all.height;
    int im_size_w=(ix_r2-ix_l2)*(iy_b2-iy_t2);
    // Ties prefer the row stripe. An input rectangle at least as large as the stripe is returned
    // itself, ds_a before ds_b; only otherwise is a new rectangle built. For a=(0,0,5,5) and
    // b=(5,0,5,5) the row stripe is 10*5=50, larger than either, giving (0,0,10,5).
    if (im_size_h>=im_size_w)
      {
      if ((ds_a.width*ds_a.height>=im_size_h)) return ds_a; else
      if ((ds_b.width*ds_b.height>=im_size_h)) return ds_b; else
        return new Rectangle(ix_l,iy_t,ix_r-ix_l,iy_b-iy_t);
      }
    else
      {
      if ((ds_a.width*ds_a.height>=im_size_w)) return ds_a; else
      if ((ds_b.width*ds_b.height>=im_size_w)) return ds_b; else
        return new Rectangle(ix_l2,iy_t2,ix_r2-ix_l2,iy_b2-iy_t2);
      }
    }
/**
@see java.awt.Component#getX()
*/
  public static int get_x(java.awt.Component ds_c)
    {
    return ds_c.getX();
    }
/**
@see java.awt.Component#getY()
*/
  public static int get_y(java.awt.Component ds_c)
    {
    return ds_c.getY();
    }
/**
@see java.awt.Component#getWidth()
*/
  public static int get_width(java.awt.Component ds_c)
    {
    return ds_c.getWidth();
    }
/**
@see java.awt.Component#getHeight()
*/
  public static int get_height(java.awt.Component ds_c)
    {
    return ds_c.getHeight();
    }
/**
@see java.awt.Component#isDisplayable()
*/
  public static boolean has_peer(java.awt.Component ds_c)
    {
    return ds_c.isDisplayable();
    }
/**
Return the real states of Num, Caps and Scroll Lock.
@see c_tools#get_locking_key_states(int)
*/
  public static int get_system_lock_states()
    {
    // 7 selects Num, Caps and Scroll Lock, see get_locking_key_states.
    return get_tools().get_locking_key_states(7);
    }
  private c_tools() { this(0); }
/**
@see #im_support_flags
*/
  protected c_tools(int imp_support_flags)
    {
    im_support_flags=imp_support_flags;
    // Kept separately so that removing an installed helper later does not drop support present
    // from the start.
    bo_support_ext_state=(imp_support_flags&0x20)!=0;
    Method ds_mtd_get_peer=null;
    try { ds_mtd_get_peer=Component.class.getMethod("getPeer"); }
    catch(NoSuchMethodException | SecurityException ds_cr_ex) {}
    Field ds_f_peer=null;
    // At most one of the two reflective handles is set; the field is only looked up when getPeer()
    // is absent.
    if (ds_mtd_get_peer==null)
      {
      try { ds_f_peer=Component.class.getDeclaredField("peer"); ds_f_peer.setAccessible(true);}
      catch(NoSuchFieldException | RuntimeException ds_cr_ex) {}
      }
    dsc_mtd_get_peer=ds_mtd_get_peer;
    dsc_fld_peer=ds_f_peer;
    }
/**
Let our extender install the helper anytime.
@return The previously installed helper.
*/
  public synchronized i_extended_state install_extended_state(i_extended_state ds_new)
    {
    i_extended_state ds_prev=ds_extstate;
    ds_extstate=ds_new;
    if (ds_new!=null) im_support_flags|=0x20;
    else if (!bo_support_ext_state) im_support_flags&=~0x20;
    return ds_prev;
    }
/**
Let our extender install the helper anytime.
*/
  public synchronized void install_native_support(c_winjni ds_hjni)
    {
    ds_hobjni=ds_hjni;
    // Sets both 0x20000 and 0x40000; a null argument leaves the flags as they are.
    if (ds_hjni!=null) im_support_flags|=0x60000;
    }
/**
Let our extender install the helper anytime.
*/
  public synchronized void install_native_support(JSLinJni ds_linjni)
    {
    this.ds_linjni=ds_linjni;
    // Sets only 0x20000, and only when Xlib is available; a null argument leaves the flags as they
    // are.
    if (ds_linjni!=null) if (ds_linjni.is_xlib_supported())
      im_support_flags|=0x20000;
    }
/**
Get the provider for MS Windows specific functionality, or null.
@see #ds_hobjni
*/
  protected c_winjni m_get_winjni()
    {
    return ds_hobjni;
    }
/**
Informations about a Screen.
@see #m_get_screen_info()
*/
public static class dsd_screen_info
  {
/**
The bounds of that screen device.
*/
  public final Rectangle dsc_bounds;
/**
System space occupied at the screen edges.
*/
  public final Insets dsc_insets;
/**
Horizontal scale of the screen.
*/
  public final double fdc_scale_x;
/**
@see #fdc_scale_x
*/
  public final double fdc_scale_y;
  public dsd_screen_info(Rectangle ds_bounds,Insets ds_insets)
    { this(ds_bounds,ds_insets,1,1); }
  public dsd_screen_info(Rectangle ds_bounds,Insets ds_insets,double fp_scale_x,double fp_scale_y)
    { dsc_bounds=ds_bounds; dsc_insets=ds_insets; fdc_scale_x=fp_scale_x; fdc_scale_y=fp_scale_y; }

    public Rectangle m_get_max_window_bounds()
	    { return c_tools.m_calc_maximum_window_bounds(dsc_bounds,dsc_insets); }

    public Rectangle m_get_bounds()
	    { return dsc_bounds; }

    public Insets m_get_insets()
	    { return dsc_insets; }

	public Object m_get_gc()
	    { return null; }
  }
/**
Informations about the screen layout, with the index of the default screen.
@see #m_get_screen_info()
*/
public static final class dsd_screen_layout_info
  {
/**
The screen status table.
*/
  private final dsd_screen_info[] dsrc_screens;
  private final int imc_default, imc_num_screens;
  public dsd_screen_layout_info(dsd_screen_info[] dsrp_screens,int imp_num_screens,int imp_default)
    { dsrc_screens=dsrp_screens; imc_num_screens=imp_num_screens; imc_default=imp_default; }
  /**
   * Shares the screen array of ds_sli rather than copying it.
   */
  public dsd_screen_layout_info(dsd_screen_layout_info ds_sli,int falsedisambiguation)
    { this(ds_sli.dsrc_screens,ds_sli.imc_num_screens,ds_sli.imc_default); }

    public int m_get_default()
	    { return imc_default; }
    public int m_get_screen_count()
	    { return imc_num_screens; }
    public dsd_screen_info m_get_screen(int i)
	    { return dsrc_screens[i]; }
    public dsd_screen_info m_get_default_info()
	    { return dsrc_screens[imc_default]; }
  }
/**
Return informations about the system screen layout.
*/
  public dsd_screen_layout_info m_get_screen_info()
    {
	  // A single screen of the toolkit screen size with zero insets, so its maximum window bounds
	  // equal its full bounds.
	  dsd_screen_info ds_si=new dsd_screen_info(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()),
	                                            new Insets(0,0,0,0));
    return new dsd_screen_layout_info(new dsd_screen_info[] { ds_si },1,0);
    }
/**
Return the screen bounds reduced by the insets.
@return null if any argument is null.
*/
  public static Rectangle m_calc_maximum_window_bounds(Rectangle ds_bounds,Insets ds_area_insets)
    {
    if (ds_bounds == null) return null;
    if (ds_area_insets == null) return null;
    int ix=ds_bounds.x;
    int iy=ds_bounds.y;
    // The intersection keeps the result inside ds_bounds; insets wider than the screen give an
    // empty rectangle. Bounds (0,0,1920,1080) with a bottom inset of 40 give (0,0,1920,1040).
    return ds_bounds.intersection(new Rectangle(ix+ds_area_insets.left,iy+ds_area_insets.top,
                                                ds_bounds.width-(ds_area_insets.left+ds_area_insets.right),
                                                ds_bounds.height-(ds_area_insets.top+ds_area_insets.bottom)));
    }
/**
@return
  The location relative to ds_root, or null if ds_root is not an ancestor.
*/
  public static Point m_get_absolute_location(Component ds_c,Container ds_root)
    {
    Point ds_loc=new Point();
    Component ds_scan=ds_c;
    // The location of ds_root itself is not added. ds_c equal to ds_root gives (0,0). A null
    // ds_root, or one not among the ancestors, gives null after the walk reaches the top.
    for(;ds_scan!=null;ds_scan=ds_scan.getParent())
      {
      if (ds_scan==ds_root) return ds_loc;
      Point ds_next=ds_scan.getLocation();
      ds_loc.x+=ds_next.x;
      ds_loc.y+=ds_next.y;
      }
    return null;
    }
/**
Return the bounds of the default screen.
*/
  public final Rectangle get_default_screen()
    { return m_get_screen_info().m_get_default_info().m_get_bounds(); }
/**
Get the screen a window is most located at.
*/
  public static dsd_screen_info get_matching_screen(Rectangle ds_bounds,dsd_screen_layout_info ds_landscape)
    {
  return ds_landscape.m_get_screen(get_matching_screen_number(ds_bounds,ds_landscape));
    }
  public static int get_matching_screen_number(Rectangle ds_bounds,dsd_screen_layout_info ds_landscape)
    {
    dsd_screen_info ar_screens[]=ds_landscape.dsrc_screens;
    // Screen 0 is the starting candidate, so the layout needs at least one screen. The whole array
    // is scanned, independent of the screen count.
    dsd_screen_info ds_best_val=ds_landscape.m_get_screen(0);
    Rectangle ds_isect=ds_bounds.intersection(ds_best_val.m_get_bounds());
    int im_isect=ds_isect.isEmpty() ? 0 : ds_isect.width*ds_isect.height;
    int im_best_val=im_isect;
    int im_best_s=0;
    for(int ix=1;ix<ar_screens.length;ix++)
      {
      ds_isect=ds_bounds.intersection(ar_screens[ix].m_get_bounds());
      if (ds_isect.isEmpty()) continue;
      im_isect=ds_isect.width*ds_isect.height;
      // Only a strictly larger overlap wins, so equal overlap keeps the lower screen number.
      // Bounds (2000,0,100,100) against screens (0,0,1920,1080) and (1920,0,1280,1024) overlap
      // only the second, by 10000, so 1 is returned.
      if (im_isect>im_best_val) { im_best_val=im_isect; im_best_s=ix; }
      }
    if (im_best_val>0) return im_best_s;
    // im_raw is subtracted from every candidate alike, so it never changes which screen wins. The
    // choice rests on union area minus screen area.
    int im_raw=ds_bounds.width+ds_bounds.height;
    //No overlap: take the screen whose union with the bounds adds the least area
    ds_best_val=ds_landscape.m_get_screen(0);
    Rectangle ds_best_r=ds_bounds.union(ds_best_val.m_get_bounds());
    im_best_val=ds_best_r.width*ds_best_r.height-im_raw-(ds_best_val.m_get_bounds().width*ds_best_val.m_get_bounds().height);
    im_best_s=0;
    for(int ix=1;ix<ar_screens.length;ix++)
      {
      ds_isect=ds_bounds.union(ar_screens[ix].m_get_bounds());
      im_isect=ds_isect.width*ds_isect.height-im_raw-(ar_screens[ix].m_get_bounds().width*ar_screens[ix].m_get_bounds().height);
      // Again only a strictly smaller value wins, so ties keep the lower screen number.
      if (im_isect<im_best_val) { im_best_val=im_isect; im_best_s=ix; }
      }
    return im_best_s;
    }
/**
Provide a position centered over the parent, kept within the usable area of the matching screen.
@param ds_parentbounds
  Bounds of the parent.
*/
  public Point get_child_position(Rectangle ds_parentbounds,Dimension ds_chd_size)
    {
    dsd_screen_layout_info ds_landscape=m_get_screen_info();
    int im_parent_screen=get_matching_screen_number(ds_parentbounds,ds_landscape);
    Rectangle ds_assumed_parent=ds_landscape.dsrc_screens[im_parent_screen].m_get_max_window_bounds();
    // m_get_max_window_bounds yields null when the insets are null, and the full screen bounds are
    // used then.
    if (ds_assumed_parent==null) ds_assumed_parent=ds_landscape.dsrc_screens[im_parent_screen].m_get_bounds();
    return get_child_position(ds_parentbounds,ds_chd_size,ds_assumed_parent);
    }
/**
Provide a position centered over the parent, kept within ds_assumed_parent.
*/
  public static Point get_child_position(Rectangle ds_parentbounds,Dimension ds_chd_size,Rectangle ds_assumed_parent)
    {
    // The subtraction binds before the shift, so this is half the size difference, rounded down:
    // parent width 100 and child width 301 give an offset of -101.
    Rectangle ds_boundsattop=new Rectangle(ds_parentbounds.x+(ds_parentbounds.width-ds_chd_size.width>>1),
                                           ds_parentbounds.y+(ds_parentbounds.height-ds_chd_size.height>>1),
                                           ds_chd_size.width,ds_chd_size.height);
    int ix_chknx=ds_boundsattop.x;
    int ix_chkny=ds_boundsattop.y;
    // Fast path: the centered rectangle is kept when it is not empty and both its top-left and
    // bottom-right pixels lie in the area.
    if ((!ds_boundsattop.isEmpty()) && (ds_assumed_parent.contains(ix_chknx,ix_chkny)) && ds_assumed_parent.contains(ix_chknx+ds_boundsattop.width-1,ix_chkny+ds_boundsattop.height-1)) return ds_boundsattop.getLocation(); //Everything fine.
    int ix_chdl=ds_boundsattop.x;
    int ix_chdr=ix_chdl+ds_boundsattop.width-1;
    int iy_chdt=ds_boundsattop.y;
    int iy_chdb=iy_chdt+ds_boundsattop.height-1;
    int ix_intsctl=ds_assumed_parent.x;
    int ix_intsctr=ix_intsctl+ds_assumed_parent.width-1;
    int iy_intsctt=ds_assumed_parent.y;
    int iy_intsctb=iy_intsctt+ds_assumed_parent.height-1;
    // A positive left difference is how far the child sticks out on the left, and a negative right
    // difference is how far it sticks out on the right; the larger shift wins. For area
    // (0,0,1000,800) and a 300x200 child at x 850, the right edge is 1149 against 999, so x moves
    // by -150 to 700.
    int ix_diffl=ix_intsctl-ix_chdl;
    if (ix_diffl<0) ix_diffl=0;
    int ix_diffr=ix_intsctr-ix_chdr;
    if (ix_diffr>0) ix_diffr=0;
    int ix_diffx=ix_diffl>-ix_diffr ? ix_diffl : ix_diffr;
    int iy_difft=iy_intsctt-iy_chdt;
    if (iy_difft<0) iy_difft=0;
    int iy_diffb=iy_intsctb-iy_chdb;
    if (iy_diffb>0) iy_diffb=0;
    int iy_diffy=iy_difft>-iy_diffb ? iy_difft : iy_diffb;
    int ix_chknal=ds_boundsattop.x+ix_diffx;
    // A child larger than the area sticks out on both sides. These clamps then put its left and
    // top edges at the area edge.
    if (ix_chknal<ds_assumed_parent.x) ix_chknal=ds_assumed_parent.x;
    int ix_chknat=ds_boundsattop.y+iy_diffy;
    if (ix_chknat<ds_assumed_parent.y) ix_chknat=ds_assumed_parent.y;
    return new Point(ix_chknal,ix_chknat);
    }
/**
Creates custom cursor for {@link Component#setCursor(java.awt.Cursor)}.
@return null if not supported.
*/
  public Cursor create_custom_cursor(int imh_w,int imh_h,int imh_hot_x,int imh_hot_y,int rph_pixels[],ColorModel ds_cm)
    {
    return null;
    }

  public void set_focusable(Component ds_component,boolean b_focus_enabled)
    { }

  public void set_focus_traversal_keys_enabled(Component ds_component,boolean b_focus_enabled)
    {  }
/**
@return
  true once focus has been requested.
*/
  public boolean request_focus(Component ds_component,boolean b_temporary)
    { ds_component.requestFocus(); return true; }
/**
@see java.awt.Component#enableInputMethods(boolean)
@return false if not supported.
*/
  public boolean enable_input_methods(Component ds_comp,boolean b_new_state)
    {
    return false;
    }
/**
@see java.awt.Frame#getExtendedState()
@return
  -1 if not supported.
*/
  public int get_extended_state(Frame ds_w)
    {
    return -1;
    }
/**
Delegates to the installed extended state helper.
@return retval. true if supported and requested with success.
@see #get_extended_state(Frame)
*/
  public boolean set_extended_state(Frame ds_w,int im_extended_state)
    {
    i_extended_state ds_ext=ds_extstate;
    // Read once into a local so that the check and the call see the same helper while another
    // thread installs a new one.
    if (ds_ext!=null) return ds_ext.set_extended_state(ds_w,im_extended_state);
    return false;
    }
/**
Delegates to the installed extended state helper.
@return retval. true if supported and requested with success.
*/
  public boolean set_extended_state(Dialog ds_dlg,int im_extended_state)
    {
    i_extended_state ds_ext=ds_extstate;
    if (ds_ext!=null) return ds_ext.set_extended_state(ds_dlg,im_extended_state);
    return false;
    }
/**
@return retval.
  false if not supported.
*/
  public boolean set_undecorated(Frame ds_w,boolean b_new_state)
    {
    return false;
    }
/**
Calls disableBackgroundErase(Canvas) on the toolkit if it provides one.
@return
  true on success, false if not available or failed.
*/
  public boolean disable_background_erase(Canvas ds_canvas)
    {
    Toolkit ds_kit=ds_canvas.getToolkit();
    Class ds_cls=ds_kit.getClass();
    Method ds_mtd=null;
    try
      {
      // getMethod finds only public methods, looked up on the runtime class of the toolkit. Any
      // reflective failure, including an exception thrown by the method itself, gives false.
      ds_mtd=ds_cls.getMethod("disableBackgroundErase",Canvas.class);
      ds_mtd.invoke(ds_kit,ds_canvas);
      }
    catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException |
           InvocationTargetException ds_cr_ex) { return false; }
    return true;
    }
/**
Find out wether the caller is inside the event dispatch thread, judged by the thread name.
*/
  public boolean is_dispatch_thread(boolean b_autosetting)
    {
    java.lang.String str_thread_name=Thread.currentThread().getName();
    if (str_thread_name!=null) if (str_thread_name.startsWith("AWT-EventQueue-"))
      return true;
    return false;
    }
/**
Post an event to the system event queue.
*/
  public void post_active_event(AWTEvent ds_event)
    {
    Toolkit ds_toolkit=Toolkit.getDefaultToolkit();
    EventQueue ds_eq=ds_toolkit.getSystemEventQueue();
    ds_eq.postEvent(ds_event);
    }
/**
Run the runnable on the event dispatch thread.
*/
  @Override
  public void m_post_runnable_event(final i_workthread_runnable dsp_runnable,final int imp_user1,final Object dsp_objuser2)
    { post_active_event(new c_runnable_event(this,new Runnable()
      {
      @Override
      public void run() { dsp_runnable.workthread_run(imp_user1,dsp_objuser2); }
      }));
    }
/**
Run the runnable on the event dispatch thread after a delay.
@param imp_gracetime
  The delay for the timer.
@return
  The handle for cancelling.
@see #m_cancel_timed_runnable_event(Object)
*/
  public Object m_post_timed_runnable_event(int imp_gracetime,final i_workthread_runnable dsp_runnable,final int imp_user1, final Object dsp_objuser2)
    {
    final c_timer.c_timer_job[] dsrl_rc=new c_timer.c_timer_job[1];
    final c_runnable_event dsl_e=new c_runnable_event(this,new Runnable()
      {
      @Override
      public void run()
        { if (dsrl_rc[0]==null) return; //Already cancelled
        dsrl_rc[0]=null; dsp_runnable.workthread_run(imp_user1,dsp_objuser2); }
      });
    // The slot is shared by the posted event and by m_cancel_timed_runnable_event. The event
    // clears it before running, so the runnable runs at most once and a later cancel does nothing.
    synchronized(dsrl_rc)
      {
      dsrl_rc[0]=c_timer.get_system_timer().create_job(imp_gracetime,1,new Runnable()
        { @Override public void run() { synchronized(dsrl_rc) { post_active_event(dsl_e); } } });
      }
    return dsrl_rc;
    }
/**
Cancel a posting created by m_post_timed_runnable_event.
@param dsp_object
  The handle returned by m_post_timed_runnable_event - if it is already canceled, it safely does nothing.
*/
  public void m_cancel_timed_runnable_event(Object dsp_object)
    {
    // The handle must be the array returned by m_post_timed_runnable_event; other objects fail the
    // cast.
    c_timer.c_timer_job[] dsrl_handle=(c_timer.c_timer_job[])dsp_object;
    c_timer.c_timer_job dsl_job=dsrl_handle[0];
    if (dsl_job==null) return;
    c_timer.get_system_timer().close_job(dsl_job);
    // Clearing the slot also stops an event that the timer already posted but the dispatch thread
    // has not yet run.
    dsrl_handle[0]=null;
    }
/**
Execute the callback on the event dispatch thread and wait for its result.
Slots of the control array: 0 callback, 1-3 arguments, 4 done flag, 5 thrown error, 6 result.
*/
  public Object m_execute_on_event_thread(final i_callback dsp_callback,final Object dsp_a,final Object dsp_b,
                                          final Object dsp_c)
    throws InvocationTargetException
    {
    // On the dispatch thread the callback runs directly, since waiting for a posted event would
    // block the thread that must run it. Here only Exception is wrapped and errors pass through
    // unchanged, while the posted path below wraps any Throwable.
    if (java.awt.EventQueue.isDispatchThread())
      {
      Object dspl_res;
      try { dspl_res=dsp_callback.callback(dsp_a,dsp_b,dsp_c); }
      catch(Exception dse_cr_ex) { throw new InvocationTargetException(dse_cr_ex); }
      return dspl_res;
      }
    final Object dspl_ctrl[]=new Object[7]; dspl_ctrl[0]=dsp_callback; dspl_ctrl[1]=dsp_a; dspl_ctrl[2]=dsp_b; dspl_ctrl[3]=dsp_c;
    m_post_runnable_event(new i_workthread_runnable()
      {
      @Override
      public void workthread_run(int inp_tag,Object dsp_userobj)
        {
        Object[] dspl_ctrl=(Object[])dsp_userobj;
        try { dspl_ctrl[6]=((i_callback)dspl_ctrl[0]).callback(dspl_ctrl[1],dspl_ctrl[2],dspl_ctrl[3]); }
        catch(Throwable ds_cr_ex) { dspl_ctrl[5]=ds_cr_ex; }
        // The result or error is stored before the done flag is set under the lock, so the waiting
        // thread sees them once it sees the flag.
        synchronized(dspl_ctrl) { dspl_ctrl[4]=Boolean.TRUE; dspl_ctrl.notify(); }
        }
      },0,dspl_ctrl);
    // The loop covers a notify sent before the wait starts, and spurious wakeups. An interrupt
    // ends the wait with an InvocationTargetException, while the callback may still run later.
    synchronized(dspl_ctrl)
      { while(dspl_ctrl[4]==null) try { dspl_ctrl.wait(); }
                             catch(InterruptedException dse_die) { throw new InvocationTargetException(dse_die); } }
    if (dspl_ctrl[5]!=null) throw new InvocationTargetException((Throwable)dspl_ctrl[5]);
    return dspl_ctrl[6];
    }
  public int get_max_cursor_colors(int imh_format)
    {
    return imh_format;
    }
  public DirectColorModel create_direct_color_model(int imh_bits_per_pixel,int imh_red_mask,int imh_green_mask,int imh_blue_mask,int imh_alpha_mask,boolean b_alpha_premultiplied,int im_transfer_type)
    {
    return new DirectColorModel(imh_bits_per_pixel,imh_red_mask, imh_green_mask, imh_blue_mask, imh_alpha_mask);
    }
  public IndexColorModel create_index_color_model(int imh_bits,int imh_size,int rph_cmap[],int imh_offs,boolean b_has_alpha,int imh_trans,int im_transfertype)
    {
    byte[] rph_reds=new byte[imh_size];
    byte[] rph_greens=new byte[imh_size];
    byte[] rph_blues=new byte[imh_size];
    byte[] rph_alpha=b_has_alpha ? new byte[imh_size] : null;
    for(int ix=0;ix<imh_size;ix++)
      {
      // Each entry is a packed int with bits 24-31 alpha, 16-23 red, 8-15 green and 0-7 blue.
      // imh_size entries are read from imh_offs on. 0x80FF4020 gives alpha 0x80, red 0xFF, green
      // 0x40 and blue 0x20.
      int im_color=rph_cmap[ix+imh_offs];
      rph_reds[ix]=(byte)(im_color>>16);
      rph_greens[ix]=(byte)(im_color>>8);
      rph_blues[ix]=(byte)im_color;
      if (rph_alpha!=null) rph_alpha[ix]=(byte)(im_color>>24);
      }
    // imh_trans applies only without alpha; with alpha the table carries the transparency.
    if (b_has_alpha) return new IndexColorModel(imh_bits,imh_size,rph_reds,rph_greens,rph_blues,rph_alpha);
    else return new IndexColorModel(imh_bits,imh_size,rph_reds,rph_greens,rph_blues,imh_trans);
    }
  public void indexcolormodel_get_rgb(IndexColorModel ds_colorm,int rphp_rgb[])
    {
    int im_map_size=ds_colorm.getMapSize();
    // rphp_rgb must hold at least getMapSize() entries.
    for(int ix=0;ix<im_map_size;ix++) rphp_rgb[ix]=ds_colorm.getRGB(ix);
    }

/**
@return null if not supported, otherwise the watch object.
@see #remove_window_state_listener(Window,Object)
*/
  public Object add_window_state_listener(Window ds_w,i_async_callback ds_listen,Object ds_attach)
    {
    return null;
    }

  public void remove_window_state_listener(Window ds_w,Object ds_wl)
    {
    }


  public boolean add_window_focus_listener(Window ds_w,WindowAdapter ds_adpt)
    {
    return false;
    }
  public boolean remove_window_focus_listener(Window ds_w,WindowAdapter ds_adpt)
    {
    return false;
    }
/**
@return
  -1 if not supported.
@see java.awt.event.WindowEvent#getNewState()
*/
  public int windowevent_get_newstate(WindowEvent ds_event)
    {
    return -1;
    }
/**
Derive the button from the modifiers.
@return
  1 to 3 for the first button found, 0 for none.
*/
  public int mouseevent_get_button(MouseEvent ds_event)
    {
    int im_modfl=ds_event.getModifiers();
    // Checked in button order, so with several buttons down the lowest one is reported.
    if ((im_modfl&MouseEvent.BUTTON1_MASK)!=0) return MouseEvent.BUTTON1;
    if ((im_modfl&MouseEvent.BUTTON2_MASK)!=0) return MouseEvent.BUTTON2;
    if ((im_modfl&MouseEvent.BUTTON3_MASK)!=0) return MouseEvent.BUTTON3;
    return 0;
    }
/**
@return
  -1 if not supported.
@see KeyEvent#getKeyLocation()
*/
  public int keyevent_get_key_location(KeyEvent ds_event)
    {
    return -1;
    }
/**
The locking states carried by the event; 0 if not supported.
*/
  public int keyevent_get_locking_states(KeyEvent ds_ev)
    {
    return 0;
    }
  public int inputevent_is_altgraph_down(InputEvent ds_ev)
    {
    return -1;
    }
/**
@return
  0 if not supported.
*/
  public int mousewheelevent_get_wheel_rotation(MouseEvent dsp_event)
    {
    return 0;
    }
  public double mousewheelevent_get_precise_wheel_rotation(MouseEvent dsp_event)
    {
    return 0.0;
    }

/**
Read the real locking key states through the installed native support.
@param imp_key_mask_spec
  Keys to read: 1 Num Lock, 2 Caps Lock, 4 Scroll Lock, 8 (Windows only) VK 0x15.
@return
  The lower bits hold the states, the bits shifted by 16 flag which keys could be read; 0 without native support.
*/
  public int get_locking_key_states(int imp_key_mask_spec)
    {
    int rc;
    // Windows support takes precedence when both are installed.
    if (ds_hobjni!=null) rc=get_locking_key_states_winjni(ds_hobjni,imp_key_mask_spec);
    else if (ds_linjni!=null) rc=get_locking_key_states_linjni(ds_linjni,imp_key_mask_spec);
    else rc=0;
    return rc;
    }
  private static int get_locking_key_states_winjni(c_winjni dsp_jni, int imp_key_mask_spec)
    {
    int imh_rc = 0;
    // The result holds each key's state in the low bits and, shifted by 16, whether it was read.
    // Reading all three with only Num Lock on gives 0x70001.
    if ((imp_key_mask_spec & 1) != 0)
      {
      // Bit 0 of the key state is taken as the locked state.
      if ((dsp_jni.getKeyState(KeyEvent.VK_NUM_LOCK) & 1) != 0)
        imh_rc |= 1;
      imh_rc |= 0x10000;
      }
    if ((imp_key_mask_spec & 2) != 0)
      {
      if ((dsp_jni.getKeyState(KeyEvent.VK_CAPS_LOCK) & 1) != 0)
        imh_rc |= 2;
      imh_rc |= 0x20000;
      }
    if ((imp_key_mask_spec & 4) != 0)
      {
      if ((dsp_jni.getKeyState(KeyEvent.VK_SCROLL_LOCK) & 1) != 0)
        imh_rc |= 4;
      imh_rc |= 0x40000;
      }
    if ((imp_key_mask_spec & 8) != 0)
      {
      //Windows virtual key 0x15 (Kana/Hangul)
      if ((dsp_jni.getKeyState(21) & 1) != 0)
        imh_rc |= 8;
      imh_rc |= 0x80000;
      }
    return imh_rc;
    }
  private static int get_locking_key_states_linjni(JSLinJni dsp_jni, int imp_key_mask_spec)
    {
    int imh_rc = 0;
    int[] imr_modifiers;
    if (!dsp_jni.is_xlib_supported()) return imh_rc;
    // The display is closed in the finally block on every path, including the early returns.
    long ihl_display=dsp_jni.xopen_display();
    try
      {
      long ihl_root=dsp_jni.xroot_window(ihl_display,dsp_jni.xdefault_screen(ihl_display));
      int imh_state=dsp_jni.get_key_state(ihl_display,ihl_root);
      // A failed state read or a missing modifier table gives 0, so no key is flagged as read.
      if (imh_state<0) return imh_rc;
      if ((imr_modifiers=dsp_jni.get_key_state_modifiers(ihl_display))==null) return imh_rc;
      //Num Lock
      int iyh_mask=imr_modifiers[7];
      // A key is flagged only when its modifier mask is non-zero. Caps Lock accepts either of two
      // table entries.
      if (((imp_key_mask_spec&1)!=0)&&(iyh_mask!=0))
        {
        if ((imh_state&iyh_mask)!=0) imh_rc|=1;
        imh_rc|=0x10000;
        }
      //Caps Lock
      iyh_mask=imr_modifiers[5]|imr_modifiers[6];
      if (((imp_key_mask_spec&2)!=0)&&(iyh_mask!=0))
        {
        if ((imh_state&iyh_mask)!=0) imh_rc|=2;
        imh_rc|=0x20000;
        }
      //Scroll Lock
      iyh_mask=imr_modifiers[8];
      if (((imp_key_mask_spec&4)!=0)&&(iyh_mask!=0))
        {
        if ((imh_state&iyh_mask)!=0) imh_rc|=4;
        imh_rc|=0x40000;
        }
      }
    finally
      { dsp_jni.xclose_display(ihl_display); }
    return imh_rc;
    }
/**
Toggle the key by a press and release if its locked state differs from the wanted one.
@return true if the key was toggled.
*/
  static private boolean set_locking_key_state(c_winjni dsp_jni,int imp_vkey,boolean b_wantedstate)
    {
    boolean b_state=(dsp_jni.getKeyState(imp_vkey)&1)!=0;
    // Sent only when the state differs, so repeated calls with the same wish leave the key alone.
    if (b_state!=b_wantedstate)
      {
      dsp_jni.keybdEvent(imp_vkey,1);
      dsp_jni.keybdEvent(imp_vkey,3);
      return true;
      }
    return false;
    }
  static private int set_locking_key_states_winjni(c_winjni dsp_jni,int imp_key_mask_spec,int imp_wanted_ledremask)
    {
    int imh_rc=0;
    if ((imp_key_mask_spec&1)!=0)
      {
      // Here the low bits mean the key was toggled, not its new state. A Caps Lock already on and
      // wanted on gives 0x20000 alone.
      if (set_locking_key_state(dsp_jni,KeyEvent.VK_NUM_LOCK,(imp_wanted_ledremask&1)!=0))
        imh_rc|=1;
      imh_rc|=0x10000;
      }
    if ((imp_key_mask_spec&2)!=0)
      {
      if (set_locking_key_state(dsp_jni,KeyEvent.VK_CAPS_LOCK,(imp_wanted_ledremask&2)!=0))
        imh_rc|=2;
      imh_rc|=0x20000;
      }
    if ((imp_key_mask_spec&4)!=0)
      {
      if (set_locking_key_state(dsp_jni,KeyEvent.VK_SCROLL_LOCK,(imp_wanted_ledremask&4)!=0))
        imh_rc|=4;
      imh_rc|=0x40000;
      }
    if ((imp_key_mask_spec&8)!=0)
      {
      //Windows virtual key 0x15 (Kana/Hangul)
      if (set_locking_key_state(dsp_jni,21,(imp_wanted_ledremask&8)!=0))
        imh_rc|=8;
      imh_rc|=0x80000;
      }
    return imh_rc;
    }
  static private int set_locking_key_states_linjni(JSLinJni dsp_jni,int imp_key_mask_spec,int imp_wanted_ledremask)
    {
    int imh_rc = 0; int imr_mods[] = null;
    if (dsp_jni == null) return imh_rc;
    if (!dsp_jni.is_xlib_supported()) return imh_rc;
    long ihl_display=dsp_jni.xopen_display();
    try
      {
      long ihl_root=dsp_jni.xroot_window(ihl_display,dsp_jni.xdefault_screen(ihl_display));
      int imh_state=dsp_jni.get_key_state(ihl_display,ihl_root);
      if (imh_state<0) return imh_rc;
      if ((imr_mods=dsp_jni.get_key_state_modifiers(ihl_display))==null) return imh_rc;
      // All selected keys are collected into one affect mask and one state mask and changed by a
      // single call. A key wanted off is in the affect mask with a zero state, which clears it. No
      // low bits are ever set here.
      int imh_affect_mask=0,iyh_lock_states=0;
      //Num Lock
      int iyh_mask=imr_mods[7];
      if (((imp_key_mask_spec&1)!=0)&&(iyh_mask!=0))
        {
        imh_affect_mask|=iyh_mask;
        iyh_lock_states|=(imp_wanted_ledremask&1)!=0 ? iyh_mask : 0;
        imh_rc|=0x10000;
        }
      //Scroll Lock
      iyh_mask=imr_mods[8];
      if (((imp_key_mask_spec&4)!=0)&&(iyh_mask!=0))
        {
        imh_affect_mask|=iyh_mask;
        iyh_lock_states|=(imp_wanted_ledremask&4)!=0 ? iyh_mask : 0;
        imh_rc|=0x40000;
        }
      //Caps Lock
      iyh_mask=imr_mods[5]|imr_mods[6];
      if (((imp_key_mask_spec&2)!=0)&&(iyh_mask!=0))
        {
        imh_affect_mask|=iyh_mask;
        iyh_lock_states|=(imp_wanted_ledremask&2)!=0 ? iyh_mask : 0;
        imh_rc|=0x20000;
        }
      //256: the core keyboard device
      if (dsp_jni.xkb_lock_modifiers(ihl_display,256,imh_affect_mask,iyh_lock_states)) return imh_rc;
      // A failed lock call discards the flags collected above.
      return 0;
      }
    finally
      { dsp_jni.xclose_display(ihl_display); }
    }

/**
Set the locking key states through the installed native support.
@param imp_key_mask_spec
  Keys to write: 1 Num Lock, 2 Caps Lock, 4 Scroll Lock, 8 (Windows only) VK 0x15.
@param imp_wanted_ledremask
  The wanted state for each selected key, same bits.
@return
  Flags of the handled keys; 0 without native support or on failure.
*/
  public int set_locking_key_states(int imp_key_mask_spec,int imp_wanted_ledremask)
    {
    int rc;
    // As when reading, Windows support takes precedence.
    if (ds_hobjni!=null) rc=set_locking_key_states_winjni(ds_hobjni,imp_key_mask_spec,imp_wanted_ledremask);
    else if (ds_linjni!=null) rc=set_locking_key_states_linjni(ds_linjni,imp_key_mask_spec,imp_wanted_ledremask);
    else rc=0;
    return rc;
    }
/**
@return
  The input context locale, or null if unknown.
*/
  public Locale get_input_context_locale()
    {
    return null;
    }
/**
Move the mouse pointer through the Windows native support.
@return false if not supported.
*/
  public boolean move_mouse(int imh_x,int imh_y)
    {
    boolean b_ok;
    if (ds_hobjni!=null)
      b_ok=ds_hobjni.setCursorPos(imh_x,imh_y);
    else
      b_ok=false;
    return b_ok;
    }
/**
@return -1 if unknown.
*/
  public int get_number_of_mouse_buttons()
    {
    return -1;
    }
/**
Get the implementation specific peer, by Component.getPeer() if present, otherwise by the peer field.
@param dsp_object
  Component to retrieve the peer
@return peer
@exception hob.cuc.dsd_hob_error
  If the reflective access fails.
*/
  public ComponentPeer get_peer(java.awt.Component dsp_object)
    {
  try
    {
    // getPeer() is used when present, otherwise the peer field. Reflective failures are rethrown
    // as dsd_hob_error.
    if (dsc_mtd_get_peer==null)
      return (ComponentPeer)dsc_fld_peer.get(dsp_object);
    try { return (ComponentPeer)dsc_mtd_get_peer.invoke(dsp_object); }
    catch(InvocationTargetException dse_ite) { throw new dsd_hob_error("get_peer failed",dse_ite); }
    }
  catch(IllegalArgumentException dse_bad_class_use) { throw new dsd_hob_error("get_peer failed",dse_bad_class_use); }
  catch(IllegalAccessException dse_bad_args) { throw new dsd_hob_error("get_peer failed",dse_bad_args); }
    }
/**
@return 0 if not supported.
*/
  public long get_win32_hwnd(Component dsp_object)
    {
    return 0L;
    }

/**
@return
  The grabbed pixels, with the color model stored in dsp_a_cm[0]; null if incomplete or on error.
*/
  public Object get_image_pixels(Image dsp_image,ColorModel[] dsp_a_cm)
    {
    int imh_width=dsp_image.getWidth(null);
    int imh_height=dsp_image.getHeight(null);
  try
    {
    PixelGrabber ds_grab=new PixelGrabber(dsp_image,0,0,imh_width,imh_height,false);
    // grabPixels waits for the image. When it returns false, dsp_a_cm is left untouched.
    if (!ds_grab.grabPixels()) return null; //Not complete...
    dsp_a_cm[0] = ds_grab.getColorModel();
    // With forceRGB false the pixels are an int[] or a byte[], depending on the color model stored
    // in dsp_a_cm[0].
    return ds_grab.getPixels();
    }
  catch(Throwable dse_errx)
    {
    c_datahelper.rethrow_system_critical(dse_errx);
    return null;
    }
    }
/**
@return
  null if not supported.
*/
  public URL m_get_appletstub_codebase(Applet dsp_applet)
    {
    return null;
    }
  }
