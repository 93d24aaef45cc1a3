/*
 * Adds Java 1.6 calls: total and free space of a file's partition, IOException with a cause, and
 * network-interface queries that take the interface as Object and cast it to NetworkInterface.
 */
package hob.cuc;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Access class to JAVA 1.6 stuff
 */
public class c_iotools16 extends
	c_iotools15
{
	@Override
	public long get_total_space(
		File pdsp_file) {

		return pdsp_file.getTotalSpace();
	}

	@Override
	public long get_free_space(
		File pdsp_file) {

		return pdsp_file.getFreeSpace();
	}

	@Override
	public IOException create_ioexception(
		String pinp_text,
		Throwable irsc_cause) {

		return new IOException(pinp_text,irsc_cause); 
	}

	@Override
	public boolean netif_is_loopback(
		Object pinp_netif)
		throws SocketException {

		return ((NetworkInterface)pinp_netif).isLoopback();
	}

	@Override
	public byte[] netif_get_hardware_address(
		Object pinp_netif)
		throws SocketException {

		// Returns what NetworkInterface gives, which may be null when there is no hardware address
		// or it cannot be accessed.
		return ((NetworkInterface)pinp_netif).getHardwareAddress();
	}
}

/* end of source */
