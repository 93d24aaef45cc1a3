/*
 * Incremental hash: init, feed bytes through update, then final returns the digest or writes it at
 * an index.
 */
package hob.cuc.sec;

public interface i_hashalgorithm
{
	int hash_get_type();
	i_hashalgorithm hash_new();

	Object hash_get_state();
	void hash_init();
	void hash_init(Object p_dsState);
	void hash_update(byte p_aryBytes[], int p_imOffset, int p_imLen);
	byte[] hash_final();
	void hash_final(byte p_aryArray[], int p_imIdx);
}
