package hob.cuc;

/**************************************************************************
 * This map implementation is a map of integers (IDs) to object references.
 * It internally stores a map from the IDs to the actual object. Additionally an
 * internal array with all currently unused IDs is kept. When new objects are
 * mapped, their ID is the unused value from the internal array with the lowest
 * index and it is removed from the array.
 *************************************************************************/
public class c_idmap<T> {
  /****************************************************************
   * internal data and housekeeping vars
   ***************************************************************/
  /**
   * this data structure is a map with the integer ID as key and the object as
   * value, with the difference that it doesn't use a hashmap, but an array.
   * "null" entries do not mark unused IDs (since "null" might be a valid
   * entry), so all accesses to this map must be protected by checking whether
   * the used2free entry is non-zero.
   */
  private T[] dsr_data;

  /**
   * map & freemap. For the complete dataset "malloc" is done as a internal
   * array. When this array is used up, the memory expansion routine is called
   * and the arrays are increased. The ID of the first unused element is the ID.
   * The number of used items in the map is the key for the mapping.
   */
  private int[] imr_free;
  private int im_free_sp;
  /**
   * these are the used IDs, running from the smaller to the larger counter of
   * imr_free. It maps the position of the ID in imr_free to the index of the
   * objects in dsr_data. Therefore it allows an enumeration over all currently
   * used objects easily.
   */
  private int[] imr_used2free;
  /** true to expand when map is full, otherwise it is limited */
  private boolean bo_expand;

  /****************************************************************
   * constructor etc.
   ****************************************************************/

  /**
   * this constructs an id map with given size. All values from 0 to size-1 are
   * valid.
   * 
   * @param size initial size
   */
  public c_idmap(int size) {
    // Expansion is on by default, so put never returns -1 for a map built this way.
    this(size, true);
  }

  @SuppressWarnings("unchecked")
  private T[] create_array(int size) {
    // The array's runtime type is Object[]; the unchecked cast only holds because the array never
    // leaves this class as T[].
    return (T[]) new Object[size];
  }

  /**
   * this constructs an id map with given size. All values from 0 to size-1 are
   * valid. Please note that with expand == false, the map might need more size
   * than specified by the size parameter.
   * 
   * @param size initial size
   * @param bo_expand expand if maximum is reached
   */
  public c_idmap(int size, boolean bo_expand) {
    this.bo_expand = bo_expand;
    // something more than 0...
    int t = 8;
    // Sizes below 8, including zero and negatives, become 8, so no array is created with a
    // negative or empty length.
    if (size >= t) {
      t = size;
    }
    dsr_data = create_array(t);
    imr_free = new int[t];
    // fill in values for the free array from the back (z...0), because the
    // first number is used first
    for (int t1 = 0, t2 = t; t1 < t; t1++) {
      // For size 8 this gives [7,6,5,4,3,2,1,0]: the top of the free stack, imr_free[7], is ID 0,
      // so the first put returns 0.
      imr_free[t1] = --t2;
    }
    // im_free_sp counts the free IDs: positions below it are free (top at im_free_sp-1), positions
    // from it to the end hold used IDs.
    im_free_sp = t;
    imr_used2free = new int[t];
  }

  /**
   * enlarge current arrays.
   * 
   * @return: smallest free index in enlarged array
   */
  @SuppressWarnings("unchecked")
  protected int expand() {
    // keep old data for resizing
    Object[] t_dsr_data = dsr_data;
    // create new data
    int t = t_dsr_data.length;
    // Capacity doubles, e.g. 8 becomes 16.
    Object[] t_ndsr_data = create_array(t << 1);
    // create new free array, also double the size
    int[] t_nimr_free = new int[t << 1];
    // copy old values from old data structure
    System.arraycopy(t_dsr_data, 0, t_ndsr_data, 0, t);
    // The old IDs, all in use when expand runs, move to the upper half, e.g. positions 8..15 for t
    // = 8.
    System.arraycopy(imr_free, 0, t_nimr_free, t, t);
    // copy old usage mapping
    int[] nimr_used2free = new int[t << 1];
    // used2free values stay valid unchanged: both the array length and each ID's position grow by
    // t, so length minus position is the same.
    System.arraycopy(imr_used2free, 0, nimr_used2free, 0, t);
    // fill in free IDs. The no longer used ones are filled from the front, the
    // new ones in the reverse order from the back again.
    for (int t1 = 0, t2 = t_nimr_free.length; t1 < t; t1++) {
      // For t = 8, positions 0..7 get 15 down to 8, so position 7 holds the lowest new ID, 8.
      t_nimr_free[t1] = --t2;
    }
    // set new values
    dsr_data = (T[]) t_ndsr_data;
    imr_free = t_nimr_free;
    // as described, the current "stack pointer" is t-1
    im_free_sp = t - 1;
    // new use2free data refs
    imr_used2free = nimr_used2free;
    // put reads imr_free[t-1], which is ID t, the lowest of the new IDs.
    return t - 1;
  }

  /**
   * put an object into this map. This puts the object into the object data
   * array and relates the ID.
   *
   * @param o
   * @return new ID value, -1 if the map is full and may not expand
   */
  public int put(T o) {
    // The size increase criteria looks like this:
    int t = im_free_sp - 1;
    // A negative t means im_free_sp was 0, so every ID is in use.
    if (t < 0) {
      if (!bo_expand) {
        im_free_sp = 0;
        return -1;
      } else {
        // the expand already calculates the new stack pointer, which is then
        // already decremented
        t = expand();
      }
    } else {
      im_free_sp = t;
    }
    // Slot t becomes the first used position. used2free stores length minus that position, which
    // is at least 1, so 0 can mean unused. Example: in a fresh map of 8, t = 7 gives ID 0 and
    // stores 1.
    int t1 = imr_free[t];
    // update usage map
    imr_used2free[t1] = imr_used2free.length - t;
    // store data
    dsr_data[t1] = o;
    return t1;
  }

  /**
   * get an object from this map. This gets the value from the object data array
   *
   * @param k key
   * @throws ArrayIndexOutofBoundsException iff invalid key requested
   * @return element, if in use
   */
  public T get(int k) throws ArrayIndexOutOfBoundsException {
    // An ID outside the array, including a negative one, also ends in
    // ArrayIndexOutOfBoundsException, thrown by the array access itself.
    if (imr_used2free[k] == 0) {
      throw new ArrayIndexOutOfBoundsException("invalid id " + k);
    }
    return dsr_data[k];
  }

  /**
   * get an object from this map. This gets the value from the object data array
   *
   * @param k key
   * @param d default value
   * @return default value, if not used id or element, if in used
   */
  public T get(int k, T d) {
    // Range is checked first, so bad IDs return d instead of throwing.
    if (k < 0 || k >= dsr_data.length || imr_used2free[k] == 0) {
      return d;
    }
    return dsr_data[k];
  }

  /**
   * set an index to an value. The index must exist.
   *
   * @param k
   * @param o
   * @return the previous element
   */
  public T set(int k, T o) throws ArrayIndexOutOfBoundsException {
    // Unlike get, this does not check whether k is in use; only array bounds apply.
    T t = dsr_data[k];
    dsr_data[k] = o;
    return t;
  }

  /**
   * release the object that is using the specified key. The object will be
   * removed and the key won't be dangling any more.
   * 
   * @param k key
   * @throws ArrayIndexOutofBoundsException when key doesn't exist
   * @return the removed element
   */
  public T free(int k) throws ArrayIndexOutOfBoundsException {
    // Read before the slot is nulled below, so the removed object can be returned.
    T t = dsr_data[k];
    int t1 = imr_used2free[k];
    // This also rules out an empty map, so imr_free[im_free_sp] below stays inside the array.
    if (t1 == 0) {
      throw new ArrayIndexOutOfBoundsException("invalid id " + k);
    }
    // check state of current free structure and the used one. They must match:
    // use the top position of free id structure for extracting the current
    // freed ID
    int t2 = imr_free[im_free_sp];
    // check first: The end position of the used2free must contain
    // exactly this index
    int nimr_used2free = imr_used2free.length;
    // t2 is the used ID at the boundary; its recorded position must be im_free_sp, otherwise free
    // and used data disagree.
    if (nimr_used2free - imr_used2free[t2] != im_free_sp) {
      // everything is probably broken now...
      throw new dsd_hob_error("invalid map state");
    } // if not
      // swap used2free entry at the position from the back and k
    imr_free[nimr_used2free - t1] = t2;
    imr_used2free[t2] = t1;
    imr_used2free[k] = 0; // clear used mark of this ID (after the move, as k may be t2)
    // k becomes the top of the free stack, so the next put returns k.
    imr_free[im_free_sp++] = k; // new element in free map
    // clear data field to avoid memory leak
    dsr_data[k] = null;
    return t;
  }

  /**
   * free all objects in the map. The stack pointer is restored to the fully
   * initialized state.
   * 
   * @return array of objects that have been removed from this map
   */
  public Object[] free_all() {
    Object[] rda = new Object[get_used_count()];
    for (int t = 0; t < rda.length; t++) {
      // Always index 0: each free shrinks the used range from its front.
      rda[t] = free(get_used_id(0));
    } // for all objects to be freed
    return rda;
  }

  /*****************************************************************************
   * enumerator support:
   ****************************************************************************/

  /**
   * return the number of used elements. this is not the maximum ID in the used
   * item set.
   * 
   * @return number of used elements in the map
   */
  public int get_used_count() {
    // Example: length 16 and im_free_sp 10 give 6 used IDs.
    return imr_used2free.length - im_free_sp;
  }

  /**
   * get ID of a used object. This maps the number of the object (running from
   * 0...) to the id of the object. The returned object may no longer be valid
   * when any operations that change the number of entries are called.
   * 
   * @param i index, relative from the current base, running from 0 to
   *          get_used_count()-1
   * @return ID to use with get(ID)
   */
  public int get_used_id(int i) {
    // i is not checked against get_used_count().
    return imr_free[im_free_sp + i];
  }
}
