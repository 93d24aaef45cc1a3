package hob.cuc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

/**
 * this class implements an address list to store IP addresses
 * randomly. the next() method can be used to choose the next
 * address.
 */
public class c_ipaddresslist {

	/**
	 * One host and port whose resolved addresses are walked as a ring from im_resolved_pos until
	 * the position comes back to the stop.
	 */
	public class c_address {	

		/**
		 * the hostname/IP of the computer the address relates to.
		 */
		private String str_hostname;

		/**
		 * the port associated with the IP address
		 */
		private int im_port;

		/** current position of resolved addresses
		 * (-1 = not started)
		 */
		private int im_resolved_pos;

		/** current position where resolved addresses have been stopped
		 */
		private int im_resolved_stop;

		/**
		 * addresses that have been resolved
		 */
		private Object[] dsr_resolved;

		/**
		 * constructs an address object.
		 * @param str_hostname the hostname/IP of the computer the
		 *                     address relates to
		 * @param im_port the port the IP address relates to.
		 */
		protected c_address(
			String str_hostname, 
			int im_port) {

			this.str_hostname = str_hostname;
			this.im_port = im_port;

			this.im_resolved_pos = -1;
		}

		/** is address already resolved?
		 * @return is address already resolved
		 */
		public boolean is_resolved() {

			return this.im_resolved_pos >= 0;
		}

		/** get hostname
		 * @return hostname
		 */
		public String get_hostname() {

			return this.str_hostname;
		}

		/** get port
		 * @return port
		 */
		public int get_port() {

			return this.im_port;
		}

		/** resolve addresses for entry
		 * @throws UnknownHostException in case host cannot be resolved
		 */
		public void resolve()
			throws UnknownHostException {

			ArrayList<InetAddress> vec_resolved_basic;
			ArrayList<InetAddress> vec_resolved_ll;
			Random ds_random;
			int in_count;
			c_iotools iotools;
			InetAddress adr_address;
			InetAddress adr_resolved[];

			ds_random = c_ipaddresslist.this.ds_random;

			// set address is partially valid
			this.im_resolved_pos = 0;

			adr_resolved = c_iotools.get_all_by_name(this.str_hostname);

			// ensure that link local IP addresses come in the end
			in_count = adr_resolved.length;
			vec_resolved_basic = new ArrayList<>(in_count);
			vec_resolved_ll = new ArrayList<>(in_count);
			iotools = c_iotools.get_tools();

			for (int i_entry = 0; i_entry < in_count; i_entry++) {
				adr_address = adr_resolved[i_entry];

				// Only IPv6 link-local addresses go last, and each group is shuffled on its own.
				if (iotools.is_inet6address(adr_address) &&
					iotools.inet6address_is_link_local(adr_address)) {

					// link local IP address
					vec_resolved_ll.add(adr_address);
				} else {
					// all other
					vec_resolved_basic.add(adr_address);
				}
			}

			vec_resolved_basic = randomize(vec_resolved_basic,ds_random);
			vec_resolved_ll = randomize(vec_resolved_ll,ds_random);

			// merge array, final and link local
			c_datahelper.copy_to(vec_resolved_basic,0,adr_resolved,0,
				vec_resolved_basic.size());
			c_datahelper.copy_to(vec_resolved_ll,0,adr_resolved,
				vec_resolved_basic.size(),vec_resolved_ll.size());

			this.dsr_resolved = adr_resolved;
		}

		/** Start the iteration.
		 */
		public void start() {

			this.im_resolved_stop = -1;
		}

		/** reset to original state
		 */
		public void reset() {

			start();
			this.im_resolved_pos = -1;
			this.dsr_resolved = null;
		}

		/** Find the next address ready for connection
		 * @return false = no further entries
		 */
		public boolean next() {

			if (this.dsr_resolved == null || this.dsr_resolved.length < 1) {
				// no IP address loaded
				return false;
			} else if (this.im_resolved_stop == -1) {
				// just start iteration using first address

				// store current position also as stop position
				this.im_resolved_stop = this.im_resolved_pos;

				return true;
			} else {
				// determine next IP address, wrap-around if needed
				this.im_resolved_pos++;
				// With 3 addresses starting at 0, calls yield 0, 1, 2 and then false once the
				// position wraps back to 0.
				if (this.im_resolved_pos >= this.dsr_resolved.length) {
					this.im_resolved_pos = 0;
				}

				// was the iteration finished?
				if (this.im_resolved_pos == this.im_resolved_stop) {
					return false;
				} else {
					// there is yet another element
					return true;
				}
			}
		}

		/** get current address
		 * @return address
		 */
		public InetAddress get_address() {

			// Valid only after next() returned true; throws NullPointerException before resolve().
			return (InetAddress)this.dsr_resolved[this.im_resolved_pos];
		}

		/** get string representation of address
		 * @return string representation of address
		 */
		public String toString() {

			return this.str_hostname + ":" + this.im_port;
		}
	}

	/**
	 * randomize elements of an ArrayList
	 * @param v the ArrayList populated with elements
	 * @param ds_random random numbers
	 * @return randomized address list.
	 */
	static <T> ArrayList<T> randomize(
		ArrayList<T> v, 
		Random ds_random) {

		int s;
		int im_index;
		ArrayList<T> vec_copy;
		ArrayList<T> vec_return;
		c_iotools iotools;

		s = v.size();
		// Lists of 0 or 1 element come back as the same instance. Longer ones come back as a new
		// list, leaving the input unchanged.
		if (s <= 1) {
			return v;
		}

		vec_copy = (ArrayList<T>)v.clone();
		vec_return = new ArrayList<>();
		iotools = c_iotools.get_tools();

		while (vec_copy.size() > 1) {
			// Assumes an index in [0, size). Each pick is removed, so no element appears twice.
			im_index = iotools.random_next_int(ds_random,vec_copy.size());
			vec_return.add(vec_copy.get(im_index));

			// remove entry to avoid double values
			vec_copy.remove(im_index);
		}

		if (!vec_copy.isEmpty()) {
			// usually there should be one address left over, add it
			vec_return.add(vec_copy.get(0));
		}
		
		return vec_return;
	}


	/** the addresses of the known IP addresses.
	 */
	private ArrayList<c_address> ds_vecaddr = new ArrayList<>();

	/** sum of number of unresolved addresses
	 */
	private int im_unres_count;

	/** random numbers
	 */
	private Random ds_random;

	/** current position of iteration
	 */
	private int im_cur;

	/** position where iteration has begun
	 */
	private int im_stop;

	/** current address
	 */
	private c_address ds_sockaddrcur;

	/**
	 * Creates a new c_ipaddress list
	 * @param ds_random random numbers
	 */
	public c_ipaddresslist(
		Random ds_random) {

		this.ds_random = ds_random;
	}

	/**
	 * Adds an address to the address list.
	 * @param str_hostname the hostname/IP of the computer the address relates to
	 * @param im_port the port the address relates to.
	 */
	public void add_address(
		String str_hostname, 
		int im_port) {

		this.ds_vecaddr.add(new c_address(str_hostname,im_port));
		this.im_unres_count++;
	}

	/**
	 * Randomizes the addresses.
	 */
	public void randomize() {

		// Only im_cur is reset; call start() before next() so an old im_stop does not end the
		// iteration early.
		this.ds_vecaddr = randomize(this.ds_vecaddr,this.ds_random);

		// move iterator to beginning
		this.im_cur = 0;
	}

	/** start the iteration
	 */
	public void start() {

		// im_cur is kept, so a new iteration begins at the position the previous one reached.
		this.im_stop = -1;
		this.ds_sockaddrcur = null;
	}

	/** reset to original state
	 */
	public void reset() {

		ArrayList<c_address> ds_vecaddr;
		int size;

		// Resetting every entry drops its resolved addresses, so each must be resolved again.
		start();

		ds_vecaddr = this.ds_vecaddr;
		size = ds_vecaddr.size();
		for (int i = 0; i < size; i++) {
			ds_vecaddr.get(i).reset();
		}
	}

	/**
	 * get next address
	 * @return true = next works, use get_current
	 */
	public boolean next() {

		if (this.ds_vecaddr.isEmpty()) {
			// no address loaded
			return false;
		} else if (this.im_stop == -1) {
			// just start iteration using first address
			this.ds_sockaddrcur = this.ds_vecaddr.get(this.im_cur);

			// store current position also as stop position
			this.im_stop = this.im_cur;

			return true;
		} else {
			// determine next IP address, wrap-around if needed
			this.im_cur++;
			if (this.im_cur >= this.ds_vecaddr.size()) {
				this.im_cur = 0;
			}

			// was the iteration finished?
			if (this.im_cur == this.im_stop) {
				return false;
			}

			this.ds_sockaddrcur = this.ds_vecaddr.get(this.im_cur);

			return true;
		}
	}

	/** get number of addresses
	 * @return number of addresses
	 */
	public int m_get_size() {

		return this.ds_vecaddr.size();
	}

	/** get current address
	 * @return current address
	 */
	public c_address get_current() {

		// Null after start() until next() returns true.
		return this.ds_sockaddrcur;
	}
}

/* end of source */
