package hob.cuc;

/**
 * Implementations must handle a null arp_data after an aborted call.
 */
public interface i_async_callback {
	/**
	 * 
	 * @param arp_result
	 * @param arp_data maybe null if execution was aborted
	 */
	public void async_callback(Object arp_result, Object arp_data);
}
