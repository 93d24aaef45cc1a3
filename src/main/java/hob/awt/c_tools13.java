package hob.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_system;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
*
* This class adds some functions and specializations to
* the framework base class {@link c_tools12} with focus
* on java version level 1.3.x .
* <p><ul>
* <li>Introduce the method {@link #get_input_context_locale get_input_context_locale}.</li>
* </ul>
*
*/
public class c_tools13 extends c_tools12 {

/**
class name used for logging
*/
private static String STR_C = "c_tools13";

/** keys for which the awt call to get the locking key state failed */
private int im_get_locking_key_state_error;
/** keys for which the awt call to set the locking key state failed */
private int im_set_locking_key_state_error;

/** Can hold an extended screen info object with all detail informations. */
public static final class dsd_screen_info13 extends c_tools.dsd_screen_info {
	/**
	 * Kept so callers can reach the device configuration through m_get_gc. The native Windows path
	 * in c_tools14 builds plain dsd_screen_info entries without it.
	 */
	private GraphicsConfiguration dsc_gc;

	/** 1:1 scale factor */
	public dsd_screen_info13 (Rectangle bnds, Insets insets, GraphicsConfiguration gc) { 
		this(bnds, insets, 1.0, 1.0, gc); 
	}

	/** own scale factor */
	public dsd_screen_info13 (Rectangle bnds, Insets insets, double scale_x, double scale_y, GraphicsConfiguration gc) { 
		super(bnds, insets, scale_x, scale_y); 

		dsc_gc = gc; 
	}

	public GraphicsConfiguration m_get_gc() { return dsc_gc; }
}

/** 
Returns a structure with a more detailed information about monitors and
the current desktop. <br>
The difference to the base implementation is the graphics configuration
which is returned.
*/
public c_tools.dsd_screen_layout_info m_get_screen_info() { 
	GraphicsEnvironment gs=GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice[] gd_a=gs.getScreenDevices();
	int cnt_devices=gd_a.length;
	GraphicsDevice gd_default=gs.getDefaultScreenDevice();

	int def_screen_indx=c_datahelper.find_element(gd_a, gd_default , 0);
	c_tools.dsd_screen_info[] sinfo=new c_tools.dsd_screen_info[cnt_devices];

	for ( int i=0;i<cnt_devices;i++ ) {
		GraphicsConfiguration gc=gd_a[i].getDefaultConfiguration();
		Insets insets=null;
		// Insets stay null at this level. Only the bounds and the configuration are filled, with a
		// 1:1 scale.
		sinfo[i]=new dsd_screen_info13(gc.getBounds(), insets, gc);
	}
	c_tools.dsd_screen_layout_info sli=new c_tools.dsd_screen_layout_info(sinfo
											,cnt_devices
											,def_screen_indx);
	return sli; 
}


/** Only allow extension */
protected c_tools13(int instances_flags) {
	super(0x60000|instances_flags);

	// -1 sets every bit, so the later keys&=~mask clears all keys and both AWT helpers return 0
	// without touching the toolkit.
	if ( Toolkit.getDefaultToolkit().getClass().getName().equals("sun.awt.motif.MToolkit") ) {
		im_get_locking_key_state_error=-1; // do not call awt methods - known to be no support for get/set locking key states
		im_set_locking_key_state_error=-1; // do not call awt methods - known to be no support for get/set locking key states
	}
}

/** helper */
private int get_locking_key_states_awt (int keys) {
	// Keys that failed once are masked out, so the toolkit is not asked about them again.
	keys&=~im_get_locking_key_state_error;
	if ( keys==0 ) return 0;
	// Result layout: low bits 1, 2, 4, 8 mean num, caps, scroll or kana lock is on. The same bit
	// shifted by 16 marks a key whose state was read. E.g. keys=3 with caps on and num off gives
	// 0x30002.
	int flags=0;
	int error=0;
	Toolkit t=Toolkit.getDefaultToolkit();
	if ( (keys&1)!=0 ) {
		try	{   
			if ( t.getLockingKeyState(KeyEvent.VK_NUM_LOCK) ) flags|=1;
			flags|=0x10000;
		} catch ( UnsupportedOperationException err ) { 
			error|=1;
		}	
	}
	if ( (keys&2)!=0 ) {
		try	{
			if ( t.getLockingKeyState(KeyEvent.VK_CAPS_LOCK) ) flags|=2;
			flags|=0x20000;
		} catch ( UnsupportedOperationException err ) { 
			error|=2;
		}	
	}
	if ( (keys&4)!=0 ) {
		try	{
			if ( t.getLockingKeyState(KeyEvent.VK_SCROLL_LOCK) ) flags|=4;
			flags|=0x40000;
		} catch ( UnsupportedOperationException err ) { 
			error|=4;
		}	
	}
	if ( (keys&8)!=0 ) {
		try	{
			if ( t.getLockingKeyState(KeyEvent.VK_KANA_LOCK) ) flags|=8;
			flags|=0x80000;
		} catch ( UnsupportedOperationException err ) { 
			error|=8;
		}	
	}
	// Failures only accumulate and are never cleared, so an unsupported key stays disabled for the
	// life of this instance.
	im_get_locking_key_state_error|=error;
	return flags;
}

/** Returns the locking key states; uses AWT if the base implementation returns nothing. */
public int get_locking_key_states (int key) {
	int ret=super.get_locking_key_states(key);
	// Any nonzero base result is taken as is. Only 0 falls through to AWT, which may itself return
	// 0 when every key is disabled.
	if ( ret!=0 ) return ret; 

	return get_locking_key_states_awt(key);
}


/** helper */
private static boolean set_locking_key_state_awt (Toolkit t, int key_id, boolean new_s) {
	// The old state is read first so the caller learns whether the key really changed. If reading
	// throws, the set is not attempted.
	boolean old_s=t.getLockingKeyState(key_id);
	t.setLockingKeyState(key_id, new_s);
	return old_s!=new_s;
}

/** helper */
private int set_locking_key_states_awt (int keys, int key_states) { 
	keys&=~im_set_locking_key_state_error;
	if ( keys==0 ) return 0;
	// Same layout as the getter, but the low bits mean the state changed. E.g. keys=1,
	// key_states=1 with num lock already on gives 0x10000.
	int flags=0;
	int error=0;
	Toolkit t=Toolkit.getDefaultToolkit();
	if ( (keys&1)!=0 ) {
		try	{   
			if ( set_locking_key_state_awt(t, KeyEvent.VK_NUM_LOCK, (key_states&1)!=0) ) {
				flags|=1;
			}
			flags|=0x10000;
		} catch ( UnsupportedOperationException err ) { 
			error|=1;
		}	
	}
	if ( (keys&2)!=0 ) {
		try	{
			if ( set_locking_key_state_awt(t, KeyEvent.VK_CAPS_LOCK, (key_states&2)!=0) ) {
				flags|=2;
			}
			flags|=0x20000;
		} catch ( UnsupportedOperationException err ) { 
			error|=2;
		}	
	}
	if ( (keys&4)!=0 ) {
		try	{
			if ( set_locking_key_state_awt(t, KeyEvent.VK_SCROLL_LOCK, (key_states&4)!=0) ) {
				flags|=4;
			}
			flags|=0x40000;
		} catch ( UnsupportedOperationException err ) { 
			error|=4;
		}	
	}
	if ( (keys&8)!=0 ) {
		try	{
			if ( set_locking_key_state_awt(t, KeyEvent.VK_KANA_LOCK, (key_states&8)!=0) ) {
				flags|=8;
			}
			flags|=0x80000;
		} catch ( UnsupportedOperationException err ) { 
			error|=8;
		}	
	}
	im_set_locking_key_state_error|=error;
	return flags;
}

/** Sets the locking key states; uses AWT if the base implementation returns nothing. */
public int set_locking_key_states (int keys, int key_states) { 
	int ret=super.set_locking_key_states(keys, key_states);
	if ( ret!=0 ) return ret; //full success/failure, stop

	return set_locking_key_states_awt(keys, key_states);
}

/**
Returns the current locale which is used for text input. 
*/
public Locale get_input_context_locale() {
	return InputContext.getInstance().getLocale();
}


/**
Initiates a mouse move.
*/
public boolean move_mouse (int dx, int dy) {
	try {
		// Robot.mouseMove takes absolute screen coordinates, so dx and dy are used as a position,
		// not an offset. A new Robot is created per call, and AWTException yields false.
		new Robot().mouseMove(dx, dy);
		return true;
	} catch ( AWTException ae ) { return false; }
}


/** helper, invokes a public method without arguments by name */
protected static Object fast_invoke(Object o, String meth)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
	// getMethod finds only public methods, inherited ones included. The null arrays mean no
	// parameters.
	Method am=o.getClass().getMethod(meth, (Class[])null);
	return am.invoke(o, (Object[])null);
}


/** helper */
public static Object fast_inaccessible_invoke(Object o, String meth)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
	return fast_inaccessible_invoke(o.getClass(), o, meth);
}

/** helper */
public static Object fast_inaccessible_invoke(Class<?> cls, Object o, String meth)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
	// getDeclaredMethod searches only cls itself, not its superclasses. Pass the declaring class
	// when it differs from the runtime class of o.
	Method m=cls.getDeclaredMethod(meth, (Class[])null);
	// Needed to call non-public methods. On newer JVMs module rules can make this throw.
	m.setAccessible(true);
	return m.invoke(o, (Object[])null);
}

/** helper */
public static Object fast_inaccessible_read (Class<?> cls, String var)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
	Field f=cls.getDeclaredField(var);
	f.setAccessible(true);
	// Passing null works for a static field only; an instance field fails here.
	return f.get(null);
}

/**
Returns the main system dependent window handle.
For win32 on a standard sun vm the basis is the java peer, here the lowLevel native window object
to the javawindow or javacomponent.<br>
On other systems 0 is returned.
*/
public long get_win32_hwnd(Component cmp) {
	boolean _doit=c_system.is_os_windows()&&c_system.is_sun_vm();
	if ( ! _doit ) return 0L;

	ComponentPeer peero = get_peer(cmp);
	if ( peero==null ) return 0L;

	try{
		// Only peers implementing sun.awt.DrawingSurface are used. If the class is absent, forName
		// throws and the catch below returns 0.
		boolean supported=Class.forName("sun.awt.DrawingSurface").isAssignableFrom(peero.getClass());
		if ( ! supported ) return 0L;

		Object dsurfinfo = fast_inaccessible_invoke(peero, "getDrawingSurfaceInfo");
		if ( dsurfinfo==null ) return 0L;

		// lock must come before getSurface. The finally unlocks even on the early returns inside;
		// if lock itself throws, unlock is skipped.
		fast_invoke(dsurfinfo, "lock");
		try{

			Object surfobj=fast_invoke(dsurfinfo, "getSurface");
			if ( surfobj==null ) return 0L;

			Object oo=fast_invoke(surfobj, "getHWnd");
			if ( oo instanceof Integer ) {
				// An Integer handle is widened as unsigned: -1 becomes 0xffffffffL (4294967295),
				// not -1L.
				return ((Integer)oo).intValue()&0xffffffffL;
			} else if ( oo instanceof Long ) {
				return ((Long)oo).longValue();
			} else {
				return 0L;
			}
		}finally{
			fast_invoke(dsurfinfo, "unlock");
		}
	}catch (Throwable er) { 
		c_datahelper.rethrow_system_critical(er);
		// Every failure, reflective or native, ends in 0 after logging.
		if ( dss_log.is_error_enabled() ) dss_log.error(STR_C, "get_win32_hwnd", "failed", er);
	}
	return 0L;
}

/**
Associate the specified object with the given key stroke for the given condition.
*/
public boolean put_keystroke (JComponent jc, int condition, KeyStroke ks, Object whendo) {
	InputMap im=jc.getInputMap(condition);
	if ( im==null ) return false;
	im.put(ks, whendo);
	return true;
}

/**
Returns the code base of the applet stub, read by reflection.
*/
public URL m_get_appletstub_codebase(Applet applet) {
	try {
		Field f=Class.forName("java.applet.Applet").getDeclaredField("stub");
		f.setAccessible(true);
		// Reads the private Applet field directly. A missing stub or any reflection error is
		// printed and gives null.
		return ((AppletStub)f.get(applet)).getCodeBase();
	} catch ( Exception err ) {
		err.printStackTrace();
		return null;
	}
}


/** Action which forwards to an action listener. */
private static class c_action extends AbstractAction { 
	final ActionListener ds_l;

	c_action(String cmd, ActionListener l) { 
		super(cmd); 
		// The command is also stored under ACTION_COMMAND_KEY, which Swing uses as the command of
		// events fired through key bindings.
		putValue(ACTION_COMMAND_KEY, cmd);
		ds_l=l; 
	}

	public void actionPerformed(ActionEvent e) { ds_l.actionPerformed(e); }
}

/**
adds the action which will be bound with 'whenevent' .
<p>Use {@link #put_keystroke put_keystroke} (and inputmap) for bind key strokes.<br>
The action will be always called in the swing -event thread .
*/
public boolean put_action(JComponent jc, Object whenevent, ActionListener whatdo, String cmd) {
	ActionMap am=jc.getActionMap();
	if ( am==null ) return false;
	// A null listener puts null, which ActionMap treats as removing the binding for whenevent.
	am.put(whenevent, whatdo!=null ? new c_action(cmd, whatdo): null);
	return true;
}

} // end of class
