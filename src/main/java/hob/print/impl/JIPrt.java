package hob.print.impl;

import hob.cuc.i_resource_provider;

import java.security.GeneralSecurityException;

/**
 * loads the dll that is necessary for easyprint
 */
public class JIPrt {

	/**
	 * Loads the native library once per JVM and caches the outcome in ims_loadstate. After a
	 * failure the provider is never asked again, and every later call returns null. The lock
	 * guards only the load state; instances are built outside it.
	 */
	public static JIPrt create(i_resource_provider prp) {

		// synch it!!
		synchronized (JIPrt.class) {
			// check the load state
			if (ims_loadstate == 0) {
				// ok, we need to load it
				try {
					// install (if not already done) and load it
					if(!prp.m_install_and_load_jnilib(sss_bundle))
					{
						// A false return, UnsatisfiedLinkError and GeneralSecurityException all
						// count as a permanent failure.
						ims_loadstate = -1;
						return null;
					}					
				} catch (UnsatisfiedLinkError ule) {
					// failed
					ims_loadstate = -1;
					return null;
				} catch (GeneralSecurityException e) {
					// failed
					ims_loadstate = -1;
					return null;
				}
				// loaded now
				ims_loadstate = 1;
			}

			if (ims_loadstate < 0)// no dll
				return null;
		}

		// create instance
		return new JIPrt();
	}

	/** ctor */
	private JIPrt() {
		super();
	}

	/**
	 * These natives need the loaded library. The constructor is private, so instances exist only
	 * after create saw a successful load.
	 */
	public native void setstringproperty(int iPropertyID, String strPropertyValues);

	public native int GetError();

	public native boolean Open(String printername, String loadbalancers[]);

	public native boolean Close();

	public native boolean StartPage();

	public native boolean FormFeed();

	public native boolean drawBitMap(int x, int y, int height, int dpi, byte data[], byte tran_data[]);

	public native boolean drawBitMap32(int x, int y, int width, int height, int data[], int tran_data[]);

	public native boolean m_fillrect(int x, int y, int width, int height, int left, int top, int right, int bottom, int pattern);

	public native int m_updateresidentfont(int fixed, int rotation, byte width, byte height, boolean underline);

	public native int m_drawresidentchars(String strc_string, int charspacing, int interspacing, int cursorpos);

	private final static String sss_bundle = "hob.hltc.jniprt";
	/**
	 * 0 means not tried yet, 1 means loaded, -1 means failed.
	 */
	private static int ims_loadstate = 0;// 0:init, 1:loaded, -1:not loaded
}
