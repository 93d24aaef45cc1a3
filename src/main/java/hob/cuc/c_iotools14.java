/*
 * Supplies platform I/O helpers layered over c_iotools13: SSL socket wrapping, socket connection,
 * network-interface queries, file and URL conversion, runtime facts and file locking. An SSL
 * factory wrapper asks a callback whether each new socket should be wrapped, and a wrapped socket
 * reports handshake and stream creation to the same callback through its parent factory. Blocking
 * file locks use the system timer, with this object as the timer runner: when the timeout expires,
 * timer_run closes the channel, which makes the pending lock call fail. Cases not handled here,
 * such as file systems without lock support or other lock objects, are passed to the superclass.
 */
package hob.cuc;

import hob.cuc.sec.c_crypto;
import hob.threads.c_timer;
import hob.tools.i_callback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class c_iotools14 extends c_iotools13 implements c_timer.i_timer_run
{
	/**
	 * Wraps another SSLSocketFactory and lets a callback decide, for each created socket, whether
	 * it is returned as is or wrapped in dsd_sslsocket_ex; the callback and its user object are
	 * shared by every socket this factory wraps.
	 */
	public static class dsd_sslsocketfactory_ex extends javax.net.ssl.SSLSocketFactory
	{
		private final SSLSocketFactory dsc_sf;
		private final i_callback ds_callback;
		private final Object ds_user;
		
		public dsd_sslsocketfactory_ex(SSLSocketFactory p_sf
			,i_callback p_callback
			,Object p_user)
		{
			this.dsc_sf=p_sf;
			this.ds_callback=p_callback;
			this.ds_user=p_user;
		}
		
		/**
		 * Forwards a named event to the callback together with the stored user object; any
		 * exception from the callback is rethrown as an IOException via the tools instance, so
		 * callers only have to handle I/O failures.
		 */
		Object m_callback(Object p_name,Object p_param) throws IOException
		{
			try
			{
				return this.ds_callback.callback(p_name,p_param,this.ds_user);
			}
			catch (Exception e)
			{
				throw c_iotools.get_tools().create_ioexception(e.getMessage(),e);
			}
		}
		
		@Override
		public Socket createSocket(Socket p_socket
			,String p_host
			,int p_port
			,boolean p_autoclose) throws IOException
		{
			// Each createSocket overload works the same way: it builds the socket with the wrapped
			// factory, then wraps it only when the callback result converts to true, with false as
			// the default, so a null or unconvertible reply leaves the plain socket.
			Socket v_s=this.dsc_sf.createSocket(p_socket,p_host,p_port,p_autoclose);
			if (!c_datahelper.to_bool(m_callback("SSLFactory.CreateSocket",v_s),false))
				return v_s;
			return new dsd_sslsocket_ex((SSLSocket)v_s,this);
		}

		@Override
		public String[] getDefaultCipherSuites()
		{
			return this.dsc_sf.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			return this.dsc_sf.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(String p_host,int p_port) throws IOException,UnknownHostException
		{
			Socket v_s=this.dsc_sf.createSocket(p_host,p_port);
			if (!c_datahelper.to_bool(m_callback("SSLFactory.CreateSocket",v_s),false))
				return v_s;
			return new dsd_sslsocket_ex((SSLSocket)v_s,this);
		}

		@Override
		public Socket createSocket(InetAddress p_addr,int p_port) throws IOException
		{
			Socket v_s=this.dsc_sf.createSocket(p_addr, p_port);
			if (!c_datahelper.to_bool(m_callback("SSLFactory.CreateSocket",v_s),false))
				return v_s;
			return new dsd_sslsocket_ex((SSLSocket)v_s,this);
		}

		@Override
		public Socket createSocket(String p_host
			,int p_port
			,InetAddress p_addr
			,int p_port2) throws IOException,UnknownHostException
		{
			Socket v_s=this.dsc_sf.createSocket(p_host,p_port,p_addr,p_port2);
			if (!c_datahelper.to_bool(m_callback("SSLFactory.CreateSocket",v_s),false))
				return v_s;
			return new dsd_sslsocket_ex((SSLSocket)v_s,this);
		}

		@Override
		public Socket createSocket(InetAddress p_addr,int p_port,InetAddress p_addr2,int p_port2) throws IOException
		{
			Socket v_s=this.dsc_sf.createSocket(p_addr,p_port,p_addr2,p_port2);
			if (!c_datahelper.to_bool(m_callback("SSLFactory.CreateSocket",v_s),false))
				return v_s;
			return new dsd_sslsocket_ex((SSLSocket)v_s,this);
		}
	}
	
	/**
	 * Delegates almost every socket operation to the wrapped SSL socket, adding callback hooks
	 * around the handshake and the first creation of each stream; the two stream fields cache
	 * whatever the first call produced.
	 */
	public static class dsd_sslsocket_ex extends javax.net.ssl.SSLSocket
	{
		private final javax.net.ssl.SSLSocket dsc_socket;
		private final dsd_sslsocketfactory_ex dsc_parent;
		private InputStream dsc_ism;
		private OutputStream dsc_osm;
		
		public dsd_sslsocket_ex(SSLSocket p_socket,dsd_sslsocketfactory_ex p_parent) throws IOException
		{
			this.dsc_socket=p_socket;
			this.dsc_parent=p_parent;
		}
		
		@Override
		public void startHandshake() throws IOException
		{
			// The return value of the start event is ignored; only the end event can reject the
			// connection, and it defaults to accepting when its reply is null or not convertible.
			this.dsc_parent.m_callback("SSLSocket.StartHandshake",this);
			this.dsc_socket.startHandshake();
			boolean v_accept=c_datahelper.to_bool(
				this.dsc_parent.m_callback("SSLSocket.EndHandshake",this),true);
			if (!v_accept)
				throw new IOException("SSL connection failed - not accepted");
		}
		
		@Override
		public void setWantClientAuth(boolean p_need) { }
		
		/**
		 * Fills a buffer the size of the first list with the result of c_datahelper.intersection
		 * and trims it with c_datahelper.cut, so the result can never be longer than the first
		 * list.
		 */
		private static String[] m_create_subset(String[] p_vall,String[] p_valx)
		{
			String[] x=new String[p_vall.length];
			return c_datahelper.cut(x,c_datahelper.intersection(p_vall,p_valx,x));
		}
		
		@Override
		public void setEnabledProtocols(String[] suite)
		{
			// The requested list is combined with what the wrapped socket currently has enabled,
			// not applied directly, so this call can only narrow the enabled set; the cipher suite
			// setter below works the same way.
			String[] x=m_create_subset(this.getEnabledProtocols(),suite);
			this.dsc_socket.setEnabledProtocols(x);
		}

		@Override
		public void setEnabledCipherSuites(String[] suite)
		{
			String[] x=m_create_subset(this.getEnabledCipherSuites(),suite);
			this.dsc_socket.setEnabledCipherSuites(x);
		}
		
		@Override
		public InputStream getInputStream() throws IOException
		{
			// Returns the cached stream so the callback runs only on the first call; later calls
			// get the same, possibly replaced, stream.
			if (this.dsc_ism!=null)
				return this.dsc_ism;
			InputStream v_ism=this.dsc_socket.getInputStream();
			// A non-null callback result replaces the socket's own stream, for example a wrapping
			// stream; null keeps the original.
			InputStream x=(InputStream)this.dsc_parent.m_callback("SSLSocket.CreateInputStream",v_ism);
			if (x!=null)
				v_ism=x;
			this.dsc_ism=v_ism;
			return v_ism;
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			// Same caching and replacement rule as getInputStream, using the output-stream event.
			if (this.dsc_osm!=null)
				return this.dsc_osm;
			OutputStream v_osm=this.dsc_socket.getOutputStream();
			OutputStream x=(OutputStream)this.dsc_parent.m_callback("SSLSocket.CreateOutputStream",v_osm);
			if (x!=null)
				v_osm=x;
			this.dsc_osm=v_osm;
			return v_osm;
		}

		@Override
		public void addHandshakeCompletedListener(javax.net.ssl.HandshakeCompletedListener p_handshakecompletedlistener)
		{
			this.dsc_socket.addHandshakeCompletedListener(p_handshakecompletedlistener);
		}

		@Override
		public boolean getEnableSessionCreation()
		{
			return this.dsc_socket.getEnableSessionCreation();
		}

		@Override
		public String[] getEnabledCipherSuites()
		{
			return this.dsc_socket.getEnabledCipherSuites();
		}

		@Override
		public String[] getEnabledProtocols()
		{
			return this.dsc_socket.getEnabledProtocols();
		}

		@Override
		public boolean getNeedClientAuth()
		{
			return this.dsc_socket.getNeedClientAuth();
		}

		@Override
		public SSLSession getSession()
		{
			return this.dsc_socket.getSession();
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			return this.dsc_socket.getSupportedCipherSuites();
		}

		@Override
		public String[] getSupportedProtocols()
		{
			return this.dsc_socket.getSupportedProtocols();
		}

		@Override
		public boolean getUseClientMode()
		{
			return this.dsc_socket.getUseClientMode();
		}

		@Override
		public boolean getWantClientAuth()
		{
			return this.dsc_socket.getWantClientAuth();
		}

		@Override
		public void removeHandshakeCompletedListener(javax.net.ssl.HandshakeCompletedListener p_handshakecompletedlistener)
		{
			this.dsc_socket.removeHandshakeCompletedListener(p_handshakecompletedlistener);
		}

		@Override
		public void setEnableSessionCreation(boolean p_flag)
		{
			this.dsc_socket.setEnableSessionCreation(p_flag);
		}

		@Override
		public void setNeedClientAuth(boolean p_need)
		{
			this.dsc_socket.setNeedClientAuth(p_need);
		}

		@Override
		public void setUseClientMode(boolean p_mode)
		{
			this.dsc_socket.setUseClientMode(p_mode);
		}

		@Override
		public void bind(SocketAddress p_bindpoint) throws IOException
		{
			this.dsc_socket.bind(p_bindpoint);
		}

		@Override
		public void close() throws IOException
		{
			this.dsc_socket.close();
		}

		@Override
		public void connect(SocketAddress p_endpoint,int p_timeout) throws IOException
		{
			this.dsc_socket.connect(p_endpoint,p_timeout);
		}

		@Override
		public SocketChannel getChannel()
		{
			return this.dsc_socket.getChannel();
		}

		@Override
		public InetAddress getInetAddress()
		{
			return this.dsc_socket.getInetAddress();
		}

		@Override
		public boolean getKeepAlive() throws SocketException
		{
			return this.dsc_socket.getKeepAlive();
		}

		@Override
		public InetAddress getLocalAddress()
		{
			return this.dsc_socket.getLocalAddress();
		}

		@Override
		public int getLocalPort()
		{
			return this.dsc_socket.getLocalPort();
		}

		@Override
		public SocketAddress getLocalSocketAddress()
		{
			return this.dsc_socket.getLocalSocketAddress();
		}

		@Override
		public boolean getOOBInline() throws SocketException
		{
			return this.dsc_socket.getOOBInline();
		}

		@Override
		public int getPort()
		{
			return this.dsc_socket.getPort();
		}

		@Override
		public int getReceiveBufferSize() throws SocketException
		{
			return this.dsc_socket.getReceiveBufferSize();
		}

		@Override
		public SocketAddress getRemoteSocketAddress()
		{
			return this.dsc_socket.getRemoteSocketAddress();
		}

		@Override
		public boolean getReuseAddress() throws SocketException
		{
			return this.dsc_socket.getReuseAddress();
		}

		@Override
		public int getSendBufferSize() throws SocketException
		{
			return this.dsc_socket.getSendBufferSize();
		}

		@Override
		public int getSoLinger() throws SocketException
		{
			return this.dsc_socket.getSoLinger();
		}

		@Override
		public int getSoTimeout() throws SocketException
		{
			return this.dsc_socket.getSoTimeout();
		}

		@Override
		public boolean getTcpNoDelay() throws SocketException
		{
			return this.dsc_socket.getTcpNoDelay();
		}

		@Override
		public int getTrafficClass() throws SocketException
		{
			return this.dsc_socket.getTrafficClass();
		}

		@Override
		public boolean isBound()
		{
			return this.dsc_socket.isBound();
		}

		@Override
		public boolean isClosed()
		{
			return this.dsc_socket.isClosed();
		}

		@Override
		public boolean isConnected()
		{
			return this.dsc_socket.isConnected();
		}

		@Override
		public boolean isInputShutdown()
		{
			return this.dsc_socket.isInputShutdown();
		}

		@Override
		public boolean isOutputShutdown()
		{
			return this.dsc_socket.isOutputShutdown();
		}

		@Override
		public void sendUrgentData(int value) throws IOException
		{
			this.dsc_socket.sendUrgentData(value);
		}

		@Override
		public void setKeepAlive(boolean p_keepalive) throws SocketException
		{
			this.dsc_socket.setKeepAlive(p_keepalive);
		}

		@Override
		public void setOOBInline(boolean p_oobinline) throws SocketException
		{
			this.dsc_socket.setOOBInline(p_oobinline);
		}

		@Override
		public void setReceiveBufferSize(int p_size) throws SocketException
		{
			this.dsc_socket.setReceiveBufferSize(p_size);
		}

		@Override
		public void setReuseAddress(boolean p_reuseaddr) throws SocketException
		{
			this.dsc_socket.setReuseAddress(p_reuseaddr);
		}

		@Override
		public void setSendBufferSize(int p_size) throws SocketException
		{
			this.dsc_socket.setSendBufferSize(p_size);
		}

		@Override
		public void setSoLinger(boolean p_on,int p_timeout) throws SocketException
		{
			this.dsc_socket.setSoLinger(p_on,p_timeout);
		}

		@Override
		public void setSoTimeout(int p_timeout) throws SocketException
		{
			this.dsc_socket.setSoTimeout(p_timeout);
		}

		@Override
		public void setTcpNoDelay(boolean p_on) throws SocketException
		{
			this.dsc_socket.setTcpNoDelay(p_on);
		}

		@Override
		public void setTrafficClass(int p_tc) throws SocketException
		{
			this.dsc_socket.setTrafficClass(p_tc);
		}

		@Override
		public void shutdownInput() throws IOException
		{
			this.dsc_socket.shutdownInput();
		}

		@Override
		public void shutdownOutput() throws IOException
		{
			this.dsc_socket.shutdownOutput();
		}

		@Override
		public String toString()
		{
			return this.dsc_socket.toString();
		}
	}
  
  public boolean is_inet6address(InetAddress p_addr)
  {
  	return p_addr instanceof java.net.Inet6Address;
  }
  
  /**
   * False for any address that is not IPv6, so IPv4 addresses never count as link-local.
   */
  public boolean inet6address_is_link_local(InetAddress p_addr)
  {
  	if (!(p_addr instanceof java.net.Inet6Address))
  		return false;
  	java.net.Inet6Address x=(java.net.Inet6Address)p_addr;
  	return x.isLinkLocalAddress();
  }
  
  public InetAddress inetaddress_get_by_address(String p_hostname
  	,byte[] p_addr) throws UnknownHostException
  {
  	return java.net.InetAddress.getByAddress(p_hostname,p_addr);
  }
  
  /**
   * Returns the same result as inetaddress_get_by_address, but typed as Object.
   */
  public Object inetaddress_bypass_get_by_address(String p_hostname
  	,byte[] p_addr) throws UnknownHostException
  {
  	return java.net.InetAddress.getByAddress(p_hostname,p_addr);
  }
  
  public Socket create_socket_no_proxy()
  {
  	return new Socket();
  }
  
  /**
   * Connects a given or newly created socket to the endpoint with the timeout in milliseconds; a
   * p_rsize of zero or less keeps the default receive buffer size.
   */
  public Socket socket_connect(Socket p_socket
  	,InetAddress p_endpoint
  	,int p_port
  	,int p_timeout
  	,int p_rsize) throws IOException
  {
  	Socket v_socket=p_socket;
  	if (v_socket==null)
  		v_socket=new Socket();
  	// The receive buffer is set before connect, because a size set afterwards may not affect the
  	// window negotiated when the connection opens.
  	if (p_rsize>0)
  		v_socket.setReceiveBufferSize(p_rsize);
  	// The time the connect takes, in nanoseconds, is fed to the random generator as extra seed
  	// material once the connection is up.
  	long v_t1=get_nano_time();
  	InetSocketAddress v_remote=new InetSocketAddress(p_endpoint,p_port);
  	try
  	{
  		// A NullPointerException thrown while connecting is turned into an IOException, so callers
  		// only need to handle I/O failures.
  		v_socket.connect(v_remote,p_timeout);
  	}
  	catch (NullPointerException e)
  	{
  		throw new IOException("Cisco-ASA socket connect failed",e);
  	}
  	
  	java.io.InputStream f_is=v_socket.getInputStream();
		java.lang.Class f_cl=f_is.getClass();
		// Only when the input stream's class has exactly this name is its private field inBuffered
		// set to true by reflection; every reflection failure is printed and ignored, and the
		// connection is still returned.
		if (f_cl.getName().equals("Java.net.SslSocketInputStream"))
		{
			java.lang.reflect.Field f_fi;
			try
			{
				f_fi=f_cl.getDeclaredField("inBuffered");
				f_fi.setAccessible(true);
				try
				{
					f_fi.set(f_is,Boolean.TRUE);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
			catch (NoSuchFieldException v_e)
			{
				v_e.printStackTrace();
			}
			catch (SecurityException v_e)
			{
				v_e.printStackTrace();
			}
		}
  	c_crypto.seed_random_generator(get_nano_time()-v_t1);
  	return v_socket;
  }
  
  /**
   * Copies the enumeration into a NetworkInterface array typed as Object[], so callers pass the
   * entries back to the netif_ methods without naming the type.
   */
  public Object[] netif_get_list() throws SocketException
  {
  	java.util.Enumeration<NetworkInterface> v_list;
  	v_list=java.net.NetworkInterface.getNetworkInterfaces();
  	ArrayList<Object> v_nlist=new ArrayList<Object>();
  	while (v_list.hasMoreElements())
  		v_nlist.add(v_list.nextElement());
  	Object[] v_ret=v_nlist.toArray(new NetworkInterface[v_nlist.size()]);
  	return v_ret;
  }
  
  public Object netif_get_by_inet_address(InetAddress p_addr) throws SocketException
  {
  	return java.net.NetworkInterface.getByInetAddress(p_addr);
  }
  
  public InetAddress[] netif_get_adresses(Object p_netif)
  {
  	NetworkInterface v_ni=(NetworkInterface)p_netif;
  	java.util.Enumeration<InetAddress> v_list=v_ni.getInetAddresses();
  	ArrayList<Object> v_nlist=new ArrayList<Object>();
  	while (v_list.hasMoreElements())
  		v_nlist.add(v_list.nextElement());
  	InetAddress[] v_ret=v_nlist.toArray(new InetAddress[v_nlist.size()]);
  	return v_ret;
  }
  
  /**
   * Counts all addresses and the loopback ones: an interface with no addresses is not loopback,
   * and one with two addresses of which one is loopback also returns false; only when every
   * address is loopback is the result true.
   */
  public boolean netif_is_loopback(Object p_netif) throws SocketException
  {
  	NetworkInterface v_ni=(NetworkInterface)p_netif;
  	
  	int v_i=0;
  	int v_j=0;
  	java.util.Enumeration<InetAddress> v_list=v_ni.getInetAddresses();
  	while (v_list.hasMoreElements())
  	{
  		InetAddress v_inet=v_list.nextElement();
  		if (v_inet.isLoopbackAddress())
  			v_j++;
  		v_i++;
  	}
  	if (v_i==0)
  		return false;
  	if (v_j==v_i)
  		return true;
  	return false;
  }
  
  public URL file_to_url(File p_file) throws MalformedURLException
  {
		return p_file.toURI().toURL();
  }
  
  /**
   * Returns null instead of throwing when the URL is not a local file: a protocol other than file,
   * a non-empty host, or text that does not parse as a URI.
   */
  public File url_to_file(URL p_url)
  {
  	String v=p_url.getProtocol();
  	if (!v.equals("file"))
  		return null;
  	String v_host=p_url.getHost();
  	if (!v_host.equals(""))
  		return null;
  	try
  	{
			return new File(new java.net.URI(p_url.toString()));
		}
  	catch (java.net.URISyntaxException e)
  	{
  		return null;
		}
  }
  
  public URL create_url(URL p_prefix,String p_file) throws MalformedURLException
  {
  	String v_query=null;
  	// Only the first question mark splits path from query, so any later one stays in the query
  	// text.
  	int n=p_file.indexOf("?");
  	if (n>=0)
  	{
  		v_query=p_file.substring(n+1);
  		p_file=p_file.substring(0,n);
  	}
  	String v_path=p_prefix.getPath();
  	if (!v_path.endsWith("/"))
  		v_path+="/";
  	try
  	{
	  	// The multi-argument URI constructor quotes characters that are illegal in a path or
	  	// query, so the file name may contain spaces; the fragment is always dropped.
	  	java.net.URI uri=new java.net.URI(p_prefix.getProtocol()
	  		,p_prefix.getAuthority()
	  		,v_path+p_file
	  		,v_query
	  		,null);
	  	
	  	try
	  	{
	  		return uri.toURL();
		  }
		  catch (StringIndexOutOfBoundsException e)
		  {
		  	// If toURL fails with this exception, the URL is built again from the URI's string
		  	// form.
		  	return new URL(uri.toString());
		  }
		}
		catch (URISyntaxException e)
		{
			throw new MalformedURLException(e.getMessage());
		}
  }
  
  public long get_max_memory()
	{
  	final Runtime v_rt=Runtime.getRuntime();
		long v_max_mem=v_rt.maxMemory();
		return v_max_mem;
	}
  
	public int get_available_processors()
	{
  	final Runtime v_rt=Runtime.getRuntime();
		int v_amount=v_rt.availableProcessors();
		return v_amount;
	}

	/**
	 * Keeps the cause in its own field and returns it from getCause, instead of passing it to the
	 * IOException constructor.
	 */
	public static class c_ioexception_ex extends IOException
	{
		private final Throwable ds_cause;
		
		public c_ioexception_ex(String p_msg,Throwable p_cause)
		{
			super(p_msg);
			ds_cause=p_cause;
		}

		public Throwable getCause() { return ds_cause; }
	}
	
	public IOException create_ioexception(String p_msg,Throwable p_cause)
	{
		return new c_ioexception_ex(p_msg,p_cause);
	}
	
	/**
	 * Maps the platform byte order to 0 for big-endian and 1 for little-endian; any other result
	 * is left to the superclass.
	 */
	public int get_native_byte_order()
  {
		final java.nio.ByteOrder native_order=java.nio.ByteOrder.nativeOrder();
		if (native_order!=null)
		{
			if (native_order.equals(java.nio.ByteOrder.BIG_ENDIAN))
				return 0;
			else
			if (native_order.equals(java.nio.ByteOrder.LITTLE_ENDIAN))
				return 1;
		}
		return super.get_native_byte_order();
	}

	/**
	 * A negative timeout makes a single non-blocking attempt that returns null when the file is
	 * already locked; otherwise the call blocks until the lock is granted or the timeout fires.
	 * The returned FileLock owns the open file, which release_file_lock closes.
	 */
	public Object create_file_lock(File p_file,String p_file_name,int p_timeout) throws IOException
	{
		FileLock v_lock=null;
		RandomAccessFile v_raf;

		v_raf=new RandomAccessFile(p_file,"rw");
		final FileChannel v_ch=v_raf.getChannel();

		if (p_timeout<0)
		{
			try
			{
				v_lock=v_ch.tryLock();
			}
			catch (java.nio.channels.OverlappingFileLockException e)
			{
				// A lock already held on this file inside the same JVM is treated the same as one
				// held by another process: no lock.
				v_lock=null;
			}
			catch (IOException e)
			{
				// Only this exact message sends the request to the superclass fallback; the file
				// is closed first so the fallback starts without an open handle.
				if ("Operation not supported".equals(e.getMessage())) //file system without lock support
				{
					v_raf.close();
					return super.create_file_lock(p_file,p_file_name,p_timeout);
				}
				v_raf.close();
				throw e;
			}
			if (v_lock==null)
			{
				v_raf.close();
				return null;
			}
		}
		else
		{
			// the timer job closes the channel when the timeout expires, which aborts the blocking lock()
			c_timer.c_timer_job v_job=c_timer.get_system_timer().create_job(p_timeout,1,this,v_ch); 

			for (;;)
			{
				try
				{
					// Blocks until the lock is granted. If the timer closes the channel first,
					// lock() throws ClosedChannelException, or the channel is found closed
					// afterwards, and both paths end in the timeout exception.
					v_lock=v_ch.lock();
					// The job is cancelled right after lock() returns, but the timer can still
					// fire in between, so the isOpen check decides whether the lock is still
					// usable.
					c_timer.get_system_timer().close_job(v_job);
					if (v_ch.isOpen())
						return v_lock;
					break;
				}
				catch (NullPointerException|ClosedChannelException e)
				{
					break;
				}
				catch (java.nio.channels.OverlappingFileLockException e)
				{
					// A lock held inside this JVM is reported and the loop tries again until the
					// lock is granted or the timer closes the channel.
					System.err.println("create_file_lock: "+e);
				}
			}
			
			v_raf.close();
			throw new InterruptedIOException("operation timed out");
		}
		return v_lock;
	}
	
	/**
	 * Objects that are not FileLock instances came from the superclass fallback and are released
	 * there. Closing the channel also closes the file opened in create_file_lock, and failures are
	 * ignored.
	 */
	public void release_file_lock(Object p_lock)
	{
		if (!(p_lock instanceof FileLock))
		{
			super.release_file_lock(p_lock);
			return;
		}
		FileLock v_lock=(FileLock)p_lock;
		try
		{
			v_lock.release();
			v_lock.channel().close();
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Runs when a lock timeout expires: closing the channel stored in the job makes a blocked
	 * lock() in create_file_lock fail. A job without a channel is ignored, and close errors are
	 * swallowed.
	 */
	@Override
	public void timer_run(c_timer.c_timer_job p_job)
	{
		FileChannel v_ch=(FileChannel)p_job.get_user();
		if (v_ch==null)
			return;
		try
		{
			synchronized (v_ch)
			{
				v_ch.close();
			}
		}
		catch (IOException e)
		{
		}
	}
}
