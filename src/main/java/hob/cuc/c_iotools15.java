/*
 * Supplies the Java 1.5 versions of the tool operations: UUIDs and monotonic timers, chunked HTTP
 * streaming, sockets that bypass proxies, and HTTP connections with an optional TLS socket
 * factory. Authentication and cookies go through process-wide wrappers, installed once into
 * Authenticator and CookieHandler. These wrappers pick a handler by the calling thread and
 * otherwise defer to whatever was installed before them. Each register method returns a token, and
 * the matching unregister method must be called with it on the same thread, because entries are
 * keyed by Thread.currentThread(). Executor pool access is left empty at this level.
 */
package hob.cuc;

import hob.tools.i_callback;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.AbstractExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Access class to JAVA 1.5 stuff
 */
public class c_iotools15 extends
	c_iotools14
{

	/** get singleton iotools instance
	 * @return iotools
	 */
	public static c_iotools15 get_tools() {
		// The cast holds only if the shared instance was created as this class or a subclass;
		// otherwise it throws ClassCastException.
		return (c_iotools15)c_iotools.get_tools();
	}

	@Override
	public String random_uuid() {
		return UUID.randomUUID().toString();
	}

	@Override
	public long get_nano_time() {
		return System.nanoTime();
	}

	@Override
	public long get_interval_time_ms() {
		// Integer division truncates nanoseconds to whole milliseconds, e.g. 2,500,999,999 ns
		// gives 2500 ms; nanoTime has an arbitrary origin, so only differences between calls mean
		// anything.
		return System.nanoTime()/1000000L;
	}

	@Override
	public long get_interval_time_ns() {
		return System.nanoTime();
	}

	@Override
	public boolean set_chunked_streaming_mode(
		HttpURLConnection dsp_conn,
		int in_streamchunk) {

		dsp_conn.setChunkedStreamingMode(in_streamchunk);
		return true;
	}

	/**
	 * Proxy.NO_PROXY makes the socket connect directly, ignoring any configured SOCKS proxy; the
	 * LinkageError is declared so the caller can catch a failure to link this constructor.
	 */
	private Socket m_create_socket_no_proxy()
		throws LinkageError {

		// bypass proxy by using Proxy.NO_PROXY as proxy
		return new Socket(Proxy.NO_PROXY);
	}

	@Override
	public Socket create_socket_no_proxy() {

		try {
			return m_create_socket_no_proxy();
		} catch (LinkageError exc) {
			// If the Socket(Proxy) constructor cannot be linked, fall back to the inherited way of
			// creating an unproxied socket.
			return super.create_socket_no_proxy();
		}
	}

	/**
	 * Process-wide authenticator that dispatches by thread: each thread may register a
	 * callback/hints pair, and threads without one are served by the authenticator it replaced.
	 */
	public static class dsd_authenticator
		extends Authenticator {

		private final Authenticator dsc_old_auth;
		/**
		 * Maps a thread to ((callback, callback value), hints); Hashtable is synchronized, so
		 * threads can register while other threads authenticate.
		 */
		private final Hashtable<Thread,dsd_tuple<c_keyvalue_pair<
			i_callback,Object>,Object>> dsc_callbacks;

		/** create authenticator
		 * @param pdsp_old_auth old global authenticator
		 */
		dsd_authenticator(
			Authenticator pdsp_old_auth) {

			this.dsc_old_auth = pdsp_old_auth;
			this.dsc_callbacks = new Hashtable<>();
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {

			dsd_tuple<c_keyvalue_pair<i_callback,Object>,Object> dsp_tuple;
			c_keyvalue_pair<i_callback,Object> dsp_callback_info;
			String[] dsp_results;
			Method dsp_method;

			dsp_tuple = this.dsc_callbacks.get(Thread.currentThread());
			if (dsp_tuple != null) {
				dsp_callback_info = dsp_tuple.m_get_first();

				try {
					// The callback gets a fixed operation name, the hints and the callback value,
					// and must return null or a String array with the user name at index 0 and the
					// password at index 1; any exception, including a bad cast or a too-short
					// array, is printed and the old authenticator is tried next.
					dsp_results = (String[])dsp_callback_info.get_key().
						callback("Authenticator.getPasswordAuthentication",
						dsp_tuple.m_get_second(),dsp_callback_info.get_value());

					if (dsp_results != null) {
						return new PasswordAuthentication(dsp_results[0],
							dsp_results[1].toCharArray());
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

			if (this.dsc_old_auth != null) {
				try {
					// call default handler
					dsp_method = Authenticator.class.getDeclaredMethod(
						"getPasswordAuthentication",(Class[])null);
					dsp_method.setAccessible(true);

					return (PasswordAuthentication)dsp_method.invoke(
						this.dsc_old_auth,(Object[])null);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

			// Null tells the networking code that no credentials are available.
			return null;
		}

		/** register callback for authenticator
		 * @param pdsp_thread thread for which to register the callback
		 * @param pdsp_callback callback hint combination
		 * @return old callback
		 */
		public dsd_tuple<c_keyvalue_pair<i_callback,Object>,Object>
			m_register_callback(
			Thread pdsp_thread,
			dsd_tuple<c_keyvalue_pair<i_callback,Object>,Object>
			pdsp_callback) {

			// Returns the thread's previous entry, or null, so nested registrations can be undone
			// in order.
			return this.dsc_callbacks.put(pdsp_thread,pdsp_callback);
		}

		/** unregister callback for authenticator
		 * @param pdsp_thread thread for which to unregister the callback
		 * @param pdsp_callback old callback hint combination
		 * @return current callback
		 */
		public dsd_tuple<c_keyvalue_pair<i_callback,Object>,Object>
			m_unregister_callback(
			Thread pdsp_thread,
			dsd_tuple<c_keyvalue_pair<i_callback,Object>,Object>
			pdsp_callback) {

			// Null means the thread had nothing registered before, so its entry is dropped;
			// otherwise the earlier entry is put back.
			if (pdsp_callback == null) {
				this.dsc_callbacks.remove(pdsp_thread);
				return null;
			} else {
				return this.dsc_callbacks.put(pdsp_thread,pdsp_callback);
			}
		}
	}

	/**
	 * Installs the dispatching authenticator if the global one is something else, wrapping the old
	 * one, then registers the callback for the calling thread. Returns an (authenticator, previous
	 * entry) tuple that must be handed to m_unregister_authenticator on the same thread.
	 */
	public Object m_register_authenticator(
		c_keyvalue_pair<i_callback,Object> pdsp_callback,
		Object pinp_hints)
		throws IOException {

		Field dsp_authenticator_field;
		Authenticator dsp_old_auth;
		dsd_authenticator dsp_authenticator;
		Thread dsp_thread;

		// obtain the old authenticator
		try {
			// The current default is read from a private Authenticator field by reflection; if it
			// cannot be read, an IOException is thrown and nothing is changed.
			dsp_authenticator_field = Authenticator.class.getDeclaredField(
				"theAuthenticator");
			dsp_authenticator_field.setAccessible(true);

			dsp_old_auth = (Authenticator)dsp_authenticator_field.get(null);
		} catch (NoSuchFieldException exc) {
			throw new IOException("could not obtain old authenticator",exc);
		} catch (IllegalAccessException exc) {
			throw new IOException("could not obtain old authenticator",exc);
		}

		// The instanceof check stops repeated calls from wrapping the wrapper.
		if (!(dsp_old_auth instanceof dsd_authenticator)) {
			// switch to new authenticator
			dsp_authenticator = new dsd_authenticator(dsp_old_auth);

			Authenticator.setDefault(dsp_authenticator);
		} else {
			// our own authenticator already enabled
			dsp_authenticator = (dsd_authenticator)dsp_old_auth;
		}

		dsp_thread = Thread.currentThread();

		return new dsd_tuple<>(dsp_authenticator,
			dsp_authenticator.m_register_callback(dsp_thread,
			new dsd_tuple<c_keyvalue_pair<i_callback,Object>,Object>(
			pdsp_callback,pinp_hints)));
	}

	public void m_unregister_authenticator(
		Object pinp_old_data) {

		Thread dsp_thread;
		dsd_tuple<dsd_authenticator,dsd_tuple<c_keyvalue_pair<i_callback,
			Object>,Object>> dsp_tuple;

		// restore old state
		dsp_thread = Thread.currentThread();
		// Expects exactly the token returned by m_register_authenticator; any other object fails
		// this cast or a later generic access.
		dsp_tuple = ((dsd_tuple<dsd_authenticator,dsd_tuple<c_keyvalue_pair<
			i_callback,Object>,Object>>)pinp_old_data);
		dsp_tuple.m_get_first().m_unregister_callback(dsp_thread,
			dsp_tuple.m_get_second());
	}

	/**
	 * Opens the connection through the given proxy; a non-null factory is only valid for https
	 * URLs, because the connection is then cast to HttpsURLConnection.
	 */
	public HttpURLConnection m_create_http_url_connection(
		URL pdsp_url,
		Proxy pdsp_proxy,
		SSLSocketFactory pdsp_factory)
		throws IOException {

		HttpURLConnection dsp_conn;

		dsp_conn = (HttpURLConnection)pdsp_url.openConnection(pdsp_proxy);

		// enable interaction by default
		dsp_conn.setAllowUserInteraction(true);

		if (pdsp_factory != null) {
			((HttpsURLConnection)dsp_conn).setSSLSocketFactory(pdsp_factory);
		}

		return dsp_conn;
	}

	/**
	 * Adapter that lets a Socket go into a List<Closeable>, since Socket implements Closeable only
	 * from Java 1.7 on; c_iotools17 adds sockets directly.
	 */
	private static class dsd_socket_closable
		implements Closeable {

		private final Socket dsc_socket;

		/** create closable socket adapter
		 * @param pdsp_socket socket
		 */
		dsd_socket_closable(
			Socket pdsp_socket) {

			this.dsc_socket = pdsp_socket;
		}

		public void close()
			throws IOException {

			this.dsc_socket.close();
		}
	}

	public void m_add_closeable(
		List<Closeable> pdsp_list,
		Socket pdsp_socket)
		throws IOException {

		pdsp_list.add(new dsd_socket_closable(pdsp_socket));
	}

	/** handle cookie handler
	 */
	public static class dsd_cookie_handler extends CookieHandler {

		private final CookieHandler dsc_default;
		/**
		 * Weak keys let entries of collected threads disappear; the map is touched only inside
		 * synchronized methods, because WeakHashMap itself is not thread-safe.
		 */
		private final WeakHashMap<Thread,CookieHandler> dsc_handlers;

		/** create cookie handler
		 * @param pdsp_default default handler
		 */
		public dsd_cookie_handler(
			CookieHandler pdsp_default) {

			this.dsc_default = pdsp_default;
			this.dsc_handlers = new WeakHashMap<>();
		}

		/** get current cookie handler
		 * @return cookie handler that is currently used
		 */
		private synchronized CookieHandler m_get() {

			CookieHandler dsp_handler;

			// A thread's own handler wins over the wrapped default; the default may be null if
			// none was installed before.
			dsp_handler = this.dsc_handlers.get(Thread.currentThread());
			if (dsp_handler != null) {
				return dsp_handler;
			}

			return this.dsc_default;
		}

		@Override
		public Map<String,List<String>> get(
			URI pdsp_uri,
			Map<String,List<String>> pdsp_requestheaders)
			throws IOException {

			CookieHandler dsp_handler;

			dsp_handler = m_get();

			// With no handler for this thread and no default, the request gets no cookies.
			if (dsp_handler == null) {
				return null;
			}

			return dsp_handler.get(pdsp_uri,pdsp_requestheaders);
		}

		@Override
		public void put(
			URI pdsp_uri,
			Map<String,List<String>> pdsp_responseheaders)
			throws IOException {

			CookieHandler dsp_handler;

			dsp_handler = m_get();

			if (dsp_handler != null) {
				dsp_handler.put(pdsp_uri,pdsp_responseheaders);
			}
		}

		/** put cookie handler directly
		 * @param pdsp_handler cookie handler
		 */
		public synchronized void m_put(
			CookieHandler pdsp_handler) {

			this.dsc_handlers.put(Thread.currentThread(),pdsp_handler);
		}

		/** remove cookie handler
		 */
		public synchronized void m_remove() {

			this.dsc_handlers.remove(Thread.currentThread());
		}
	}

	/** get/create cookie handler if needed
	 * @return cookie handler
	 */
	private static dsd_cookie_handler m_get_cookie_handler() {

		// Locking on CookieHandler.class makes the check-and-install atomic among callers of this
		// method, so concurrent first calls install only one wrapper.
		synchronized (CookieHandler.class) {
			CookieHandler dsp_default;

			dsp_default = CookieHandler.getDefault();

			if (!(dsp_default instanceof dsd_cookie_handler)) {
				dsp_default = new dsd_cookie_handler(dsp_default);
				CookieHandler.setDefault(dsp_default);
			}

			return (dsd_cookie_handler)dsp_default;
		}
	}

	/**
	 * Sets the handler for the calling thread, replacing any earlier one for that thread; the
	 * returned handler serves as the token for m_unregister_cookie_handler.
	 */
	public Object m_register_cookie_handler(
		CookieHandler pdsp_handler) {

		m_get_cookie_handler().m_put(pdsp_handler);

		return pdsp_handler;
	}

	public void m_unregister_cookie_handler(
		Object pinp_oldhandler) {

		// Drops the calling thread's entry, so the thread falls back to the wrapped default; no
		// earlier per-thread handler is restored.
		m_get_cookie_handler().m_remove();
	}

	/**
	 * No pool at this level: callers get null here and a count of -1 below; c_iotools17 supplies a
	 * ForkJoinPool.
	 */
	public synchronized AbstractExecutorService m_common_pool() {

		return null;
	}

	public int m_common_pool_thread_count() {

		return -1;
	}
}

/* end of source */
