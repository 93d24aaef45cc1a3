package hob.cuc;

import java.io.IOException;

/**
 * dsd_fdselector implements this for its async key. Exceptions thrown here leave
 * dsd_fdselector.m_run.
 */
public interface i_fdselector_cb {
	/**
	 * <ul>
	 * <li>if adsp_key.ilc_handle is 0 the fd selection key was closed
	 * <li>or we have normal select event
	 * <li>if something goes wrong throw an exception please
	 * </ul>
	 * 
	 * @param adsp_key selection key
	 * @throws IOException
	 */
	public void m_fdselector_event(dsd_fdselector.dsd_fdselection_key adsp_key) throws IOException;
}
