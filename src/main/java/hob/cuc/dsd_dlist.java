/*
 * Intrusive doubly linked list: elements extend dsd_elem and carry their own prev and next links,
 * so the list itself only tracks the first element, the last element and the count. Because the
 * links live in the element, an element can be in at most one list at a time, and m_erase must
 * only be given an element of this list.
 */
package hob.cuc;

public class dsd_dlist<T extends dsd_dlist.dsd_elem<T>>
{
  public static class dsd_elem<T>
  {
    T dsc_prev;
    T dsc_next;
  }
  private T dsc_first;
  private T dsc_last;
  private int imc_count = 0;
  public int m_get_size()
  {
    return this.imc_count;
  }
  public T m_get_first()
  {
    return this.dsc_first;
  }
  public void m_push_back(T dsc_elem)
  {
    // Overwrites the element's links, so the element must not still be linked in any list.
    final T dsc_last = this.dsc_last;
    dsc_elem.dsc_prev = dsc_last;
    dsc_elem.dsc_next = null;
    this.imc_count++;
    if (dsc_last == null)
    {
      this.dsc_first = dsc_elem;
      this.dsc_last = dsc_elem;
      return;
    }
    dsc_last.dsc_next = dsc_elem;
    this.dsc_last = dsc_elem;
  }
  /** just a name-alias for m_push_back() */
  public void m_add_last(T dsc_elem)
  {
    this.m_push_back(dsc_elem);
  }
  /**
   * Unlinks in constant time by case: the first element, the last, or one inside. The removed
   * element's links end up null in each case, so it can be inserted again.
   */
  public void m_erase(T dsc_elem)
  {
    final T dsc_prev = dsc_elem.dsc_prev;
    final T dsc_next = dsc_elem.dsc_next;
    if (dsc_prev == null)
    {
      // first!
      dsc_elem.dsc_next = null;
      this.dsc_first = dsc_next;
      this.imc_count--;
      if (this.dsc_first == null)
      {
        this.dsc_last = null;
        return;
      }
      this.dsc_first.dsc_prev = null;
      return;
    }
    if (dsc_next == null)
    {
      this.dsc_last = dsc_prev;
      this.imc_count--;
      dsc_prev.dsc_next = null;
      dsc_elem.dsc_prev = null;
      return;
    }
    // inside
    this.imc_count--;
    dsc_prev.dsc_next = dsc_next;
    dsc_next.dsc_prev = dsc_prev;
    dsc_elem.dsc_prev = null;
    dsc_elem.dsc_next = null;
    return;
  }
}
