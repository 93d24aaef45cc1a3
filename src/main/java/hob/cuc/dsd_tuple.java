/*
 * Mutable pair whose equality and hash depend on both components, so changing a tuple used as a
 * hash key changes its hash.
 */
package hob.cuc;

public class dsd_tuple <K, V> {
	private K dsc_first;
	private V dsc_second;

	public dsd_tuple() {
	}

	public dsd_tuple(K dsc_first, V dsc_second) {
		this.dsc_first = dsc_first;
		this.dsc_second = dsc_second;
	}

	public K m_get_first() {
		return dsc_first;
	}

	public V m_get_second() {
		return dsc_second;
	}

	public void m_set_first(K dsc_first) {
		this.dsc_first = dsc_first;
	}

	public void m_set_second(V dsc_second) {
		this.dsc_second = dsc_second;
	}

	public boolean m_equals(dsd_tuple<K, V> adsp_other) {
		if (!c_datahelper.equal(m_get_first(), adsp_other.m_get_first()) || !c_datahelper.equal(m_get_second(), adsp_other.m_get_second())) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object aop_other) {
		// Type arguments are erased, so any dsd_tuple passes this check before the unchecked cast.
		if (!(aop_other instanceof dsd_tuple)) {
			return false;
		}
		return m_equals((dsd_tuple<K, V>) aop_other);
	}

	@Override
	public int hashCode() {
		// A null component counts as 0, so (null, null) hashes to 0 and (1, 2) to 31*1+2 = 33.
		int inl_hash = (dsc_first == null) ? 0 : dsc_first.hashCode();
		return 31 * inl_hash + ((dsc_second == null) ? 0 : dsc_second.hashCode());
	}
}
