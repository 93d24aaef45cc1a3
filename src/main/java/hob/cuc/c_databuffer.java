package hob.cuc;

/**
* CUC - a collection of general data containers and utility functions.
*<p>
* This class provides a buffer for data.<br>
* The buffer consists of a byte-array, a start-index in this array and
* an end-index.<br>
* Buffer data is valid, if it is in an array slice between the start- and
* the end-index, e.g.:<br>
* <code>byte[] buf
* System.arraycopy(databuf.get_data(), databuf.get_start(),buf,0,
* 					 databuf.get_length())
* </code>
*/
public class c_databuffer { 

	/** an empty databuffer */
	public static final c_databuffer DSS_EMPTY 
									  = new c_databuffer(new byte[0]);

	/** data array */
	public byte[] byr_data;

	/** start-index */
	public int im_start;

	/** end-index */
	public int im_end;


	/**
	* creates a new c_databuffer object using byte-array <code>byr_data</code>. <p>
	* The start-index will be set to 0, the end-index to the length of the
	* array.
	*/
	public c_databuffer( byte[] byr_data) {
	
		// The array is kept, not copied, so later writes into it change the buffer contents.
		this.byr_data = byr_data;
		this.im_start = 0;
		// The end-index is exclusive: for a 10-byte array, start is 0, end is 10 and get_length()
		// is 10. A null array throws NullPointerException here.
		this.im_end = byr_data.length;
	}

	/** creates a new c_databuffer object */
	public c_databuffer(byte[] byr_data, 
											int im_start, int im_end) {
	
		// No bounds are checked here. Callers must keep 0 <= im_start <= im_end <=
		// byr_data.length, or get_length() turns negative and copies of the slice fail.
		this.byr_data = byr_data;
		this.im_start = im_start;
		this.im_end = im_end;
	}


	/**
	* returns the array that stores data.<br>
	* Note, that only byte[get_start()..get_end()] contains valid data of the buffer.
	* @see #get_start()
	*/
	public byte[] get_data() { return byr_data; }
	
	/** returns the start-index in the byte-array */
	public int get_start() { return im_start; }

	/** returns the end-index in the byte-array */
	public int get_end() { return im_end; }

	/**
	* returns the length of the buffer
	*/
	public int get_length() { return im_end - im_start; }

}
