/*
 * Wraps a native Windows library behind i_jnisystem, exposing registry, printer, window, monitor,
 * PrintTicket, shutdown and working-directory calls as native methods. Thin Java overloads fill in
 * fixed extra arguments. create loads the library once under a class lock and builds an instance
 * whose native context handle, obtained from m_init, is passed into the window-class, window and
 * default-procedure calls. A nested message loop owns a hidden window on its own thread; callers
 * open and close it with a reference count and hand work to it through sendMessageJ. The native
 * handle is released in finalize.
 */
package hob.cuc.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.i_jnisystem;
import hob.cuc.i_resource_provider;
import hob.threads.i_workthread_runnable;
import hob.tools.HOBException;

import java.awt.Component;
import java.awt.Point;
import java.io.IOException;
import java.util.Vector;

public class c_winjni implements i_jnisystem{

	/**
	 * Load result shared by all instances: 0 means not yet tried, 1 loaded, -1 failed; once it is
	 * -1, every later create returns null without retrying.
	 */
	private static int ims_loadstate;
	private final dsd_message_loop dsc_msgloop;
	private long ilc_handle;

	/**
	 * Returns null when the library cannot be loaded or m_init fails. The load check runs under
	 * the class lock, so concurrent first calls attempt the install and load only once.
	 */
	public static c_winjni create(i_resource_provider rep){
		synchronized(c_winjni.class){
			if(ims_loadstate==0){
				try{
					if(rep.m_install_and_load_jnilib("hob.cuc.jnisyswin")==false){
						ims_loadstate=-1;
						return null;
					}
					ims_loadstate=1;
				}catch(Throwable e){
					// The throwable goes to rethrow_system_critical first; if that returns, the
					// failure is recorded permanently and logged.
					c_datahelper.rethrow_system_critical(e);
					ims_loadstate=-1;
					System.err.println("Unable to load class hob.cuc.c_winjni. Reason: "+e);
					return null;
				}
			}
			if(ims_loadstate<0) return null;
		}
		// Construction runs outside the lock, so each successful call yields a separate instance
		// with its own native handle and message loop.
		try{
			return new c_winjni();
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}
	}

	
	private c_winjni() throws IOException{
		// HOBException's class is handed to the native init; a zero handle is treated as failure
		// and surfaces as an IOException, which create turns into null.
		long ll=m_init(HOBException.class);
		if(ll==0) throw new IOException("n_init() failed with error "+ll);
		ilc_handle=ll;
		dsc_msgloop=new dsd_message_loop(this);
	}
	private native long m_init(Class excclass);

	
	public static interface i_window_message_callback{
		public long m_gui_wnd_proc(long hwnd,int msg,long wparam,long lparam);
	}

	/**
	 * Drives a hidden window and its message loop on a dedicated thread, using its own monitor for
	 * state changes, the reference count and pending-request bookkeeping.
	 */
	public static class dsd_message_loop implements i_window_message_callback,i_workthread_runnable,Runnable{
		private final c_winjni dsc_winjni;
		/**
		 * Number of successful m_open calls not yet matched by m_close.
		 */
		private int imc_ref_counter;
		private int imc_state;
		private long ilc_hwnd;
		/**
		 * Incremented before each send in m_exec_on_message_loop and decremented once the runnable
		 * has finished on the loop thread.
		 */
		private int imc_pending_requests;
		
		dsd_message_loop(c_winjni jni){
			dsc_winjni=jni;
			imc_state=0;
			imc_pending_requests=0;
		}

		//State==0: Off, nobody holds a reference
		//State==1: starting
		//State==2: On, hwnd established etc.
		//State==3: closing
		private synchronized void m_set_state(int nu){
			imc_state=nu;
			this.notifyAll();
		}
		private synchronized void m_exec_done(){
			imc_pending_requests--;
			this.notify();
		}
		
		/**
		 * The first caller to find state 0 moves it to 1 and starts the loop thread; every caller
		 * then waits until m_async_open sets state 2. For example, when two threads open together,
		 * the second sees state 1 and only waits, and both leave with the counter at 2.
		 */
		public synchronized void m_open()throws InterruptedException{
			while(imc_state!=2){
				if(imc_state==0){
					imc_state=1;
					new Thread(this).start();
				}
				this.wait();
			}
			imc_ref_counter++;
		}

		/**
		 * Must follow m_open, because ilc_hwnd is 0 until the loop window exists. The array layout
		 * of runnable, command and parameter must match what m_async_exec unpacks.
		 */
		public void m_exec_on_message_loop(i_workthread_runnable run,int msg,Object param){
			Object[] op=new Object[3];
			op[0]=run;
			op[1]=msg;
			op[2]=param;
			synchronized(this){
				imc_pending_requests++;
			}
			dsc_winjni.m_send_message_java(ilc_hwnd,this,1,op,null);
		}
		
		/**
		 * Only the call that brings the counter down to 0 or below shuts the loop down; with a
		 * counter of 2, the first close returns at once. Sending command 2 leads to m_async_close,
		 * which posts the quit message.
		 */
		public synchronized void m_close() throws InterruptedException{
			//reference count
			imc_ref_counter--;
			if(imc_ref_counter>0) return;
			
			if(imc_state==0) return;
			if(imc_state==2){
				imc_state=3;
				int[] io=new int[1];
				// The send runs while holding this monitor; the wait below releases it so the loop
				// thread can call m_set_state(0).
				dsc_winjni.m_send_message_java(ilc_hwnd,this,2,null,io);
			}
			//m_async_open sets state=0 once the message loop has ended
			while(imc_state==3){
				this.wait();
			}
		}
		//0 open
		//1 run params on the message loop thread
		//2 close
		@Override
		public void run() {
			// Thread entry point started by m_open; command 0 runs the open path.
			workthread_run(0,null);
		}
		@Override
		public void workthread_run(int msg,Object param){
			switch(msg){
			case 0:
				m_async_open(); return;
			case 1:
				m_async_exec((Object[])param); return;
			case 2:
				m_async_close(); return;
			}
		}
				
		/**
		 * Creates the hidden window with this object as its message callback, publishes it and
		 * then blocks in messageLoop until the quit message arrives. After that it destroys the
		 * window, unregisters the class and sets state 0, which releases m_close.
		 */
		private void m_async_open(){
			int[] io=new int[1];
			long ll=dsc_winjni.createDummyWindow("HOBWINJNI-EventLoop",0,this,io);
			ilc_hwnd=ll;
			// ilc_hwnd is written before the synchronized state change, so callers released from
			// m_open find the window handle already set.
			m_set_state(2);
			dsc_winjni.messageLoop(0);
			//returns after PostQuitMessage from m_async_close
			dsc_winjni.destroyWindow(ll,io);
			ilc_hwnd=0;
			dsc_winjni.unregisterClass("HOBWINJNI-EventLoop",io);
			m_set_state(0);
		}
		/**
		 * op[1] was autoboxed to an Integer when the array was built, hence the cast. The pending
		 * count drops only after run returns normally.
		 */
		private void m_async_exec(Object[] op){
			i_workthread_runnable run=(i_workthread_runnable)op[0];
			run.workthread_run(((Integer)op[1]).intValue(),op[2]);
			this.m_exec_done();
		}
		private void m_async_close(){
			int[] io=new int[1];
			dsc_winjni.PostQuitMessage(0);
		}
		@Override
		public long m_gui_wnd_proc(long hwnd,int msg,long wparam,long lparam){
			return dsc_winjni.defaultWindowProc(hwnd,msg,wparam,lparam);
		}
	}
	
	public dsd_message_loop m_get_message_loop(){
		return dsc_msgloop;
	}

	public native boolean isSupportXPS();
	
	public native byte[] getTimeZoneInfo()throws HOBException;
	public native Vector<String> getPrtList()throws HOBException;
	public native String[] getDefaultPrt()throws HOBException;
	@Override
	public native String getComputerName();
	public native int getSystemMetrics(int indx);
	public native String getUsernameEx(int fmt)throws HOBException;
	public native String[] getSSO()throws HOBException;
	
	public native int getKeyState(int vKey);
	public native int getAsyncKeyState(int vKey);
	public native void keybdEvent(int vKey,int flags);
	
	/**
	 * These overloads pass fixed third arguments to the natives: 8 here, 1 for both count queries
	 * and 9 for tree deletion.
	 */
	public String[] getRegistrySubkeys(long rootindex,String path)throws HOBException{
		return getRegistrySubkeys(rootindex,path,8);
	}
	public native String[] getRegistrySubkeys(long rootindex,String path,int debug)throws HOBException;
	public native long createRegistryKey(long rootindex,String path,int access)throws HOBException;
	public native long openRegistryKey(long rootindex,String path,int access)throws HOBException;
	public native void closeRegistryKey(long ll)throws HOBException;
	public native boolean existRegistrySubKey(long rootindex,String path,int access);
	public int getRegistrySubkeysCount(long rootindex,String path)throws HOBException{
		return getRegistrySubkeysCount(rootindex,path,1);
	}
	public native int getRegistrySubkeysCount(long rootindex,String path,int debug)throws HOBException;
	public int getRegistryValuesCount(long rootindex,String path)throws HOBException{
		return getRegistryValuesCount(rootindex,path,1);
	}
	public native int getRegistryValuesCount(long rootindex,String path,int debug)throws HOBException;
	public int deleteRegistryKeyTree(long rootindex,String path)throws HOBException{
		return deleteRegistryKeyTree(rootindex,path,9);
	}
	public native int deleteRegistryKeyTree(long rootindex,String path,int debug)throws HOBException;
	public int deleteRegistryValue(long ll,String path,String name)throws HOBException{
		return deleteRegistryValue(ll,path,name,2);
	}
	public native int deleteRegistryValue(long ll,String path,String name,int access)throws HOBException;
	public native long getRegistryRootkeyHandle(int indx)throws HOBException;
	public native int getRegistryKeyAccessRight(long ll)throws HOBException;	
	/**
	 * Reads pass access 1, while setRegistryValueEx and deleteRegistryValue pass 2.
	 */
	public Object[] getRegistryValueEx(long rootindex,String path,String name)throws HOBException{
		return getRegistryValueEx(rootindex,path,1,name);
	}
	public native Object[] getRegistryValueEx(long rootindex,String path,int access,String name)throws HOBException;
	public void setRegistryValueEx(long rootindex,String path,String name,long typ,Object value)throws HOBException{
		setRegistryValueEx(rootindex,path,2,name,typ,value);
	}
	public native void setRegistryValueEx(long rootindex,String path,int access,String name,long typ,Object value)throws HOBException;
	
	public native boolean isWindows32()throws HOBException;

	/**
	 * The escape-printing wrappers forward to static natives; hPrintEsc takes the printer handle
	 * as its last argument.
	 */
	public long OpenPrinterEsc(String prt,String ctx,String dt)throws HOBException{
		return hOpenPrinterEsc(prt,ctx,dt);
	}
	private static native long hOpenPrinterEsc(String prt,String ctx,String dt)throws HOBException;
	public void PrintNativeEsc(long hdd,byte[] data,int ofs,int len)throws HOBException{
		hPrintEsc(data,ofs,len,hdd);
	}
	private static native void hPrintEsc(byte[] data,int ofs,int len,long hdd)throws HOBException;
	
	public final native long m_istream_create(boolean seek)throws HOBException;
	public final native void m_istream_write(long lx,byte[] data,int ofs,int len)throws HOBException;
	public final native void m_istream_release(long hx);
	
	public final void PrintNativeXps(String prtName,String xpsFile,long jobid)throws HOBException{
		hPrintXps(prtName,xpsFile,jobid);
	}
	private static final native void hPrintXps(String prtName,String xpsFile,long jobid)throws HOBException;
	
	public void ClosePrinterEsc(long hdd)throws HOBException{
		hClosePrinterEsc(hdd);
	}
	private static native void hClosePrinterEsc(long hdd)throws HOBException;

	
	public native boolean setCursorPos(int x,int y);
	
	@Override
	public native String getEnvironmentValue(String nm);
	public native boolean setEnvironmentValue(String nm,String s);
	
	public final native int getDeviceCapability(String name,String port,int indx,byte[] out,byte[] in,int[] io);
	
	/**
	 * Both overloads pass null for datatype and devmode; this one uses access 0.
	 */
	public final boolean openPrinter(String prt,long[] com,int[] io){
		return openPrinter(prt,com,null,null,0,io);
	}
	public final boolean openPrinter(String prt,long[] com,int access,int[] io){
		return openPrinter(prt,com,null,null,access,io);
	}
	private static final native boolean openPrinter(String prt,long[] com,String dt,byte[] devmode,int acc,int[] io);
	
	public final native boolean closePrinter(long com,int[] io);
	
	public final native byte[] getPrinterData(long comm,String valueName,int[] type,int[] szinpinout);
	public final native int getDocumentProperties(long comm,long hwnd,String prt,byte[] op,byte[] inside,int index,int[] io);
	public final native boolean getPrinterProperties(long comm,long hwnd,int[] io);


	/**
	 * Supplies the running JVM's java.home path to the native lookup.
	 */
	public final long getHWNDofAWTComponent(Component c){
		return getHWNDofAWTComponent(c,System.getProperty("java.home"));
	}
	private static final native long getHWNDofAWTComponent(Component c,String javahome);
	
	public final native long SetParent(long hwdchild,long hwdparent,int[] io);
	
	/**
	 * Keeps the window's current size. Four bytes are skipped to reach the rectangle, then left,
	 * top, right and bottom are read little-endian; a rectangle of 100,50,500,350 gives width 400
	 * and height 300 for the native move.
	 */
	public final boolean moveWindow(long hwd,int x,int y,int[] io){
		byte[][] dat=new byte[1][];
		if(getWindowInfo(hwd,dat,io)==false) return false;
		c_datareader rea=new c_datareader(dat[0],0,dat[0].length);
		rea.skip(4); //->rc.left
		int left=rea.read_uint32_le();
		int top=rea.read_uint32_le();
		int right=rea.read_uint32_le();
		int bottom=rea.read_uint32_le();
		rea.close();
		return moveWindow(hwd,x,y,right-left,bottom-top,true,io);
	}
	private static final native boolean moveWindow(long hwd,int x,int y,int w,int h,boolean trueplz,int[] io);
	/**
	 * Uses the same layout as moveWindow and stores the rectangle's left and top as the point; poi
	 * is left unchanged when getWindowInfo fails.
	 */
	public final boolean getWindowPosition(long hwd,Point poi,int[] io){
		byte[][] dat=new byte[1][];
		boolean a=getWindowInfo(hwd,dat,io);
		if(a==false) return false;
		c_datareader rea=new c_datareader(dat[0],0,dat[0].length);
		rea.skip(4); //->rc.left
		poi.setLocation(rea.read_uint32_le(),rea.read_uint32_le());
		return a;
	}
	private static final native boolean getWindowInfo(long hwd,byte[][] dat,int[] io);
	
	public final int closeWindow(long hwd,int[] io){
		//WM_SYSCOMMAND with SC_CLOSE
		return sendMessage(hwd,0x0112,0xF060,0,io);
	}
	
	/**
	 * Public route to sendMessageJ; dsd_message_loop uses it with command 1 to run work and
	 * command 2 to quit.
	 */
	public final int m_send_message_java(long hwdd,i_workthread_runnable run,int msg,Object po,int[] io){
		return sendMessageJ(hwdd,run,msg,po,io);
	}
	private static final native int sendMessage(long hwdd,int msg,long p1,int p2,int[] io);
	private static final native int sendMessageJ(long hwdd,i_workthread_runnable run,int msg,Object pObj,int[] io);
	
	public final native int enumDisplayMonitors(int inx,int iny,long[] inxx,int laenge)throws HOBException;
	public final native void getMonitorInfo(long monitor,int[] io)throws HOBException;
	public final native int getDpiForSystem()throws HOBException;
	public final native int getDpiForMonitor(long hdd,int pixeltyp,int[] io)throws HOBException;
 
	/**
	 * Binds the call to this instance's native context handle.
	 */
	public final long defaultWindowProc(long hwd,int msg,long p1,long p2){
		return defWindowProc(ilc_handle,hwd,msg,p1,p2);
	}
	private final native long defWindowProc(long ll,long hwd,int msg,long p1,long p2);

	//called from native code with the callback object registered for the window
	private final long m_window_message_callback_handler(Object guiwndproc,long hwdd,int msg,long wparam,long lparam){
		long ll;
		i_window_message_callback proc=(i_window_message_callback)guiwndproc;
		// With no registered callback, the message gets default processing under this instance's
		// handle.
		if(proc!=null){
			ll=proc.m_gui_wnd_proc(hwdd,msg,wparam,lparam);
		}else{
			ll=defWindowProc(ilc_handle,hwdd,msg,wparam,lparam);
		}
		return ll;
	}
	/**
	 * Casts the object and runs its workthread_run with the given command, the same dispatch entry
	 * that dsd_message_loop implements.
	 */
	private static final void m_window_message_callback_handler2(Object runn,int command,Object param){
		i_workthread_runnable runnable=(i_workthread_runnable)runn;
		runnable.workthread_run(command,param);
	}

	
	
	/**
	 * Registers the class and then creates a zero-sized window with the given parent and callback.
	 * Returns 0 when registration fails with any code other than 1410 or when creation fails.
	 */
	public final long createDummyWindow(String cls,long hwdparent,i_window_message_callback proc,int[] io){
		long ll;
		ll=registerClassEx(ilc_handle,cls,io);
		//1410: class already exists
		if(ll==0&&io[0]!=1410){
			return 0;
		}
		ll=hwdparent;
		ll=createWindow(ilc_handle,cls,proc,"Dummy",0x00CF0000,0,0,0,0,ll,0,0,0,io);
		if(ll==0) return 0;
		return ll;
	}
	public native void PostQuitMessage(int nExitCode);
	private final native long createWindow(long ll,String classname,Object proc,String desc,int visible,int xpos,int ypos,int cx,int cy,long hwpa,long menu,long inst,long geschwindigerOLEzeiger,int[] io);
	public boolean destroyWindow(long hwd,int[] io){
		return destroyWindow(ilc_handle,hwd,io);
	}
	public native boolean destroyWindow(long ll,long hwd,int[] io);
	private final native int registerClassEx(long ll,String cls,int[] io);
	public final boolean unregisterClass(String cls,int[] io){
		return unregisterClass(ilc_handle,cls,io);
	}
	public final native boolean unregisterClass(long ll,String cls,int[] io);
	
	public final native void messageLoop(long mod);
	/**
	 * Any int with the top bit set is negative and therefore counts as failure; zero and positive
	 * values are success.
	 */
	public final boolean isHRESULTSuccess(int hr){
		if(hr<0){
			return false;
		}else{
			return true;
		}
	}
	public final boolean isHRESULTFailure(int hr){
		return isHRESULTSuccess(hr)==false;
	}
	
	//like HRESULT_FROM_WIN32: severity bit and FACILITY_WIN32
	public final int win32ErrorToHRESULT(int err){
		int ll;
		if(err<=0){
			ll=err;
		}else{
			ll=(0x80000000|0x00060000|0x00010000)|(err&0x0000FFFF);
		}
		return ll;
	}
	
	//=== PrintTicket XML
	public final native int ptGetSupportedVersions(long ll,byte[][] data,int[] checkver,int[] io);
	public final native int ptBindPrinter(long handle,int index,int[] indata,int[] in1,int[] outdata,byte[][] in2out2,long[] dbghandle,int[] io);
	public final native int ptQueryDeviceNamespace(long handle,byte[][] puffer,int[] io);
	public final native void ptFreeContext(long ll);
	public final native int ptConvertPrintTicketToDevmode(long ll,byte[] pticket,byte[] inout,byte[][] devmode,int[] io);
	public final native int ptConvertDevmodeToPrintTicket(long ll,byte[] devmode,byte[] inout,byte[][] pticket,int[] io);
	public final native int ptGetPrintCapabilities(long ll,byte[] ptticket,byte[][] inout,int[] io);
	public final native int ptValidatePrintTicket(long ll,byte[][] xxpt,int[] io);
	//====
	
	public boolean m_initiate_system_shutdown_ex(String nachricht,String s,int zeit,boolean b1,boolean b2,int hints)throws HOBException{
		// Forwards all arguments unchanged to the static native.
		return InitiateSystemShutdownEx(nachricht,s,zeit,b1,b2,hints);
	}
	private static final native boolean InitiateSystemShutdownEx(String nachricht,String s,int zeit,boolean b1,boolean b2,int hints)throws HOBException;

	private static native String n_get_cwd();
	private static native void n_change_directory(String s);
	
	@Override
	public String getCurrentWorkingDirectory(){
		// Both directory methods delegate to static natives that do not use the instance handle.
		return n_get_cwd();
	}
	@Override
	public void changeDirectory(String s){
		n_change_directory(s);
	}
		
	@Override
	protected void finalize()throws Throwable{
			// The handle is copied and zeroed before cleanup, so a repeated finalize returns early
			// instead of releasing the same handle twice.
			long ll=ilc_handle;
			if(ll==0) return;
			ilc_handle=0;
			n_cleanup(ll);
	}
	private static native void n_cleanup(long ll);

	
}
