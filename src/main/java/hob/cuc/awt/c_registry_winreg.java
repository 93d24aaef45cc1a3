/*
 * Implements the registry abstraction on top of the Windows registry through native calls on a
 * c_winjni helper. Each key node caches a native handle. A node without a handle gets one by
 * walking up to the nearest ancestor that has one and opening the joined relative path from there.
 * Every handle opened this way goes into one shared list, so close_key and close can release it
 * later. Abstract access-right bits are translated into Windows access masks. On 64-bit Windows
 * the view bits 0x10000, 0x20000 and 0x40000 are resolved, and value types are mapped in both
 * directions between the two numbering schemes.
 */
package hob.cuc.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_system;
import hob.cuc.ca_registry;
import hob.tools.HOBException;

import java.io.IOException;
import java.util.ArrayList;

public class c_registry_winreg extends ca_registry
{
	/**
	 * Key node whose native handle is 0 while not yet opened and -1 once removed from the
	 * open-handle list.
	 */
	private static class c_key_winreg extends ca_registry.ca_key
	{
		private long il_hkey;

		protected c_key_winreg( ca_registry.ca_key in_parent, String strin_name ) {
			super( in_parent, strin_name );
		}

		final void set_hkey( long lin_hkey ) {
			il_hkey = lin_hkey;
		}

		/**
		 * Returns the cached handle when it is non-zero, so a removed key yields -1 without
		 * reopening. Otherwise each pass prepends one more ancestor name until an ancestor with a
		 * handle is found. Example: C under B (no handle) under A (handle h) gives "C" with B at
		 * pass 0, then "B\C" opened from h with A's access mask. Any native failure ends in the
		 * critical exception below.
		 */
		final long get_hkey( c_winjni dsin_jninode, ArrayList<c_key_winreg> dsrin_vec_c_keys ) throws c_registry_critical_exception {
			long ll_key = il_hkey;
			if( ll_key != 0 ) return ll_key;
			try {
				String str_path;
				c_key_winreg ds_parent = ( (c_key_winreg)get_parent() );
				str_path = get_name();
				// Bounds the climb to 513 levels.
				for( int i=0; i<=512; ++i )
				{
					if( i != 0 ) {
						str_path = ds_parent.get_name() + '\\' + str_path;
						ds_parent = (c_key_winreg)ds_parent.get_parent();
					}
					ll_key = ds_parent.il_hkey;
					if( ll_key != 0L ) {
						ll_key = dsin_jninode.openRegistryKey( ll_key, str_path, c_registry_winreg.flags_adapt_for_reg( ds_parent.get_access_right() ) );
						set_hkey( ll_key );
						// Registering the handle here lets close() release it even though it was
						// opened lazily.
						dsrin_vec_c_keys.add( this );
						return ll_key;
					}
				}
			} catch( c_registry_light_exception e ) {
				e.printStackTrace();
			} catch( HOBException e ) {
				e.printStackTrace();
			}
			throw new c_registry_critical_exception( "Can't find a valid parent key!" );
		}

		/**
		 * Resolving first may open a handle just to release it. A negative result means the key
		 * was already removed, so the list is left untouched.
		 */
		final long remove_hkey( c_winjni dsin_jninode, ArrayList<c_key_winreg> dsrin_vec_c_keys ) throws c_registry_critical_exception {
			long l_hkey = get_hkey( dsin_jninode, dsrin_vec_c_keys );
			if( l_hkey < 0 ) return l_hkey;
			c_registry_winreg.remove_vector_key( dsrin_vec_c_keys, this );
			return l_hkey;
		}

		/**
		 * Keeps the change-view bit out of stored key rights, because flags_change_view turns it
		 * into a concrete view bit before keys are created. XOR only runs when the bit is set, so
		 * it acts as a clear.
		 */
		@Override
		protected void set_access_right( int iin_access_right )
		{
			//clear the change-view flag
			if( ( iin_access_right & 0x40000 ) == 0x40000 ) {
				iin_access_right = iin_access_right ^ 0x40000;
			}
			super.set_access_right( iin_access_right );
		}
	}

	/** Flag to say the application is running in 64bit */
	private static boolean is_running_as_64bit_app;

	/** Flag to say that we are running on a windows 64bit or 32bit */
	private static boolean is_windows_64bit;

	/** Registry helper */
	private final c_winjni ds_jninode;

	/** For close support */
	private final ArrayList<c_key_winreg> ds_vec_c_keys;

	/**
	 * Rejects a zero access mask. On 32-bit Windows it fails with a light exception when the
	 * requested rights differ from their form with unsupported view flags removed. Root paths 5 to
	 * 7 are built with '/' separators under roots 3 and 2, and index 7 appends the application
	 * name under index 6.
	 */
	public c_registry_winreg( c_winjni dsin_jninode, int iin_access_rights, String strin_app_name ) throws ca_registry_exception
	{
		super( iin_access_rights );
		ds_jninode = dsin_jninode;
		// These fields are static, so each new instance overwrites the values seen by all
		// instances.
		is_running_as_64bit_app = c_system.is_arch_x64();
		//#########################
		try
		{
			is_windows_64bit = !dsin_jninode.isWindows32();
		} catch( HOBException e ) {
			throw new c_registry_critical_exception( e.getMessage() );
		}
		//#########################
		if( iin_access_rights == 0 ) throw new c_registry_critical_exception( "No access right flag!" );
		if( !is_windows_64bit )
		{
			if( iin_access_rights != flags_remove_viewflags_unsupported( iin_access_rights, false ) ) {
				throw new c_registry_light_exception( "c_registry_winreg don't support IM_FLAG_VIEW_* flags on 32bit operating systems." );
			}
		}
		//#########################
		ds_vec_c_keys = new ArrayList<>();
		// Initialize root keys
		dsr_root_keys = new c_key_winreg[ IM_NUM_ROOT_KEYS ];
		strr_root_paths = new String[ IM_NUM_ROOT_KEYS ];
		strr_root_paths[ 0 ] = STRR_ROOT_KEYS[ 0 ];
		strr_root_paths[ 1 ] = STRR_ROOT_KEYS[ 1 ];
		strr_root_paths[ 2 ] = STRR_ROOT_KEYS[ 2 ];
		strr_root_paths[ 3 ] = STRR_ROOT_KEYS[ 3 ];
		strr_root_paths[ 4 ] = STRR_ROOT_KEYS[ 4 ];
		strr_root_paths[ 5 ] = STRR_ROOT_KEYS[ 3 ] + '/' + "SOFTWARE" + '/' + "HOBSoftware";
		strr_root_paths[ 6 ] = STRR_ROOT_KEYS[ 2 ] + '/' + "Software" + '/' + "HOBSoftware";
		strr_root_paths[ 7 ] = strr_root_paths[ 6 ] + '/' + strin_app_name;
	}

	/**
	 * Replaces the change-view bit with the view bit matching the running process. Example in a
	 * 64-bit process: 0x40001 becomes 0x10001. Combining it with an explicit view bit is rejected.
	 */
	private static int flags_change_view( int iin_flags ) throws c_registry_light_exception
	{
		if( ( iin_flags & 0x40000 ) != 0x40000 ) return iin_flags;
		if( ( ( iin_flags & 0x10000 ) == 0x10000 ) || ( ( iin_flags & 0x20000 ) == 0x20000 ) ) {
			throw new c_registry_light_exception( "Can't set the IM_FLAG_VIEW_CHANGE in combination with other IM_FLAG_VIEW_* flags!" );
		}
		iin_flags = ( iin_flags ^ 0x40000 );
		if( is_running_as_64bit_app ) iin_flags |= 0x10000;
		else iin_flags |= 0x20000;
		return iin_flags;
	}

	/**
	 * @throws c_registry_light_exception
	 */
	private int flags_check_modify( int iin_flags ) throws c_registry_light_exception
	{
		// remove the view flags not supported on 32 bit windows
		if( !is_windows_64bit ) return flags_remove_viewflags_unsupported( iin_flags, true );
		// resolve the change-view flag
		return flags_change_view( iin_flags );
	}

	/**
	 * Always grants bits 8|1. Example: flags 3 give 9|0x20006|0x20019 = 0x2001F, and flags 0x10001
	 * give 0x20219.
	 */
	protected static int flags_adapt_for_reg( int in_flags )
	{
		// KEY_ENUMERATE_SUB_KEYS | KEY_QUERY_VALUE
		int i_new_flags = 8 | 1;
		//Write: KEY_WRITE
		if( ( in_flags & 2 ) == 2 ) i_new_flags |= 0x20006;
		//View: KEY_WOW64_64KEY
		if( ( in_flags & 0x10000 ) == 0x10000 ) i_new_flags |= 0x200;
		//View: KEY_WOW64_32KEY
		if( ( in_flags & 0x20000 ) == 0x20000 ) i_new_flags |= 0x100;
		//Read: KEY_READ
		if( ( in_flags & 1 ) == 1 ) i_new_flags |= 0x20019;
		return i_new_flags;
	}

	/**
	 * Root keys are created once and cached in dsr_root_keys. Indices 0 to 4 wrap native root
	 * handles directly. Indices 5 to 7 are opened beneath root 3 or 2, then renamed and detached
	 * from their parent so they act as roots themselves.
	 */
	@Override
	public ca_key get_root_key( int iin_root_key ) throws ca_registry_exception
	{
		ca_key ds_root_key = dsr_root_keys[ iin_root_key ];
		if( ds_root_key != null ) return ds_root_key;
		//-------------------------------------------------------------------------------------------------------------------
		// Create the key
		String str_name = STRR_ROOT_KEYS[ iin_root_key ];
		c_key_winreg dsl_key = new c_key_winreg( null, str_name );
		//-------------------------------------------------------------------------------------------------------------------
		//Root key initalising
		ca_key ds_superkey;
		switch( iin_root_key )
		{
			// native windows root keys
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				long l_root_hkey;
				try {
					l_root_hkey = ds_jninode.getRegistryRootkeyHandle( iin_root_key );
				} catch( HOBException e ) {
					throw new c_registry_critical_exception( "getRegistryRootkeyHandle() fails! Details:" + e.getMessage() );
				}
				dsl_key.set_hkey( l_root_hkey );
				int i_access_right = im_access_right;
				int i_access;
				// When the registry asks for write, the root handle's real rights are checked.
				// Read must be fully present, and without the full write mask the key is
				// downgraded to read-only (1).
				if( ( i_access_right & 2 ) == 2 )
				{
					i_access = 0;
					int i_ep_access;
					try {
						i_ep_access = ds_jninode.getRegistryKeyAccessRight( l_root_hkey );
					} catch( HOBException e ) {
						throw new c_registry_critical_exception( "getRegistryKeyAccessRight() fails! Details:" + e.getMessage() );
					}
					// KEY_READ
					if( ( i_ep_access & 0x20019 ) != 0x20019 ) throw new c_registry_critical_exception( "Rootkey read access denied!!" );
					// KEY_WRITE
					if( ( i_ep_access & 0x20006 ) == 0x20006 ) i_access |= im_access_right;
					else i_access = 1;
				}
				else i_access = i_access_right;
				dsl_key.set_access_right( i_access );
				dsr_root_keys[ iin_root_key ] = dsl_key;
				return dsl_key;
			// Falling through here means building a derived root by opening its path relative to
			// an already cached native root.
			case 5:
				ds_superkey = get_root_key( 3 );
				break;
			case 6:
			case 7:
				ds_superkey = get_root_key( 2 );
				break;
			default:
				throw new c_registry_critical_exception( "" );//never happen
		}
		String str_path = strr_root_paths[ iin_root_key ];
		// Strips the super root's name plus one separator. For index 6 this leaves the path after
		// root 2's name, which open_key then opens with the super root's rights.
		String str_key = str_path.substring( ds_superkey.get_name().length() + 1 );
		c_key_winreg dsl_root_key;
		try
		{
			dsl_root_key = (c_key_winreg)open_key( ds_superkey, str_key, ds_superkey.get_access_right() );
		} catch( c_registry_light_exception e ) {
			throw new c_registry_light_exception( "Can't create the root key '" + str_name + "' (" + str_path + ")" );
		}
		dsl_root_key.set_name( str_name );
		dsl_root_key.set_root_key_path( str_path );
		// Detaching makes the path walk in get_hkey stop at this key, whose handle was set by
		// intern_open_key.
		dsl_root_key.remove_parent();//remove the parent key
		dsr_root_keys[ iin_root_key ] = dsl_root_key;
		return dsl_root_key;
	}

	/**
	 * Opens or creates the chain of segments relative to the start key's handle. The native calls
	 * always get the cumulative backslash path, for example "A" then "A\B", from that one handle.
	 * Only the last node receives a handle; intermediate nodes keep 0 and resolve lazily through
	 * get_hkey.
	 */
	@Override
	protected ca_key intern_open_key( ca_key in_start_key, final String[] strrin_keys, int iin_access_right ) throws ca_registry_exception
	{
		// The read bit of the registry-wide rights is always added to the requested rights.
		iin_access_right |= im_access_right & 1;
		//key to start
		c_key_winreg dsl_prev_key = ( (c_key_winreg)in_start_key );
		long l_prev_key = dsl_prev_key.get_hkey( ds_jninode, ds_vec_c_keys );
		//------------------------------------------------------------
		//check the write right to avoid a createKeyEx with no write access before calling.
		if( ( ( iin_access_right & 2 ) != 0 ) && !dsl_prev_key.can_write() ) throw new c_registry_light_exception( "access denied" );

		//############################
		iin_access_right = flags_check_modify( iin_access_right );
		// The native mask is computed after view flags are resolved, so the existence check and
		// the open use the same view.
		int i_key_access = flags_adapt_for_reg( iin_access_right );
		//#######
		// KEY_READ plus the view flags of the requested access, used for the existence check
		int i_exist_access = 0x20019 | i_key_access & 0x200 | i_key_access & 0x100;
		//#######
		int i_num_keys = strrin_keys.length;
		StringBuffer dsl_bpath = new StringBuffer( 512 );
		String str_current_key = "";
		// Segments must not contain a backslash, because the backslash is the separator of the
		// cumulative native path.
		for( int i_level=0; i_level<i_num_keys; ++i_level )
		{
			String strl_key = strrin_keys[ i_level ];
			if( strl_key.indexOf( '\\' ) >= 0 )
			{
				throw new c_registry_light_exception( "Windows registry keys can't contrain the '\\' char! (" + strl_key + ")" );
			}
			if( i_level > 0 ) dsl_bpath.append( '\\' );
			dsl_bpath.append( strl_key );
			str_current_key = dsl_bpath.toString();
			boolean b_exist;
			b_exist = ds_jninode.existRegistrySubKey( l_prev_key, str_current_key, i_exist_access );
			// A missing segment aborts with null unless bits 2 and 4 are both set. An existing
			// final segment is an error when bits 0x10 and 4 are both requested.
			if( !b_exist )
			{
				if( ( iin_access_right & 6 ) != 6 )
				{
					return null;//key doesn't exist
				}
			}
			else if( ( ( iin_access_right & 0x10 ) == 0x10 ) && ( i_level + 1 == i_num_keys ) && ( ( iin_access_right & 4 ) == 4 ) )
			{
				throw new c_registry_light_exception( "the key '" + strl_key + "' exists already" );
			}
			//#########################
			dsl_prev_key = new c_key_winreg( dsl_prev_key, strl_key );
			// Every new node stores the resolved rights, with the change-view bit already
			// replaced.
			dsl_prev_key.set_access_right( iin_access_right );
		}
		long ll_return_key;
		try
		{
			// With the read bit and without both bits 2 and 4 the key is only opened. Otherwise it
			// is created, and with 0xa set the old tree is deleted first so the created key starts empty.
			if( ( ( iin_access_right & 1 ) == 1 ) && ( ( iin_access_right & 6 ) != 6 ) )
			{
				ll_return_key = ds_jninode.openRegistryKey( l_prev_key, str_current_key, i_key_access );
			}
			else
			{
				if( ( iin_access_right & 0xa ) == 0xa )
				{
					ds_jninode.deleteRegistryKeyTree( l_prev_key, str_current_key, i_key_access );
				}
				try
				{
					ll_return_key = ds_jninode.createRegistryKey( l_prev_key, str_current_key, i_key_access );
				}
				catch( HOBException e )
				{
					throw new c_registry_light_exception( "Can't open the key " + str_current_key + " with following access mask: api-" + iin_access_right + " (0x" + c_datahelper.to_hex_string( iin_access_right ) + ")" +
					                                                                                                                                                                               " windows-" + i_key_access + " (0x" + c_datahelper.to_hex_string( i_key_access ) + ")" + ". Details: " + e.getMessage() );
				}
			}
			// Only the final node gets the handle, and it is registered so close() can release it.
			dsl_prev_key.set_hkey( ll_return_key );
			ds_vec_c_keys.add( dsl_prev_key );
			return dsl_prev_key;
		} catch( HOBException e ) {
			throw new c_registry_light_exception( "Can't open the key '" + str_current_key + "'. Details: " + e.getMessage() );
		}
	}

	/**
	 * Errors are printed rather than thrown, so closing never fails for the caller.
	 */
	@Override
	public void close_key( ca_key in_key )
	{
		try {
			long l_hkey = ( (c_key_winreg)in_key ).remove_hkey( ds_jninode, ds_vec_c_keys );
			if( l_hkey == -1 ) return; //hkey is already closed or not valid
			ds_jninode.closeRegistryKey( l_hkey );
		} catch( Exception e ) {
			System.err.println( "Could not close the key (name = '" + in_key.get_name() + "'). " + e.getMessage() );
		}
	}

	@Override
	public void flush()throws IOException {}

	@Override
	public void close()throws IOException
	{
		// Copies the list first, because close_key removes entries from it while the loop runs.
		Object dsrl_vec_c_keys[] = ds_vec_c_keys.toArray();
		for( int i_length = dsrl_vec_c_keys.length,i=0; i<i_length; i++ )
			close_key( (c_key_winreg)dsrl_vec_c_keys[ i ] );
	}

	// maps a windows registry value type to the ca_registry value type
	private static int get_type( int il_type ) throws IllegalArgumentException
	{
		// Converts a Windows value type to the abstract code. Any unlisted type throws, so
		// get_existing_value's default case is never reached.
		if( 3 == il_type ) return 1; // REG_BINARY
		if( 4 == il_type ) return 2; // REG_DWORD
		if( 1 == il_type ) return 4; // REG_SZ
		if( 2 == il_type ) return 5; // REG_EXPAND_SZ
		if( 11 == il_type ) return 3; // REG_QWORD
		if( 7 == il_type ) return 6; // REG_MULTI_SZ
		if( 0 == il_type ) return 0; // REG_NONE
		throw new IllegalArgumentException( "Unknown value type '" + il_type + "'." );
	}

	/**
	 * Any native read failure is reported as a missing value (null) rather than as an error.
	 */
	@Override
	protected c_value get_existing_value( ca_key in_parent_key, String stradd_value_name ) throws ca_registry_exception
	{
		long l_hkey = ( (c_key_winreg)in_parent_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		Object[] dsl_value;
		try
		{
			dsl_value = ds_jninode.getRegistryValueEx( l_hkey, "", stradd_value_name );
		} catch( HOBException e ) { return null; }
		// index 0 holds the windows value type, index 1 the data
		switch( get_type( (Integer)dsl_value[ 0 ] ) )
		{
			case 0:
				return new c_value( 0, dsl_value[ 1 ] );
			case 1:
				// Binary and string data are wrapped with offset 0 and their full length, for
				// example 4 bytes give length 4.
				return new c_value( 1, dsl_value[ 1 ], 0, ( (byte[])dsl_value[ 1 ] ).length );
			case 2:
				return new c_value( 2, dsl_value[ 1 ] );
			case 3:
				return new c_value( 3, dsl_value[ 1 ] );
			case 4:
				return new c_value( 4, dsl_value[ 1 ].toString(), 0, dsl_value[ 1 ].toString().length() );
			case 5:
				return new c_value( 5, dsl_value[ 1 ] );
			case 6:
				return new c_value( 6, dsl_value[ 1 ] );
			default:
				throw new c_registry_critical_exception( "Unknown value type." ); //never happens, because we check the value type at the getter
		}
	}

	@Override
	public void set_value( ca_key in_key, String strin_value_name, c_value in_value ) throws ca_registry_exception
	{
		in_key.assert_write_access();
		long l_hkey = ( (c_key_winreg)in_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		try
		{
			// The empty sub path addresses the value on the key's own handle, and the type is
			// translated back to the Windows code.
			ds_jninode.setRegistryValueEx( l_hkey, "", strin_value_name, get_winreg_value_type( in_value.get_type() ), in_value.get_data() );
		} catch( HOBException e ) {
			throw new c_registry_light_exception( "Couldn't write the value '" + strin_value_name + "'. Details: " + e.getMessage() );
		}
	}

	@Override
	public boolean delete_value( ca_key in_key, String strin_value_name ) throws ca_registry_exception
	{
		int i_result = 0;
		long l_hkey = ( (c_key_winreg)in_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		try
		{
			i_result = ds_jninode.deleteRegistryValue( l_hkey, "", strin_value_name );
		} catch( HOBException e ) {
			throw new c_registry_light_exception( "Couldn't delete the value '" + strin_value_name + "'. Details: " + e.getMessage() );
		}
		// Success is reported only when the native call returns 0.
		return ( i_result == 0 );
	}

	@Override
	protected boolean delete_key( ca_key in_key ) throws ca_registry_exception
	{
		int i_result = 0;
		long l_hkey = ( (c_key_winreg)in_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		try {
			// Deletes the subtree through the key's own handle, and the handle stays in the open
			// list afterwards.
			i_result = ds_jninode.deleteRegistryKeyTree( l_hkey, "" );
		} catch( HOBException e ) {
			throw new c_registry_light_exception( "Couldn't delete the registry key tree '" + in_key.get_name() + "'. Details: " + e.getMessage() );
		}
		return ( i_result == 0 );
	}

	//###############################
	// maps a ca_registry value type to the windows registry value type
	private long get_winreg_value_type( int iin_value_type ) {
		// Inverse of get_type. Unknown abstract types throw IllegalArgumentException.
		switch( iin_value_type )
		{
			case 0:
				return 0L; // REG_NONE
			case 1:
				return 3L; // REG_BINARY
			case 2:
				return 4L; // REG_DWORD
			case 3:
				return 11L; // REG_QWORD
			case 4:
				return 1L; // REG_SZ
			case 5:
				return 2L; // REG_EXPAND_SZ
			case 6:
				return 7L; // REG_MULTI_SZ
		}
		throw new IllegalArgumentException( "Unknown ca_registry value type!" );
	}

	//### MISC #################################################################################
	protected static void remove_vector_key( ArrayList<c_key_winreg> dsin_vec_c_keys, c_key_winreg ds_key )
	{
		// Finds the entry with indexOf, then marks the key with -1 so later get_hkey calls return
		// -1 and close_key skips the native close.
		c_datahelper.remove_element_without_shift( dsin_vec_c_keys, dsin_vec_c_keys.indexOf( ds_key ) );
		ds_key.set_hkey( -1 );
	}

	@Override
	public String[] get_key_names( ca_key in_key ) throws ca_registry_exception
	{
		long l_hkey = ( (c_key_winreg)in_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		String[] strr_return = null;
		try {
			strr_return = ds_jninode.getRegistrySubkeys( l_hkey, "" );
		} catch( HOBException e ) {
			throw new c_registry_light_exception( "Couldn't read the sub key names of the key '" + in_key.get_partpath() + "'. Details: " + e.getMessage() );
		}
		// A null native result becomes an empty array, so callers can iterate without checking.
		if( strr_return == null ) return new String[ 0 ];
		return strr_return;
	}

	@Override
	protected boolean has_subkeys( ca_key in_key ) throws c_registry_critical_exception
	{
		int i_count = -1;
		long l_hkey = ( (c_key_winreg)in_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		try {
			i_count = ds_jninode.getRegistrySubkeysCount( l_hkey, "" );
		} catch( HOBException e ) {
			e.printStackTrace();
		}
		// A failed count query leaves -1, so errors read as "no subkeys".
		return ( i_count > 0 );
	}

	@Override
	protected boolean has_values( ca_key in_key ) throws c_registry_critical_exception
	{
		int i_count = -1;
		long l_hkey = ( (c_key_winreg)in_key ).get_hkey( ds_jninode, ds_vec_c_keys );
		try {
			i_count = ds_jninode.getRegistryValuesCount( l_hkey, "" );
		} catch( HOBException e ) {
			e.printStackTrace();
		}
		// Same rule as has_subkeys: errors read as "no values".
		return ( i_count > 0 );
	}

	/**
	 * View flags are supported only when the operating system is 64-bit.
	 */
	@Override
	public boolean flags_are_viewflags_supported()
	{
		if( is_windows_64bit ) return true;
		return false;
	}

	@Override
	public int flags_get_supported()
	{
		int i_mask = ca_registry.flags_get_all();
		// XOR clears 0x20000 and 0x40000 only when flags_get_all contains them. 0x10000 stays in
		// the mask.
		if( !flags_are_viewflags_supported() ) i_mask = i_mask ^ 0x20000 ^ 0x40000;
		return i_mask;
	}
}
