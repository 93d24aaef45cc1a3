package hob.cuc;

/**
 * Array arguments are ended by a null entry and may be longer than their content, so readers stop
 * at the first null. Return codes are bitfields or indexes, as documented per method.
 */
public interface i_socksui {
	public int socks_get_state(Object aop_socks_user_data);
	/**
	 * 
	 * @param adsa_databuffer_chain [out] list of databuffers to send terminated with a NULL
	 * @return 0 = idle, more data to send = 0x1, other bitfield of MEVTC_SOCKS_* in i_socks.java
	 */
	public int socks_vmwhv(int aic_read_result, c_databuffer[] adsa_databuffer_chain);
	
	/**
	 * 
	 * @param adsp_user
	 * @param adsp_proposed_servers null terminated
	 * @param aop_socks_user_data
	 * @return index of the server to use or -1 for no choice or -2 for cancel
	 */
	public int socks_select_servers(String adsp_user, String[] adsp_proposed_servers, Object aop_socks_user_data);
	
	/**
	 * 
	 * @param adsp_user
	 * @param adsp_password
	 * @param aic_socks_extension
	 * @param adsp_additional_info
	 * @param aop_socks_user_data
	 * @return false to stop client call
	 */
	public boolean socks_login(String adsp_user, String adsp_password, int aic_socks_extension,
			String[] adsp_additional_info, Object aop_socks_user_data);
	
	public void socks_message(String adsp_message, int asc_asynchrone_call_id, Object aop_socks_user_data);
}
