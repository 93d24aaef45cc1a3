package hob.awt;

import hob.cuc.awt.c_winjni;
import hob.cuc.c_datahelper;
import hob.cuc.c_system;
import hob.cuc.i_async_callback;
import hob.tools.HOBException;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferStrategy;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
*
* This class adds some functions and specializations to
* the framework base class {@link c_tools13} with focus
* on java version level 1.4.x .
* <p><ul>
* <li>Introduce the method {@link #set_focusable set_focusable}.</li>
* <li>Introduce the method {@link #set_focus_traversal_keys_enabled set_focus_traversal_keys_enabled}.</li>
* <li>Introduce the method {@link #register_focus_traversal_key register_focus_traversal_key}.</li>
* </ul>
*
*/
public class c_tools14 extends c_tools13 {

/** Default instance */
public c_tools14() { this(0); }

/** Only allow extension */
protected c_tools14(int instances_flags) { super(0x50bc7e|instances_flags); }

/**
Set if the component is focusable.
*/
public void set_focusable(Component cmp, boolean focusable) {
	cmp.setFocusable(focusable);
}

/**
Set if focus traversal keys are enabled.
*/
public void set_focus_traversal_keys_enabled(Component cmp, boolean focusable) {
	cmp.setFocusTraversalKeysEnabled(focusable);
}

/** Action which moves the keyboard focus: 0 next, 1 previous, 2 up a cycle, 3 down a cycle. */
private static class c_action_tk extends AbstractAction { 
	private final int im_id;

	public c_action_tk(int action_id) { 
		im_id=action_id;
	}

	public void actionPerformed(ActionEvent e) { 
		// Unknown ids fall through and do nothing.
		switch(im_id){
			case 0:
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			break;
			case 1:
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
			break;
			case 2:
				KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle();
			break;
			case 3:
				KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle();
			break;
		}
	}
}

/** 
Register keys for focus traversal.
<p>The key stroke is bound for JComponent.WHEN_FOCUSED to an action which moves the focus.
*/
public boolean register_focus_traversal_key(JComponent cmp, int action_id, KeyStroke new_keystroke) {

	// The map key is text built from modifiers and key, e.g. "Ctrl" + "Tab", and links the input
	// map entry to the action. Keystrokes giving the same text share one action map entry, so the
	// last registered action_id wins. The text depends on the locale.
	String key=KeyEvent.getKeyModifiersText(new_keystroke.getModifiers())
						+KeyEvent.getKeyText(new_keystroke.getKeyCode());
	InputMap im=cmp.getInputMap(JComponent.WHEN_FOCUSED);
	im.put(new_keystroke, key);

	c_action_tk action=new c_action_tk(action_id);
	ActionMap am=cmp.getActionMap();

	am.put(key, action);

	// Always true; a null component or keystroke throws instead.
	return true;
}

/**
Request this component to receive focus.
*/
public boolean request_focus(Component cmp, boolean xisalsoenough_boolean) {
	if ( ! xisalsoenough_boolean ) {
		// requestFocusInWindow never moves focus to another window and reports whether the request
		// can succeed. requestFocus gives no result, so true is returned.
		return cmp.requestFocusInWindow();
	}else{
		cmp.requestFocus();
		return true;
	}
}


/**
Returns the extended state of the frame.<br>
Further See {@link java.awt.Frame#getExtendedState java.awt.Frame.getExtendedState}.
*/
public int get_extended_state (Frame wnd) {
	return wnd.getExtendedState(); 
}

/**
set the window state
*/
public boolean set_extended_state (Frame wnd, int new_state) {
	Toolkit tk=wnd.getToolkit();
	// Unsupported states are rejected before touching the frame, which then stays unchanged.
	if ( ! tk.isFrameStateSupported(new_state) ) return false;

	wnd.setExtendedState(new_state);
	return true;
}

/**
Disables or enables decorations for this frame.
*/
public boolean set_undecorated(Frame wnd, boolean undecorated) {
	// Frame throws IllegalComponentStateException if the frame is already displayable.
	wnd.setUndecorated(undecorated);
	return true;
}

/**
Showing a sub region of the buffer is not supported here; always returns false.
*/
public boolean bufferstrategy_show_subregion(BufferStrategy buff, int x1, int y1, int x2, int y2) {
	return false; 
}

/* Reads the insets of the first monitor as the difference of the monitor and the work area rectangle. */
private static boolean m_get_insets(c_winjni winjni, int hwnd, Insets insets) { 
	try {
		long[] ldata=new long[1];
		// Asks for a single monitor; only that first handle is queried below.
		if ( winjni.enumDisplayMonitors(hwnd, 1, ldata, 0) != 1 ) return false;
		int[] idata=new int[9];
		// idata[0..3] is the monitor rectangle (left, top, right, bottom) and idata[4..7] the work
		// area. insets.set takes top, left, bottom, right. E.g. monitor 0,0,1920,1080 with work
		// area 0,0,1920,1040 gives bottom inset 40.
		winjni.getMonitorInfo(ldata[0], idata);
		// win: rcM = rcMonitor, rcW = rcWork
		insets.set(idata[5]-idata[1], idata[4]-idata[0]
				  ,idata[3]-idata[7], idata[2]-idata[6]);
		return true;
	}catch(HOBException err){
		err.printStackTrace();
		// On failure the passed insets are left as they were.
		return false;
	}
}

/** 
Returns a structure with a more detailed information about monitors and
the current desktop, including the screen insets and scale factors.
*/
public c_tools.dsd_screen_layout_info m_get_screen_info() { 
	GraphicsEnvironment gs=GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice[] gd_a=gs.getScreenDevices();
	int cnt_devices=gd_a.length;
	GraphicsDevice gd_default=gs.getDefaultScreenDevice();
	int def_screen_indx=c_datahelper.find_element(gd_a, gd_default , 0);

	c_winjni winjni=m_get_winjni();
	c_tools.dsd_screen_info[] sinfo=null;

	// before java 9 on Windows the scale factors are read with native code
	if ( winjni!=null && ! c_system.is_jvm_version_ge19() ) {
		sinfo=m_get_screen_info_windows(winjni, gd_a);
	}
	// Also the fallback when the native read returned null.
	if ( sinfo==null ) {
		sinfo=new c_tools.dsd_screen_info[cnt_devices];
		for ( int i=0;i<cnt_devices;i++ ) {
			GraphicsConfiguration gc=gd_a[i].getDefaultConfiguration();
			Insets insets=Toolkit.getDefaultToolkit().getScreenInsets(gc);
			AffineTransform ti=gc.getDefaultTransform();
			double scale_x=ti.getScaleX();
			double scale_y=ti.getScaleY();
			// on Windows the insets are converted to unscaled values
			if ( c_system.is_os_windows() ) {
				// Truncates: 40 px at scale 1.5 gives 26.
				insets.left=(int)(insets.left/scale_x);
				insets.right=(int)(insets.right/scale_x);
				insets.top=(int)(insets.top/scale_y);
				insets.bottom=(int)(insets.bottom/scale_y);
			}

			sinfo[i]=new dsd_screen_info13(gc.getBounds(), insets, scale_x, scale_y, gc);
		}
	}

	if ( winjni!=null && c_system.is_oracle_vm() ) {
		// Only when the default screen is not first, the insets of entry 0 are overwritten in
		// place from native code. The result is ignored, so on failure entry 0 keeps its earlier
		// insets.
		if ( def_screen_indx!=0 ) {
			m_get_insets(winjni, 0, sinfo[0].dsc_insets);
		}
	}

	c_tools.dsd_screen_layout_info sli=new c_tools.dsd_screen_layout_info(sinfo, cnt_devices, def_screen_indx);
	return sli;
}

/** Reads the scale factors of all monitors with native code, returns null on failure. */
private c_tools.dsd_screen_info[] m_get_screen_info_windows(c_winjni winjni, GraphicsDevice gd_a[]) { 
	int cnt_devices=gd_a.length;
	c_tools.dsd_screen_info[] sinfo=new c_tools.dsd_screen_info[cnt_devices];

	// Falls back to 96 dpi when the system dpi cannot be read.
	int dpi0=96; 
	try{
		dpi0=winjni.getDpiForSystem();
	} catch(HOBException err) {
	}
	try {
		long[] ldata=new long[cnt_devices];
		// Native monitor i is paired with screen device i. A different monitor count returns null,
		// so the caller uses the AWT path.
		if ( winjni.enumDisplayMonitors(0, cnt_devices, ldata, 0) != cnt_devices ) return null;

		int[] dpi=new int[2];
		for( int dev_idx=0;dev_idx<cnt_devices; dev_idx++ ) {
			GraphicsConfiguration gc=gd_a[dev_idx].getDefaultConfiguration();
			Insets insets=Toolkit.getDefaultToolkit().getScreenInsets(gc);

			int hr=winjni.getDpiForMonitor(ldata[dev_idx], 0, dpi);
			// One failing monitor discards the results for all monitors.
			if ( hr!=0 ) return null;

			// E.g. a 144 dpi monitor on a 96 dpi system gives scale 1.5.
			double scale_x=dpi[0]/((double)dpi0); 
			double scale_y=dpi[1]/((double)dpi0); 

			// Plain dsd_screen_info here, so these entries carry no GraphicsConfiguration.
			sinfo[dev_idx]=new c_tools.dsd_screen_info(gc.getBounds(), insets, scale_x, scale_y);
		}
		return sinfo;
	}catch(HOBException err) {
		err.printStackTrace();
		return null;
	}
}

/** 
Forwards window state, window focus and mouse wheel events to an async callback.
*/
protected static class c_eventlistener14 implements MouseWheelListener, WindowFocusListener, WindowStateListener {

	private final i_async_callback ds_callback; 
	private final Object ds_user;

	protected c_eventlistener14(i_async_callback callback, Object user) {
		ds_callback=callback;
		ds_user=user;
	}

	protected void callback(Object event_object) { 
		// All four event kinds reach the same callback with the same user object; the receiver
		// must tell them apart by event type.
		ds_callback.async_callback(event_object, ds_user); 
	}

	public void windowStateChanged(WindowEvent e) { callback(e); }
	public void mouseWheelMoved(MouseWheelEvent e) { callback(e); }
	public void windowGainedFocus(WindowEvent e) { callback(e); }
	public void windowLostFocus(WindowEvent e) { callback(e); }
}

/** 
Add a window state listener to a window. We call back with a java.awt.WindowEvent.
@return A handle to later remove the registered listener.
*/
public Object add_window_state_listener(Window wnd, i_async_callback callback, Object user) {
	c_eventlistener14 el=new c_eventlistener14(callback, user);
	wnd.addWindowStateListener(el);

	// The listener itself is the handle expected by remove_window_state_listener.
	return el;
}

/** 
Remove a previously added window state listener.
*/
public void remove_window_state_listener(Window wnd, Object anonymous_window_state_listener) {
	// Any other object, null included, is silently ignored.
	if ( anonymous_window_state_listener instanceof WindowStateListener ) {
		wnd.removeWindowStateListener((WindowStateListener)anonymous_window_state_listener);
	}
}


/**
Adds the specified window focus listener to receive window events from this {@link java.awt.Window Window}.
This method is used if you are interested in adding a {@link java.awt.event.WindowFocusListener WindowFocusListener} to
this {@link java.awt.Window Window} itself.
*/
public boolean add_window_focus_listener(Window wnd, WindowAdapter l) {
	wnd.addWindowFocusListener(l); 
	return true;
}

/**
Removes the specified window focus listener so that it no longer receives window events from this {@link java.awt.Window Window}.
This method is used if you are interested in a {@link java.awt.event.WindowFocusListener WindowFocusListener} to
this {@link java.awt.Window Window} itself.
*/
public boolean remove_window_focus_listener(Window wnd, WindowAdapter l) {
	wnd.removeWindowFocusListener(l); 
	return true;
}

/**
Which mouse button has been pressed. 
*/
public int mouseevent_get_button(final MouseEvent me) {
	return me.getButton();
}

/**
The new state of the window.
*/
public int windowevent_get_newstate(WindowEvent we) {
	return we.getNewState();
}

/**
The location of the key on the keyboard. 
*/
public int keyevent_get_key_location(KeyEvent ke) {
	return ke.getKeyLocation();
}

/**
How far the wheel was rotated.
*/
public int mousewheelevent_get_wheel_rotation(final MouseEvent me) {
	// Throws ClassCastException for a plain MouseEvent.
	return ((MouseWheelEvent)me).getWheelRotation();
}

/**
No window handle is retrieved at this level; always returns 0.
*/
public long get_win32_hwnd(Component cmp) {
	// Overrides the peer-based lookup of c_tools13, so this level reports 0 on every system.
	return 0L;
}

/** @see javax.swing.JTabbedPane#JTabbedPane(int, int) */
public JTabbedPane create_jtabbed_pane(int tabPlacement, int tabLayoutPolicy) {
	return new JTabbedPane(tabPlacement, tabLayoutPolicy);
}

/**
Look up the PrintServices available in this environment. 
*/
public Object[] get_available_print_services() {
	// Null flavor and null attributes select all services; the array may be empty.
	Object[] services=PrintServiceLookup.lookupPrintServices(null, null);       
	return services;
}

/**
Returns the name of this PrintService.
*/
public String printservice_get_name(Object print_service) {
	// Null for anything that is not a PrintService, null included.
	if ( ! (print_service instanceof PrintService) ) return null;

	return ((PrintService)print_service).getName();
}

/**
Set the print service to be used with this PrinterJob. 
*/
public boolean set_print_service(PrinterJob printerJob, Object service) throws PrinterException {
	// A wrong type gives false; a PrinterException from setPrintService propagates to the caller.
	if ( ! (service instanceof PrintService) ) return false;

	printerJob.setPrintService((PrintService)service);
	return true;
}

/**
Returns a PrintService object that can be used by default with a PrinterJob.
*/
public Object get_default_print_service() {
	return PrintServiceLookup.lookupDefaultPrintService();
}

/**
Returns the PrintService object for this PrinterJob. 
*/
public Object get_print_service(PrinterJob printerJob) {
	return printerJob.getPrintService();
}


/**
See {@link java.awt.datatransfer.SystemFlavorMap#setNativesForFlavor SystemFlavorMap.setNativesForFlavor}
*/
public boolean set_natives_for_flavor(SystemFlavorMap sm, DataFlavor flavor, String[] natives) {
	sm.setNativesForFlavor(flavor, natives);
	return true;
}

/**
See {@link java.awt.datatransfer.SystemFlavorMap#setFlavorsForNative SystemFlavorMap.setFlavorsForNative}
*/
public boolean set_flavors_for_native(SystemFlavorMap sm, String nat, DataFlavor[] flavors) {
	sm.setFlavorsForNative(nat, flavors);
	return true;
}


} // end of class
